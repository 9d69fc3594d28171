/*
 * Represents one node of a block's rule tree and carries out its part of a run. DoCmdNode matches
 * command text against keywords and either sets flags on the shared runtime object or hands off to
 * a Do...Cmd handler. FireNode tests the IF nodes above a node through QuickCheck and FullTest,
 * then applies the run of THEN and action nodes with AssignTHENBlock and AssignTHEN. Nodes refer
 * to each other by integer slots in their block's getRN() array, and -1 ends a parent or ndNext
 * chain. The multi-step commands keep their work list and position in list, numInList and status,
 * so a call cut short, for example by exitHit, leaves that progress in the node; ClearNode and
 * copyState reset or transfer it. doAddFile and its marker-scanning helpers fill a collection
 * variable from a file or URL.
 */
package Garvezo;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

/**
 * assocCLRuntime is the package's own Runtime class, not java.lang.Runtime, which DoEXTERNCmd
 * names in full. Every loop in this class that scans KB.getBlk() or KB.getVars() starts at slot 1
 * and leaves slot 0 out.
 */
public class RunNode implements java.io.Serializable {

   /**
    * Builds a detached node with state NODEUNKNOWN and status -1, the value every step command
    * reads as not started. blockNum and index are not set here and keep their default 0, so they
    * must be set before anything indexes KB.getBlk()[blockNum].
    */
   public RunNode(Runtime CLR) {
      assocCLRuntime = CLR;
      key = null;
      lastSibling = 0;
      ndNext = 0;
      parent = 0;
      child = 0;
      tag = null;
      text = null;
      state = NODEUNKNOWN;
      status = -1;
      list = null;
      nodeList = null;
      numInList = 0;
      image = 0;
   }

   // Define constants

   static int NODETRUE = 1;
   /**
    * NODETRUE above and these three are the values kept in state. QuickCheck returns NODETRUE,
    * NODEFALSE or NODEFIRED at once, without testing again; NODEFIRED marks a node whose THEN or
    * action work has already run.
    */
   static int NODEFALSE = 2;
   static int NODEUNKNOWN = 3;
   static int NODEFIRED = 4;


   void readObject(java.io.ObjectInputStream ois)
           throws ClassNotFoundException, java.io.IOException
   {
      ois.defaultReadObject();
   }
  
   void writeObject(java.io.ObjectOutputStream oos)
           throws java.io.IOException
   {
     oos.defaultWriteObject();
   }

   // Methods

   public void setKey(String newKey) {
      key = newKey;
   }

   public String getKey() {
      return key;
   }

   /**
    * Parses the text with Long, so non-numeric text throws NumberFormatException. intValue keeps
    * only the low 32 bits of a value outside int range; "42" gives 42.
    */
   public void setImage(String newImage) {
      Long l = new Long(newImage);
      image = l.intValue();
   }

   public int getImage() {
      return image;
   }


   public void setLastSibling(int newLastSibling) {
      lastSibling = newLastSibling;
   }

   public int getLastSibling() {
      return lastSibling;
   }

   public void setNdNext(int newNdNext) {
      ndNext = newNdNext;
   }

   public int getNdNext() {
      return ndNext;
   }

   public void setParent(int newParent) {
      parent = newParent;
   }

   public int getParent() {
      return parent;
   }

   public void setChild(int newChild) {
      child = newChild;
   }

   public int getChild() {
      return child;
   }

   public void setTag(String newTag) {
      tag = newTag;
   }

   public String getTag() {
      return tag;
   }

   public void setText(String newText) {
      text = newText;
   }

   public String getText() {
      return text;
   }

   public void setState(int newState) {
      state = newState;
   }

   public int getState() {
      return state;
   }

   public void setStatus(int newStatus) {
      status = newStatus;
   }

   public int getStatus() {
      return status;
   }

   public void setIndex(int newIndex) {
      index = newIndex;
   }

   public int getIndex() {
      return index;
   }

   public void setNumInList(int newNumInList) {
      numInList = newNumInList;
   }

   public int getNumInList() {
      return numInList;
   }

   public void setList(String[] newList) {
      list = newList;
   }

   public String[] getList() {
      return list;
   }

   public void setBlockNum(int newBlockNum) {
      blockNum = newBlockNum;
   }

   public int getBlockNum() {
      return blockNum;
   }




   static int EXITBLOCK = 1;
   static int NEXTCMD = 2;
   static int ENTERSUB = 3;


