/*
 * Holds one knowledge-base variable: its definition as read by ReadVar, and its runtime value. The
 * value can be a static or dynamic list, a continuous number, string or date, a collection of
 * strings, or a list of confidence numbers. GetVariableValue drives goal seeking: it initializes
 * the variable, fires its To Be commands and the rule nodes listed in useBlocks, reads external
 * sources and finally asks the user, then returns the text from GetStringValueOfVar. Every value
 * change goes through AssignVal, which handles each type and records HOW text, asked values,
 * final-value and after-ask effects. Parsing, tracing, variable lookup, asked-value records and
 * the undo flags all live in the shared runtime object, and ReadVar must run before most other
 * calls because it allocates the arrays they index.
 */
package Garvezo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/** Class Variable - holds definition of one variable **/

public class Variable implements Serializable {

 /**
  * Keeps the runtime used for parsing, tracing and finding other variables; every other field
  * keeps its declared default until ReadVar fills it.
  */
 public Variable(Runtime parentRuntime) {
  assocCLRuntime = parentRuntime;
 }

 /**
  * Reads fields with the stream's default mechanism; nothing is rebuilt after reading.
  */
 void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
  in.defaultReadObject();
 }

 /**
  * Writes fields with the stream's default mechanism.
  */
 void writeObject(ObjectOutputStream out) throws IOException {
  out.defaultWriteObject();
 }

 public void setName(String newName) {
  name = newName;
 }

 public String getName() {
  return name;
 }

 public void setIndex(int newIndex) {
  index = newIndex;
 }

 public int getIndex() {
  return index;
 }

 public void setVType(int newVType) {
  vType = newVType;
 }

 public Date getRunTimeStamp() {
  return runTimeStamp;
 }

 public int getVType() {
  return vType;
 }

 public void setPrompt(String[] newPrompt) {
 }

 public String[] getPrompt() {
  return prompt;
 }

 public void setSrvReplace(String[] newSrvReplace) {
 }

 /**
  * Returns row i of the replacement table that ReadVar allocates as 11 by 6; only rows 1..10 and
  * columns 1..5 are filled, so index 0 in either direction holds null.
  */
 public String[] getSrvReplace(int i) {
  return srvReplace[i];
 }

 
 //altPromptKeyVar is the name of the variable checked to see which prompt to use
 public void setAltPromptKeyVar(String newAltPromptKeyVar) {
 }

 public String getAltPromptKeyVar() {
  return altPromptKeyVar;
 }

 public void setPromptSQLCall(String newPromptSQLCall) {
 }

 /**
  * Trims on every call, so promptSQLCall must have been read by ReadVar first, since it starts as
  * null.
  */
 public String getPromptSQLCall() {
  return promptSQLCall.trim();
 }

 public void setNumToBeCmds(String newNumToBeCmds) {
 }

 public int getNumToBeCmds() {
  return numToBeCmds;
 }

 public void setToBeCmds(String[] newToBeCmds) {
 }

 public String[] getToBeCmds() {
  return toBeCmds;
 }

 public void setStopDerivOnToBe(boolean newStopDerivOnToBe) {
 }

 public boolean isStopDerivOnToBe() {
  return stopDerivOnToBe;
 }
 
 public void setAlwaysObtainValue(boolean newAlwaysObtainValue) {
 }

 public boolean isAlwaysObtainValue() {
  return alwaysObtainValue;
 }

 //if true, the variable is displayed with the results
 public void setDisplayWithResults(boolean newDisplayWithResults) {
 }

 public boolean isDisplayWithResults() {
  return displayWithResults;
 }
 
 //Never ask for this variable.  Use default value instead
 public void setNeverAsk(boolean newNeverAsk) {
 }

 public boolean isNeverAsk() {
    return neverAsk;
 }

 public void setDefaultValue(String newDefaultValue) {
  defaultValue = newDefaultValue;
 }

 /**
  * For list variables the parsed default is checked against the defined values. A matching short
  * text is returned as is; a number is taken as a 1-based value number. For example, with three
  * values a default of "2" gives value 2's short text on a static list and "2" on a dynamic list,
  * while "7" is traced as illegal and returned unchanged.
  */
 public String getDefaultValue() {
  String s = assocCLRuntime.ParseStr(defaultValue,false,2,false);

  if (getVType() == STATICLIST || getVType() == DYNAMICLIST) {
   //check to see if value assigned to default is OK
   int i;
   // Value slots are 1-based, matching the arrays built in ReadVar and setDLValueList.
   for (i = 1; i <= SLDLNumValues; i++) {
    if (s.equalsIgnoreCase(SLValues[i].getShortText()))
     return s;
   }
   try {
    // Text that is neither a short text nor a number throws here, and the catch below returns it
    // unchanged.
    Double d = new Double(s);
    // intValue truncates, so a default of "2.9" selects value 2.
    i = d.intValue();
    if (i<1 || i>SLDLNumValues)
     assocCLRuntime.ShowTrace("ERROR: ["+getName()+"]: Attempt to assign illegal value "+s);
     else {
      // Dynamic lists are answered by number, because their short texts are generated labels and
      // not the shown text.
      if (getVType() == DYNAMICLIST) {
       Long l = new Long(i);
       return l.toString();
      } else
       return SLValues[i].getShortText();
     }
   }
   catch (Exception e) {
    return s;
   }
  }
  
  return s;
 }
 
 public void setInitialize(String newInitialize) {
 }

 //Get string to assign to variable when variable is used.
 public String getInitialize() {
  return initialize;
 }

 //Initialize variables use the INITIALIZE property
 public void setUseInitialize(boolean newUseInitialize) {
 }

 public boolean isUseInitialize() {
  return useInitialize;
 }
 
 //True once variable has been initialized
 public void setInitializeDone(boolean newInitializeDone) {
   // InitVar and JustInitialize both return at once while this flag is true, so clearing it is
   // what lets a variable be initialized again.
   initializeDone = newInitializeDone;
 }
 
 //Is checkParam set
 public boolean isCheckParam() {
   return checkParam;
 }
 
  //useExternDataSource configures use of an external data source
  //0 = don't use external source
  public void setUseExternDataSource(int newUseExternDataSource) {
  }

  /**
   * Returns the configuration number, not a boolean; any nonzero value makes checkVarExtSources
   * query the external data source.
   */
  public int isUseExternDataSource() {
   return useExternDataSource;
  }
 
 public void setExternalDataSource(String newExternalDataSource) {
 }

 public String getExternalDataSource() {
  return externalDataSource;
 }

 //Run command after asking question
 public void setAfterAskCall(String newAfterAskCall) {
 }
 public String getAfterAskCall() {
  return afterAskCall;
 }
 
 public void setNumberOfValues(int newNumberOfValues) {
 }

 public int getNumberOfValues() {
  return numberOfValues;
 }

 public void setMaxNumberOfValues(int newMaxNumberOfValues) {
 }

 //Specifies the largest number of values that may be assigned
 public int getMaxNumberOfValues() {
  return maxNumberOfValues;
 }

 public void setSLDSLNumMaxValues(int newSLDSLNumMaxValues) {
 }

 //how many values are allocated in SLDLValues that are initially defined for this variable
 public int getSLDLNumMaxValues() {
  return SLDLNumMaxValues;
 }

 public void setSLDLNumValues(int newSLDLNumValues) {
   SLDLNumValues = newSLDLNumValues;
 }
 
 //how many values are currently filled in the SLDLValues array
 public int getSLDLNumValues() {
  return SLDLNumValues;
 }

 /**
  * i is a 1-based value number; there is no range check, so it must lie in 1..SLDLNumValues.
  */
 public void SetSLValueAsSelected(int i,boolean b) {
  SLValues[i].setSelected(b);
 }
 
 public SLVarValue[] getSLValues() {
  return SLValues;
 }

 public void setDLValues(String[] newDLValues) {
 }

 public String[] getDLValues() {
  return DLValues;
 }

 public void setDLDBSource(boolean newDLDBSource) {
 }

 public boolean isDLDBSource() {
  return DLDBSource;
 }

 public void setDLColSource(boolean newDLColSource) {
 }

 public boolean isDLColSource() {
  return DLColSource;
 }

 public void setDLFileSource(boolean newDLFileSource) {
 }
 
 public boolean isDLFileSource() {
  return DLFileSource;
 }

 public boolean isDLMBSource() {
	 return DLMBSource;
 }
 public String getDLMBSourceID() {
	 // The source ID is run through ParseStr on every call, so embedded expressions are expanded
	 // against the current state.
	 return assocCLRuntime.ParseStr(DLMBSourceID,false,2,true);
 }
 public String getDLMBColID() {
	 return DLMBColID;
 }

 
 public void setDLDBSourceID(String newDLDBSourceID) {
 }

 public String getDLDBSourceID() {
  return DLDBSourceID;
 }
 
 public void setDLColSourceID(String newDLColSourceID) {
 }

 public String getDLColSourceID() {
  return DLColSourceID;
 }

 public void setDLFileSourceID(String newDLFileSourceID) {
 }

 public String getDLFileSourceID() {
  return DLFileSourceID;
 }
 
 public void setCNType(int newCNType) {
 }

 public int getCNType() {
  return CNType;
 }

 public void setCNNumHasLowerLimit(boolean newCNNumHasLowerLimit) {
 }

 public boolean isCNNumHasLowerLimit() {
  return CNNumHasLowerLimit;
 }

 public void setCNNumLowerLimit(double newCNNumLowerLimit) {
 }

 public double getCNNumLowerLimit() {
  return CNNumLowerLimit;
 }

 public void setCNNumHasUpperLimit(boolean newCNNumHasUpperLimit) {
 }

 public boolean isCNNumHasUpperLimit() {
  return CNNumHasUpperLimit;
 }

 public void setCNNumUpperLimit(double newCNNumUpperLimit) {
 }

 public double getCNNumUpperLimit() {
  return CNNumUpperLimit;
 }

 public void setCNNumIntOnly(boolean newCNNumIntOnly) {
 }

 public boolean getCNNumIntOnly() {
  return CNNumIntOnly;
 }

 public void setCNStrMask(String newCNStrMask) {
 }

 public String getCNStrMask() {
  return CNStrMask;
 }

 public void setCNDateRequirePast(boolean newCNDateRequirePast) {
 }

 public boolean isCNDateRequirePast() {
  return CNDateRequirePast;
 }

 //number of days in the past a date may be
 public void setCNDateDaysPast(int newCNDateDaysPast) {
 }
 public long getCNDateDaysPast() {
  return CNDateDaysPast;
 }

 public void setCNDateRequireFuture(boolean newCNDateRequireFuture) {
 }

 public boolean isCNDateRequireFuture() {
  return CNDateRequireFuture;
 }

 //number of days in the future a date may be
 public void setCNDateDaysFuture(int newCNDateDaysFuture) {
 }

 public long getCNDateDaysFuture() {
  return CNDateDaysFuture;
 }

 ///COLLECTION Stuff
 public void setCOLLoadDB(boolean newCOLLoadDB) {
 }

 //Should SQL embedded call be used to add values to collection when variable is first used
 public boolean isCOLLoadDB() {
  return COLLoadDB;
 }

 public void setCOLUseSQL(String newCOLUseSQL) {
 }
 
 //SQL call to get list of values to add to collection.
 public String getCOLUseSQL() {
  return COLUseSQL;
 }

 public void setCOLUseMaxLimit(boolean newCOLUseMaxLimit) {
 }

 //A maximum number of values can be added to a collection.
 public boolean isCOLUseMaxLimit() {
  return COLUseMaxLimit;
 }

 public void setCOLMaxLimit(int newCOLMaxLimit) {
 }

 //The maximum number of values in a collection.
 public int getCOLMaxLimit() {
  return COLMaxLimit;
 }

 public void setCOLOnMax(int newCOLOnMax) {
 }

 //What do do on attempt to add more than maximum number of items to collection
 public int getCOLOnMax() {
  return COLOnMax;
 }

 //Set number of items to initialze
 public void setCOLNumInInitList(int newCOLNumInInitList) {
  COLNumInInitList = newCOLNumInInitList;
 }

 //Get number of items to initialze
 public int getCOLNumInInitList() {
  return COLNumInInitList;
 }

 public void setCOLDoInit(boolean newCOLDoInit) {
 }

 public boolean isCOLDoInit() {
  return COLDoInit;
 }
 
 //True if the images for a variable were found
 public void setImageFound(boolean newImageFound) {
  ImageFound = newImageFound;
 }

 public boolean isImageFound() {
  return ImageFound;
 }

 public void setCOLInitList(String[] newCOLInitList) {
 }

 //An initial list of items to add to the collection when the variable is first used.
 public String[] getCOLInitList() {
  return COLInitList;
 }

 //CONFIDENCE Stuff
 public void setCONFInpUseMin(boolean newCONFInpUseMin) {
 }

 //Do we enforce minimum value for numbers assigned to confidence variable
 public boolean isCONFInpUseMin() {
  return CONFInpUseMin;
 }

 public void setCONFInpMinValue(double newCONFInpMinValue) {
 }

 public double getCONFInpMinValue() {
  return CONFInpMinValue;
 }

 public void setCONFInpUseMax(boolean newCONFInpUseMax) {
 }

 //Do we enforce maximum value for numbers assigned to confidence variable
 public boolean isCONFInpUseMax() {
  return CONFInpUseMax;
 }

 public void setCONFInputMaxValue(double newCONFInputMaxValue) {
 }

 public double getCONFInputMaxValue() {
  return CONFInputMaxValue;
 }

 //Do we require assigned values be integers
 public void setCONFInpReqInt(boolean newCONFInpReqInt) {
 }

 public boolean isCONFInpReqInt() {
  return CONFInpReqInt;
 }

 //Way in which Confidences are combined
 public void setCONFCalcMode(int newCONFCalcMode) {
 }

 public int getCONFCalcMode() {
  return CONFCalcMode;
 }

 //Is a minimum value for calculated confidence defined
 public boolean isCONFCalcUseMin() {
  return CONFCalcUseMin;
 }

 //The minimum value of calculated confidence
 public double getCONFCalcMinValue() {
  return CONFCalcMinValue;
 }

 //Is a maximum value for calculated confidence defined
 public boolean isCONFCalcUseMax() {
  return CONFCalcUseMax;
 }

 //The maximum value of calculated confidence
 public double getCONFCalcMaxValue() {
  return CONFCalcMaxValue;
 }

 //Do we require values be integers
 public boolean isCONFCalcReqInt() {
  return CONFCalcReqInt;
 }

 //Variable expression used to test to see if value of confidence locks value
 public String[] getCONFLockTest() {
  return CONFLockTest;
 }

 //Hotspot and image map for display
 public HotSpot[] getHS() {
  return HS;
 }
 /**
  * Hotspots fill HS at indices 1..HScount; ReadVar places an empty HotSpot at index 0.
  */
 public int getHScount() {
  return HScount;
 }

 //Display this variable at end of inference, not after asking question.
 public boolean isDisplayAtEnd() {
   return DisplayAtEnd;
 }

 //Use a hypertext link for variable label?
 public int getUseLink() {
  return useLink;
 }
 
 public String getHREFLink() {
   return HREFLink;
 }
 
 public int getEditBoxSize() {
   return editBoxSize;
 }
 
 public String getApp_PromptFormatStr() {
  return app_PromptFormatStr;
 }

 public String getImageMap() {
   return imageMap;
 }
 
 public String getApp_ValueFormatStr() {
  return app_ValueFormatStr;
 }
 
 //Get the prompt link, with "./" added when useLink is 2
 public String getPrmptLink() {
   // With useLink 2 and an HREFLink of "help.html" the result is "./help.html"; useLink 1 returns
   // the link unchanged, and any other value gives an empty string.
   if (useLink==1)
     return getHREFLink();
   if (useLink==2)
     return "./"+getHREFLink();
   return "";
 }

 public String getValueLink() {
   return valueLink;
 }

 public int getApp_AskWith() {
   return app_AskWith;
 }
 
 public int getApp_LastClearsOthers() {
   return app_LastClearsOthers;
 }

 public int getApp_LastClearState() {
   return app_LastClearState;
 }
 
 public void setApp_LastClearState(int x) {
   app_LastClearState = x;
 }

 public int getApp_arrange() {
   return app_arrange;
 }
 
 public int getApp_NumOnLine() {
   return app_NumOnLine;
 }
 
 public int getApp_Width() {
   return app_Width;
 }
 public int getApp_Rows() {
   return app_Rows;
 }
 public int getApp_UseJPG() {
   return app_UseJPG;
 }

 //Values to also ask for when this variable is asked.
 public String[] getAlsoAsk() {
  return AlsoAsk;
 }

 //Other text stored with this variable info for use by Servlet Templates
 public String getServletTemplate() {
  return ServletTemplate;
 }

 //XMLOther - other text for use by XML
 public String getXMLOther() {
  return XMLOther;
 }

 //Display commands before and after the variable
 public String[] getDispCmdBefore() {
   return DispCmdBefore;
 }
 
 public int getNumDispCmdBefore() {
   return numDispCmdBefore;
 }
 
 public String[] getDispCmdAfter() {
   return DispCmdAfter;
 }
 
 public int getNumDispCmdAfter() {
   return numDispCmdAfter;
 }
 //END Display Stuff
 
 public int getNumAlsoAsk() {
  return numAlsoAsk;
 }

 //RUNTIME VARIABLES -- These are set while the program is actually running

 //Runtime Value for Collection Variable
 public String[] getRunCOLValueCol() {
  return runCOLValueCol;
 }

 public void setRunCOLValueCol(String[] newRunCOLValueCol) {
  runCOLValueCol = newRunCOLValueCol;
 }

 /**
  * No bounds or count check: itemNum must be below the array length, and runCOLnumInList is not
  * changed.
  */
 public void setRunCOLValueColItem(int itemNum,String newRunCOLValue) {
  runCOLValueCol[itemNum] = newRunCOLValue;
 }

 //Runtime number of entries in collection list array and number allocated for collection list array
 public int getRunCOLnumInList() {
   return runCOLnumInList;
 }
 
 public int getRunCOLnumAllocated() {
   return runCOLnumAllocated;
 }

 //Runtime Value for Confidence Variable
 public void setRunCONFValueCol(double[] newRunCONFValueCol) {
  runCONFValueCol = newRunCONFValueCol;
 }

 public double[] getRunCONFValueCol() {
  return runCONFValueCol;
 }
 
 //Runtime number of entries in confidence values array and number allocated for confidence values array
 public int getRunCONFnumInList() {
   return runCONFnumInList;
 }
 
 public int getRunCONFnumAllocated() {
   return runCONFnumAllocated;
 }

 //Runtime Value for Continuous Variable
 public void setRunCONTStringValue(String newRunCONTStringValue) {
  // Besides storing the text, sets runCONTvalueSet, and that flag is what HasAValue uses as proof
  // that a continuous variable has a value.
  assocCLRuntime.ShowTrace("Assigning ["+getName()+"] = "+ newRunCONTStringValue);
  runCONTStringValue = newRunCONTStringValue;
  runCONTvalueSet = true;
 }
 public boolean isrunCONTvalueSet () {
	return runCONTvalueSet;
 }

 public String getRunCONTStringValue() {
  return runCONTStringValue;
 }
 
 /**
  * Unlike the string setter this does not set runCONTvalueSet; AssignVal sets that flag itself
  * after numeric assignments.
  */
 public void setRunCONTNumValue(double newRunCONTNumValue) {
  assocCLRuntime.ShowTrace("Assigning ["+getName()+"] = "+ newRunCONTNumValue);
  runCONTNumValue = newRunCONTNumValue;
 }

 public double getRunCONTNumValue() {
  return runCONTNumValue;
 }

 public Date getRunCONTDateValue() {
  return runCONTDateValue;
 }

 //Has the value been locked
 public void setRunValLocked(boolean newRunValLocked) {
  runValLocked = newRunValLocked;
 }

 public boolean isRunValLocked() {
	  return runValLocked;
 }

// True is value is completely assigned
public void setRunValueAssigned(boolean newRunValueAssigned) {
	runValueAssigned = newRunValueAssigned;
}

