package Garvezo;

import java.applet.Applet;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Applet that expands Garvezo markup in text using the variables of the loaded KB, and reads "[<"
 * resource files.
 */
public class Runtime extends Applet implements MouseListener, KeyListener, WindowListener 
{
	String ReadEncoding = "";
	String KBName = new String();
	String KBResource = new String();
	boolean NoParseErrors = false;
    boolean NoResourceCheck = false;
    boolean ValidationMode = false;
    Vector ResourceData = null;
	int ResourceCount = 0;
	/**
	 * Indexed in step with KB.getVars(); the loops below start at 1, so index 0 is never read.
	 */
	AskedData[] AskedValues;
	URL baseURL;
	public KBFile KB;

	/**
	 * Returns the string built so far, with later brackets left as they are, when a closing "]" is
	 * missing or a name is unknown.
	 */
	public String ParseStr (String str, boolean doURLencode, int numBkt, boolean doResourceChk) {
		// Replaces <#<XML ...>#> blocks, [<>] resource references, [[]] forms and [] forms in the string.
		// With numBkt = 1, a [[]] pass is done first, then the [] forms are handled.
		// Substituted values are URL-encoded when doURLencode is set.
		
		String retStr = "";
		String lStr = "";
		String rStr = "";
		String varStr = "";
		Variable v = null;
		boolean noDerive = false;
		String s = "";
		String s2 = "";
		String s3 = "";
		String sval = "";
		String addAfter = "";
		String addBefore = "";
		int addlen = 0;
		boolean done = false;
		String sepChar = "\t";
		boolean replaceSpace = false;
		String checkStr = "";
		String useStr = "";
		boolean useAltValue = false;
		int lastPt = 0;		   
		Double limit = new Double("0.0");			
		int i,j,confCount = 0;		    	    
		boolean useValText = false;
		boolean flagOnly = false;
		
		String XMLFile = "";
		String XMLCmd = "";
		String XMLStr = "";
		int quoteCount = 0;
		int secondStrPos = 0;
		int XMLStart = -1;
		int XMLEnd = -1;
		int XMLSepPoint = -1;
		String XMLSep = " ";

		// Temporarily stop processing external resources if asked to NoResourceCheck
		
		if (NoResourceCheck) { doResourceChk = false; }

		// Process <#<XML ...>#> in string before doing other processing

		XMLStart = str.toUpperCase().indexOf("<#<" + "XML");
		if (XMLStart > -1) {
		    XMLEnd = str.indexOf(">#>",XMLStart);
		    // Adding 6 skips the "<#<XML" opener, so "<#<XML a>#>" yields " a". Only the first
		    // such block is expanded per call.
		    XMLStr = str.substring(XMLStart + 6,XMLEnd);
		    // Inside the block only [[ ]] forms are substituted, because numBkt is 2.
		    XMLStr = ParseStr(XMLStr,doURLencode,2,doResourceChk).trim();
		    String addStr;
		    
		    if (XMLStr.startsWith("\"")) {
		    	i = XMLStr.indexOf("\"",1);
		    	if (i > -1) {
		    		XMLFile = XMLStr.substring(1,i);
		    		XMLCmd  = XMLStr.substring(i + 1).trim();
			    	addStr = GarvezoXMLParser(XMLFile,XMLCmd," ");		    		
		    	}
		    	else {
		    		ShowTrace("Error: Syntax error in XML - No closing Quote:  " + XMLStr);
		    		addStr = XMLStr;
		    	}
		    } else {
		    	XMLFile = KBName;
		    	int x = XMLFile.lastIndexOf(".");
		    	// The XML file takes the name of the KB with its extension changed: "demo.cvr"
		    	// gives "demo.xml", and "demo" gives "demo.xml".
		    	if (x > -1) {XMLFile = XMLFile.substring(0,x + 1) + "xml"; }
		    	else {XMLFile = XMLFile + ".xml"; }
		    	XMLCmd  = XMLStr.trim();
		    	addStr = GarvezoXMLParser(XMLFile,XMLCmd," ");
		    }
		    // Adding 3 drops the ">#>" closer along with the block.
		    str = str.substring(0,XMLStart) + addStr.trim() + str.substring(XMLEnd + 3);
		}
		
		// Do the [[ ]] pass first, then substitute resource file references

		if (numBkt == 1) { retStr = ParseStr(str, doURLencode, 2,doResourceChk); }
		else { retStr = str; }
		
		if (doResourceChk) {		
			// Each call must remove a "[<" reference, or this loop never ends. readResourceFile
			// sets KBResource to "" on failure, which stops it.
			while (retStr.indexOf ("[<") > -1 && KBResource != "") {
				retStr = replaceResource (retStr);
			}
		}
		
		// Handle brackets

		while (!done) {
			int x;
			if (numBkt == 2) {x = retStr.indexOf ("[[", lastPt);}
			else {x = retStr.indexOf ("[", lastPt); }

			if (x == -1) {
				done = true;
			}
			else {
				// The outer loop rescans from here, so brackets that appear inside substituted
				// text are expanded on a later pass.
				lastPt = x;
			}

			while (x > -1) {
				useAltValue = false;
				noDerive = false;
				int y = retStr.indexOf ("]", x);
				int y2;
				if (numBkt == 2) {
					// For "[[x]BEFORE:<b>AFTER:</b>]", y is the first "]" and y2 the second, and
					// the text between them is the wrapper spec. For "[[x]]", y2 is y + 1.
					y2 = retStr.indexOf("]", y + 1);
				}
				else {
					y2 = y;
				}

				if (y == -1) {
					if (numBkt == 2) {
						if (!NoParseErrors) { ShowTrace("ERROR: No closing ]] found: " + str); }					
					}
					else {
						if (!NoParseErrors) { ShowTrace("ERROR: No closing ] found: " + str); }					
					}					
					return retStr;
				}

				if (numBkt == 2 && y2 > y + 1) {					
					addAfter = retStr.substring(y + 1,y2);
					// addlen counts the spec so that rStr starts after it.
					addlen = addAfter.length();
					int xb = addAfter.toUpperCase().indexOf("BEFORE:");

					if (xb > -1) {
						int xa1 = addAfter.toUpperCase().indexOf("AFTER:");
						if (xa1 == -1) {
							addBefore = addAfter.substring(xb + 7);
							addAfter = "";
						}
						else {
							// 7 and 6 are the lengths of "BEFORE:" and "AFTER:". BEFORE: must come
							// before AFTER: here.
							addBefore = addAfter.substring(xb + 7,xa1);
							addAfter  = addAfter.substring(xa1 + 6);
						}
					}
					else {
						int xa = addAfter.toUpperCase().indexOf("AFTER:");
						if (xa > -1) {
							addBefore = "";
							addAfter  = addAfter.substring(xa + 6);
						}
					}
					
					// Special handling for IS:[]USE:[]
					
					if (addAfter.toUpperCase().startsWith("IS:")) {
						int xa = addAfter.toUpperCase().indexOf("USE:");
						if (xa > 0) {
							// "IS:5 USE:yes" puts "yes" if the value equals 5, and nothing
							// otherwise. USE: must follow something, because xa > 0 is required.
							checkStr = addAfter.substring(3,xa).trim();
							useStr   = addAfter.substring(xa + 4).trim();
							useAltValue = true;
							addlen    = addAfter.length();
							addAfter  = "";
							addBefore = "";
						}
					}					
				}
				else {
					addAfter  = "";
					addBefore = "";
					addlen    = 0;
				}
				
				addAfter  = replace(addAfter,  "\\n", "\n");
				addBefore = replace(addBefore, "\\n", "\n");
				addAfter  = replace(addAfter,  "\\t", "\t");
				addBefore = replace(addBefore, "\\t", "\t");
				addAfter  = replace(addAfter,  "\\r", "\r");
				addBefore = replace(addBefore, "\\r", "\r");

				addBefore = replace(addBefore, "&lt;", "<");
				addBefore = replace(addBefore, "&LT;", "<");
				addBefore = replace(addBefore, "&gt;", ">");
				addBefore = replace(addBefore, "&GT;", ">");
				addAfter  = replace(addAfter,  "&lt;", "<");
				addAfter  = replace(addAfter,  "&LT;", "<");
				addAfter  = replace(addAfter,  "&gt;", ">");
				addAfter  = replace(addAfter,  "&GT;", ">");
				
				lStr = retStr.substring(0,x);
				// Skips the closing brackets plus the spec. For "[x]", y is 2 and rStr starts at
				// 3. For "[[x]]", y is 3 and rStr starts at 5.
				if (y + numBkt + addlen <= retStr.length ()) {
					rStr = retStr.substring (y + numBkt + addlen);
				}
				else {
					rStr = "";
				}
				varStr = retStr.substring(x + numBkt,y);
				
				// A leading "*" gives the value only if one already exists, with no derivation. An
				// empty "[]" makes charAt throw.
				if (varStr.charAt(0) == '*') {
					noDerive = true;
					varStr = varStr.substring(1);
				}
				
				v = KB.FindVar (varStr,true,!NoParseErrors);
				
				String addStr;
				
				if (v == null) {					
					// The padding lets the fixed-length substrings below run on short names
					// without an index error.
					varStr = varStr + "                ";
						
					if (varStr.substring(0,8).equalsIgnoreCase("~SYSPROP")) {
						// In "~SYSPROP_URL name" the name starts at 13, and in "~SYSPROP name" at
						// 9. The URL form turns spaces into %20.
						if (varStr.substring(0,12).equalsIgnoreCase("~SYSPROP_URL")) {
							replaceSpace = true;
							s3 = varStr.substring(13).trim();
						}
						else {
							replaceSpace = false;
							s3 = varStr.substring(9).trim();
						}
						try {
							addStr = System.getProperty (s3);
							if (replaceSpace) { addStr = replace(addStr," ","%20"); }
						} 
						catch (Exception e7) { 
							ShowTrace ("ERROR: process: " + s3 + " - " + e7.toString()); 
							addStr = s3;	
						}
					}
					else if (varStr.substring(0,6).equalsIgnoreCase("~INPUT")) {
						for (i = 1; i < KB.getVars(). length; i ++) {
							if (AskedValues[i].getHasBeenAsked()) {
								// A tab separates entries only when no BEFORE/AFTER wrapper is
								// given.
								if (s.length() > 0 & addAfter.length() == 0 & addBefore.length() == 0) { s = s + "\t"; }
								if (KB.getVars()[i].getVType () == Variable.CONTINUOUS) {
									s = s + addBefore + "[" + KB.getVars()[i].getName() + "] " + AskedValues[i].getStrValue() + addAfter;
								}
								else {	
									s2 = "";
									for (j = 1; j <= KB.getVars()[i].getSLDLNumValues(); j ++) {
										if (AskedValues[i].getSLDLdata(j)) { s2 = s2 + " " + j; }
									}	
									s = s + addBefore + "[" + KB.getVars()[i].getName() + "] " + s2.trim() + addAfter;
								}
							}
						}
						addStr = s;
						// Any name containing "URL" switches on encoding for this substitution.
						if (varStr.toUpperCase().indexOf("URL") > -1) { doURLencode = true; }
					}
					else if (varStr.toUpperCase().startsWith("~DATA")) {
						// ~DATA_CR separates entries with newlines, and all other ~DATA forms use
						// tabs.
						if (varStr.toUpperCase().startsWith("~DATA_CR")) { sepChar = "\n"; }
						if (varStr.toUpperCase().startsWith("~DATA_TEXT")) { useValText = true; }
						
						for (i = 1; i < KB.getVars().length; i ++) {
							if (KB.getVars()[i].HasAValue(true)) {
								if (KB.getVars()[i].getVType () == Variable.CONTINUOUS ||
								    KB.getVars()[i].getVType () == Variable.STATICLIST ||								   
									KB.getVars()[i].getVType () == Variable.DYNAMICLIST) {								
									if (s.length() > 0) { s = s + sepChar; }
									if (KB.getVars()[i].getVType () == Variable.CONTINUOUS) {
										s = s + "[" + KB.getVars()[i].getName() + "] ";
										if (KB.getVars()[i].getCNType() == Variable.NUMERICVAL) {
											Double d = new Double (KB.getVars()[i].getRunCONTNumValue());
											s = s + addBefore + d.toString() + addAfter;
										}											
										else if (KB.getVars()[i].getCNType() == Variable.STRINGVAL) {
											s = s + addBefore + KB.getVars()[i].getRunCONTStringValue() + addAfter;
										}
										else if (KB.getVars()[i].getCNType() == Variable.DATEVAL) {
										    s = s + addBefore + KB.getVars()[i].GetStringValueOfVar(KB.getVars()[i].getName() + ".FORMAT DATE_LONG",false,"","") + addAfter;
										}
									}
									else if (KB.getVars()[i].getVType () == Variable.STATICLIST ||
								    		 KB.getVars()[i].getVType () == Variable.DYNAMICLIST) {
										s2 = "";
										for (j = 1; j <= KB.getVars()[i].getSLDLNumValues(); j ++) {
											if (KB.getVars()[i].getSLValues()[j].isSelected()) {	
												if (KB.getVars()[i].getVType () == Variable.DYNAMICLIST) {
													Long tempL2 = new Long (j);
													// Dynamic lists give value numbers and static lists
													// give short text. The trailing ", " is trimmed, so
													// "a, b, " becomes "a, b".
													s2 = s2 + " " + tempL2.toString() + ", ";
												}
												else {
													s2 = s2 + KB.getVars()[i].getSLValues()[j].getShortText() + ", ";
												}
											}
										}	
										s2 = s2.trim();
										if (s2.endsWith(",")) { s2 = s2.substring(0,s2.length()-1); }
										if (s2.trim().length() > 0) { s = s + addBefore + "[" + KB.getVars()[i].getName() + "] " + s2.trim() + addAfter; }
									}
								}
							} 
						}						
						addStr = s;						
						if (varStr.toUpperCase().indexOf("URL") > -1) { doURLencode = true; }
					}						
					else if (varStr.toUpperCase().startsWith("~NUMCONFOVER")) {
						try {
							// "~NUMCONFOVER 0.5" counts confidence variables whose value is above
							// 0.5. A bad number is reported and leaves addStr as s.
							limit = new Double (varStr.substring(13));
							confCount = 0;
							for (i = 1; i < KB.getVars().length; i ++) {
								if (KB.getVars()[i].HasAValue(true)) {
									if (KB.getVars()[i].getVType () == Variable.CONFIDENCE) {
										if (KB.getVars()[i].CalcConfValue() > limit) {
											confCount = confCount + 1;
										}
									}
								}
							}
							s = s + addBefore + confCount + addAfter;
						}
						catch (Exception e8) {
							ShowTrace("ERROR: NumConfOver syntax error:  " + varStr,true);
						}
						addStr = s;
					}
					else if (varStr.substring(0,11).equalsIgnoreCase("~USER_INPUT")) {
						for (i = 1; i < KB.getVars().length; i ++) {
							if (KB.getVars()[i].HasAValue(true)) {
								if (KB.getVars()[i].getVType() == Variable.CONTINUOUS ||
									KB.getVars()[i].getVType() == Variable.STATICLIST ||
									KB.getVars()[i].getVType() == Variable.DYNAMICLIST) {
									if (KB.getVars()[i].getVType () == Variable.CONTINUOUS) {
										s = s + addBefore + KB.getVars()[i].getPromptToUse() + " ";
										if (KB.getVars()[i].getCNType() == Variable.NUMERICVAL) {
											Double d = new Double (KB.getVars()[i].getRunCONTNumValue());
											s = s + d.toString() + addAfter;
										}
										else if (KB.getVars()[i].getCNType() == Variable.STRINGVAL) {
											s = s + KB.getVars()[i].getRunCONTStringValue() + addAfter;
										}
										else if (KB.getVars()[i].getCNType() == Variable.DATEVAL) {
											s = s + KB.getVars()[i].getRunCONTDateValue().toString() + addAfter;
										}
									}
									else if (KB.getVars()[i].getVType () == Variable.STATICLIST ||
											 KB.getVars()[i].getVType () == Variable.DYNAMICLIST) {
										s2 = "";
										boolean first = true;
										for (j = 1; j <= KB.getVars()[i].getSLDLNumValues(); j ++) {
											if (KB.getVars()[i].getSLValues()[j].isSelected()) {
												if (first) { s2 = s2 + " " + KB.getVars()[i].getValueTextToUse(j); first = false; }
												else       { s2 = s2 + " AND " + KB.getVars()[i].getValueTextToUse(j); }
											}
										}
										s = s + addBefore + KB.getVars()[i].getPromptToUse() + " " + s2.trim() + addAfter;
									}		
								}
							}
						}	 
						addStr = s;
						if (varStr.toUpperCase().indexOf("URL") > -1) { doURLencode = true; }
					}
					else if (varStr.substring(0,13).equalsIgnoreCase("~SORTED_INPUT")) {
						Vector timeList = new Vector(KB.getVars().length);
						Vector dataList = new Vector(KB.getVars().length);
						s = "";						
						
						for (i = 1; i < KB.getVars().length; i ++) {
							if (AskedValues[i].getHasBeenAsked()) {
								if (KB.getVars()[i].getVType() == Variable.CONTINUOUS ||
									KB.getVars()[i].getVType() == Variable.STATICLIST ||
									KB.getVars()[i].getVType() == Variable.DYNAMICLIST) {										
										
									if (KB.getVars()[i].isRunValAsked()) {
											if (KB.getVars()[i].getVType () == Variable.CONTINUOUS) {
												sval = addBefore + KB.getVars()[i].getPromptToUse() + " ";
												if (KB.getVars()[i].getCNType() == Variable.NUMERICVAL) {
													Double d = new Double (KB.getVars()[i].getRunCONTNumValue());
													sval = sval + d.toString() + addAfter;
												}											
												else if (KB.getVars()[i].getCNType() == Variable.STRINGVAL) {
													sval = sval = sval + KB.getVars()[i].getRunCONTStringValue() + addAfter;
												}
												else if (KB.getVars()[i].getCNType() == Variable.DATEVAL) {
													sval = sval = sval + KB.getVars()[i].getRunCONTDateValue().toString() + addAfter;
												}												
											}
											else if (KB.getVars()[i].getVType () == Variable.STATICLIST ||
											    KB.getVars()[i].getVType () == Variable.DYNAMICLIST) {
												s2 = "";
												boolean first = true;
												for (j = 1; j <= KB.getVars()[i].getSLDLNumValues(); j ++) {
													if (KB.getVars()[i].getSLValues()[j].isSelected()) {
														if (first) { s2 = s2 + " " + KB.getVars()[i].getValueTextToUse(j); first = false; }
														else       { s2 = s2 + " AND " + KB.getVars()[i].getValueTextToUse(j); }
													}
												}
												
												sval = addBefore + KB.getVars()[i].getPromptToUse() + " " + s2.trim() + addAfter;
											}
											// Keep the entries ordered by the time each value was set
											int insertPt  = findInsPt(timeList,KB.getVars()[i].getRunTimeStamp().getTime());
											Long tempL = new Long (KB.getVars()[i].getRunTimeStamp().getTime());
											timeList.insertElementAt(tempL.toString(),insertPt);
											dataList.insertElementAt(sval,insertPt);
										}	 
									}
								}
							}
							addStr = "";
							for (i = 0; i < dataList.size(); i ++) {
							    addStr = addStr + (String)dataList.elementAt(i); 
								// Entries are joined by a space only when no wrapper is given.
								if (addBefore == "" & addAfter == "") 
								{ addStr = addStr + " "; }							
							}	
							// Each entry already carries its wrapper, so clearing these stops a
							// second wrapping further down.
							addBefore = "";
							addAfter  = "";
							if (varStr.toUpperCase().indexOf("URL") > -1) { doURLencode = true; }
						}
						else {
							if (!NoParseErrors) { ShowTrace("ERROR: Unknown variable: " + str); }
							return retStr;						
						}
					}
					else if (noDerive) {
						try {
							if (v.isRunValAsked() || v.isUseInitialize() || v.isRunValueAssigned()
									|| varStr.toUpperCase().indexOf(".STATUS") > 0 || (v.getVType() == Variable.DYNAMICLIST && varStr.toUpperCase().indexOf(".MAX") > 0)
									|| (v.getVType() == Variable.COLLECTION && v.getRunCOLnumInList() > 0) || varStr.toUpperCase().indexOf(".PROMPT") > 0 || varStr.toUpperCase().indexOf(".DISPLAY_WITH_RESULTS") > 0 
									|| varStr.toUpperCase().indexOf(".DEF_VALUE") > 0) { addStr = v.GetStringValueOfVar(varStr, false,addBefore,addAfter); }
							else if (!ValidationMode) { addStr = ""; }
							else { addStr = "[" + v.getName() + "] = No Value Assigned"; }
							addBefore = "";
							addAfter  = "";
						}
						catch (Exception e) {addStr = "";}
					}
					else {
						try {
							// A plain name and a "name.property" differ only in the fourth
							// argument.
							if (varStr.indexOf('.') < 0) {
								addStr = v.GetVariableValue (varStr,true,true,true,false,addBefore,addAfter);
							}
							else {						
								addStr = v.GetVariableValue (varStr,true,true,false,false,addBefore,addAfter);
							}
							addBefore = "";
							addAfter  = "";
							// The literal text "null" is treated as no value.
							if (addStr.equals("null")) { addStr = ""; } 
						}
						catch (Exception e) {addStr = "";}
					}

				if (addStr.length() > 0) {
					if (useAltValue == false) {
						addStr = addBefore + addStr + addAfter;
					}							
					else {
						// Numeric values are compared as doubles, so "5" matches "5.0". A
						// non-numeric IS: text throws NumberFormatException out of this method.
						if (v.getVType() == Variable.CONTINUOUS &&
						    v.getCNType() == Variable.NUMERICVAL) {
							Double d  = new Double (addStr);
							Double d2 = new Double (checkStr);
							if      (d.equals(d2)) { addStr = useStr; }
							else    { addStr = ""; }
						}
						else {
							if      (addStr.equalsIgnoreCase(checkStr)) {addStr = useStr; }
							else    { addStr = ""; }							
						}
					}
				}
				if (doURLencode) { 
					// Encoding is applied after wrapping, so BEFORE/AFTER text is encoded too.
					try { addStr = URLEncoder.encode (addStr,"UTF-8"); } 
					catch (Exception e8) {}
				}
				retStr = lStr + addStr + rStr;

				if (numBkt == 2) {
					// The search resumes after the inserted text, so this inner pass never rescans
					// a value it just inserted.
					x = retStr.indexOf ("[[", lStr.length() + addStr.length());
				}
				else{
					x = retStr.indexOf ("[", lStr.length() + addStr.length());
				}
			}
		}
		return retStr;		
	}