   public String getTraceText() {
      return text;
   }


// execute commands (if nodes)
   public int DoCmdNode() {

      // Set from the raw node text below and passed on only to DoSETCmd.
      boolean addExact = false;
      // Used only by the CUSTOM( branch.
      Expr exp2 = new Expr(assocCLRuntime);

      // While an undo is in progress no command runs, and NEXTCMD is reported.
      if (assocCLRuntime.doUndo) return NEXTCMD;

      char c;

      // The 45 trailing spaces let the fixed-width keyword tests below, up to substring(0, 25),
      // run on short text like "STOP" without StringIndexOutOfBoundsException. Those tests read s
      // after ParseStr, so they rely on that result keeping the padding.
      String s = getText().trim() + "                                             ";
      // The first key character picks the path: 'I' and 'W' evaluate s as a condition, 'F' runs
      // one FOR step, and any other character falls through to the keyword tests.
      c = getKey().charAt(0);

      // Metablock parameters in braces are filled in only for a node that belongs to a block
      // (number above 0) and whose text contains a '{'.
      boolean doMetaBlk = (getBlockNum() > 0);
      doMetaBlk = doMetaBlk & s.indexOf("{") > -1;
      if (doMetaBlk) {
         Block b = assocCLRuntime.KB.getBlk()[getBlockNum()];
         s = b.ReplaceMetaBlockParm(s);
      }
      // Because of the padding, only text that is blank apart from those spaces returns here.
      if (s.trim().length() == 0) return NEXTCMD;

      // Checked on the text before ParseStr, ignoring case, because parsing may replace these
      // markers. A hit makes the SET branch pass addExact as true.
      if (s.toUpperCase().indexOf("[[~INPUT") > -1 ||
              s.toUpperCase().indexOf("[[~DATA") > -1)
         addExact = true;

      s = assocCLRuntime.ParseStr(s, false, 2, true);

      assocCLRuntime.ShowTrace("     Executing command:  " + s, true);
      int retVal;


      // A W node also counts a pass in valCount, which VALIDATION_COUNT prints less one. A failed
      // evaluation is traced and treated as not true.
      if (c == 'I' || c == 'W') {
         if (c == 'W') assocCLRuntime.valCount++;

         Expr exp = new Expr(assocCLRuntime);
         exp.setStr(s, null);
         try {
            exp.Evaluate(true, false, true, false);
         } catch (Exception e) {
            assocCLRuntime.ShowTrace(e.toString(), true);
            return NEXTCMD;
         }

         if (exp.isBValue())
            retVal = ENTERSUB;
         else
            retVal = NEXTCMD;
      }
      else if (c == 'F') {
         retVal = DoFORCmd(s);
      }

      else if (s.substring(0, 3).equalsIgnoreCase("SET")) {
         // From here each branch tests a keyword prefix in order, and the first match wins. Any
         // text starting with SET lands here, READ_KB is tried before READ, ALLOW_HOW before
         // ALLOW, and DISPLAYREPORT before DISPLAY; reordering the branches changes which handler
         // runs.
         DoSETCmd(s, addExact);
         retVal = NEXTCMD;
      }

      else if (s.substring(0, 7).equalsIgnoreCase("CUSTOM(")) {
         // The second Evaluate flag is true only in this call. Errors are traced, and the command
         // still reports NEXTCMD.
         exp2.setStr(s, null);
         try {
            exp2.Evaluate(true, true, true, false);
         } catch (Exception e) {
            assocCLRuntime.ShowTrace(e.toString(), true);
         }
         retVal = NEXTCMD;
      }

      else if (s.substring(0, 9).equalsIgnoreCase("RESOURCE=")) {
         // The name is stored first, then used to read the resource file.
         assocCLRuntime.KBResource = s.substring(9).trim();
         assocCLRuntime.readResourceFile(assocCLRuntime.KBResource);
         retVal = NEXTCMD;
      }

      else if (s.substring(0, 7).equalsIgnoreCase("ENCODE=")) {
         assocCLRuntime.ReadEncoding = s.substring(7).trim();
         retVal = NEXTCMD;
      }

      else if (s.substring(0,8).equalsIgnoreCase("URLMODE=")) {
         // Non-numeric text throws NumberFormatException, which is not caught here and leaves
         // DoCmdNode.
         Long tempLong = new Long(s.substring(8).trim());
         assocCLRuntime.URLMode = tempLong.intValue();
         retVal = NEXTCMD;
      }
      else if (s.substring(0, 5).equalsIgnoreCase("ECHO ")) {
         System.out.print(s.substring(5) + "\n");
         retVal = NEXTCMD;
      }
      else if (s.substring(0,18).equalsIgnoreCase("CMD_BLK_MUST_RESET")) {
         assocCLRuntime.run_cmd_blk_without_reset = false;
         retVal = NEXTCMD;
      }
      else if (s.substring(0,20).equalsIgnoreCase("Quote_External_Calls")) {
         assocCLRuntime.quoteExternalCalls = true;
         retVal = NEXTCMD;
      }
      else if (s.substring(0, 16).equalsIgnoreCase("VALIDATION_COUNT")) {
         // The message shows valCount less one. After three W nodes, "VALIDATION_COUNT 10" prints
         // "Validation Run: 2 / 10".
         System.out.print("Validation Run: " + (assocCLRuntime.valCount - 1) + " / " + s.substring(16).trim() + "\n");
         assocCLRuntime.ValidationMode = true;
         retVal = NEXTCMD;
      }
      else if (s.substring(0, 22).equalsIgnoreCase("REVERSE_MB_PARSE_ORDER")) {
         System.out.print("Reverse Metablock Parse Order Selected\n");
         assocCLRuntime.reverseParseOrder = true;
         retVal = NEXTCMD;
      }
      else if (s.substring(0, 7).equalsIgnoreCase("READ_KB")) {
         try {
            // A read failure is only traced; the restart call below runs either way.
            assocCLRuntime.KB.readKB(s.substring(7).trim());
         } catch (Exception e) {
            assocCLRuntime.ShowTrace("ERROR: Could not read KB file " + s.substring(8).trim() + " : " + e.toString());
         }
         assocCLRuntime.btnRestart_actionPerformed(null);
         retVal = NEXTCMD;
      }
      else if (s.substring(0, 6).equalsIgnoreCase("DERIVE")) {
        DoDERIVECmd(s);
        retVal = NEXTCMD;
      }

      else if (s.substring(0, 9).equalsIgnoreCase("ALLOW_HOW")) {
         assocCLRuntime.allowHow = true;
         retVal = NEXTCMD;
      }

      else if (s.substring(0,8).equalsIgnoreCase("COMMENT:")) {
         retVal = NEXTCMD;
      }

      else if (s.toUpperCase().startsWith("GARVEZO_DB ")) {
         // DoingDBCommand is true only while doCGIcmd runs. The request is "CGI POST " plus
         // appletDBcall plus the text after the first ten characters, trimmed, so it goes through
         // the same path as a CGI command.
         assocCLRuntime.DoingDBCommand = true;
         assocCLRuntime.ShowTrace("Processing GARVEZO_DB Command: " + assocCLRuntime.appletDBcall.trim() + s.substring(10).trim());
         String tempStr = "CGI POST " + assocCLRuntime.appletDBcall.trim() + s.substring(10).trim();
         assocCLRuntime.doCGIcmd(tempStr, false);
         assocCLRuntime.DoingDBCommand = false;
         retVal = NEXTCMD;
      }

      else if (s.substring(0,11).equalsIgnoreCase("DO_CMD_LINE")) {
         // Runs cmdLineArgs from slot 1 up to the first null, each as a separate node with key
         // "0000", so each goes through the keyword tests; single quotes become double quotes
         // first. Running past the array end throws, and the empty catch ends the loop there, as
         // it does for any failing argument.
         int i = 1;
         try {
            while (assocCLRuntime.cmdLineArgs[i] != null) {
               RunNode rn = new RunNode(assocCLRuntime);
               rn.setText(assocCLRuntime.cmdLineArgs[i].replace('\'','"'));
               rn.setKey("0000");
               rn.DoCmdNode();
               i++;
            }
         }
         catch (Exception e) {}
         retVal = NEXTCMD;
      }

      

      else if (s.substring(0, 3).equalsIgnoreCase("ASK")) {
        DoASKCmd(s);
        retVal = NEXTCMD;
      }


      else if (s.substring(0, 7).equalsIgnoreCase("FORWARD")) {
        DoFORWARDCmd(s);
        retVal = NEXTCMD;
      }

      else if (s.substring(0, 4).equalsIgnoreCase("EXEC")) {
        DoEXECCmd(s);
        retVal = NEXTCMD;
      }

      else if (s.substring(0, 5).equalsIgnoreCase("RESET")) {
         // The node is marked fired before the reset. AssignTHEN does not re-mark a node whose
         // text starts with "RESET ", so whatever state DoRESETCmd leaves is kept.
         setState(NODEFIRED);
         DoRESETCmd(s);
         retVal = NEXTCMD;
      }

      else if (s.substring(0, 6).equalsIgnoreCase("EXTERN")) {
        DoEXTERNCmd(s);
        retVal = NEXTCMD;
      }

      else if (s.substring(0,19).equalsIgnoreCase("AfterAskWithDefault")) {
         assocCLRuntime.AfterAskWithDefault = true;
         retVal = NEXTCMD;
      }

      else if (s.toUpperCase().startsWith("SEND_VAR_DATA_IN_XML")) {
         retVal = NEXTCMD;
      }

      else if (s.substring(0,19).equalsIgnoreCase("Reverse_OK_and_Back")) {
	 assocCLRuntime.reverseOKAndBack = true;
         retVal = NEXTCMD;
      }

      else if (s.substring(0,15).equalsIgnoreCase("Validation Mode")) {
	 assocCLRuntime.ValidationMode = true;
         retVal = NEXTCMD;
      }

      else if (s.toUpperCase().startsWith("REPORT_NO_DATA")) {
	 // Sets the same AfterAskWithDefault flag as the AfterAskWithDefault command.
	 assocCLRuntime.AfterAskWithDefault = true;
         retVal = NEXTCMD;
      }

      else if (s.substring(0,15).equalsIgnoreCase("No_Parse_Errors")) {
         assocCLRuntime.NoParseErrors = true;
         retVal = NEXTCMD;
      }

      else if (s.substring(0,25).equalsIgnoreCase("Alt_Report_Display_Format")) {
         assocCLRuntime.altRptDisplayFormat = true;
	 assocCLRuntime.ShowTrace("Alternate Display Report Format selected");
         retVal = NEXTCMD;
      }

      else if (s.substring(0,17).equalsIgnoreCase("No_Resource_Check")) {
         assocCLRuntime.NoResourceCheck = true;
         retVal = NEXTCMD;
      }

      else if (s.substring(0,3).equalsIgnoreCase("CGI")) {
	assocCLRuntime.doCGIcmd(s, false);
	retVal = NEXTCMD;
      }

      else if (s.substring(0,15).equalsIgnoreCase("NO_GARVEZO_LINK")) {
	assocCLRuntime.addGarvezoLink = false;
	retVal = NEXTCMD;
      }

      else if (s.substring(0,16).equalsIgnoreCase("USE_EXT_BROWSER=")) {
	 assocCLRuntime.ExtBrowserProgram = s.substring(16).trim();
         retVal = NEXTCMD;
      }

      else if (s.substring(0,6).equalsIgnoreCase("EMAIL_")) {
	 // Only traced here; no mail is sent.
	 assocCLRuntime.ShowTrace("ERROR:  EMAIL Commands are not supported in the GARVEZO Applet Runtime.  The GARVEZO Servlet Runtime will be required.");
         retVal = NEXTCMD;
      }

      else if (s.substring(0,10).equalsIgnoreCase("SAVEREPORT")) {
	 assocCLRuntime.DoSaveReportCmd(s);
         retVal = NEXTCMD;
      }

      else if (s.substring(0,13).equalsIgnoreCase("DISPLAYREPORT")) {
	 assocCLRuntime.DoDisplayReportCmd(s);
         retVal = NEXTCMD;
      }

      else if (s.substring(0,12).equalsIgnoreCase("DELETEREPORT")) {
	 assocCLRuntime.DoDeleteReportCmd(s);
         retVal = NEXTCMD;
      }

      else if (s.substring(0,22).equalsIgnoreCase("allowTabsInCollections") ||
               s.substring(0,25).equalsIgnoreCase("ALLOW_TABS_IN_COLLECTIONS")) {
         // Only a value after '=' equal to TRUE, in any case, turns the option on, and any other
         // value turns it off. Text without '=' leaves the option as it was.
         int x = s.indexOf("=");
         if (x > 0) {
            s = s.substring(x+1).trim();
            if (s.equalsIgnoreCase("TRUE"))
               assocCLRuntime.allowTabsInCollections = true;
            else
               assocCLRuntime.allowTabsInCollections = false;
         }
         retVal = NEXTCMD;
      }

      else if (s.substring(0, 7).equalsIgnoreCase("RESULTS")) {
        DoRESULTSCmd(s);
        retVal = NEXTCMD;
      }

      else if (s.substring(0, 7).equalsIgnoreCase("DISPLAY")) {
        // DISPLAY takes the same path as RESULTS.
        DoRESULTSCmd(s);
        retVal = NEXTCMD;
      }

      else if (s.substring(0, 6).equalsIgnoreCase("TRACE ")) {
         // TRACE is ignored unless allowTraceCmd is set.
         if (assocCLRuntime.allowTraceCmd) {
            assocCLRuntime.ShowTrace("    ", true);
            DoRESULTSCmd(s);
         }
        retVal = NEXTCMD;
      }

      else if (s.substring(0, 5).equalsIgnoreCase("ALLOW")) {
        DoALLOWorEXCLUDECmd(s);
        retVal = NEXTCMD;
      }

      else if (s.substring(0, 7).equalsIgnoreCase("EXCLUDE")) {
        DoALLOWorEXCLUDECmd(s);
        retVal = NEXTCMD;
      }

      else if (s.substring(0, 5).equalsIgnoreCase("TITLE")) {
        assocCLRuntime.DoTITLECmd(s);
        retVal = NEXTCMD;
      }

      else if (s.substring(0, 5).equalsIgnoreCase("SLEEP")) {
        DoSleepCmd(s);
        retVal = NEXTCMD;
      }

      else if (s.substring(0, 7).equalsIgnoreCase("BACK=ON")) {
        assocCLRuntime.defaultAddBack = true;
        retVal = NEXTCMD;
      }

      else if (s.substring(0, 8).equalsIgnoreCase("BACK=OFF")) {
        assocCLRuntime.defaultAddBack = false;
        retVal = NEXTCMD;
      }

      else if (s.substring(0,15).equalsIgnoreCase("BUTTONS=OneLine")) {
       		   assocCLRuntime.btnInOneLine = true; 
		   retVal = NEXTCMD; 
      } 

      else if (s.substring(0, 9).equalsIgnoreCase("TEMP_DIR=")) {
        assocCLRuntime.SATempDir = s.substring(9).trim();
        retVal = NEXTCMD;
      }
		 
      else if (s.substring(0,16).equalsIgnoreCase("HYPERTEXT_COLOR=")) {
         String colorStr = s.substring(16).trim();
         assocCLRuntime.hypertext_color = assocCLRuntime.MakeJavaColor(colorStr);
         retVal = NEXTCMD;
      }
		  
      else if (s.substring(0,19).equalsIgnoreCase("HYPERTEXT_BG_COLOR=")) {
         String colorStr = s.substring(19).trim();
         assocCLRuntime.hypertext_bg_color = assocCLRuntime.MakeJavaColor(colorStr);
         retVal = NEXTCMD;
      }

      else if (s.substring(0, 8).equalsIgnoreCase("USE_PERL")) {
         assocCLRuntime.UsePERL = true;
         retVal = NEXTCMD;
      }

      else if (s.substring(0,14).equalsIgnoreCase("SPECIAL_BUTTON")) {
         String tempStr = s.substring(14).trim();
         if (tempStr.equalsIgnoreCase("_OFF")) {
            assocCLRuntime.addSpecialAction = false;
         }
         else {
            // The split is accepted only when it has exactly five pieces. Pieces 1 and 3 become
            // the label and the command block name, with leftover quote characters blanked and
            // trimmed. Any other count is traced as an error and leaves the settings unchanged.
            String[] sp = assocCLRuntime.split(tempStr,"\"");
            if (sp.length == 5) {
               assocCLRuntime.addSpecialAction = true;
               assocCLRuntime.SpecialActionLabel = sp[1].replace('"',' ').trim();
               assocCLRuntime.SpecialActionCmdBlock = sp[3].replace('"',' ').trim();
            }
            else
               assocCLRuntime.ShowTrace("Error in Special_Button command: " + s);
         }
         retVal = NEXTCMD;
      }

      else if (s.substring(0,17).equalsIgnoreCase("DO_NOT_LOOK_AHEAD")) {
         assocCLRuntime.doLookAhead = false;
         retVal = NEXTCMD;
      }

      else if (s.substring(0, 9).equalsIgnoreCase("DONE_SCR=")) {
        assocCLRuntime.SystemDoneScr = s.substring(9).trim();
        retVal = NEXTCMD;
      }

      else if (s.substring(0, 11).equalsIgnoreCase("EMPTY_CELL=")) {
        assocCLRuntime.EmptyCellValue = s.substring(11).trim();
        // The value is trimmed and then stripped of its quotes by dropQuote.
        assocCLRuntime.EmptyCellValue = assocCLRuntime.dropQuote(assocCLRuntime.EmptyCellValue);
        retVal = NEXTCMD;
      }

      else if (s.substring(0, 8).equalsIgnoreCase("TEMPDIR=")) {
        assocCLRuntime.SATempDir = s.substring(8).trim();
        retVal = NEXTCMD;
      }
		  
      else if (s.toUpperCase().startsWith("QUIT_MB")) {
        assocCLRuntime.Quit_MB = true;
        retVal = NEXTCMD;
      }
		  
      else if (s.substring(0, 6).equalsIgnoreCase("RETURN")) {
        // RETURN sets returnHit. DoFORWARDCmd and DoEXECCmd clear it after each block they run, so
        // it ends only the current block.
        assocCLRuntime.returnHit = true;
        retVal = EXITBLOCK;
      }

      else if (s.substring(0, 4).equalsIgnoreCase("EXIT")) {
	 // A standalone run ends the whole process here with status 1. Otherwise exitHit stops the
	 // loops in the DERIVE, FORWARD and EXEC handlers and in AssignTHENBlock.
	 if (assocCLRuntime.isStandalone) System.exit(1);
         assocCLRuntime.exitHit = true;
         retVal = EXITBLOCK;
      }
		  
      else if (s.substring(0, 4).equalsIgnoreCase("STOP")) {
        // STOP sets both flags but, unlike EXIT, returns NEXTCMD and never ends the process.
        assocCLRuntime.stopHit = true;
        assocCLRuntime.exitHit = true;
        retVal = NEXTCMD;
      }
	
      else if (s.substring(0, 5).equalsIgnoreCase("WRITE")) {
	 // The marker test reads the raw node text, because s has already been through ParseStr.
	 if (getText().toUpperCase().indexOf("[~INPUT]") > -1 ||
	     getText().toUpperCase().indexOf("[~DATA]") > -1)
            assocCLRuntime.WriteVar(s, true);
	 else
            assocCLRuntime.WriteVar(s,false);
         retVal = NEXTCMD;
      }
 	 
      else if (s.substring(0, 4).equalsIgnoreCase("READ")) {
        assocCLRuntime.ReadData(s, 0, null, true);
	retVal = NEXTCMD;
      }

      else if (s.substring(0, 5).equalsIgnoreCase("CLOSE")) {
	 s = assocCLRuntime.dropQuote(s.substring(5).trim());
	 assocCLRuntime.ShowTrace("Closing file "+s);
	 assocCLRuntime.KB.closeDataSource(s);
         retVal = NEXTCMD;
      }

      else // if nothing else, then ignore command
         retVal = NEXTCMD;
      // A blank trace line closes each command's output; the early returns above skip it.
      assocCLRuntime.ShowTrace("         ", true);
      return retVal;
   }

   /**
    * Evaluates the text after SLEEP and, if it evaluated, pauses the calling thread for that many
    * milliseconds, so "SLEEP 250" waits 250 ms. An evaluation error is traced and nothing waits. A
    * negative value makes Thread.sleep throw IllegalArgumentException, which is not caught here.
    */
   private void DoSleepCmd(String s) {
       String cmd;
       Expr evalExpr = new Expr(assocCLRuntime);

       assocCLRuntime.ShowTrace("SLEEP command: " +s);
       cmd = s.substring(5).trim();
       evalExpr.setStr(cmd, null);
       try {
          evalExpr.Evaluate(true, false, true, false);
       }
       catch (Exception e) {
          assocCLRuntime.ShowTrace(e.toString()+" : "+s, true);
          return;
       }
       if (evalExpr.isEvaluated()) {
          try {
             // When interrupted, Thread.sleep clears the thread's interrupted status before
             // throwing, so only the trace records it.
             Thread.sleep(evalExpr.getIValue());
          }
          catch (InterruptedException e) { assocCLRuntime.ShowTrace("Sleep error", true); }
       }
       
   }

   /**
    * Parses "SET [name] = value": "SET [X] = 5" gives "X" and "5". The assignment goes through
    * KB.AssignVar, and the variable found by that name then gets a note through AddToSetByBlocks.
    * state is NODEUNKNOWN while working and becomes NODEFIRED only after the assignment, so a
    * syntax error leaves it NODEUNKNOWN.
    */
   private void DoSETCmd(String s, boolean addExact) {
      String varStr, valStr;
      Variable v = new Variable(assocCLRuntime);
      int varStart, varEnd;

      assocCLRuntime.ShowTrace("SET command: " + s);
      state = NODEUNKNOWN;

      // parse  "SET [<variable-Name>] = <value>" command

      varStart = s.indexOf('[');
      // A missing '[' or ']' gives -1 and ends with the syntax trace. The value after ']' may
      // start with '=', which is dropped.
      if (varStart <1) {
         assocCLRuntime.ShowTrace("Illegal Syntax: " + s);
         return;
      }
      varEnd = s.indexOf(']');
      if (varEnd < 1) {
         assocCLRuntime.ShowTrace("Illegal Syntax: " + s);
         return;
      }
      varStr = s.substring(varStart + 1, varEnd).trim();
      valStr = s.substring(varEnd + 1).trim();
      if (valStr.startsWith("="))
         valStr = valStr.substring(1).trim();
      assocCLRuntime.KB.AssignVar(varStr, valStr,true, addExact, 0);
      v = assocCLRuntime.KB.FindVar(varStr,true,true);
      if (v != null)
         v.AddToSetByBlocks("SET command assigned: " + valStr);
      state = NODEFIRED;
   }