public boolean isRunValueAssigned() {
	return runValueAssigned;
}
 
 //Has the value of the Confidence variable been Locked
 public void setRunCONFLockedValue(double newRunCONFLockedValue) {
  runCONFLockedValue = newRunCONFLockedValue;
 }
 public boolean getRunCONFValueLocked()  {
	 return runCONFValueLocked;
 }

 public double getRunCONFLockedValue() {
  return runCONFLockedValue;
 }
 
 //Has value of varaible for user been asked
 public void setRunValAsked(boolean newRunValAsked) {
  runValAsked = newRunValAsked;
 }

 public boolean isRunValAsked() {
	 return runValAsked;
 }
 
 //Text written to How Display for TOBE commands 
 public void setRunValSetByToBe(String[] newRunValSetByToBe) {
  runValSetByToBe = newRunValSetByToBe;
 }

 public String[] getRunValSetByToBe() {
   return runValSetByToBe;
 }

 //Text written to How Display by other blocks
 public void setRunValSetByBlocks(String[] newRunValSetByBlocks) {
   runValSetByBlocks = newRunValSetByBlocks;
 }
 
 public String[] getRunValSetByBlocks() {
   return runValSetByBlocks;
 }

 //Marks the value as final
 public void setRunFinalValue(boolean newRunFinalValue) {
  // The trace line is written whether the flag is being set or cleared.
  assocCLRuntime.ShowTrace("["+name+"] value set as FINAL VALUE");
  runFinalValue = newRunFinalValue;
 }

 public boolean isRunFinalValue() {
   return runFinalValue;
 }

 /**
  * Number of live entries in useBlocks; these sit at indices 1..numUseBlocks, and slot 0 is
  * unused.
  */
 public int getNumUseBlocks() {
  return numUseBlocks;
 }
 public void setNumUseBlocks(int newNumUseBlocks)  {
   numUseBlocks = newNumUseBlocks;
 }
 public void setUseBlocks(long[] newUseBlocks) {
  useBlocks = newUseBlocks;
 }

 //This table is an array of block/node numbers  block number*10000+node number of rules to fire sequencly
 public long[] getUseBlocks() {
  return useBlocks;
 }
 public void setResetUseBlocks(long[] newResetUseBlocks) {
  resetUseBlocks = newResetUseBlocks;
 }

 //The original values to put into useBlocks for restarting removed Use Block entries
 public long[] getResetUseBlocks() {
  return resetUseBlocks;
 }

 
 public void setBlockStatus(int newBlockStatus) {
  blockStatus = newBlockStatus;
 }

 public int getBlockStatus() {
 return blockStatus;
 }

 public void setToBeStatus(int newToBeStatus) {
  toBeStatus = newToBeStatus;
 }

 public int getToBeStatus() {
  return toBeStatus;
 }

 
 /** ReadVar -- used in reading a ValueKB from a data file**/
 
 public void ReadVar(BufferedReader inp) throws IOException {
	 // The stream holds one field per line in a fixed order, and every count line comes before the
	 // lines of its list. Numbers go through Long.valueOf or Double.valueOf after trimming, so a
	 // non-numeric line throws NumberFormatException, and reading past the end makes trim fail on
	 // a null line. Any change to the read order must match whatever writes the file.
	 int i,j,k;

	 // The name is kept untrimmed, and FindVarNumber later compares it exactly.
	 name = inp.readLine();
	 vType = Long.valueOf(inp.readLine().trim()).intValue();
	 
	 // Six slots, with prompts 1..5 read from the file; the alternate-prompt logic picks one of
	 // them by number.
	 prompt = new String[6];
	 for (j=1;j<=5;j++)
		 prompt[j] = inp.readLine();
	 
	 altPromptKeyVar = inp.readLine();
	 promptSQLCall = inp.readLine();
	 numToBeCmds = Long.valueOf(inp.readLine().trim()).intValue();
	 // Sized count+1 so To Be commands can be used 1-based; toBeCmdFired shares the same indexing.
	 toBeCmds = new String[numToBeCmds+1];
	 toBeCmdFired = new boolean[numToBeCmds+1];
	 for (j=1;j<=numToBeCmds;j++) {
		 toBeCmds[j] = inp.readLine();
		 toBeCmdFired[j] = false;
	 }
	 stopDerivOnToBe = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 stopOnFirstValue = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 skipRedundantRules = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 doNotDerive = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 alwaysObtainValue = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 // Upper-casing does not change the result, since Boolean.valueOf ignores case.
	 displayWithResults = Boolean.valueOf(inp.readLine().trim().toUpperCase()).booleanValue();
	 neverAsk = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 defaultValue = inp.readLine();
	 useInitialize = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 initialize = inp.readLine();
	 // Cleared so the first GetVariableValue runs InitVar.
	 initializeDone = false;
	 checkParam = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 useExternDataSource = Long.valueOf(inp.readLine().trim()).intValue();
	 externalDataSource = inp.readLine();
	 afterAskCall = inp.readLine();
	 ServletTemplate = inp.readLine();
	 // Ten rows of five alternates, 50 lines in all, stored 1-based in both dimensions.
	 srvReplace = new String[11][6];
	 for (i=1;i<=10;i++) {
		 for (j=1;j<=5;j++) {
			 srvReplace[i][j] = inp.readLine();
		 }
	 }
	 numberOfValues = Long.valueOf(inp.readLine().trim()).intValue();
	 maxNumberOfValues = Long.valueOf(inp.readLine().trim()).intValue();
	 SLDLNumMaxValues = Long.valueOf(inp.readLine().trim()).intValue();
	 SLDLNumValues = Long.valueOf(inp.readLine().trim()).intValue();
	 // Each value takes nine lines: short text, five full texts, SQL call, alternate text and the
	 // use-alternate flag.
	 SLValues = new SLVarValue[SLDLNumValues+1];
	 for (j=1;j<=SLDLNumValues;j++) {
		 SLValues[j] = new SLVarValue();
		 SLValues[j].setShortText(inp.readLine().trim());
		 for (k=1;k<=5;k++) {
			 SLValues[j].setFullText(k,inp.readLine().trim());
		 }
		 SLValues[j].setSQLCall(inp.readLine().trim());
		 SLValues[j].setSrvAltValueText(inp.readLine().trim());
		 SLValues[j].setSrvUseAltTextInstead(Boolean.valueOf(inp.readLine().trim()).booleanValue());
	 }
	 DLDBSource = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 DLColSource = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 DLFileSource = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 DLMBSource = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 DLMBSourceID = inp.readLine();
	 DLMBColID = inp.readLine();
	 DLDBSourceID = inp.readLine();
	 DLColSourceID = inp.readLine();
	 DLFileSourceID = inp.readLine();
	 CNType = Long.valueOf(inp.readLine().trim()).intValue();
	 CNNumHasLowerLimit = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 CNNumLowerLimit = Double.valueOf(inp.readLine().trim()).doubleValue();
	 CNNumHasUpperLimit = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 CNNumUpperLimit = Double.valueOf(inp.readLine().trim()).doubleValue();
	 CNNumIntOnly = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 CNStrMask = inp.readLine();
	 CNDateRequirePast = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 CNDateDaysPast = Long.valueOf(inp.readLine().trim()).intValue();
	 CNDateRequireFuture = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 CNDateDaysFuture = Long.valueOf(inp.readLine().trim()).intValue();
	 COLLoadDB = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 COLUseSQL = inp.readLine();
	 COLUseMaxLimit = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 COLMaxLimit = Long.valueOf(inp.readLine().trim()).intValue();
	 COLOnMax = Long.valueOf(inp.readLine().trim()).intValue();
	 COLDoInit = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 // The initial collection list is stored 0-based, with one spare slot, which is unlike most
	 // other lists here.
	 int count2 = Long.valueOf(inp.readLine().trim()).intValue();
	 COLNumInInitList = count2;
	 COLInitList = new String[count2+1];
	 for (j=0;j<count2;j++) {
		 COLInitList[j] = inp.readLine();
	 }
	 CONFInpUseMin = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 CONFInpMinValue = Double.valueOf(inp.readLine().trim()).doubleValue();
	 CONFInpUseMax = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 CONFInputMaxValue = Double.valueOf(inp.readLine().trim()).doubleValue();
	 CONFInpReqInt = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 // CONFCalcReqInt is read before CONFCalcMode; the file holds them in that order.
	 CONFCalcReqInt = Boolean.valueOf(inp.readLine().trim()).booleanValue();

	 CONFCalcMode = Long.valueOf(inp.readLine().trim()).intValue();
	 CONFCalcUseMin = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 CONFCalcMinValue = Double.valueOf(inp.readLine().trim()).doubleValue();
	 CONFCalcUseMax = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 CONFCalcMaxValue = Double.valueOf(inp.readLine().trim()).doubleValue();
	 // Lock tests are stored 1-based, and CheckCONFLockTest walks 1..CONFLockTestNum.
	 count2 = Long.valueOf(inp.readLine().trim()).intValue();
	 CONFLockTest = new String[count2+1];
	 CONFLockTestNum = count2;
	 for (j=1;j<=count2;j++) {
		 CONFLockTest[j] = inp.readLine();
	 }

	 DisplayAtEnd = Boolean.valueOf(inp.readLine().trim()).booleanValue();
	 useLink = Long.valueOf(inp.readLine().trim()).intValue();
	 HREFLink = inp.readLine();
	 editBoxSize = Long.valueOf(inp.readLine().trim()).intValue();
	 app_AskWith = Long.valueOf(inp.readLine().trim()).intValue();
	 app_LastClearsOthers = Long.valueOf(inp.readLine().trim()).intValue();
	 app_arrange = Long.valueOf(inp.readLine().trim()).intValue();
	 app_NumOnLine = Long.valueOf(inp.readLine().trim()).intValue();
     // A zero count per line is stored as 1.
     if (app_NumOnLine==0)
      app_NumOnLine = 1;
     // The image-map block is in the stream only when app_AskWith is 7; any other value means the
     // next line is the prompt format string.
     if (app_AskWith==7) {
      imageMap = inp.readLine();
      HScount = Long.valueOf(inp.readLine().trim()).intValue();
      // HScount+2 slots: index 0 holds an empty HotSpot and 1..HScount hold the hotspots, each
      // read from seven lines.
      HS = new HotSpot[HScount+2];
      HS[0] = new HotSpot();
      for (j=1; j<=HScount; j++) {
       HS[j] = new HotSpot();
       HS[j].setX1(Long.valueOf(inp.readLine().trim()).intValue());
       HS[j].setX2(Long.valueOf(inp.readLine().trim()).intValue());
       HS[j].setY1(Long.valueOf(inp.readLine().trim()).intValue());
       HS[j].setY2(Long.valueOf(inp.readLine().trim()).intValue());
       HS[j].setValueOrLink(Long.valueOf(inp.readLine().trim()).intValue());
       HS[j].setValNum(Long.valueOf(inp.readLine().trim()).intValue());
       HS[j].setLink(inp.readLine());
      }
     }
	 
     app_PromptFormatStr = inp.readLine().trim();
     app_ValueFormatStr = inp.readLine().trim();

	 // The before and after display command lists are 0-based and sized to exactly count entries.
	 count2 = Long.valueOf(inp.readLine().trim()).intValue();
	 DispCmdBefore = new String[count2];
	 numDispCmdBefore = count2;
	 for (j=0;j<count2;j++) {
	   DispCmdBefore[j] = inp.readLine();
	 }
	 count2 = Long.valueOf(inp.readLine().trim()).intValue();
	 DispCmdAfter = new String[count2];
	 numDispCmdAfter = count2;
	 for (j=0;j<count2;j++) {
	   DispCmdAfter[j] = inp.readLine();
	 }
	 app_UseJPG = Long.valueOf(inp.readLine().trim()).intValue();
	 count2 = Long.valueOf(inp.readLine().trim()).intValue();
	 // Also-ask names are 1-based, with slot 0 left null.
	 AlsoAsk = new String[count2+1];
	 numAlsoAsk = count2;
	 for (j=1;j<=count2;j++) {
		 AlsoAsk[j] = inp.readLine();
	 }

	 // useBlocks gets marked as rules are tried, so an unchanged copy goes into resetUseBlocks,
	 // and InitVar, ClearVar and copyState restore from it.
	 count2 = Long.valueOf(inp.readLine().trim()).intValue();
	 numUseBlocks = count2;
	 useBlocks = new long[count2+1];
	 resetUseBlocks = new long[count2+1];
	 for (j=1;j<=count2;j++) {
		 useBlocks[j] = Long.valueOf(inp.readLine().trim()).longValue();
		 resetUseBlocks[j] = useBlocks[j];
	 }
             // The trailing XMLOther line is read only when the app version is at least 50000 or
             // the rule-book version is nonzero, so the file writer must use the same condition or
             // the next variable's lines shift.
             if (assocCLRuntime.AppVerNum >= 50000L | assocCLRuntime.KB.getRuleBookVer() != 0L)
                XMLOther = inp.readLine().trim();
 }

 /**
  * Runs at most once per cycle: it clears every runtime value, rebuilds type-specific state,
  * reloads collection seed data, reopens all use-block rules and applies any INITIALIZE value. If
  * the user had already answered, that answer is captured first and becomes the default, so asking
  * again can offer it.
  */
 public void InitVar() {
	 int i;

	 if (initializeDone) return;  //do not re-initialize variables

	 String defVal = "";
	 // The earlier answer must be read before runValAsked is cleared below, because the value text
	 // is built from the current selections and values.
	 if (runValAsked) {
		 if (getVType() != STATICLIST && getVType() != DYNAMICLIST) 
			 defVal = GetStringValueOfVar("[*"+name+".VALUE]",false,"","");
		 else
			 defVal = GetStringValueOfVar("[*"+name+".SVALUE]",false,"","");
	 }
	 // Keeps the runtime's undo flag false while initial values are assigned, so GetVariableValue
	 // calls reached from here do not take their undo exits; the flag is set back to true at the
	 // end whatever it held before.
	 assocCLRuntime.doUndo = false;
	 
	 //Remove Old Value
	 for (i = 1; i <= SLDLNumValues; i++) {
	  // Deselects every defined list value; list definitions themselves stay, except for dynamic
	  // lists below.
	  SLValues[i].setSelected(false);
	 }

	 runCOLValueCol = null; 
	 runCOLnumInList = 0;
	 runCOLnumAllocated = 0;
	 runCONFValueCol = null;
	 runCONFnumInList = 0;
	 runCONFValueLocked = false;
	 runCONTStringValue = null;
	 runCONTNumValue = 0;
	 runValLocked = false;
	 runCONFLockedValue = 0;
	 runValAsked = false;
	 runValSetByToBe = null;
	 runValSetByBlocks = null;
	 runFinalValue = false; 

	 blockStatus = 0;
	 toBeStatus = 0;

	 if (vType == Variable.CONTINUOUS) {
	  runCONTvalueSet = false;
	 }
	 else if (vType == Variable.DYNAMICLIST) {
	  // A zero value count makes the next GetVariableValue or GetStringValueOfVar call rebuild the
	  // list through setDLValueList.
	  setSLDLNumValues(0);
	  DLValues = null;
	 }
	 else 	if  (vType == Variable.COLLECTION) {
		  if (isCOLDoInit() && getCOLNumInInitList() > 0) {
		    // The collection array was set to null a few lines up, so it is allocated fresh here
		    // with 50 spare slots.
		    if (getRunCOLValueCol() == null) {
			  runCOLValueCol = new String[getCOLNumInInitList()+50];
			  // The allocated count is kept one below the array length, the same rule
			  // AddToCollection uses, so its shift loops can write index runCOLnumInList+1 without
			  // overflow; for example, 3 seeds give a length of 53 and an allocated count of 52.
			  runCOLnumAllocated = getCOLNumInInitList()+49;
			  runCOLnumInList = getCOLNumInInitList();
		    }      
		    // Seeds are copied into slots 0..n-1 from the 0-based list that ReadVar reads.
		    for (i=0;i<getCOLNumInInitList();i++) {
			  runCOLValueCol[i] = getCOLInitList()[i];
			  assocCLRuntime.ShowTrace("Initializing ["+getName()+"] value list: "+getCOLInitList()[i]);
		    }
		  }

		  //Call embedded call to get additional values
		  if (isCOLLoadDB() && getCOLUseSQL().length()>0) {
		    assocCLRuntime.ShowTrace("Initializing ["+getName()+"] from External Source: "+getCOLUseSQL());
		    String stemp = getExtSourceValue(getCOLUseSQL(),1);
		    // An empty reply is retried, up to three calls in all.
		    if (stemp.trim().length()==0) {	//retry if nothing was returned
		 	  stemp = getExtSourceValue(getCOLUseSQL(),1);
			  if (stemp.trim().length()==0) 
 		 	    stemp = getExtSourceValue(getCOLUseSQL(),1);
		    }
		    assocCLRuntime.ShowTrace("Initializing ["+getName()+"] from External Source returned: "+stemp);
		    if (stemp.length() > 0) {
	          int count = 1;
              int x = 0;
              // Counts items as tabs plus one, so "a\tb\tc" gives 3.
              for (x = stemp.indexOf("\t",x);x>0;x = stemp.indexOf("\t",x+1))
                count++;
              // A fresh array replaces any seed values copied above; the count becomes the number
              // of items returned.
              runCOLValueCol = new String[count+50];
              runCOLnumAllocated = count+49;
              runCOLnumInList = count;
               
              i = 0;
              int xStart = 0;
              // Splits on tabs; a reply with no tab becomes one item covering the whole string.
              int xEnd = stemp.indexOf("\t");
              if (xEnd <= 0)
                xEnd = stemp.length();
              String vTemp = stemp.substring(xStart,xEnd);
              // Stops at the first empty field or after the last field.
              while (vTemp.length()>0) {
                runCOLValueCol[i] = vTemp;
				assocCLRuntime.ShowTrace("Initializing ["+getName()+"] : "+vTemp);
                i++;
                if (xEnd >= stemp.length())
                  break;
                xStart = xEnd+1;
                xEnd = stemp.indexOf("\t",xStart);
                if (xEnd <= 0)
                  xEnd = stemp.length();
                vTemp = stemp.substring(xStart,xEnd);
              }
            }
	      }
	  }
      
	  //re-enable attempts to use unused Use Blocks
      for (i=0;i<getUseBlocks().length;i++) {
	    // Restores every use-block entry, index 0 included, from the saved copy; entries made
	    // negative or zero while firing become positive again, so their rules can be tried again.
	    useBlocks[i] = resetUseBlocks[i];
      }

	  //first value assigned to variable
      if (useInitialize && getInitialize().trim().length() > 0) {
        // Source code 5 is the one AssignVal uses for initial, default and parameter values: the
        // value is kept literally for string variables and never counts as user input.
        AssignVal(getInitialize(),5,false);
        AddToSetByBlocks("Initial value assigned: "+getInitialize());
		
      }

	  //Reset To Be fired flags
	  for (i = 1; i <= numToBeCmds; i++) {
		// Lets every To Be command fire again in the next derivation.
		toBeCmdFired[i] = false;
	  }

	  assocCLRuntime.doUndo = true;
	  
	  //Keep the earlier asked value as the default
	  if (defVal.length()>0)
		  setDefaultValue(defVal);

	  // Set last, so an exception earlier leaves the variable to be initialized again on the next
	  // use.
	  initializeDone = true;
	}

	// Only initialize values
	public void JustInitialize() {
		 // Unlike InitVar this clears nothing; it marks the variable initialized only when an
		 // INITIALIZE value was actually assigned.
		 if (initializeDone) return;  //do not re-initialize variables
		 if (useInitialize && getInitialize().trim().length() > 0) {
	        AssignVal(getInitialize(),5,false);
	        AddToSetByBlocks("Initial value assigned: "+getInitialize());
			initializeDone = true;
		 }
	}

 /** AssignVal -- Assign value to variable
 **/

 public void AssignVal(String evalExpr, int source, boolean addExact) 
 {
   // Source codes as this method treats them: 1 is user input (asked-value records, after-ask
   // call, asked flag), 7 is an external source (may redirect to another variable), 5 is an
   // initial, default or parameter value, and 3 comes from a To Be command. addExact keeps string
   // input literal. Continuous string and date values return from their own branch; lists and
   // collections go through the splitting loop; continuous numbers and confidence values go
   // through expression evaluation before the shared final steps.
   int x;
   String s;
   Expr exp = new Expr(assocCLRuntime);
   s = "";
   boolean valSet = false;
   int i;
   String assignStr;
   String sStart = "";
   // If the text after "[var]" starts with one of these operator characters, the whole string
   // stays with this variable as an expression instead of being sent to var.
   String OpChars = "><=!*/+-";
   // Cleared only when a list value number is out of range, so that the asked-value record is not
   // marked for a rejected value.
   boolean valueSet = true;
   
   //look for assignment to a variable
   if (evalExpr.length() > 2) {
     //Check for *[var]=value style assigns
     if (evalExpr.substring(0,2).equalsIgnoreCase("*[")) {
        // For "*[Temp]=72", x is 7, the name taken is "[Temp]", and "72" is assigned to that
        // variable with the same source code.
        x = evalExpr.indexOf("=");
        if (x > 0) {
          s = evalExpr.substring(1,x).trim();
          Variable v = assocCLRuntime.KB.FindVar(s,true,true);
          if (v != null) {
            s = evalExpr.substring(x+1).trim();
            v.AssignVal(s,source,false);
            return;
          }
          else
            assocCLRuntime.ShowTrace("ERROR: External source returned data for unknown variable ["+s+"] ");
        }
        else
          assocCLRuntime.ShowTrace("ERROR: External syntax error in returned data : "+evalExpr);
        // This form always ends the call, and errors are only traced.
        return;          
     } 
     //[var] value style assignment of values from external source
     else if (evalExpr.startsWith("[") && source==7) {
        x = evalExpr.indexOf("]");
        if (x > 0) {
          s = evalExpr.substring(1,x).trim();
          Variable v = assocCLRuntime.KB.FindVar(s,true,true);
          if (v == null) {
            assocCLRuntime.ShowTrace("ERROR: External source returned data for unknown variable ["+s+"] ");
            return;
          }
          s = evalExpr.substring(x+1).trim();
          // Example: with source 7, "[Color] red" assigns "red" to Color, while "[Size] *2" keeps
          // going and evaluates the whole text for this variable.
          sStart = s.substring(0,1);
          if (OpChars.indexOf(sStart)==-1) {
            v.AssignVal(s,source,false);
            return;
          }
        }
     }
   }
   
   if (source==7)
     assocCLRuntime.ShowTrace("External source: setting ["+getName()+"] = "+evalExpr);
   
   // Each assignment attempt refreshes the timestamp that the TIME, TIMESTR and AGE properties and
   // the date range checks read.
   runTimeStamp = new Date();
   if (getVType() == Variable.CONTINUOUS) {
	   if (getCNType()==NUMERICVAL) {
	       // Currency signs are stripped before evaluation, so "$25" is evaluated as "25".
	       evalExpr = DropDollar(evalExpr);
	   }
	   else if (getCNType()==STRINGVAL) {
		   assocCLRuntime.ShowTrace("Assigning ["+getName()+"] = "+evalExpr);
		   valSet = true;
	       // User, external and initial input, or addExact, keep the text as typed; any other
	       // source is evaluated as an expression, and the raw text is used when evaluation gives
	       // no result.
	       if (addExact || source==7 || source==1 || source==5)
	    	   s = evalExpr;
	        else {
	         exp.setStr(evalExpr,null);
	         try {
	          exp.Evaluate(true,true,true,false);
	         } catch (Exception e) {
	          assocCLRuntime.ShowTrace(e.toString(),true);
	          return;
	         }
	         if (exp.isEvaluated())
	          s = exp.getSValue();
	         else
		          s = evalExpr;
	        }
	        // A value that does not fit the mask is traced and dropped; the earlier value stays.
	        if (CNStrMask.length()>0) {
	          StrLike likeTest = new StrLike();
	          likeTest.setStr(getCNStrMask(),s);
	          if (!likeTest.isLike()) {
	            assocCLRuntime.ShowTrace("WARNING: Value for ["+getName()+"] did not match mask: "+getCNStrMask());
	            return;
	          }
	        }
	        if (s!=null && s.length()>0 && !(getVType() == Variable.CONTINUOUS & getCNType()==Variable.STRINGVAL))
		          s = dropQuote(s);
	        setRunCONTStringValue(s);
		    if (source==1 || source == 7) {
		      setRunValAsked(true);
		      AddToSetByBlocks("User input set the value to "+s);
		      // The asked-value record at this variable's index stores the text, so it can be
		      // offered again and shown as answered.
		      assocCLRuntime.GetAskedValues()[FindVarNumber()].setStrValue(s);
		      assocCLRuntime.GetAskedValues()[FindVarNumber()].setHasBeenAsked(true);
		    }
            else {
              AddToSetByBlocks("Value set to "+s);
	          assocCLRuntime.ShowTrace("["+name+"] : Value set to "+s);
            }


	      // The after-ask call runs for typed input when AfterAskWithDefault is off, and for
	      // source 5 values when it is on, so each mode runs it from one source only.
	      if (source==1 && getAfterAskCall().length()>0 && !assocCLRuntime.AfterAskWithDefault)
	           doAfterAskCall();
	      
	      if (assocCLRuntime.AfterAskWithDefault && source==5 && getAfterAskCall().length()>0)
	           doAfterAskCall();
	      
			setRunValueAssigned(true);

		    //test for show value early
		    if (stopOnFirstValue) {
		      setRunFinalValue(true);
		     }
	      return;
	       } 
	       else if (getCNType()==DATEVAL) {
	        // The text is first read directly as a date; if that fails for input that is not
	        // typed, it is evaluated as an expression and the date read is retried on the result.
	        Date d = assignDate(evalExpr,source);
	        if (d==null & (source!=1)) {
	          exp.setStr(evalExpr,null);
	          try {
	            exp.Evaluate(true,true,false,false);
	           } catch (Exception e) {
	            assocCLRuntime.ShowTrace(e.toString(),true);
	            return;
	           }
	           // A numeric result is truncated to whole milliseconds, so 1500.7 becomes "1500"; a
	           // non-numeric result uses the string value instead.
	           if (!addExact && source != 7 && source != 1 && exp.isEvaluated()) {
	            try {
	              Double dblVal = new Double(exp.getNValue());
	              Long nl = new Long(dblVal.longValue());
	              evalExpr = nl.toString();
	            } catch (Exception numEx) {
	            	evalExpr = exp.getSValue(); 
	            	evalExpr = evalExpr.trim();
	            }
	          } 
	          try {
	           d = assignDate(evalExpr,source);
	          } catch (Exception e) {
	            assocCLRuntime.ShowTrace("ERROR: Error assigning date value: "+evalExpr);
	            return;
	          }
	        }
	      if (d!=null) {
	          if (isCNDateRequireFuture()) {
	            // The future limit in seconds is (days - 1) * 86400; with 30 days the bound is
	            // 2,505,600 seconds, so a date 29.5 days ahead is rejected.
	            long secs = (d.getTime() - runTimeStamp.getTime())/1000;
	            if (secs > (getCNDateDaysFuture()-1)*24*60*60) {
	              assocCLRuntime.ShowTrace("WARNING: Date not in range specified");
	              return;
	            }
	          }
	          if (isCNDateRequirePast()) {
	            // The past limit uses the full day count: 7 days allows up to 604,800 seconds
	            // before the timestamp set above.
	            long secs = (runTimeStamp.getTime() - d.getTime())/1000;
	            if (secs > getCNDateDaysPast()*24*60*60) {
	              assocCLRuntime.ShowTrace("WARNING: Date not in range specified");
	              return;
	            }
	          }
	          setRunValueAssigned(true);
	          runCONTDateValue = d;
	          runCONTvalueSet = true;
	          valSet = true;
	          if (source==1 || source == 7) {
	            setRunValAsked(true);
	            AddToSetByBlocks("User input set the value to "+evalExpr);
	            assocCLRuntime.GetAskedValues()[FindVarNumber()].setDateValue(d);
	            assocCLRuntime.GetAskedValues()[FindVarNumber()].setHasBeenAsked(true);
	          }
	           //test for show value early
	         if (stopOnFirstValue) {
	             setRunFinalValue(true);
	         }
	          if (source==1 && getAfterAskCall().length()>0 && !assocCLRuntime.AfterAskWithDefault)
	                  doAfterAskCall();

	          //AFTERASK run on value form default value settings
	          if (assocCLRuntime.AfterAskWithDefault && source==5 && getAfterAskCall().length()>0)
	                doAfterAskCall();
	          return;
	        }
	      }
	  }

	  // From here on the expression object holds the text for the evaluation paths below.
	  exp.setStr(evalExpr,null);
	
	  if (getVType() != Variable.CONTINUOUS && getVType() != Variable.CONFIDENCE) {
	     try {
	      // Lists and collections take the raw text; the splitting loop below handles it.
	      s = evalExpr;
	    } catch (Exception e) {}

  if (getVType() == DYNAMICLIST) {
    // A dynamic list has to be built before value texts can be matched against it.
    if (getSLDLNumValues() == 0) 
	  setDLValueList();
  }

  //Handle assigning values to multivalued variables
  while (s.length()>0) {
   // Collections split only on tabs; lists split on a tab, else a comma, else a space, so "red,
   // blue" selects red and then blue. When allowTabsInCollections is set the whole remainder is
   // one item.
   x = s.indexOf("\t");
   if (getVType() != COLLECTION) {
    if (x==-1)
      x = s.indexOf(",");
    if (x==-1)
      x = s.indexOf(" ");
   }
   if (x>-1 & !assocCLRuntime.allowTabsInCollections) {
     assignStr = s.substring(0,x);
     s = s.substring(x+1).trim();
   }
   else {
    assignStr = s;
    s = "";
   }
   assignStr = assocCLRuntime.dropQuote(assignStr);
   if (getVType() != Variable.COLLECTION) {
      int n=0;
    
    boolean found = false;
    // Static lists match on short text and dynamic lists on display text; rule-book systems also
    // accept a static value's first full text.
    for (i=1;i<=SLDLNumValues;i++) {
     if ((getVType()==Variable.STATICLIST && assignStr.equalsIgnoreCase(getSLValues()[i].getShortText()))
         | (getVType()==Variable.DYNAMICLIST && assignStr.equalsIgnoreCase(getValueTextToUse(i)))) {
      n = i;
      found = true;
      break;
     }
     else if (assocCLRuntime.RuleBookSystem && getVType()==Variable.STATICLIST && assignStr.equalsIgnoreCase(getSLValues()[i].getFullText()[1])) {
       n = i;
       found = true;
       break;
     }
    }
    if (!found) {
     try {
      // A number selects that value directly, and "2.9" selects 2; anything else evaluates the
      // whole original expression, not just this item, to get a value number.
      Double dbl = new Double(assignStr);
      n = dbl.intValue();
     } catch (Exception e) {  //try to evaluate expression to find value #
       exp.setStr(evalExpr,null);
      try {
        exp.Evaluate(true,false,false,false);
        n = exp.getIValue();
       } catch (Exception evalEx) {
        assocCLRuntime.ShowTrace("ERROR: Invalid Value:  ["+getName()+"] assigned "+ assignStr);
        return;
       }
     }
    }
	    // Resizes the asked-value slots for a dynamic list, whose value count may have changed
	    // since the last ask.
	    if ((source==1 || source == 7) && getVType()==Variable.DYNAMICLIST) 
	      assocCLRuntime.GetAskedValues()[FindVarNumber()].AllocateSLDLdata(getSLDLNumValues()+1);
		if (n>0 & n<=getSLDLNumValues()) {
	     assocCLRuntime.ShowTrace("Assigning ["+getName()+"] = "+ getSLValues()[n].getShortText());
	     getSLValues()[n].setSelected(true);
	    //Do we clear other values if last one set true
	    if (getApp_LastClearsOthers()==1) {
	       // When the last value is the one assigned, values 1..n-1 are deselected; with four
	       // values, choosing 4 clears 1 to 3.
	       if (n == getSLDLNumValues()) {
	         for (i=1;i<SLDLNumValues;i++) {
	             getSLValues()[i].setSelected(false);
	             assocCLRuntime.ShowTrace("Assigning last value for ["+getName()+"] clears all other values");
	         }
	      }
	    }
	    //Check to see if too many values are true
	    if (getNumberOfValues() != ANYNUMBER) {
	      // Counts selections after this one; with ONLYONE and a second value picked, the new
	      // value is deselected and the method returns, so later items in the same input are not
	      // processed. The default numberOfValues of 3 matches neither limit constant, so nothing
	      // is enforced.
	      int count=0;
	      for (i=1;i<=getSLDLNumValues();i++) {
	          if (getSLValues()[i].isSelected())
	            count++;
	      }
	      if ((getNumberOfValues()== ONLYONE && count>1) | (getNumberOfValues()== SPECIFICLIMIT && count>getMaxNumberOfValues())) {
	         assocCLRuntime.ShowTrace("WARNING: ["+getName()+"] - More values than allowed ");
	         getSLValues()[n].setSelected(false);
	         return;
	       }
	    }
	   }
       else
		 {
		   // An out-of-range number changes no selection and stops the asked-value record from
		   // being updated below.
		   valueSet = false;
  	       assocCLRuntime.ShowTrace("ERROR: Assigning ["+getName()+"] - Value out of range: "+evalExpr);
		 }
	   if (source==1) {
		    try {
	          // n may be 0 or out of range here, so a failure while looking up its text is
	          // ignored.
	          AddToSetByBlocks("User input assigned the value "+getValueTextToUse(n));
	        } catch (Exception addEx) {}
	   }
	   else if (source==7)
	     AddToSetByBlocks("External source assigned the value "+getValueTextToUse(n));
	  }
	  else {
	    assocCLRuntime.ShowTrace("Adding to Collection ["+getName()+"] : "+exp.getSValue());
	    // allowData true lets a "[var]" item be replaced by that variable's value.
	    AddToCollection(assignStr,false,-1,false,"",false,true);
        valSet = true;
	  }
        
    valSet = true;
    // Copies every selection flag into the asked-value record, so a later ask shows exactly the
    // current choices.
    if ((source==1 || source == 7) &&  valueSet) {
      x = FindVarNumber();
	    assocCLRuntime.GetAskedValues()[FindVarNumber()].setHasBeenAsked(true);
      for (i=1;i<=SLDLNumValues;i++) {
        assocCLRuntime.GetAskedValues()[x].setSLDLdata(i,getSLValues()[i].isSelected());
      }
    }
  }
	  }
	  else {
	      //Try to evaluate expresion
	      try {
	    	  // Continuous strings and numbers are evaluated with different flags; typed numeric
	    	  // input passes false as the third flag, all other numeric sources true; dates are
	    	  // not evaluated here.
	    	  if (getVType() == Variable.CONTINUOUS) {
	    		  if (getCNType()==Variable.STRINGVAL)
	    			  exp.Evaluate(true,true,false,false);
	    		  else if (getCNType()==Variable.DATEVAL) {}
	    		  else
	        	  exp.Evaluate(true,false,(source != 1),false);
		     }
	    	  else
	    		  exp.Evaluate(true,false,false,false);
	      }
	      catch (Exception e) {
	        assocCLRuntime.ShowTrace(e.toString(),true);
	        return;
	      }
	      if (exp.isEvaluated())
	        s = exp.getSValue();
	      else
	        s = exp.getStr();
	  }

  //Save single value continuous and confidence variables
   if (getVType() == CONTINUOUS) {
      if (exp.isEvaluated()) {
       // Limits reject a value rather than clamp it: with a lower limit of 0, assigning -5 only
       // traces "less than lower limit of 0.0" and keeps the old value.
       if (exp.getType()==0 && getCNType()==NUMERICVAL) {
            if (isCNNumHasLowerLimit() && exp.getNValue() < getCNNumLowerLimit()) {
               s = new Double(getCNNumLowerLimit()).toString();
               assocCLRuntime.ShowTrace("WARNING: Value for ["+getName()+"] is less than lower limit of "+s);
               return;
             }
            else if (isCNNumHasUpperLimit() && exp.getNValue() > getCNNumUpperLimit()) {
               s = new Double(getCNNumUpperLimit()).toString();
               assocCLRuntime.ShowTrace("WARNING: Value for ["+getName()+"] is greater than upper limit of "+s);
              return;
             }	
            else if (CNNumIntOnly && exp.getIValue() != exp.getNValue()) {
               assocCLRuntime.ShowTrace("WARNING: Value for ["+getName()+"] is required to be an integer");
               return;
             }	
            valSet = true;
            setRunCONTNumValue(exp.getNValue());
			setRunValueAssigned(true);
       }
       else if (exp.getType()==2 && getCNType()==NUMERICVAL) {
         //assign a value of 1 or 0 for a true/false expression
         if (exp.isBValue())
           setRunCONTNumValue(1);
         else
           setRunCONTNumValue(0);
			setRunValueAssigned(true);
         valSet = true;
       }
        else if (exp.getType()==1 && getCNType()==STRINGVAL) {
	       if (getCNStrMask().length()>0) {
	         StrLike likeTest = new StrLike();
	           likeTest.setStr(getCNStrMask(),exp.getSValue());
	           if (!likeTest.isLike()) {
	             assocCLRuntime.ShowTrace("WARNING: Value for ["+getName()+"] did not match mask: "+getCNStrMask());
	             return;
	           }
		     }
	       setRunCONTStringValue(exp.getSValue());
			setRunValueAssigned(true);
	       valSet = true;
        }
        else {
         assocCLRuntime.ShowTrace("Illegal Assignment: SET "+getName()+" "+evalExpr);
         return;
        }
        runCONTvalueSet = true;
        valSet = true;
	    if (source==1 || source == 7) {
	      // The asked-value record keeps the raw input text, not the evaluated number.
	      assocCLRuntime.GetAskedValues()[FindVarNumber()].setStrValue(evalExpr);
	      assocCLRuntime.GetAskedValues()[FindVarNumber()].setHasBeenAsked(true);
	    }
		if (source==1)
		  AddToSetByBlocks("User input assigned the value "+evalExpr);
		else if (source==7)
          AddToSetByBlocks("External source assigned the value "+evalExpr);
      }
   }
    else if (getVType() == Variable.COLLECTION) {
      assocCLRuntime.ShowTrace("Adding to Collection ["+getName()+"] : "+exp.getSValue());
      // Adds the evaluated string; an empty result is added only when the input itself was empty.
      if (s.length()>0 | evalExpr.length()==0) {
        AddToCollection(s,false,-1,false,"",false,true);
        valSet = true;
      }
    }
    else if (getVType() == CONFIDENCE && exp.isEvaluated()) {
      assocCLRuntime.ShowTrace("Adding to Confidence Variable ["+getName()+"] : "+exp.getNValue());
	  //Check min, max, and format
	  double zVal = exp.getNValue();
	  // Confidence input is clamped, not rejected: with a maximum of 100, an input of 120 is
	  // stored as 100.
	  if (isCONFInpUseMax() && zVal > getCONFInputMaxValue()) {
	  	zVal = getCONFInputMaxValue();
	    assocCLRuntime.ShowTrace("ERROR: Attempted to assign a value ("+exp.getSValue()+") to Confidence Variable ["+getName()+"] that was out of range.  Assigned value was converted to "+getCONFInputMaxValue());
      }
	  if (isCONFInpUseMin() && zVal < getCONFInpMinValue()) {
	  	zVal = getCONFInpMinValue();
	    assocCLRuntime.ShowTrace("ERROR: Attempted to assign a value ("+exp.getSValue()+") to Confidence Variable ["+getName()+"] that was out of range.  Assigned value was converted to "+getCONFInpMinValue());
      }
	  // Truncates toward zero, so 7.8 becomes 7.
	  if (isCONFInpReqInt()) {
	  	Double zValInt = new Double(zVal);
		zVal = zValInt.intValue();
      }
      assocCLRuntime.ShowTrace("Assigning Confidence Variable ["+getName()+"] : "+zVal);
	  // Once a lock test has passed, later values are refused and CalcConfValue returns the locked
	  // value.
	  if (!runCONFValueLocked) {		//don't put in any more values if var is locked
	      if (getRunCONFValueCol() == null) {
	        runCONFValueCol = new double[50];
	        runCONFnumAllocated = 50;
	        runCONFnumInList = 0;
	      }
	      // A full array doubles, so 50 stored values grow it to 100, and runCONFnumAllocated
	      // always equals the array length.
	      if (runCONFnumInList >= runCONFnumAllocated) {
		        double[] tempCONF = new double[runCONFnumAllocated];
		        for (i=0;i<runCONFnumInList;i++)
		          tempCONF[i] = runCONFValueCol[i];
		        runCONFValueCol = new double[runCONFnumAllocated*2];
		        runCONFnumAllocated*=2;
		        for (i=0;i<runCONFnumInList;i++)
		          runCONFValueCol[i] = tempCONF[i];
	      }
	      runCONFValueCol[runCONFnumInList] = zVal;
	      runCONFnumInList++;
	      valSet = true;
		  // Lock tests run after each stored value, with the value just added.
		  if (CheckCONFLockTest(zVal)) {
			  runCONFValueLocked = true;
		  }
	  }
	  else {
	    assocCLRuntime.ShowTrace("Value for Variable ["+getName()+"] was NOT added due to value being locked");
	    AddToSetByBlocks("Tried to add value "+zVal+", but value was locked");
	  }
    }
    if (valSet) {
		setRunValueAssigned(true);
		if (source==1 || source == 7) {
	      setRunValAsked(true);
            if (source==1 && getAfterAskCall().length()>0 && !assocCLRuntime.AfterAskWithDefault)
                doAfterAskCall();
       }
    }
      
    // Default-value assignments run the after-ask call in this mode even when nothing was stored.
    if (assocCLRuntime.AfterAskWithDefault & source==5 && getAfterAskCall().length()>0)
      doAfterAskCall();
    
    //test for show value early
    if (stopOnFirstValue) {
      setRunFinalValue(true);
     }
 }

 /**
  * Returns null when neither a direct read nor an expression gives a date. Typed and external
  * input passes false as the second argument of convertStringToDate, all other sources true.
  */
 private Date assignDate(String s, int source) {
 Date d=new Date();
 Expr exp = new Expr(assocCLRuntime);

  s = dropQuote(s.trim());

  try {
   exp = new Expr(assocCLRuntime);
   // The second argument is false for typed or external input and true for other sources.
   d = exp.convertStringToDate(s,!(source==1 || source == 7));
  } catch (Exception e) {      //try to do this as an expression
    try {
      String s2 = "";
      exp.setStr(s,null);
      exp.Evaluate(true,false,false,false);
      s2 = exp.getSValue();
      // A positive numeric result is taken as milliseconds since the epoch; otherwise any string
      // result goes through the default locale date parser.
      Long l = new Long((long) exp.getNValue());
      if (l > 0) {
        d = new Date(l.longValue());
      }
      else if (s2.length() > 0) {
        DateFormat df = DateFormat.getDateInstance();
        d = new Date();
        d = df.parse(s2);
      }
      else
        d=null;
     }
    catch (Exception e2) {
      assocCLRuntime.ShowTrace("WARNING: Invalid date format: "+s,true);
      return null;
     }
   }
 return d;
 }

 private void doAfterAskCall() 
 {
   assocCLRuntime.ShowTrace("Executing After Ask command:"+getAfterAskCall());
   // Return type 0 makes doCGIcall return the first non-empty reply line, which is only traced.
   String s = doCGIcall(getAfterAskCall(),0);
   if (s.length() > 0)
     assocCLRuntime.ShowTrace(s);      
 }

 /**
  * Trims leading and trailing spaces only, not tabs, then removes one leading double quote and, if
  * there is one, a trailing one: `  "abc"  ` becomes `abc`, and `"abc` becomes `abc`. Text that is
  * blank after trimming is returned unchanged.
  */
 public String dropQuote(String value) 
 {
  if (value.trim().length()==0)
   return value;
  String s = value;
  while (s.charAt(0)==' ') {
   s = s.substring(1);
   if (s.length()==0)
    return "";
  }
  while (s.endsWith(" ")) {
   s = s.substring(0,s.length()-1);
   if (s.length()==0)
    return "";
  }
  if (s.charAt(0)=='"') {
   s = s.substring(1);
   if (s.charAt(s.length()-1)=='"')
    s = s.substring(0,s.length()-1);
  }
  return s;
 }

 /*********************************************************************
  **
  ** COLLECTIONS
  **
  **********************************************************************/

 //ADD values to the collection
 public void AddToCollection(String inStr, boolean makeFirst, int blockNum, boolean sort, String sortVal, boolean addUnique, boolean allowData)
 {
  // inStr may hold several tab-separated items. makeFirst prepends each item; sort gives every
  // item a "#SORT=n#" prefix built from sortVal evaluated in block blockNum and keeps the list in
  // descending order; addUnique skips items already present, ignoring case and sort prefixes;
  // allowData replaces "[var]" items with that variable's value. The COLMAXLIMIT handling is
  // applied after each item.
  int i,j,k,x;
  String s;
  Expr exp = new Expr(assocCLRuntime);

     //Get number of tabs to estimite space needed for array
  int countTab = 0;
  // Tabs are counted before ParseStr so the new array has room for every item.
  for (i=0;i<inStr.length();i++) 
    if (inStr.charAt(i)=='\t')
      countTab++;
  
  s = assocCLRuntime.ParseStr(inStr,false,2,true);
  s = dropQuote(s);

  if (sort) {
    Block b = assocCLRuntime.KB.getBlk()[blockNum];
    // The sort value is evaluated once per call, so every item in a multi-item input gets the same
    // sort value.
    exp.setStr(sortVal,b);
    try {
      exp.Evaluate(false,false,false,false);
     } catch (Exception e) {
      assocCLRuntime.ShowTrace(e.toString(),true);
      return;
     }
   }
  
  if (getRunCOLValueCol() == null) {
    runCOLValueCol = new String[50+countTab];
    // Allocated is one below the array length, so the shift loops below may write index
    // runCOLnumInList+1.
    runCOLnumAllocated = 49+countTab;
    runCOLnumInList = 0;
  }
  //check for meta-block reference
  try {
    // An item such as "{Price}" is replaced by the current value of the meta-block label "Price"
    // in block blockNum; any failure leaves the item as it was.
    if (s.trim().length()>0 && s.trim().charAt(0) == '{' && blockNum > -1) {
      Block b = assocCLRuntime.KB.getBlk()[blockNum];
      if (b.getMetaBlockFile(false).length() > 0) {
        String sTemp = s.substring(1,s.length()-1);
        for (j=0;j<b.getMetaBlockLabels().length;j++) {
          if (sTemp.equalsIgnoreCase(b.getMetaBlockLabels()[j])) {
            s = b.getMetaBlockCurrentValues()[j];
            break;
          }
        }
      }
    }
  } catch (Exception e) {}


  // Adding to a collection refreshes the timestamp read by the TIME and AGE properties.
  runTimeStamp = new Date();

     String assignStr = "";
     do {
      // Growth doubles the length and keeps allocated at length-1: an array of 50 with 49 items
      // becomes 100 long, with 99 allocated.
      if (runCOLnumInList >= runCOLnumAllocated) {
      String[] tempCOL = new String[runCOLnumAllocated];
      for (i=0;i<runCOLnumInList;i++)
        tempCOL[i] = runCOLValueCol[i];
      runCOLValueCol = new String[runCOLnumAllocated*2];
      runCOLnumAllocated = runCOLnumAllocated*2-1;
      for (i=0;i<runCOLnumInList;i++)
        runCOLValueCol[i] = tempCOL[i];
      }
      x = s.indexOf("\t");
      if (x>-1 & !assocCLRuntime.allowTabsInCollections) {
        assignStr = s.substring(0,x);
        s = s.substring(x+1);
      }
      else {
        assignStr = s;
        s = "";
      }
     // A "[var]" item is looked up with the last FindVar flag true only when it ends in "]", then
     // read without derivation and expanded again with ParseStr.
     if (allowData && assignStr.length()>1 && assignStr.charAt(0) == '[') {
       Variable v;
       if (assignStr.substring(assignStr.length()-1).equals("]"))
          v = assocCLRuntime.KB.FindVar(assignStr,true,true);
       else
         v = assocCLRuntime.KB.FindVar(assignStr,true,false);
       
       if (v != null) {
         assignStr = v.GetStringValueOfVar(assignStr,false,"","");
         assignStr = assocCLRuntime.ParseStr(assignStr,false,2,true);
       }
      }

      boolean addItem = true;
      if (addUnique) {
        assignStr = assignStr.trim();
        String testStr;
        if (getRunCOLnumInList() > 0) {
          for (k=0;k<getRunCOLnumInList();k++) {
            // Stored items are compared without their sort prefixes.
            testStr = dropSort(getRunCOLValueCol()[k]);
            if (assignStr.equalsIgnoreCase(testStr)) {
              addItem = false;
              break;
            }
          }
        }
      }
      if (addItem) {
	        if (sort) {
	          // A sort value of 5 turns "apple" into "#SORT=5.0#apple".
	          assignStr = "#SORT="+exp.getNValue()+"#"+assignStr;
	          int insertPt = runCOLnumInList;
	          // The insert point is the first entry that has no prefix or whose sort value is less
	          // than or equal to the new one; in [9.0 a, 3.0 b], a new 5.0 goes to index 1, and
	          // ties go before existing entries.
	          for (i=0;i<runCOLnumInList; i++) {
               String lineStr = runCOLValueCol[i];
               if (!lineStr.startsWith("#SORT=")) {
                 insertPt = i;
                 break;
               }
               // Searching from index 5 finds the '#' that closes the prefix, so characters 6..x-1
               // are the number.
               x = lineStr.indexOf('#',5);
               String valStr = lineStr.substring(6,x);
               Double lineVal = new Double(valStr);
               if (lineVal <= exp.getNValue()) {
                 insertPt=i;
                 break;
               }
	          }
	          // Shifts up from one past the last entry; the allocation rule keeps index
	          // runCOLnumInList+1 inside the array.
	          for (i=runCOLnumInList+1;i>insertPt;i--) {
	           runCOLValueCol[i] = runCOLValueCol[i-1];
	          }
	          runCOLValueCol[insertPt] = assignStr;
	          runCOLnumInList++;
	        }
	        else if (!makeFirst) {
	          runCOLValueCol[runCOLnumInList] = assignStr;
	          runCOLnumInList++;
	        }
	        else {
	          for (i=runCOLnumInList+1;i>0;i--)
	            runCOLValueCol[i] = runCOLValueCol[i-1];
	          runCOLValueCol[0] = assignStr;
	          runCOLnumInList++;
	        }
	        // When the limit is exceeded: REPORTERROR traces and stops handling any further items;
	        // DROPFROMBOTTOM truncates the count so the last entry goes; DROPFROMTOP shifts
	        // everything left so the first entry goes. With a limit of 3 and a fourth item
	        // appended, bottom discards the new item and top discards the oldest.
	        if (isCOLUseMaxLimit() && runCOLnumInList>getCOLMaxLimit()) {
	          //Process according to COLONMAX property
	          if (getCOLOnMax() == REPORTERROR) {
	            assocCLRuntime.ShowTrace("ERROR: Attempt to assign ["+getName()+"] more than "+getCOLMaxLimit()+" values");
	            return;
	          }
	          else if (getCOLOnMax() == DROPFROMBOTTOM) {
	            runCOLnumInList = getCOLMaxLimit();
	          }
	          else if (getCOLOnMax() == DROPFROMTOP) {
	            for (i=1;i<runCOLnumInList;i++)
	              runCOLValueCol[i-1] = runCOLValueCol[i];
	            runCOLnumInList = getCOLMaxLimit();
	          }
	        }
      }
     } while (s.length()>0);
 }
 
 //ADD VALUES FROM ANOTHER COLLECTION
 public void CopyToCollection(String varname,boolean addUnique)
 {
  int i,n;
  Variable copyVar = new Variable(assocCLRuntime);
  copyVar = assocCLRuntime.KB.FindVar(varname,true,true);
  if (copyVar != null && copyVar.getVType() == COLLECTION) {
   // Sized for both lists; duplicates skipped under addUnique only leave unused slots.
   n = getRunCOLnumInList()+copyVar.getRunCOLnumInList();
   String[] s = new String[n];
   int j=0;
   for (i=0;i<getRunCOLnumInList();i++) {
    s[j] = runCOLValueCol[i];
    j++;
   }
   for (i=0;i<copyVar.getRunCOLnumInList();i++) {
    boolean okToAdd = true;
    // The uniqueness test compares raw strings, including any sort prefixes, without case.
    if (addUnique)
     for (int k=0;k<j;k++)
    if (s[k].equalsIgnoreCase(copyVar.runCOLValueCol[i]))
     okToAdd = false;
    if (okToAdd) {
      s[j] = copyVar.runCOLValueCol[i];
      j++;
    }
   }
   // Rebuilt with 50 spare slots and allocated at n+49, keeping the length-minus-one rule. A
   // missing or non-collection source variable leaves this collection untouched.
   runCOLValueCol = new String[n+50];
   runCOLnumAllocated = n+49;
   for (i=0;i<j;i++)
    runCOLValueCol[i] = s[i];
   runCOLnumInList = j;
  }
 }

 //REMOVE value from collection
 public void RemoveFromCollection(String s)
 {
  // Removes the first entry equal to s without case, after its sort prefix is stripped. If none
  // matches and s starts with "#", the rest is a 1-based position, so "#2" removes the second
  // entry. A non-number after "#" makes the Long constructor throw.
  int i;
  boolean found = false;
  for (i=0;i<getRunCOLnumInList();i++) {
    String w = runCOLValueCol[i];
    if (w.startsWith("#SORT=")) {
      // Searching from index 4 skips the opening '#' and finds the one that closes "#SORT=n#".
      int k = w.indexOf("#",4);
      if (k>-1)
        w = w.substring(k+1);
    }

    if (s.equalsIgnoreCase(w)) {
      found = true;
      for (int j=i;j<getRunCOLnumInList()-1;j++)
        runCOLValueCol[j] = runCOLValueCol[j+1];
      runCOLnumInList--;
      break;
    }
  }

  if (!found && s.startsWith("#")) {
    Long l = new Long(s.substring(1));
    int n=l.intValue();
    if (n>0 && n <= getRunCOLnumInList()) {
      for (int j=n-1;j<getRunCOLnumInList()-1;j++)
        runCOLValueCol[j] = runCOLValueCol[j+1];
      runCOLnumInList--;
      return;
    }
  }
 }

 
 //CLEAR COLLECTION
 public void ClearCollection() {
	  runCOLValueCol = null;
	  runCOLnumInList = 0;
	  runCOLnumAllocated = 0;
 }

 //Gets values in a collection
 public String[] GetCollectionValues(String prop) {
  // Returns null for an empty collection; otherwise a new array of the raw entries, sort prefixes
  // included. A prop of "TOP 3" limits it to the first three, and a count larger than the list is
  // ignored.
  int i=0;
  int  maxToAdd=0;
  String s2;

  if (getRunCOLnumInList()<=0)
	  return null;
  
  maxToAdd = getRunCOLnumInList();
  //Check special properties here
  if (prop.length()>3 && prop.substring(0,3).equalsIgnoreCase("TOP")) {
	  s2 = prop.substring(3).trim();
	  Double d = new Double(s2);
	  if (d.intValue()<maxToAdd)
		  maxToAdd = d.intValue();
  }
  String[] ret = new String[maxToAdd];
  for (i=0;i<maxToAdd;i++)
  	  ret[i] = getRunCOLValueCol()[i];
  return ret;
}


