package Garvezo;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

public class Runtime extends Applet implements MouseListener, KeyListener, WindowListener {

   String ReadEncoding = "";                // Encoding used when reading files; empty for the default
   String pendingErrorMessage = new String();  // Error to be shown on the next screen
   boolean RuleBookSystem = false;       // Signals that this KB is running under a RuleBook system
   int appletWidth = 700;
   int useAppletWidth = -1;    // Width used for the interview window; -1 until computed
   boolean firstQuestion = true;   // Used for ensuring that Back and Restart buttons are not shown
   boolean CheckSizeOnRedraw = false;  // Re-reads the applet width each time a screen is built
   int PadWidth = 0;
   boolean allowTraceCmd = false;
   Component setFocusTo = null;         // Component to receive focus once the screen is built
   boolean StopExec;
   boolean BtnOnRight = false;      // To have buttons right-aligned
   boolean UndoInAsk = false;
   URL baseURL;
   public KBFile KB;
   public Applet GarvezoApp = null;           // Applet running the Runtime class
   Panel pnlMain = new Panel();
   ScrollPane scrlMain = new ScrollPane();
   Panel pnlAskAll = new Panel();                     // All Ask panels go on this one
   boolean defaultAddBack = true;
   boolean defaultAddRestart = true;
   boolean addBack = true;
   boolean addRestart = true;
   boolean addGarvezoLink = true;
   boolean addOK = true;
   boolean addOKNotLast = true;
   boolean addSpecialAction = false;
   Vector scrPanel;
   int numPanel = 0;
   Vector scrLabel;
   int numLabel;
   int maxLabel;
   Vector scrCbx;
   java.awt.List[] scrList;
   int numList;
   Choice[] scrChc;
   int numChc;
   Vector scrTextField;
   int numTextField;
   TextArea[] scrTextArea;
   int numTextArea;
   int numRows;
   boolean btnInOneLine = false;
   boolean AllBtnLeft = false;
   Panel pnlOKBtn = new Panel();
   Button btnAskDataIn = new Button();
   Button btnRestart = new Button();
   Button btnSpecialAction = new Button();
   String OKbtnLabel = "   OK   ";
   String BACKbtnLabel = " Back ";
   String RESTARTbtnLabel = " Restart ";