   private void DoDatabaseCmd(String s) {

   }


//*****************************************************************************************
// Derive command
   private void DoDERIVECmd(String s) {
      // On a first call the list of variable names is built from the command, and each name is
      // then derived in turn through GetVariableValue. The state field doubles as the position in
      // list during the loop and is set to NODEFIRED once every entry has been tried.
      String[] tempList;
      String varStr, cmdPart;
      int i, eqPt, numInTemp;
      int j;
      Variable v = new Variable(assocCLRuntime);
      numInTemp = 0;

      assocCLRuntime.ShowTrace("DERIVE command: " + s);
      state = NODEUNKNOWN;

      // The list is rebuilt when status is -1 or no list exists yet; this method never changes
      // status itself.
      if (status == -1 || list == null) {
         // Sized one more than the variable table, so every matching name fits.
         tempList = new String[assocCLRuntime.KB.getVars().length+1];
         cmdPart = s.substring(6).trim();
         // "DERIVE [X]" keeps just the name between the brackets. CONF and COLL collect variables
         // whose type matches this class's own CONFIDENCE and COLLECTION codes, RESULT collects
         // those shown with results, and VARMASK keeps names that fit the mask.
         if (cmdPart.charAt(0) == '[') {
            varStr = cmdPart.substring(1);
            i = varStr.indexOf(']');
            varStr = varStr.substring(0, i).trim();
            tempList[numInTemp++] = varStr;
         }

         else if (cmdPart.substring(0, 4).equalsIgnoreCase("CONF")) {
            for (i = 1; i <  assocCLRuntime.KB.getVars().length; i++)
               if (assocCLRuntime.KB.getVars()[i].getVType() == CONFIDENCE)
                  tempList[numInTemp++] = assocCLRuntime.KB.getVars()[i].getName();
         }

         else if (cmdPart.substring(0, 4).equalsIgnoreCase("COLL")) {
            for (i = 1; i <  assocCLRuntime.KB.getVars().length; i++)
               if (assocCLRuntime.KB.getVars()[i].getVType() == COLLECTION)
                  tempList[numInTemp++] = assocCLRuntime.KB.getVars()[i].getName();
         }

         else if (cmdPart.substring(0, 6).equalsIgnoreCase("RESULT")) {
            for (i = 1; i <  assocCLRuntime.KB.getVars().length; i++)
               if (assocCLRuntime.KB.getVars()[i].isDisplayWithResults())
                  tempList[numInTemp++] = assocCLRuntime.KB.getVars()[i].getName();
         }

         else if (cmdPart.substring(0, 7).equalsIgnoreCase("VARMASK")) {
	    eqPt = cmdPart.indexOf('=');
	    if (eqPt > 1) {
	       String maskStr = assocCLRuntime.dropQuote(cmdPart.substring(eqPt+1).trim());

	       for (i=1; i < assocCLRuntime.KB.getVars().length; i++) {
	          if (assocCLRuntime.KB.getVars()[i].FitsMask(maskStr))
		     tempList[numInTemp++] = assocCLRuntime.KB.getVars()[i].getName();
	       }
	    }
         }
	 
         else {
	    assocCLRuntime.ShowTrace("Illegal Syntax: " + s);
	    return;
	 }

	 // Copies the used part of tempList into a list of exactly that length and starts the position
	 // at 0.
	 list = new String[numInTemp];
	 for (i = 0; i < numInTemp; i++)
	    list[i] = tempList[i];

	 state = 0;
      }

      if (assocCLRuntime.DoTrace) {
	 assocCLRuntime.ShowTrace("DERIVE command testing variables:");
	 for (i=state; i<list.length; i++)
	    assocCLRuntime.ShowTrace("     "+list[i]);
      }

      // Before each derive, traceGoalList names the variables still to come: with list A, B, C at
      // position 1 it reads "[B] [C] ". exitHit or doUndo ends the loop early and leaves state at
      // the last position stored.
      for (i=state; i< list.length; i++) {
         assocCLRuntime.traceGoalList = "";
         for (j=i; j< list.length; j++) { 
            v = assocCLRuntime.KB.FindVar(list[j], true, true);
            if (v != null)
               assocCLRuntime.traceGoalList = assocCLRuntime.traceGoalList + "[" + v.getName() + "] ";
         }
         if (assocCLRuntime.exitHit) return;

         if (assocCLRuntime.doUndo) return;
         v = assocCLRuntime.KB.FindVar(list[i],true, true);
	 if (v != null) {
            v.GetVariableValue(list[i], true, true, false, false, "", "");
	 }
         state = i;
      }
      state = NODEFIRED;
   }

// ---------------------------------------------------------
   private void DoASKCmd(String s) {
      // Asks for each listed variable in turn. The list holds names in brackets, taken from "ASK
      // [X]" or matched by a VARMASK. status is the next position, and -1 means not started.
      Variable v;
      String cmd;
      String maskStr;
      int x;

      assocCLRuntime.ShowTrace("ASK command: " + s, true);
      if (status == -1 || list == null) {
         list = new String[assocCLRuntime.KB.getVars().length+1];
         numInList = 0;
         cmd = s.substring(3).trim();
         if (cmd.charAt(0) == '[')
            list[numInList++] = cmd;
         else if (cmd.substring(0, 7).equalsIgnoreCase("VARMASK")) {
            x = cmd.indexOf('=');         
            if (x > 0) {
               maskStr = cmd.substring(x+1).trim();
               // Assumes the mask has one quote character at each end and drops those two
               // characters.
               maskStr = maskStr.substring(1,maskStr.length() - 1); // drop quotes
               for (int i = 1; i <= assocCLRuntime.KB.getVars().length-1; i++) {
                  StrLike likeTest = new StrLike();
                  likeTest.setStr(maskStr, "["+assocCLRuntime.KB.getVars()[i].getName()+"]");
                  if (likeTest.isLike())
                     list[numInList++] = "["+assocCLRuntime.KB.getVars()[i].getName()+"]";
               }
            }
            else
               assocCLRuntime.ShowTrace("ERROR:  Syntax error in VARMASK -  '=' not found. ");
          }
         else
            assocCLRuntime.ShowTrace("ERROR:  Syntax error - " + s);
         // status becomes 0 even after a syntax error; the list is then empty and the loop below
         // does nothing.
         status = 0;
      }

      // get the value for each step 


      for (int i = getStatus(); i < getNumInList(); i++) {
         v = assocCLRuntime.KB.FindVar(list[i],true, true);
         if (v != null) {
              // With the asked flag cleared first, the wait below ends only once something sets it
              // again, the thread is interrupted, or an undo starts.
              v.setRunValAsked(false);
              v.setRunFinalValue(false);
              v.GetVariableValue(list[i], false, true, false, true, "", "");

           	  // loop until value asked and updated

	      if (assocCLRuntime.EmulateServlet) return;

	      // In servlet emulation the method returns just above without waiting or advancing
	      // status, so a later call asks the same variable again. Otherwise this polls every 100
	      // ms.
	      while (!v.isRunValAsked() && !assocCLRuntime.runningKBThread.isInterrupted()
                     && !assocCLRuntime.doUndo) {
	         try {
	           Thread.sleep(100);
                }
                catch (InterruptedException e) {}
	      }
         }
         else
            assocCLRuntime.ShowTrace("ERROR:  Unknown variable: " + list[i]);
         status++;
      }
      // Back to -1 once all are done, so the next call rebuilds the list.
      status = -1;
   }

// ---------------------------------------------------------
   private void DoFORWARDCmd(String s) {
      // Runs logic blocks forward: ALL of them, those matching a BLOCKMASK, or one BLOCK= name. A
      // trailing ALLOW_DERIVE is cut off and makes each RunBlkForward call allow deriving.
      Block b;
      String cmd;
      String maskStr;
      int x,i;
      boolean derive = false;


      i = s.toUpperCase().indexOf("ALLOW_DERIVE");
      if (i > 0) {
        s = s.substring(0,i).trim();
        derive = true;
      }

      assocCLRuntime.ShowTrace("FORWARD command: " + s);

      b = assocCLRuntime.KB.getBlk()[blockNum];
      // The list is rebuilt when no run is in progress, or when the status of this node's own
      // block is at or below this node's status.
      if (status == -1 || b.getStatus() <= status) {
         list = new String[assocCLRuntime.KB.getBlk().length+1];
         numInList = 0;
         cmd = s.substring(7).trim();
         if (cmd.substring(0, 3).equalsIgnoreCase("ALL")) {
            for (i = 1; i <=assocCLRuntime.KB.getBlk().length-1; i++)
               if (assocCLRuntime.KB.getBlk()[i].getBType() == Block.LOGICBLOCK)
                  list[numInList++] = assocCLRuntime.KB.getBlk()[i].getName();
         }
         else if (cmd.toUpperCase().startsWith("BLOCKMASK")) {
            // BLOCKMASK must be tested before BLOCK, because "BLOCKMASK=..." also starts with
            // BLOCK.
            x = cmd.indexOf('=');         
            if (x > 0) {
               maskStr = cmd.substring(x+1).trim();
               maskStr = maskStr.substring(1,maskStr.length() - 1); // drop quotes
               for (i = 1; i <= assocCLRuntime.KB.getBlk().length-1; i++) {
                  StrLike likeTest = new StrLike();
                  likeTest.setStr(maskStr, assocCLRuntime.KB.getBlk()[i].getName());
                  if (likeTest.isLike())
                     list[numInList++] = assocCLRuntime.KB.getBlk()[i].getName();
               }
            }
            else
               assocCLRuntime.ShowTrace("ERROR:  Syntax error in BLOCKMASK -  '=' not found. ");
          }
         else if (cmd.toUpperCase().startsWith("BLOCK")) {
            x = cmd.indexOf('=');         
            if (x > 0)
               list[numInList++] = cmd.substring(x+1).trim();
            else
               assocCLRuntime.ShowTrace("ERROR:  Syntax error in FORWARD BLOCK -  '=' not found. ");
         }

         else
            assocCLRuntime.ShowTrace("ERROR:  Syntax error - " + s);

         status = 0;
      }

      // get the value for each step 

      for (i = getStatus(); i < getNumInList(); i++) {
         b = assocCLRuntime.KB.FindBlock(list[i]);
         if (b != null) {

            b.RunBlkForward(derive);

         }
         else
            assocCLRuntime.ShowTrace("ERROR:  Unknown Block: " + list[i]);
         status++;
         // A RETURN flag is consumed together with exitHit, so RETURN ends only that block, while
         // exitHit on its own stops the loop. Unlike DoEXECCmd, status is not reset to -1 at the
         // end, so the rebuild test above decides whether a later call starts over.
         if (assocCLRuntime.returnHit) {
            assocCLRuntime.returnHit = false;
            assocCLRuntime.exitHit = false;
         }

         if (assocCLRuntime.exitHit) return;
      }
   }

// ---------------------------------------------------------
   private void DoEXECCmd(String s) {
      // Runs command blocks with ExecBlock, taking exactly "ALL", one "BLOCK=name" or a BLOCKMASK,
      // and marks each block as run afterwards. Progress is kept in status and list as in FORWARD,
      // and status returns to -1 when the list is finished.
      Block b;
      String cmd;
      String maskStr;
      int x,i;

      assocCLRuntime.ShowTrace("EXEC command: " + s);
      b = assocCLRuntime.KB.getBlk()[blockNum];
      if (status == -1 || b.getStatus() <= status) {
         list = new String[assocCLRuntime.KB.getBlk().length+1];
         numInList = 0;
         cmd = s.substring(4).trim();
         if (cmd.equalsIgnoreCase("ALL")) {
            for (i = 1; i <=assocCLRuntime.KB.getBlk().length-1; i++) {
               b = assocCLRuntime.KB.getBlk()[i];
	       if (b.getBType() == Block.COMMANDBLOCK)
                  list[numInList++] = b.getName();
            }
         }
         else if (cmd.toUpperCase().startsWith("BLOCK=")) {
               list[numInList++] = cmd.substring(6).trim();
         }

         else if (cmd.toUpperCase().startsWith("BLOCKMASK")) {
            x = cmd.indexOf('=');         
            if (x > 0) {
               maskStr = cmd.substring(x+1).trim();
               maskStr = maskStr.substring(1,maskStr.length() - 1); // drop quotes
               for (i = 1; i <= assocCLRuntime.KB.getBlk().length-1; i++) {
                  StrLike likeTest = new StrLike();
                  likeTest.setStr(maskStr, assocCLRuntime.KB.getBlk()[i].getName());
                  if (likeTest.isLike())
                     list[numInList++] = assocCLRuntime.KB.getBlk()[i].getName();
               }
            }
            else
               assocCLRuntime.ShowTrace("ERROR:  Syntax error in BLOCKMASK -  '=' not found. ");
          }
         else
            assocCLRuntime.ShowTrace("ERROR:  Syntax error - " + s);

         status = 0;
      }

      for (i = getStatus(); i < getNumInList(); i++) {
         b = assocCLRuntime.KB.FindBlock(list[i]);
         if (b != null) {
            b.ExecBlock(true);
            b.SetBlockAsRun();
            // A RETURN inside the block ends only that block.
            assocCLRuntime.returnHit = false;
            // This return comes before status moves on, so status still points at the block that
            // was running.
            if (assocCLRuntime.exitHit) return;
         }
         else
            assocCLRuntime.ShowTrace("ERROR:  Unknown Block: " + list[i]);
         status++;
      }
      status = -1;
   }

// ---------------------------------------------------------