/*********************************************************************
 **
 ** RESET (Clear Variable Stuff)
 **
 **********************************************************************/

 public void ClearVar(boolean resetDefault, boolean ClearDef) {
	  // resetDefault keeps an earlier answer as the new default: VALUE text for most types and the
	  // NUMLIST number list, such as "1,3,", for lists. ClearDef first clears the asked record and
	  // the default, so a kept answer is still applied after it.
	  int i;

	  String defVal = "";
	  if (resetDefault && runValAsked) {
		  if (getVType() != STATICLIST && getVType() != DYNAMICLIST) 
			 defVal = GetStringValueOfVar("[*"+name+".VALUE]",false,"","");
		  else
			  defVal = GetStringValueOfVar("[*"+name+".NUMLIST]",false,"","");
	  }

	  if (getVType() == STATICLIST || getVType() == DYNAMICLIST) {
	    for (i = 1; i <= getSLDLNumValues(); i++) {
	  	 getSLValues()[i].setSelected(false);
	    }
	    if (getVType() == DYNAMICLIST) {
	      setSLDLNumValues(0);
	      DLValues = null;
	    }
   	  }
	  else if (getVType() == COLLECTION) {
		  // A fresh 50-slot array with 49 allocated keeps the collection allocation rule.
		  runCOLValueCol = new String[50];
		  runCOLnumInList = 0;
		  runCOLnumAllocated = 49;
	  }
	  else if (getVType() == CONFIDENCE) {
		  runCONFValueCol = new double[50];
		  runCONFnumInList = 0;
	  }
	  
	  for (i=1;i<=getNumToBeCmds();i++) {
		toBeCmdFired[i] = false;
	  }
	  // Confidence counters are reset for every type, not only confidence variables.
	  runCONFnumInList = 0;
	  runCONFnumAllocated = 50;
	  runCONTvalueSet = false;
	  runCONFValueLocked = false;
	  runCONFLockedValue = 0;
	  runCONTStringValue = null;
	  runCONTNumValue = 0;
	  runValLocked = false;
	  runValAsked = false;
	  runValueAssigned = false;
	  runValSetByToBe = null;
	  runNumSetByToBe = 0;
	  runNumSetByToBeAllocated = 0;

	  if (!assocCLRuntime.allowHow) {
	   runValSetByBlocks = new String[1];
	   runNumSetByBlocksAllocated = 1;
	   runValSetByBlocks[0] = "HOW not enabled";
	  }
	  else {
	   runValSetByBlocks = new String[50];
	   runNumSetByBlocksAllocated = 50;
	   // The reset note goes into slot 0, but the count is set to 0 below, so the next HOW entry
	   // is written over it.
	   runValSetByBlocks[0] = "["+getName()+"]  value and status cleared by RESET - all earlier data deleted";
	  }

	  runNumSetByBlocks=0;
	  // Restores use-block entries 0..numUseBlocks from the saved copy so every rule can be tried
	  // again.
	  for (i=0;i<= getNumUseBlocks();i++)
	    useBlocks[i] = resetUseBlocks[i];
	  runFinalValue=false;
	  blockStatus = 0;
	  toBeStatus = 0;
	  if (ClearDef) {
	  	 assocCLRuntime.GetAskedValues()[FindVarNumber()].setHasBeenAsked(false); 
	     setDefaultValue("");
	  }
	  
	  if (resetDefault && defVal.length()>0)
		  setDefaultValue(defVal);
 }


 /**
  * Copies the runtime state to another variable built from the same definition. With allocateSpace
  * the target gets fresh value and use-block arrays sized from this one; without it, the target's
  * arrays must already be large enough. List selections, collection and confidence arrays and HOW
  * logs are copied element by element, while continuous values, including the Date object, are
  * assigned directly.
  */
 public void copyState(Variable to, boolean allocateSpace) 
 {
  int i,j;
  
  if (to == null)
   return;

  if (allocateSpace) {
    int count = SLValues.length;
    to.SLValues = new SLVarValue[count];
    for (i=0;i<count;i++) {
      to.SLValues[i] = new SLVarValue();
    }
    to.setVType(getVType());
    to.useBlocks = new long[useBlocks.length];
  }
  if (getVType() == STATICLIST || getVType() == DYNAMICLIST) {
   for (i=1;i<=getSLDLNumValues();i++)
    to.getSLValues()[i].setSelected(getSLValues()[i].isSelected());
  }
  else if (getVType() == COLLECTION) {
   if (runCOLValueCol != null) {
    to.runCOLValueCol = new String[runCOLValueCol.length];
    // The collection copy follows the length-minus-one allocation rule.
    to.runCOLnumAllocated = runCOLValueCol.length-1;
    for (i=0;i<runCOLValueCol.length; i++) {
      to.runCOLValueCol[i] = runCOLValueCol[i];
    }
   }
    to.runCOLnumInList = runCOLnumInList;
  }
  else if (getVType() == CONFIDENCE) {
    if (runCONFValueCol != null) {
      to.runCONFValueCol = new double[runCONFValueCol.length];
      // Confidence arrays use their full length as the allocated count.
      to.runCONFnumAllocated = runCONFValueCol.length;
      for (i=0;i<runCONFValueCol.length; i++) {
        to.runCONFValueCol[i] = runCONFValueCol[i];
      }
    }
    to.runCONFnumInList = runCONFnumInList;
  }
  else if (getVType() == CONTINUOUS) {
    to.runCONTvalueSet = runCONTvalueSet;
    to.runCONTNumValue = runCONTNumValue;
    to.runCONTStringValue = runCONTStringValue;
    to.runCONTDateValue = runCONTDateValue;
  }
  to.runCONFValueLocked = runCONFValueLocked;
  to.runCONFLockedValue = runCONFLockedValue;
  to.runValLocked = runValLocked;
  to.runValAsked = runValAsked;
  to.runValueAssigned = runValueAssigned;
  if (runValSetByToBe != null) {
   to.runValSetByToBe = new String[runValSetByToBe.length];
   for (i=0;i<runValSetByToBe.length;i++)
    to.runValSetByToBe[i] = runValSetByToBe[i];
   to.runNumSetByToBeAllocated = runValSetByToBe.length;
  }
  to.runNumSetByToBe = runNumSetByToBe;

  if (runValSetByBlocks != null) {
   to.runValSetByBlocks = new String[runValSetByBlocks.length];
   to.runNumSetByBlocksAllocated = runValSetByBlocks.length;
   for (i=0;i<runValSetByBlocks.length;i++)
    to.runValSetByBlocks[i] = runValSetByBlocks[i];
  }
  to.setNumUseBlocks(getNumUseBlocks());
  to.runNumSetByBlocks = runNumSetByBlocks;
  // Negative entries, marking rules being fired, are copied as positive, so in the copy those
  // rules count as available again.
  for (j=0;j<useBlocks.length;j++) {
   to.useBlocks[j] = useBlocks[j];
   if (to.useBlocks[j]<0)
    to.useBlocks[j] = -to.useBlocks[j];
  }
  to.runFinalValue = runFinalValue;
  to.blockStatus = blockStatus;
  to.toBeStatus = toBeStatus;
 }

 //Check Locking Test
 public boolean CheckCONFLockTest(double val) {
 // Each lock test has the form "expression : value". In the expression, "[#]" becomes the tested
 // value and a bare "#" becomes this variable's name, except inside quotes. The first test that
 // evaluates true sets the locked value from the text after the colon and returns true. A test
 // with no colon traces an error and ends the check at once.
 String s = "";
 Double Dval = new Double(val);
 String confValStr = "";
 String valStr = Dval.toString();
 int j,x;
 boolean checkAgain;

 for (int i=1;i<=CONFLockTestNum;i++) {
    s = getCONFLockTest()[i];
    x = s.indexOf(":");
    if (x <= 0) {
      assocCLRuntime.ShowTrace("ERROR: Lock test for ["+getName()+"] has no value to assign.");
      return false;
    }
    confValStr = s.substring(x+1);
    s = s.substring(0,x).trim();

    checkAgain = true;
    // Each substitution restarts the scan from the start of the changed string; quoted text is
    // stepped over so it is never replaced.
    while (checkAgain) {
     checkAgain = false;
     for (j=0;j<s.length();j++) {
         if (s.charAt(j)=='"' || s.charAt(j)=='\'' || s.charAt(j)== '`') {
           char searchChar = s.charAt(j);
           j++;
           for (;j<s.length() && s.charAt(j)!=searchChar; j++);
         }
         // "[#]" is replaced by the value being tested.
         if (j+3 <= s.length() && s.substring(j,j+3).equalsIgnoreCase("[#]")) {
           String lStr;
           if (j>0)
         lStr = s.substring(0,j);
           else
             lStr = "";
           String rStr;
           if (j+3 < s.length())
              rStr = s.substring(j+3);
           else
             rStr = "";
           s = lStr+valStr+rStr;
           checkAgain = true;
           break;
         }
         // "[#.COUNT]" does not match "[#]", so its '#' is replaced by the name, giving for
         // instance "[Score.COUNT]".
         if (j < s.length() && s.charAt(j)=='#') {
           String lStr = s.substring(0,j);
           String rStr = s.substring(j+1);
           s = lStr+getName()+rStr;
           checkAgain = true;
           break;
         }
     }
    }
    
	    if (s.length()>0) {
		      Expr exp = new Expr(assocCLRuntime);
		      exp.setStr(s,null);
              try {
                exp.Evaluate(true,false,true,false);
              } catch (Exception e) {
                assocCLRuntime.ShowTrace(e.toString(),true);
                return false;
    }			
		      if (exp.isEvaluated() && exp.isBValue()) {
				  // Double parsing ignores surrounding spaces, so " 100" after the colon is read
				  // as 100.
				  Dval = new Double(confValStr);
			      setRunCONFLockedValue(Dval);
		  	      return true;
			  }
		}
  }
  return false;
 }

 /**
  * Priority order: a prompt SQL call, whose reply is used when not empty and whose parsed call
  * text is used otherwise; then prompt 1 with no alternate key variable; then the prompt numbered
  * by the key variable's value. The key's value comes from its first selected value number on a
  * static list, otherwise from its numeric value truncated. Numbers above 5 fall back to prompt 1.
  */
 public String getPromptToUse() {
 int i;
 String s,s1;
 Double d;

  //If prompt SQL terms defined, use it instead of normal prompt
  if (getPromptSQLCall().trim().length() > 0) {
    s = getPromptSQLCall();
    s = assocCLRuntime.ParseStr(s,false,2,true);
    String r = getExtSourceValue(s,0);
    if (r.length() > 0)
      return r;
    return s;
  }
  
  if (altPromptKeyVar.length() == 0) {
   s = getPrompt()[1];
   // Prompt 1 is expanded only when it contains "[<"; the numbered prompts below are always
   // expanded.
   if (s.indexOf("[<")>-1)
    s = assocCLRuntime.ParseStr(s,false,2,true);
   return s;
  }
  Variable keyVar = assocCLRuntime.KB.FindVar(altPromptKeyVar,true,true);
  // The key variable is made to get a value first, deriving or asking as needed; only its state is
  // used afterwards.
  s = keyVar.GetVariableValue(keyVar.name,true,true,false,false,"","");
	if (keyVar.getVType() == STATICLIST)  {
	    i = 1;
	  	while (!keyVar.getSLValues()[i].isSelected())
		    i++;
		}
	else {
	    d = new Double(keyVar.getRunCONTNumValue());
		i = d.intValue();
	}
  // With the key's third value selected, prompt 3 is used.
  if (i<=5)
   s1 = getPrompt()[i];
  else
   s1 = getPrompt()[1];

  s1 = assocCLRuntime.ParseStr(s1,false,2,true);

  return s1;
 }
 
 /**
  * Chooses among the five alternates in replacement row x in the same way as getPromptToUse;
  * without a key variable, alternate 1 is returned without expansion.
  */
 public String getSrvReplaceToUse(int x) {
 int i;
 String s,s1;
 Double d;

  if (altPromptKeyVar.length()==0)
   return getSrvReplace(x)[1];

  Variable keyVar = assocCLRuntime.KB.FindVar(altPromptKeyVar,true,true);
  s = keyVar.GetVariableValue(keyVar.name,true,true,false,false,"","");
	if (keyVar.getVType() == STATICLIST)  {
	    i = 1;
	  	while (!keyVar.getSLValues()[i].isSelected())
		    i++;
		}
	else {
	    d = new Double(keyVar.getRunCONTNumValue());
		i = d.intValue();
	}
  if (i<=5)
    s1 = getSrvReplace(x)[i];
  else
   s1 = getSrvReplace(x)[1];

  s1 = assocCLRuntime.ParseStr(s1,false,2,true);
  return s1;
 }


 //Appletname specifies ParaGarvezo or App call to other applet; data specifies data to pass
 public String getExtSourceValue(String inp,int retType) {
 // Routes the parsed command by prefix: "XML " and "APPLET " run an external applet and return the
 // data it left in the runtime, "PARAM " reads an applet parameter, and anything else becomes an
 // HTTP call through doCGIcall with retType passed on. Any exception is traced and gives an empty
 // string.
 String SepChar,XMLFile;
 inp = assocCLRuntime.ParseStr(inp,false,2,false);
 // Nine spaces of padding let the prefix tests take substrings of up to seven characters from
 // short commands without going out of range.
 String inpAppCmd = inp+"         ";
 SepChar = "";
 XMLFile = "";

 try { 
     if (inpAppCmd.substring(0,4).equalsIgnoreCase("XML ")) {
    //Crude check of whether XML call has another call in progress
    assocCLRuntime.checkOtherAppletWait();
    String appCmd = inpAppCmd.substring(4).trim();
	
	//Allow for limited expansion of command
	appCmd = assocCLRuntime.ParseStr(appCmd,false,2,false);
	String extAppletData;
	int x = appCmd.indexOf("\"");
	//If xml file not given, assume it is AppName.xml.  
	//Rest of string is assumed to be the data to be sent
	if (x==-1) {
	   // With no quoted file given, the XML file is the knowledge base name with its last four
	   // characters replaced by ".xml", quoted and put in front of the command under the knowledge
	   // base directory.
	   XMLFile = assocCLRuntime.KBName.substring(0,assocCLRuntime.KBName.length()-4)+".xml";
	   extAppletData = "\""+assocCLRuntime.KBBase+"/"+XMLFile+"\" "+appCmd;
	}
	else
	  extAppletData = appCmd;
    // The XML route always runs this one fixed applet name.
    String extAppletName = "EXSYS_XML_Interface";
	assocCLRuntime.RunExtApp(extAppletName,extAppletData,true);
	return assocCLRuntime.extReturnedData;
  }
  else  if (inpAppCmd.substring(0,7).equalsIgnoreCase("APPLET ")) {
    //Crude check of whether XML call has another call in progress
    assocCLRuntime.checkOtherAppletWait();
    String appCmd = inpAppCmd.substring(7).trim();
    // The first space separates the applet name from its data; with no space the whole text is the
    // name and the data is empty.
    int x = appCmd.indexOf(' ');
    String extAppletName;
    String extAppletData;
    if (x==-1) {
      extAppletName = appCmd;
      extAppletData = "";
    }
    else {
       extAppletName = appCmd.substring(0,x);
       extAppletData = appCmd.substring(x+1);
    }
	assocCLRuntime.RunExtApp(extAppletName,extAppletData,true);
	return assocCLRuntime.extReturnedData;
  }
  else if (inpAppCmd.substring(0,6).equalsIgnoreCase("PARAM ")) {
    //Get data from applet param data
    String appCmd = inpAppCmd.substring(6).trim();
    try {
      SepChar = "";
      SepChar = assocCLRuntime.GarvezoApp.getParameter("SEPARATOR");
      if (SepChar == null)
        SepChar = "";
    } catch (Exception e) {
      SepChar = "";
    }
    try {
      String sTemp="";
	  sTemp = assocCLRuntime.GarvezoApp.getParameter(appCmd);
	  if (sTemp.length()<=0)
	    return "";
      // Only the first character of SEPARATOR counts; with "," a parameter of "red,blue" is
      // returned as "red\tblue", so callers can split on tabs.
      if (SepChar.length() > 0)
        sTemp = sTemp.replace(SepChar.charAt(0),'\t');
	  return sTemp;
	} catch (Exception e) {
		return "";
	}
   }
  else {
     String appCmd = assocCLRuntime.ParseStr(inpAppCmd,true,1,true);

     // The database prefix becomes a POST to the runtime's configured database call with the rest
     // appended directly: a call of "db.cgi" and a remainder of "?id=5" give "CGI POST
     // db.cgi?id=5".
     if (appCmd.startsWith("GARVEZO_DB ")) {
         // "GARVEZO_DB " is rewritten into a CGI POST to the configured database call.
         appCmd = "CGI POST "+assocCLRuntime.appletDBcall.trim()+appCmd.substring(10).trim();
     }
     return doCGIcall(appCmd,retType);
    }
  }
  catch (Exception e) {
    assocCLRuntime.ShowTrace("ERROR: Error executing external call:"+inpAppCmd+ " - "+e,true);
    return "";
  }
}