   /**
    * Builds one screen. type 0 uses the title commands, 1 the result commands, 2 tab-separated
    * commands in name, and 3 commands read one per line from the file named in name. With preparse
    * true, the commands are first run through ParseStr without building components, and the method
    * then calls itself with preparse false to build the screen.
    */
   public void ShowScreen(int type, String name, boolean SetAddOK, boolean doingTitle, boolean preparse) {
      // Displays a screen built from the title commands, the result commands,
      // tab-separated commands passed in name, or commands read from a file.
      // Presents OK, BACK and RESTART buttons as the commands allow.
      // SetAddOK is a parameter to allow the called function to set whether to include
      // OK button.
      String[] cmdLine = new String[1];
      Panel tempPanel = new Panel();
      URL fileURL = null;
      int LayoutUpTo = 0;
      Panel sameLinePnl = new Panel();
      FlowLayout sameLineFL = new FlowLayout(FlowLayout.LEFT, PadWidth, 0);
      boolean onSameLine = false;
      String fullTstr = "";
      String ver = null;

      boolean runningOnMac = false;
      if (System.getProperty("os.name").toUpperCase().indexOf("MAC") > -1) {
         runningOnMac = true;
      } else {
         runningOnMac = false;
      }

      if (StopExec) {return;}

      // KBWIDTH "0" or missing means the applet's current width is used. A width still of 0, or
      // any exception, falls back to 700. Resetting useAppletWidth forces the interview width to
      // be recomputed below.
      if (CheckSizeOnRedraw) {
         String appWdthStr;
         try {
            appWdthStr = getParameter("KBWIDTH", "0");
            if ("0".equals(appWdthStr)) {
               try {
                  ver = System.getProperty("java.version");
               } catch (Exception e) {
                  ver = null;
               }
               Long l;
               if (ver == null || ver.startsWith("1.0") || ver.startsWith("1.1")) {
                  l = new Long(getSize().width);
               } else {
                  l = new Long(getSize(null).width);
               }
               appWdthStr = l.toString();
               useAppletWidth = -1;
            }
            if ("0".equals(appWdthStr)) {appWdthStr = "700";}
         } catch (Exception e) {
            appWdthStr = "700";
         }
         Long l = new Long(appWdthStr);
         appletWidth = l.intValue();
      }
      // Uses 90% of the applet width when a tenth of it exceeds 30 pixels, for example 700 gives
      // 630. Otherwise it subtracts 20 and drops the Garvezo link, for example 300 gives 280.
      if (useAppletWidth == -1) {
         Double tempd;
         if (appletWidth * .1 > 30) {
            tempd = new Double(appletWidth * .9);
         } else {
            tempd = new Double(appletWidth - 20);
            addGarvezoLink = false;
         }
         useAppletWidth = tempd.intValue();
      }
      int mainWidth = useAppletWidth;
      setFocusTo = null;
      boolean saveBACK = false;
      UndoInAsk = false;

      // The preparse pass keeps the previous component lists, because it adds nothing to the
      // screen.
      if (!preparse) {
         pnlAskAll.removeAll();
         pnlAskAll.invalidate();
        SetPanelBackgroundFull(pnlAskAll,null);

         scrPanel = new Vector();
         numPanel = 0;

         scrLabel = new Vector();
         numLabel = 0;
         maxLabel = 1000;
         scrCbx = new Vector();
         scrList = new java.awt.List[100];
         numList = 0;
         scrChc = new Choice[100];
         numChc = 0;
         scrTextField = new Vector();
         numTextField = 0;
         scrTextArea = new TextArea[50];
         numTextArea = 0;
         numRows = 0;
      }

      // Later rules override earlier ones. Title screens and the first question never get Back or
      // Restart, whatever the defaults say.
      addOK = SetAddOK;
      addOKNotLast = true;
      addBack = defaultAddBack;
      addRestart = defaultAddRestart;
      btnInOneLine = false;
      if (!SetAddOK) {
         addBack = false;
         addRestart = true;
      }
      if (doingTitle) {
         addBack = false;
         addRestart = false;
      }
      if (firstQuestion) {
         addBack = false;
         addRestart = false;
      }

      // The message is cleared before the recursive call, so the error screen does not trigger
      // itself again. The requested screen is not shown at all in this call.
      if (pendingErrorMessage.length() > 0) {
         String tempStr = "TEXT \"" + pendingErrorMessage + "  \" FORMAT:  SIZE=14 STYLE=Bold FCOLOR=255,0,0 BCOLOR=255,255,255";
         pendingErrorMessage = "";
         ShowScreen( 2, tempStr, false, false, false);
         return;
      }

      BufferedReader inp;
      String stemp;
      if ( type == 0 ) {
         cmdLine = new String[KB.getNumTitleCmds()];
         for (int i = 0 ; i < KB.getNumTitleCmds() ; i++ ) {
            cmdLine[i] = KB.getTitleCmds()[i].trim();
         }
      } else if ( type == 1 ) {
         cmdLine = new String[KB.getNumResultCmds()];
         for (int i = 0 ; i < KB.getNumResultCmds() ; i++ ) {
            cmdLine[i] = KB.getResultCmds()[i].trim();
         }
      } else if ( type == 2 ) {     // Commands passed in name, separated by tabs
         String[] cmdParts = BreakOnTabs(name);
         int count = cmdParts.length;
         cmdLine = new String[count];
         for (int i = 0; i < count; i++) {
            cmdLine[i] = cmdParts[i].trim();
         }
      } else if ( type == 3) {      // Commands read from the file named in name
         // The file is read twice. The first pass counts the lines and the second fills an array
         // of exactly that size.
         int i = 0;
         String fileInp;
         try {
            // Names starting with "HTTP:" are used as given. A colon after the first character, as
            // in "C:\kb\scr.txt", marks a local file path. Anything else is resolved relative to
            // baseURL.
            if (name.substring(0,5).equalsIgnoreCase("HTTP:")) {
             fileURL = new URL(name);
            } else if (name.indexOf(":") > 0) {
             fileURL = new URL("file:\\" + name);
            } else {
                fileURL = new URL(baseURL,name);
            }
            if (ReadEncoding.equalsIgnoreCase(""))
             {inp = new BufferedReader(new InputStreamReader(fileURL.openStream()));}
            else {inp = new BufferedReader(new InputStreamReader(fileURL.openStream(),ReadEncoding));}
            fileInp = "";
            i = 0;
            stemp = "";
            while (stemp != null) {
             if (preparse) {stemp = ParseStr(stemp,false,2,true);}
             fileInp = fileInp + stemp.trim() + " ";
             stemp = inp.readLine();
             if ( stemp != null) { i++; }
            }
            inp.close();
         } catch (java.io.IOException e) {
            ShowTrace("ERROR: Not able to read file: " + name, true);
         }
         // The array is resized only when the first pass counted at least one line.
         if ( i > 0 ) {
            cmdLine = new String[i];
            try {
             if (ReadEncoding.equalsIgnoreCase("")) {inp = new BufferedReader( new InputStreamReader(fileURL.openStream()));}
             else {inp = new BufferedReader( new InputStreamReader(fileURL.openStream(),ReadEncoding));}
             fileInp = "";
             stemp = "";
             i = 0;
             while (stemp != null) {
                if (preparse) {stemp = ParseStr(stemp,false,2,true);}
                fileInp = fileInp + stemp.trim() + " ";
                stemp = inp.readLine();
                if ( stemp != null) {
                   cmdLine[i] = stemp;
                   i++;
                }
             }
             inp.close();
            } catch (java.io.IOException e) {
             ShowTrace("ERROR: Not able to read file: " + name, true);
            }
         }
      }
      // Blank commands produce no panel.
      for (int atCmd = 0; atCmd < cmdLine.length; atCmd++ ) {
         if (cmdLine[atCmd].trim().length() == 0) {continue;}
         if ( !preparse ) {
            // SAMELINE_END must be tested before SAMELINE, because it also starts with "SAMELINE".
            // Until SAMELINE_END appears, every following command panel goes into one left-aligned
            // row.
            if (cmdLine[atCmd].toUpperCase().startsWith("SAMELINE_END")) {
               onSameLine = false;
               continue;
            } else if (cmdLine[atCmd].toUpperCase().startsWith("SAMELINE")){
               onSameLine = true;
               sameLinePnl = new Panel();
               sameLineFL = new FlowLayout(FlowLayout.LEFT,PadWidth, 0);
               sameLinePnl.setLayout(sameLineFL);
               sameLinePnl.setVisible(false);
               pnlAskAll.add(sameLinePnl);
               sameLinePnl.setVisible(true);
               scrPanel.addElement(sameLinePnl);
               continue;
            }

            tempPanel = new Panel();
            SetPanelBackgroundFull(tempPanel, null);
            scrPanel.addElement(tempPanel);
            if (onSameLine) {
               tempPanel.setVisible(false);
               sameLinePnl.add(tempPanel);
               tempPanel.setVisible(true);
            } else {
               tempPanel.setVisible(false);
               pnlAskAll.add(tempPanel);
               tempPanel.setVisible(true);
            }
         }
         // The padding keeps the fixed-length prefix tests below, up to 14 characters, from
         // running past the end of a short command. It also guarantees that cmd contains a space.
         cmdLine[atCmd] += "                         ";
         if ( cmdLine[atCmd].substring(0,4).equalsIgnoreCase("ASK ")) {
            BuildScrASKPanel(cmdLine[atCmd].substring(4).trim(),tempPanel, preparse);
            saveBACK = true;
            UndoInAsk = true;
         } else if ( cmdLine[atCmd].substring(0,8).equalsIgnoreCase("BUTTONS:")) {
            String cmdFormat = cmdLine[atCmd].toUpperCase();  // To allow easier location of parts of command
            // The command is upper-cased, so these keywords match in any case. They always follow
            // "BUTTONS:", so a position above 0 is enough.
            if (cmdFormat.indexOf("NOBACK") > 0) { addBack = false; }
            if (cmdFormat.indexOf("NORESTART") > 0) { addRestart = false; }
            if (cmdFormat.indexOf("NOCORVIDLINK") > 0) { addGarvezoLink = false; }
            if (cmdFormat.indexOf("LASTSCREEN") > 0) { addOK = false; }
            if ( cmdFormat.indexOf("ONELINE") > 0) {
               btnInOneLine = true;
               AllBtnLeft = false;
            }
            // ONELINE and ALIGNLEFT exclude each other. When both are given, ALIGNLEFT wins
            // because it is tested last.
            if ( cmdFormat.indexOf("ALIGNLEFT") > 0) {
               AllBtnLeft = true;
               btnInOneLine = false;
            }
            // This method never sets BtnOnRight back to false, so once a command sets it, later
            // screens keep it.
            if ( cmdFormat.indexOf("BUTTONSTORIGHT") > 0) {
               BtnOnRight = true;
            }
         } else if ( cmdLine[atCmd].substring(0,13).equalsIgnoreCase("DISPLAY_HTML ")) {
            if ( !preparse) { dispHTMLPage(cmdLine[atCmd].substring(14).trim()); }
         } else if ( cmdLine[atCmd].substring(0,10).equalsIgnoreCase("BACKGROUND")) {
            // Only the text before FORMAT: is taken as the colour.
            String cmdOther = cmdLine[atCmd].substring(10).trim();
            int x = cmdOther.indexOf("FORMAT:");
            if (x > 0) {cmdOther = cmdOther.substring(0,x-1).trim();}
            KB.setSysDefaultBackground(MakeJavaColor(cmdOther));
            SetPanelBackgroundFull(tempPanel, null);
            // The whole ask area and the applet take the colour only when BACKGROUND is the
            // screen's first command.
            if (atCmd == 0) {
               SetPanelBackgroundFull(pnlAskAll,null);
               if ( GarvezoApp != null ) {
                  GarvezoApp.setBackground(pnlAskAll.getBackground());
               }
            }
         } else {
            // Build type dependent information
            String cmd = new String(cmdLine[atCmd] + "                  ");
            cmd = ParseStr(cmd,false,2, true);
            int x = cmd.indexOf(' ');
            // A command line read from a file keeps its leading spaces. One that starts with a
            // space therefore gets an empty cmdType and is reported as unrecognized.
            String cmdType = cmd.substring(0,x).trim();
            String cmdOther = cmd.substring(x).trim();
            // LastTextChar shrinks to just before the earliest option keyword, so the text
            // argument ends where the options begin. cmd still holds the leading space that the
            // trimmed cmdOther dropped, and x-1 corrects for it. For example, cmd ' "Hi" FORMAT:
            // SIZE=12' finds " FORMAT:" at 5, so cmdOther is cut to 4 characters, '"Hi"'.
            int LastTextChar = cmdOther.length();
            cmd = cmd.substring(x);
            x = cmd.toUpperCase().lastIndexOf("LIMIT:");
            String cmdLimit;
            if (x > -1) {
               cmdLimit = cmd.substring(x+6).trim();
               // The limit ends at its second double quote, and the closing quote is kept.
               int z = cmdLimit.indexOf('"',1);
               if (z > 0) { cmdLimit = cmdLimit.substring(0,z+1); }
               LastTextChar = MinVal(LastTextChar,x-1);
            } else {
               cmdLimit = "";
            }
            if (RuleBookSystem && cmdOther.startsWith("ASKED")) { cmdLimit = "ASKED"; }
            x = cmd.toUpperCase().lastIndexOf("INSTEAD:");
            String cmdInstead;
            if (x > -1) {
               cmdInstead = cmd.substring(x+8).trim();
               LastTextChar = MinVal(LastTextChar,x-1);
            } else {
               cmdInstead = "";
            }
            x = cmd.toUpperCase().lastIndexOf(" FORMAT:");
            String cmdFormat;
            if (x > -1) {
               cmdFormat = cmd.substring(x+8).trim();
               LastTextChar = MinVal(LastTextChar,x-1);
               // Unlike BUTTONS:, these flags are matched with exact case, for example "NoBack".
               if (cmdFormat.indexOf("NoBack") > 0) { addBack = false; }
               if (cmdFormat.indexOf("NoRestart") > 0) { addRestart = false; }
               if (cmdFormat.indexOf("NoGarvezoLink") > 0) { addGarvezoLink = false; }
               if (cmdFormat.indexOf("LastScreen") > 0) { addOK = false; }
               if (cmdFormat.indexOf("ButtonsToRight") > 0) { BtnOnRight = true; }
            } else {
               cmdFormat = "";
            }
            x = cmd.toUpperCase().lastIndexOf("SORT:");
            String cmdSort;
            if (x > -1) {
               cmdSort = cmd.substring(x+5).trim();
               LastTextChar = MinVal(LastTextChar,x-1);
            } else {
               cmdSort = "";
            }
            x = cmd.toUpperCase().lastIndexOf("LINK:");
            String cmdLink;
            if (x > -1) {
               cmdLink = cmd.substring(x+5).trim();
               int y = cmdLink.indexOf(" ");
               if (y > 0) {cmdLink = cmdLink.substring(0,y);}
               LastTextChar = MinVal(LastTextChar,x-1);
            } else {
               cmdLink = "";
            }
            x = cmd.toUpperCase().lastIndexOf("PROP:");
            String cmdProp;
            if (x > -1) {
               cmdProp = cmd.substring(x+5).trim();
               LastTextChar = MinVal(LastTextChar,x-1);
            } else {
               cmdProp = "";
            }

            if ( cmdType.equalsIgnoreCase("TEXT")) {
               cmdOther = cmdOther.substring(0,LastTextChar).trim();
               // The first character of the text is its delimiter and the last occurrence of that
               // character closes it. Without a closing mark, the text keeps its opening mark and
               // a warning is traced.
               char markChar = cmdOther.charAt(0);
               x = cmdOther.lastIndexOf(markChar);
               if (x <= 0) { ShowTrace("WARNING: No marking characters around text: " + cmdLine[atCmd]);}
               else {cmdOther = cmdOther.substring(1,x);}
               if ( preparse) {
                  cmdOther = ParseStr(cmdOther,false,2, true);
                  cmdFormat = ParseStr(cmdFormat,false,2, true);
                  cmdLink = ParseStr(cmdLink,false,2, true);
               } else {
                  BuildScrTEXTPanel(cmdOther, cmdFormat, cmdLink, tempPanel); }
            } else if ( cmdType.equalsIgnoreCase("FILE")) {
               cmdOther = cmdOther.substring(0,LastTextChar).trim();
               char markChar = cmdOther.charAt(0);
               x = cmdOther.lastIndexOf(markChar);
               if (x <= 0) { ShowTrace("WARNING: No marking characters around text: " + cmdLine[atCmd]);}
               else {cmdOther = cmdOther.substring(1,x);}
               try {
                  if (cmdOther.substring(0,5).equalsIgnoreCase("HTTP:")) {
                   fileURL = new URL(cmdOther);
                  } else if (cmdOther.indexOf(":") > 0) {
                   fileURL = new URL("file:\\" + cmdOther);
                  } else {
                      fileURL = new URL(baseURL,cmdOther);
                  }
                  if (ReadEncoding.equalsIgnoreCase(""))
                   {inp = new BufferedReader(new InputStreamReader(fileURL.openStream()));
                  }
                  else {inp = new BufferedReader(new InputStreamReader(fileURL.openStream(),ReadEncoding));}
                  VerticalFlowLayout tempVFL = new VerticalFlowLayout(FlowLayout.LEFT,0,0,true,true);
                  Panel vflWkgPanel =  new Panel();
                  SetPanelBackgroundFull(vflWkgPanel,cmdFormat);
                  scrPanel.addElement(vflWkgPanel);
                  SetLayoutFormatFull(tempVFL,cmdFormat,"");
                  vflWkgPanel.setLayout(tempVFL);
                  Panel wkgPanel2;
                  // With TEXTAREA= in the format, the whole file becomes one text block with
                  // newlines kept. Otherwise each line gets its own panel.
                  if (cmdFormat.indexOf("TEXTAREA=") > 0 ) {
                   fullTstr = "";
                   stemp = inp.readLine();
                   while(stemp != null) {
                      fullTstr += stemp + "\n";
                      stemp = inp.readLine();
                   }
                   wkgPanel2 = new Panel();
                   SetPanelBackgroundFull(wkgPanel2, cmdFormat);
                   scrPanel.addElement(wkgPanel2);
                   BuildComplexTEXTPanel(fullTstr, cmdFormat, cmdLink, mainWidth, -1, wkgPanel2, true);
                   wkgPanel2.setVisible(false);
                   vflWkgPanel.add(wkgPanel2);
                   wkgPanel2.setVisible(true);
                  } else {
                   stemp = inp.readLine();
                   while(stemp != null) {
                      wkgPanel2 = new Panel();
                      SetPanelBackgroundFull(wkgPanel2, cmdFormat);
                      scrPanel.addElement(wkgPanel2);
                      BuildComplexTEXTPanel(stemp, cmdFormat, cmdLink, mainWidth, -1, wkgPanel2, true);
                      wkgPanel2.setVisible(false);
                      vflWkgPanel.add(wkgPanel2);
                      wkgPanel2.setVisible(true);
                      stemp = inp.readLine();
                   }
                  }
                  inp.close();
                  vflWkgPanel.setVisible(false);
                  tempPanel.add(vflWkgPanel);
                  vflWkgPanel.setVisible(true);
               } catch (java.io.IOException e) {
                  ShowTrace("ERROR: Not able to open file: " + cmdOther, true);
               } catch (SecurityException se) {
                  ShowTrace("ERROR: Security error prevented opening file: " + cmdOther, true);
               } catch (Exception ge) {
                  ShowTrace("ERROR: Could not read file: " + cmdOther,true);
               }
            } else if ( cmdType.equalsIgnoreCase("IMAGE")) {
               cmdOther = cmdOther.substring(0,LastTextChar).trim();
               char markChar = cmdOther.charAt(0);
               x = cmdOther.lastIndexOf(markChar);
               if (x <= 0) { ShowTrace("WARNING: No marking characters around text: " + cmdLine[atCmd]);}
               else {cmdOther = cmdOther.substring(1,x);}
               if ( preparse) {
                  cmdOther = ParseStr(cmdOther,false,2, true);
                  cmdFormat = ParseStr(cmdFormat,false,2, true);
                  cmdLink = ParseStr(cmdLink,false,2, true);
               } else {
                  BuildScrIMAGEPanel(cmdOther, cmdFormat, cmdLink, tempPanel, true); }
            } else if ( cmdType.equalsIgnoreCase("VARIABLE") ||
                  cmdType.equalsIgnoreCase("VARIABLES") ||
                  cmdType.equalsIgnoreCase("CONFIDENCE") ||
                  cmdType.equalsIgnoreCase("COLLECTION") ||
                  cmdType.equalsIgnoreCase("STATIC_LIST") ||
                  cmdType.equalsIgnoreCase("LIST") ||
                  cmdType.equalsIgnoreCase("DYNAMIC_LIST") ||
                  cmdType.equalsIgnoreCase("CONTINUOUS") ||
                  cmdType.equalsIgnoreCase("NUMERIC") ||
                  cmdType.equalsIgnoreCase("STRING") ||
                  cmdType.equalsIgnoreCase("DATE")) {
               BuildScrVARPanel(cmdType, cmdLimit, cmdFormat, cmdInstead, cmdLink, cmdSort, cmdProp, tempPanel, preparse);
            } else if (cmdType.length() == 0) {
               ShowTrace("ERROR:  Unrecognized command -  " + cmd,true);
            } else if (cmdType.charAt(0) == '[') {
               stemp = cmdType+cmdOther;
               x = stemp.indexOf(']');
               cmdType = stemp.substring(0,x+1);
               BuildScrVARPanel(cmdType,cmdLimit,cmdFormat,cmdInstead,cmdLink,cmdSort,cmdProp, tempPanel, preparse);
            }
         }
         // The layout is refreshed after every command, not once at the end.
         if (!preparse) {
            pnlAskAll.doLayout();
            pnlMain.doLayout();
            scrlMain.doLayout();
            updateLabels();
            pnlAskAll.validate();
            pnlMain.validate();
            scrlMain.validate();
         }
      } // End of for atCmd
      if ( !preparse ) {
         // On a Mac, the screen pauses before adding the buttons, longer when the trace command is
         // allowed, and lays the panels out again afterwards.
         if ( runningOnMac ) {
            try { if (allowTraceCmd) {
               Thread.sleep(500);
            } else {
               Thread.sleep(200);
            }
            } catch (Exception e) {}
         }
         // The button row always goes last, below a blank spacer label.
         setupOKpanel(pnlOKBtn,OKbtnLabel,BACKbtnLabel,RESTARTbtnLabel, addBack, addRestart,saveBACK);
         Label spaceLabel = new Label("   ",Label.LEFT);  // Spacer above the button row
         scrLabel.addElement(spaceLabel);
         spaceLabel.setVisible(false);
         pnlAskAll.add(spaceLabel);
         spaceLabel.setVisible(true);
         pnlOKBtn.setVisible(false);
         pnlAskAll.add(pnlOKBtn,null);
         pnlOKBtn.setVisible(true);
         if (runningOnMac) {
            pnlOKBtn.validate();
            pnlOKBtn.setEnabled(true);
            pnlAskAll.validate();
            pnlAskAll.doLayout();
            if (allowTraceCmd) {pnlAskAll.doLayout();}
         }

         updateLabels();
         scrlMain.validate();
         // Focus goes first to a data entry field, then OK, then Restart, then the special action
         // button.
         if (setFocusTo != null) {     // setFocusTo - is a data entry field
            setFocusTo.requestFocus();
         } else if (addOK) {
            btnAskDataIn.requestFocus();
         } else if (addRestart) {
            btnRestart.requestFocus();
         } else if (addSpecialAction) {
            btnSpecialAction.requestFocus();
         }
      } else {
         ShowScreen(type,name,SetAddOK,doingTitle,false);
      }
      // Only screens that allow OK end the first-question state, so title and error screens leave
      // Back and Restart suppressed.
      if (SetAddOK) { firstQuestion = false; }
      ShowTrace("         ",true);   // Clears out any previous content
   }  // End of ShowScreen

}