   private void DoRESETCmd(String s) {
      Block b;
      Variable v;
      String cmd,maskStr, blkName;
      int x,i;
      boolean resetDefault = false;
      boolean clearDefault = false;

      assocCLRuntime.ShowTrace("RESET command: " + s);
      // Both flags are cut off the end before parsing, and each cut removes all text from its own
      // position. "RESET ALL_VAR ASKED_VALUE_AS_DEFAULT CLEAR_DEFAULT" therefore ends with only
      // resetDefault set, while the reverse order sets both.
      i = s.toUpperCase().indexOf("ASKED_VALUE_AS_DEFAULT");
      if (i > 0) {
        s = s.substring(0,i);
        resetDefault = true;
      }

      i = s.toUpperCase().indexOf("CLEAR_DEFAULT");
      if (i > 0) {
        s = s.substring(0,i);
        clearDefault = true;
      }
      
      // Padded so the fixed-width tests, up to 17 characters, work on short text; the '[' branch
      // trims the padding off before the lookup.
      cmd = s.substring(5).trim()+"                        ";

      // Prefix tests run in order, so BLOCKMASK is tried before BLOCK. The type names select
      // variables of that kind only.
      if (cmd.substring(0, 9).equalsIgnoreCase("ALL_BLOCK")) {
         for (i = 1; i <= assocCLRuntime.KB.getBlk().length-1; i++) 
            assocCLRuntime.KB.getBlk()[i].ClearBlk();
      }
	  
      else if (cmd.substring(0, 15).equalsIgnoreCase("ALL_LOGIC_BLOCK")) {
         for (i = 1; i <= assocCLRuntime.KB.getBlk().length-1; i++) {
            if (assocCLRuntime.KB.getBlk()[i].getBType() == Block.LOGICBLOCK)
                assocCLRuntime.KB.getBlk()[i].ClearBlk();
         }
       }

      else if (cmd.substring(0, 17).equalsIgnoreCase("ALL_COMMAND_BLOCK")) {
         for (i = 1; i <= assocCLRuntime.KB.getBlk().length-1; i++) {
            if (assocCLRuntime.KB.getBlk()[i].getBType() == Block.COMMANDBLOCK)
               assocCLRuntime.KB.getBlk()[i].ClearBlk();
         }
       }
      else if (cmd.toUpperCase().startsWith("BLOCKMASK")) {
            x = cmd.indexOf('=');         
            if (x > 0) {
               maskStr = cmd.substring(x+1).trim();
               maskStr = maskStr.substring(1,maskStr.length() - 1); // drop quotes
               for (i = 1; i <= assocCLRuntime.KB.getBlk().length-1; i++) {
                  StrLike likeTest = new StrLike();
                  likeTest.setStr(maskStr, assocCLRuntime.KB.getBlk()[i].getName());
                  if (likeTest.isLike())
                      assocCLRuntime.KB.getBlk()[i].ClearBlk();
               }
            }
            else
               assocCLRuntime.ShowTrace("ERROR:  Syntax error in BLOCKMASK -  '=' not found. ");
          }
      else if (cmd.toUpperCase().startsWith("BLOCK")) {
            x = cmd.indexOf('=');         
            if (x > 0) {
		    blkName = cmd.substring(x+1).trim();
		    b = assocCLRuntime.KB.FindBlock(blkName);
		    if (b != null)
                     b.ClearBlk();
		    else
			    assocCLRuntime.ShowTrace("ERROR:  Syntax error in RESET BLOCK -  block not found. ");
                   }
            else
               assocCLRuntime.ShowTrace("ERROR:  Syntax error in RESET BLOCK -  '=' not found. ");
          }

      else if (cmd.substring(0, 7).equalsIgnoreCase("ALL_VAR")) {
         // ALL_VAR and STATIC only call ClearVar, while DYNAMIC, COLLECTION, CONFIDENCE,
         // CONTINUOUS, a single variable and VARMASK also call JustInitialize.
         for (i = 1; i <= assocCLRuntime.KB.getVars().length-1; i++) 
            assocCLRuntime.KB.getVars()[i].ClearVar(resetDefault,clearDefault);
      }

      else if (cmd.substring(0, 6).equalsIgnoreCase("STATIC")) {
         for (i = 1; i <= assocCLRuntime.KB.getVars().length-1; i++)
            if (assocCLRuntime.KB.getVars()[i].getVType() == Variable.STATICLIST)
               assocCLRuntime.KB.getVars()[i].ClearVar(resetDefault,clearDefault);
      }

      else if (cmd.substring(0, 7).equalsIgnoreCase("DYNAMIC")) {
         for (i = 1; i <= assocCLRuntime.KB.getVars().length-1; i++)
            if (assocCLRuntime.KB.getVars()[i].getVType() == Variable.DYNAMICLIST) {
               assocCLRuntime.KB.getVars()[i].ClearVar(resetDefault,clearDefault);
               assocCLRuntime.KB.getVars()[i].JustInitialize();
            }
      }

      else if (cmd.substring(0, 10).equalsIgnoreCase("COLLECTION")) {
         for (i = 1; i <= assocCLRuntime.KB.getVars().length-1; i++)
            if (assocCLRuntime.KB.getVars()[i].getVType() == Variable.COLLECTION) {
               assocCLRuntime.KB.getVars()[i].ClearVar(resetDefault,clearDefault);
               assocCLRuntime.KB.getVars()[i].JustInitialize();
            }
      }

      else if (cmd.substring(0, 10).equalsIgnoreCase("CONFIDENCE")) {
         for (i = 1; i <= assocCLRuntime.KB.getVars().length-1; i++)
            if (assocCLRuntime.KB.getVars()[i].getVType() == Variable.CONFIDENCE) {
               assocCLRuntime.KB.getVars()[i].ClearVar(resetDefault,clearDefault);
               assocCLRuntime.KB.getVars()[i].JustInitialize();
            }
      }

      else if (cmd.substring(0, 10).equalsIgnoreCase("CONTINUOUS")) {
         for (i = 1; i <= assocCLRuntime.KB.getVars().length-1; i++)
            if (assocCLRuntime.KB.getVars()[i].getVType() == Variable.CONTINUOUS) {
               assocCLRuntime.KB.getVars()[i].ClearVar(resetDefault,clearDefault);
               assocCLRuntime.KB.getVars()[i].JustInitialize();
            }
      }

      else if (cmd.charAt(0) == '[') {
         v = assocCLRuntime.KB.FindVar(cmd.trim(),true,true);
         if (v != null) {
            v.ClearVar(resetDefault,clearDefault);
            v.JustInitialize();
         }
	 else
		 assocCLRuntime.ShowTrace("ERROR:  Unknown variable:  " + cmd);
      }
      else if (cmd.substring(0,7).equalsIgnoreCase("VARMASK")){
	      x = cmd.indexOf('=');
	      if (x > 0) {
		 maskStr = cmd.substring(x+1).trim();
		 maskStr = maskStr.substring(1,maskStr.length() - 1); // drop quotes
		 for (i=1; i <= assocCLRuntime.KB.getVars().length-1; i++) {
                    StrLike likeTest = new StrLike();
                    likeTest.setStr(maskStr, "["+assocCLRuntime.KB.getVars()[i].getName()+"]");
                    if (likeTest.isLike()) {
                        assocCLRuntime.KB.getVars()[i].ClearVar(resetDefault, clearDefault);
			assocCLRuntime.KB.getVars()[i].JustInitialize();
		    }
		 }
              }
              else
                 assocCLRuntime.ShowTrace("ERROR:  Syntax error in VARMASK -  '=' not found. ");
      }
      else
         assocCLRuntime.ShowTrace("ERROR:  Syntax error - " + s);
         
   }

// ---------------------------------------------------------
   public void DoEXTERNCmd(String s) {
      // A standalone run starts an operating-system process; otherwise the method calls init() on
      // a named applet on the same page.
      String extAppletData;
      String extAppletName;
      boolean doWait = false;

      Process prcs;
	// EXTERNAL applet handling: the applet's name and its data follow the command
      String t = s.substring(6).trim();
      // The first word after EXTERN is the program or applet name and the rest is its data.
      // "EXTERN viewer a b !WAIT" gives "viewer" and "a b !WAIT", because this split happens
      // before !WAIT is removed.
      int x = t.indexOf(' ');
      if (x == -1) {
         extAppletName = t;
         extAppletData = "";
      }
      else {
         extAppletName = t.substring(0,x);
         extAppletData = t.substring(x+1);
      }

      // A !WAIT found after the start cuts it and all following text from s, and makes a
      // standalone run wait for the process to exit.
      x = s.toUpperCase().indexOf("!WAIT");
      if (x > 0) {
         s = s.substring(0,x);
         doWait = true;
      }

      if (assocCLRuntime.isStandalone) {
	 try {
            // The process is started from the words of the text after EXTERN; a failure to start
            // it or wait for it is only traced.
            prcs = java.lang.Runtime.getRuntime().exec(commandWords(s.substring(6).trim()));
	
            if (doWait) prcs.waitFor();
         }
	 catch (Exception e) { assocCLRuntime.ShowTrace("ERROR: Error executing "+s); }
         return;
      }

      Applet externAppToCall = null;
      assocCLRuntime.ShowTrace("Calling External applet - "+extAppletName);
      // The named applet is looked up through the applet context; its name is then set to the data
      // string before init() is called.
      if (assocCLRuntime.GarvezoApp != null)
         externAppToCall = assocCLRuntime.GarvezoApp.getAppletContext().getApplet(extAppletName);    

      if (externAppToCall == null) {
         assocCLRuntime.ShowTrace("ERROR: External applet - NULL applet");
         return;
      }
      try {
	 externAppToCall.setName(extAppletData);
	 externAppToCall.init();
      }
      catch (Exception e) { assocCLRuntime.ShowTrace("ERROR: Calling external applet "+extAppletName+" : "+extAppletData,true); }
   }

   // The words of a command line; double quotes around a word or part of one, such as a program
   // path or EmulateServlet-"file.dat", let it hold spaces and are dropped.
   static String[] commandWords(String s) {
      java.util.Vector<String> words = new java.util.Vector<String>();
      // Each match is a run of quoted sections and non-space, non-quote characters, so "My
      // Apps/b.exe" p.html EmulateServlet-"x.dat" gives My Apps/b.exe, p.html and
      // EmulateServlet-x.dat. A quote with no partner matches nothing and is skipped, so a"b c
      // gives a, b and c.
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:\"[^\"]*\"|[^\\s\"])+").matcher(s);
      while (m.find()) words.add(m.group().replace("\"", ""));
      return words.toArray(new String[0]);
   }

// ---------------------------------------------------------
   private void DoRESULTSCmd(String s) {
      // Shows results either by building an HTML form and opening it in an external browser, in
      // servlet emulation, or through DispResults.
      String servletFile = "";

      assocCLRuntime.ShowTrace("RESULTS command: " + s);
      // A SERVLET= part names the form template and runs to the end of the text. A FLASHXML= part
      // after it is cut off together with the character before it, and s keeps only what preceded
      // SERVLET=.
      int x = s.toUpperCase().indexOf("SERVLET=");
      if (x > -1) {
         servletFile = s.substring(x+8).trim();
         int j = servletFile.toUpperCase().indexOf("FLASHXML=");
         if (j > -1)      
            servletFile = servletFile.substring(0,j-1).trim();
         s = s.substring(0,x);  // drop off servlet command
      }
      else
         servletFile = "GARVEZO_Results_Default.html";

      // The form is written to EmulateServletFile plus .html, and if it fails to build nothing
      // more happens. Otherwise the browser program runs with !WAIT, so this blocks until that
      // process ends; the .dat file is then read with ReadData and closed.
      if (assocCLRuntime.EmulateServlet) {
         try {
	    if (assocCLRuntime.buildHTMLForm(null,assocCLRuntime.EmulateServletFile+".html",servletFile, false)) {
               assocCLRuntime.firstScr = false;
               RunNode rn = new RunNode(assocCLRuntime);
               if (!assocCLRuntime.doUndo) {
                  assocCLRuntime.inMetablock = false;
                  if (assocCLRuntime.inMetablock) {
                     assocCLRuntime.UndoAtPt++;
                     assocCLRuntime.KB.copyState(assocCLRuntime.UndoSet[assocCLRuntime.UndoAtPt%assocCLRuntime.UndoMaxAlloc],true,true);
                  }
	       }
               rn.DoEXTERNCmd("EXTERN  \"" + assocCLRuntime.GarvezoBrowserProgram+"\" "+assocCLRuntime.EmulateServletFile+".html EmulateServlet-"+assocCLRuntime.EmulateServletFile+".dat !WAIT");
               assocCLRuntime.ReadData(assocCLRuntime.EmulateServletFile+".dat",1, null, false);
               assocCLRuntime.KB.closeDataSource(assocCLRuntime.EmulateServletFile+".dat");
               assocCLRuntime.displayMode = 0;
               if (!assocCLRuntime.doUndo) {
                  // Outside an undo, the state is saved into the undo ring: UndoAtPt grows by one
                  // and picks slot UndoAtPt % UndoMaxAlloc, so with 10 slots, point 12 writes slot
                  // 2.
                  assocCLRuntime.UndoAtPt++;
                  assocCLRuntime.KB.copyState(assocCLRuntime.UndoSet[assocCLRuntime.UndoAtPt%assocCLRuntime.UndoMaxAlloc],true,true);
               }
	    }
            else return;
         }
         catch (Exception e) {
	    assocCLRuntime.ShowTrace("ERROR: Error building or reading data from HTML file - " + e.toString());
         }
         return;
      }

	 assocCLRuntime.displayMode = 3;


      try {
	 assocCLRuntime.DispResults(s);
	 // DISPLAY_HTML returns right after DispResults. Otherwise displayMode is set to 3 again, and
	 // this polls every 100 ms until something else changes it or StopExec is set.
	 if (s.toUpperCase().indexOf("DISPLAY_HTML") > -1)
            return;
         assocCLRuntime.displayMode = 3;
         while (assocCLRuntime.displayMode == 3 && !assocCLRuntime.StopExec)
	    try { Thread.sleep(100); } catch (Exception e) {}
      }
      catch (Exception e) {
         assocCLRuntime.ShowTrace("Problem displaying results: " + e.getMessage(), true);
      }
      
   }

// ---------------------------------------------------------
   private void DoALLOWorEXCLUDECmd(String s) {
      String cmd;
      boolean setValue;
      boolean found = false;

      // ALLOW sets the allowed flag of logic blocks to true and EXCLUDE sets it to false, either
      // for ALL of them or for one name with an optional BLOCK= prefix. Only the first logic block
      // whose name matches, ignoring case, is changed; a name that matches only a command block
      // counts as not found.
      if (s.trim().substring(0, 5).equalsIgnoreCase("ALLOW")) {
         assocCLRuntime.ShowTrace("ALLOW command: " + s);
         setValue = true;
         cmd = s.substring(5).trim();
      }
      else {
         assocCLRuntime.ShowTrace("EXCLUDE command: " + s);
         setValue = false;
         cmd = s.substring(7).trim();
      }

      int count = assocCLRuntime.KB.getBlk().length - 1;
      if (!cmd.equalsIgnoreCase("ALL")) {
	     if (cmd.toUpperCase().startsWith("BLOCK=")) cmd=cmd.substring(6).trim();
         for (int i = 1; i <= count; i++) {
            if (cmd.equalsIgnoreCase(assocCLRuntime.KB.getBlk()[i].getName()) && assocCLRuntime.KB.getBlk()[i].getBType() == Block.LOGICBLOCK) {
                    found = true;
       		    assocCLRuntime.KB.getBlk()[i].setAllowed(setValue);
		    break;
            } 
         }
      }
      else {
         for (int i = 1; i <= count; i++) {
            if (assocCLRuntime.KB.getBlk()[i].getBType() == Block.LOGICBLOCK)
               assocCLRuntime.KB.getBlk()[i].setAllowed(setValue);
         }
	 found = true;
      }
      if (!found)
         assocCLRuntime.ShowTrace("ERROR:  Cound not find Block " + s);
   }