//May return an actual value or just do the call and return ""
public String doCGIcall(String cgiCmd,int retType) {
// retType 0 returns the first non-empty reply line, 1 returns all non-empty lines joined by tabs,
// and 2 passes each line to AssignVal with source 7 and returns an empty string. Lines are trimmed
// and unquoted before use.
URL fileURL = null;
String parStr;
String retStr = "";
int i;
boolean doPOST = false;
String postStr = "";
URLConnection PostCon = null;
OutputStreamWriter PostOut;
BufferedReader inp;

	if (cgiCmd.trim().startsWith("GARVEZO_DB ")) {
        // The same database rewrite as in getExtSourceValue, for callers that come here directly.
        cgiCmd = "CGI POST "+assocCLRuntime.appletDBcall.trim()+cgiCmd.trim().substring(10).trim();
	}
	if (cgiCmd.toUpperCase().startsWith("CGI "))
        parStr = cgiCmd.substring(4).trim();
	else
		parStr = cgiCmd.trim();
	
	  
	// Expanded twice, first in mode 2 and then in mode 1, before tracing and URL building.
	parStr = assocCLRuntime.ParseStr(parStr,true,2,true);
	parStr = assocCLRuntime.ParseStr(parStr,true,1,true);

    assocCLRuntime.ShowTrace("Calling CGI "+parStr);
	
	// "POST query.cgi?a=1&b=2" posts "a=1&b=2" followed by CRLF to "query.cgi"; without "?" the
	// body is empty.
	if (parStr.substring(0,5).equalsIgnoreCase("POST ")) {
		doPOST = true;
		parStr = parStr.substring(5).trim();
		i = parStr.indexOf('?');
		if (i>0) {
		  postStr = parStr.substring(i+1).trim();
		  parStr = parStr.substring(0,i);
		}
	}

	try {
      // Only a leading "HTTP:", in any case, counts as absolute; every other text is resolved
      // against the runtime's base URL.
      if (parStr.substring(0,5).equalsIgnoreCase("HTTP:"))
        fileURL = new URL(parStr);
      else
        fileURL = new URL(assocCLRuntime.baseURL,parStr);
	} catch (MalformedURLException e) {
		  assocCLRuntime.ShowTrace("ERROR:  Invalid URL: "+parStr);
	}

	//Send the POST data
	if (doPOST) {
      try {
        PostCon = fileURL.openConnection();
        PostCon.setUseCaches(false);
        PostCon.setDoOutput(true);
        PostOut = new OutputStreamWriter(PostCon.getOutputStream());
        PostOut.write(postStr);
        PostOut.write("\r\n");
        PostOut.flush();
        PostOut.close();
       } catch (Exception e) {
         assocCLRuntime.ShowTrace("ERROR:  Error POSTing data: "+e.getMessage()+"  :"+parStr);
       }
	}


	//read from data to get value, or execute command and ignore
 	 try {
  	  if (!doPOST) {
    	  // An empty ReadEncoding uses the platform default charset; otherwise the named charset
    	  // decodes the reply.
    	  if (assocCLRuntime.ReadEncoding.equalsIgnoreCase(""))
          inp = new BufferedReader(
            new InputStreamReader(fileURL.openStream()));
    	  else
	    	  inp = new BufferedReader(
	    		new InputStreamReader(fileURL.openStream(),assocCLRuntime.ReadEncoding));
  	  }
  	  else {
	      if (assocCLRuntime.ReadEncoding.equalsIgnoreCase(""))
              inp = new BufferedReader(new InputStreamReader(PostCon.getInputStream()));
	      else
	    	  inp = new BufferedReader(new InputStreamReader(PostCon.getInputStream(),assocCLRuntime.ReadEncoding));
  		  
  	  }

  	  String sTemp = inp.readLine();
      while (sTemp != null) {
        sTemp = sTemp.trim();
        if (sTemp.length() > 0) {
           sTemp = assocCLRuntime.dropQuote(sTemp);
           if (retType == 0) {
             inp.close();
             return sTemp;
           }
           else if (retType == 1) {
        	   if (retStr.length() == 0)
        		   retStr = sTemp;
        	   else 
        		   retStr+="\t"+sTemp;
           }
           else if (retType==2) {
             // Each reply line may be "[var] value" or "*[var]=value", which AssignVal sends to
             // other variables.
             AssignVal(sTemp,7,false);
           }
        }
   		 sTemp = inp.readLine();
	   }

    inp.close();
    return retStr;
	   
 	 } catch (IOException e) {
 		assocCLRuntime.ShowTrace("ERROR:  Error reading URL data: "+e.getMessage());
 		return "";
	 }
}

 /**
  * Chooses the display text of value valNum in the same order as getPromptToUse: the value's SQL
  * call reply, then full text 1, then the full text numbered by the alternate key variable, with 1
  * used for numbers above 5.
  */
 public String getValueTextToUse(int valNum) {
 int i;
 String s;

  //If prompt SQL terms defined, use it instead of normal prompt
  if (getSLValues()[valNum].getSQLCall().length() > 0) {
    s = getSLValues()[valNum].getSQLCall();
    s = assocCLRuntime.ParseStr(s,false,2,true);
    String r = getExtSourceValue(s,0);
    if (r.length() > 0)
      return r;
    return s;
  }
  
  if (altPromptKeyVar.equalsIgnoreCase("")) {
   s = getSLValues()[valNum].getFullText()[1];
   // Full text 1 is expanded only when it contains "[<".
   if (s.indexOf("[<")>-1)
    s = assocCLRuntime.ParseStr(s,false,2,true);
   return s;
  }  
  Variable keyVar = assocCLRuntime.KB.FindVar(altPromptKeyVar,true,true);

  if (keyVar.getVType() == STATICLIST)  {
    i = 1;
    while (!keyVar.getSLValues()[i].isSelected())
    i++;
  }
  else {
    Double d = new Double(keyVar.getRunCONTNumValue());
		i = d.intValue();
  }
  if (i<=5)
   s = getSLValues()[valNum].getFullText()[i];
  else
   s = getSLValues()[valNum].getFullText()[1];

  s = assocCLRuntime.ParseStr(s,false,2,true);
  return s;
 }

 public boolean FitsMask(String s) {
 StrLike likeTest = new StrLike();
  // s is used as the mask and the variable name as the tested text, the same order AssignVal uses
  // for string masks.
  likeTest.setStr(s,getName());
  return likeTest.isLike();
 }

 /**
  * Strips any leading '[' characters and cuts at the first ']' after the first character, so
  * "[Temp.VALUE]" gives "Temp.VALUE".
  */
 private String DropSqBkt(String s) {
 String t = s.trim();
 int i;
  while (t.charAt(0)=='[')
   t = t.substring(1).trim();
  i = t.indexOf(']');
  if (i>0)
   return t.substring(0,i);
  else
   return t;
 }

 //Checks extern data sources on values 
	public void checkVarExtSources() {
   
	    String sTemp;
		 String varName, val;
		 int k,x;
		 
		// Runs only when the external-source setting is nonzero and a source command exists;
		// return type 2 lets HTTP replies assign values line by line inside doCGIcall.
		if (isUseExternDataSource() != 0 && getExternalDataSource().length() > 0) {
		    sTemp = getExtSourceValue(assocCLRuntime.ParseStr(getExternalDataSource(),false,2,true),2);
		    if (sTemp.length() > 0) {
			 
				String[] assignStrs = assocCLRuntime.BreakOnTabs(sTemp);
	
				// Each tab-separated item is either "[var] value", assigned to var, or a bare
				// value assigned to this variable; "[Size] 3\tlarge" gives Size "3" and this
				// variable "large".
				for (k=0; k<assignStrs.length; k++) {
				    //get varName
				    x = assignStrs[k].trim().indexOf(']');
				    if (x > -1) {
				      varName = assignStrs[k].trim().substring(1,x);
				      val = assignStrs[k].trim().substring(x+1).trim();
				    }
				    else {
						varName = getName();
						val = assignStrs[k].trim();
					}
	                assocCLRuntime.KB.AssignVar(varName,val,true,false,0);
			    }
			 }
		}

		// With still no value, the applet parameter named "[name]" is tried when parameter
		// checking is on.
		if (!HasAValue(true) && isCheckParam())
		  CheckParamData("["+getName()+"]");
 }

 //Takes a goal off of the tracing goal list
 public void dropGoalFromList(String s) {
   // Removes every occurrence of the goal and then every double space, so the spaces left around a
   // removed entry disappear.
   assocCLRuntime.traceGoalList = assocCLRuntime.traceGoalList.replace(s,"");
   assocCLRuntime.traceGoalList = assocCLRuntime.traceGoalList.replace("  ","");
 }
 
 public void fixGoalList() {
   assocCLRuntime.traceGoalList = assocCLRuntime.traceGoalList;
 }
 
 

 /**
  * Goal-seeking read. It returns at once if the value is already asked or final, or for STATUS.
  * Otherwise it initializes, fires To Be commands, fires the use-block rule nodes in order until a
  * final value appears, reads external sources, and asks the user when allowed and still without a
  * value. An undo request returns "" from several points. The text returned comes from
  * GetStringValueOfVar with the same formatting arguments.
  */
 public String GetVariableValue(String s, boolean allowDerive, boolean allowAsk, boolean numericOnly, boolean alwaysAsk, String beforeStr, String afterStr) 
 {
  int i,j;
  boolean valueSet;
  String sTemp;

  int useBlkCounter;

  //if variable has value or is being asked, don't process goals.
  if (runValAsked || runFinalValue || s.toUpperCase().indexOf(".STATUS") > 0) 
   return GetStringValueOfVar(s,numericOnly,beforeStr,afterStr);

  if (s.substring(0,1).equals("["))
      sTemp = s;
  else
      sTemp = "["+s+"]";
   
  //add this variable to the goal trace list
  
  //drop any prop expressions from var
   String GoalVar = s;
   // "[Temp.VALUE]" and "Temp.VALUE" both reduce to the goal "[Temp]" for the trace list.
   j = GoalVar.indexOf(".");
   if (j>0)
     GoalVar = GoalVar.substring(0,j).trim();
    if (!GoalVar.startsWith("["))
      GoalVar = "["+GoalVar;
    if (!GoalVar.endsWith("]"))
      GoalVar = GoalVar+"]";
  
  // A goal is added to the front of the list once; dropGoalFromList removes it on every exit path
  // below.
  if (assocCLRuntime.traceGoalList.indexOf(GoalVar) == -1)
    assocCLRuntime.traceGoalList = GoalVar+" "+assocCLRuntime.traceGoalList; 
  
  assocCLRuntime.ShowTrace("Attempting to get value for "+sTemp);

  // A do-not-derive variable skips rule firing, but To Be commands and asking still run.
  if (doNotDerive)
    allowDerive = false;

  //make sure list is built for vars that use lists as a source
   if (getVType()==DYNAMICLIST && getSLDLNumValues() == 0) 
    setDLValueList();

  //Get variable name and property (not used)
  String tempName = DropSqBkt(s);
  String vName,vProp;
  i = tempName.indexOf('.');
  if (i > 0) {
   vName = tempName.substring(0,i).trim();
   vProp = tempName.substring(i+1);
  }
  else {
   vName = tempName;
   vProp = null;
  }

  valueSet = false;

  //Do initialization
  if (!initializeDone)
      InitVar();

  if (numToBeCmds>0) {
    for (i=1;i<=numToBeCmds;i++) {
      // Each To Be command is marked fired before it runs, and every command runs even after an
      // earlier one set a value.
      toBeCmdFired[i] = true;
      if (DoToBeCmd(i)) {
	 assocCLRuntime.ShowTrace("     To Be Command set a value: "+getToBeCmds()[i]);
         // An undo request during a To Be command abandons the read at once.
         if (assocCLRuntime.doUndo) {
           dropGoalFromList(GoalVar);
           return "";
         }
        
	 valueSet = true;
      }
    }  // endfor
  }  //end if numToBeCmds > 0
  
  //Check for user entered values as long as final value is not set
  boolean allBlocksChecked = false;
  // The HOW count before rules fire, used below to see whether rules added entries.
  int numBlocksSet = runNumSetByBlocks;

  // Rules are skipped when stopDerivOnToBe is set and a To Be command already set the value.
  if (allowDerive && !(stopDerivOnToBe && valueSet)) {
    // The loop stops as soon as a fired rule makes the value final or the runtime's exit flag is
    // set.
    for (useBlkCounter = 1;!isRunFinalValue() && useBlkCounter<=getNumUseBlocks() && !assocCLRuntime.exitHit;useBlkCounter++) {
      //don't try block if all nodes have been fired or this var has a value.
      if (useBlocks[useBlkCounter] > 0) {
        // Entries pack block*10000+node: 30007 is block 3, node 7. Positive entries are untried,
        // negative ones are being fired, and zero means done.
        Long lBlkNum = new Long(useBlocks[useBlkCounter]/10000L);
        Long lNodeNum = new Long(useBlocks[useBlkCounter]%10000L);
        int blkNum = lBlkNum.intValue();
        int nodeNum = lNodeNum.intValue();
        allBlocksChecked = true;
        // Negated while firing, so a recursive read of this variable started by the rule skips
        // this same entry instead of looping.
        useBlocks[useBlkCounter] = -useBlocks[useBlkCounter];
	    if (assocCLRuntime.KB.getBlk()[blkNum].isAllowed()) {
	      if (assocCLRuntime.KB.getBlk()[blkNum].getRN()[nodeNum].getState() != RunNode.NODEFIRED) {
            // Static-list rule nodes that would add nothing to this variable are skipped when
            // skipRedundantRules is set; the entry is still used up.
            if (getVType()==STATICLIST && skipRedundantRules && assocCLRuntime.KB.getBlk()[blkNum].getRN()[nodeNum].nodeAddsNoData(this)) {
              //Do nothing
            }
		    else {

	          assocCLRuntime.KB.getBlk()[blkNum].getRN()[nodeNum].FireNode(allowDerive,null);
	        }
	      }
        }
        
        if (assocCLRuntime.doUndo) {
          // On undo the entry is made positive again so the rule can be retried after going back.
          useBlocks[useBlkCounter] = -useBlocks[useBlkCounter];
          dropGoalFromList(GoalVar);
          return "";
        }
        useBlocks[useBlkCounter] = 0;
     }
   }
  } //endif allowDerive && !(stopDerivOnToBe && valueSet)
  allBlocksChecked = true;
  
  if (assocCLRuntime.doUndo) {
    dropGoalFromList(GoalVar);
    return "";
  }

  //in doing derivations, value assigned to variable
  if (!alwaysAsk) {
    // The value becomes final when it was asked, set by a To Be command, already had HOW entries,
    // gained new ones from rules, uses INITIALIZE or was assigned, unless alwaysAsk forces a
    // question.
    if (runValAsked || runValSetByToBe != null || (allBlocksChecked && numBlocksSet > 0) || runNumSetByBlocks > numBlocksSet || useInitialize || isRunValueAssigned())
      runFinalValue = true;
  }

  allBlocksChecked = true;
  
  //Do not ask for Confidence or Collection variables, unless the ASK command asks them
  if ((getVType()==CONFIDENCE || getVType()==COLLECTION) && !alwaysAsk)
    allowAsk = false;

  //read external data sources
  checkVarExtSources();
  
  try {
    if (allowAsk && (!HasAValue(true) || alwaysAsk) && !isRunFinalValue()) {
     // A never-ask variable with a usable default takes it here and counts as asked, so the user
     // is not prompted.
     if (UseDefault()) {
      setRunValAsked(true);
     } else {
      setRunValAsked(false);
      //Make one last attempt to get a value
      while (!isRunValAsked()) {
        assocCLRuntime.displayMode = 2;
        assocCLRuntime.AskVar(getName());
	    if (!assocCLRuntime.EmulateServlet) {
		    while (assocCLRuntime.displayMode == 2 && !assocCLRuntime.StopExec) {
		      try {
		        Thread.sleep(100);  //just wait for user...
		      } catch (InterruptedException e) {}
	        }
		}			  

        if (assocCLRuntime.doUndo) {
           dropGoalFromList(GoalVar);
           return "";
        }
        // An ask that yields no value steps the undo position back one.
        if (!HasAValue(true)) //no value obtained, so "back up" 
          assocCLRuntime.UndoAtPt--;
       }
    
	   // Each completed ask adds one undo step, capped at UndoMaxAlloc-1.
	   assocCLRuntime.UndoAvail++;
	   if (assocCLRuntime.UndoAvail >= assocCLRuntime.UndoMaxAlloc-1)
	     assocCLRuntime.UndoAvail = assocCLRuntime.UndoMaxAlloc-1;
      }
    }
    else if (!allowAsk)
      setRunFinalValue(true);
  } catch (Exception e) {
    dropGoalFromList(GoalVar);
    // Any exception while asking returns nine spaces instead of a value.
    return "         ";
  }

  // If not alwaysAsk, block have been fired and added data, and other set value earlier, set final value
  if (!alwaysAsk) {
    if (runValAsked || runValSetByToBe != null || (allBlocksChecked && numBlocksSet > 0) || runNumSetByBlocks > numBlocksSet || useInitialize || isRunValueAssigned())
      runFinalValue = true;
  }
		 
  dropGoalFromList(GoalVar);
  
  //Return the value of the variable
  return GetStringValueOfVar(s,numericOnly,beforeStr,afterStr);
 }

 /**********************************************************************
  CheckParamData -- Looks for value for variable in appletsPARAM data
 **********************************************************************/
  public void CheckParamData(String s) {
   // s is the parameter name, normally "[name]" as built by checkVarExtSources. A non-empty
   // parameter is assigned with source 5 and the variable is then marked both final and asked, so
   // no rules run and no question is shown. Exceptions, such as a missing parameter, are ignored.
   try { 
	  String sTemp="";
	  sTemp = assocCLRuntime.GarvezoApp.getParameter(s);
	  if (sTemp.length()>0) {
        if (getVType()==Variable.COLLECTION) {
          String SepChar;
          try {
            SepChar = "";
            SepChar = assocCLRuntime.GarvezoApp.getParameter("SEPARATOR");
            if (SepChar == null)
              SepChar = "";
          } catch (Exception e) {
            SepChar = "";
          }
         // For collections the SEPARATOR character is turned into tabs, so AssignVal adds each
         // part as its own item.
         if (SepChar.length() > 0)
           sTemp = sTemp.replace(SepChar.charAt(0),'\t');
	    }
	    AssignVal(sTemp,5,false);
	    AddToSetByBlocks("Applet PARAM value assigned: "+sTemp);
	    setRunFinalValue(true);
	    setRunValAsked(true);
	  }
	} catch (Exception e) {}
 }

 //fixBracket converts &lt; and &gt; to < and >
 public String fixBracket(String s) {
 // Only these four exact casings are replaced; a mixed form such as "&Lt;" is left as it is.
 String t = assocCLRuntime.replace(s,"&lt;","<");
   t = assocCLRuntime.replace(t,"&LT;","<");
   t = assocCLRuntime.replace(t,"&gt;",">");
   t = assocCLRuntime.replace(t,"&GT;",">");

  return t;
 }
 
 public String GetStringValueOfVar(String s, boolean numericOnly, String beforeStr, String afterStr) 
 {
  // Formats the current value without deriving or asking. s has the form "[name.PROP args]". TIME,
  // AGE, HOW, PROMPT, DEF_VALUE, DISPLAY_WITH_RESULTS and STATUS work for every type; other
  // properties depend on the variable type. beforeStr and afterStr wrap the result, but some
  // branches return without them. An unknown property traces an error and gives "".
  int i,j,k,x,y;
  String retStr;
  Calendar calend = null;
  DateFormat dateFmt;
  String itemStr;
  String CheckRetStr;
  String CheckRetFalseStr;
  

  retStr = "";
  CheckRetStr = "1";
  CheckRetFalseStr = "0";

  
  if (s == null)
    return "";
  
  //replace < and > in strings
  beforeStr = fixBracket(beforeStr);
  afterStr = fixBracket(afterStr);

  String vStr = DropSqBkt(s).trim();
  String propStr;
  
  x = vStr.indexOf('.');
  if (x>-1) {
   // Ten spaces of padding let the fixed-length prefix tests below run on short property names
   // without going out of range.
   propStr = vStr.substring(x+1).trim()+"          ";
   vStr = vStr.substring(0,x).trim();

   if (propStr.trim().equalsIgnoreCase("TIMESTR")) 
    return beforeStr+runTimeStamp.toString()+afterStr;
   else if (propStr.trim().equalsIgnoreCase("TIME"))
	return beforeStr+runTimeStamp.toString()+afterStr;
   else if (propStr.trim().equalsIgnoreCase("AGE")) {
	Date d = new Date();
	// AGE is the number of milliseconds since the last assignment attempt.
	Long l = new Long(d.getTime() - runTimeStamp.getTime());
	return beforeStr+l.toString()+afterStr; 
   }
   else if (propStr.trim().equalsIgnoreCase("HOW"))
    return beforeStr+HowValWasSet()+afterStr;
   else if (propStr.substring(0,6).equalsIgnoreCase("PROMPT"))
    return beforeStr+getPromptToUse()+afterStr;
   else if (propStr.substring(0,9).equalsIgnoreCase("DEF_VALUE"))
    return beforeStr+getDefaultValue()+afterStr;
   else if (propStr.toUpperCase().startsWith("DISPLAY_WITH_RESULTS")){
     if (displayWithResults)
       return beforeStr+1+afterStr;
     else
       return beforeStr+0+afterStr;
   }
   else if (propStr.substring(0,6).equalsIgnoreCase("STATUS")) {
     // STATUS codes: 2 for asked, unless set by INITIALIZE or never-ask; 4 for final with no rule
     // or To Be log entries; 3 for final with entries; 1 for HOW text present; 0 otherwise.
     if (runValAsked && !isUseInitialize() && !isNeverAsk()) //a never ask value is not reported as asked
        return beforeStr+"2"+afterStr;
     if (runFinalValue) {
        if (runNumSetByBlocks == 0 && runNumSetByToBe == 0)
          return beforeStr+"4"+afterStr;
        else
          return beforeStr+"3"+afterStr;
     }
     if (HowValWasSet().length()>0)
        return beforeStr+"1"+afterStr;
     return beforeStr+"0"+afterStr;
   }
  }
  else
   propStr = "            ";

  //make sure list is built for vars that use lists as a source
  if (getVType()==DYNAMICLIST && getSLDLNumValues() == 0) 
     setDLValueList();

  if (getVType() == STATICLIST || getVType()==DYNAMICLIST) {
    if (propStr.trim().equals("")) {
      // A bare numeric read of a list gives the first selected value number, or "0" when nothing
      // is selected.
      if (numericOnly) {
        retStr="0";
        for (i=1;i<=getSLDLNumValues();i++) {
         if (getSLValues()[i].isSelected()) {
          retStr = new Long(i).toString();
          break;
         }
        }
       return beforeStr+retStr+afterStr;
      }
      else
       propStr = "FULL     ";
    }

      // FULL gives the prompt followed by the selected value texts joined by " AND ", such as
      // "Color is red AND blue". An optional list of numbers or texts after FULL limits which
      // values appear. Nothing selected returns "" with no wrapping.
      if (propStr.substring(0,4).equalsIgnoreCase("FULL")) {
       String valueList;
       if (propStr.length()>4)
    	   valueList = propStr.substring(5).trim();
       else
    	   valueList = "";
       retStr = getPromptToUse();

       j = 0;
       for (i = 1; i <= getSLDLNumValues(); i++) {
         if (valueInList(valueList,i,getValueTextToUse(i))) //allows for limiting values displayed
            if (getSLValues()[i].isSelected()) {
             if (j==0)
              retStr = retStr+" "+getValueTextToUse(i);
             else
              retStr = retStr+" AND "+getValueTextToUse(i);
             j++;
            }
       }
       if (j!=0)
        return beforeStr+retStr+afterStr;
       else
        return "";
      }
      else if (propStr.substring(0,7).equalsIgnoreCase("NUMLIST")) {
        // NUMLIST gives every selected number followed by a comma, such as "1,3,"; it is tested
        // before NUM, which shares its first three letters.
        retStr = "";
        for (i=1;i<=getSLDLNumValues();i++) {
          if (getSLValues()[i].isSelected())
            retStr = retStr+String.valueOf(i)+",";
        }
      return beforeStr+retStr+afterStr;
      }
      else if (propStr.substring(0,3).equalsIgnoreCase("NUM")) {
       // NUM returns the first selected number without beforeStr and afterStr, but "-1" with them
       // when nothing is selected.
       retStr = "-1";
	       for (i = 1; i <= getSLDLNumValues(); i++) {
	           if (getSLValues()[i].isSelected()) {
	     	  retStr = String.valueOf(i);
	     	  return retStr;
	           }
	       }
       return beforeStr+retStr+afterStr;
      }
      else if (propStr.substring(0,5).equalsIgnoreCase("COUNT")) {
      x = 0;
       for (i=1;i<=getSLDLNumValues();i++) {
	         if (getSLValues()[i].isSelected()) 
	           x++;
       }
       retStr = String.valueOf(x);
       return beforeStr+retStr+afterStr;
      }
      else if (propStr.substring(0,3).equalsIgnoreCase("MAX")) {
       // MAX is the number of defined values, not of selected ones.
       x = getSLDLNumValues();
       retStr = String.valueOf(x);
       return beforeStr+retStr+afterStr;
      }
      else if (propStr.toUpperCase().startsWith("VALUE") || propStr.toUpperCase().startsWith("SVALUE")) {
         String valueList;
          
         if (propStr.length()>6) 
        	 propStr.substring(6).trim();
         else
        	 valueList = "";
         valueList = propStr.substring(6).trim();
         boolean first = true;
         retStr = "";
         for (i=1;i<=getSLDLNumValues();i++) {
           if (valueInList(valueList,i,getValueTextToUse(i)))
             if (getSLValues()[i].isSelected()) {
              if (first) {
        		  if (getVType()==STATICLIST && propStr.substring(0,3).equalsIgnoreCase("SVA"))
        			  retStr = retStr+beforeStr+getSLValues()[i].getShortText()+afterStr;
        		  else
        			  retStr = retStr+beforeStr+getValueTextToUse(i)+afterStr;
                 first=false;
              }
              else {
            	if (getVType()==STATICLIST && propStr.substring(0,3).equalsIgnoreCase("SVA"))
            		retStr = retStr+", "+beforeStr+getSLValues()[i].getShortText()+afterStr;
            	else                  
            		retStr = retStr+", "+beforeStr+getValueTextToUse(i)+afterStr;
        	  }
            }
          }
         if (!first)
           return retStr;
         else
           return "";
      }
      else if (propStr.substring(0,5).equalsIgnoreCase("CHECK")) {
          // CHECK compares against short texts on static lists and against full text 1 otherwise;
          // an unmatched item is then tried as a value number, so "CHECK 2" reports whether value
          // 2 is selected.
          itemStr = propStr.substring(5).trim();
     	  CheckRetStr = "1";
     	  CheckRetFalseStr = "0";
         retStr = "0";
         if (itemStr.length() > 0) {
            for (k=1;k<=getSLDLNumValues();k++) {
  		      if (getVType() == STATICLIST) {
  				  if (itemStr.trim().equalsIgnoreCase(getSLValues()[k].getShortText())) {
  					  if (getSLValues()[k].isSelected())
  				      return beforeStr+CheckRetStr+afterStr;
  					  else
  						  return beforeStr+CheckRetFalseStr+afterStr;
  				  }
  			  }
  		      else if (itemStr.trim().equalsIgnoreCase(getSLValues()[k].getFullText()[1])) {
				  if (getSLValues()[k].isSelected())
			      return beforeStr+CheckRetStr+afterStr;
 			      else
 			    	return beforeStr+CheckRetFalseStr+afterStr; 
  			  }
            }
  		    retStr = CheckRetFalseStr;
            try {
              x = Long.valueOf(itemStr).intValue();
              if (x>0 && x<=getSLDLNumValues()) {
                if (getSLValues()[x].isSelected())
                  retStr = CheckRetStr;
              }
            }
            catch (Exception e) {
             retStr = CheckRetFalseStr;
            }
         } //end if itemStr>0
      return beforeStr+retStr+afterStr;
      } //end check property
      else if (propStr.substring(0,4).equalsIgnoreCase("LIST")) {
        // LIST n returns full text 1 of value n whether or not it is selected; a non-numeric n
        // throws.
        itemStr = propStr.substring(4).trim();
        retStr = "";
        if (itemStr.length() > 0) {
          x = Long.valueOf(itemStr).intValue();
          if (x>0 && x<=getSLDLNumValues()) {
            return beforeStr+getSLValues()[x].getFullText()[1]+afterStr;
          }
        }
      return beforeStr+retStr+afterStr;
      } //end list property
      else if (propStr.substring(0,8).equalsIgnoreCase("INCLUDES")) {
        // INCLUDES and NOTINCL compare the text only with the first full texts of selected values,
        // ignoring case.
        itemStr = propStr.substring(8).trim();
        if (itemStr.length() > 0) {
          String testStr;
          for (i=1;i<=getSLDLNumValues();i++) {
            if (getSLValues()[i].isSelected()) {
              testStr = getSLValues()[i].getFullText()[1];
              if (itemStr.equalsIgnoreCase(testStr)) {
                return beforeStr+"1"+afterStr;
              }
            }
          }
        }
      return beforeStr+"0"+afterStr;
      } //end INCLUDES
      else if (propStr.substring(0,7).equalsIgnoreCase("NOTINCL")) {
        itemStr = propStr.substring(7).trim();
        if (itemStr.length() > 0) {
          String testStr;
          for (i=1;i<=getSLDLNumValues();i++) {
            if (getSLValues()[i].isSelected()) {
              testStr = getSLValues()[i].getFullText()[1];
              if (itemStr.equalsIgnoreCase(testStr)) {
                return beforeStr+"0"+afterStr;
              }
            }
          }
        }
      return beforeStr+"1"+afterStr;
      } //end NOTINCL
  }  //endif (getVType() == SL or DL )
  else if (getVType() == CONTINUOUS) {
    if (propStr.trim().equals("") || propStr.substring(0,4).equalsIgnoreCase("FULL")) {
      if (getCNType()==Variable.NUMERICVAL) {
          // Numbers keep Java's double text with the exponent letter in lower case, so 1.5E10
          // becomes "1.5e10"; outside numericOnly the prompt goes in front.
          retStr = String.valueOf(getRunCONTNumValue());
          retStr = retStr.replace('E','e');
        if (!numericOnly)
          retStr = getPromptToUse().trim()+" "+retStr;
      }
	  else if (getCNType()==Variable.STRINGVAL) {
	    if (numericOnly) 
	  	  retStr = getRunCONTStringValue();
	    else
	  	  retStr = getPromptToUse().trim()+" "+getRunCONTStringValue();
	  }
      else if (getCNType()==Variable.DATEVAL) {
		  dateFmt = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG);
		  retStr = dateFmt.format(runCONTDateValue);
          if (!numericOnly)
              retStr = getPromptToUse().trim()+" "+retStr;
      }
      else 
    	  retStr = "";
      return beforeStr+retStr+afterStr;
    }
    else if (propStr.substring(0,5).equalsIgnoreCase("VALUE") || propStr.substring(0,6).equalsIgnoreCase("VALUES")) {
	      if (getCNType()==Variable.NUMERICVAL) {
	          retStr = String.valueOf(getRunCONTNumValue());
	          retStr = retStr.replace('E','e');
	        }
		  else if (getCNType()==Variable.STRINGVAL) {
			  retStr = getRunCONTStringValue();
		  }
	      else if (getCNType()==Variable.DATEVAL) {
	    	    // For dates, VALUE gives milliseconds since the epoch.
	    	    Long l2 = new Long(getRunCONTDateValue().getTime());
	    	    retStr = l2.toString();
	      }
    	return beforeStr+retStr+afterStr;
    }
    else if (propStr.substring(0,6).equalsIgnoreCase("FORMAT")) {
      itemStr = propStr.substring(6).trim();
    	// FORMAT uses a DecimalFormat pattern for numbers, so "FORMAT 0.00" turns 3.14159 into
    	// "3.14"; dates read the pattern through buildDateFormat instead.
    	DecimalFormat df = new DecimalFormat (itemStr);
	      if (getCNType()==Variable.NUMERICVAL) {
	        retStr = df.format(getRunCONTNumValue());
	        retStr = retStr.replace('E','e');
	        return beforeStr+retStr+afterStr;
	    }
    	else if (getCNType()==Variable.STRINGVAL) {
			return beforeStr+getRunCONTStringValue()+afterStr;
    	}
    	else if (getCNType()==Variable.DATEVAL) {
    		dateFmt = buildDateFormat(itemStr);
    		return beforeStr+dateFmt.format(runCONTDateValue)+afterStr;
    	}
    }
	else if (propStr.substring(0,4).equalsIgnoreCase("MSEC")) {
		if (getCNType()==Variable.DATEVAL) {
			Long l = new Long(getRunCONTDateValue().getTime());
			return beforeStr+l.toString()+afterStr;
		}
	}
	else if (propStr.substring(0,3).equalsIgnoreCase("DOW")) {
		if (getCNType()==Variable.DATEVAL) {
			calend = Calendar.getInstance();
			calend.setTime(getRunCONTDateValue());
			// DOW is Calendar's day-of-week number, running from 1 for Sunday to 7 for Saturday.
			Long l =  new Long(calend.get(Calendar.DAY_OF_WEEK));
			return beforeStr+l.toString()+afterStr;
		}
	}
    else if (propStr.substring(0,7).equalsIgnoreCase("PFORMAT")) {
      itemStr = propStr.substring(7).trim();
    	DecimalFormat df = new DecimalFormat (itemStr);
	      if (getCNType()==Variable.NUMERICVAL) {
	        retStr = df.format(getRunCONTNumValue());
	        retStr = retStr.replace('E','e');
		        return beforeStr+getPromptToUse().trim()+" "+retStr+afterStr;
	    }
    	else if (getCNType()==Variable.STRINGVAL) {
			return beforeStr+getPromptToUse().trim()+" "+getRunCONTStringValue()+afterStr;
    	}
    	else if (getCNType()==Variable.DATEVAL) {
    		dateFmt = buildDateFormat(itemStr);
    		return beforeStr+getPromptToUse().trim()+" "+dateFmt.format(runCONTDateValue)+afterStr;
    	}
    }
  }
  else if (getVType() == Variable.COLLECTION) {
    // With no property, non-numeric reads give the prompt and every item, wrapped and ending in a
    // tab, trimmed at the end; numeric reads switch to VALUE.
    if (propStr.trim().equals("")) {
      if (!numericOnly) {
        retStr = getPromptToUse()+" ";
        if (getRunCOLnumInList() > 0) {
          for (i=0;i<getRunCOLnumInList();i++) {
            retStr = retStr+beforeStr+dropSort(getRunCOLValueCol()[i])+afterStr+"\t";
          }
        }
        return retStr.trim();
      }
      else
       propStr = "VALUE";
    }

    propStr=propStr+"            ";
    if (propStr.substring(0,4).equalsIgnoreCase("FULL")) {
        // FULL separates items with the text after it, unquoted and padded with a space each side,
        // or a single space by default; \n, \r and \t escapes become control characters.
        itemStr = propStr.substring(4).trim();
        if (itemStr.length() == 0)
          itemStr = " ";
        else
          itemStr = " "+dropQuote(itemStr)+" ";
        itemStr = replaceCRLF(itemStr);
        itemStr = fixBracket(itemStr);
        retStr = getPromptToUse()+" ";
        // The loop leaves i at the last index, which the next line appends without a separator.
        for (i=0;i<getRunCOLnumInList()-1;i++)
           retStr = retStr+dropSort(getRunCOLValueCol()[i])+itemStr;
        retStr = retStr+dropSort(getRunCOLValueCol()[i]);
      return beforeStr+retStr.trim()+afterStr;
    }
    else if (propStr.substring(0,8).equalsIgnoreCase("TABDELIM")) {
        retStr = " ";
        for (i=0;i<getRunCOLnumInList()-1;i++)
           retStr = retStr+dropSort(getRunCOLValueCol()[i])+"\t";
        retStr = retStr+dropSort(getRunCOLValueCol()[i]);
      return beforeStr+retStr.trim()+afterStr;
    }
    else if (propStr.substring(0,5).equalsIgnoreCase("VALUE")) {
        // VALUE wraps each item and puts the separator, default one space, before afterStr of
        // every item but the last.
        itemStr = propStr.substring(5).trim();
        if (itemStr.length() == 0)
          itemStr = " ";
        else
          itemStr = " "+itemStr+" ";
        itemStr = replaceCRLF(itemStr);
        itemStr = fixBracket(itemStr);
        for (i=0;i<getRunCOLnumInList()-1;i++)
          retStr = retStr+beforeStr+dropSort(getRunCOLValueCol()[i])+itemStr+afterStr;
        retStr = retStr+beforeStr+dropSort(getRunCOLValueCol()[i])+afterStr;
      return retStr.trim();
    }
    else if (propStr.substring(0,5).equalsIgnoreCase("COUNT"))
      return beforeStr+String.valueOf(runCOLnumInList)+afterStr;
    else if (propStr.substring(0,5).equalsIgnoreCase("FIRST")) {
      if (getRunCOLnumInList() > 0)
       return beforeStr+dropSort(getRunCOLValueCol()[0])+afterStr;
      else
       return " ";
    }
    else if (propStr.substring(0,4).equalsIgnoreCase("LAST")) {
      if (getRunCOLnumInList() > 0)
       return beforeStr+dropSort(getRunCOLValueCol()[getRunCOLnumInList()-1])+afterStr;
      else
       return " ";
    }
    else if (propStr.substring(0,3).equalsIgnoreCase("TOP")) {
		// TOP n returns up to n items, each wrapped and followed by a space, trimmed at the end.
		itemStr = propStr.substring(3).trim();
    	Double d = Double.valueOf(itemStr);
        int numVal = d.intValue();
        if (getRunCOLnumInList() < numVal)
        	numVal = getRunCOLnumInList();
        retStr = "";
	  	for (i=0;i<numVal;i++)
        	retStr = retStr+beforeStr+dropSort(getRunCOLValueCol()[i])+afterStr+" ";
		return retStr.trim();
    }
    else if (propStr.substring(0,4).equalsIgnoreCase("ITEM")) {
        itemStr = propStr.substring(4).trim();
        if (itemStr.length() > 0) {
          // ITEM is 1-based: "ITEM 1" is the first entry, with its sort prefix removed.
          x = Long.valueOf(itemStr).intValue();
          if (x >0 && x<= getRunCOLnumInList())
            return beforeStr+dropSort(getRunCOLValueCol()[x-1])+afterStr;
        }
        return " ";  
    }
    else if (propStr.substring(0,5).equalsIgnoreCase("SCORE")) {
        itemStr = propStr.substring(5).trim();
        if (itemStr.length() > 0) {
          x = Long.valueOf(itemStr).intValue();
          if (x >0 && x<= getRunCOLnumInList()) {
            String FullStr = getRunCOLValueCol()[x-1];
            // SCORE n returns the sort value text of entry n, such as "5.0", and only the wrap
            // strings when the entry has no sort prefix.
            y=FullStr.indexOf("#SORT=");
            if (y<0)
              return beforeStr+afterStr;
            else
              y=FullStr.indexOf("#",3);
            String SortValue = FullStr.substring(6,y);
            return beforeStr+SortValue+afterStr;
          }
        }
        return " ";  
    }
    else if (propStr.substring(0,8).equalsIgnoreCase("GETAFTER")) {
        try {
          itemStr = propStr.substring(8).trim();
          retStr = "";
          if (itemStr.length() > 0) {
            // "GETAFTER b,1" on [a,b,c] returns "c": the number after the last comma is the offset
            // from the first matching entry, compared raw without case.
            j = itemStr.lastIndexOf(",");
            k = 0;
            if (j>0) {
              Float f = new Float(itemStr.substring(j+1).trim());
              k = f.intValue();
              itemStr = itemStr.substring(0,j).trim();
              itemStr = dropQuote(itemStr).trim();
  		  	  for (i=0;i<getRunCOLnumInList();i++) {
                if (itemStr.equalsIgnoreCase(getRunCOLValueCol()[i])) {
                  if (i+k<=getRunCOLnumInList())
                	return beforeStr+getRunCOLValueCol()[i+k]+afterStr;
                  assocCLRuntime.ShowTrace("ERROR: GETAFTER too large for value list: "+propStr);
                }
              }
              return " ";
            }
          }
          return " ";
        } catch (Exception e) {
          assocCLRuntime.ShowTrace("ERROR: Syntax error in GETAFTER: "+propStr);
          return " ";
        }
    }
    else if (propStr.substring(0,6).equalsIgnoreCase("CONCAT")) {
        // CONCAT uses a quoted separator exactly as written, a separator starting with a backslash
        // without padding, and any other one padded with spaces, so "CONCAT -" on [a,b] gives "a -
        // b".
        itemStr = propStr.substring(6).trim();
        if (itemStr.length() == 0)
          itemStr = " ";
        else if (itemStr.startsWith("\""))
          itemStr = dropQuote(itemStr);
        else if (!itemStr.startsWith("\\"))
          itemStr = " "+itemStr+" ";
        itemStr = replaceCRLF(itemStr);
        retStr = "";
        if (getRunCOLnumInList() > 0) {
          for (i=0;i<getRunCOLnumInList()-1;i++)
            retStr = retStr+dropSort(getRunCOLValueCol()[i])+itemStr;
          retStr = retStr+dropSort(getRunCOLValueCol()[i]);
        }
      return beforeStr+retStr.trim()+afterStr;  
    }
    else if (propStr.substring(0,7).equalsIgnoreCase("NOTINCL")) {
        itemStr = propStr.substring(8).trim();
       if (itemStr.length()>0) {
         String testStr;
         for (i=0;i<getRunCOLnumInList();i++) {
           testStr = dropSort(getRunCOLValueCol()[i]);
           if (itemStr.equalsIgnoreCase(testStr)) {
             return beforeStr+"0"+afterStr;
           }
         }
       }
       return beforeStr+"1"+afterStr;
    }
    else if (propStr.substring(0,8).equalsIgnoreCase("INCLUDES")) {
         // INCLUDES and NOTINCL compare against entries with their sort prefixes removed.
         itemStr = propStr.substring(8).trim();
        if (itemStr.length()>0) {
          String testStr;
          for (i=0;i<getRunCOLnumInList();i++) {
            testStr = dropSort(getRunCOLValueCol()[i]);
            if (itemStr.equalsIgnoreCase(testStr)) {
              return beforeStr+"1"+afterStr;
            }
          }
        }
        return beforeStr+"0"+afterStr;
    } // end INCLUDES
  } // end Collection
  else if (getVType() == Variable.CONFIDENCE) {
    // An empty property means FULL for text reads and VALUE for numeric reads.
    if (propStr.trim().equals("")) {
      if (!numericOnly)
        propStr="FULL     ";
      else
        propStr="VALUE    ";
    }
    // FULL gives the prompt, "  Conf=", and the combined confidence.
    if (propStr.substring(0,4).equalsIgnoreCase("FULL"))
      return beforeStr+getPromptToUse()+"  Conf="+String.valueOf(CalcConfValue())+afterStr;
    else if (propStr.substring(0,6).equalsIgnoreCase("LOCKED")) {
      if (getRunCONFValueLocked())
        return beforeStr+"1"+afterStr;
      else
        return beforeStr+"0"+afterStr;
    }
    else if (propStr.substring(0,5).equalsIgnoreCase("VALUE") | propStr.substring(0,4).equalsIgnoreCase("CONF") | propStr.substring(0,6).equalsIgnoreCase("VALUES")) 
      return beforeStr+String.valueOf(CalcConfValue())+afterStr;
    else if (propStr.substring(0,6).equalsIgnoreCase("FORMAT")) {
      itemStr = propStr.substring(6).trim();
    	DecimalFormat df = new DecimalFormat (itemStr);
        return beforeStr+df.format(CalcConfValue())+afterStr;
    }
    else if (propStr.substring(0,7).equalsIgnoreCase("PFORMAT")) {
      itemStr = propStr.substring(7).trim();
    	DecimalFormat df = new DecimalFormat (itemStr);
    	return beforeStr+getPromptToUse().trim()+" "+df.format(CalcConfValue())+afterStr;
    }
  } //end confidence
  
  // Reached by any property the branches above do not handle for this type.
  assocCLRuntime.ShowTrace("ERROR:  Invalid variable syntax: "+s);
  return "";
 }  //end GetStringValueOfVar

 /**
  * Turns backslash escapes into control characters, so "a\\tb" becomes "a", a tab, then "b". One
  * space is appended so the loop can look one character ahead without a bounds check, and that
  * space is left out because the loop stops one short.
  */
 private String replaceCRLF(String s) {
 String t = "";

  if (s.equalsIgnoreCase(" NEW_LINE "))
   return "/n";

  s = s+" ";
  for (int i=0;i<s.length()-1;i++) {
   if (s.charAt(i)=='\\' && s.charAt(i+1)=='n') {
    t = t+"\n";
    i++;
   }
   else if (s.charAt(i)=='\\' && s.charAt(i+1)=='r') {
    t = t+"\r";
    i++;
   }
   else if (s.charAt(i)=='\\' && s.charAt(i+1)=='t') {
    t = t+"\t";
    i++;
   }
   else
    t = t+s.charAt(i);
  }
  return t;
 }

 private DateFormat buildDateFormat(String s) {
 // Keywords are matched anywhere and without case. The date style is picked first, then the time
 // style inside it, so "DATE_MEDIUM TIME_SHORT" gives a medium date with a short time. A time
 // keyword alone gives a time-only format, and no keyword traces a warning and uses the default
 // date format.
 s = s.toUpperCase();

 if (s.indexOf("DATE_SHORT")>-1) {
  if (s.indexOf("TIME_SHORT")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
  else if (s.indexOf("TIME_MEDIUM")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM);
  else if (s.indexOf("TIME_LONG")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.LONG);
  else if (s.indexOf("TIME_FULL")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.FULL);
 else
  return DateFormat.getDateInstance(DateFormat.SHORT);
 }
 else if (s.indexOf("DATE_MEDIUM")>-1) {
  if (s.indexOf("TIME_SHORT")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);
  else if (s.indexOf("TIME_MEDIUM")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM);
  else if (s.indexOf("TIME_LONG")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.LONG);
  else if (s.indexOf("TIME_FULL")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.FULL);
  else
   return DateFormat.getDateInstance(DateFormat.MEDIUM);
 }
 else if (s.indexOf("DATE_LONG")>-1) {
  if (s.indexOf("TIME_SHORT")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.SHORT);
  else if (s.indexOf("TIME_MEDIUM")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.MEDIUM);
  else if (s.indexOf("TIME_LONG")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG);
  else if (s.indexOf("TIME_FULL")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.FULL);
  else
   return DateFormat.getDateInstance(DateFormat.LONG);
 }
 else  if (s.indexOf("DATE_FULL")>-1) {
  if (s.indexOf("TIME_SHORT")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.SHORT);
  else if (s.indexOf("TIME_MEDIUM")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.MEDIUM);
  else if (s.indexOf("TIME_LONG")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.LONG);
  else if (s.indexOf("TIME_FULL")>-1) 
   return DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL);
  else
   return DateFormat.getDateInstance(DateFormat.FULL);
 }
 else if (s.indexOf("TIME_SHORT")>-1)
   return DateFormat.getTimeInstance(DateFormat.SHORT);
 else if (s.indexOf("TIME_MEDIUM")>-1)
   return DateFormat.getTimeInstance(DateFormat.MEDIUM);
 else if (s.indexOf("TIME_LONG")>-1)
   return DateFormat.getTimeInstance(DateFormat.LONG);
 else if (s.indexOf("TIME_FULL")>-1)
   return DateFormat.getTimeInstance(DateFormat.FULL);

 assocCLRuntime.ShowTrace("WARNING: Invalid Date/Time format: "+s);
 return DateFormat.getDateInstance();
 }



 //valueInList runs through a values separated by spaces or commas and checks to
  //see if the value given exists in the input string. This can be by the value number or text
  private boolean valueInList(String valueList,int i, String valText) {
   String testStr;
   
   // An empty list means no restriction. Tokens split on spaces and commas match the value number
   // or its text without case, so "1, blue" accepts value 1 and the value whose text is blue.
   if (valueList.length() == 0)
     return true;

   Long l = new Long(i);
   String numStr = l.toString();

   	StringTokenizer st = new StringTokenizer(valueList," ,");
   	while (st.hasMoreTokens()) {
 		testStr = st.nextToken();
 		if (testStr.equalsIgnoreCase(numStr))
  		return true;
 		if (testStr.equalsIgnoreCase(valText))
 				return true;
   	}
   		
   return false;
 }
 
 /**
  * Rebuilds the dynamic list from the first enabled source, in this order: a collection variable,
  * a file of lines, an external call returning tab-separated values, or one column of a
  * tab-separated file. Each value gets the short text "Value n" and its item as full text 1. On
  * most failures the method traces and returns early, leaving the old list in place.
  */
 public void setDLValueList() {
 int i;
 String[] MBValues;

  String[] assignStrs;
  int x;
  int xStart,xEnd;
  BufferedReader inp;
  // Holds the distinct column values for the column-file source, up to 1000 of them.
  MBValues = new String[1000];
  
  Block b = new Block(assocCLRuntime);

  String stemp;
  if (isDLColSource()) {
    Variable v = assocCLRuntime.KB.FindVar(getDLColSourceID(),true,true);
    if (v == null) {
     return;
    }
    if (!(v.getVType() == Variable.COLLECTION)) {
      return;
    }
   // The source collection is read with derivation and asking allowed, so its items exist before
   // they are copied.
   v.GetVariableValue(v.getName(),true,true,false,false,"","");
   if (v.getRunCOLnumInList()<=0) {
    return;
   }
   SLValues = new SLVarValue[v.getRunCOLnumInList()+1];

   for (int j=1;j<=v.getRunCOLnumInList();j++) {
        SLValues[j] = new SLVarValue();
        String t = "Value "+ j;
        SLValues[j].setShortText(t);
        //strip sort key if present
        String ColValue = v.getRunCOLValueCol()[j-1];
        if (ColValue.startsWith("#SORT=")) {
          // Searching from index 3 finds the '#' that closes the sort prefix, which is then
          // removed.
          int k = ColValue.indexOf("#",3);
          if (k>0)
            ColValue = ColValue.substring(k+1);
        }
        SLValues[j].setFullText(1,ColValue);
        SLValues[j].setSQLCall("");
   }
   SLDLNumValues = v.getRunCOLnumInList();
  } //end if collection source
  else if (isDLFileSource()) {
    String urlFileToUse = getDLFileSourceID();
    String parStr = assocCLRuntime.ParseStr(urlFileToUse,true,2,true);

    assocCLRuntime.ShowTrace("Assigning values to "+getName()+" from URL "+parStr);
    
	URL fileURL = null;
    try {
      if (parStr.substring(0,5).equalsIgnoreCase("HTTP:"))
        fileURL = new URL(parStr);
      else
        fileURL = new URL(assocCLRuntime.baseURL,parStr);
    } catch (MalformedURLException e) {
        assocCLRuntime.ShowTrace("ERROR:  Invalid URL");
       return;
    }
    
    try {
    	if (assocCLRuntime.ReadEncoding.equalsIgnoreCase(""))
	          inp = new BufferedReader(new InputStreamReader(fileURL.openStream()));
	    	else
	    		 inp = new BufferedReader(new InputStreamReader(fileURL.openStream(),assocCLRuntime.ReadEncoding));

    	// Two passes over the URL: the first counts non-empty lines to size the array, and the
    	// stream is then opened again to read them; blank lines are skipped in both.
    	int count = 0;
    	stemp = inp.readLine();
    	while (stemp != null) {
    		if (stemp.length() > 0)
    		  count++;
    		stemp = inp.readLine();
    	}
	    inp.close();
    	if (assocCLRuntime.ReadEncoding.equalsIgnoreCase(""))
	          inp = new BufferedReader(new InputStreamReader(fileURL.openStream()));
	    	else
	    		 inp = new BufferedReader(new InputStreamReader(fileURL.openStream(),assocCLRuntime.ReadEncoding));

	    SLValues = new SLVarValue[count+1];
		i = 1;
    	stemp = inp.readLine();
    	while (stemp != null) {
    		if (stemp.length() > 0) {
   	            SLValues[i] = new SLVarValue();
   	            String t = "Value "+ i;
   	            SLValues[i].setShortText(t);
   	    	    SLValues[i].setFullText(1,stemp);
   	    	    SLValues[i].setSQLCall("");
   	    	    i++;
    		}
    		stemp = inp.readLine();
    	}

	    inp.close();
		SLDLNumValues = count;
         
   } catch (IOException e) {
         assocCLRuntime.ShowTrace("ERROR:  Error reading file "+ parStr);
        return;
   }
      } // end File Source

      else if (isDLDBSource()) {
	    if (getDLDBSourceID().length()>0) {
	      stemp = getExtSourceValue(getDLDBSourceID(),1);
	      if (stemp.length() > 0) {
	    	  int count = 1;
              x = 0;
              // Items are tabs plus one, and a leading tab counts here too.
              for (x = stemp.indexOf("\t",x);x>-1;x = stemp.indexOf("\t",x+1))
                count++;
             SLValues = new SLVarValue[count+1];
             i = 1;
             xStart = 0;
             xEnd = stemp.indexOf("\t");
             if (xEnd <= 0)
                xEnd = stemp.length();
            String vTemp = stemp.substring(xStart,xEnd);
              // Stops at the first empty field or after the last one.
              while (vTemp.length()>0) {
                SLValues[i] = new SLVarValue();
		        String t = "Value "+ i;
          	    SLValues[i].setShortText(t.trim());
			    SLValues[i].setFullText(1,vTemp.trim());
			    SLValues[i].setSQLCall("");
                i++;
                if (xEnd >= stemp.length())
                  break;
                xStart = xEnd+1;
                xEnd = stemp.indexOf("\t",xStart);
                if (xEnd <= 0)
                  xEnd = stemp.length();
                vTemp = stemp.substring(xStart,xEnd);
              }
              SLDLNumValues = count;
            }
        }
      }
    
      else if (isDLMBSource()) {
      URL fileURL = null;

      try {
		if (getDLMBSourceID().substring(0,5).equalsIgnoreCase("HTTP:"))
		    fileURL = new URL(getDLMBSourceID());
		  else
		    fileURL = new URL(assocCLRuntime.baseURL,getDLMBSourceID());
	  } catch (MalformedURLException e) {
	     assocCLRuntime.ShowTrace("ERROR: Can not read file "+getDLMBSourceID());
	     return;
	  }

      String line;
	  try {
	    if (assocCLRuntime.ReadEncoding.equalsIgnoreCase(""))
          inp = new BufferedReader(new InputStreamReader(fileURL.openStream()));
    	else
    		 inp = new BufferedReader(new InputStreamReader(fileURL.openStream(),assocCLRuntime.ReadEncoding));
        line = inp.readLine().trim();
      } catch (IOException e) {
        assocCLRuntime.ShowTrace("ERROR: Can not read file "+getDLMBSourceID());
        return;
      }

        // The first line is the header; the column whose name matches DLMBColID without case
        // supplies the values.
        assignStrs = b.BreakOnTabs(line);
        int colCount = assignStrs.length;
        int useCol = -1;
        for (i=0;i<colCount;i++) {
          if (DLMBColID.equalsIgnoreCase(assignStrs[i])) {
            useCol = i;
            break;
          }
        }
        if (useCol == -1) {
          assocCLRuntime.ShowTrace("ERROR: Column "+DLMBColID+" not found in file "+getDLMBSourceID());
          return;
        }

        boolean done = false, found;
        int valueCount=0;
        while (!done) {
          try {
            line = inp.readLine();
            if (line != null) {
              assignStrs = b.BreakOnTabs(line);
              if (assignStrs[useCol].length() > 0) {
                found = false;
                // Keeps the first spelling of each distinct value, ignoring case, in file order;
                // empty cells are skipped.
                for (int j=0;j<valueCount;j++) {
                  if (assignStrs[useCol].equalsIgnoreCase(MBValues[j])) {
                    found = true;
                    break;
                  }
                }
                if (!found) {
                  MBValues[valueCount] = assignStrs[useCol];
                  valueCount++;
                }
              }
            }
            else {
              done = true;
            }
          } catch (IOException e) {
            assocCLRuntime.ShowTrace("ERROR: Error reading file "+getDLMBSourceID());
            done = true;
          }
        }
        try {
          inp.close();
        } catch (IOException e) {}
        SLValues = new SLVarValue[valueCount+1];
        for (i=0;i<valueCount;i++) {
    	  SLValues[i+1] = new SLVarValue();
          String t = "Value "+ (i+1);
      	  SLValues[i+1].setShortText(t);
  		  SLValues[i+1].setFullText(1,MBValues[i]);
  		  SLValues[i+1].setSQLCall("");
        }
        SLDLNumValues = valueCount;
    }  //end MB Source

   // The asked-value record gets one slot per value plus the unused slot 0.
   int vnum = FindVarNumber();
   if (vnum > 0)
     assocCLRuntime.AskedValues[vnum].AllocateSLDLdata(SLDLNumValues+1);
   // Finished building list.
 }

  /* Routines to manage values that include sort value */
  public String dropSort(String s) {
    // "#SORT=5.0#apple" gives "apple"; null, text shorter than six characters, text without the
    // prefix, and a prefix with no closing '#' come back unchanged.
    int x;
    if (s==null)
      return s;
    if (s.length()<6)
      return s;
    if (s.substring(0,6).equalsIgnoreCase("#SORT=")) {
      x = s.indexOf('#',5);
      if (x>-1)
        return s.substring(x+1);
    }
    return s;
  }
  /* Routines to manage values that include sort value */
  public int getSortvalue(String s) {
    // Gives the whole-number part of the sort value, so "#SORT=5.7#x" gives 5; -1000000 means
    // there is no sort value.
    int x;
    String valStr="-1000000";
    if (s==null)
      return -1000000;
    if (s.length()<6)
      return -1000000;
    if (s.substring(0,6).equalsIgnoreCase("#SORT=")) {
      x = s.indexOf('#',5);
      if (x>-1)
        valStr = s.substring(6,x);
      Double d = new Double(valStr);
      return d.intValue();
    }
    return -1000000;
  }

 /**
  * Being asked always counts as having a value; with RetTrueIfFinal a final value counts too, even
  * an empty one. Otherwise the evidence depends on the type: a selected value, a stored item, or a
  * set continuous value.
  */
 public boolean HasAValue(boolean RetTrueIfFinal) {
  if (isRunValAsked())
   return true;
  if (RetTrueIfFinal && isRunFinalValue())
    return true;
  
  if (getVType() == STATICLIST || getVType() == DYNAMICLIST) {
    for (int i=1;i<=getSLDLNumValues();i++)
      if (getSLValues()[i].isSelected())
        return true;
   }
  else if (getVType() == COLLECTION) {
    if (getRunCOLnumInList() > 0)
      return true;
  }
  else if (getVType() == CONFIDENCE) {
    if (getRunCONFnumInList() > 0)
      return true;
  }
  else if (getVType() == CONTINUOUS) {
    if (runCONTvalueSet)
      return true;
  }
  return false;
 }

 /**
  * Combines the stored values by CONFCalcMode. For [0.5, 0.3]: SUM is 0.8, AVERAGE 0.4, INDEPPROB
  * 1-(0.5*0.7)=0.65, DEPPROB and MULTIPLY 0.15, ProbMAX 0.5 and ProbMIN 0.3. A locked value is
  * returned before the limits and integer rule are applied.
  */
 public double CalcConfValue() {

	if (runCONFValueLocked)
		return runCONFLockedValue;

    double retval;
    retval = 0;
	if (getCONFCalcMode()==Variable.SUM) {
	    retval = 0;
	    for (int i=0;i<getRunCONFnumInList();i++) {
	      retval = retval+getRunCONFValueCol()[i];
		}
	}
	else if (getCONFCalcMode()==Variable.AVERAGE) {
	    retval = 0;
	    for (int i=0;i<getRunCONFnumInList();i++) {
	      retval = retval + getRunCONFValueCol()[i];
		}
	    retval = retval/getRunCONFnumInList();
	}
	else if (getCONFCalcMode()==Variable.INDEPPROB) {
	    retval = 1;
	    for (int i=0;i<getRunCONFnumInList();i++) {
	      retval = retval * (1 - getRunCONFValueCol()[i]);
		}
	    retval = 1 - retval;
	}
	else if (getCONFCalcMode()==Variable.DEPPROB) {
	    retval = 1;
	    for (int i=0;i<getRunCONFnumInList();i++) {
	      retval = retval * getRunCONFValueCol()[i];
		}
	}
	else if (getCONFCalcMode()==Variable.MULTIPLY) {
	    retval = 1;
	    for (int i=0;i<getRunCONFnumInList();i++) {
	      retval = retval * getRunCONFValueCol()[i];
		}
	}
	else if (getCONFCalcMode()==Variable.ProbMAX) {
	    retval = 0;
		if (getRunCONFnumInList() > 0) {
		    retval = getRunCONFValueCol()[0];
		    for (int i=1;i<getRunCONFnumInList();i++) {
		      if (getRunCONFValueCol()[i] > retval) {
		        retval = getRunCONFValueCol()[i];
		     }
			}
		}
	}
	else if (getCONFCalcMode()==Variable.ProbMIN) {
	    retval = 0;
			if (getRunCONFnumInList() > 0) {
		    retval = getRunCONFValueCol()[0];
		    for (int i=1;i<getRunCONFnumInList();i++) {
		      if (getRunCONFValueCol()[i] < retval) {
		        retval = getRunCONFValueCol()[i];
		     }
			}
			}
	}
    else if (getCONFCalcMode() == Variable.MICIN) {
	  	    if (getRunCONFnumInList()==0)
		      retval= 0;
		  else {
		    // MICIN folds the values in order. Two non-negative values give x+r*(1-x), so 0.5 then
		    // 0.3 gives 0.65. Two negatives give x+r*(1+x). Mixed signs give
		    // (r+x)/(1-min(|r|,|x|)), so 0.6 then -0.4 gives 0.2/0.6 ≈ 0.333. Exactly 1 against -1
		    // gives 0.
		    retval = getRunCONFValueCol()[0];
		    for (int i=1;i<getRunCONFnumInList();i++) {
			  if (retval == 1 && getRunCONFValueCol()[i]==-1)
	            retval = 0;
	          else if (retval == -1 && getRunCONFValueCol()[i]==1)
	            retval = 0;
	          else if (retval >= 0 && getRunCONFValueCol()[i]>=0)
	            retval = getRunCONFValueCol()[i]+retval*(1-getRunCONFValueCol()[i]);
	          else if (retval < 0 && getRunCONFValueCol()[i]<0)
	            retval = getRunCONFValueCol()[i]+retval*(1+getRunCONFValueCol()[i]);
	          else
	            retval = (retval+getRunCONFValueCol()[i])/(1-Math.min(Math.abs(retval),Math.abs(getRunCONFValueCol()[i])));
		    }
		  }
	}

  // The result is clamped to the calculation limits, unlike input limits, and then truncated when
  // integers are required.
  if (isCONFCalcUseMax() && retval > getCONFCalcMaxValue())
  	retval = getCONFCalcMaxValue();
  if (isCONFCalcUseMin() && retval < getCONFCalcMinValue())
  	retval = getCONFCalcMinValue();
  if (isCONFCalcReqInt()) {
  	Double d = new Double(retval);
    int x = d.intValue();
	return Double.valueOf(String.valueOf(x));
  }
  else
  	return retval;
 }

 /**
  * Commands read "IF: test THEN: value". One outer parenthesis is stripped from each end of the
  * test. A test with no '[' and the form "name = values" is checked on a list variable: the
  * variable is derived until asked or final, and the test passes when any of the comma-separated
  * values is selected. Other tests are evaluated as expressions. On success the value is assigned
  * with source 3 and logged for HOW.
  */
 private boolean DoToBeCmd(int ToBeNum) {
 Expr testExp = new Expr(assocCLRuntime);
 boolean alreadyTrue = false;
 String cmd = getToBeCmds()[ToBeNum].trim();
 int x = cmd.indexOf("IF:");
 if (x == -1) {
  assocCLRuntime.ShowTrace("ERROR: Invalid To Be syntax: "+cmd);
  return false;
 }
 x = cmd.indexOf("THEN:");
 if (x == -1) {
  assocCLRuntime.ShowTrace("ERROR: Invalid To Be syntax: "+cmd);
  return false;
 }
 // The test is taken from position 3 onward, so "IF:" must begin the command.
 String ifTest = cmd.substring(3,x).trim();
 String thenPart = cmd.substring(x+5).trim();

 if (ifTest.charAt(0)=='(')
  ifTest = ifTest.substring(1);
 if (ifTest.charAt(ifTest.length()-1)==')')
  ifTest = ifTest.substring(0,ifTest.length()-1);

 //check to see if If part is just var = value syntax (which doesn't evaluate)
  if (ifTest.indexOf('[') < 0) {
    int eqPt = ifTest.indexOf('=');
    // The equals sign must be past index 1, so the variable name has at least two characters.
    if (eqPt>1) {
      String varName = ifTest.substring(0,eqPt).trim();
      String testStr = ifTest.substring(eqPt+1).trim();
      Variable v = assocCLRuntime.KB.FindVar(varName,true,true);
      if (v == null || !(v.getVType() == STATICLIST || v.getVType() == DYNAMICLIST)) {
        assocCLRuntime.ShowTrace("Invalid Variable Name in ToBe: "+ifTest);
        return false;
      }
      //use the runAsked flag so "where" value is set does not happen for TOBEs
	     while (!v.isRunValAsked() & !v.isRunFinalValue()) {
            v.GetVariableValue(varName,true,true,false,false,"","");
              if (assocCLRuntime.doUndo) {
                return false;
              }
	     }
      int[] valueNum = v.FindValueNumArray(testStr);
      // The number array ends at its first -1, so only the values named in the test are checked.
      for (int i=0;valueNum[i]!=-1;i++)
        if (v.getSLValues()[valueNum[i]].isSelected())
          alreadyTrue = true;
      // A list-form test that fails returns at once and is never evaluated as an expression.
      if (!alreadyTrue) return false;
    }
  }
 
 if (!alreadyTrue) {
  testExp.setStr(ifTest,null);
  try {
   testExp.Evaluate(true,false,true,false);
  } catch (Exception e) {
   assocCLRuntime.ShowTrace(e.toString());
   return false;
  }
  if (testExp.isEvaluated())
   if (testExp.isBValue())
    alreadyTrue = true;
 }
 if (alreadyTrue) {
  AssignVal(thenPart,3,false);
  AddToSetByToBe("["+name+"] : "+"To Be command set ["+getName()+"] to "+ thenPart + " because "+ifTest);
  return true;
 }
 else
  return false;
 }


 public void AddToSetByBlocks(String s) {
  // Nothing is recorded unless HOW is enabled, so HOW output and the rule-count checks in
  // GetVariableValue depend on that setting.
  if (!assocCLRuntime.allowHow)
   return;

  if (runValSetByBlocks == null) {
   runValSetByBlocks = new String[50];
   runNumSetByBlocksAllocated = 50;
   runNumSetByBlocks = 0;
  }
  // Grows once the count reaches allocated-1, keeping one spare slot; 49 entries in 50 slots
  // double the array to 100.
  if (runNumSetByBlocks >= runNumSetByBlocksAllocated-1) {
   String[] tempStr = new String[runNumSetByBlocksAllocated];
   int i;
   for (i=0;i<runNumSetByBlocks;i++)
    tempStr[i] = runValSetByBlocks[i];
   runValSetByBlocks = new String[runNumSetByBlocksAllocated*2];
   runNumSetByBlocksAllocated *= 2;
   for (i=0;i<runNumSetByBlocks;i++)
    runValSetByBlocks[i] = tempStr[i];
  }
  runValSetByBlocks[runNumSetByBlocks] = s;
  runNumSetByBlocks++;
 }

 public void AddToSetByToBe(String s) {
  // Same growth rule as AddToSetByBlocks, for the To Be log.
  if (!assocCLRuntime.allowHow)
   return;

  if (runValSetByToBe == null) {
   runValSetByToBe = new String[50];
   runNumSetByToBeAllocated = 50;
   runNumSetByToBe = 0;
  }
  if (runNumSetByToBe >= runNumSetByToBeAllocated-1) {
   String[] tempStr = new String[runNumSetByToBeAllocated];
   int i;
   for (i=0;i<runNumSetByToBe;i++)
    tempStr[i] = runValSetByToBe[i];
   runValSetByToBe = new String[runNumSetByToBeAllocated*2];
   runNumSetByToBeAllocated *= 2;
   for (i=0;i<runNumSetByToBe;i++)
    runValSetByToBe[i] = tempStr[i];
  }
  runValSetByToBe[runNumSetByToBe] = s;
  runNumSetByToBe++;
 }

 public String DropDollar(String InpStr) {
   String s = "";
   String c;
   int i;
   
   // Text with "(" past index 1 is treated as a function call and left alone; otherwise "$" and
   // the two other listed symbols are removed everywhere, so "$1200" becomes "1200".
   if (InpStr.indexOf("(") > 1) //leave function calls unchanged
     return InpStr;
   
   int l = InpStr.length();
   for (i=0;i<l;i++) {
    c = InpStr.substring(i,i+1);
    if (!(c.equals("$") | c.equals("\u00c4") | c.equals("\u00a3") ))
     s = s+c;
   }
   return s;
 }

 //HowValWasSet -- called for the HOW property
 public String HowValWasSet() {
  // Starts with a header giving the name and the value, read without deriving or asking and ending
  // in "<br>", then adds every To Be entry and every rule entry with no separators between them.
  // Returns "" when neither log has entries.
  String s = "";

  if (!assocCLRuntime.allowHow)
   return "HOW property is not enabled - Add ALLOW_HOW to Command Block";
  
  if (runNumSetByToBe > 0 | runNumSetByBlocks > 0)
   s = "["+name+"]   Value="+GetVariableValue(name+".value",false,false,false,false,"","")+"<br>";

  if (runNumSetByToBe>0) {
	   for (int i=0;i<runNumSetByToBe;i++)
	   	s = s+getRunValSetByToBe()[i];
   }

   if (runNumSetByBlocks>0) {
	   for (int i=0;i<runNumSetByBlocks;i++)
	   	s = s+getRunValSetByBlocks()[i];
   }

  return s;
 }

 private boolean UseDefault()
 {
 
  //Use default value if present and asked to never ask for value
  if (isNeverAsk() && defaultValue.length()>0 && getDefaultValue().length()>0) {
   AssignVal(getDefaultValue(),5,false);
   AddToSetByBlocks("Default value assigned: "+getDefaultValue());
   setRunFinalValue(true);
   return true;
  }
  return false;
 }

  //matches whether value text matches given input
  public boolean matchesValueText(int valNum, String matchStr) {
     // Short texts always match, ignoring case; first full texts match only in rule-book systems.
     String shortText = getSLValues()[valNum].getShortText();
     String fullValueText = getSLValues()[valNum].getFullText()[1];
      
     if (shortText.equalsIgnoreCase(matchStr))
        return true;
     else if (assocCLRuntime.RuleBookSystem & fullValueText.equalsIgnoreCase(matchStr))
        return true;
     else
        return false;
  }

  //return an array of value numbers from a comma delimited list.
  //Returns null if value is not a valid choice
  public int[] FindValueNumArray(String s) {
  // Turns a comma list into value numbers, filling from index 0 and ending at the first -1. The
  // text scan resumes after the last match, so names must come in defined order: with [red, green,
  // blue], "red, blue" gives 1 then 3, but "blue, red" leaves "red" to the number fallback, which
  // traces an error and returns null. An empty item ends the parse and returns the numbers found
  // so far.
  int valCounter=0;
  boolean done = false;

   if (!(getVType() == STATICLIST || getVType() == DYNAMICLIST)) {
     assocCLRuntime.ShowTrace("Wrong variable type in call to FindValueNumArray");
     return null;
   }

  // The array has SLDLNumValues+1 slots, all set to -1, so there is always a terminator even when
  // every value is listed.
  int[] val = new int[SLDLNumValues+1];  //really only need number of true values plus 1, but this is easier
  for (int i=0;i<=SLDLNumValues;i++)
    val[i] = -1;
  int atPt = 0;
  int valueTestPt = 1;
  String valStr;
  
  while (!done) {
   int atPt2 = s.indexOf(',',atPt);
   if (atPt2 > 0) {
    valStr = s.substring(atPt,atPt2).trim();
    atPt = atPt2 + 1;
   }
   else {
    valStr = s.substring(atPt).trim();
    done = true;
   }
   String tempS;
   //Allow for rulebook system where fulltext[1] is the value to assign
   if (valStr.length()==0)
	   return val;
   if (valueTestPt <= SLDLNumValues)
     tempS = getSLValues()[valueTestPt].getShortText();
   while (valueTestPt <= SLDLNumValues && !matchesValueText(valueTestPt,valStr) ) {
     valueTestPt++;
     if (valueTestPt <= SLDLNumValues)
       tempS = getSLValues()[valueTestPt].getShortText();
   }
   
       if (valueTestPt>SLDLNumValues) {
     int testValNum = -1;
	try {
      Long testValNumL = new Long(valStr);
      testValNum = testValNumL.intValue();
	} catch (Exception e) {}
      // A number is accepted only in 1..SLDLNumValues; any other unmatched item makes the whole
      // call return null.
      if (testValNum>0 && testValNum<=getSLDLNumValues()) {
        val[valCounter++] = testValNum;
      }
      else {
       assocCLRuntime.ShowTrace("ERROR: Invalid value ("+valStr+") for variable "+name);
       return null;
      }
   }
    else {
      val[valCounter++] = valueTestPt;
   }
 }

   return val;
  }

  public void clearHow() {
    // The allocated counts are left as they were; the add methods allocate again because the
    // arrays are null.
    runValSetByToBe = null;
    runValSetByBlocks = null;
    runNumSetByToBe = 0;
    runNumSetByBlocks = 0;
  }

  public String ResultString() {
   // Builds the prompt followed by the value: selected texts joined by " AND ", the continuous
   // string or number, the combined confidence, or every collection entry with its sort prefix
   // kept.
   String retStr = getPromptToUse() + " ";
   boolean first;
   
   if (getVType() == Variable.STATICLIST || getVType() == Variable.DYNAMICLIST) {
     first = true;
     for (int i=1;i<=getSLDLNumValues();i++) {
       if (getSLValues()[i].isSelected()) {
         if (first) {
           retStr = retStr+getValueTextToUse(i);
           first = false;
         }
         else
           retStr = retStr+" AND "+getValueTextToUse(i);
       }
     }
   }
    else if (getVType() == Variable.CONTINUOUS) {
    if (getCNType() == Variable.STRINGVAL)
      retStr = retStr + " "+getRunCONTStringValue();
    else
      retStr = retStr + " "+new Double(getRunCONTNumValue()).toString();
   }
   else if (getVType() == Variable.CONFIDENCE) {
    retStr = retStr + " "+CalcConfValue();
   }
   else if (getVType() == Variable.COLLECTION) {
     for (int i=0;i<getRunCOLnumInList();i++) {
       retStr = retStr + " "+getRunCOLValueCol()[i];
     }
   }
  return retStr;
 }

 public int FindVarNumber() {
  int i;
  // A linear, case-sensitive search over the variable table from index 1; -1 means not found, and
  // callers use the result directly as an index into the asked-value records.
  for (i=1; i<assocCLRuntime.KB.getVars().length; i++) {
   if (assocCLRuntime.KB.getVars()[i].getName().equals(getName()))
    return i;
  }
  return -1;
 }



 private String name = null;
 private int index=0;
 /**
  * -1 until ReadVar sets a type; the static codes below give the values AssignVal and the
  * formatters branch on.
  */
 private int vType=-1;
 static int STATICLIST = 0;
 static int DYNAMICLIST = 1;
 static int CONTINUOUS = 2;
 static int COLLECTION = 3;
 static int CONFIDENCE = 4;
 private String[] prompt = null;
 /**
  * Must be non-null before any prompt or value-text lookup, since those call length() or
  * equalsIgnoreCase on it.
  */
 private String altPromptKeyVar = null;  //name of variable to check to get alternate prompt
 private String promptSQLCall = null;
 private int numToBeCmds=0;
 private String[] toBeCmds = null;
 private boolean[] toBeCmdFired;
 private boolean stopDerivOnToBe=false;
 private boolean stopOnFirstValue=false;
 private boolean skipRedundantRules=false;

 private boolean doNotDerive=false;
 private String[][] srvReplace = null;
 private boolean alwaysObtainValue=false;
 private boolean displayWithResults=false;
 private boolean neverAsk=false;
 private String defaultValue=null;
 private String initialize=null;
 private boolean initializeDone=false;
 private boolean useInitialize=false;
 private boolean checkParam=false;
 private int useExternDataSource=0;
 private String externalDataSource=null;
 private String afterAskCall=null;
 /**
  * 3 matches none of ONLYONE, SPECIFICLIMIT or ANYNUMBER, so until ReadVar sets it, AssignVal
  * counts selections but enforces no limit.
  */
 private int numberOfValues=3;
 static int ONLYONE = 0;
 static int SPECIFICLIMIT = 1;
 static int ANYNUMBER = 2;
 private int maxNumberOfValues=0;
 private int SLDLNumMaxValues=0;
 /**
  * Values live at 1..SLDLNumValues in SLValues, and slot 0 is never filled.
  */
 private int SLDLNumValues=0;
 private SLVarValue[] SLValues = null;
 private String[] DLValues = null;
 private boolean DLDBSource=false;
 private boolean DLColSource=false;
 private boolean DLFileSource=false;
 private boolean DLMBSource = false;
 private String DLMBSourceID = "";
 private String DLMBColID = "";
 private String DLDBSourceID=null;
 private String DLColSourceID=null;
 private String DLFileSourceID=null;
 /**
  * Defaults to the numeric subtype code.
  */
 private int CNType = 0;
 static int NUMERICVAL = 0;
 static int STRINGVAL = 1;
 static int DATEVAL = 2;
 private boolean CNNumHasLowerLimit=false;
 private double CNNumLowerLimit=0;
 private boolean CNNumHasUpperLimit=false;
 private double CNNumUpperLimit=0;
 private boolean CNNumIntOnly=false;
 private String CNStrMask=null;
 private boolean CNDateRequirePast=false;
 private long CNDateDaysPast=0;
 private boolean CNDateRequireFuture=false;
 private long CNDateDaysFuture=0;
 private boolean COLLoadDB = false;
 private String COLUseSQL = null;
 private boolean COLUseMaxLimit = false;
 private int COLMaxLimit = 0;
 /**
  * Chooses among DROPFROMBOTTOM, DROPFROMTOP and REPORTERROR when a collection goes over
  * COLMaxLimit.
  */
 private int COLOnMax = 0;  //see values below
 static int DROPFROMBOTTOM = 0;
 static int DROPFROMTOP = 1;
 static int REPORTERROR = 2;
 private boolean COLDoInit=false;
 private String[] COLInitList=null;
 private int COLNumInInitList=0;
 private boolean CONFInpUseMin=false;
 private double CONFInpMinValue=0;
 private boolean CONFInpUseMax=false;
 private double CONFInputMaxValue=0;
 private boolean CONFInpReqInt=false;
 /**
  * Defaults to AVERAGE.
  */
 private int CONFCalcMode=1;
 static int SUM = 0;
 static int AVERAGE = 1;
 static int INDEPPROB = 2;
 static int DEPPROB = 3;
 static int MULTIPLY = 4;
 static int ProbMAX = 5;
 static int ProbMIN = 6;
 static int MICIN = 7;
 private boolean CONFCalcUseMin=false;
 private double CONFCalcMinValue=0;
 private boolean CONFCalcUseMax=false;
 private double CONFCalcMaxValue=0;
 private boolean CONFCalcReqInt=false;
 private String[] CONFLockTest=null;
 private int CONFLockTestNum=0;

 private boolean DisplayAtEnd=false;
 private int useLink = 0;
 private String HREFLink = null;
 private int editBoxSize = 1;
 private String prmptLink = "";
 private String valueLink = "";
 private int app_AskWith = 1;
 private int app_LastClearsOthers = 0;
 private int app_LastClearState = 0;
 private int app_arrange = 1;
 private int app_NumOnLine = 1;
 private String imageMap = "";
 private int HScount = 0;
 private HotSpot[] HS = null;
 private int app_Width = 25;
 private int app_Rows = 5;
 private int app_UseJPG = 0;
 private String app_PromptFormatStr = "";
 private String app_ValueFormatStr = "";

 private String[] DispCmdBefore = null;
 private int numDispCmdBefore = 0;
 private String[] DispCmdAfter = null;
 private int numDispCmdAfter = 0;

 private String[] AlsoAsk = null;
 private int numAlsoAsk = 0;
 private String ServletTemplate = "";
 private String XMLOther = "";

 //RUNTIME VARIABLES
 private String[] runCOLValueCol = null;
 /**
  * Items occupy indices 0..runCOLnumInList-1.
  */
 private int runCOLnumInList=0;
 /**
  * Kept one below the array length by every method that allocates the collection, except where it
  * is set to 0 with a null array.
  */
 private int runCOLnumAllocated=0;
 private double[] runCONFValueCol = null;
 private int runCONFnumInList=0;
 /**
  * Equals the confidence array length while values are stored.
  */
 private int runCONFnumAllocated=0;
 private boolean runCONFValueLocked=false;
 private double runCONFLockedValue=0;
 private String runCONTStringValue = null;
 private double runCONTNumValue = 0;
 /**
  * The flag HasAValue checks for continuous variables; the string and date paths set it, and
  * numeric assignments set it in AssignVal.
  */
 private boolean runCONTvalueSet = false;
 private Date runCONTDateValue;
 /**
  * Null until the first assignment attempt; the TIME and AGE properties read it.
  */
 private Date runTimeStamp;
 private boolean runValLocked=false;
 private boolean runValAsked=false;
 public String[] runValSetByToBe = null;
 public int runNumSetByToBe = 0;
 public int runNumSetByToBeAllocated = 0;
 public String[] runValSetByBlocks = null;
 public int runNumSetByBlocks = 0;
 public int runNumSetByBlocksAllocated = 0;
 /**
  * Set whenever AssignVal stores a value; it is one of the conditions that make the value final in
  * GetVariableValue.
  */
 public boolean runValueAssigned = false; //value actually assigned
 private boolean runFinalValue = false;
 private int numUseBlocks = 0;
 /**
  * Packed block*10000+node entries at 1..numUseBlocks; their sign and zero state mark rules as
  * untried, firing or done.
  */
 private long[] useBlocks = null;
 private long[] resetUseBlocks = null;
 private int blockStatus = 0;
 private int toBeStatus = 0;
 
 private boolean ImageFound=false;

 /**
  * Shared runtime through which every parse, trace, lookup, asked-value record and undo flag is
  * reached.
  */
 private Runtime assocCLRuntime;
}