	/**
	 * Returns the index of the first stored time greater than v, or the size if there is none. For
	 * [10,20,20,30] and v = 20 it returns 3.
	 */
	private int findInsPt(Vector sl, long v) {
		int i;
		Long l;
		if (sl.size () == 0) { return 0; }
		for (i = 0; i < sl.size(); i ++) {
			l = new Long((String)sl.elementAt(i));
			if (l > v) { return i; } 
		}
		return i;
	}
	
	/**
	 * Splits the file into entries that each start at a line beginning with "[<". Other lines are
	 * trimmed and joined to the current entry with a space. Lines before the first "[<" form their
	 * own entry, with a leading space.
	 */
	public void readResourceFile (String resName) {
		URL fileURL = null;
		ResourceData  = new Vector();
		ResourceCount = 0;
		
		try {
			if (resName.substring(0,5).equalsIgnoreCase("HTTP:")) {
				fileURL = new URL (resName);
			}
			else if (resName.substring(0,5).equalsIgnoreCase("FILE:")) {
				fileURL = new URL (resName);
			}
			else if (resName.trim().charAt(1) == ':') {
				fileURL = new URL ("FILE:/" + resName);
			}
			else {
				// Other names resolve against baseURL.
				fileURL = new URL (baseURL, resName);
			}
		} catch (MalformedURLException e) { }		
		
		InputStream IS;
		InputStreamReader ISR;
		BufferedReader BR;
		String res;
		String sTemp;

		try {
     		// A malformed name leaves fileURL null. The open then fails, and the catch below
     		// reports it and clears KBResource.
     		IS = fileURL.openStream();
     		if (ReadEncoding.equalsIgnoreCase("")) {
             	ISR = new InputStreamReader (fileURL.openStream());
     		}
     		else {
     			ISR = new InputStreamReader (fileURL.openStream(),ReadEncoding);
     		}
			BR  = new BufferedReader (ISR);		
			res = "";
		} catch (Exception e2) { 
			ShowTrace ("ERROR:  Could not open resource file: " + resName); 
			KBResource = ""; 
			return; 
		}

		try {
			sTemp = BR.readLine ();			
			while (sTemp != null) {
				if (sTemp.trim ().startsWith ("[<")) {
					if (res != "") {						
						ResourceData.addElement(res);
						ResourceCount ++;
					}
					res = sTemp.trim ();
				}
				else {
					res = res + " " + sTemp.trim ();
				}				
				sTemp = BR.readLine ();
			}

			if (res != "") {
				ResourceData.addElement(res);
				ResourceCount ++;
			}
			BR.close();
			ISR.close();
			IS.close();
		}
		catch (Exception e3) {
			ShowTrace ("ERROR:  Error reading resource file: " + resName,true);
			KBResource = "";
			return;
		}
	}

	/**
	 * Replaces every c with rep. The scan restarts at the start each time, so rep must not contain
	 * c.
	 */
	private String changeChar (String s, char c, String rep) {
		String ret = s;
		int x = ret.indexOf (c);
		while (x > -1) {
			String leftStr = ret.substring (0,x);
			String rightStr = ret.substring (x+1);
			ret = leftStr + rep + rightStr;
			x = ret.indexOf (c);
		}
		return ret;
	}
}