// ---------------------------------------------------------

   private int DoFORCmd(String s) {
      // Runs one FOR step per call and returns ENTERSUB while the loop continues. The first call,
      // when list is null, parses "[V] = start TO end STEP n" or "[V] EACH_FROM [C]" from an
      // upper-cased copy, so the variable name and the expressions stored in list are upper case.
      // When the loop ends, list is set to null so the next call parses afresh.
      String sTemp, varName = "", startVal = "", endVal = "", stepVal = "", collVar = "";
      int x,i;
      Expr firstVal;
      Double curNumVal;
      Expr evalToVal;
      Double toNumVal;
      Expr evalStepVal;
      Double stepNumVal;
      Expr newVal;
      Variable v;

      if (list == null) {
         sTemp = s.toUpperCase();
	 x = sTemp.indexOf(']');
	 if (x == -1) {
	    assocCLRuntime.ShowTrace("ERROR: Syntax error in FOR command - No variable specified: " + s);
	    return NEXTCMD;
         }
	 // The variable part is everything up to and including the first ']'.
	 varName = sTemp.substring(0,x+1);

	 sTemp = sTemp.substring(x+1).trim();
	 if (sTemp.charAt(0) == '=') {
	    sTemp = sTemp.substring(1).trim();
	    x = sTemp.indexOf(" TO ");
	    if (x == -1) {
	       assocCLRuntime.ShowTrace("ERROR: Syntax error in FOR command - 'TO' not found: " + s);
	       return NEXTCMD;
	    }
	    startVal = sTemp.substring(0,x);
	    sTemp = sTemp.substring(x+4).trim();
	    // Without STEP the step is 1: "[I] = 1 TO 5" stores start "1", end "5" and step "1".
	    x = sTemp.indexOf(" STEP ");
	    if (x == -1) {
	       stepVal = "1";
	       endVal = sTemp.trim();
	    }
	    else {
	       stepVal = sTemp.substring(x+6).trim();
	       endVal = sTemp.substring(0,x).trim();
	    }

	    // Create list
	    list = new String[6];

	    // Layout: slot 0 holds the form tag, 1 the variable, 2 the start, 3 the end, 4 the step,
	    // and 5 the current value, which stays empty until the first pass.
	    list[0] = "NORMAL_FOR";
	    list[1] = varName;
	    list[2] = startVal;
	    list[3] = endVal;
	    list[4] = stepVal;
	    list[5] = "";
         }

	 else if (sTemp.substring(0,9).equalsIgnoreCase("EACH_FROM")) {
	    // Skips the nine-letter keyword and the space after it. The collection is evaluated once
	    // here and its items are copied into list from slot 2, followed by one empty slot;
	    // numInList marks that slot, and status is the cursor, starting at 2.
	    collVar = sTemp.substring(10).trim();
	    v = assocCLRuntime.KB.FindVar(collVar, true, true);
	    if (v == null) {
	       assocCLRuntime.ShowTrace("ERROR: Syntax error in FOR command - Collection variable not found: " + s);
	       return NEXTCMD;
            }
	    if (v.getVType() != Variable.COLLECTION) {
	       assocCLRuntime.ShowTrace("ERROR: Syntax error in FOR command - Variable is not a Collection Variable: " + s);
	       return NEXTCMD;
            }
	    v.GetVariableValue(v.getName(), true, false, false, false, "", "");
	    // An empty collection returns NEXTCMD at once, with list still null.
	    if (v.getRunCOLnumInList() <= 0) return NEXTCMD;
	    list = new String[v.getRunCOLnumInList() + 3];
	    list[0] = "EACH_FROM";
	    list[1] = varName;
	    for (i=0; i< v.getRunCOLnumInList(); i++)
	       list[i+2] = v.getRunCOLValueCol()[i];
	    list[i+2] = "";
	    numInList = i+2;
            status = 2;
         }
	 else {
	    assocCLRuntime.ShowTrace("ERROR: Syntax error in FOR command: " + s);
	    return NEXTCMD;
         }
      }

      if (list[0].equals("NORMAL_FOR")) {
         // On the first pass list[5] takes the start text, which is evaluated for the comparison
         // but stored and assigned as written. Later passes evaluate list[5] plus the step and
         // store Double.toString of the result, so 1 TO 5 STEP 2 assigns 1, 3.0 and 5.0, then
         // stops when 7.0 passes 5.
         if (list[5].length() == 0) {
            list[5] = list[2];
            firstVal = new Expr(assocCLRuntime);
	    firstVal.setStr(list[5], null);
	    try {
	       firstVal.Evaluate(true, false, true, false);
	    }
	    catch (Exception e) {
	       assocCLRuntime.ShowTrace(e.toString()+" : "+s,true);
	       return NEXTCMD;
	    }
	    curNumVal = new Double(firstVal.getNValue());
	 }
	 else {
	    newVal = new Expr(assocCLRuntime);
	    newVal.setStr(list[5]+" + "+list[4],null);
	    try {
	       newVal.Evaluate(true, false, true, false);
	    }
	    catch (Exception e) {
	       assocCLRuntime.ShowTrace(e.toString()+" : "+s,true);
	       return NEXTCMD;
	    }
         
	    curNumVal = new Double(newVal.getNValue());
	    list[5] = curNumVal.toString();
         }

	 // The end and step are evaluated afresh on every pass, so a bound that depends on variables
	 // follows their current values.
	 evalToVal = new Expr(assocCLRuntime);
	 evalToVal.setStr(list[3], null);
	 try {
	    evalToVal.Evaluate(true, false, true, false);
	 }
	 catch (Exception e) {
	    assocCLRuntime.ShowTrace(e.toString()+" : "+s,true);
	    return NEXTCMD;
	 }
	 toNumVal = new Double(evalToVal.getNValue());
	 evalStepVal = new Expr(assocCLRuntime);
	 evalStepVal.setStr(list[4], null);
	 try {
	    evalStepVal.Evaluate(true, false, true, false);
	 }
	 catch (Exception e) {
	    assocCLRuntime.ShowTrace(e.toString()+" : "+s,true);
	    return NEXTCMD;
	 }
	 stepNumVal = new Double(evalStepVal.getNValue());

	 // A positive step ends the loop once the value exceeds the end; a zero or negative step ends
	 // it once the value drops below the end. Equal values still run a pass.
	 if (stepNumVal > 0) {
	    if (curNumVal > toNumVal) {
	       list = null;
	       return NEXTCMD;
	    }
         }
	 else {
	    if (curNumVal < toNumVal) {
	       list = null;
	       return NEXTCMD;
	    }
	 }

	 // The loop variable gets the current text and is marked final. An unknown variable falls
	 // through to the error trace at the end, and list is kept.
	 v = assocCLRuntime.KB.FindVar(list[1], true, true);
	 if (v != null) {
            v.AssignVal(list[5], 6, false);
            v.setRunFinalValue(true);
            return ENTERSUB;
         }
      }
      else if (list[0].equals("EACH_FROM")) {
	 v = assocCLRuntime.KB.FindVar(list[1], true,  true);
	 // status walks through the items; reaching numInList, the empty slot, ends the loop.
	 if (status >= numInList) {
	    list = null;
	    return NEXTCMD;
         }
	 if (v != null) {
            v.AssignVal(list[status++], 6, true);
            v.setRunFinalValue(true);
            return ENTERSUB;
         }

      }

      assocCLRuntime.ShowTrace("ERROR: Syntax error in FOR command: " + s);
      return NEXTCMD;

   }

// ---------------------------------------------------------
   public int QuickCheck(boolean allowDerive, boolean traceUp) {
      // Tries to settle this node without asking or deriving anything new. A cached state is
      // returned at once; with traceUp, any parent found false makes this node false; then, if
      // look-ahead is on and this is an IF node, its test is checked against what is already
      // known. A decided result is cached in state, and NODEUNKNOWN means a full test is still
      // needed.
      int retValue;
      int eqPt;
      RunNode nd = new RunNode(assocCLRuntime);
      String varName, testStr;
      boolean nodeState;
      Variable v;
      int[] valueNum;
      boolean useNot = false;

      if (state == NODETRUE) return NODETRUE;
      if (state == NODEFALSE) return NODEFALSE;
      if (state == NODEFIRED) return NODEFIRED;

      if (traceUp) {
         nd = this;
         while (nd.getParent() != -1) {	// quick check of parent statements
            // Parents are looked up by slot in this node's block. Their own QuickCheck runs
            // without traceUp, because this loop already climbs the chain, and may cache their
            // state.
            nd = assocCLRuntime.KB.getBlk()[getBlockNum()].getRN()[nd.getParent()];
            retValue = nd.QuickCheck(allowDerive, false);
            if (retValue == NODEFALSE) return NODEFALSE;
         }
      }

      if (assocCLRuntime.doLookAhead && (key.charAt(0) == 'I')) {
         if (key.charAt(1) == 'S') {         // single valued IF statement
            eqPt = getText().indexOf('=');
            // Only "name = values" with the '=' past the first character is handled, and "name! =
            // values" inverts the test. The test runs only once the variable has a final or asked
            // value, so QuickCheck never asks for it.
            if (eqPt > 1) {
               varName = getText().substring(0, eqPt).trim();

               // check for !

               if (varName.endsWith("!")) {
                  varName = varName.substring(0, varName.length() - 1).trim();
                  useNot = true;
	       }
               else useNot = false;

               testStr = getText().substring(eqPt + 1).trim();

               v = assocCLRuntime.KB.FindVar(varName, true, true);
               if (v != null &&
                           (v.isRunFinalValue() || v.isRunValAsked())) {
                  valueNum = v.FindValueNumArray(testStr);

                  nodeState = false;
                  // FindValueNumArray gives value slots ending with -1, and the node holds when
                  // any of them is selected: "[COLOR] = red" is true if red is selected.
                  for (int i=0; valueNum[i] != -1; i++)
                     if (v.getSLValues()[valueNum[i]].isSelected()) nodeState = true;

                  if (useNot) nodeState = !nodeState;

                  if (nodeState) {
                     state = NODETRUE;
                     return NODETRUE;
                  }
                  else {
                     state = NODEFALSE;
                     return NODEFALSE;
                  }
               }
            }
         }

         else if (key.charAt(1) == 'E') {  // logic statement
            String TestExpr = getText();

	    // With reverseParseOrder the text is parsed before the check below. An evaluation error
	    // returns NODEUNKNOWN and caches nothing.
	    if (assocCLRuntime.reverseParseOrder)
               TestExpr = assocCLRuntime.ParseStr(TestExpr,false, 2, false);

	    // only evaluate when no deferred variables or metablock parameters remain
	    if (TestExpr.indexOf("[<")==-1 && TestExpr.indexOf("{")==-1) {
	 
            Expr exp = new Expr(assocCLRuntime);
            exp.setStr(TestExpr, null);
            try {
               exp.Evaluate(allowDerive, false, false,true); // short circuits it
            }
            catch (Exception e) {
              return NODEUNKNOWN;
            }

            if (exp.getSValue() == "ShortCircuit" && exp.isBValue())   // if short circuited (quick check only)
               return NODEUNKNOWN;

            if (exp.isBValue()) {
               state = NODETRUE;
               return NODETRUE;
            }
            else {
               state = NODEFALSE;
               return NODEFALSE;
            }
	   }
         }
      }
      return NODEUNKNOWN;
   }

   /**
    * True when this node assigns a static list variable only values it already has selected: for
    * "[C] = a, b", both a and b must be selected. Any other variable type, a different name, or an
    * exception gives false.
    */
   public boolean nodeAddsNoData(Variable v) {
      String s;
      int i;
      String name;
      String sv;
      String s2;
      try {
         if (v.getVType() != Variable.STATICLIST) return false;
         s = getText();
	 i = s.indexOf("=");
	 if (i <= 0) return false;
	 // The character just before '=' is dropped as well, so a space is expected there: in "[C] =
	 // a" the name is "[C]".
	 name = s.substring(0,i-1).trim();
	 if (!name.equalsIgnoreCase(v.getName())) return false;
	 sv = s.substring(i+1).trim();
	 // The values are split at commas, and the result for the last piece is returned directly.
	 while (sv.length() > 0) {
          i = sv.indexOf(',');
           if (i == -1) return ValueIsSet(v, sv);
           s2 = sv.substring(0,i).trim();
           sv = sv.substring(i+1).trim();
           if (!ValueIsSet(v,s2)) return false;
          }
	 return true;
      }
      catch (Exception e) { return false; }
   }

   /**
    * Compares s, ignoring case, with the short texts in slots 1 through getSLDLNumValues(), and
    * the first match decides by its selected flag. A value not in the list returns true, so it
    * does not count against nodeAddsNoData.
    */
   private boolean ValueIsSet(Variable v, String s) {
      int j;
      for (j=1; j <= v.getSLDLNumValues(); j++) {
         if (s.equalsIgnoreCase(v.getSLValues()[j].getShortText())) {
            if (!v.getSLValues()[j].isSelected()) return false;
	    return true;
	 }
      }
      return true;
   }

   // Tests the IF conditions above this node and, if they hold, assigns its THEN block
   public String FireNode(boolean allowDerive, Block MetaBlock) {
       boolean allTrue = true;
       RunNode nd = new RunNode(assocCLRuntime);
       int i, counter;
       String gotoPt="";

      assocCLRuntime.ShowTrace("     Testing node: " + assocCLRuntime.KB.getBlk()[getBlockNum()].getName() +
                               " : " + getText());

      // The cheap test comes first; a false result on this node or on any parent ends here without
      // asking anything.
      if (QuickCheck(allowDerive, true) == NODEFALSE) {
          state = NODEFALSE;
	  assocCLRuntime.ShowTrace("     Node False: " + assocCLRuntime.KB.getBlk()[getBlockNum()].getName() +
                                   " : " + getText());
          return "";
       }
            
      // status -1 means the ancestors have not been gathered yet; after gathering it holds their
      // count. A call cut short by an undo keeps status and nodeList for the next call.
      if (status == -1) {
         nd = this;
         // Holds at most 100 undecided IF ancestors, nearest first; a deeper chain would overflow
         // the array.
         nodeList = new RunNode[100];
         counter = 0;
         while (allTrue && nd.getParent() != -1) {
            nd = assocCLRuntime.KB.getBlk()[getBlockNum()].getRN()[nd.getParent()];
            String keyStr = nd.getKey();
            if (keyStr.charAt(0) == 'I') {
               // An IF ancestor already false ends the test at once. Ancestors already true are
               // left out, and ancestors of other kinds are passed over.
               if (nd.state==NODEFALSE) {
                  allTrue = false;
	          assocCLRuntime.ShowTrace("     Node False: " + assocCLRuntime.KB.getBlk()[getBlockNum()].getName() +
                                           " : " + getText());
	          return "";
               }
               else if (nd.state != NODETRUE)
                  nodeList[counter++] = nd;
            }
         }
         status = counter;
      }

    counter = status;
    if (allTrue) {
       // Tested from the far end back toward this node, outermost first, through FullTest, which
       // may ask or derive values; the first false one ends the call.
       for (i = counter-1; i >= 0; i--) {
          nd = nodeList[i];

          if (nd.FullTest(allowDerive, MetaBlock)) status = counter;
          else {
	     assocCLRuntime.ShowTrace("     Node False: " + assocCLRuntime.KB.getBlk()[getBlockNum()].getName() +" : " + getText());
             return "";
          }
          if (assocCLRuntime.doUndo) return "";
       }
    }

     assocCLRuntime.ShowTrace("     Node TRUE: " + assocCLRuntime.KB.getBlk()[getBlockNum()].getName() +" : " + getText());

     gotoPt=AssignTHENBlock(allowDerive);

     if(gotoPt.length()>0)
		     assocCLRuntime.ShowTrace("    GOTO LABEL "+gotoPt);

     // An undo during assignment returns before the gathering state is reset.
     if (assocCLRuntime.doUndo) return "";

     status = -1;
     nodeList = null;
     // With a GOTO label the node is left unfired, so it can run again; otherwise it becomes
     // NODEFIRED.
     if (gotoPt.length() == 0) state = NODEFIRED;

     return gotoPt;
   }
      
// Node has been tested true 

   private String AssignTHENBlock(boolean allowDerive) {
      // Runs the THEN and action nodes that go with this one and returns the last non-empty GOTO
      // label any of them gave, or "".
      boolean inTHENBlock;
      RunNode nd = new RunNode(assocCLRuntime);
      RunNode nd2 = new RunNode(assocCLRuntime);
      int x, startParent, traceCounter = 0;
      String keyStr, reasonStr, s;
      RunNode reasonND = new RunNode(assocCLRuntime);
      String retStr = "";

      nd = this;
      nd.setStatus(-1);
      x = getIndex();
      startParent = nd.getParent();
      inTHENBlock = true;
      // Steps back from this node's slot while the slot before it is also a T or A node with the
      // same parent, so x ends at the first node of that run. A node without a parent stays at its
      // own slot.
      while (inTHENBlock) {
         nd = assocCLRuntime.KB.getBlk()[getBlockNum()].getRN()[x];
         keyStr = nd.getKey();
	 if (keyStr.charAt(0) == 'T' || keyStr.charAt(0) == 'A') {
            nd2 = assocCLRuntime.KB.getBlk()[getBlockNum()].getRN()[x - 1];
            if (nd2.getParent() != startParent || startParent == -1)
	       inTHENBlock = false;
            else
		   x--;
         }
         else
            inTHENBlock = false;
      }

      // The reason text joins the IF ancestors outermost first: a grandparent "A = 1" over a
      // parent "B = 2" gives "SINCE: A = 1  AND B = 2". The direct parent is included whatever its
      // key, and further ancestors only if their key starts with 'I'.
      if (getParent() != -1) {
         reasonND = assocCLRuntime.KB.getBlk()[getBlockNum()].getRN()[getParent()];
         reasonStr = reasonND.getText();

         while (reasonND.getParent() != -1) {
            reasonND = assocCLRuntime.KB.getBlk()[getBlockNum()].getRN()[reasonND.getParent()];

	    keyStr = reasonND.getKey();
            if (keyStr.charAt(0) == 'I')
               reasonStr = reasonND.getText() + "  AND " + reasonStr;
         }
	      
         reasonStr = "SINCE: " + reasonStr;
      }
      else
         reasonStr = "";

      nd = assocCLRuntime.KB.getBlk()[getBlockNum()].getRN()[x];
      keyStr = nd.getKey();
      inTHENBlock = true;

      // Follows ndNext from the first node while nodes are T or A, numbering them x, x+1 and so on
      // for the trace list. exitHit or returnHit stops at once and gives "".
      while (inTHENBlock) {
	 keyStr = nd.getKey();
         if (keyStr.charAt(0) == 'T' || keyStr.charAt(0) == 'A') {
	    s = nd.AssignTHEN(reasonStr,allowDerive, x+traceCounter);
	    traceCounter++;
            if (s.length() > 0) retStr = s;

            if (assocCLRuntime.exitHit) return "";
            if (assocCLRuntime.returnHit) return "";
            if (nd.ndNext != -1)
               nd = assocCLRuntime.KB.getBlk()[getBlockNum()].getRN()[nd.ndNext];
            else
	       inTHENBlock = false;
         }
         else
            inTHENBlock = false;
      }
      return retStr;
   }
    

// Node has been tested true 
   public String AssignTHEN(String reasonStr, boolean allowDerive, int nodeNuminLB) {
      // Applies one THEN or action node once. An empty key or a node already NODEFIRED does
      // nothing, and the node is marked fired before any work. Action nodes run as commands or
      // return a GOTO label; THEN nodes assign a value according to the variable's type and then
      // record the reason with AddToSetByBlocks.
      String SLval = new String();
      String valStr, wkgStr, propStr, vStr;
      String AssignInfoStr = "", connectorStr, s2, indexStr;
      int k, x, x1, j, z2;
      int ikey;
      Float f;
      boolean addUnique = false;
      Variable assignVar = null;

      if (getKey().length() == 0) {
          return "";
      }

      
      if (getState() == NODEFIRED)
         return "";

      setState(NODEFIRED);
      
      // A positive node number puts an entry for this node on the trace list. Every return after
      // the fired check calls trace_DropFirstFromLBList once.
      if (nodeNuminLB >0) {	// adding to label buffer

	String keyParse = getKey();

        if ((ikey = keyParse.indexOf(":")) > 0)	// strip the label part of the key
		keyParse = keyParse.substring(2,ikey);
		  

	 if (getKey().charAt(0) == 'T')
	      assocCLRuntime.trace_AddToLBList("THEN: "+assocCLRuntime.KB.getBlk()[getBlockNum()].getName()+" : "+nodeNuminLB+" - "+getText());

	if (getKey().charAt(0) == 'A')
	      assocCLRuntime.trace_AddToLBList("THEN ACTION: "+assocCLRuntime.KB.getBlk()[getBlockNum()].getName()+":"+nodeNuminLB+" - "+getText());
      }
      if (getKey().charAt(0) == 'A') {
	 // Returns the text after the eleven characters of "GOTO LABEL ", so "GOTO LABEL L2" gives
	 // "L2".
	 if (getText().startsWith("GOTO LABEL "))
	 {
            assocCLRuntime.trace_DropFirstFromLBList();
	    return getText().substring(11).trim();
	 }

         // Other actions run through DoCmdNode, and EXITBLOCK from RETURN or EXIT ends here.
         if (DoCmdNode() == EXITBLOCK) {
		 assocCLRuntime.trace_DropFirstFromLBList();
		 return "";
	 }
         // A RESET action keeps the state DoRESETCmd left; any other action is marked fired again,
         // because the command may have changed state.
         if (!getText().startsWith("RESET "))
            setState(NODEFIRED);
         assocCLRuntime.trace_DropFirstFromLBList();
         return "";
      }
      state = NODEFIRED;

      assocCLRuntime.ShowTrace("     Assigning:  " + getText());
      wkgStr = getText().trim();

      if (wkgStr.length() == 0) {
         assocCLRuntime.trace_DropFirstFromLBList();
         return "";
      }
         
      // There are two forms: "[VAR.PROP] = value", where PROP selects a collection operation, and
      // "VAR = value". For "[L.ADD] = x", vStr is "L", propStr is "ADD" and valStr is "= x" after
      // trimming. The second form without an '=' throws StringIndexOutOfBoundsException, which is
      // not caught.
      if (wkgStr.charAt(0) == '[') {
         x1 = wkgStr.indexOf(']');
         valStr = wkgStr.substring(x1+1);
         wkgStr = wkgStr.substring(1,x1);
         x1 = wkgStr.indexOf('.');
         if (x1 > 0) {
            vStr = wkgStr.substring(0, x1);
            propStr = wkgStr.substring(x1+1);
         }
         else {
            vStr = wkgStr;
            propStr = "";
         }
      }
      else {
         x = wkgStr.indexOf('=');
         vStr = wkgStr.substring(0,x).trim();
         propStr = "";
         valStr = wkgStr.substring(x);
      }
          
      valStr = valStr.trim();

           valStr = assocCLRuntime.ParseStr(valStr, false, 2, true);

      if (getBlockNum() > 0) {
         Block b = assocCLRuntime.KB.getBlk()[getBlockNum()];
         valStr = b.ReplaceMetaBlockParm(valStr);
      }

      // A leading '=' is removed only after ParseStr and metablock replacement have run on the
      // value.
      if (valStr.length() > 0 && valStr.charAt(0) == '=') 
         valStr = valStr.substring(1);

      Variable v = assocCLRuntime.KB.FindVar(vStr,true,true);
      if (v == null) {
         assocCLRuntime.ShowTrace("ERROR: Illegal variable : " + valStr);
         assocCLRuntime.trace_DropFirstFromLBList();
         return "";
      }
      else if (v.getVType() == Variable.STATICLIST || v.getVType() == Variable.DYNAMICLIST) {
         // List variables take comma-separated values one at a time: "red, blue" assigns red and
         // then blue and reports them as the prompt followed by "red and blue".
         AssignInfoStr = v.getPromptToUse() + " ";
         while (valStr.trim().length() > 0) {
            x = valStr.indexOf(',');
            if (x > -1) {
               SLval = valStr.substring(0, x).trim();
               valStr = valStr.substring(x + 1).trim();
               connectorStr = " and ";
            }
            else {
               SLval = valStr.trim();
               valStr = "";
               connectorStr = "";
            }
            v.AssignVal(SLval, 0, false);
            AssignInfoStr = AssignInfoStr + SLval + connectorStr;
         }
      }
      else if (v.getVType() == Variable.CONTINUOUS) {
         v.AssignVal(valStr, 2, false);
         AssignInfoStr = "[" + v.getName() + "] " + " = " + valStr;
      }

      else if (v.getVType() == Variable.COLLECTION) {
         // A _UNIQUE suffix on the property, as in ADD_UNIQUE, is cut off, and addUnique is passed
         // as true.
         k = propStr.toUpperCase().indexOf("_UNIQUE");
         if (k > 0) {
            addUnique = true;
            propStr = propStr.substring(0,k);
         }
         else addUnique = false;

	 propStr = propStr.trim();
         if (propStr.equalsIgnoreCase("ADD")) {
            v.AddToCollection(valStr, false, blockNum, false,"", addUnique, true);
            AssignInfoStr = "[" + v.getName() + "] - " + v.getPromptToUse() + " - had " + valStr + " added.";
         }
         else if (propStr.equalsIgnoreCase("REPLACEAFTER")) {
	    // REPLACEAFTER takes "index", n, "new" and replaces the item n places after the first item
	    // equal to index, ignoring case. With items a, b, c, the value "a", 2, "z" replaces c; an
	    // empty index counts from the first item less one, so "", 2, "z" replaces b. Only targets
	    // with j+k not above the item count are written.
	    z2 = valStr.indexOf("\"",1);
	    if (z2 > 0) {
	       indexStr = valStr.substring(1,z2); // find index string
	       valStr = valStr.substring(z2+1).trim();
	       if (valStr.startsWith(",")) valStr = valStr.substring(1).trim();
	       z2 = valStr.indexOf("\"",0);
	       if (z2 > 0){
		  String numAfter = valStr.substring(0,z2).trim();
		  if (numAfter.endsWith(",")) numAfter=numAfter.substring(0, numAfter.length()-1).trim();
	          f = new Float(numAfter);
		  k = f.intValue(); // if no index
	          if (indexStr.trim().equals("")) k--;

		  String newStr = valStr.substring(z2);
		  newStr = v.dropQuote(newStr);

		  for (j=0; j<v.getRunCOLnumInList(); j++) {
                     if (indexStr.equalsIgnoreCase(v.getRunCOLValueCol()[j]) || indexStr.trim().equals("")) {
   		        if (j+k <= v.getRunCOLnumInList()) {
                           v.setRunCOLValueColItem(j+k,newStr);
                           break;
                        }
			else
		           assocCLRuntime.ShowTrace("ERROR: REPLACEAFTER too large for value list: "+valStr);
                     }
		  }
               }
            }
         }

         else if (propStr.equalsIgnoreCase("ASSIGNAFTER")) {
	    // ASSIGNAFTER takes "index", [A],[B] and gives the items after the first matching item to
	    // the listed variables in order. With items k, 5, 7, the value "k", [A],[B] sets A to 5
	    // and B to 7; an empty index matches the first item and starts with it, so A gets k and B
	    // gets 5.
	    z2 = valStr.indexOf("\"",1); // find index string
	    if (z2 > 0) {
	       s2 = valStr.substring(1,z2);
	       valStr = valStr.substring(z2+1).trim();
	       if (valStr.startsWith(",")) valStr = valStr.substring(1).trim();
	       valStr = v.dropQuote(valStr);

	       for (j=0; j<v.getRunCOLnumInList(); j++){
		  if (s2.equalsIgnoreCase(v.getRunCOLValueCol()[j]) || s2.trim().equals("")) {
		     StringTokenizer st = new StringTokenizer(valStr,",");
		     j++;
		     while (st.hasMoreTokens() && j < v.getRunCOLnumInList()) {
                        String tempVar = st.nextToken();
		        assignVar = assocCLRuntime.KB.FindVar(tempVar,true,true);

                        if (assignVar != null) {
			   if (s2.trim().equals("")) // if no index
                              assignVar.AssignVal(v.getRunCOLValueCol()[j-1], 2, false);
	                else
	                   assignVar.AssignVal(v.getRunCOLValueCol()[j], 2, false);
                        }
                        else
		           assocCLRuntime.ShowTrace("ERROR: Unknown variable in REPLACEAFTER: " + tempVar);
		        j++;
                     }
                     break;
                  }
	       }
	    }
	 }
         else if (propStr.equalsIgnoreCase("ADDFILE")) {
            doAddFile(valStr, v);
         }
         else if (propStr.equalsIgnoreCase("ADDSORTED")) {
            // The last comma separates the sort variable from the value; with no comma, nothing is
            // added.
            x = valStr.lastIndexOf(',');
            if (x > -1) {
               String sortVar = valStr.substring(x + 1).trim();
               valStr = valStr.substring(0, x).trim();
               v.AddToCollection(valStr, true, blockNum, true,sortVar, addUnique, true);
               AssignInfoStr = "[" + v.getName() + "] - " + v.getPromptToUse() + " - had " + valStr + " added sorted by " + sortVar;
            }
         }

         else if (propStr.equalsIgnoreCase("ADDFIRST")) {
            v.AddToCollection(valStr, true, blockNum, false, "", addUnique, true);
            AssignInfoStr = "[" + v.getName() + "] - " + v.getPromptToUse() + " - had " + valStr + " added as the first item.";
         }

         else if (propStr.equalsIgnoreCase("ADDVAR")) {
            Variable v2 = assocCLRuntime.KB.FindVar(valStr, true, true);

	    if (v2 != null) {
                String tempStr = v2.GetVariableValue(valStr, true, true, false, false, "", "");
                v.AddToCollection(tempStr, false, blockNum, false, "", addUnique, true);
                AssignInfoStr = "[" + v.getName() + "] - " + v.getPromptToUse() + " - had " + tempStr + " added.";
            }
         }

         else if (propStr.equalsIgnoreCase("ADDVARFIRST")) {
            Variable v2 = assocCLRuntime.KB.FindVar(valStr, true, true);

	    if (v2 != null) {
                String tempStr = v2.GetVariableValue(valStr, true, true, false, false, "", "");
                v.AddToCollection(tempStr, true, blockNum, false, "", addUnique, true);
                AssignInfoStr = "[" + v.getName() + "] - " + v.getPromptToUse() + " - had " + tempStr + " added as the first item.";
            }
         }

         else if (propStr.equalsIgnoreCase("COPY")) {
            v.CopyToCollection(valStr, addUnique);
            AssignInfoStr = "[" + v.getName() + "] - " + v.getPromptToUse() + " - copied the list from  " + valStr;
         }

         else if (propStr.equalsIgnoreCase("REMOVE")) {
            v.RemoveFromCollection(valStr);
                        AssignInfoStr = "[" + v.getName() + "] - " + v.getPromptToUse() + " - had item " + valStr + " removed from the list.";
         }

         else if (propStr.equalsIgnoreCase("DROPFIRST")) {
             // DROPFIRST and DROPLAST remove by the value of the first or last item and do nothing
             // on an empty collection.
             if (v.getRunCOLnumInList() > 0) {
               AssignInfoStr = "[" + v.getName() + "] - " + v.getPromptToUse() + " - had the first item,  " +
                                       v.getRunCOLValueCol()[0]+ ", removed from the list.";
               v.RemoveFromCollection(v.getRunCOLValueCol()[0]);
             }
         }

         else if (propStr.equalsIgnoreCase("DROPLAST")) {
            if (v.getRunCOLnumInList() > 0) {
               AssignInfoStr = "[" + v.getName() + "] - " + v.getPromptToUse() + " - had the last item,  " +
                                            v.getRunCOLValueCol()[v.getRunCOLnumInList()-1] + ", removed from the list.";
               v.RemoveFromCollection(v.getRunCOLValueCol()[v.getRunCOLnumInList()-1]);
            }
         }

         else if (propStr.equalsIgnoreCase("CLEAR")) {
             v.ClearCollection();
             AssignInfoStr = "[" + v.getName() + "] - " + v.getPromptToUse() + " - had the list cleared";
         }

         else {
	    assocCLRuntime.ShowTrace("ERROR: Illegal Collection Variable property or method: " + propStr);
         }
         state = NODEFIRED;
      }
      
      else if (v.getVType() == Variable.CONFIDENCE) {
	 
         state = NODEUNKNOWN;
         v.AssignVal(valStr, 2, false);
         AssignInfoStr = "[" + v.getName() + "]  = "+valStr;
         state = NODEFIRED;
      }

	   
      // Nodes that belong to a block record the block name and slot, the reason text and the
      // assignment summary on the variable.
      if(getBlockNum() > 0) {
         v.AddToSetByBlocks("("+assocCLRuntime.KB.getBlk()[getBlockNum()].getName()+":"+getIndex()+"): " + reasonStr + " THEN  " + AssignInfoStr + "<BR>");
         state = NODEFIRED; 
      }
      assocCLRuntime.trace_DropFirstFromLBList();
      return "";
   }
      
   /**
    * Adds the lines of a file or URL to collection v. It can take only the section between start
    * and end key markers, can leave out blank lines, and honours IF/ENDIF marker lines whose
    * conditions are evaluated with Expr. The file is read twice: once to count its lines and once
    * into fData.
    */
   private void doAddFile(String valStr, Variable v) {
      String s, testStr="", keyStr, testExpr;
      int x, IfCount = 0, z;
      boolean found, skipBlank = false, embeddedCORVIDIF;
      int FileLineCount, AtLine;
      String[] fData;
      URL fileURL = null;
      Expr exp = null;
      String AssignInfoStr = "";
      boolean addUnique = false;
      boolean skipRead;
      int i;
      URLConnection URLcnct;
      InputStream ins;
      BufferedReader inp;
      String stemp;
      embeddedCORVIDIF = false;

      // SKIP_BLANK and the embedded-IF option are found after the first character and cut off
      // together with what follows. Each of them clears any key, so the file is then read from the
      // top without section markers.
      if ((x = valStr.toUpperCase().indexOf("SKIP_BLANK")) > 0) {
         skipBlank = true;
         valStr = valStr.substring(0, x).trim();
      }
      if ((x = valStr.toUpperCase().indexOf("BREAK_ON_GARVEZO_IF")) > 0) {
         embeddedCORVIDIF = true;
         valStr = valStr.substring(0, x);
      } else embeddedCORVIDIF = false;

      try {
                // add a file to the value list
         x = valStr.indexOf(',');
         // "data.txt, part1" reads data.txt with the key part1.
         if (x  > -1) {
            keyStr = valStr.substring(x + 1).trim();
            valStr = valStr.substring(0, x).trim();
         } else keyStr ="";

	 if (embeddedCORVIDIF) keyStr = "";
         if (skipBlank) keyStr = "";

         valStr = assocCLRuntime.ParseStr(valStr, false, 2, true);
         valStr = assocCLRuntime.ParseStr(valStr, true, 1, true);
         if (keyStr.length() > 0) {
			 		 assocCLRuntime.ShowTrace("Attempting to read file " + valStr + "  key=" + keyStr);
	    }
         else {
			 		 assocCLRuntime.ShowTrace("Attempting to read file " + valStr);
	    }

	    if (valStr.substring(0,5).equalsIgnoreCase ("HTTP:")) { // if HTTP file name
		 fileURL = new URL(valStr);
            }
	    else if (valStr.substring(0, 5).equalsIgnoreCase("FILE:")) {
       		fileURL = new URL(valStr);
            }
	    
	 // handle windows directory names
	    else if (valStr.trim().charAt(1) == ':') {
       		valStr=valStr.replace('\\','/');
       		fileURL = new URL("FILE:///"+valStr);
            }
	    else {
		         assocCLRuntime.ShowTrace("Base URL = " + assocCLRuntime.baseURL);
			fileURL = new URL(assocCLRuntime.baseURL, valStr);
            }

		 URLcnct = fileURL.openConnection();
		 URLcnct.setUseCaches(false);
		 ins = URLcnct.getInputStream();
		 // An empty ReadEncoding uses the platform default charset.
		 if (assocCLRuntime.ReadEncoding.equalsIgnoreCase("")) 
		    inp = new BufferedReader(new InputStreamReader(ins));
		 else
		    inp = new BufferedReader(new InputStreamReader(ins,assocCLRuntime.ReadEncoding));


         if (keyStr.length() > 0)
            AssignInfoStr = "[" + v.getName() + "] - " + v.getPromptToUse() + " - had FILE " + valStr +" key="+keyStr+"  added.";
         else
            AssignInfoStr = "[" + v.getName() + "] - " + v.getPromptToUse() + " - had FILE " + valStr + " added.";
         found = false;

		 // first times around put input into local buffer
		 FileLineCount=0;
		 // The first pass only counts lines. fData gets one extra slot that stays null, and the
		 // later loops meet it as the end.
		 stemp = inp.readLine();
		 while (stemp != null) {
			FileLineCount++;
			stemp = inp.readLine();
		 }
		 inp.close();
	 
		 fData = new String[FileLineCount+1];
		 URLcnct = fileURL.openConnection();
		 URLcnct.setUseCaches(false);
		 ins = URLcnct.getInputStream();
		 if (assocCLRuntime.ReadEncoding.equalsIgnoreCase("")) 
			inp = new BufferedReader(new InputStreamReader(ins));
		 else
		    inp = new BufferedReader(new InputStreamReader(ins,assocCLRuntime.ReadEncoding));

	 	 FileLineCount=0;
		 stemp = inp.readLine();
		 while (stemp != null) {
                      fData[FileLineCount]=new String(stemp);
					 FileLineCount++;
					 stemp = inp.readLine();
         }
         inp.close();

         } catch (Exception e) {
			  assocCLRuntime.ShowTrace("ERROR: Could not read file " + valStr);
              return;
         }

		 // The embedded-IF option re-splits the joined text, and the new count is the number of
		 // entries before the first null.
		 if (embeddedCORVIDIF) {
			fData = fixEmbeddedCORVIDIF(fData,FileLineCount);
			for (i=0; fData[i] != null; i++);
			FileLineCount = i;
         }

	    AtLine = 0;
		  
		// read first garvezo_key line
	 
		if (keyStr.length()>0) {
                    // Looks for the start marker built from the key with spaces removed, in either
                    // comment form, matching while ignoring spaces and case; reading begins on the
                    // line after it. With no marker the scan reaches the null slot, where
                    // indexOfNoSpace returns -1, AtLine passes FileLineCount, and nothing is
                    // added.
                    while (AtLine <= FileLineCount) {
			s = fData[AtLine];
			AtLine++;
		        testStr = "<!-CORVID_KEY="+removeSpaces(keyStr)+"->";
			z = indexOfNoSpace(s,testStr,true);
			if (z > -1) {
  			   s = s.substring(z);
                           break;
                        }
			testStr = "<!--CORVID_KEY="+removeSpaces(keyStr)+"-->";
			z = indexOfNoSpace(s,testStr,true);
			if (z > -1) {
  			   s = s.substring(z);
                           break;
                        }
                    }
		}
               
	     
	    while (AtLine < FileLineCount) {
		skipRead = false;
		s = fData[AtLine];

                      // skip a #GARVEZO_ENDIF line
			
			if (s.length() >= 14 && s.substring(0,14).equalsIgnoreCase("#GARVEZO_ENDIF")) {
			   // An ENDIF line is passed over. skipRead makes this pass only check the next line
			   // for an IF, and leaves adding that line to the next pass.
			   try {
			      AtLine++;
			      s = fData[AtLine];
			   }
			   catch(Exception e) { s = null; }
			   skipRead = true;
                        }
				 

                        // check for #Garvezo_IF command on the read line

			if (s != null && s.length() >= 12 && s.substring(0,12).equalsIgnoreCase("#GARVEZO_IF ")) {
			   // The condition is the rest of the line after the eleven-character marker, run
			   // through ParseStr before Evaluate; evaluation errors are ignored.
			   testExpr = s.substring(11).trim();
			   testExpr = assocCLRuntime.ParseStr(testExpr,false, 2, true);
			   if (testExpr.length() > 0) {
			 
			      exp = new Expr(assocCLRuntime);
			      exp.setStr(testExpr, null);
			      try {
				 exp.Evaluate(true, false, true,false);
			      } catch (Exception e) {}
                     
			      // A true condition drops only the IF line itself; AtLine now points at the next
			      // line, which the next pass reads.
			      if (exp.isBValue())  {
				 
				 // ignore IF statement, and read next line
				 AtLine++;
				 s = fData[AtLine];
				 skipRead = true;
			      }
			      else {
				 
				 // skip to next #Garvezo_ENDIF
				 IfCount = 1;
				 // A false condition skips to the matching ENDIF and counts nested IF lines. For a
				 // body of IF, ENDIF, ENDIF after it, the count returns to 0, and AtLine sits on
				 // the line after the second ENDIF.
				 AtLine++;
				 s = fData[AtLine];
				 skipRead = true;
				 while (s != null && IfCount > 0) {
                                    if (s.length() >= 12 && s.substring(0,12).equalsIgnoreCase("#GARVEZO_IF ")) IfCount++;
				    else if (s.length() >= 14 && s.substring(0,14).equalsIgnoreCase("#GARVEZO_ENDIF")) IfCount--;   
				    AtLine++;
				    s = fData[AtLine];
				    skipRead = true;
				 }
                        
				 // should be at the #garvezo_ENDIF now
			      }
			   }
			}
		  
			if (s != null && !skipRead) {
			   s = assocCLRuntime.ParseStr(s, false, 2, true);
			   // With a key, an end marker on the line stops the read. The text before the marker
			   // is kept, less the character just before it, and found moves AtLine past the end.
			   if (keyStr.length() > 0) {
			      testStr = "<!-GARVEZO_KEY_END="+removeSpaces(keyStr)+"->";
			      z = indexOfNoSpace(s,testStr,false);
			      if (z > -1) {
				 found = true;
				 if (z > 0) 
				    s = s.substring(0,z-1);
				 else  
				    s = "";
			      }
			      else {
				 testStr = "<!--GARVEZO_KEY_END="+removeSpaces(keyStr)+"-->";
				 z = indexOfNoSpace(s,testStr,false);
				 if (z > -1) {
				    found = true;
				    if (z > 0) 
				       s = s.substring(0,z-1);
				    else  
				       s = "";
				 }
			      }
			   }   // now the part before the end is in s
			   // Blank lines are added unless SKIP_BLANK was given.
			   if (!skipBlank || s.length() > 0) 
			      v.AddToCollection(s, false, blockNum, false, "", addUnique, false);
			   if (!found) {
			      AtLine++;
			      s = fData[AtLine];
			   }
			   else AtLine = FileLineCount+1;

			}
		  
		     }
}

   /**
    * Turns HTML entities in a condition back into characters. &amp; is decoded last, so "&amp;lt;"
    * yields the text "&lt;" rather than "<".
    */
   private String fixHTMLFormula(String s) {
	   String t = assocCLRuntime.replace(s,"&gt;",">");
	   t = assocCLRuntime.replace(t,"&#62;",">");
	   t = assocCLRuntime.replace(t,"&lt;","<");
	   t = assocCLRuntime.replace(t,"&#60;","<");
	   t = assocCLRuntime.replace(t,"&nbsp;","");
	   t = assocCLRuntime.replace(t,"&#160;",">");
	   t = assocCLRuntime.replace(t,"&quot;","\"");
	   t = assocCLRuntime.replace(t,"&#34;","\"");
	   t = assocCLRuntime.replace(t,"&amp;","&");
	   t = assocCLRuntime.replace(t,"&#38;","&");
	   return t;
   }

   /**
    * Joins all lines with spaces and cuts the text again, so that each IF condition, each ENDIF
    * and each "<!-...->" comment is an entry of its own, with the text between them in separate
    * entries. The array is sized from the marker count and stays null after the last entry, which
    * the caller uses as the end. Any exception returns what has been built so far.
    */
   private String[] fixEmbeddedCORVIDIF(String[] inpList, int maxLines) {
      String[] NewList;
      String s,t;
      int i, startPt = 0, endPt = 0, j=0, count = 0;

      s = "";
      for (i = 0; i < maxLines; i++)
         s = s + inpList[i]+" ";

      count = 0;
      // Counts markers of both kinds to size the output at two entries per marker, plus two.
      i = s.toUpperCase().indexOf("#GARVEZO");
      while (i > -1) {
         count++;
         i = s.toUpperCase().indexOf("#GARVEZO",i+1);
      }

      i = s.toUpperCase().indexOf("<!-");
      while (i > -1) {
         count++;
         i = s.toUpperCase().indexOf("<!-",i+1);
      }

      NewList = new String[2*(count+1)];
      try {
         while (endPt < s.length()) {
	    if (s.substring(endPt).toUpperCase().startsWith("#GARVEZO_")) {
               // The text before an ENDIF becomes one entry and the marker another. startPt moves
               // past the 14-character marker, and endPt reaches the same place after the
               // increment below.
               if (s.substring(endPt).toUpperCase().startsWith("#GARVEZO_ENDIF")) {
                  t = s.substring(startPt,endPt);
                  NewList[j] =new String(s.substring(startPt,endPt));
                  j++;
		  NewList[j] = new String("#GARVEZO_ENDIF");
		  j++;
		  startPt = endPt+14;
		  endPt = endPt+13;
               }
               else if (s.substring(endPt).toUpperCase().startsWith("#GARVEZO_IF ")) {
                  t = s.substring(startPt,endPt);
                  NewList[j] = new String(s.substring(startPt,endPt));
	          j++;

		  i = s.indexOf("<",endPt);
                  // An IF entry runs from the marker to just past the ')' that closes its first
                  // '(', with entities decoded: "#..._IF ([A] &gt; 1) text" gives an entry ending
                  // in "([A] > 1)". Without balanced brackets no entry is made, and the marker
                  // stays in the surrounding text.
                  i = EndOfGarvezoExpr(s,endPt);
		  if (i > 0) {
                     t = s.substring(endPt,i);
		     String tempFormula = s.substring(endPt,i);
                     tempFormula = fixHTMLFormula(tempFormula);
                     NewList[j] = new String(tempFormula);
	             j++;
		     startPt = i;
		     endPt = i+1;
		  }
		}
	    }
	    else if (s.substring(endPt).startsWith("<!-")) { // remove comment with GARVEZO commands
	       // A comment up to and including "->" becomes its own entry. The next chunk starts one
	       // character later, so the character right after "->" is dropped.
	       i = s.indexOf("->",endPt);
	       if (i > 0) {
		  t = s.substring(startPt,endPt);
		  NewList[j] = new String(s.substring(startPt,endPt));
		  j++;
		  t = s.substring(endPt,i+2); // send this to parser
                  NewList[j] = new String(s.substring(endPt,i+2));
		  j++;
		  startPt = i+3;
		  endPt = i+3;
		}
	    }
	    endPt++;
	 }
         // The text remaining after the last marker becomes the final entry.
         t = s.substring(startPt,endPt);
         NewList[j] = new String(s.substring(startPt,endPt));
      }
      catch (Exception e) {}
      return NewList;

   }

   /**
    * Returns the index just past the ')' that brings the bracket depth back to zero, counting only
    * brackets outside double quotes: in "IF (a(b)) c", starting at 0, it returns 9. Returns 0 when
    * no such ')' is found.
    */
   private int EndOfGarvezoExpr(String s, int atPt) {
      int count = 0;
      int i;
      boolean inQuote = false;
      int l = s.length();

      for (i = atPt; i < l; i++){
         if (s.charAt(i) == '(' && !inQuote)
            count++;
         else if (s.charAt(i) == ')' && !inQuote){
            if (--count == 0) {
               s.substring(atPt,i);
               return i+1;
            }
         }
         else if (s.charAt(i) == '"')
            inQuote = !inQuote;
      }

      return 0;
   }

   /**
    * Finds test in str, ignoring case and skipping spaces in str but not in test, so test should
    * contain none. Returns the first matched index or, with retStart, the index just past the
    * match: for "x a b" and "AB" that is 2, or 5 with retStart. Any exception, such as a null str,
    * gives -1.
    */
   private int indexOfNoSpace(String str, String test,boolean retStart) {
      int i,j,k;
      String t,s;

      try {
         t = test.toUpperCase();
         s = str.toUpperCase();
         for (i = 0; i < s.length(); i++) {
            if (s.charAt(i) == t.charAt(0)) {
               j = 0;
	       k = i;
	       while (j < t.length()) {
		  while (s.charAt(k) == ' ') k++;
		  if (s.charAt(k) != t.charAt(j)) break;
                  j++;
		  k++;
               }
               if (j == t.length()) {
		  if (retStart) return k;
		  return i;
               }
            }
         }
      }
      catch (Exception e) { return -1; }
      return -1;
   }
      
   /**
    * Removes only ' ' characters and leaves tabs: "a b" gives "ab".
    */
   private String removeSpaces(String s) {
      String t = "";

      for (int i = 0; i < s.length(); i++)
	 if (s.charAt(i) != ' ')
            t = t + s.charAt(i);
      return t;
   }

   /**
    * True when c occurs in text outside any run quoted by ", ' or `. In a "{" b a '{' gives false,
    * and in {x} it gives true. An unclosed quote leaves i at the end, and the following charAt
    * throws.
    */
   private boolean charNotInQuote(char c) {
      String s = text;
      char quoteChar;
      int l = s.length();

      for (int i = 0; i < l; i++) {
         if (s.charAt(i)  == '"' ||
             s.charAt(i)  == '\'' ||
             s.charAt(i)  == '`') {
            quoteChar = s.charAt(i);
            i++;
            while (i < l && s.charAt(i) != quoteChar) i++;
         }

         if (s.charAt(i) == c)
            return true;
      }
                           
      return false;
   }

   /**
    * Decides this IF node, asking or deriving values as needed, and caches the answer in state.
    * Every return calls trace_DropFirstFromLBList once.
    */
   public boolean FullTest(boolean allowDerive, Block metaBlock) {
      int i, eqPt;
      String varName, testStr, MBStr;
      Variable v;
      int[] valueNum;
      Expr testExp = new Expr(assocCLRuntime);
      char eType;
      boolean UseNot = false;

      if (getKey() != "IS1") {
          assocCLRuntime.trace_AddToLBList( assocCLRuntime.KB.getBlk()[getBlockNum()].getName()+ " : " +
  			       getIndex() +  " - " + getText());
      }

      // Do any remaining string parsing

      if (text.indexOf("{") > -1) {
         // Braces in the text make the node's own block the default metablock. A brace outside
         // quotes also requires that block to have a metablock file; otherwise the node fails with
         // a trace.
         if (metaBlock == null)
            metaBlock = assocCLRuntime.KB.getBlk()[blockNum];
         if (charNotInQuote('{')) {
            Block mb = assocCLRuntime.KB.getBlk()[blockNum];
            if (mb.getMetaBlockFile(false).length() <= 0) {
               assocCLRuntime.ShowTrace("ERROR: Improper use of MetaBlock parameter. MetaBlocks can only be run in Forward Chaining. : "+getText());
		assocCLRuntime.trace_DropFirstFromLBList();
               return false;
	    }
	    metaBlock = mb;
         }
      }

      if (key.charAt(0) != 'I') {
         assocCLRuntime.ShowTrace("Invalid IF Node: " + key);
			assocCLRuntime.trace_DropFirstFromLBList();
         return false;
      }

      // The second key character picks the test: 'S' a value test "name = values", and 'E' or 'C'
      // an expression. Any other character gives false.
      eType = key.charAt(1);
      if (eType == 'S') {   // single valued IF statement
         eqPt = getText().indexOf('=');
         if (eqPt < 1) {
            assocCLRuntime.ShowTrace("Invalid IF Test: " + getText());
			assocCLRuntime.trace_DropFirstFromLBList();
            return false;
         }

         // parse IF logic
         varName = getText().substring(0, eqPt).trim();
         testStr = getText().substring(eqPt + 1).trim();

         // check for logical not symbol (!)
         if (varName.endsWith("!")) {
            // A '!' at the end of the name inverts the result.
            UseNot = true;
            varName = varName.substring(0, eqPt - 1).trim();  // drop the ! sign
         }
         else
            UseNot = false;

         v = assocCLRuntime.KB.FindVar(varName, true, true);
         if (v == null) {
            assocCLRuntime.ShowTrace("Invalid Variable Name: " + getText());
			assocCLRuntime.trace_DropFirstFromLBList();
            return false;
         }

         // Keeps calling GetVariableValue until the variable has been asked or has a final value,
         // so this can block on input; an undo ends the test as false.
         while (!v.isRunValAsked() && !v.isRunFinalValue()) {
            v.GetVariableValue(varName, allowDerive, true, false, false, "", "");
            if (assocCLRuntime.doUndo) {
				assocCLRuntime.trace_DropFirstFromLBList();
				return false;
            }
         }

         // True when any matching value is selected, inverted by '!'. The result is also stored in
         // state for QuickCheck.
         valueNum = v.FindValueNumArray(testStr);
         for (i=0; valueNum[i] != -1; i++) {
            if (v.getSLValues()[valueNum[i]].isSelected()) {
               state = NODETRUE;
               if (!UseNot) {
					assocCLRuntime.trace_DropFirstFromLBList();
					return true;
				}
               else {
				   state = NODEFALSE;
					assocCLRuntime.trace_DropFirstFromLBList();
					return false;
				}
            }
         }

         state = NODEFALSE;
         if (!UseNot) {
				assocCLRuntime.trace_DropFirstFromLBList();
				return false;
			}
         else {
                 state = NODETRUE;
					assocCLRuntime.trace_DropFirstFromLBList();
					return true;
			}
      }

      else if (eType == 'E' || eType == 'C') {
         MBStr = assocCLRuntime.ParseStr(getText(), false, 2, true);
         // After parsing, text starting with LABEL( is a label test and passes.
         if (MBStr.toUpperCase().startsWith("LABEL("))		//skip label tests
         {
			assocCLRuntime.trace_DropFirstFromLBList();
         	return true;
         }

	 // Metablock parameters are replaced only when a metablock is known, and that block is also
	 // handed to Expr.
	 if (metaBlock != null)
	    MBStr = metaBlock.ReplaceMetaBlockParm(MBStr);
         testExp.setStr(MBStr, metaBlock);
	 try {
            testExp.Evaluate(allowDerive, false, true, false);
         } 
	 catch (Exception e) {
      	        assocCLRuntime.ShowTrace(e.toString(),true);
		    state = NODEFALSE;
			assocCLRuntime.trace_DropFirstFromLBList();
		    return false;
	    }
        // An expression that did not evaluate leaves state unchanged and returns false at the end.
        if (testExp.isEvaluated()){
            if (testExp.isBValue()) {
               state = NODETRUE;
					assocCLRuntime.trace_DropFirstFromLBList();
					return true;
            }
            else {
               state = NODEFALSE;
					assocCLRuntime.trace_DropFirstFromLBList();
					return false;
            }
         }
      }
		assocCLRuntime.trace_DropFirstFromLBList();
      return false;
   }

   /**
    * Resets the run state so the node can be tested and fired again; key, text and links stay.
    */
   public void ClearNode() {
      state = NODEUNKNOWN;
      status = -1;
      list = null;
      numInList = 0;
   }
 
   /**
    * status is copied only for nodes outside logic blocks and becomes -1 otherwise, so a copied
    * logic node starts its work afresh. list is copied into a new array holding the same strings,
    * and a null list leaves to.list as it was; nodeList, image and the runtime reference are not
    * copied.
    */
   public void copyState(RunNode to) {
      to.key = key;
      to.lastSibling = lastSibling;
      to.ndNext = ndNext;
      to.parent = parent;
      to.child = child;
      to.tag = tag;
      to.text = text;
      to.state = state;
      if (assocCLRuntime.KB.getBlk()[blockNum].getBType() == Block.LOGICBLOCK)
	      to.status = -1;
      else
   	      to.status = status;
      to.numInList = numInList;
      
      if (list != null) {
         to.list = new String[list.length];
         for (int i=0; i < list.length; i++)
	    to.list[i] = list[i];
      }

      to.blockNum = blockNum;
      to.index = index;
   }

   /**
    * -1 when no multi-step work is pending. Otherwise it is the position in list for ASK, FORWARD,
    * EXEC and EACH_FROM FOR, or, in FireNode, the number of gathered IF ancestors.
    */
   private int status;
   /**
    * Count of used entries in list; the arrays are allocated larger.
    */
   private int numInList;
   /**
    * Work list of the current multi-step command: variable names, block names or the FOR layout,
    * or null when none is kept.
    */
   private String[] list;
   /**
    * Undecided IF ancestors gathered by FireNode, nearest first.
    */
   private RunNode[] nodeList;
   /**
    * Slot of this node's block in KB.getBlk() and of the node in that block's getRN() array.
    */
   private int blockNum, index;
   private Runtime assocCLRuntime;

   // GARVEZO Data values

   static int STATICLIST = 0;
   /**
    * Variable type codes; within this class only DoDERIVECmd uses them, and the other methods
    * compare against Variable's constants.
    */
   static int DYNAMICLIST = 1;
   static int CONTINUOUS = 2;
   static int COLLECTION = 3;
   static int CONFIDENCE = 4;

   /**
    * The first character gives the node kind used here: 'I' an IF node, 'T' a THEN, 'A' an action,
    * with 'W' and 'F' as in DoCmdNode. For an IF node the second character picks its test.
    */
   private String key;
   /**
    * Slots in the block's getRN() array. parent and ndNext use -1 for none, which ends the parent
    * walks and the THEN chain.
    */
   private int lastSibling, ndNext, parent, child;
   private String tag, text;
   private int state;
   private int image;
}
