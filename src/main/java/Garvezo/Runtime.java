package Garvezo;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class Runtime extends Applet implements MouseListener, KeyListener, WindowListener {
  URL baseURL;
  // KBName = full knowledge base name
  // KBBase = knowledge base name without extension
  String KBName    = new String();
  String KBBase    = new String();
  String KBResource = new String();
  public KBFile KB;
  
  /**
   * These bounds are held as longs, while the two version fields below are display strings in a
   * different form.
   */
  long JarVersionNumberMin = 30001;
  long JarVersionNumberMax = 60099;
  long RuleBookJarVersionNumberMin = 10000;
  long RuleBookJarVersionNumberMax = 10099;
  String ThisJarVersionNumber = "Garvezo Ver. 6.0.0";

  // for rule book version
  String ThisJarRuleBookVersionNumber = "Garvezo Core Ver. 1.0.7";

  String ReadEncoding = "";
  long AppVerNum = 0;
  
  boolean isStandalone = false;
  
  // max number of entries in a list/chc box
  int maxPartList = 200;
  String maxPartListStr = "";
  /**
   * Unlike maxPartListStr, this starts as null, so it must be assigned before it is unboxed.
   */
  Long maxPartListLong;
  
  boolean running = false;
  
  boolean otherAppletWait = false;
  String pendingErrorMessage = new String();
  
  // alternate report display format?
  boolean altRptDisplayFormat = false;
  
  boolean RuleBookSystem = false;
  
  String origName = "";
  
  boolean traceMode = false;
  long traceCount = 1;
  
  boolean exitHit = false;
  boolean stopHit = false;
  
  // has UsePERL command been used
  boolean UsePERL = false;
  
  boolean returnHit = false;
  
  boolean run_cmd_blk_without_reset = true;
  
  int URLMode = 1;
  
  boolean allowHow = false;
  
  int appletWidth = 700;
  // user inputted width used if not -1
  int useAppletWidth = -1;
  
  /**
   * These start as null until another applet is attached, so callers must check for null before
   * use.
   */
  public Applet traceApp = null;
  public Applet GarvezoApp = null;
  public Applet externAppToCall = null;
  
  boolean traceToJavaConsole = false;
  boolean waitingForExtData;
  public String extReturnedData;
  
  String TraceAppFlag = new String();
  
  /**
   * Holds the same initial value as GarvezoJName, but it is a separate field, so changing one does
   * not change the other.
   */
  String SaveReportName = "/GarvezoReport.exe";
  
  String GarvezoJName = "/GarvezoReport.exe";
  
  String SATempDir = "C:/windows/temp/";
  
  String GarvezoBrowserProgram = "GARVEZOBrowser.exe";

  //  applet's context - interface to applet environment
  AppletContext AppCntx = null;
  
  public KeyListener OKKeyListener;
  public ActionListener OKActListener;
  public ActionListener UndoActListener;
  public ActionListener RestartActListener;
  public ComponentListener CBListener;
  public ActionListener SpecialActListener;
  
  boolean initCalled = false;
  boolean firstScr = true;
  
  AppletContext SysAC = null;
 
  boolean firstQuestion = true;
  
  // indicates we need to quote any extern calls in case of spaces in names
  boolean quoteExternalCalls = false;
  
  boolean NoParseErrors = false;

  boolean NoResourceCheck = false;
  
  boolean DoingDBCommand = false;
  
  boolean reverseParseOrder = false;
  MouseListener MouseEars;
  WindowListener wl;
  boolean MacFix = false;
  boolean ValidationMode = false;
  // check screen size at each redraw
  boolean CheckSizeOnRedraw = false;
  int screenWidth = 700;
  long valCount = 1;
  boolean reverseOKAndBack = false;
  
  Color hypertext_color = null;
  Color hypertext_bg_color = null;
  
  int PadWidth = 0;
  int builtInPad = 60;
  
  boolean isLudanVersion = false;
  
  boolean allowTraceCmd = false;
  
  // browser to use for external program calls (to url or exe)
  String ExtBrowserProgram = "";
  
  public Custom cus;
  
  // command line arguments passed in as array
  String[] cmdLineArgs;
  
  // extension found on command line
  String fileExtension = "";
  
  Component setFocusTo = null;

  ExecKBThread runningKBThread = null;
  boolean StopExec;
  
  long randNum = 0;
  
  boolean doLookAhead = true;
  
  String varsAskedInScrn = "";
  
  String TmpltRetStr;
  
  boolean EmulateServlet = false;
  String EmulateServletFile = "";
  String DefaultServletTemplate = "";

  String garvezo_server_value = "/GARVEZO/corvidsr";
  String garvezo_link_base_value = "";
  // hold jdbc cmd for applet and servlet respectively
  String appletDBcall = "";
  String servletDBcall = "";

  Vector ResourceData = null;
  // holds number of items in ResourceData
  int ResourceCount = 0;
  String SrvDefEndScreen = "";
  
  boolean useCookies = false;
  
  boolean BtnOnRight = false;
  
  // global setting for tabs in collections
  boolean allowTabsInCollections = false;
  
  KBFile[] UndoSet;
  AskedData[] AskedValues;
  int UndoAtPt = 0;
  int UndoMaxAlloc = -1;
  int UndoAvail = 0;
  boolean UndoInAsk = false;
  boolean doUndo = true;
  
  boolean inMetablock = false;  
  boolean Quit_MB = false;
  
  String SystemDoneScr = "";
  
  // empty cell value
  String EmptyCellValue = "\"\"";
 
  int MaxBtn;
  public boolean DoTrace = false;
  public int displayMode = 0;

  boolean limitToSingleIP = false;
  String IPLimtStr1 = "";
  String IPLimtStr2 = "";
  String IPLimtStr3 = "";
  String IPLimtStr4 = "";

  int SysCheckSum = 0;

  BorderLayout borderLayout1 = new BorderLayout();
  Panel pnlMain = new Panel();
  BorderLayout borderLayout2 = new BorderLayout();
  TextArea txtTrace = new TextArea();
  Panel pnlTitleAuthor = new Panel();
  /**
   * All three header labels start empty and left-aligned.
   */
  Label lblTitle = new Label("", Label.LEFT);
  Label lblAuthor = new Label("", Label.LEFT);
  Label lblOther = new Label("", Label.LEFT);
  JPGimage titleImg;
  Panel panel1 = new Panel();
  /**
   * The horizontal gap is copied from PadWidth when this field is initialised. PadWidth is still
   * 0 at that point, and later changes to PadWidth do not reach this layout.
   */
  FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT, PadWidth, 0);
  Button btnStart = new Button();
  GridLayout gridLayout1 = new GridLayout();
  GridLayout gridLayout2 = new GridLayout();
  ScrollPane scrlMain = new ScrollPane();
  Panel pnlAskAll = new Panel();
  VerticalFlowLayout vflAskAll = new VerticalFlowLayout(FlowLayout.LEFT, 0, 0, true, true);
  String XspecialCommandBlock = "";
  boolean runningSpecialCommand = false;
  boolean AfterAskWithDefault = false;
  boolean allowNoCVDMsg = false;
  boolean devSysIsReg = false;
  int expireMonth = 1;
  int expireYear = 2000;
  boolean firstPass = true;
  boolean defaultAddBack = true;
  boolean defaultAddRestart = true;
  boolean addBack = true;
  boolean addRestart = true;
  boolean addGarvezoLink = true;
  boolean addOK = true;
  boolean addOKNotLast = true;
  boolean addSpecialAction = false;
  /**
   * Padded with spaces for the same reason as the OK, Back and Restart labels.
   */
  String SpecialActionLabel = " Save ";
  String SpecialActionCmdBlock = "Save";
  boolean allowTrace = false;
  boolean useUncompressedFile = false;
  Vector scrPanel;
  int numPanel = 0;
  Vector scrLabel;
  int numLabel;
  int maxLabel;
  Vector scrCbx;
  List[] scrList;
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
  Panel OKPanel = new Panel();
  Panel OptPanel = new Panel();
  /**
   * As with flowLayout1, this is left-aligned and takes PadWidth's value at construction. Any
   * later change to PadWidth must be set on the layout directly.
   */
  FlowLayout flOKBtn = new FlowLayout(FlowLayout.LEFT, PadWidth, 0);
  Button btnAskDataIn = new Button();
  Button btnUndo = new Button();
  Button btnRestart = new Button();
  Button btnSpecialAction = new Button();
  Button btnResDone = new Button();
  Panel UndoPanel = new Panel();
  Panel RestartPanel = new Panel();
  Panel SpecialActionPanel = new Panel();
  /**
   * The padding spaces are part of the button text, so they make the button wider. Trimming them
   * changes the button size.
   */
  String OKbtnLabel = "   OK   ";
  String BACKbtnLabel = " Back ";
  String RESTARTbtnLabel = " Restart ";
  boolean DispCurrentValue = false;
  int otherAppCount = 0;
  String[] otherAppName;
  Applet[] otherAppApp;
  int numTraceAttempts = 0;
  String activeCmd = "";
  String activeLBNode = "";
  String traceMsgBuffer = "";
  String traceGoalList = "";

  /**
   * The window callbacks below are empty; this class only needs the listener type.
   */
  public void windowOpened(WindowEvent e) {}

  public void windowIconified(WindowEvent e) {}

  public void windowDeiconified(WindowEvent e) {}

  public void windowDeactivated(WindowEvent e) {}

  public void windowActivated(WindowEvent e) {}

  public void windowClosed(WindowEvent e) {}

  /**
   * Every WindowListener callback is empty. A close request reaching this listener does nothing,
   * so closing a window has to be handled elsewhere.
   */
  public void windowClosing(WindowEvent e) {}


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
      String[] cmdLine = new String[0];
      Panel tempPanel = new Panel();
      URL fileURL = null;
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
            if ( !preparse) { dispHTMLPage(cmdLine[atCmd].substring(13).trim()); }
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
               if (cmdFormat.indexOf("NoBack") > -1) { addBack = false; }
               if (cmdFormat.indexOf("NoRestart") > -1) { addRestart = false; }
               if (cmdFormat.indexOf("NoGarvezoLink") > -1) { addGarvezoLink = false; }
               if (cmdFormat.indexOf("LastScreen") > -1) { addOK = false; }
               if (cmdFormat.indexOf("ButtonsToRight") > -1) { BtnOnRight = true; }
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
                  if (cmdOther.substring(0,5).equalsIgnoreCase("HTTP:") || cmdOther.regionMatches(true,0,"HTTPS:",0,6)) {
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


/*
 * The methods below lay out the question screen with its OK, Back (undo), Restart and
 * special-action buttons. They also keep copies of the KB state so a question can be undone.
 */
    //Returned as {<0 if OK|Y|SAVE>{,,<val>}...}


    private void setupOKpanel(Panel topPanel, String OKlabel, String BACKlabel,
            String RESTARTLabel, boolean useBack, boolean useRestart, boolean isAnAsk) {
        BorderLayout topBorderLayout = new BorderLayout(0, 0);
        FlowLayout OKBtnFlowLayout = new FlowLayout();
        FlowLayout UndoBtnFlowLayout = new FlowLayout();
        FlowLayout RestartBtnFlowLayout = new FlowLayout();
        FlowLayout SpecialActionBtnFlowLayout = new FlowLayout();
        Font LabelFont = new Font("SansSerif", Font.PLAIN, 9);
        VerticalFlowLayout OptPanelVFL;
        if (MacFix) {
            OptPanelVFL = new VerticalFlowLayout(FlowLayout.LEFT, 0, 0, true, true);
        } else {
            OptPanelVFL = new VerticalFlowLayout();
        }
        Label ExsysLink;
        if (addGarvezoLink == true) {
            ExsysLink = new Label("Acme ", Label.RIGHT);
            scrLabel.addElement(ExsysLink);
            ExsysLink.invalidate();
        } else {
            ExsysLink = new Label("");//this is not displayed but needs to be initialized for RESTART
        }

        topPanel.removeAll();
        ExsysLink.setFont(LabelFont);
        // Inverts the default background to get a contrasting label colour, e.g. white 255,255,255
        // gives black 0,0,0.
        int clrRed = 255 - KB.getSysDefaultBackground().getRed();
        int clrGreen = 255 - KB.getSysDefaultBackground().getGreen();
        int clrBlue = 255 - KB.getSysDefaultBackground().getBlue();
        // When every inverted channel is strictly between 90 and 150, the background is mid grey
        // and its inverse would nearly match it. For example, 128,128,128 inverts to 127,127,127,
        // so black is used instead.
        if (((clrRed > 90) && (clrRed < 150))
                && ((clrGreen > 90) && (clrGreen < 150))
                && ((clrBlue > 90) && (clrBlue < 150))) {
            clrRed = 0;
            clrGreen = 0;
            clrBlue = 0;//this is to keep label from disappearing in invertable format
        }
        ExsysLink.setForeground(new Color(clrRed, clrGreen, clrBlue));
        ExsysLink.setBackground(KB.getSysDefaultBackground());
        topPanel.setLayout(topBorderLayout);
        //... now add the top panel and set at starting location
        OptPanel.removeAll();
        OptPanel.setLayout(OptPanelVFL);
        OptPanel.setVisible(false);
        if (AllBtnLeft == false) {
            topPanel.add(OptPanel, BorderLayout.EAST);
        } else {
            topPanel.add(OptPanel, BorderLayout.WEST);
        }
        OptPanel.setVisible(true);
        //Now set up button panel
        OKPanel.setLayout(OKBtnFlowLayout);
        // A new OK button is made on each call, so the listener below is attached to this one
        // instance only.
        btnAskDataIn = new Button(OKlabel);
        btnAskDataIn.addKeyListener(this);
        // OK is shown only when both addOK and addOKNotLast are set; otherwise OKPanel is just
        // emptied.
        if ((addOK == true) && (addOKNotLast == true)) {

            OKPanel.removeAll();
            if (AllBtnLeft == false) {
                btnAskDataIn.setVisible(false);
                OKPanel.add(btnAskDataIn, 0);
                btnAskDataIn.setVisible(true);
            } else {
                btnAskDataIn.setVisible(false);
                OptPanel.add(btnAskDataIn);
                btnAskDataIn.setVisible(true);
            }
        } else {
            OKPanel.removeAll();
        }
        OKPanel.setVisible(false);
        topPanel.add(OKPanel, BorderLayout.NORTH);
        OKPanel.setVisible(true);
        OKActListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                btnAskDataIn_actionPerformed(e, "");
            }
        };
        btnAskDataIn.addActionListener(OKActListener);

        //Before add buttons, may want to add Undo status, only if user action
        if (isAnAsk == true) {
            //this changes the GetDataIn() lable depending on same questions
            if ((doUndo == false) //only turn off if will lose an actual response
                    && ((UndoAtPt == 0) || (UndoAvail == 0))) {//or is response as result of going back
                useBack = false;
            }
        }
        //Before draw, check if need to set up special buttons or links
        if (addSpecialAction && SpecialActionLabel.length() > 0) {
            btnSpecialAction.setLabel(SpecialActionLabel);
            SpecialActionPanel.setLayout(SpecialActionBtnFlowLayout);
            if (addOK == false) {
                if (AllBtnLeft == false) {
                    btnSpecialAction.setVisible(false);
                    OKPanel.add(btnSpecialAction);
                    btnSpecialAction.setVisible(true);
                } else {
                    btnSpecialAction.setVisible(false);
                    OptPanel.add(btnSpecialAction, 0);
                    btnSpecialAction.setVisible(true);
                }
            } else if (btnInOneLine == true) {
                btnSpecialAction.setVisible(false);
                OKPanel.add(btnSpecialAction);
                btnSpecialAction.setVisible(true);
            } else {
                //this gives a small, dynamic panel with the button

                btnSpecialAction.setVisible(false);
                SpecialActionPanel.add(btnSpecialAction);
                btnSpecialAction.setVisible(true);
            }
            // AWT takes a component out of its old parent when it is added to another, so this
            // moves the special button out of whichever panel it was placed in above.
            if ((btnInOneLine == false) && (AllBtnLeft == false)) {
                btnSpecialAction.setVisible(false);
                OptPanel.add(btnSpecialAction);
                btnSpecialAction.setVisible(true);
            }
            // The button is kept from screen to screen: drop the listeners of the last one.
            btnSpecialAction.removeActionListener(SpecialActListener);
            btnSpecialAction.removeKeyListener(this);
            SpecialActListener = new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    btnSpecialAction_actionPerformed(e);
                }
            };
            btnSpecialAction.addActionListener(SpecialActListener);
            btnSpecialAction.addKeyListener(this);
        } //end adding special button

        if (useRestart && RESTARTLabel.length() > 0) {
            btnRestart.setLabel(RESTARTLabel);
            btnRestart.setVisible(false);
            RestartPanel.setLayout(RestartBtnFlowLayout);
            if (addOK == false) {
                // Clearing OKPanel here also removes a special-action button that was put there
                // above when addOK is false.
                OKPanel.removeAll();
                if (AllBtnLeft == false) {
                    btnRestart.setVisible(false);
                    OKPanel.add(btnRestart);
                    btnRestart.setVisible(true);
                } else {
                    btnRestart.setVisible(false);
                    OptPanel.add(btnRestart, 0);
                    btnRestart.setVisible(true);
                }
            } else if (btnInOneLine == true) {
                btnRestart.setVisible(false);
                OKPanel.add(btnRestart);
                btnRestart.setVisible(true);
            } else {
                //this gives a small, dynamic panel with the button
                btnRestart.setVisible(false);
                RestartPanel.add(btnRestart);
                btnRestart.setVisible(true);

            }
            if ((btnInOneLine == false) && (AllBtnLeft == false)) {
                RestartPanel.setVisible(false);
                OptPanel.add(RestartPanel);
                RestartPanel.setVisible(true);
            }
            // The button is kept from screen to screen: drop the listeners of the last one.
            btnRestart.removeActionListener(RestartActListener);
            btnRestart.removeKeyListener(this);
            RestartActListener = new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    btnRestart_actionPerformed(e);
                }
            };
            btnRestart.addActionListener(RestartActListener);
            btnRestart.addKeyListener(this);
            btnRestart.setVisible(true);
        }
        if (useBack && (BACKlabel.length() > 0)) {
            btnUndo.setLabel(BACKlabel);
            btnUndo.setVisible(false);

            if (btnInOneLine == true) {
                //placed here so that left-right order can be handled
                btnUndo.setVisible(false);
                // FlowLayout places index 0 leftmost, so this puts Back to the left of OK.
                if (reverseOKAndBack == true) {
                    OKPanel.add(btnUndo, 0);
                } else {
                    OKPanel.add(btnUndo);
                }
                btnUndo.setVisible(true);
            } else {
                UndoPanel.setLayout(UndoBtnFlowLayout);
                btnUndo.setVisible(false);
                UndoPanel.setVisible(false);
                UndoPanel.add(btnUndo);
                OptPanel.add(UndoPanel);
                UndoPanel.setVisible(true);
                btnUndo.setVisible(true);
            }

            // The button is kept from screen to screen: drop the listeners of the last one.
            btnUndo.removeActionListener(UndoActListener);
            btnUndo.removeKeyListener(this);
            UndoActListener = new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    btnUndo_actionPerformed(e);
                }
            };
            btnUndo.addActionListener(UndoActListener);
            btnUndo.addKeyListener(this);
            btnUndo.setVisible(true);
        }

        // The label is added whenever the link is on or the no-message option is off. That is why
        // the blank label above must still exist when the link is off.
        if ((addGarvezoLink == true) || (allowNoCVDMsg == false)) {
            ExsysLink.setVisible(false);
            OptPanel.add(ExsysLink);
            // As with the linked labels elsewhere in this class, the name holds the link target
            // and MouseEars gets the clicks.
            ExsysLink.setName("http://www.acme.example");
            ExsysLink.setVisible(true);

            ExsysLink.addMouseListener(MouseEars);
        }

        //save the structure for Undo recovery here so
        //that it isn't done multiple times
        if (isAnAsk == true) {
            if (doUndo == false) {
                UndoAtPt++;
                // UndoSet is used as a ring: UndoAtPt is bumped before the copy, so with
                // UndoMaxAlloc 5 the saves go to slots 1, 2, 3, 4, 0, then 1 again, overwriting
                // the oldest. UndoMaxAlloc must not be 0 when this runs, or the modulo throws; at
                // its initial -1 every save lands in slot 0.
                KB.copyState(UndoSet[UndoAtPt % UndoMaxAlloc], true, true);
                if (UndoAtPt <= 1) {
                    useBack = false;      //on initial save, nothing to recover
                    useRestart = false;
                }
            }
        }
        }

    /**
     * Splits on every tab, so the result always has one more entry than the number of tabs. For
     * example, "a\tb\t" gives "a", "b", "". Adjacent tabs give empty entries, and an empty string
     * gives a single empty entry.
     */
    public String[] BreakOnTabs(String s) {
            int count = 1;
            // First pass only counts, so the array can be sized exactly before the second pass
            // fills it.
            for (int x = s.indexOf("\t"); x > -1; x = s.indexOf("\t", x + 1)) {
                count++;
            }
            String[] val = new String[count];
            count = 0;
            int x = 0;
            for (int y = s.indexOf("\t"); y > -1; y = s.indexOf("\t", y + 1)) {
                val[count] = s.substring(x, y);
                x = y + 1;
                count++;
            }
            // Whatever follows the last tab, possibly empty, fills the final slot.
            val[count] = s.substring(x);
            return val;
        }

    public int MinVal(int a, int b) {
            if (a < b) {
                return a;
            } else {
                return b;
            }
        }

    /**
     * Builds one line of text into tempPanel. It wraps a panel that carries the command's
     * background and layout format, with the text itself built by BuildComplexTEXTPanel. Any
     * exception is reported through ShowTrace, and tempPanel may be left partly built.
     */
    public void BuildScrTEXTPanel(String textStr, String Orig_cmdFormat, String Orig_cmdLink, Panel tempPanel) {
            //For Scripter, this is like an invisibile static text Cisual with Variables resolved
            int useLink = 0;
            String linkPage = "";

            Variable v = new Variable(this);
            Panel wkgPanel = new Panel();
            Panel tempVarPanel;

            try {
                String cmdFormat = ParseStr(Orig_cmdFormat, false, 2, true);
                // A vertical layout lets each call stack its line below the previous ones in
                // tempPanel.
                tempPanel.setLayout(new VerticalFlowLayout(FlowLayout.LEFT, 0, 0, true, true));

                cmdFormat = Orig_cmdFormat;
                String cmdLink = Orig_cmdLink;
                //Now add link possibilities as global property/link - this is either .cvl file, HREF
                useLink = 0;

                if (cmdLink.length() > 0) {
                    // Case-insensitive match on the first 7 characters only, so any link starting
                    // with DEFAULT counts as 1.
                    if (cmdLink.regionMatches(true, 0, "DEFAULT", 0, 7)) {
                        useLink = 1;
                    } else {
                        useLink = 2;
                        // The search starts at index 2 and the substring starts at 1, so one
                        // leading character is dropped up to the next quote. For example,
                        // "page.htm" in quotes gives page.htm. With no such quote, the whole
                        // string is used as the link.
                        int x = cmdLink.indexOf('"', 2);
                        if (x > 0) {
                            linkPage = cmdLink.substring(1, x);
                        } else {
                            linkPage = cmdLink;
                        }
                    }
                }
                //If link specified here, default up - also note; standard labels used for Scripter since
                //  not updated
                Label tempLabel = new Label("", Label.LEFT);
                // Kept in scrLabel so the screen's labels can be found and released later.
                scrLabel.addElement(tempLabel);//save the resources
                if (useLink == 2) {
                    tempLabel.setName(linkPage);
                    tempLabel.addMouseListener(MouseEars);
                } else if ((cmdLink.length() == 0) && (v.getUseLink() > 0)) {
                    tempLabel.setName(v.getHREFLink());
                    tempLabel.addMouseListener(MouseEars);
                }
                tempLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
                FlowLayout tempFL = new FlowLayout(FlowLayout.LEFT, 0, 0);
                wkgPanel = new Panel();
                SetPanelBackgroundFull(wkgPanel, cmdFormat);
                scrPanel.addElement(wkgPanel);
                SetCompFormatFull(tempLabel, cmdFormat);
                SetLayoutFormatFull(tempFL, cmdFormat, "");
                wkgPanel.setLayout(tempFL);
                {
                    tempVarPanel = new Panel();
                    scrPanel.addElement(tempVarPanel);
                    BuildComplexTEXTPanel(textStr, cmdFormat, cmdLink, useAppletWidth, -1, tempVarPanel, true);
                    tempVarPanel.setVisible(false);
                    wkgPanel.add(tempVarPanel);
                    tempVarPanel.setVisible(true);
                }

                wkgPanel.setVisible(false);
                tempPanel.add(wkgPanel);
                wkgPanel.setVisible(true);

            } catch (Exception e) {
                ShowTrace("ERROR:  Error building screen for text: " + textStr, true);
            }
        }


    private void DELETEBuildScrTEXTPanel(String textStr, String cmdFormat, String cmdLink, Panel tempPanel) {
            boolean useSimplePanel = false;   //may want to fix for JDK1.0 versions
            int mainWidth = useAppletWidth;

            Label tempLabel = new Label("", Label.LEFT); //note standard labels used for Scripter since not updated
            scrLabel.addElement(tempLabel);//save the resources

            tempLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
            SetCompFormatFull(tempLabel, cmdFormat);

            this.ParseStr(textStr, false, 2, true);

            if (useSimplePanel) {
                FlowLayout tempFL;

                if (this.screenWidth > 400) {
                    tempFL = new FlowLayout(FlowLayout.LEFT, 10, 0);

                } else {
                    tempFL = new FlowLayout(FlowLayout.LEFT, 0, 0);
                }
                SetLayoutFormatFull(tempFL, cmdFormat, "");
                tempPanel.setLayout(tempFL);
                this.SetPanelBackgroundFull(tempPanel, cmdFormat);
                tempLabel.setVisible(false);

                tempPanel.add(tempLabel);
                tempLabel.setVisible(true);

                if (cmdLink.length() > 0) {
                    String s = cmdLink.trim();
                    try {
                        if (s.charAt(0) == '"') {
                            s = dropQuote(s);
                        }
                        tempLabel.setName(s);
                        tempLabel.addMouseListener(MouseEars);
                    } catch (Exception ex) {
                        ShowTrace("ERROR: Invalid syntax on link: " + ex.toString(), true);
                    }
                }
            } else {
                this.BuildComplexTEXTPanel(textStr, cmdFormat, cmdLink, mainWidth, -1, tempPanel, true);
            }

        } //end basic text build


    /**
     * Returns true when the image was added or imgStr is blank, and false only when the image
     * could not be created. A bad link is reported but still returns true.
     */
    private boolean BuildScrIMAGEPanel(String imgStr, String cmdFormat, String cmdLink, Panel tempPanel, boolean fatalError) {
            int indent = 0;
            if (imgStr.trim().length() == 0) {
                return true;//no error but no image for empty
            }

            FlowLayout tempFL = new FlowLayout(FlowLayout.LEFT, 0, 0);
            indent = SetLayoutFormatFull(tempFL, cmdFormat, "");

            tempPanel.setLayout(tempFL);
            this.SetPanelBackgroundFull(tempPanel, cmdFormat);
            // A nonzero indent from the format becomes a leading label with the panel's
            // background, so it shows as blank space.
            if (indent != 0) {
                Label indentLabel = GetIndentLabel(indent);

                indentLabel.setBackground(tempPanel.getBackground());
                tempPanel.add(indentLabel);
            }
            this.SetPanelBackgroundFull(tempPanel, cmdFormat);
            JPGimage im;
            try {
                im = new JPGimage(imgStr, fatalError, this); //note padding set up to option level in JPGimage
                im.setVisible(false);
                tempPanel.add(im);
                im.setVisible(true);
            } catch (Exception e) {
                String s;
                // fatalError only changes the wording of the message; the method returns false
                // either way.
                if (fatalError) {
                    s = "ERROR: ";
                } else {
                    s = "WARNING: ";
                }
                ShowTrace(s + "Could not find or access: " + imgStr);
                return false;
            }

            if (cmdLink.length() > 0) {
                String s = cmdLink.trim();
                try {
                    // A link of only spaces trims to empty, and charAt(0) then throws; the catch
                    // below reports it as invalid syntax.
                    if (s.charAt(0) == '"') {
                        s = dropQuote(s);
                    }
                    im.SetLink(s);
                    im.addMouseListener(MouseEars);
                } catch (Exception ex) {
                    ShowTrace("ERROR: Invalid syntax on link: " + ex.toString());
                }
            }

            return true;
        }

    /**
     * Sends the quoted file name and command to EXSYS_XML_Interface and returns extReturnedData as
     * it stands after that call.
     */
    public String GarvezoXMLParser(String XMLFile, String XMLCmd, String x) {
            //generate a command and pass back result unparsed
            ShowTrace("Processing Embedded XML command:  " + XMLFile + " : " + XMLCmd);
            String s = "\"" + XMLFile + "\" " + XMLCmd;
            // Adds a single-space separator unless the command already names one; the check is
            // case-insensitive. For example, a.xml with GET x becomes "a.xml" GET x SEP=" ".
            if (s.toUpperCase().indexOf("SEP=") < 0) {
                s = s + " SEP=\" \"";
            }
            RunExtApp("EXSYS_XML_Interface", s, true);
            ShowTrace("Embedded XML Command returning: " + extReturnedData);
            return extReturnedData;
        }


/*
 * The methods below expand Garvezo markup in text using the variables of the loaded KB, and read
 * "[<" resource files.
 */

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
		
		String XMLFile = "";
		String XMLCmd = "";
		String XMLStr = "";
		int XMLStart = -1;
		int XMLEnd = -1;

		// Temporarily stop processing external resources if asked to NoResourceCheck
		
		if (NoResourceCheck) { doResourceChk = false; }

		// Process <#<XML ...>#> in string before doing other processing

		XMLStart = str.toUpperCase().indexOf("<#<" + "XML");
		// Without its ">#>" closer the block is left as it is.
		if (XMLStart > -1 && str.indexOf(">#>",XMLStart) > -1) {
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
			// Each call replaces the first "[<" reference; the loop stops once a call changes
			// nothing (no resource file, a missing key or a missing ">]").
			String lastStr = null;
			while (retStr.indexOf ("[<") > -1 && !retStr.equals(lastStr)) {
				lastStr = retStr;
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
				// empty name, as in "[]", leaves the text as it is.
				if (varStr.startsWith("*")) {
					noDerive = true;
					varStr = varStr.substring(1);
				}
				if (varStr.length() == 0) { return retStr; }
				
				v = KB.FindVar (varStr,true,!NoParseErrors);
				
				String addStr;
				
				if (v == null) {					
					// The padding lets the fixed-length substrings below run on short names
					// without an index error.
					varStr = varStr + "                ";
					s = "";
						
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
							addStr = System.getProperty (s3, "");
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



/*******************************************************************************
* METHOD:       replaceResource   - Finds and places string defined in source
*               code like [<S:100>];  Accepts TXT type file from which to draw.
*
* Arguments:    String sStr - String to manipulate.
*******************************************************************************/
private String replaceResource(String sStr) {
String lStr = "";
String rStr = "";
String resStr = "";
int x;
int y;

   // With no resource file set, text is returned unchanged.
   if (KBResource.equalsIgnoreCase("")) {
      return sStr;
   }

   // The resource file is read once, on first use.
   if (ResourceData == null) {
      readResourceFile(KBResource);
   }

   x = sStr.indexOf("[<");
   if (x == -1) {
      return sStr;
   }
   lStr = sStr.substring(0,x);

   y = sStr.indexOf(">]", x);
   if (y == -1) {
      return sStr;
   }
   rStr = sStr.substring(y+2);
   // A trailing "//" comment after the marker is dropped from the result.
   if (rStr.trim().startsWith("//")) {
      rStr = "";
   }

   resStr = "[<" + sStr.substring(x+2,y) + ">]";
   // A key containing "[[" is expanded by ParseStr before the lookup.
   if (resStr.indexOf("[[") > -1) {
      resStr = ParseStr(resStr,false,2,false);
   }

   // Only the first marker in the string is replaced. The first resource line starting with the
   // key wins, and its value is everything after the first "=", trimmed.
   for (x=0; x<ResourceCount; x=x+1) {
      if (ResourceData.elementAt(x).toString().startsWith(resStr)) {
         y = ResourceData.elementAt(x).toString().indexOf("=");
         return lStr +
                    ResourceData.elementAt(x).toString().substring(y+1).trim() +
                    rStr;
      }
   }
   ShowTrace("ERROR: Could not find resource string:" + sStr);

   // A missing key is logged and the input is returned as it was.
   return sStr;
}

/*******************************************************************************
* METHOD:       BuildComplexTEXTPanel  - Processes given text, and adds it to
*               the given panel with formating instructions from the cmdFormat.
*  Supports:    <IMG SRC="..."> with IMAGEPOS= to position the image relative to text
*               <BR>                   a line break
*               <A HREF="http:// .."   making the text a link
*               <FORMAT ...>           and resets with </FORMAT>
*               <IMG SRC="./my.jpg" ... >    displays and optionally makes a link
*
* Arguments:    String cmdFmtStr - format variables.
*               Panel tempPanel - Panel in which to build complex text.
*******************************************************************************/
public void BuildComplexTEXTPanel(
      String sTxtStr,
      String cmdFmtStr,
      String cmdLink,
      int fullWidth,
      int indent,
      Panel tempPanel,
      boolean padToWidth) {
int atPtOnLine = 0;
JPGimage im = null;
int x;
int y;
int z;
String defLink = "";
FlowLayout tempFL = new FlowLayout(FlowLayout.LEFT,PadWidth,0);
FontMetrics fntMet = null;
boolean UseBorderLOforImage = false;
String BorderLOPos = "West";
String FormatOverride = "";
int wrapWidth = -1;
int width = fullWidth;
String imageToUse = "";
String imageLink = "";
Panel imagePosPanel = new Panel();
String linkToUse = "";
String indentStr = "";
Label indentLabel;
Label padLabel;
int atPart;
Panel LastWritePanel = new Panel();
int lastPtOnLine = 0;
String textStrNoSpace = "";
boolean addedImgpos = false;

   width = fullWidth;
   VerticalFlowLayout tempVFL;
   if (MacFix) {
      tempVFL = new VerticalFlowLayout(FlowLayout.LEFT,0,0,true,true);
   }
   else {
      tempVFL = new VerticalFlowLayout(FlowLayout.LEFT,0,0,true,true);
   }

   // Empty text after parsing adds nothing to the panel.
   sTxtStr = ParseStr( sTxtStr, false, 2, true);
   if (sTxtStr.length()==0) {
      return;
   }

   Font indentFnt =new Font( "SansSerif", Font.PLAIN, 10);
   Font fnt =new Font( "SansSerif", Font.PLAIN, 10);
   indentLabel = new Label("", Label.LEFT);
      indentLabel.setFont(indentFnt);
      // Every label and panel made here is also recorded in scrLabel or scrPanel.
      scrLabel.addElement(indentLabel);
   padLabel = new Label("",Label.LEFT);
      padLabel.setFont(fnt);
      scrLabel.addElement(padLabel);

   // Widths above 300 keep a 25-pixel margin.
   if (fullWidth>300) {
      width = fullWidth - 25;
   }
   tempPanel.setLayout(tempVFL);
   SetPanelBackgroundFull(tempPanel, cmdFmtStr);
   String s = cmdFmtStr.toUpperCase();
   // TEXTAREA formats default to an image on the west. addedImgpos then suppresses the
   // missing-image error below.
   if(s.indexOf("TEXTAREA")>-1) {
      if (s.indexOf("IMAGEPOS=")==-1) {
         s = s + " IMAGEPOS=W";
         addedImgpos = true;
      }
   }

   x = s.indexOf("IMAGEPOS=");
   if (x>-1) {
      sTxtStr = sTxtStr.trim();
      UseBorderLOforImage = true;
      if (s.charAt(x+9) == 'W') {
         BorderLOPos = "West";
      }
      else if (s.charAt(x+9) == 'N') {
         BorderLOPos = "North";
      }
      else if (s.charAt(x+9) == 'E') {
         BorderLOPos = "East";
      }
      else if (s.charAt(x+9) == 'S') {
         BorderLOPos = "South";
      }

      textStrNoSpace = replace(sTxtStr, " ", "");
      // A leading link wrapping the image is split apart. For example, <A HREF="x.html"><IMG
      // SRC="p.jpg"></A> more gives imageLink "x.html" and imageToUse "p.jpg", and " more" stays
      // as the text.
      if (sTxtStr.toUpperCase().startsWith("<A ")) {
         int j = sTxtStr.toUpperCase().indexOf("</A>");
         if ( j > 0) {
            atPtOnLine = atPtOnLine + 40;
            imageToUse = sTxtStr.substring(3,j).trim();
            sTxtStr = sTxtStr.substring(j+4).trim();
            j = imageToUse.toUpperCase().indexOf("HREF=\"");
            if (j>-1) {
               imageLink = imageToUse.substring(j+6);
               int k = imageLink.indexOf('"');
               if (k>0) {
                  imageLink = imageLink.substring(0,k);
                  imageToUse = imageToUse.substring(j+k+7).trim();
                  k = imageToUse.indexOf('"');
                  if (k>0) {
                     imageToUse = imageToUse.substring(k+1);
                     k = imageToUse.indexOf('"');
                     if (k>0) {
                        imageToUse = imageToUse.substring(0,k);
                     }
                  }
               }
            }
         }
         else {
            ShowTrace("ERROR: </A> not found: " + sTxtStr);
         }
      }

      else if (textStrNoSpace.toUpperCase().startsWith("<IMGSRC=\"")) {
         int j = sTxtStr.toUpperCase().indexOf('"',1);
         int j2 = sTxtStr.toUpperCase().indexOf('"',j+1);
         if (j>0) {
            imageToUse = sTxtStr.substring(j+1,j2);
         }
         j = sTxtStr.toUpperCase().indexOf('>',10);
         if (j>0) {
            sTxtStr = sTxtStr.substring(j+1).trim();
         }
      }
      else if (!addedImgpos) {
         ShowTrace("ERROR: No image to position with IMAGEPOS: " + sTxtStr);
      }
   }  // end: image position processing


   Panel wkgRowPanel = new Panel();
   tempVFL =
      new VerticalFlowLayout(FlowLayout.LEFT,0,0,true,true);
      if (indent>-1) {
         tempVFL.setHgap(indent);
      }
   wkgRowPanel.setLayout(tempVFL);
      scrPanel.addElement(wkgRowPanel);

   if (UseBorderLOforImage) {

      imagePosPanel = new Panel();
         scrPanel.addElement(imagePosPanel);
      BorderLayout tempBL = new BorderLayout(1,1);
      imagePosPanel.setLayout(tempBL);
      Panel imagePanel = new Panel();
         scrPanel.addElement(imagePanel);
      // Reference comparison works here because BorderLOPos is only ever assigned string literals.
      if ((BorderLOPos == "East") || (BorderLOPos == "West")) {
         // Shrink text column width to allow room for image.
         try {
            // The image is loaded only to measure it, and a load failure leaves the width
            // unchanged. A 150-pixel image on a 600-pixel width leaves 415 for the text.
            JPGimage im2 = new JPGimage(imageToUse, false, this);
            fullWidth = fullWidth - (im2.getMyWidth() + 35);
         }
         catch (Exception err) { }
      }
      BuildScrIMAGEPanel (imageToUse, cmdFmtStr, imageLink, imagePanel, false);
      imagePosPanel.setVisible(false);
         imagePosPanel.add(imagePanel,BorderLOPos);
         imagePosPanel.add(wkgRowPanel,"Center");
      imagePosPanel.setVisible(true);
   }
   // From here, indent is the value from the format, not the argument. The argument only set the
   // row gap above.
   indent = SetLayoutFormatFull(tempVFL, cmdFmtStr, "");
   if (indent != 0) {
      indent = indent + 1;
   }
   defLink = "";
   if (cmdLink.length()>0) {
      defLink = new String(cmdLink).trim();
   }

   String wkgStr = new String(sTxtStr);

   // ------------------- check if WIDTH and or WIDTHWRAP given in Format command.
   //                     WIDTHWRAP: if any text line goes further than
   //                         given width, then text will be wrapped.
   //                     WIDTH: if any text line does not reach width,
   //                         line will be padded to reach specified width.
   x = (cmdFmtStr.toUpperCase()).lastIndexOf("WIDTHWRAP=");
   if (x>-1) {
      // The number runs from after "WIDTHWRAP=" to the next space. "WIDTHWRAP=400 BOLD" gives 400;
      // text that is not a number throws from the Long constructor.
      String widthStr = cmdFmtStr.substring(x).trim();
      x = widthStr.indexOf(" ");
      if (x>-1) {
         widthStr = widthStr.substring(10,x);
      }
      else {
         widthStr = widthStr.substring(10);
      }
      Long lwdth = new Long(widthStr);
      if (lwdth.intValue() > 0) {
         wrapWidth = lwdth.intValue();
      }
   }
   else {
      wrapWidth = -1;  // Clear
   }

   x = (cmdFmtStr.toUpperCase()).lastIndexOf("WIDTH=");
   if (x>-1) {
      String widthStr = cmdFmtStr.substring(x).trim();
      x = widthStr.indexOf(" ");
      if (x>-1) {
         widthStr = widthStr.substring(6,x);
      }
      else {
         widthStr = widthStr.substring(6);
      }
      Long lwdth = new Long(widthStr);

      if (lwdth.intValue() > 0) {
         wrapWidth = lwdth.intValue();
         // WIDTH= also sets the wrap width, capped at the full width.
         if (wrapWidth >= fullWidth) {
            wrapWidth = fullWidth;
         }
      }
   }

   //-------------------- Standard Width (no padding to full width).
   else {
      // Without WIDTH=, lines use 90% of the full width (500 gives 450) and padding is turned off
      // whatever the caller passed.
      Double td = new Double(fullWidth * 0.9);
      width = td.intValue();
      padToWidth = false;
   }
   int topPartList = -1;
   x=0;
   y=0;
   // Holds at most maxPartList parts, counting text and tags together.
   String[] PartList = new String[maxPartList];

   // Splits wkgStr into alternating text and tag parts, so "Hi <BR>there" becomes "Hi ", "<BR>"
   // and "there". Only the six tags listed below split the text; any other "<" stays inside the
   // text part.
   while ((y<=wkgStr.length()) & (y != -1) ) {
      // -------- find first "<"
      y = wkgStr.indexOf("<",y);
      if (y == -1) {
         topPartList = topPartList+1;
         if (topPartList>=maxPartList-1) {
            ShowTrace("ERROR: Sting syntax too complicated.  Use MAXPART command line option.  Currently= " + maxPartList);
         }
         PartList[topPartList] = wkgStr.substring(x);
      }
      else {
         String tempStr = wkgStr.substring(y).toUpperCase();
         if ( tempStr.startsWith("<A ") |
               tempStr.startsWith("<BR>") |
               tempStr.startsWith("<FORMAT") |
               tempStr.startsWith("</FORMAT>") |
               tempStr.startsWith("</A>") |
               tempStr.startsWith("<IMG ") ) {
            topPartList = topPartList+1;
            if (topPartList>=maxPartList-1) {
               ShowTrace("ERROR: Sting syntax too complicated.  Use MAXPART command line option.  Currently= " + maxPartList);
               topPartList = topPartList-1;  // The parts that fit are shown; the rest is dropped
               break;
            }
            PartList[topPartList] = wkgStr.substring(x,y);
            z = wkgStr.indexOf(">",y);
            if (z>-1) {
               topPartList = topPartList+1;
               if (topPartList>=maxPartList-1) {
                  ShowTrace("ERROR: Sting syntax too complicated.  Use MAXPART command line option.  Currently= " + maxPartList);
                  topPartList = topPartList-1;
                  break;
               }
               PartList[topPartList] = wkgStr.substring(y,z+1);
            x = z+1;
            y = z;
            }
            else {
               // The tag start is not consumed here, so from this "<" onward the text is kept as
               // the last text part.
               ShowTrace("ERROR: No closing > found: " + wkgStr);
            }
         }
         y=y+1;
      }
   }  // end: while

   if (indent>0) {
      width = width - indent;
   }

   indentFnt =new Font( "SansSerif", Font.PLAIN, 10);
   fnt =new Font( "SansSerif", Font.PLAIN, 10);
   if (indent>0) {
      indentLabel = new Label("", Label.LEFT);
         scrLabel.addElement(indentLabel);
         indentLabel.setFont(indentFnt);
      SetCompFormatFull(indentLabel, cmdFmtStr);
      indentLabel.setFont(indentFnt);
      fntMet = indentLabel.getFontMetrics( fnt);
      indentStr = "";
      // Adds spaces until their rendered width reaches the indent in pixels.
      while (ChkWFntMet( fntMet, indentStr, indentStr.length()) < indent ) {
         indentStr = indentStr + " ";
      };
      indentLabel.setText(indentStr);
   }

   // A sample label is formatted only to get the resulting font and its metrics.
   Label l = new Label("x", Label.LEFT);
      scrLabel.addElement(l);
      l.setFont(fnt);
   SetCompFormatFull(l, cmdFmtStr);
   fnt = l.getFont();
   fntMet = l.getFontMetrics( fnt);

   Label tempLabel = new Label("", Label.LEFT);
      scrLabel.addElement(tempLabel);
      tempLabel.setFont(fnt);
   SetCompFormatFull(tempLabel, cmdFmtStr);
   Panel rowPanel = new Panel();
   rowPanel.setLayout(tempFL);
      scrPanel.addElement(rowPanel);
   rowPanel.setVisible(false);
   // With TEXTAREA the first row is not attached, because the text area takes the place of the
   // rows.
   if (cmdFmtStr.toUpperCase().indexOf("TEXTAREA")==-1)  {
      wkgRowPanel.add(rowPanel);
   }
   rowPanel.setVisible(true);

   if (indent>0) {
      indentLabel = new Label("", Label.LEFT);
         scrLabel.addElement(indentLabel);
         indentLabel.setFont(indentFnt);
      SetCompFormatFull(indentLabel, cmdFmtStr);
      indentLabel.setFont(indentFnt);
      indentLabel.setText(indentStr);
      rowPanel.add(indentLabel);
   }

   rowPanel.add(tempLabel);

   linkToUse = defLink;
   atPtOnLine = 0;

   // Process each list element look for <BR> <A HREF> etc.
   for (atPart = 0; atPart <= topPartList; atPart=atPart+1) {
      String rStr;
      if (atPart>0) {
         // Every part after the first gets the indent spaces in front, so the tag checks below
         // compare trimmed strings.
         rStr = indentStr + PartList[atPart];
      }
      else {
         rStr = PartList[atPart];
      }

      if ( rStr.trim().length()!=0) {
         if (rStr.trim().toUpperCase().startsWith("<A ")) {

            atPtOnLine = atPtOnLine + 40;

            linkToUse = "";
            x = rStr.toUpperCase().indexOf("HREF");
            if (x>-1) {
               x = rStr.indexOf("=",x+1);
               if (x>-1) {
                  x = rStr.indexOf('"',x);
                  if (x>-1) {
                     int x2 = rStr.indexOf('>',x+1);
                     if (x2>-1) {
                        // Takes the characters from after the first quote up to one before ">".
                        // For example, <A HREF="x.html"> gives x.html.
                        linkToUse = rStr.substring(x+1,x2-1);
                     }
                  }
               }
            }
            if (linkToUse.length()==0) {
               ShowTrace("ERROR: Syntax error in <A HREF: " + rStr);
            }
         }
         else if (rStr.trim().toUpperCase().startsWith("<BR>")) {
            rowPanel.setVisible(false);
            wkgRowPanel.add(rowPanel);
            rowPanel.setVisible(true);

            tempLabel = new Label(" ", Label.LEFT);
            scrLabel.addElement(tempLabel);
            tempLabel.setFont(fnt);
            SetCompFormatFull(tempLabel, cmdFmtStr);
            rowPanel = new Panel();
            rowPanel.setLayout(tempFL);
               scrPanel.addElement(rowPanel);
            rowPanel.setVisible(false);
               wkgRowPanel.add(rowPanel);
            rowPanel.setVisible(true);

            if (indent>0) {
               indentLabel = new Label("", Label.LEFT);
                  scrLabel.addElement(indentLabel);
                  indentLabel.setFont(indentFnt);
               SetCompFormatFull(indentLabel, cmdFmtStr);
               indentLabel.setFont(indentFnt);
               indentLabel.setText(indentStr);
            }

            rowPanel.add(tempLabel);
            atPtOnLine = 0;
         }
         else if (rStr.trim().toUpperCase().startsWith("<FORMAT")) {
            // Drops "<FORMAT " and the closing ">". The base format is applied first, then the
            // override on top.
            FormatOverride = rStr.trim().substring(8,rStr.trim().length()-1);
            SetCompFormat(tempLabel, cmdFmtStr);
            SetCompFormat(tempLabel, FormatOverride);
            fnt = tempLabel.getFont();
         }
         else if (rStr.trim().toUpperCase().startsWith("</FORMAT>")) {
            FormatOverride = "";
            SetCompFormatFull(tempLabel, cmdFmtStr);
            fnt = tempLabel.getFont();
         }
         else if (rStr.trim().toUpperCase().startsWith("</A>")) {
            linkToUse = "";
         }
         else if (rStr.trim().toUpperCase().startsWith("<IMG ")) {
            String imFile = "";
            x = rStr.toUpperCase().indexOf("SRC");
            if (x>0) {
               x = rStr.indexOf("=",x);
               if (x>0) {
                  x = rStr.indexOf('"',x);
                  if (x>0) {
                     int x2 = rStr.indexOf('"',x+1);
                     if (x2>-1) {
                        imFile = rStr.substring(x+1,x2).trim();
                     }
                  }
               }
            }
            if (imFile.length()==0) {
               ShowTrace("ERROR: Syntax error in <IMG: " + rStr);
            }
            else {
               try {
                  im = new JPGimage( imFile, true, this);
                  im.setVisible(false);
                  // The text label is taken out and put back after the image, so it stays last in
                  // the row where the next text goes.
                  rowPanel.remove(tempLabel);

                  // An image that would pass the line width starts a new row, and the position
                  // restarts at the image width.
                  if (atPtOnLine + im.getMyWidth()>width) {
                     rowPanel.setVisible(false);
                     wkgRowPanel.add(rowPanel);
                     rowPanel.setVisible(true);

                     rowPanel = new Panel();
                     rowPanel.setLayout(tempFL);
                        scrPanel.addElement(rowPanel);
                     rowPanel.setVisible(false);
                        wkgRowPanel.add(rowPanel);
                     rowPanel.setVisible(true);

                     if (indent>0) {
                        indentLabel = new Label("", Label.LEFT);
                           scrLabel.addElement(indentLabel);
                           indentLabel.setFont(indentFnt);
                        SetCompFormatFull(indentLabel, cmdFmtStr);
                        indentLabel.setFont(indentFnt);
                        indentLabel.setText(indentStr);
                     }
                     rowPanel.add(im);
                     rowPanel.add(tempLabel);
                     atPtOnLine = im.getMyWidth();
                     LastWritePanel = rowPanel;
                     lastPtOnLine = atPtOnLine;
                  }
                  else {
                     rowPanel.add(im);
                     rowPanel.add(tempLabel);
                     atPtOnLine = atPtOnLine + im.getMyWidth();
                     LastWritePanel = rowPanel;
                     lastPtOnLine = atPtOnLine;
                  }

                  if ( linkToUse.length() >0 ) {
                     // Images get the current link only when one is active.
                     im.SetLink(linkToUse);
                     im.addMouseListener(MouseEars);
                  }
                  im.setVisible(true);
               }
               catch (Exception err) {
                  ShowTrace("ERROR: Can't find or add image " + imFile);
               }
            }
         }  // end: process <IMG...
         else {   // Maybe text - maybe with TEXTAREA format...

            x = cmdFmtStr.toUpperCase().indexOf("TEXTAREA");
            if (x>-1) {
               if (rStr.length()>0) {
                 fnt =new Font( "SansSerif", Font.PLAIN, 10);
                 Label ltemp = new Label("x", Label.LEFT);
                 ltemp.setFont(fnt);
                 SetCompFormatFull(ltemp, cmdFmtStr);

                 TextArea tempTA = null;
                 tempTA = SetupTA(wkgStr,cmdFmtStr,ltemp.getFont());
                 rStr = "";
                 tempTA.setVisible(false);
                 wkgRowPanel.add(tempTA);
                 tempTA.setVisible(true);
                 if (defLink.length()>0) {
                    tempTA.setName(defLink);
                    tempTA.addMouseListener(MouseEars);
                  }
                  // The whole working string went into one TextArea, so setting the index past the
                  // end ends the part loop.
                  atPart = topPartList+1;  // Leave the part loop
               }
            }

            if (wrapWidth>-1) {
               width = wrapWidth;
            }

            fntMet = tempLabel.getFontMetrics( fnt);

            while (rStr.length()>0) {

               int defStrWidth = ChkWFntMet(fntMet, rStr, rStr.length());
               String lStr;
               if (defStrWidth <= width - atPtOnLine) {
                  lStr = rStr;
                  rStr = "";
               }
               else {
                  int prevBestPt = 0;
                  x = rStr.indexOf(" ",prevBestPt);
                  while ((x != -1) &&
                  (ChkWFntMet(fntMet, rStr, x) < width - atPtOnLine)) {
                     prevBestPt = x;
                     x = rStr.indexOf(" ",prevBestPt+1);
                  }

                  // if nothing but indent and no room, give this a
                  //    char-by-char break.
                  if ((prevBestPt <= indentStr.length()) &&
                     (ChkWFntMet(fntMet, rStr, rStr.length()) >= width)) {
                     for(x = 1; ChkWFntMet(fntMet, rStr, x) < width - atPtOnLine
                                          && x <= rStr.length(); x=x+1 ) {
                     }
                  }
                  else {  // used prevBestPt
                     x = prevBestPt;
                  }

                  // Nothing fits on what is left of this row, so lStr stays empty and the
                  // remaining text moves to a new row below.
                  if ((prevBestPt == 0) && (x <= 0)) {
                     lStr = "";
                     // END OF LINE FOUND - move to next Panel
                  }
                  else {
                     lStr = rStr.substring( 0, x);
                     // The remainder is trimmed and prefixed with the indent again, so wrapped
                     // rows line up with the first row.
                     rStr = indentStr + rStr.substring( x ).trim();
                  }
               }

               String ExtraSpace = lStr;
               if (MacFix) {    // Mac bug fix
                  // Extra trailing spaces grow with the length; a 40-character piece gets 1 + 2 +
                  // 1 = 4. The measured width includes them.
                  int SpCount = 1 + (ExtraSpace.length() / 16) +
                                    (ExtraSpace.length() / 40);
                  for (int Si = 1; Si <= SpCount; Si=Si+1) {
                     ExtraSpace += " ";
                  }
               }

               tempLabel.setText(ExtraSpace);
               atPtOnLine = atPtOnLine + ChkWFntMet(fntMet, ExtraSpace, ExtraSpace.length());
               LastWritePanel = rowPanel;
               lastPtOnLine = atPtOnLine;

               if ( linkToUse.length() >0 ) {
                  tempLabel.setName(linkToUse);
                  tempLabel.addMouseListener(MouseEars);
                  if (hypertext_color != null) {
                     tempLabel.setForeground(hypertext_color);
                     if (hypertext_bg_color != null) {
                        tempLabel.setBackground(hypertext_bg_color);
                     }
                  }
                  else {
                    // Without a configured link colour, links are blue, or black when the label
                    // background is already blue so the text stays visible.
                    if (tempLabel.getBackground() != Color.blue) {
                       tempLabel.setForeground(Color.blue);
                     }
                     else {
                       tempLabel.setForeground(Color.black);
                     }
                  }
               }

               // Each written piece keeps its own label; a fresh label follows it for the next
               // piece, in the same row or in a new one if text remains.
               tempLabel = new Label(" ", Label.LEFT);

               scrLabel.addElement(tempLabel);

               tempLabel.setFont(fnt);
               SetCompFormatFull(tempLabel, cmdFmtStr);
               SetCompFormat(tempLabel, FormatOverride);

               if (rStr.length() == 0) {
                  rowPanel.add(tempLabel);
               }
               else {
                  rowPanel = new Panel();
                  rowPanel.setLayout(tempFL);
                     scrPanel.addElement(rowPanel);
                  rowPanel.setVisible(false);
                  wkgRowPanel.add(rowPanel);
                  rowPanel.setVisible(true);

                  if (indent>0) {
                     indentLabel = new Label("", Label.LEFT);
                     scrLabel.addElement(indentLabel);
                     indentLabel.setFont(indentFnt);
                     SetCompFormatFull(indentLabel, cmdFmtStr);
                     indentLabel.setFont(indentFnt);
                     indentLabel.setText(indentStr);
                  }
                  rowPanel.add(tempLabel);
                  atPtOnLine = 0;
               }
            }  // end: while (rStr.length()>0) (a single text part)
         }  // end: else for regular text
      }  // end: if length()!=0
   }  // end: for (atPart ...) parse line (all parts)

   if (padToWidth) {
      rowPanel = LastWritePanel;
      if (atPtOnLine > 0) {
         // Padding fills what is left after the last write plus builtInPad. With width 450 and 300
         // written, the pad label is 90 wide; on an empty row it is width minus 30.
         lastPtOnLine = atPtOnLine + builtInPad;
      }
      else {
         lastPtOnLine = (builtInPad / 2);
      }
      padLabel = GetIndentLabel(width - lastPtOnLine);
      rowPanel.add(padLabel);
   }

   wkgRowPanel.setVisible(false);
   // imagePosPanel already holds wkgRowPanel in its centre, so only one of the two is added to
   // tempPanel.
   if (UseBorderLOforImage) {
      imagePosPanel.setVisible(false);
      tempPanel.add(imagePosPanel);
      imagePosPanel.setVisible(true);
   }
   else {
      tempPanel.add(wkgRowPanel);
   }
   wkgRowPanel.setVisible(true);
   updateLabels();
   scrlMain.validate();


}


// Builds indent labels and the older label and panel layout for formatted text,
// including wrapping, line breaks, and inline links and images.

	/**
	 * Returns an empty label when indent is 0 or less, and that label is not added to scrLabel.
	 * For a positive indent, the label is filled with spaces in 8-point SansSerif until the text
	 * is at least indent pixels wide.
	 */
	public Label GetIndentLabel(int indent) {
		Label retLabel = null;
		String indentStr = "";
		Font indentFnt = new Font("SansSerif", Font.PLAIN, 8);
		retLabel = new Label("", Label.LEFT);
		if (indent > 0) {
			this.scrLabel.addElement(retLabel);
			retLabel.setFont(indentFnt);
			FontMetrics fntMet = retLabel.getFontMetrics(indentFnt);
			// pad with spaces until the text is at least as wide as the indent
			for (indentStr = ""; ChkWFntMet(fntMet, indentStr, indentStr.length()) < indent; indentStr = indentStr + " ") {
			}
			retLabel.setText(indentStr);
		}
		return retLabel;
	}

	/**
	 * Lays out textStr as rows of labels, links and images inside tempPanel. Each row is a
	 * separate panel stacked by tempVFL. Link and image rows also use atPtOnLine, the number of
	 * pixels already used on the current row, to decide where to wrap.
	 */
	public void OLDBuildComplexTEXTPanel(String textStr, String cmdFormat, String cmdLink, int fullWidth, int indent,
			Panel tempPanel, boolean padToWidth) {
		VerticalFlowLayout tempVFL = new VerticalFlowLayout(FlowLayout.LEFT, 0, 0, true, true);
		int atPtOnLine = 0;
		JPGimage im = null;

		String defLink = "";
		FlowLayout tempFL = new FlowLayout(FlowLayout.LEFT, this.PadWidth, 0);
		String writeStr = null;
		boolean lastLine = false;
		boolean putRestInCenter = false;

		boolean UseFormatOverride = false;
		String FormatOverride = "";
		int wrapWidth = -1;
		int width = fullWidth;
		boolean betweenImageAdded = false;
		boolean brOnly = false;
		boolean brFound = false;

		textStr = ParseStr(textStr, false, 2, true);
		// Empty text becomes two spaces so that the panel still gets a row.
		if (textStr.length() == 0) {
			textStr = "  ";
		}

		SetLayoutFormatFull(tempVFL, cmdFormat, "");
		if (indent > -1)
			tempVFL.setHgap(indent);
		else if ((tempVFL.getAlignment() == FlowLayout.RIGHT) & (indent < 15))
			tempVFL.setHgap(15);
		tempPanel.setLayout(tempVFL);
		SetPanelBackgroundFull(tempPanel, cmdFormat);

		Panel wkgRowPanel = new Panel();

		String s = cmdFormat.toUpperCase();
		int x = s.indexOf("IMAGEPOS=");
		boolean UseBorderLOforImage = false;
		String BorderLOPos = "West";
		if (x > 0) {
			UseBorderLOforImage = true;
			// x + 9 is the first letter after "IMAGEPOS=". Any other letter keeps West.
			if (s.charAt(x + 9) == 'W')
				BorderLOPos = "West";
			else if (s.charAt(x + 9) == 'N')
				BorderLOPos = "North";
			else if (s.charAt(x + 9) == 'E')
				BorderLOPos = "East";
			else if (s.charAt(x + 9) == 'S') {
				BorderLOPos = "South";
			}
		}
		if (UseBorderLOforImage) {
			BorderLayout tempBL = new BorderLayout(3, 3);
			wkgRowPanel.setLayout(tempBL);
		} else {
			tempFL = new FlowLayout(FlowLayout.LEFT, this.PadWidth, 0);
			wkgRowPanel.setLayout(tempFL);
		}
		this.scrPanel.addElement(wkgRowPanel);
		// tempFL is also the layout for every later row, so its format is set here and its
		// horizontal gap is forced to 0.
		SetLayoutFormatFull(tempFL, cmdFormat, "");
		tempFL.setHgap(0);
		if (cmdLink.length() > 0)
			defLink = new String(cmdLink).trim();
		String rStr;
		// Each pass handles the plain text before the first link or image, then that one item. The
		// loop goes on with rStr. When the closing tag is missing, the whole string is treated as
		// text and rStr stays empty, so the loop ends.
		for (String wkgStr = new String(textStr); wkgStr.length() > 0; wkgStr = rStr) {
			String lStr = wkgStr;
			rStr = "";
			String itemStr = "";

			x = wkgStr.toUpperCase().indexOf("<A");
			int imgPos = wkgStr.toUpperCase().indexOf("<IMG");
			if (x > -1) {
				// Reserves 40 pixels on the row whenever "<A" is still ahead in the remaining
				// text. This shifts the wrap point to the left.
				atPtOnLine += 40;
			}
			if ((x > -1) && ((imgPos == -1) || (x < imgPos))) {
				int endPos = wkgStr.toUpperCase().indexOf("</A>", x);
				if (endPos > -1) {
					lStr = wkgStr.substring(0, x);
					rStr = wkgStr.substring(endPos + 4);
					// For example, '<A HREF="x.htm">Go</A>' gives itemStr 'HREF="x.htm">Go'.
					itemStr = wkgStr.substring(x + 2, endPos).trim();
				}
			} else if ((imgPos > -1) && ((x == -1) || (imgPos < x))) {
				x = imgPos;
				int endPos = wkgStr.indexOf(">", x);
				if (endPos > -1) {
					lStr = wkgStr.substring(0, x);
					rStr = wkgStr.substring(endPos + 1);
					// For example, '<IMG SRC="a.jpg">' gives itemStr 'SRC="a.jpg"'.
					itemStr = wkgStr.substring(x + 4, endPos).trim();
				}
			}
			// After an image has been placed in a border slot, the text that follows goes into a
			// nested panel in Center. ImagePos= is removed so that the nested panel uses flow
			// layout. BETWEENIMG= is renamed so that the nested call does not add that image a
			// second time.
			if (putRestInCenter) {
				Panel centerPanel = new Panel();
				SetPanelBackgroundFull(centerPanel, cmdFormat);
				cmdFormat = replace(cmdFormat, "ImagePos=", "");

				String cmdFmtTemp = replace(cmdFormat, "BETWEENIMG=", "BETWEENskipIMG=");
				BuildComplexTEXTPanel(lStr, cmdFmtTemp, cmdLink, width, -1, centerPanel, true);
				this.scrPanel.addElement(centerPanel);
				centerPanel.setVisible(false);
				wkgRowPanel.add("Center", centerPanel);
				centerPanel.setVisible(true);

				x = cmdFormat.toUpperCase().indexOf("BETWEENIMG=");
				if ((x > 0) & (!betweenImageAdded)) {
					// x + 12 skips 'BETWEENIMG="', so the file name must be in double quotes.
					int endPos = cmdFormat.indexOf('"', x + 12);
					if (endPos > -1) {
						String imFile = cmdFormat.substring(x + 12, endPos).trim();
						try {
							im = new JPGimage(imFile, true, this);
							im.setVisible(false);
							wkgRowPanel.add("South", im);
							im.setVisible(true);
							betweenImageAdded = true;
						} catch (Exception ex) {
							ShowTrace("ERROR: Can't find or add image " + imFile);
						}
					}
				} else {
					Panel spacePanel = new Panel();
					SetPanelBackgroundFull(spacePanel, cmdFormat);
					spacePanel.setSize(10, 20);
					this.scrPanel.addElement(spacePanel);
					spacePanel.setVisible(false);
					wkgRowPanel.add("South", spacePanel);
					spacePanel.setVisible(true);
				}
				UseBorderLOforImage = false;
				putRestInCenter = false;
				atPtOnLine = 0;
				wkgStr = "";
				lStr = "";
			}
			// In TEXTAREA mode the whole segment goes into one TextArea, and the row is closed
			// right after it.
			x = cmdFormat.toUpperCase().indexOf("TEXTAREA");
			if ((x > -1) && (lStr.length() > 0)) {
				Font fnt = new Font("SansSerif", Font.PLAIN, 10);
				Label fmtLabel = new Label("x", Label.LEFT);
				fmtLabel.setFont(fnt);
				SetCompFormatFull(fmtLabel, cmdFormat);
				TextArea tempTA = SetupTA(lStr, cmdFormat, fmtLabel.getFont());
				tempTA.setVisible(false);
				if (UseBorderLOforImage)
					wkgRowPanel.add("Center", tempTA);
				else {
					wkgRowPanel.add(tempTA);
				}
				tempTA.setVisible(true);
				if (defLink.length() > 0) {
					tempTA.setName(defLink);
					tempTA.addMouseListener(this.MouseEars);
				}
				lStr = "";
				wkgRowPanel.setVisible(false);
				tempPanel.add(wkgRowPanel);
				wkgRowPanel.setVisible(true);
				wkgRowPanel = new Panel();
				wkgRowPanel.setLayout(tempFL);

				UseBorderLOforImage = false;
				this.scrPanel.addElement(wkgRowPanel);
				atPtOnLine = 0;
			}
			x = cmdFormat.toUpperCase().lastIndexOf("WIDTHWRAP=");
			if (x > -1) {
				// The value runs from just after "WIDTHWRAP=" up to the next space. With
				// lastIndexOf, the last occurrence wins. A value that is not a number makes new
				// Long throw NumberFormatException.
				String widthStr = cmdFormat.substring(x).trim();
				x = widthStr.indexOf(" ");
				if (x > -1)
					widthStr = widthStr.substring(10, x);
				else {
					widthStr = widthStr.substring(10);
				}
				Long lwdth = new Long(widthStr);
				if (lwdth.intValue() > 0)
					wrapWidth = lwdth.intValue();
			} else {
				wrapWidth = -1;
			}
			x = cmdFormat.toUpperCase().lastIndexOf("WIDTH=");
			if (x > -1) {
				String widthStr = cmdFormat.substring(x).trim();
				x = widthStr.indexOf(" ");
				if (x > -1)
					widthStr = widthStr.substring(6, x);
				else {
					widthStr = widthStr.substring(6);
				}
				Long lwdth = new Long(widthStr);
				if (lwdth.intValue() > 0)
					width = lwdth.intValue();
			} else {
				// With no WIDTH=, the width is 90% of fullWidth (500 gives 450) and padding is
				// turned off.
				Double dblWidth = new Double(fullWidth * 0.9D);
				width = dblWidth.intValue();
				padToWidth = false;
			}
			Font fnt = new Font("SansSerif", Font.PLAIN, 10);
			Label fmtLabel = new Label("x", Label.LEFT);
			this.scrLabel.addElement(fmtLabel);
			fmtLabel.setFont(fnt);
			SetCompFormatFull(fmtLabel, cmdFormat);
			fnt = fmtLabel.getFont();
			FontMetrics fntMet = fmtLabel.getFontMetrics(fnt);
			ChkWFntMet(fntMet, lStr, lStr.length());

			while (lStr.length() > 0) {
				char[] lStrChar = lStr.toCharArray();
				s = "";
				int prevBestPt = 0;
				x = lStr.indexOf(' ', prevBestPt);
				if (x == -1) {
					x = 0;
				}
				if (wrapWidth == -1)
					wrapWidth = width;
				else if ((rStr.length() == 0) & (itemStr.length() == 0)) {
					padToWidth = true;
				}
				brOnly = false;

				// When the rest of the text does not fit, the prefix is extended one space at a
				// time while it still fits. prevBestPt ends at the last space that fits. The scan
				// also stops early at a <BR> or FORMAT tag.
				if (ChkWFntMet(fntMet, lStr, lStr.length()) > wrapWidth - atPtOnLine) {
					int strWidth = ChkWFntMet(fntMet, lStr, x);
					boolean newLine = false;
					while ((strWidth <= wrapWidth - atPtOnLine) & (!newLine)) {
						prevBestPt = x;
						x = lStr.indexOf(' ', prevBestPt + 1);
						if (x == -1) {
							break;
						}
						strWidth = ChkWFntMet(fntMet, lStr, x);
						if ((strWidth > 0) && (strWidth < lStr.length() - 1)) {
							String tempStr2 = lStr.substring(prevBestPt + 1).trim();
							if (tempStr2.startsWith("<BR>"))
								newLine = true;
							if (tempStr2.startsWith("</FORMAT>"))
								newLine = true;
							if (tempStr2.startsWith("<FORMAT:"))
								newLine = true;
						}
					}
					// When no space fits, the text is cut character by character at wrapWidth
					// instead.
					if (prevBestPt == 0) {
						x = 0;
						strWidth = ChkWFntMet(fntMet, lStr, x + 1);
						while ((strWidth <= wrapWidth) & (x <= lStr.length())) {
							prevBestPt = x;
							x++;
							strWidth = ChkWFntMet(fntMet, lStr, x + 1);
						}
					}
					writeStr = lStr.substring(0, prevBestPt);
					if (prevBestPt <= lStr.length() - 1)

						if (lStr.charAt(prevBestPt) == ' ')
							lStr = lStr.substring(prevBestPt + 1);
						else
							lStr = lStr.substring(prevBestPt);
					lastLine = false;
				} else {
					writeStr = lStr;
					lStr = "";
					lastLine = true;
				}
				// Removes the spaces around tags so that the tag checks below can find them at
				// index 0.
				writeStr = replace(writeStr, " <FORMAT:", "<FORMAT:");
				writeStr = replace(writeStr, " </FORMAT> ", "</FORMAT>");
				writeStr = replace(writeStr, " <BR> ", "<BR>");

				// Keeps the text before <BR> and pushes what follows back into lStr. brOnly lets
				// an empty label through so that a blank line still gets a row.
				x = writeStr.toUpperCase().indexOf("<BR>");
				brFound = false;
				if (x > -1) {
					brFound = true;
					String tempStr = writeStr.substring(x + 4);
					if (tempStr.startsWith(" "))
						tempStr = tempStr.substring(1);
					writeStr = writeStr.substring(0, x);
					lStr = tempStr + " " + lStr.trim();
					if (writeStr.trim().length() == 0)
						brOnly = true;
					// 1000000 works as a marker. It makes the next segment wrap at once, and
					// because it is over 999999 it also turns off the space padding below.
					atPtOnLine = 1000000;
				}
				x = writeStr.toUpperCase().indexOf("<FORMAT:");
				if (x == 0) {
					imgPos = writeStr.indexOf(">", x);
					if (imgPos > x) {
						// 8 is the length of "<FORMAT:". The override applies until </FORMAT> is
						// reached.
						FormatOverride = writeStr.substring(x + 8, imgPos);
						UseFormatOverride = true;
						writeStr = writeStr.substring(imgPos + 1);
						if (writeStr.startsWith(" ")) {
							writeStr = writeStr.substring(1);
						}
					}
				}
				x = writeStr.toUpperCase().indexOf("<FORMAT:");
				if (x > 0) {
					String tempStr = writeStr.substring(x);
					writeStr = writeStr.substring(0, x);
					lStr = tempStr + " " + lStr;
					// Moves the mid-line tag to the front of the remaining text, so that it is
					// handled at index 0 on the next pass, and makes the next segment start a new
					// row.
					atPtOnLine = 1000000;
				}
				x = writeStr.toUpperCase().indexOf("</FORMAT>");
				if (x == 0) {
					UseFormatOverride = false;
					FormatOverride = "";
					writeStr = writeStr.substring(x + 9);
					if (writeStr.startsWith(" ")) {
						writeStr = writeStr.substring(1);
					}
					fnt = new Font("SansSerif", Font.PLAIN, 10);
					Label metricLabel = new Label("x", Label.LEFT);
					this.scrLabel.addElement(metricLabel);
					metricLabel.setFont(fnt);
					SetCompFormatFull(metricLabel, cmdFormat);
					fnt = metricLabel.getFont();
					fntMet = metricLabel.getFontMetrics(fnt);
				}
				x = writeStr.toUpperCase().indexOf("</FORMAT>");
				if (x > 0) {
					String tempStr = writeStr.substring(x);
					writeStr = writeStr.substring(0, x);
					// The "<BR>" prefix makes the closing tag begin a fresh row, where it will be
					// found at index 0 on the next pass.
					lStr = "<BR>" + tempStr + " " + lStr;
				}

				Label tempLabel = new Label(writeStr, Label.LEFT);
				this.scrLabel.addElement(tempLabel);
				tempLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
				SetCompFormatFull(tempLabel, cmdFormat);

				// Rebuilds fntMet from a throwaway label formatted the same way, so that later
				// width checks measure the font that is actually shown.
				if (UseFormatOverride) {
					SetCompFormat(tempLabel, FormatOverride);
					fnt = new Font("SansSerif", Font.PLAIN, 10);
					Label metricLabel = new Label("x", Label.LEFT);
					this.scrLabel.addElement(metricLabel);
					metricLabel.setFont(fnt);
					SetCompFormatFull(metricLabel, cmdFormat);
					SetCompFormatFull(metricLabel, FormatOverride);
					fnt = metricLabel.getFont();
					fntMet = metricLabel.getFontMetrics(fnt);
				} else {
					fnt = new Font("SansSerif", Font.PLAIN, 10);
					Label metricLabel = new Label("x", Label.LEFT);
					this.scrLabel.addElement(metricLabel);
					metricLabel.setFont(fnt);
					SetCompFormatFull(metricLabel, cmdFormat);
					fnt = metricLabel.getFont();
					fntMet = metricLabel.getFontMetrics(fnt);
				}
				lStrChar = tempLabel.getText().toCharArray();
				// Appends spaces until the label is at least width pixels wide.
				if ((padToWidth) && (atPtOnLine < 999999))
					while (fntMet.charsWidth(lStrChar, 0, tempLabel.getText().length()) < width) {
						tempLabel.setText(tempLabel.getText() + " ");
						lStrChar = tempLabel.getText().toCharArray();
					}
				// Empty segments add no label unless they mark a <BR> blank line.
				if ((writeStr.length() > 0) | (brOnly)) {
					tempLabel.setVisible(false);
					wkgRowPanel.add(tempLabel, -1);
					tempLabel.setVisible(true);
					if (defLink.length() > 0) {
						tempLabel.setName(defLink);
						tempLabel.addMouseListener(this.MouseEars);
					}
				}
				// A segment that wrapped, or that hit <BR>, closes the row. The new row reuses
				// tempFL. Otherwise the row stays open and the label's width is added to
				// atPtOnLine.
				if ((!lastLine) | (brFound)) {
					wkgRowPanel.setVisible(false);
					tempPanel.add(wkgRowPanel);
					wkgRowPanel.setVisible(true);
					wkgRowPanel = new Panel();
					this.scrPanel.addElement(wkgRowPanel);
					atPtOnLine = 0;
					wkgRowPanel.setLayout(tempFL);

					UseBorderLOforImage = false;
				} else {
					atPtOnLine += fntMet.stringWidth(tempLabel.getText());
				}
			}
			if (itemStr.length() > 0) {
				if (itemStr.substring(0, 5).equalsIgnoreCase("HREF=")) {
					String tempStr = itemStr.substring(5).trim();
					// The link target is the first quoted string after HREF=.
					x = tempStr.indexOf('"');
					String link = "";
					if (x > -1) {
						int endPos = tempStr.indexOf('"', x + 1);
						if (endPos > -1) {
							link = tempStr.substring(x + 1, endPos);
							tempStr = tempStr.substring(endPos + 1).trim();
						}
					}
					String imFile = "";
					if ((link.length() > 0) && (tempStr.charAt(0) == '>')) {
						// The five trailing spaces make sure substring(0, 4) has enough characters
						// when the link text is short.
						tempStr = tempStr.substring(1).trim() + "     ";
						if (tempStr.substring(0, 4).equalsIgnoreCase("<IMG")) {
							tempStr = tempStr.trim();
							// Turns single quotes into double quotes so that either quoting style
							// is accepted.
							tempStr = tempStr.replace('\'', '"');
							x = tempStr.indexOf('"');
							if (x > -1) {
								int endPos = tempStr.indexOf('"', x + 1);
								if (endPos > -1) {
									imFile = tempStr.substring(x + 1, endPos).trim();
									try {
										im = new JPGimage(imFile, true, this);
										if (UseBorderLOforImage) {
											im.setVisible(false);
											wkgRowPanel.add(BorderLOPos, im);
											im.setVisible(true);
											putRestInCenter = true;
										} else {
											im.setVisible(false);
											wkgRowPanel.add(im);
											im.setVisible(true);
										}
									im.SetLink(link);
									im.addMouseListener(this.MouseEars);
									atPtOnLine += im.getMyWidth();
									} catch (Exception ex) {
										ShowTrace("ERROR: Can't find or add image " + imFile);
									}
								}
							}
						} else {
							tempStr = tempStr.trim();
							String linkText = tempStr;
							Label tempLabel = new Label(linkText, Label.LEFT);
							this.scrLabel.addElement(tempLabel);
							tempLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
							SetCompFormatFull(tempLabel, cmdFormat);

							if (UseFormatOverride) {
								SetCompFormat(tempLabel, FormatOverride);
								fnt = new Font("SansSerif", Font.PLAIN, 10);
								Label linkMetricLabel = new Label("x", Label.LEFT);
								this.scrLabel.addElement(linkMetricLabel);
								linkMetricLabel.setFont(fnt);
								SetCompFormatFull(linkMetricLabel, cmdFormat);
								SetCompFormatFull(linkMetricLabel, FormatOverride);
								fnt = linkMetricLabel.getFont();
								fntMet = linkMetricLabel.getFontMetrics(fnt);
							} else {
								fnt = new Font("SansSerif", Font.PLAIN, 10);
								Label linkMetricLabel = new Label("x", Label.LEFT);
								this.scrLabel.addElement(linkMetricLabel);
								linkMetricLabel.setFont(fnt);
								SetCompFormatFull(linkMetricLabel, cmdFormat);
								fnt = linkMetricLabel.getFont();
								fntMet = linkMetricLabel.getFontMetrics(fnt);
							}
							// A link label that does not fit in the room left on the row starts a
							// new row.
							if (fntMet.stringWidth(tempStr) > width - atPtOnLine) {
								wkgRowPanel.setVisible(false);
								tempPanel.add(wkgRowPanel);
								wkgRowPanel.setVisible(true);
								wkgRowPanel = new Panel();
								wkgRowPanel.setLayout(new FlowLayout(FlowLayout.LEFT, this.PadWidth, 0));

								UseBorderLOforImage = false;
								this.scrPanel.addElement(wkgRowPanel);
								atPtOnLine = 0;
							}

							tempLabel.setVisible(false);
							if (UseBorderLOforImage)
								wkgRowPanel.add("Center", tempLabel);
							else {
								wkgRowPanel.add(tempLabel);
							}
							tempLabel.setVisible(true);
							atPtOnLine += fntMet.stringWidth(tempStr);
							tempLabel.setForeground(Color.blue);
							// The label's name carries the link target, in the same way defLink is
							// used for plain text.
							tempLabel.setName(link);
							tempLabel.addMouseListener(this.MouseEars);
						}
					}
				} else if (itemStr.substring(0, 3).equalsIgnoreCase("SRC")) {
					itemStr = itemStr.replace('\'', '"');
					x = itemStr.indexOf('"');
					if (x > -1) {
						int endPos = itemStr.indexOf('"', x + 1);
						if (endPos > -1) {
							String imFile = itemStr.substring(x + 1, endPos).trim();
							try {
								im = new JPGimage(imFile, true, this);
								im.setVisible(false);
								if (UseBorderLOforImage) {
									wkgRowPanel.add(BorderLOPos, im);
									putRestInCenter = true;
								} else {
									wkgRowPanel.add(im);
								}
								im.setVisible(true);
								atPtOnLine += im.getMyWidth();
							} catch (Exception ex) {
								ShowTrace("ERROR: Can't find or add image " + imFile);
							}
						}
					}
				}
			}
		}
		// Adds the last row, which is still open.
		wkgRowPanel.setVisible(false);
		tempPanel.add(wkgRowPanel);
		wkgRowPanel.setVisible(true);
		// Without a border layout, the BETWEENIMG image is placed last, in its own row, unless it
		// has already been added.
		if (!UseBorderLOforImage) {
			x = cmdFormat.toUpperCase().indexOf("BETWEENIMG=");
			if ((x > 0) & (!betweenImageAdded)) {
				int endPos = cmdFormat.indexOf('"', x + 12);
				if (endPos > -1) {
					String imFile = cmdFormat.substring(x + 12, endPos).trim();
					try {
						im = new JPGimage(imFile, true, this);
						wkgRowPanel = new Panel();
						this.scrPanel.addElement(wkgRowPanel);
						wkgRowPanel.add(im);
						tempPanel.add(wkgRowPanel);
						im.setVisible(true);
						betweenImageAdded = true;
					} catch (Exception ex) {
						ShowTrace("ERROR: Can't find or add image " + imFile);
					}
				}
			}
		}
	}


private int ChkWFntMet(FontMetrics fntMet, String s, int max) {
		String wkgstr = "";

		// Truncates before tags are stripped, so tag characters count toward max.
		if (max <= s.length()) wkgstr = s.substring(0, max);
		else wkgstr = s;

		wkgstr = replace(wkgstr, "<BR>", "");
		wkgstr = replace(wkgstr, "</FORMAT>", "");

		// strip <FORMAT:...> tags before measuring
		for (int x2, x = wkgstr.toUpperCase().indexOf("<FORMAT:");
     		 x > -1; x = wkgstr.toUpperCase().indexOf("<FORMAT:")) {
			x2 = wkgstr.indexOf(">", x);
			// An unclosed <FORMAT: tag makes the measured width 0.
			if (x2 > 0) wkgstr = wkgstr.substring(0, x) + wkgstr.substring(x2 + 1);
			else return 0;
		}
		char strChar[] = wkgstr.toCharArray();
		return fntMet.charsWidth(strChar, 0, wkgstr.length());
	}

private TextArea SetupTA(String textStr, String cmdFormat, Font fnt) {
		int rows = 5, cols = 50;
		boolean hScroll = false, vScroll = false;
		int x;

		textStr = replace(textStr, "<BR>", "\n");
		textStr = replace(textStr, "<br>", "\n");
		textStr = replace(textStr, "<Br>", "\n");
		textStr = replace(textStr, "<bR>", "\n");

		// TEXTAREA=rows,cols,hScroll,vScroll
		if ((x = cmdFormat.lastIndexOf("TEXTAREA=")) > -1) {
			// Skips the 9 characters of "TEXTAREA="; with lastIndexOf the last occurrence wins.
			// Example: "TEXTAREA=10,40,TRUE,FALSE" gives 10 rows, 40 columns and a horizontal
			// scrollbar only. A field is read only when a comma follows it, and a non-numeric size
			// throws NumberFormatException.
			String vStr = cmdFormat.substring(x + 9);
			String tStr;
			if ((x = vStr.indexOf(',')) > -1) {
				Long l = new Long(vStr.substring(0, x));
				rows = l.intValue();
				vStr = vStr.substring(x + 1);
				if ((x = vStr.indexOf(',')) > -1) {
					l = new Long(vStr.substring(0, x));
					cols = l.intValue();
					vStr = vStr.substring(x + 1);
					if ((x = vStr.indexOf(',')) > -1) {
						tStr = vStr.substring(0, x);
						if (tStr.equalsIgnoreCase("TRUE")) hScroll = true;
						vStr = vStr.substring(x + 1);
						if (vStr.toUpperCase().startsWith("TRUE")) vScroll = true;
					}
				}
			}
		} 
		//TextArea(text, rows, columns, scrollbars)
		x = TextArea.SCROLLBARS_NONE;
		if (hScroll) x = TextArea.SCROLLBARS_HORIZONTAL_ONLY;
		if (vScroll) x = TextArea.SCROLLBARS_VERTICAL_ONLY;
		if (hScroll && vScroll) x = TextArea.SCROLLBARS_BOTH;
		
		TextArea ta = new TextArea(textStr, rows, cols, x);
		ta.setFont(fnt);
		SetCompFormatFull (ta, cmdFormat);
		// Rows and columns are set again after SetCompFormatFull so the parsed size is the final
		// one.
		ta.setRows(rows);
		ta.setColumns(cols);
		return ta;
}

public  void test() {
	int wval = 10; // Initial value of the scrollbar
	int wvis = 1; // Visible amount
	int wmin = 0; // Minimum value of the scrollbar
	int wmax = 20; // Maximum value of the scrollbar
	Scrollbar sb = new Scrollbar(Scrollbar.HORIZONTAL,wval,wvis,wmin,wmax);
	sb.setSize(200,10);
}

/**
 * Any exception, including a null or non-numeric default, yields false.
 */
private boolean isADefValue(int n, Variable v) {
		try {
  		  String s = v.getDefaultValue();
        	  if (s.length()==0) return false;
		  String[] t = split (s,",");
		  for (int i=0; i<t.length; i++) {
		     String z = t[i].replace (',',' ').trim();
		     Long l = new Long (z);
		     if (l.intValue() == n) return true;
                  }
		  return false;
		} catch (Exception e) {return false;}
	}


    /**
     * Builds the prompt and answer controls for the variable named varStr into tempPanel. Every
     * panel it creates is recorded in scrPanel, and the first focusable control is kept in
     * setFocusTo.
     */
    public void BuildScrASKPanel(String varStr, Panel tempPanel, boolean preparse)
    {
        Panel allBtnPanel = null;
        Panel allBtnIndent = null;
        Panel promptPanel = null;

        FlowLayout allBtnFL = null;
        FlowLayout wkgFL = new FlowLayout(FlowLayout.LEFT, PadWidth, 0);

        TextField tempTF = null;
        TextArea tempTA = null;
        CheckboxGroup tempCbGrp = null;
        Checkbox tempCB[] = null;
        Button tempBtn[] = null;

        GridLayout tempGrid = null;
        FlowLayout tempOneLineFL = null;

        int editrows = 1;
        // First default value number for static/dynamic lists
        int DefValue = 0;
        String DefValueString = "";

        Color useColor = null;

        Variable v = KB.FindVar(varStr, true, true);
        if (v == null)
        {
            ShowTrace("ERROR: Unknown variable in Ask Screen: " + varStr);
            return;
        }
        // The knowledge-base default format comes first and the variable's own format after it,
        // the same order used for every format string below. BUTTONSTORIGHT is matched anywhere in
        // the string, in any case.
        String tempStr = KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr();
        if (tempStr.toUpperCase().indexOf("BUTTONSTORIGHT") > -1)
            BtnOnRight = true;
        else
            BtnOnRight = false;

        // Rebuild the value list of a dynamic list
        if (v.getVType() == Variable.DYNAMICLIST)
        {
            // The dynamic list's count is cleared and then rebuilt, so every loop below runs over
            // the new values.
            v.setSLDLNumValues(0);
            v.setDLValueList();
        }

        // The preparse pass only runs ParseStr over the prompt and the option texts. It returns
        // before any control is built or any field is changed, apart from BtnOnRight and the
        // rebuilt dynamic list.
        if (preparse)
        {
            String prmpt = v.getPromptToUse();
            ParseStr(prmpt, false, 2, true);
            if (v.getVType() == Variable.STATICLIST ||
                v.getVType() == Variable.DYNAMICLIST)
            {
                for (int j = 1; j <= v.getSLDLNumValues(); j++)
                {
                    tempStr = v.getValueTextToUse(j);
                    ParseStr(tempStr, false, 2, true);
                }
            }
            return;
        }
        int VNum = v.FindVarNumber();
        int valCount = 0;

        // For list types DefValue is the first value number that matches the default. It stays 0
        // when the default is empty or matches nothing, and because value numbers start at 1, a 0
        // selects no option.
        if (v.getDefaultValue().length() > 0)
        {
            if (v.getVType() == Variable.STATICLIST || v.getVType() == Variable.DYNAMICLIST)
            {
                if (v.FindValueNumArray(v.getDefaultValue()) != null)
                    DefValue = v.FindValueNumArray(v.getDefaultValue())[0];
            }
            else
            {
                // Other variable types keep the default as text, with [[ ]] expressions parsed, to
                // prefill the text control.
                DefValueString = v.getDefaultValue();
                DefValueString = ParseStr(DefValueString, false, 2, true);
            }
        }
        // Selection flags are cleared for values 1 to N before the controls are built. The
        // controls take their state from the current answer or the default, not from leftover
        // flags.
        if (v.getVType() == Variable.STATICLIST || v.getVType() == Variable.DYNAMICLIST)
            for (int i = 1; i <= v.getSLDLNumValues(); i++)
            {
                v.getSLValues()[i].setSelected(false);
            }

        //Check if this uses an image map, if so build that image map and return the panel
        if (v.getApp_AskWith() == 7)
        {
            // Ask-with 7 is an image map, and clicking the map answers the question, so
            // addOKNotLast is cleared. If the variable has no image map, the code falls through to
            // the normal prompt and controls.
            Panel wkgPanel = new Panel();
            scrPanel.addElement(wkgPanel);
            addOKNotLast = false;
            if (v.getImageMap().length() > 0)
            {
                // Use image control as supports image map -
                // Create string for cmd= indicating this is an image map
                tempStr = "\"GARVEZO IMAGE MAP: " + v.getIndex() + "\"";
                // The command string marks a click as coming from this variable's image map. The
                // variable index goes inside the quotes.
                BuildScrIMAGEPanel(v.getImageMap(), KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr(), tempStr, wkgPanel, false);
                // Each component is hidden while it is added to its container and shown
                // afterwards. The same order is kept for every add in this method.
                wkgPanel.setVisible(false);
                tempPanel.add(wkgPanel);
                wkgPanel.setVisible(true);
                return;
            }
        }

        VerticalFlowLayout tempVFL = new VerticalFlowLayout(FlowLayout.LEFT, 0, 0, true, true);
        tempPanel.setLayout(tempVFL);

        Panel SameLineAsPromptPanel = new Panel();
        scrPanel.addElement(SameLineAsPromptPanel);
        FlowLayout SameLineAsPromptFL = new FlowLayout(FlowLayout.LEFT, 0, 0);
        // SetLayoutFormatFull sets the alignment and returns the indent from the two format
        // strings. 0 means no indent label is added.
        int indent = SetLayoutFormatFull(SameLineAsPromptFL, KB.getVarDefaultPromptFormat(), v.getApp_PromptFormatStr());
        // If size is small, make gap within panel = 0
        // Vertical flow layout will have hgap between panel
        if (indent == 0 & screenWidth > 450)
        {
            SameLineAsPromptFL = new FlowLayout(SameLineAsPromptFL.getAlignment(), 10, 0);
        }
        else
        {
            SameLineAsPromptFL = new FlowLayout(SameLineAsPromptFL.getAlignment(), 0, 0);
        }
        // The gap inside the prompt line is moved to the vertical layout at twice its size, so 10
        // becomes 20 between panels and 0 within the line. With an indent, or a width of 450 or
        // less, both gaps are 0.
        tempVFL.setHgap(2 * SameLineAsPromptFL.getHgap());
        SameLineAsPromptFL.setHgap(0);
        SameLineAsPromptPanel.setLayout(SameLineAsPromptFL);
        if (indent != 0)
        {
            SameLineAsPromptPanel.add(GetIndentLabel(indent));
        }
        SetPanelBackgroundFull(SameLineAsPromptPanel, KB.getVarDefaultPromptFormat() + " " + v.getApp_PromptFormatStr());

        SameLineAsPromptPanel.setVisible(false);
        tempPanel.add(SameLineAsPromptPanel);
        SameLineAsPromptPanel.setVisible(true);

        //*****************************************************
        // Add the Prompt to the first panel
        //*****************************************************

        v.setImageFound(false);
        // UseJPG 1 loads the variable's name plus .jpg and 2 loads it plus .gif. Any other value,
        // or an image that is not found, leaves ImageFound false, so the prompt text is built
        // below.
        if (v.getApp_UseJPG() > 0)
        {
            Panel wkgPanel = new Panel();
            scrPanel.addElement(wkgPanel);
            wkgPanel.setVisible(false);
            SameLineAsPromptPanel.add(wkgPanel);
            wkgPanel.setVisible(true);
            if (v.getApp_UseJPG() == 1)
            {
                v.setImageFound(BuildScrIMAGEPanel(v.getName() + ".jpg", KB.getVarDefaultPromptFormat() + " " + v.getApp_PromptFormatStr(), v.getPrmptLink(), wkgPanel, false));
            }
            else
                if (v.getApp_UseJPG() == 2)
                {
                    v.setImageFound(BuildScrIMAGEPanel(v.getName() + ".gif", KB.getVarDefaultPromptFormat() + " " + v.getApp_PromptFormatStr(), v.getPrmptLink(), wkgPanel, false));
                }
        }

        if (!v.isImageFound())
        {
            String prmpt = v.getPromptToUse();
            promptPanel = new Panel();
            scrPanel.addElement(promptPanel);
            promptPanel.setVisible(false);
            BuildComplexTEXTPanel(prmpt, KB.getVarDefaultPromptFormat() + " " + v.getApp_PromptFormatStr(), v.getPrmptLink(), useAppletWidth, 0, promptPanel, true);
            SameLineAsPromptPanel.add(promptPanel);
            promptPanel.setVisible(true);
        }
        //*****************************************************
        // Place the answer control(s) in the second panel.
        //*****************************************************

        // Radio buttons (1), checkboxes (2) and buttons (6)
        if (v.getApp_AskWith() == 2 ||
            v.getApp_AskWith() == 1 ||
            v.getApp_AskWith() == 6)
        {
            // Radio buttons share one CheckboxGroup, so only one can be on at a time.
            if (v.getApp_AskWith() == 1)
            {
                tempCbGrp = new CheckboxGroup();
            }

            // Ask-with 6 makes every option a button that submits its own value through
            // btnAskDataIn_actionPerformed. That is why addOKNotLast is cleared.
            if (v.getApp_AskWith() == 6)
            {
                // May use buttons instead of Indent CB
                tempBtn = new Button[v.getSLDLNumValues() + 1];
                addOKNotLast = false;
                // Arrangement 1 stacks the buttons in a single-column grid. The grid is wrapped in
                // a flow panel so that the indent and padding can be applied to the whole column.
                if (v.getApp_arrange() == 1)
                {
                    allBtnPanel = new Panel(new GridLayout(0, 1));
                    allBtnIndent = new Panel();
                    allBtnFL = new FlowLayout(FlowLayout.LEFT, PadWidth, 0);
                    // Add indent to flow layout, not grid layout
                    // Also add back the padding for the buttons
                    indent = SetLayoutFormatFull(allBtnFL, KB.getVarDefaultValueFormat(), v.getApp_ValueFormatStr());
                    // The indent is added to the padding, so PadWidth 5 and indent 20 give a left
                    // gap of 25.
                    allBtnFL = new FlowLayout(allBtnFL.getAlignment(), PadWidth + indent, 0);
                    allBtnIndent.setLayout(allBtnFL);
                    allBtnPanel.setVisible(false);
                    allBtnIndent.add(allBtnPanel);
                    allBtnPanel.setVisible(true);
                    scrPanel.addElement(allBtnIndent);
                    scrPanel.addElement(allBtnPanel);
                }
            }
            else
            {
                tempCB = new Checkbox[v.getSLDLNumValues() + 1];
            }

            // These arrays are sized N+1 because value numbers run from 1 to N. Slot 0 is never
            // filled, so any new loop over them must also start at 1.
            Panel[] tempCBPanel = new Panel[v.getSLDLNumValues() + 1];
            Panel[] tempCBTextPanel = new Panel[v.getSLDLNumValues() + 1];
            BorderLayout[] tempCBFL = new BorderLayout[v.getSLDLNumValues() + 1];
            Panel[] tempIndentCBPanel = new Panel[v.getSLDLNumValues() + 1];
            FlowLayout[] tempIndentCBFL = new FlowLayout[v.getSLDLNumValues() + 1];
            Panel[] RBPanel = new Panel[v.getSLDLNumValues() + 1];
            valCount = 0;

            for (int j = 1; j <= v.getSLDLNumValues(); j++)
            {
                int BtnWidth = 0;
                // The key has the form index:valueNumber, so variable index 3 and value 2 give
                // "3:2". A new s1 is made on each pass, so every button's listener reports its own
                // value.
                String s1 = v.getIndex() + ":" + j;

                if (v.getApp_AskWith() == 1)
                {
                    tempCB[j] = new Checkbox("", false, tempCbGrp);
                    if (setFocusTo == null)
                        setFocusTo = tempCB[j];
                    tempCB[j].addKeyListener(this);

                    // The current answer is shown only when DispCurrentValue is set and the
                    // variable has already been asked; otherwise the default is shown. In a
                    // CheckboxGroup, only the last box set true stays selected, which is why more
                    // than one stored value is traced.
                    if (DispCurrentValue && GetAskedValues()[VNum].getHasBeenAsked())
                    {
                        if (GetAskedValues()[VNum].getSLDLdata(j))
                        {
                            tempCB[j].setState(true);
                            valCount++;
                        }
                        if (valCount > 1)
                            ShowTrace("ERROR: More than 1 value - Can not display with Radio Buttons ");
                    }

                    else if (j == DefValue)
                        tempCB[j].setState(true);
                }

                else if (v.getApp_AskWith() == 2)
                {
                    tempCB[j] = new Checkbox("");
                    if (setFocusTo == null)
                        setFocusTo = tempCB[j];
                    tempCB[j].addKeyListener(this);

                    if (DispCurrentValue && GetAskedValues()[VNum].getHasBeenAsked())
                    {
                        if (GetAskedValues()[VNum].getSLDLdata(j))
                            tempCB[j].setState(true);
                    }
                    else if ((isADefValue(j, v)) | j == DefValue)
                        tempCB[j].setState(true);
                }

                else if (v.getApp_AskWith() == 6)
                {
                    tempBtn[j] = new Button(v.getValueTextToUse(j));
                    tempBtn[j].addKeyListener(this);
                    if (setFocusTo == null)
                        setFocusTo = tempBtn[j];

                    // Set Button Background color
                    String scolor = KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr();
                    if (scolor.indexOf("[[") > -1)
                        scolor = ParseStr(scolor, false, 2, true);
                    useColor = FindPanelColor("BCOLOR=", scolor);
                    if (useColor != null)
                        tempBtn[j].setBackground(useColor);

                    // Set Button Foreground color
                    scolor = KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr();
                    if (scolor.indexOf("[[") > -1)
                        scolor = ParseStr(scolor, false, 2, true);
                    useColor = FindPanelColor("FCOLOR=", scolor);
                    if (useColor != null)
                        tempBtn[j].setForeground(useColor);
                    // The field is overwritten for each button, so after the loop it holds only
                    // the last button's listener.
                    OKActListener = new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            btnAskDataIn_actionPerformed(e, s1);
                        }
                    };
                    tempBtn[j].addActionListener(OKActListener);
                }

                //******************************
                // Put the checkmarks in column 1
                // and the prompts in column 2
                //******************************
                RBPanel[j] = new Panel();
                RBPanel[j].setLayout(new BorderLayout(0, 0));

                if (v.getApp_AskWith() == 6)
                {
                    tempBtn[j].setVisible(false);
                    RBPanel[j].add(tempBtn[j], BorderLayout.NORTH);
                    tempBtn[j].setVisible(true);
                    tempBtn[j].setName(v.getIndex() + ":" + j);
                }
                else
                {
                    tempCB[j].setVisible(false);
                    RBPanel[j].add(tempCB[j], BorderLayout.NORTH);
                    tempCB[j].setVisible(true);
                    scrCbx.addElement(tempCB[j]);
                    tempCB[j].setName(v.getIndex() + ":" + j);
                    // 50 pixels are reserved beside each checkbox or radio button. Buttons reserve
                    // 0, because their text is on the button itself.
                    BtnWidth = 50;
                }

                tempCBPanel[j] = new Panel();
                SetPanelBackground(tempCBPanel[j], KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr());
                tempCBFL[j] = new BorderLayout(0, 0);
                tempCBPanel[j].setLayout(tempCBFL[j]);

                RBPanel[j].setVisible(false);

                if (v.getApp_AskWith() == 6)
                {
                    // Under arrangement 1, buttons go into the shared column grid. Otherwise each
                    // button sits at the top of its own option panel.
                    if (v.getApp_arrange() == 1)
                        allBtnPanel.add(RBPanel[j]);
                    else
                        tempCBPanel[j].add(RBPanel[j], BorderLayout.NORTH);
                }
                else
                {
                    // BtnOnRight swaps the sides: the control goes EAST and the option text or
                    // image goes WEST.
                    if (!BtnOnRight)
                        tempCBPanel[j].add(RBPanel[j], BorderLayout.WEST);
                    else
                        tempCBPanel[j].add(RBPanel[j], BorderLayout.EAST);
                }
                RBPanel[j].setVisible(true);

                //*************************************************
                // Add checkbox & prompt to inner
                // 1. flow Layout 2. Panel 3. flow layout 4. Panel
                //*************************************************
                tempIndentCBFL[j] = new FlowLayout(FlowLayout.LEFT, PadWidth, 0);
                tempIndentCBPanel[j] = new Panel();
                tempIndentCBPanel[j].setLayout(tempIndentCBFL[j]);
                SetPanelBackground(tempIndentCBPanel[j], KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr());
                indent = SetLayoutFormatFull(tempIndentCBFL[j], KB.getVarDefaultValueFormat(), v.getApp_ValueFormatStr());
                if (indent != 0)
                {
                    tempIndentCBPanel[j].add(GetIndentLabel(indent));
                }

                //Order of additions to screen
                //1- IndentedCBPanel
                //2-Checkbox, Text
                //3-RBPanel
                scrPanel.addElement(tempIndentCBPanel[j]);
                scrPanel.addElement(tempCBPanel[j]);
                scrPanel.addElement(RBPanel[j]);

                tempCBPanel[j].setVisible(false);
                tempIndentCBPanel[j].add(tempCBPanel[j]);
                tempCBPanel[j].setVisible(true);

                // Option images or text for checkboxes and radio buttons
                if (v.getApp_AskWith() < 6)
                {
                    // ImageFound is reset for each option, so a missing image falls back to text
                    // for that option only. The file name is the variable name, an underscore and
                    // the option's short text, for example Size_Large.jpg.
                    v.setImageFound(false);
                    if (v.getApp_UseJPG() > 0)
                    {
                        Panel wkgPanel = new Panel();
                        scrPanel.addElement(wkgPanel);
                        if (v.getApp_UseJPG() == 1)
                        {
                            v.setImageFound(BuildScrIMAGEPanel(v.getName() + "_" + v.getSLValues()[j].getShortText() + ".jpg", KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr(), v.getPrmptLink(), wkgPanel, false));
                        }
                        else if (v.getApp_UseJPG() == 2)
                        {
                            v.setImageFound(BuildScrIMAGEPanel(v.getName() + "_" + v.getSLValues()[j].getShortText() + ".gif", KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr(), v.getPrmptLink(), wkgPanel, false));
                        }
                        wkgPanel.setVisible(false);
                        if (!BtnOnRight)
                        {
                            tempCBPanel[j].add(wkgPanel, BorderLayout.EAST);
                        }
                        else
                            tempCBPanel[j].add(wkgPanel, BorderLayout.WEST);

                        wkgPanel.setVisible(true);
                    }

                    if (!v.isImageFound())
                    {
                        tempCBTextPanel[j] = new Panel();
                        tempCBTextPanel[j].setLayout(new FlowLayout(FlowLayout.LEFT, PadWidth, 0));
                        scrPanel.addElement(tempCBTextPanel[j]);

                        tempCBTextPanel[j].setVisible(false);
                        if (!BtnOnRight)
                        {
                            tempCBPanel[j].add(tempCBTextPanel[j], BorderLayout.EAST);
                        }
                        else
                            tempCBPanel[j].add(tempCBTextPanel[j], BorderLayout.WEST);
                        tempCBTextPanel[j].setVisible(true);

                        // Width available for the option text depends on the screen width
                        if (screenWidth > 400)
                        {
                            // The option text gets the reserved width taken off. For example, a
                            // screen 300 wide and a checkbox give 250. " INDENT=0" is appended
                            // after both format strings so the option text is not indented again;
                            // the row indent sits in tempIndentCBPanel.
                            BuildComplexTEXTPanel(v.getValueTextToUse(j), KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr() + " INDENT=0", v.getValueLink(), useAppletWidth - BtnWidth, 0, tempCBTextPanel[j], false);
                        }
                        else
                        {
                            BuildComplexTEXTPanel(v.getValueTextToUse(j), KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr() + " INDENT=0", v.getValueLink(), screenWidth - BtnWidth, 0, tempCBTextPanel[j], false);
                        }

                    }
                }
            }

            // tempIndentCBPanel is an indent + checkbox + text - added to screen
            // and tempCBPanel is just the checkbox + text,

            if (v.getApp_arrange() == 5)
            {
                // In arrangement 5 the options follow the prompt on the same line. With BtnOnRight
                // the prompt panel is added again; AWT removes a component from its container
                // before re-adding it, so the prompt moves to the end of the line, after the
                // controls.
                for (int j = 1; j <= v.getSLDLNumValues(); j++)
                {
                    tempIndentCBPanel[j].setVisible(false);
                    SameLineAsPromptPanel.add(tempIndentCBPanel[j]);
                    tempIndentCBPanel[j].setVisible(true);
                }
                if (BtnOnRight && promptPanel != null)
                {
                    promptPanel.setVisible(false);
                    SameLineAsPromptPanel.add(promptPanel);
                    promptPanel.setVisible(true);
                }
            }
            else
            {
                if (v.getApp_arrange() == 1)
                {
                    if (v.getApp_AskWith() == 6)
                    {
                        allBtnIndent.setVisible(false);
                        tempPanel.add(allBtnIndent);
                        allBtnIndent.setVisible(true);
                    }
                    else
                    {
                        for (int j = 1; j <= v.getSLDLNumValues(); j++)
                        {
                            // Move the inner horizontal gap to the outer flow layout
                            tempIndentCBFL[j].setHgap(2 * tempCBFL[j].getHgap() + tempIndentCBFL[j].getHgap());
                            tempCBFL[j].setHgap(0);

                            tempIndentCBPanel[j].setVisible(false);
                            tempPanel.add(tempIndentCBPanel[j]);
                            tempIndentCBPanel[j].setVisible(true);
                        }
                    }
                }
                else
                {
                    if (v.getApp_arrange() == 2 ||
                        v.getApp_arrange() == 3)
                    {
                        Panel tempGridRowPanel;

                        // Arrangement 3 puts all options on one line
                        int numOnLine;
                        if (v.getApp_arrange() == 3)
                        {
                            numOnLine = v.getSLDLNumValues();
                        }
                        else
                        {
                            numOnLine = v.getApp_NumOnLine();
                        }
                        // This is a ceiling division: 7 values with 3 per line give 7/3 = 2, plus
                        // 1 for the remainder, so 3 rows. numOnLine must be above zero or the
                        // division throws ArithmeticException. Under arrangement 3 that means the
                        // list needs at least one value.
                        numRows = v.getSLDLNumValues() / numOnLine;
                        if (v.getSLDLNumValues() % numOnLine != 0)
                            numRows = numRows + 1;

                        if (v.getApp_arrange() == 3)
                        {
                            tempOneLineFL = new FlowLayout(FlowLayout.LEFT, PadWidth, 0);
                        }
                        else
                        {
                            // With 0 rows the grid adds rows as needed and keeps numOnLine
                            // columns.
                            tempGrid = new GridLayout(0, numOnLine);
                        }
                        // Add to Panel
                        Panel tempGridPanel = new Panel();
                        SetPanelBackgroundFull(tempGridPanel, KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr());
                        scrPanel.addElement(tempGridPanel);

                        if (v.getApp_arrange() == 3)
                        {
                            tempGridPanel.setLayout(tempOneLineFL);
                        }
                        else
                        {
                            tempGridPanel.setLayout(tempGrid);
                        }

                        for (int j = 1; j <= v.getSLDLNumValues(); j++)
                        {
                            tempIndentCBPanel[j].setVisible(false);
                            tempGridPanel.add(tempIndentCBPanel[j]);
                            tempIndentCBPanel[j].setVisible(true);
                        }

                        // Use this panel to wrap the grid panel so the grid panel can be indented
                        tempGridRowPanel = new Panel();
                        SetPanelBackgroundFull(tempGridRowPanel, KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr());
                        scrPanel.addElement(tempGridRowPanel);

                        FlowLayout tempGridFL = new FlowLayout(FlowLayout.LEFT, 0, 0);
                        indent = SetLayoutFormatFull(tempGridFL, KB.getVarDefaultValueFormat(), v.getApp_ValueFormatStr());
                        tempGridRowPanel.setLayout(tempGridFL);
                        tempGridPanel.setVisible(false);
                        tempGridRowPanel.add(tempGridPanel);
                        tempGridPanel.setVisible(true);

                        tempGridRowPanel.setVisible(false);
                        tempPanel.add(tempGridRowPanel);

                        tempGridRowPanel.setVisible(true);
                        updateLabels();

                        // Validate scroll pane
                        scrlMain.validate();

                    }
                }
            }

        }
        else
        {
            // Text field or text area
            if (v.getApp_AskWith() == 5)
            {
                // The defaults are a 25-column, 1-row field. CTRLW= and CTRLR= are read first from
                // the knowledge-base default format and then from the variable's own format, so
                // the variable's setting wins. Within each string the last occurrence counts, and
                // the number ends at the next space, so "CTRLW=40 BOLD" gives 40. new Long throws
                // NumberFormatException on text that is not a number.
                int editwidth = 25;
                editrows = 1;
                int x = KB.getVarDefaultValueFormat().lastIndexOf("CTRLW=");

                if (x >= 0)
                {
                    String cwth = KB.getVarDefaultValueFormat().substring(x + 6);
                    x = cwth.indexOf(" ");
                    if (x > 0)
                        cwth = cwth.substring(0, x);
                    Long editwidthL = new Long(cwth);
                    editwidth = editwidthL.intValue();
                }
                x = v.getApp_ValueFormatStr().lastIndexOf("CTRLW=");
                if (x >= 0)
                {
                    String cwth = v.getApp_ValueFormatStr().substring(x + 6);
                    x = cwth.indexOf(" ");
                    if (x > 0)
                        cwth = cwth.substring(0, x);
                    Long editwidthL = new Long(cwth);
                    editwidth = editwidthL.intValue();
                }
                x = KB.getVarDefaultValueFormat().lastIndexOf("CTRLR=");
                if (x >= 0)
                {
                    String cwth = KB.getVarDefaultValueFormat().substring(x + 6);
                    x = cwth.indexOf(" ");
                    if (x > 0)
                        cwth = cwth.substring(0, x);
                    Long editwidthL = new Long(cwth);
                    editrows = editwidthL.intValue();
                }
                x = v.getApp_ValueFormatStr().lastIndexOf("CTRLR=");
                if (x >= 0)
                {
                    String cwth = v.getApp_ValueFormatStr().substring(x + 6);
                    x = cwth.indexOf(" ");
                    if (x > 0)
                        cwth = cwth.substring(0, x);
                    Long editwidthL = new Long(cwth);
                    editrows = editwidthL.intValue();
                }

                //**********
                // Text
                //**********

                // Single line - Use TextField
                if (editrows == 1)
                {
                    tempTF = new TextField(editwidth);
                    // PASSWORD is looked for only in the variable's own value format, in any case.
                    if (v.getApp_ValueFormatStr().toUpperCase().indexOf("PASSWORD") > -1)
                        tempTF.setEchoChar('*');

                    if (setFocusTo == null)
                        setFocusTo = tempTF;
                    tempTF.addKeyListener(this);
                    scrTextField.addElement(tempTF);

                    tempTF.setName(v.getIndex() + ":");
                    String scolor = KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr();
                    if (scolor.indexOf("[[") > -1)
                        scolor = ParseStr(scolor, false, 2, true);
                    useColor = FindPanelColor("BCOLOR=", scolor);
                    if (useColor != null)
                        tempTF.setBackground(useColor);

                    scolor = KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr();
                    if (scolor.indexOf("[[") > -1)
                        scolor = ParseStr(scolor, false, 2, true);
                    // The label carries the formatting: SetCompFormatFull applies the format's
                    // font to it, and the control copies that font. The label is kept in scrLabel
                    // but not placed on the screen.
                    Label tempLabel = new Label("ZZZ", Label.LEFT);
                    scrLabel.addElement(tempLabel);
                    tempLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
                    SetCompFormatFull(tempLabel, scolor);
                    // Give the text field the font of the formatted label
                    tempTF.setFont(tempLabel.getFont());
                    useColor = FindPanelColor("FCOLOR=", scolor);
                    if (useColor != null)
                        tempTF.setForeground(useColor);

                    if (DispCurrentValue && GetAskedValues()[VNum].getHasBeenAsked())
                    {
                        tempTF.setText(GetAskedValues()[VNum].getStrValue());
                    }
                    else if (DefValueString.length() > 0)
                        tempTF.setText(DefValueString);
                }
                // Multiple lines - use TextArea
                else
                {
                    tempTA = new TextArea("", editrows, editwidth, TextArea.SCROLLBARS_VERTICAL_ONLY);
                    if (setFocusTo == null)
                        setFocusTo = tempTA;
                    Label tempLabel = new Label("ZZZ", Label.LEFT);
                    scrLabel.addElement(tempLabel);
                    tempLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
                    String scolor = KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr();
                    if (scolor.indexOf("[[") > -1)
                        scolor = ParseStr(scolor, false, 2, true);
                    SetCompFormatFull(tempLabel, scolor);
                    // Give the text area the font of the formatted label
                    tempTA.setFont(tempLabel.getFont());
                    tempTA.setEditable(true);
                    // numTextArea is the next free slot, so scrTextArea must have room for every
                    // text area on the screen. The same holds for scrChc and numChc, and for
                    // scrList and numList.
                    scrTextArea[numTextArea++] = tempTA;

                    tempTA.setName(v.getIndex() + ":");
                    if (DispCurrentValue && GetAskedValues()[VNum].getHasBeenAsked())
                    {
                        tempTA.setText(GetAskedValues()[VNum].getStrValue());
                    }
                    else if (DefValueString.length() > 0)
                        tempTA.setText(DefValueString);

                }

                // Add the control on the same line as the prompt
                if (v.getApp_arrange() == 5)
                {
                    if (editrows == 1)
                    {
                        tempTF.setVisible(false);
                        SameLineAsPromptPanel.add(tempTF);
                        tempTF.setVisible(true);
                    }
                    else
                    {
                        tempTA.setVisible(false);
                        SameLineAsPromptPanel.add(tempTA);
                        tempTA.setVisible(true);
                    }
                    if (BtnOnRight && promptPanel != null)
                    {
                        promptPanel.setVisible(false);
                        SameLineAsPromptPanel.add(promptPanel);
                        promptPanel.setVisible(true);
                    }
                }
                else
                {
                    Panel wkgPanel = new Panel();
                    if ((v.getApp_AskWith() == 2) || (v.getApp_AskWith() == 1) || (v.getApp_AskWith() == 6))
                        SetPanelBackgroundFull(wkgPanel, KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr());
                    scrPanel.addElement(wkgPanel);

                    // Larger windows use a horizontal gap, smaller ones none
                    FlowLayout tempFL;

                    // Screens wider than 400 get a 10-pixel gap; narrower ones get none.
                    if (screenWidth > 400)
                        tempFL = new FlowLayout(FlowLayout.LEFT, 10, 0);
                    else
                        tempFL = new FlowLayout(FlowLayout.LEFT, 0, 0);
                    indent = SetLayoutFormatFull(tempFL, KB.getVarDefaultValueFormat(), v.getApp_ValueFormatStr());
                    wkgPanel.setLayout(tempFL);

                    if (indent != 0)
                        wkgPanel.add(GetIndentLabel(indent));
                    if (editrows == 1)
                    {
                        tempTF.setVisible(false);
                        wkgPanel.add(tempTF);
                        tempTF.setVisible(true);
                    }
                    else
                    {
                        tempTA.setVisible(false);
                        wkgPanel.add(tempTA);
                        tempTA.setVisible(true);
                    }
                    wkgPanel.setVisible(false);
                    tempPanel.add(wkgPanel);
                    wkgPanel.setVisible(true);
                }
            }

            // Drop down list
            else if (v.getApp_AskWith() == 4)
            {
                Choice tempChc = new Choice();
                if (setFocusTo == null)
                    setFocusTo = tempChc;
                tempChc.addKeyListener(this);
                scrChc[numChc++] = tempChc;

                tempChc.setName(v.getIndex() + ":");
                String scolor = KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr();
                if (scolor.indexOf("[[") > -1)
                    scolor = ParseStr(scolor, false, 2, true);
                useColor = FindPanelColor("BCOLOR=", scolor);
                if (useColor != null)
                    tempChc.setBackground(useColor);
                scolor = KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr();
                if (scolor.indexOf("[[") > -1)
                    scolor = ParseStr(scolor, false, 2, true);
                useColor = FindPanelColor("FCOLOR=", scolor);
                if (useColor != null)
                    tempChc.setForeground(useColor);

                // Choice index is one less than the value number
                for (int j = 1; j <= v.getSLDLNumValues(); j++)
                {
                    tempChc.add(v.getValueTextToUse(j));
                    if (DispCurrentValue && GetAskedValues()[VNum].getHasBeenAsked())
                    {
                        if (GetAskedValues()[VNum].getSLDLdata(j))
                        {
                            valCount++;
                            tempChc.select(j - 1);
                        }
                        if (valCount > 1)
                            ShowTrace("ERROR: More than 1 value - Can not display with Drop Down List ");
                    }
                }

                // The default is selected only when the loop showed no current value, as for the
                // other controls. Choice indexes are 0-based, so value 1 is index 0.
                if (DefValue > 0 && !(DispCurrentValue && GetAskedValues()[VNum].getHasBeenAsked()))
                {
                    tempChc.select(DefValue - 1);
                }

                if (v.getApp_arrange() == 5)
                {
                    tempChc.setVisible(false);
                    // Only the returned indent is used. The indent label goes before the drop-down
                    // on the prompt line.
                    indent = SetLayoutFormatFull(wkgFL, KB.getVarDefaultValueFormat(), v.getApp_ValueFormatStr());
                    if (indent != 0)
                    {
                        SameLineAsPromptPanel.add(GetIndentLabel(indent));
                    }
                    SameLineAsPromptPanel.add(tempChc);
                    tempChc.setVisible(true);
                    if (BtnOnRight && promptPanel != null)
                    {
                        promptPanel.setVisible(false);
                        SameLineAsPromptPanel.add(promptPanel);
                        promptPanel.setVisible(true);
                    }
                }
                else
                {
                    Panel wkgPanel = new Panel();
                    scrPanel.addElement(wkgPanel);
                    FlowLayout tempFL = new FlowLayout(FlowLayout.LEFT, 10, 0);
                    indent = SetLayoutFormatFull(tempFL, KB.getVarDefaultValueFormat(), v.getApp_ValueFormatStr());
                    wkgPanel.setLayout(tempFL);
                    if (indent != 0)
                    {
                        wkgPanel.add(GetIndentLabel(indent));
                    }
                    tempChc.setVisible(false);
                    wkgPanel.add(tempChc);
                    tempChc.setVisible(true);
                    wkgPanel.setVisible(false);
                    tempPanel.add(wkgPanel);
                    wkgPanel.setVisible(true);
                }
            }

            // Set up the list of multiple options or selections
            else if (v.getApp_AskWith() == 3)
            {
                // The default list height is 5 rows. CTRLR= is taken from the combined format
                // string, so the last occurrence wins, which is normally the variable's own.
                int listrows = 5;
                String rc = KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr();
                int xrc = rc.lastIndexOf("CTRLR=");
                if (xrc > -1)
                {
                    String rc2 = rc.substring(xrc + 6);
                    xrc = rc2.indexOf(" ");
                    if (xrc > -1)
                        rc2 = rc2.substring(0, xrc);
                    Long listrowsL = new Long(rc2);
                    listrows = listrowsL.intValue();
                }

                // Show at most listrows rows
                List tempList;
                // At most listrows rows are visible. For example, 12 values with listrows 5 show 5
                // rows, while 3 values show 3.
                if (listrows < v.getSLDLNumValues())
                {
                    tempList = new List(listrows);
                }
                else
                {
                    tempList = new List(v.getSLDLNumValues());
                }
                if (setFocusTo == null)
                    setFocusTo = tempList;
                tempList.addKeyListener(this);
                // Use contents of List rather than cbx to create list of checked items
                tempList.setMultipleMode(false);
                if ((v.getVType() == Variable.STATICLIST ||
                    v.getVType() == Variable.DYNAMICLIST) &&
                    v.getNumberOfValues() != 0)
                    tempList.setMultipleMode(true);

                scrList[numList++] = tempList;

                tempList.setName(v.getIndex() + ":");

                String scolor = KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr();
                if (scolor.indexOf("[[") > -1)
                    scolor = ParseStr(scolor, false, 2, true);
                useColor = FindPanelColor("BCOLOR=", scolor);
                if (useColor != null)
                    tempList.setBackground(useColor);
                scolor = KB.getVarDefaultValueFormat() + " " + v.getApp_ValueFormatStr();
                if (scolor.indexOf("[[") > -1)
                    scolor = ParseStr(scolor, false, 2, true);
                useColor = FindPanelColor("FCOLOR=", scolor);
                if (useColor != null)
                    tempList.setForeground(useColor);

                valCount = 0;
                for (int j = 1; j <= v.getSLDLNumValues(); j++)
                {
                    tempList.add(v.getValueTextToUse(j));
                    if (DispCurrentValue && GetAskedValues()[VNum].getHasBeenAsked())
                    {
                        // In multiple mode every stored value is selected. In single mode each
                        // select replaces the one before it.
                        if (GetAskedValues()[VNum].getSLDLdata(j))
                            tempList.select(j - 1);
                    }
                    else if (j == DefValue)
                        tempList.select(j - 1);

                }
                //Add List to the screen
                if (v.getApp_arrange() == 5)
                {
                    tempList.setVisible(false);
                    indent = SetLayoutFormatFull(wkgFL, KB.getVarDefaultValueFormat(), v.getApp_ValueFormatStr());
                    if (indent != 0)
                    {
                        SameLineAsPromptPanel.add(GetIndentLabel(indent));
                    }
                    SameLineAsPromptPanel.add(tempList);
                    tempList.setVisible(true);
                    if (BtnOnRight && promptPanel != null)
                    {
                        promptPanel.setVisible(false);
                        SameLineAsPromptPanel.add(promptPanel);
                        promptPanel.setVisible(true);
                    }
                }
                else
                {
                    Panel wkgPanel = new Panel();
                    scrPanel.addElement(wkgPanel);
                    FlowLayout tempFL;
                    if (screenWidth > 400)
                    {
                        tempFL = new FlowLayout(FlowLayout.LEFT, 10, 0);
                    }
                    else
                    {
                        tempFL = new FlowLayout(FlowLayout.LEFT, 0, 0);
                    }

                    indent = SetLayoutFormatFull(tempFL, KB.getVarDefaultValueFormat(), v.getApp_ValueFormatStr());
                    wkgPanel.setLayout(tempFL);
                    if (indent != 0)
                    {
                        wkgPanel.add(GetIndentLabel(indent));
                    }
                    tempList.setVisible(false);
                    wkgPanel.add(tempList);
                    tempList.setVisible(true);
                    wkgPanel.setVisible(false);
                    tempPanel.add(wkgPanel);
                    wkgPanel.setVisible(true);

                }
            }
        }
    }


  public void BuildScrVARPanel(String cmdType, String Orig_cmdLimit,
                     String Orig_cmdFormat, String Orig_cmdInstead, String Orig_cmdLink,
                     String cmdSort, String cmdProp, Panel tempPanel, boolean preparse)
  // Build a screen display related panel.  This function will find one or more
  // variables depending on the arguments passed to this function.
  {
    int         varNum;
    Variable    v = new Variable(this);
    int         useLink = 0;
    String      linkPage = "";
    boolean     mayHaveProp = false;
    String      propStr = "";
    JPGimage    im = null;
    Panel       wkgPanel = new Panel();
    Panel       vflWkgPanel = new Panel();
    Panel       wkgPanel2 = new Panel();
    Panel       tempColPanel = new Panel();
    Panel       tempColValuePanel = new Panel();
    Label       tempLabel;
    int         mainWidth, j, n;
    FlowLayout  tempFL;
    String      testStr;
    boolean     PromptOnly = false;
    java.net.URL fileURL = null;
    String      stemp;
    int         bx;
    String      BetweenImage = "";

    try
    {
      // When preparse is true no component is built and tempPanel is left alone; each string that
      // would be displayed is only run through ParseStr with the same arguments used for display.
      if (!preparse)
      {
        String cmdFormat = ParseStr(Orig_cmdFormat, false, 2, true);
        bx = cmdFormat.toUpperCase().indexOf("BETWEENIMG=");
        if (bx>-1)
        {
          // 11 is the length of "BETWEENIMG=". A value such as BETWEENIMG="dot.jpg" BOLD yields
          // dot.jpg. Without a closing quote the rest of the format string is kept as it is.
          BetweenImage = cmdFormat.substring(bx+11).trim();
          bx = BetweenImage.indexOf('"',1);
          if (bx>-1)
            BetweenImage = BetweenImage.substring(1,bx);
        }
        else
          BetweenImage = "";
      }
      mainWidth = useAppletWidth;

      if (!preparse)
      {
        tempPanel.setLayout(new VerticalFlowLayout(
                         FlowLayout.LEFT,0,0,true,true));
      }
      // Build list of variables to display or search through
      int singleVarStart, singleVarEnd;
      // A leading '[' names one variable, so the list holds just that entry. A dotted name such as
      // [Color.VALUE] also sets propStr to VALUE, with the closing bracket dropped.
      if (cmdType.charAt(0) == '[')
      {
        v = KB.FindVar(cmdType,true,true);
        if (v == null)
        {
          ShowTrace("ERROR: Unknown variable in results: "+cmdType);
          return;
        }
        singleVarStart = v.getIndex();
        singleVarEnd = singleVarStart;
        int x = cmdType.indexOf('.');
        if (x>0)
        {
          mayHaveProp = true;
          propStr = cmdType.substring(x+1,cmdType.length()-1);
        }
        else
          mayHaveProp = false;
      }
      else
      {
        // Variable slots are used from index 1, so slot 0 is never listed.
        singleVarStart = 1;
        singleVarEnd = KB.getVars().length-1;
      }
      Variable[] vSort = new Variable[1+singleVarEnd-singleVarStart];
      int sortedNum = 0;
      for(varNum=singleVarStart;varNum<=singleVarEnd;varNum++)
        vSort[sortedNum++] = KB.getVars()[varNum];
      // Work out the requested sort order
      int doSort = 0;
      if (cmdSort.length() > 0)
      {
        // doSort is 2 for ascending and 1 for descending. The spelling DECENDING is accepted as
        // well. The prefix tests take the first 9 or 10 characters of cmdSort.
        if (cmdSort.substring(0,9).equalsIgnoreCase("ASCENDING"))
          doSort = 2;
        else if (cmdSort.substring(0,9).equalsIgnoreCase("DECENDING")
              || cmdSort.substring(0,10).equalsIgnoreCase("DESCENDING"))
          doSort = 1;
      }
      // Sorting applies only to CONFIDENCE requests. The list is then rebuilt with only the
      // confidence variables that have a value, and sortedNum counts just those. Every other
      // request keeps knowledge base order.
      if (doSort>0 && cmdType.equalsIgnoreCase("CONFIDENCE"))
      {
        vSort = new Variable[1+singleVarEnd-singleVarStart];
        sortedNum = 0;
        for(varNum=singleVarStart;varNum<=singleVarEnd;varNum++)
          if(KB.getVars()[varNum].getVType() == Variable.CONFIDENCE &&
             KB.getVars()[varNum].HasAValue(true))
            vSort[sortedNum++] = KB.getVars()[varNum];
        if (sortedNum > 0) SortArray(vSort,sortedNum,doSort);
      }
      for (int k=0; k<sortedNum; k++)
      {
        // Copy these to each entry
        String cmdLimit = Orig_cmdLimit;
        // The originals are copied afresh for each variable because cmdLimit and cmdLink are
        // rewritten below. Without the copy, one variable's changes would carry over to the next.
        String cmdFormat = Orig_cmdFormat;
        String cmdInstead = Orig_cmdInstead;
        String cmdLink = Orig_cmdLink;
        int x = cmdFormat.toUpperCase().indexOf("PROMPT_ONLY");
        if (x>-1)
        {
          PromptOnly = true;
        }
        else
          PromptOnly = false;
        // For each variable in the list do
        v = vSort[k];
        // Find out if the variable has a value that we need to report
        // on the results screen
        if (v.HasAValue(false) &&
            (!cmdType.equalsIgnoreCase("CONFIDENCE") ||
              v.getVType() == Variable.CONFIDENCE) &&
            (!cmdType.equalsIgnoreCase("COLLECTION") ||
              v.getVType() == Variable.COLLECTION) &&
            ((!cmdType.equalsIgnoreCase("STATIC_LIST") &&
              !cmdType.equalsIgnoreCase("LIST")) ||
              v.getVType() == Variable.STATICLIST) &&
            (!cmdType.equalsIgnoreCase("DYNAMIC_LIST") ||
              v.getVType() == Variable.DYNAMICLIST) &&
            (!cmdType.equalsIgnoreCase("CONTINUOUS") ||
              v.getVType() == Variable.CONTINUOUS) &&
            (!cmdType.equalsIgnoreCase("NUMERIC") ||
              (v.getVType() == Variable.CONTINUOUS &&
               v.getCNType() == Variable.NUMERICVAL)) &&
            (!cmdType.equalsIgnoreCase("STRING") ||
              (v.getVType() == Variable.CONTINUOUS &&
               v.getCNType() == Variable.STRINGVAL)) &&
            (!cmdType.equalsIgnoreCase("DATE") ||
              (v.getVType() == Variable.CONTINUOUS &&
               v.getCNType() == Variable.DATEVAL)) )
        {
          // Check the display limits is there is one.
          if (cmdLimit.length() > 0)
          {
            // Always add some low level character to make sure we can always
            // test for substrings.
            cmdLimit = cmdLimit + "                    ";
            // DISPLAY is removed from the limit so that ASKED and the expression can be read next.
            // After that, only variables flagged for display with results pass.
            if (cmdLimit.substring(0,7).equalsIgnoreCase("DISPLAY") ||
                cmdLimit.indexOf(" DISPLAY") > -1)
            {
              int l = cmdLimit.toUpperCase().indexOf("DISPLAY");
              if ( l == 0)
                cmdLimit = cmdLimit.substring(7).trim() + "     ";
              else
                cmdLimit = cmdLimit.substring(0,l-1)+cmdLimit.substring(l+7).trim();
              if (!v.isDisplayWithResults())
                continue;
            }
            // if this variable has has not been asked about in this
            // module, then don't report on it
            if (cmdLimit.substring(0,5).equalsIgnoreCase("ASKED"))
            {
              // AskedValues is indexed in step with KB.getVars(). The slot is found by comparing
              // name references, not string contents.
              for (n=1; n<KB.getVars().length; n++)
                if (v.getName() == KB.getVars()[n].getName())
                  break;
              if (!AskedValues[n].getHasBeenAsked())
                continue;
              cmdLimit = cmdLimit.substring(5);
            }
            if (cmdLimit.trim().length() > 0)
            {
              // The rest of the limit is an expression wrapped in a marker character, which is its
              // own first character. For example, |# > 5| yields # > 5.
              String s = cmdLimit.trim();
              char testChar = s.charAt(0);
              s = s.substring(1);
              x = s.indexOf(testChar);
              if (x>-1)
                s = s.substring(0,x);
              boolean checkAgain = true;
              while(checkAgain)
              {
                // Each pass replaces one # and rescans from the start, since the string has
                // changed. Text inside ", ' or ` quotes is skipped, so a # there is kept.
                checkAgain = false;
                // Replace each # outside quotes with the variable's name
                for(j=0; j<s.length(); j++)
                {
                  if ("\"'`".indexOf(s.charAt(j)) > -1)
                  {
                    char searchChar = s.charAt(j++);
                    while ((j<s.length()) && (s.charAt(j) != searchChar))
                      j++;
                  }
                  else if (s.charAt(j) == '#')
                  {
                    String lStr = s.substring(0,j);
                    String rStr = s.substring(j+1);
                    s = lStr + v.getName() + rStr;
                    checkAgain = true;
                    break;
                  }
                }
              }
              // Decide if I should ignore this variable
              Expr exp = new Expr(this);
              exp.setStr(s,null);
              exp.Evaluate(false, false, false, false);
              // The variable is reported only if the limit expression evaluates to true.
              if (!exp.isBValue())
                continue;
            }
          }
          // Setup the hyperlink stuff if we have any
          useLink = 0;
          if (cmdLink.length() > 0)
          {
            // DEFAULT (useLink 1) uses the variable's own link. Any other value (useLink 2) is a
            // quoted page: "page.htm" gives page.htm. The search for the closing quote starts at 2
            // so the page name has at least one character. Without a closing quote the whole
            // cmdLink is used.
            if (cmdLink.substring(0,7).equalsIgnoreCase("DEFAULT"))
              useLink = 1;
            else
            {
              useLink = 2;
              x = cmdLink.indexOf('"',2);
              if (x>0)
                linkPage = cmdLink.substring(1,x);
              else
                linkPage = cmdLink;
            }
          }
          // Make a temporary panel to display our result
          if (!preparse)
          {
            tempLabel = new Label("",Label.LEFT);
            scrLabel.addElement(tempLabel);
            if (useLink==2)
            {
              // The link target is stored as the component name for the MouseEars listener to
              // read.
              tempLabel.setName(linkPage);
              tempLabel.addMouseListener(MouseEars);
            }
            else if (cmdLink.length()==0 && v.getUseLink()>0)
            {
              tempLabel.setName(v.getHREFLink());
              tempLabel.addMouseListener(MouseEars);
            }
            tempLabel.setFont(new Font("SansSerif",Font.PLAIN,10));
            // Screens 400 pixels wide or less get no horizontal gap between items.
            if (screenWidth > 400)
              tempFL = new FlowLayout(FlowLayout.LEFT,10,0);
            else
              tempFL = new FlowLayout(FlowLayout.LEFT,0,0);

            wkgPanel = new Panel();
            SetPanelBackgroundFull(wkgPanel,cmdFormat);
            scrPanel.addElement(wkgPanel);
            SetCompFormatFull(tempLabel,cmdFormat);
            int indent = SetLayoutFormatFull(tempFL,cmdFormat,"");
            wkgPanel.setLayout(tempFL);

            // A non-zero indent from the format puts a spacer label in front of the content.
            if (indent != 0)
              wkgPanel.add(GetIndentLabel(indent));
          }
          // Try and build what we are supposed to do
          if (cmdInstead.length() > 0)
          {
            // IMAGE=, TEXT= and FILE= each take a value wrapped in a marker character. For
            // example, IMAGE='logo.jpg' loads logo.jpg.
            if (cmdInstead.substring(0,6).equalsIgnoreCase("IMAGE="))
            {
              String s = cmdInstead.substring(6).trim();
              char testChar = s.charAt(0);
              s = s.substring(1);
              x = s.indexOf(testChar);
              if (x > -1)
                s = s.substring(0,x);
              if (!preparse)
              {
                try
                {
                  im = new JPGimage(s,true,this);
                if (useLink == 2)
                {
                  im.SetLink(linkPage);
                  im.addMouseListener(MouseEars);
                }
                else if (useLink == 1 && v.getUseLink()>0)
                {
                  im.SetLink(v.getHREFLink());
                  im.addMouseListener(MouseEars);
                }
                im.setVisible(false);
                wkgPanel.add(im);
                im.setVisible(true);
                }
                catch(Exception e)
                {
                  ShowTrace("ERROR: Can't find or add image "+s);
                }
              }
            }  // That's all for this command
            else if (cmdInstead.substring(0,5).equalsIgnoreCase("TEXT="))
            {
              // Process this as some text
              String s = cmdInstead.substring(5).trim();
              char testChar = s.charAt(0);
              s = s.substring(1);
              x = s.indexOf(testChar);
              // For TEXT=, nothing is shown or parsed unless the closing marker is found.
              if (x > -1)
              {
                s = s.substring(0,x);
                if (!preparse)
                {
                  wkgPanel2 = new Panel();
                  SetPanelBackgroundFull(wkgPanel2,cmdFormat);
                  scrPanel.addElement(wkgPanel2);
                  BuildComplexTEXTPanel(s,cmdFormat,cmdLink,mainWidth,-1,wkgPanel2,true);
                  if (useLink == 2)
                  {
                    wkgPanel2.setName(linkPage);
                    wkgPanel2.addMouseListener(MouseEars);
                  }
                  else if (useLink == 1 && v.getUseLink()>0)
                  {
                    wkgPanel2.setName(v.getHREFLink());
                    wkgPanel2.addMouseListener(MouseEars);
                  }
                  wkgPanel2.setVisible(false);
                  wkgPanel.add(wkgPanel2);
                  wkgPanel2.setVisible(true);
                }
                else
                {
                  ParseStr(s,false,2,true);
                  ParseStr(cmdFormat,false,2,true);
                  ParseStr(cmdLink,false,2,true);
                }
              }
            } // That's all for this command
            else if (cmdInstead.substring(0,5).equalsIgnoreCase("FILE="))
            {
              String s = cmdInstead.substring(5).trim();
              char testChar = s.charAt(0);
              s = s.substring(1);
              x = s.indexOf(testChar);
              if (x == -1)
              {
                 ShowTrace("ERROR: No marking character around text: "+cmdInstead);
              }
              else
              {
                s = s.substring(0,x);
                try
                {
                  // A name starting with HTTP: or HTTPS: is used as a full URL. A colon after the first
                  // character is read as a local drive path and given a file: prefix. Anything
                  // else is resolved against baseURL.
                  if (s.substring(0,5).equalsIgnoreCase("HTTP:") || s.regionMatches(true,0,"HTTPS:",0,6))
                    fileURL = new URL(s);
                  else if (s.indexOf(":") > 0)
                    fileURL = new URL("file:\\"+s);
                  else
                    fileURL = new URL(baseURL,s);
                  BufferedReader inp;
                  // An empty ReadEncoding reads the file with the platform default charset.
                  if (ReadEncoding.equalsIgnoreCase(""))
                    inp = new BufferedReader(new InputStreamReader(fileURL.openStream()));
                  else
                    inp = new BufferedReader(new InputStreamReader(fileURL.openStream(),ReadEncoding));
                  if (!preparse)
                  {
                    VerticalFlowLayout tempVFL = new VerticalFlowLayout(
                            FlowLayout.LEFT,0,0,true,true);
                    vflWkgPanel = new Panel();
                    SetPanelBackgroundFull(vflWkgPanel,cmdFormat);
                    scrPanel.addElement(vflWkgPanel);
                    // Not sure about indenting here, do we indent file panel
                    // once, or do we indent each line, or do we not indent at all?
                    SetLayoutFormatFull(tempVFL,cmdFormat,"");
                    vflWkgPanel.setLayout(tempVFL);
                  }
                  // Each line of the file becomes its own text panel, stacked vertically inside
                  // vflWkgPanel.
                  for (stemp = inp.readLine();stemp != null; stemp = inp.readLine())
                  {
                    if (!preparse)
                    {
                      wkgPanel2 = new Panel();
                      SetPanelBackgroundFull(wkgPanel2,cmdFormat);
                      scrPanel.addElement(wkgPanel2);
                      BuildComplexTEXTPanel(stemp,cmdFormat,cmdLink,mainWidth,-1,wkgPanel2,true);
                      wkgPanel2.setVisible(false);
                      vflWkgPanel.add(wkgPanel2);
                      wkgPanel2.setVisible(true);
                    }
                    else
                    {
                      ParseStr(stemp,false,2,true);
                      ParseStr(cmdFormat,false,2,true);
                      ParseStr(cmdLink,false,2,true);
                    }
                  }
                  inp.close();
                  if (!preparse)
                  {
                    vflWkgPanel.setVisible(false);
                    wkgPanel.add(vflWkgPanel);
                    vflWkgPanel.setVisible(true);
                  }
                } // of try
                catch (IOException e)
                {
                  ShowTrace("ERROR: Not able to open file: "+cmdInstead);
                }
                catch (SecurityException se)
                {
                  ShowTrace("ERROR: Security error prevented opening file: "+cmdInstead);
                }
                catch (Exception ge)
                {
                  ShowTrace("ERROR: Could not read file: "+cmdInstead);
                }
              } // end else-valid
            } // That's all for this command
            else if (cmdFormat.length() > 0)
            {
              // Show the variable as an image named after it
              x = cmdFormat.toUpperCase().indexOf("USEJPG");
              // USEJPG shows an image named after the variable instead of its value.
              if (x>-1 )
              {
                if (!preparse)
                {
                  try
                  {
                    im = new JPGimage(v.getName(),true,this);
                  if (useLink == 2)
                  {
                    im.SetLink(linkPage);
                    im.addMouseListener(MouseEars);
                  }
                  else if (useLink == 1 && v.getUseLink()>0)
                  {
                    im.SetLink(v.getHREFLink());
                    im.addMouseListener(MouseEars);
                  }
                  im.setVisible(false);
                  wkgPanel.add(im);
                  im.setVisible(true);
                  }
                  catch(Exception e)
                  {
                    ShowTrace("ERROR: Can't find or add image "+v.getName());
                  }
                  // Add this panel to the caller's panel
                  wkgPanel.setVisible(false);
                  // This branch adds wkgPanel to the caller's panel itself. The continue below
                  // skips the shared add at the end of the loop, so the panel is added only once.
                  tempPanel.add(wkgPanel);
                  wkgPanel.setVisible(true);
                }
                continue;  // Nothing else to do
              }
            } // end if format length > 0
          } // That's all there was to do
          // With no instead statement, check for a property request
          else if (mayHaveProp && !propStr.toUpperCase().startsWith("TOP"))
          {
            String s;
            if (PromptOnly)
              s = v.getPromptToUse();
            else
              s = v.GetVariableValue(cmdType, false, false, false, false, "", "");
            if (!preparse)
            {
              Panel tempVarPanel = new Panel();
              scrPanel.addElement(tempVarPanel);
              BuildComplexTEXTPanel(s,cmdFormat,cmdLink,useAppletWidth,-1,tempVarPanel,true);
              tempVarPanel.setVisible(false);
              wkgPanel.add(tempVarPanel);
              tempVarPanel.setVisible(true);
            }
            else
            {
              ParseStr(s,false,2,true);
              ParseStr(cmdFormat,false,2,true);
              ParseStr(cmdLink,false,2,true);
            }
          }
          else if (cmdProp.length()>0 && !propStr.toUpperCase().startsWith("TOP"))
          {
            // Get the property name from the property command
            String s;
            // The property name is the text before ':' with its last space-separated word dropped.
            // For example, Price EACH: x gives Price.
            x = cmdProp.indexOf(':');
            if (x == -1)
              propStr = cmdProp;
            else
            {
              propStr = cmdProp.substring(0,x);
              x = propStr.lastIndexOf(' ');
              if (x>0)
                propStr = propStr.substring(0,x);
            }
            if (PromptOnly)
              s = v.getPromptToUse();
            else
              s = v.GetVariableValue("["+v.getName()+"."+propStr+"]", false, false, false, false, "", "");
            if (!preparse)
            {
              Panel tempVarPanel = new Panel();
              scrPanel.addElement(tempVarPanel);
              BuildComplexTEXTPanel(s,cmdFormat,cmdLink,useAppletWidth,-1,tempVarPanel,true);
              tempVarPanel.setVisible(false);
              wkgPanel.add(tempVarPanel);
              tempVarPanel.setVisible(true);
            }
            else
            {
              ParseStr(s,false,2,true);
              ParseStr(cmdFormat,false,2,true);
              ParseStr(cmdLink,false,2,true);
            }
          }
          else
          {
            // Check for COLLECTION type and get those prompts out of there if we can
            if (v.getVType() == Variable.COLLECTION)
            {
              if (!preparse)
              {
                tempColPanel = new Panel();
                scrPanel.addElement(tempColPanel);
                VerticalFlowLayout tempVFL = new VerticalFlowLayout(
                          FlowLayout.LEFT,0,0,true,true);
                SetLayoutFormatFull(tempVFL,cmdFormat,"");
                tempColPanel.setLayout(tempVFL);
              }
              String[] colValue = v.GetCollectionValues(propStr);
              if (colValue!=null)
              {
                // deal with limiting commands
                int numVal = colValue.length;
                // TOP and OVER are matched case-sensitively, and the number must follow the
                // keyword directly. For example, TOP5 BOLD shows at most 5 values. When both are
                // present, OVER is read last and sets the count. The count is capped at the number
                // of values.
                x = cmdFormat.indexOf("TOP");
                if (x>-1)
                {
                  testStr = cmdFormat.substring(x+3);
                  x = testStr.indexOf(' ');
                  if (x>-1)
                    testStr = testStr.substring(0,x);
                  numVal = Long.valueOf(testStr).intValue();
                  if (colValue.length < numVal)
                    numVal = colValue.length;
                }
                x = cmdFormat.indexOf("OVER");
                if (x>-1)
                {
                  testStr = cmdFormat.substring(x+4);
                  x = testStr.indexOf(' ');
                  if (x>-1)
                    testStr = testStr.substring(0,x);
                  numVal = Long.valueOf(testStr).intValue();
                  if (colValue.length < numVal)
                    numVal = colValue.length;
                }

                for (j=0; j<numVal; j++)
                {
                  // Strip out sorting values here
                  if (colValue[j].length() > 6 &&
                      colValue[j].substring(0,6).equalsIgnoreCase("#SORT="))
                  {
                    // A sort key prefix is removed before display: #SORT=0042#Apple shows Apple.
                    x = colValue[j].indexOf('#',5);
                    colValue[j] = colValue[j].substring(x+1);
                  }
                  if (!preparse)
                  {
                    tempColValuePanel = new Panel();
                    scrPanel.addElement(tempColValuePanel);
                    tempColValuePanel.setVisible(false);
                    tempColPanel.add(tempColValuePanel);
                    tempColValuePanel.setVisible(true);
                  }
                  if (!preparse)
                  {
                    BuildComplexTEXTPanel(colValue[j],cmdFormat,cmdLink,useAppletWidth,-1,tempColValuePanel,true);
                    // The between image is placed after every collection value, including the
                    // last.
                    if (BetweenImage.length()>0)
                    {
                      tempColValuePanel = new Panel();
                      scrPanel.addElement(tempColValuePanel);
                      tempColValuePanel.setVisible(false);
                      BuildScrIMAGEPanel(BetweenImage,cmdFormat,"",
                              tempColValuePanel,false);
                      tempColPanel.add(tempColValuePanel);
                      tempColValuePanel.setVisible(true);
                    }
                  }
                  else
                  {
                    ParseStr(colValue[j],false,2,true);
                    ParseStr(cmdFormat,false,2,true);
                    ParseStr(cmdLink,false,2,true);
                  }
                }
              } // of if colValue!=null
              // Like the USEJPG branch, the collection branch adds wkgPanel itself and continues,
              // so the shared add below is skipped.
              if (!preparse)
              {
                tempColPanel.setVisible(false);
                wkgPanel.add(tempColPanel);
                tempColPanel.setVisible(true);
                wkgPanel.setVisible(false);
                tempPanel.add(wkgPanel);
                wkgPanel.setVisible(true);
              }
              continue;
            } // of if a collection variable
            // Show the variable's value or its prompt
            String s;
            if (PromptOnly)
              s = v.getPromptToUse();
            else
              s = v.GetVariableValue("["+v.getName()+"]", false, false, false, false, "", "");
            if (!preparse)
            {
              Panel tempVarPanel = new Panel();
              scrPanel.addElement(tempVarPanel);
              // If no link is defined then use AutoLink
              if (cmdLink.length() == 0)
                cmdLink = v.getHREFLink();
              BuildComplexTEXTPanel(s,cmdFormat,cmdLink,useAppletWidth,-1,tempVarPanel,true);
              tempVarPanel.setVisible(false);
              wkgPanel.add(tempVarPanel);
              tempVarPanel.setVisible(true);
              if (BetweenImage.length()>0)
              {
                tempVarPanel = new Panel();
                scrPanel.addElement(tempVarPanel);
                tempVarPanel.setVisible(false);
                BuildScrIMAGEPanel(BetweenImage,cmdFormat,"",
                        tempVarPanel,false);
                wkgPanel.add(tempVarPanel);
                tempVarPanel.setVisible(true);
              }
            }
            else
            {
              ParseStr(s,false,2,true);
              ParseStr(cmdFormat,false,2,true);
              ParseStr(cmdLink,false,2,true);
            }
          }
          // Add this panel to the caller's panel
          if (!preparse)
          {
            wkgPanel.setVisible(false);
            tempPanel.add(wkgPanel);
            wkgPanel.setVisible(true);
          }
        } // of if a value to report
      } // for each variable
    } // Of try
    catch (Exception e)
    {
      // Any exception ends the whole build. Panels already added to tempPanel stay in place, and
      // the remaining variables are not shown.
      ShowTrace("ERROR:  Error building screen for command: "+cmdType,true);
    }
  } // of buildScrVARpanel

  // Get a parameter value, from the system properties when running stand-alone
  public String getParameter(String key, String def)
  {
    // When running stand-alone, values come from the system properties. As an applet, a missing
    // parameter returns def.
    return isStandalone ? System.getProperty(key, def) :
      (getParameter(key) != null ? getParameter(key) : def);
  }


  public void init()
  {
    String appWdthStr = "";
    String ver = null;
    boolean runningLocal = false;

    // While the KB is running, a repeat init means data is coming back from another page: the
    // applet name carries that data, and origName puts the name back. Any exception falls through
    // to a full setup.
    if(running) {
      try {
    	  // The applet name carries the returned data; pass it on.
    	  GarvezoAcceptReturnData(this.getName());

    	  // Restore the original name.
    	  this.setName(origName);
    	  return;
      } catch(Exception e) {
      }
    }
    // A second init after setup has finished tears down instead: destroy stops the KB thread and
    // nothing is restarted.
    if( initCalled ) {
      destroy();
      return;
    }
    initCalled = true;
    System.out.print("Exsys Garvezo Runtime - " + ThisJarVersionNumber + " \n");

    try {
		// Only a Microsoft VM reporting exactly "1.1" switches to the uncompressed KB file.
		String s = System.getProperty("java.vendor");
		if (s.indexOf("Microsoft") > -1) {
			s = System.getProperty("java.version");
			if (s.equalsIgnoreCase("1.1")) useUncompressedFile = true;
		}
    } catch(Exception e) {}

    try {
      SysAC = getAppletContext();
    } catch(Exception e) {}

    // Reset the state of the applet.
    StopExec = false;
    KBName = new String();
    KBBase = new String();
    appletWidth = 700;
    useAppletWidth = -1;
    TraceAppFlag = new String();
    runningKBThread = null;
    StopExec = false;
    running = false;
    origName = "";
    UndoAtPt = 0;
    doUndo = true;
    // A standalone run keeps the TRACE that main read from its arguments.
    DoTrace = isStandalone && DoTrace;
    displayMode = 0;
    traceApp = null;
    GarvezoApp = null;
    externAppToCall = null;
    // The components are rebuilt rather than reused, so a later init starts from empty panels.
    // flowLayout1 picks up the current PadWidth.
    borderLayout1 = new BorderLayout();
    pnlMain = new Panel();
    borderLayout2 = new BorderLayout();
    txtTrace = new TextArea();
    pnlTitleAuthor = new Panel();
    lblTitle = new Label("", Label.LEFT);
    lblAuthor = new Label("", Label.LEFT);
    lblOther = new Label("", Label.LEFT);
    panel1 = new Panel();
    flowLayout1 = new FlowLayout(FlowLayout.LEFT, PadWidth, 0);
    btnStart = new Button();
    gridLayout1 = new GridLayout();
    gridLayout2 = new GridLayout();
    scrlMain = new ScrollPane();
    pnlAskAll = new Panel();
    vflAskAll = new VerticalFlowLayout(FlowLayout.LEFT, 5, 0, true, true);
    defaultAddBack = true;
    defaultAddRestart = true;
    addBack = true;
    addRestart = true;
    addGarvezoLink = true;
    addOK = true;
    addOKNotLast = true;
    numRows = 0;
    pnlOKBtn = new Panel();
    OKPanel = new Panel();
    OptPanel = new Panel();
    flOKBtn = new FlowLayout();
    btnAskDataIn = new Button();
    btnUndo = new Button();
    btnRestart = new Button();
    btnResDone = new Button();
    UndoPanel = new Panel();
    RestartPanel = new Panel();
    SpecialActionPanel = new Panel();
    OKbtnLabel = "   OK   ";
    BACKbtnLabel = " Back ";
    RESTARTbtnLabel = " Restart ";
    waitingForExtData = false;
    extReturnedData = "";
    otherAppCount = 0;
    numTraceAttempts = 0;

    // Standalone runs skip every applet parameter; main sets KBBase and KBName itself after init.
    if( !isStandalone ) {
      GarvezoApp = getAppletContext().getApplet("GarvezoRuntime");
      KBBase = " ";

      try {
        // Check to see if the KB is being run locally or not.
        if(getDocumentBase() == null) runningLocal = true;

        // If running locally use a different parameter, since the first one is prohibited.
        if(runningLocal) {
          try {
            KBBase = getParameter("KBBASE_LOCAL","");
          } catch(Exception e) {}
          if(KBBase.length() == 0)
            ShowTrace("ERROR: KBBASE_LOCAL not specified.  Rebuild HTML with latest version of Garvezo",true);
        }
        else { // Running from the web
          try {
            KBBase = getParameter("KBBASE", "");
          } catch(Exception e) {
            KBBase = "";
          }
          if(KBBase.length() == 0) {
            KBBase = getDocumentBase().toString();
          }
          String temp = KBBase;
          int j = temp.lastIndexOf("/");
          temp = temp.substring(0, j + 1);
          KBBase = (new URL(getCodeBase(), temp)).toString();
        }

        // Fix the KB base by changing spaces to %20 and expanding a relative path.
        if (KBBase.length() > 0) {
          KBBase = replace(KBBase," ","%20");
          if(KBBase.toLowerCase().startsWith("http:/")) {
            baseURL = new URL(KBBase);
          }
          else if(KBBase.toLowerCase().startsWith("file:/")) {
            baseURL = new URL(KBBase);
          }
          else {
            baseURL = new URL(getCodeBase(),KBBase);
          }

          if (baseURL != null)
            KBBase = baseURL.toString();
          else
            KBBase = "";
        }
      }
      catch(Exception e)
      {
        ShowTrace("ERROR: Error setting KBBASE  : " + KBBase + "\n", true);
        return;
      }

      try {
        KBName = getParameter("KBNAME","null");
        KBName = replace(KBName," ","%20");
        // Fix "+" in file name
        KBName = fixPlus(KBName);
        // A name ending in CVR_TRACE or CVR-TRACE, in any case, allows trace.
        if (KBName.toUpperCase().endsWith("CVR_TRACE") |
            KBName.toUpperCase().endsWith("CVR-TRACE"))
          allowTrace = true;
      }
      catch(Exception e)
      {
        if (KBName.length() == 0) {
          System.out.print("ERROR: No KBNAME PARAM specified");
          allowTrace = false;
          return;
        }
      }
      // e.g. "demo.cvr" becomes "demo.cvru".
      if(useUncompressedFile) KBName = KBName + "u";

      appWdthStr = "0";
      try {
        // A MAXPARTS value that does not parse leaves maxPartList unchanged, which is 200 unless
        // set before.
        maxPartListStr = getParameter("MAXPARTS", "200");
        maxPartListLong = new Long(maxPartListStr);
        maxPartList = maxPartListLong.intValue();
      } catch(Exception e) {}
      try {
        appWdthStr = getParameter("KBWIDTH","0");
        // Only when this test holds is the width taken from the applet's own size and
        // CheckSizeOnRedraw set. getSize(null) is used on VMs newer than 1.1.
        if("0".equals(appWdthStr)) {
          try {
            ver = System.getProperty("java.version");
          } catch(Exception e) {
            ver = null;
          }

          if(ver != null && !ver.startsWith("1.0") && !ver.startsWith("1.1"))
            appWdthStr = new Long(getSize(null).width).toString();
          else
            appWdthStr = new Long(getSize().width).toString();

          CheckSizeOnRedraw = true;
        }
        if("0".equals(appWdthStr))
          appWdthStr = "700";
      }
      catch(Exception e)
      {
        // Any failure while working out the width falls back to 700 pixels.
        appWdthStr = "700";
      }

	try {
		TraceAppFlag = getParameter("TraceApplet", "NO");
	}
	catch(Exception e) {	}
	// The 3-second pause lets the trace applet load before the first messages are sent to it.
	if(getParameter("TraceApplet", "NO").equalsIgnoreCase("YES")) {

		allowTraceCmd = true;

		// Give trace time to start so it can pickup the stuff we send it right away.
		try {Thread.sleep(3000);} catch(Exception e) {}
	}
      // Either GarvezoCore or RuleBook set to YES marks a RuleBook system.
      if(getParameter("GarvezoCore", "NO").equalsIgnoreCase("YES")) {
			RuleBookSystem = true;
      }

      if(getParameter("RuleBook", "NO").equalsIgnoreCase("YES")) {
			RuleBookSystem = true;
      }
	// appWdthStr must be numeric here; a non-numeric KBWIDTH throws out of init.
	Long l = new Long(appWdthStr);
	appletWidth = l.intValue();

	// Set up the variables telling if and what kind of trace to do.
	if(getParameter("TRACE", "NO").equalsIgnoreCase("YES")) {
    	DoTrace = true;
    	allowHow = true;
	}
	else
    	DoTrace = false;
    }

	// If jbInit fails, the error is printed and startup still goes on to myStart.
	pnlMain.removeAll();
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    if (!isStandalone) myStart();
  }

  /** Fix pluses in the filename */
  private String fixPlus(String inp) {
	String s = inp;

	// Each '+' becomes "%20", e.g. "my+kb.cvr" becomes "my%20kb.cvr". The search restarts from the
	// start each time and still ends, because the replacement holds no '+'.
	int x = s.indexOf('+');
	while (x > -1) {
		s = s.substring(0, x) + "%20" + s.substring(x + 1);
	  	x = s.indexOf('+');
	}
	return s;
  }
  /*====================================================
  initialize all the java objects and specify
  what paints them
  ====================================================*/
  private void jbInit() throws Exception
  {
    setSize(new Dimension(appletWidth, 702));
    setLayout(borderLayout1);
    pnlMain.setLayout(borderLayout2);
    pnlMain.setVisible(false);
    add(pnlMain, BorderLayout.CENTER);
    pnlMain.setVisible(true);

    /** Add the trace output box if any trace is desired */
    if(DoTrace) {
    	txtTrace.setFont(new Font("Dialog", Font.PLAIN, 10));
    	txtTrace.setText("Trace");
    	txtTrace.setVisible(false);
    	this.add(txtTrace, BorderLayout.SOUTH);
    	txtTrace.setVisible(true);
    }


    if(1 > 15) {
      if(2 > 15) {
        scrlMain.setBounds(0, 0, 1, 2);
      }
    }
    scrlMain.setVisible(false);
    pnlMain.add(scrlMain, BorderLayout.CENTER);
    scrlMain.setVisible(true);

    pnlAskAll.setLayout(vflAskAll);
    pnlAskAll.setVisible(false);
    scrlMain.add(pnlAskAll, null);
    pnlAskAll.setVisible(true);
    // Each line step scrolls 20 pixels.
    scrlMain.getVAdjustable().setUnitIncrement(20);
    scrlMain.validate();
  }

  /*====================================================
  display info about this applet
  ====================================================*/
  public String getAppletInfo()
  {
    return("Applet Information");
  }

  /*====================================================
  a few parameters that can be used for initialization
  ====================================================*/
  public String[][] getParameterInfo()
  {
    String[][] pinfo = {
      {"KBNAME", "String", "Name of KB"},
      {"MAXBTN", "int", "Max Number of buttons"}
    };
    return pinfo;
  }

  public void API_ShowTrace(String s)
  {
    ShowTrace(s, true);
  }

  public void ShowTrace(String s)
  {
    ShowTrace(s, false);
  }

  /*====================================================
  send a message to the trace, and show errors on screen
  ====================================================*/
  public void ShowTrace(String s, boolean update)
  {
    // In validation mode, ERROR: and WARNING: messages are also stored in this variable when it
    // exists.
    if(ValidationMode) {
      try {
        Variable v = KB.FindVar("Validation_Test_Report_Temp_Warnings", false, false);
        if(v != null && (s.startsWith("ERROR:") || s.startsWith("WARNING:")))
          v.AssignVal(s, 4, true);
      } catch(Exception e) {}
    }
    if(traceToJavaConsole)
      System.out.print(s + "\n");
    if(EmulateServlet && s.startsWith("ERROR:"))
      System.out.print(s + "\n");

    // Only errors get through unless the KB asks for the trace.
    try {
      // This test is case-sensitive on "ERROR:". While KB is still null the call throws and the
      // test is skipped, so every early message gets through.
      if(!(KB.getShowTrace() | s.startsWith("ERROR:")))
        return;
    } catch(Exception e) {}

    try {
      if(!isStandalone) {
        if(traceApp != null) {
          // Hold the messages until the trace applet is ready for them.
          if(!((Trace2App) traceApp).UpAndRunning) {
            traceMsgBuffer = traceMsgBuffer + s + "\n";
          }
          else {
            // Once the trace applet is up, the held messages go ahead of this one in a single call
            // and the buffer is emptied.
            if(traceMsgBuffer.length() > 0) {
              s = traceMsgBuffer + "\n" + s;
              traceMsgBuffer = "";
            }
            ((Trace2App) traceApp).processTraceMsg(s, update);
            allowHow = true;
          }
        }
        else if(TraceAppFlag.equals("YES")) {
          allowHow = true;
          // The lookup happens only while traceApp is null and TraceAppFlag is exactly "YES".
          // Anything other than a Trace2App is dropped so the casts above hold.
          traceApp = SysAC.getApplet("GarvezoTrace");
          if(traceApp != null) {
            if(!(traceApp instanceof Trace2App)) {
              traceApp = null;
            }
            else {
              ((Trace2App) traceApp).firstInit(this);
              ((Trace2App) traceApp).processTraceMsg(s, update);
            }
          }
        }
      }
      else if(traceToJavaConsole) {
        s = replace(s, "<BR>", "\n");
        System.out.print(s + "\n");
      }

      // This match ignores case, unlike the filter above, so a lowercase "error:" is shown here
      // only when the KB trace is on.
      boolean isError = s.regionMatches(true, 0, "ERROR:", 0, 6);
      if(DoTrace) {
        txtTrace.append(s + "\n");
        boolean isWarning = s.regionMatches(true, 0, "WARNING:", 0, 8);
        if(isError || isWarning)
          txtTrace.setForeground(Color.red);
      }

      if(isError) {
        if(!isStandalone)
          showStatus(s);
        Label lbl = new Label("ERROR DETECTED - Check TRACE File");
        // Before the first screen there is no label list yet.
        if(scrLabel == null) scrLabel = new Vector();
        scrLabel.addElement(lbl);
        lbl.setVisible(false);
        pnlMain.add(lbl, BorderLayout.NORTH);
        lbl.setVisible(true);
        lbl.invalidate();
        scrlMain.validate();
        int count = 0;
        // This blocks the calling thread for up to 8 seconds, or until something else moves
        // displayMode off 2, and then removes the notice label. A screen that was waiting when the
        // error came goes on waiting.
        int saveDisplayMode = displayMode;
        displayMode = 2;
        // The message is shown as it is: parsing it again would report the same error again. The
        // screen being built when the error came keeps its OK button.
        boolean saveNoResourceCheck = NoResourceCheck, saveNoParseErrors = NoParseErrors;
        boolean saveAddOK = addOK;
        NoResourceCheck = NoParseErrors = true;
        ShowScreen(2,
            "TEXT \"" + s
            + "  - CHECK TRACE \" FORMAT:  SIZE=14 STYLE=Bold FCOLOR=255,0,0 BCOLOR=255,255,255",
            false, false, false);
        NoResourceCheck = saveNoResourceCheck;
        NoParseErrors = saveNoParseErrors;
        addOK = saveAddOK;

        // Show the error for up to 8 seconds
        while(displayMode == 2 && count < 8) {
          try {
            Thread.sleep(1000L);
            count++;
          } catch(InterruptedException e) {}
        }
        if(displayMode == 2)
          displayMode = saveDisplayMode;
        pnlMain.remove(lbl);
        scrlMain.validate();
      }
    } catch(Exception e) {}
  }

  private void sendToTraceWithBuffer(String s)
  {
    // This uses the same buffering as ShowTrace but without the update flag; traceApp must be
    // non-null.
    if(!((Trace2App) traceApp).UpAndRunning) {
      traceMsgBuffer = traceMsgBuffer + s + "\n";
    }
    else {
      if(traceMsgBuffer.length() > 0) {
        s = traceMsgBuffer + "\n" + s;
        traceMsgBuffer = "";
      }
      allowHow = true;
      ((Trace2App) traceApp).processTraceMsg(s);
    }
  }
  public static void main(String[] args)
  {
    // Variables to set the size of the windows used.  Use the regular size unless one is specified.
    int width = -1;
    int height = -1;
    boolean makeVisible = true;  // Change to false to hide the window by default.

    String ver = null;
    boolean noDisplay = false;
    Runtime applet = new Runtime();
    // Initialize vars
    int argcount = 0;
	applet.SATempDir = new File(System.getProperty("java.io.tmpdir")).getPath() + File.separator;

    try {
	// The loop stops after 30 arguments, or when indexing past the end throws into the catch;
	// argcount is then the number of arguments read.
	while (argcount < 30 && args[argcount] != null) {

		// Get emulate servlet command
		if ((args[argcount]).startsWith("EmulateServlet-")) {
			applet.EmulateServlet = true;
			// The file is args[0] plus the text after the 15-character prefix, e.g. "C:/kb/" and
			// "EmulateServlet-out.txt" give "C:/kb/out.txt". Consumed arguments are blanked so the
			// later checks and the TRACE scan ignore them.
			applet.EmulateServletFile = args[0].trim()
			    + (args[argcount]).substring(15).trim();
			args[argcount] = "";
		}

		// Check for the width
		if (args[argcount].startsWith("Width-")) {
			Long l = new Long(args[argcount].substring(6).trim());
			width = l.intValue();
			args[argcount] = "";
		}

		// Check for the height
		if (args[argcount].startsWith("Height-")) {
			Long l = new Long(args[argcount].substring(7).trim());
			height = l.intValue();
			args[argcount] = "";
		}

		// If a custom browser program is specified change to it.
		if (args[argcount].startsWith("GARVEZOBrowser-")) {
			applet.GarvezoBrowserProgram = args[argcount].substring(15).trim();
			args[argcount] = "";
		}

		// Should the window be displayed or not
		if (args[argcount].startsWith("NoDisplay")) noDisplay = true;

	      argcount++;
	}
    } catch(Exception e) {}

    applet.isStandalone = true;
    // TRACE is known before init, which lays out the trace area
	for(int i = 0; i < argcount; i++)
		if(args[i].toUpperCase().equalsIgnoreCase("TRACE"))
		    applet.DoTrace = true;

    Frame frame = new Frame();
    frame.setTitle("Applet Frame");
    frame.add(applet, BorderLayout.CENTER);
    // init runs with isStandalone set, so it skips all applet parameters and starts no thread;
    // the final myStart starts one with the command-line name.
    applet.init();
    applet.displayMode = 0;  // Reset to turn off pauses to display screens

    // Determine the size of the screen and calculate the size of the window
    if(width == -1) {
		try {
		    ver = System.getProperty("java.version");
		} catch(Exception e) {ver = null;}

		if(ver != null && !ver.startsWith("1.0") && !ver.startsWith("1.1"))
		    applet.appletWidth = applet.getSize(null).width;
		else
		    applet.appletWidth = applet.getSize().width;
    }
    else
    	applet.appletWidth = width;

    // Set up the options using the command line args
    if(argcount > 1) {
		// With two or more arguments, the first is the directory and the second is the KB file
		// name.
		applet.KBBase = "file:///" + args[0];

		applet.KBName = args[1];
		// KBBase must end with a separator so KBName can be appended directly.
		if(!(applet.KBBase.trim().endsWith("\\") | applet.KBBase.trim().endsWith("/")))
		    if (applet.KBBase.indexOf("/") > -1)
			applet.KBBase = applet.KBBase.trim() + "/";
		    else
			applet.KBBase = applet.KBBase.trim() + "\\";

		// Only arguments from the third one on are copied; HIDE_WINDOW is taken out as a flag
		// instead, and leaves an empty command, as Width- and Height- do.
		applet.cmdLineArgs = new String[args.length];
		for (int i = 2; i < args.length; i++)
			if (args[i].equalsIgnoreCase("HIDE_WINDOW"))
			    { makeVisible = false; applet.cmdLineArgs[i-1] = ""; }
			else {
				applet.cmdLineArgs[i-1] = args[i];
			}
	}
	else if(argcount == 1) {
		applet.KBBase = "file:///";
		applet.KBName = args[0];
	}
	else {
		System.out.print("No CVR file specified to run\n");
		return;
	}

    try { applet.baseURL = new URL(applet.KBBase);
    } catch(MalformedURLException e) {}

    // Set up the window size and display it at the center of the screen
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // The default width is the screen width, capped at 700.
    if(width == -1) {
	if (d.width < 700)
	    width = d.width;
	else
	    width= 700;
    }

    if(height == -1)
	height = 520;

    applet.screenWidth = width;
    applet.appletWidth = width;

    frame.setSize(width, height);
    // Centers the window, e.g. 700x520 on a 1280x1024 screen is placed at (290, 252).
    frame.setLocation((d.width - frame.getSize().width) / 2, (d.height - frame.getSize().height) / 2);
    if(!noDisplay) frame.setVisible(makeVisible);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        try {
          frame.removeAll();
          System.runFinalization();
          System.gc();
          // Closing the window ends the whole VM.
          System.exit(0);
          System.gc();
        } catch(Exception x) {}
      }
    });

   // Start the KB
   applet.runningKBThread = null;
   applet.myStart();
  }

  /*====================================================
  start running the KB in its own thread
  ====================================================*/
  public void myStart()
  {
    Date d = new Date();
    Long l = new Long(d.getTime());
    // Current milliseconds plus the product of two randoms, each below 1E07, so up to about 1E14
    // is added.
    randNum = (long) (Math.random() * 1E07 * (Math.random() * 1E07)) + l;
    cus = new Custom(this);
    // A thread starts only when none is recorded, so repeated calls never run the KB twice at
    // once.
    if(runningKBThread == null) {
      displayMode = 0;
      MouseEars = this;
      wl = this;
      displayMode = 0;
      running = true;
      origName = getName();
      KB = new KBFile(this);
      // e.g. "demo.cvr" gives "demo.res"; a name without a dot keeps the previous KBResource.
      int x = KBName.lastIndexOf(".");
      if(x > -1)
        KBResource = KBName.substring(0, x + 1) + "res";
      runningKBThread = new ExecKBThread(KBName, KB, this);
      runningKBThread.start();
    }
    running = true;
  }

  public void start()
  {
    // Same return-data handling as at the top of init.
    if(running) {
      try {
        GarvezoAcceptReturnData(getName());
        setName(origName);
        return;
      } catch(Exception e) {}
    }
    // Needs the vendor to contain "APPLE " with the trailing space and a version containing
    // "1.4.".
    if(System.getProperty("java.vendor").toUpperCase().indexOf("APPLE ") > -1
        && System.getProperty("java.version").toUpperCase().indexOf("1.4.") > -1)
      MacFix = true;
  }

  public void stop()
  {
  }

  public void destroy()
  {
    traceApp = null;
    TraceAppFlag = "NO";
    running = false;
    doUndo = true;
    waitingForExtData = false;
    displayMode = displayMode++;
    // Ask the KB thread to stop and wait for it to finish
    if(runningKBThread != null) {
      // StopExec asks the KB thread to stop, and the loop only ends once runningKBThread is set to
      // null, so destroy does not return before then.
      StopExec = true;
      while(runningKBThread != null) {
        try {
          wait(10L);
        } catch(Exception e) {}
      }
    }
  }

  public void checkOtherApps()
  {
    MouseEars = this;
    displayMode = 0;
    numTraceAttempts = 1;
    if(!isStandalone) {
      traceApp = getAppletContext().getApplet("GarvezoTrace");
      // Keeps traceApp only when it is a TraceApp.
      if(traceApp != null && !(traceApp instanceof TraceApp))
        traceApp = null;
    }
  }

  public void DispError(String s)
  {
    ShowTrace(s);
  }

  void btnStart_actionPerformed(ActionEvent e)
  {
    pnlAskAll.removeAll();
    pnlAskAll.invalidate();
    displayMode = 1;
  }


	public void TitleScreen()
	{

		if (KB.getNumTitleCmds() > 0)
		{
			ShowScreen(0, "", true, true, true);
		}
		else
		{
			//default title screen
			String s = "TEXT \" " + KB.getKBTitle() + " \" "
				+ "\t" +
				"TEXT \" " + KB.getKBAuthor()+ " \" ";
			ShowScreen(2, s, true, true, true);
		}
	}

	
	
	//API items
	public int API_NumberOfVariables()
	{
		return KB.getVars().length - 1;
	}

	public String API_GetVariableName(int i)
	{
		try{
		// The index goes straight into getVars(). A bad index or a null entry is caught and gives
		// an empty string.
		Variable v = KB.getVars()[i];
		return v.getName();
		} catch (Exception e) {}
		return "";
	}

	public int API_GetVariableType(int i)
	{
			// Codes 1-7 per type. An unknown type, an unknown continuous subtype or any exception
			// gives -1.
			try {
				Variable v = KB.getVars()[i];
				if (v.getVType() == Variable.STATICLIST)
					return 1;
				else if (v.getVType() == Variable.DYNAMICLIST)
					return 2;
				else if (v.getVType() == Variable.CONTINUOUS)
				{ 
					if (v.getCNType() == Variable.NUMERICVAL)
						return 3;
					else if (v.getCNType() == Variable.STRINGVAL)
						return 4;
					else if (v.getCNType() == Variable.DATEVAL)
						return 5;
					else
						return -1;
				}
				else if (v.getVType() == Variable.COLLECTION)
					return 6;
				else if (v.getVType() == Variable.CONFIDENCE)
					return 7;
				else
					return -1;
			}
			catch (Exception e) { return -1; }
	}

	public String API_GetValue(String s)
	{
		Variable v = KB.FindVar(s, true, true);
		if (v == null) return "";
		return v.GetStringValueOfVar(s, false, "", "");
	}
		

	public void API_AssignValue(String varName, String varValue)
	{
		Variable v = KB.FindVar(varName, true, true);
		if (v == null) return;
		v.AssignVal(varValue, 0, true);
	}

	public void API_DoCmd( String s)
	{
		RunNode rn = new RunNode(this);
		rn.setText(s);
		rn.setKey("0000");	//no command key needed....
		rn.DoCmdNode();

	}

	//used to AskVar from another source
	public void API_AskVar(String v)
	{
		AskVar(v);
	}

	public void AskVar(String varName)
	{
		RunNode rn = null;
		boolean valueSet = false;
		boolean ValuesReset = false;
		boolean OtherValandResetBothSelected = false;
		Variable v = KB.FindVar(varName, true, true);
		if (v==null)
		{
			ShowTrace("ERROR: Unknown variable: " + varName);
			return;
		}
		v.setApp_LastClearState(0);

		//no value?
		if (v.getVType() == Variable.DYNAMICLIST && v.getSLDLNumValues()==0)
		{
			// An empty dynamic list is rebuilt before asking. If it is still empty, the error is
			// only traced and the ask goes on.
			v.setDLValueList();
			if (v.getSLDLNumValues()==0)
				ShowTrace("ERROR: Dynamic List Variable has no values to include in the list when asking the user for input:" + varName);
		}


		if (EmulateServlet)
		{
			try
			{
				// The form, browser and .dat read repeat until the variable is marked as asked, so
				// a .dat that never sets it reopens the form.
				while (valueSet == false)
				{
					if (buildHTMLForm(v, EmulateServletFile + ".html", "", true)==false)//asking app
						return;
	
					//run browser -- expects the .dat file to return values
					rn = new RunNode(this);
					UndoInAsk = true;
					firstScr = false;
					if (doUndo==false)
					{
						inMetablock = false;
						if (false)
						{
							UndoAtPt ++;
							KB.copyState(
								UndoSet[UndoAtPt % UndoMaxAlloc], true, true);
						}
					}
					
					// ReadData runs right after this call, so the browser must have written the
					// .dat file before the command returns; the !WAIT flag is passed for that.
					rn.DoEXTERNCmd( "EXTERN  \"" + this.GarvezoBrowserProgram + "\" file://" + EmulateServletFile + ".html  EmulateServlet-\"" + EmulateServletFile + ".dat\" !WAIT");
					ReadData(EmulateServletFile + ".dat", 1, null, false);
					KB.closeDataSource(EmulateServletFile + ".dat");
					valueSet = v.isRunValAsked();
					displayMode = 0;
					
					// With undo off, each round advances the undo point and copies the state into
					// slot UndoAtPt % UndoMaxAlloc. A ~UNDO line in the .dat sets doUndo back on.
					if (doUndo==false)
					{
						UndoAtPt++;
						KB.copyState(
							UndoSet[UndoAtPt % UndoMaxAlloc], true, true);
					}
				}
				return;
			} //end try
			catch (Exception e)
			{
				ShowTrace("ERROR: Error building or reading data from HTML file - " + e.toString(), true);
				return;
			}
		} //end emulate servlet

		String sTemp = "";
		 
		//Variable Header cmds
		if (KB.getVarHeaderCmds().length > 0)
		{
			for (int i = 0; i<KB.getVarHeaderCmds().length ; i++)
				sTemp += KB.getVarHeaderCmds()[i] + "\t";
		}

		int i;
		if (v.getNumDispCmdBefore()>0) 
		{
			for (i = 0; i<v.getNumDispCmdBefore(); i++)
				sTemp += v.getDispCmdBefore()[i] + "\t";
		}
		// Screen commands are joined with tabs, the same form ShowScreen(2, ...) gets from the
		// title screen.
		sTemp += "ASK [" + v.getName() + "]" + "\t";

		if (v.getNumDispCmdAfter()>0) 
		{
			for (i = 0; i<v.getNumDispCmdAfter(); i++)
				sTemp += v.getDispCmdAfter()[i] + "\t";
		}
	
		//AlsoAsk
		if ((v.getNumAlsoAsk()>0)==true)
		{
			// AlsoAsk entries are read from index 1 through getNumAlsoAsk() inclusive.
			for (i = 1; i<=v.getNumAlsoAsk(); i++)
			{
				Variable vAlso = KB.FindVar(v.getAlsoAsk()[i], true, true);
				//variable should exist - if not, no point to error here again
				if (vAlso == null)
					continue;
					
				vAlso.checkVarExtSources();
				//a dynamic list may set as not run and value asked aftera command processed
				//so  recheck this value
				if (vAlso.getVType() == Variable.DYNAMICLIST && vAlso.getSLDLNumValues()==0)
					vAlso.setDLValueList();
					
				//ask unanswered extra vars here
				if ( (!vAlso.isRunValAsked()) & (!vAlso.isRunFinalValue()))
				{
					if (vAlso.getNumDispCmdBefore()>0) 
					{ 
						for (int j = 0; j<vAlso.getNumDispCmdBefore(); j++)
							sTemp += vAlso.getDispCmdBefore()[j] + "\t";
					}
					// When a separator image is set, it goes after each extra variable's
					// before-commands and ahead of its ASK.
					if (KB.getVarSeparateWithJPG().trim().length()>0)
						sTemp += "IMAGE " + KB.getVarSeparateWithJPG() + "\t";
					sTemp += "ASK [" + v.getAlsoAsk()[i] + "] " + "\t";

					if (vAlso.getNumDispCmdAfter()>0) 
					{
						for (int j = 0; j<vAlso.getNumDispCmdAfter(); j++)
							sTemp += vAlso.getDispCmdAfter()[j] + "\t";
					}
				}
			}
		}

			
		//Variable Footer cmds
		if (KB.getVarFooterCmds().length > 0)
		{
			for (i = 0; i<KB.getVarFooterCmds().length ; i++)
				sTemp += KB.getVarFooterCmds()[i] + "\t";
		}
		displayMode = 3;
		ShowScreen(2, sTemp, true, false, true);
		
		// displayMode 3 marks the ask screen as open; this polls every 100 ms until something
		// changes displayMode or StopExec is set.
		while (displayMode == 3 && StopExec==false)
		{
			try
			{
				Thread.sleep(100);
					// After the modulo randNum is below 100000, and adding less than 1000 keeps it
					// below 101000.
					randNum %= 100000;
					randNum = (long) (randNum + 1000*Math.random());
				//to allow STOP button to work
				
				if (scrCbx.size() > 0)
				{
					//dynamic list values
					//FORMAT 3VARNUM:2ValNum, to get these values
					//need to parse value and compare.  If same variable
					//then extract valNum and determine if it is the last
					//value -- if last value determine if checked.  Record
					//value if checked.  Once done checking checkboxes
					//if something recorded see if set "reset all others to unknown"
					//if so, run through all checkboxes for that variable
					//and set to false except record one

					//this is inefficient, for each checkbox checks other checkboxes 
					//for the same variable.  But it ensures the right thing is done
					for (i=0; i<scrCbx.size(); i++)
					{
						// Checkbox names have the form "varNum:valNum", so "3:2" is value 2 of
						// variable 3; names without ':' are not checked here.
						Checkbox cbx = (Checkbox) scrCbx.elementAt(i);
						String s = cbx.getName();
						int x;
						x = s.indexOf(':');
						if (x > -1)
						{
							Long l = new Long(s.substring(0, x));
							int varNum = l.intValue();
							l = new Long(s.substring(x + 1));
							int valNum = l.intValue();
							if (KB.getVars()[varNum].getApp_LastClearsOthers() == 1 )
							{
								//is last clears others
								if (valNum==KB.getVars()[varNum].getSLDLNumValues() && cbx.getState()==true )
								{
									//is last value
									boolean otherValSet = false;
									for(int j=0; j < scrCbx.size(); j++)
									{
										Checkbox cbx2 = (Checkbox) scrCbx.elementAt(j);
										s = cbx2.getName();
										x = s.indexOf(':');
										if (x > -1)
										{
											l = new Long(s.substring(0, x));
											int varNum2 = l.intValue();
											l = new Long(s.substring(x + 1));
											int valNum2 = l.intValue();
											//if this is a different value but for same variable
											//and the value is selected, need to clear
											if (cbx2.getState()==true && varNum2 == varNum && valNum2 != valNum)
												otherValSet = true;
											if (cbx2.getState()==true && varNum2 == varNum && valNum2 == valNum)
											{
												//if another value set and we are here - need to clear
												if (otherValSet)
													OtherValandResetBothSelected = true;
												else
													OtherValandResetBothSelected = false;
											}
												
										}
									}
									// The last value and the other values take turns: the first
									// time both are checked, the others are cleared and
									// ValuesReset is set; the next time both are checked, the last
									// value is cleared instead and ValuesReset is cleared.
									if (OtherValandResetBothSelected)
									{	
										if (ValuesReset==false)
											{
												for(int j=0; j < scrCbx.size(); j++)
														{
															Checkbox cbx2 = (Checkbox) scrCbx.elementAt(j);
															s = cbx2.getName();
															x = s.indexOf(':');
															if (x > -1)
															{
																l = new Long(s.substring(0, x));
																int varNum2 = l.intValue();
																l = new Long(s.substring(x + 1));
																int valNum2 = l.intValue();
																if (varNum == varNum2 && valNum != valNum2)
																	cbx2.setState(false);
															}
														}
														ValuesReset = true;
											}
										else	
											{
												for(int j=0; j < scrCbx.size(); j++)
														{
															Checkbox cbx2 = (Checkbox) scrCbx.elementAt(j);
															s = cbx2.getName();
															x = s.indexOf(':');
															if (x > -1)
															{
																l = new Long(s.substring(0, x));
																int varNum2 = l.intValue();
																l = new Long(s.substring(x + 1));
																int valNum2 = l.intValue();
																if (varNum == varNum2 && valNum == valNum2)
																	cbx2.setState(false);
															}
														}
												ValuesReset = false;
											}
									}
								}//end if last value
							}//end if last value clears others
						}//end checkbox has ':'
					}//end Vector checkboxes
				} //end if Vector Size > 0
			}
			catch (Exception e) {}
		}//end while displaymode
	}//end AskVar(String)


	
	/**
	 * used to remove quotes from a string
	 */
	String dropQuote(String s)
	{
		// A blank string is returned unchanged. One leading quote with its closing quote is
		// removed, then one more trailing quote if present, so "abc" and abc" both give abc.
		if (s.trim().length() == 0) return s;
		String t = s;
		if (t.charAt(0) == '"')
		{
			t = s.substring(1);
			if (t.charAt(t.length()-1)=='"')
				t = t.substring(0, t.length()-1);
		}
		//drop a trailing quote
		if (t.length()>=1 && t.charAt(t.length()-1)=='"')
			t = t.substring(0, t.length()-1) ;

		return t;
	} //end dropQuote

	int ReadData(String inpStr, int source, BufferedReader InpBR, boolean includeQuotes)
	{

		String s = "";
		int retval = 0; //datavalue assigned flag

			BufferedReader br;

		if (InpBR != null) 
			br = InpBR;
		else
		{
			//strip quotes, etc
			if (inpStr.substring(0, 4).equalsIgnoreCase("READ"))
				s = inpStr.substring(4);
			else
				s = inpStr;
			s = dropQuote(s.trim());
	
			ShowTrace("Reading data from file " + s);
				
			br = KB.findDataSource(s, true);
			if (br == null) 
			{	
				ShowTrace("ERROR: Could not execute READ command: " + s + "\n");
				return 0; //exit
			}
		}

		
		try
		{
			//read until EOF or END String reached
			String sTemp = br.readLine();
         
			readSource: while (sTemp != null)			
			{
				// Lines shorter than 3 characters are skipped.
				if (sTemp.length() >= 3) 
				{
					if (sTemp.trim().toUpperCase().startsWith("END"))
						return retval;

					//~UNDO stops reading and turns undo on
					if (sTemp.trim().toUpperCase().startsWith("~UNDO"))
					{
						doUndo = true;
						break readSource;
					}

					if (sTemp.trim().toUpperCase().startsWith("~RESTART"))
					{
						KB.initAskedData();
						KB.clearHow();
						UndoAtPt = 0;
						doUndo = true;
						KB.setSysDefaultBackground(KB.getOrigSysDefBackground());
						firstScr = true;
						break readSource;
					}

					sTemp = sTemp.trim();

					//separate variable from data
					int x = sTemp.indexOf(']');
					int x2 = sTemp.indexOf('[');
					if ((x > -1 && x2 > -1))
					{
						ShowTrace( "Data read from file " + s + " : " + sTemp);
						// The return value is 1 once any bracketed line is read, even if no
						// assignment follows.
						retval = 1; //datavalue assigned

						String vName = sTemp.substring(x2 + 1, x);
						String val = sTemp.substring(x + 1).trim();
						// "[X] =" becomes a blank that trims to empty, so nothing is assigned.
						// "[X] =5" gives 5, and "[X] ==5" loses its second '=' below.
						if (val.equalsIgnoreCase("="))
							val = " ";
						else if (val.startsWith("=")) 
							val = val.substring(1).trim(); //drop equal sign

						if (val.trim().length()>0)
						{
							Variable v = KB.FindVar(vName, true, true);
							if (v != null)
							{
								if (val.charAt(0) == '=')
									val = val.substring(1).trim();
							
								if (v.getVType() == Variable.CONTINUOUS && v.getCNType() == Variable.STRINGVAL)
								{
									// String values get quotes when includeQuotes or
									// quoteExternalCalls is set, unless they already start with
									// one, so abc becomes "abc".
									if ((includeQuotes || quoteExternalCalls)
										&  val.trim().charAt(0) != '"') 
										val = "\"" + val + "\"";
								}

								if (val.trim().length()>0)
									KB.AssignVar(vName, val, true, false, source);
							}
						}
					}
					else if (DoingDBCommand== true)
						//assume error, need to display to user
					{
						ShowTrace( "GARVEZO_DB command returned: " + sTemp);
					}
					else
					{
						ShowTrace( "Error: Returned data could not be assigned: " + sTemp);
						//go on...
					}
				}						
				sTemp = br.readLine();
				if (sTemp == null)
					return retval;
			}

			//since here with break statement closes the data properly
            if (InpBR==null)
				KB.closeDataSource(s);
			else
				br.close();
		}
		catch (IOException e)
		{
			// An IO error returns 0 even if some values were already assigned.
			ShowTrace("ERROR:  Error reading data file ", true);
			return 0;
		}
		
		return retval;

	}//end ReadData


	/** Implements SaveReport runtime command.  When not standalone this POSTs the following
	 * to the CGI or servlet path specified:
	 * 		op=SAVE & subfolder=... & ext=... & code1=... & IP=... & url=... & time=... & report=...
	 * The returned id is put into the named variable as code1=...&code2=...
	 * When standalone, the collection is written to a file in the temp directory and the
	 * named variable is set to the path of that file.***/
	public void DoSaveReportCmd(String rptCmd) {
		Variable CollVar = null;
		URL fileURL = null;
		URLConnection PostCon = null;
		Long code1 = new Long(0);
		boolean doServlet = false;
		String tempFile = "";
		String folderName = "";
		String typeStr = "";
		String s = rptCmd.substring(10).trim();  // Char after SaveReport
		int x = s.indexOf("]");
		String s2 = s.substring(1, x);    // Variable name holding data to save
		Variable retVar = KB.FindVar(s2, false, true);
		if (retVar == null) {
			ShowTrace("ERROR: Illegal variable name in SaveReport command: " + s2);
			return;
		}
		s = s.substring(x + 1).trim();
		if (s.charAt(0) == '[') {   // Next string in this case is the collection variable name
			x = s.indexOf("]");
			if (x > 0) {
				s2 = s.substring(1, x); // Read variable name
				CollVar = KB.FindVar(s2, false, true);
				if (CollVar == null) {
					ShowTrace("ERROR: Illegal Collection variable name in SaveReport command: " + s2);
					return;
				}
				s = s.substring(x + 1).trim(); // clip variable name
			}
			
			String CGIpath = "";
			s = s.trim();
			x = s.indexOf("CGI=");  // Look for CGI= to get to the url
			if (x > -1) {   // CGI= was found
				doServlet = false;
				CGIpath = s.substring(x + 5, s.length() - 1).trim();
			} else {
				x = s.indexOf("SERVLET=");  // Try SERVLET=
				if (x > -1) {
					doServlet = true;
					CGIpath = s.substring(x + 9, s.length() - 1).trim();
				}
			}

			if (!isStandalone && (CGIpath.length() == 0)) {
				ShowTrace("ERROR: Syntax error in SaveReport command: No CGI or SERVLET path");
				return;
			}			
			// Standalone: write the report to a local temp file
			if (isStandalone) {
				randNum = (randNum % 100000) + ((int) (Math.random() * 1000));
				code1 = new Long(randNum);
				
				// Read TYPE=
				s2 = "";
				typeStr = "";
				x = s.indexOf("TYPE=");  // Check for TYPE=
				if (x > -1) {
					s2 = s.substring(x + 5).trim();
					if (s2.charAt(0) == '"') { // if quoted string, drop quote
						x = s2.indexOf('"', 2);
						if (x > 0) {
							s2 = s2.substring(1, x);
						}
					}
					typeStr = s2;
				}

				// Read SUBFOLDER=
				s2 = "";
				folderName = "";
				x = s.indexOf("SUBFOLDER=");  // Check for SUBFOLDER=
				if (x > -1) {
					s2 = s.substring(x + 10).trim();
					if (s2.charAt(0) == '"') { // if quoted string, drop quote
						x = s2.indexOf('"', 2);
						if (x > 0) {
							s2 = s2.substring(1, x);
						}
					}
					folderName = s2;
				}

				// Save collection to temp path as GarvezoRpt + code1 + extension
				int startPt = 0;
				// Check if the first value in the collection
				// indicates the content-type of the html
				if (typeStr != "") {
					fileExtension = "."+typeStr;
				} else {
					fileExtension = ".txt";
				}
				if (CollVar.getRunCOLnumInList() > 0) {
					try {
						if (CollVar.getRunCOLValueCol()[0].substring(0,13).equalsIgnoreCase("Content-type:")) {
							// set the file type of the temp file from the content type
							if (CollVar.getRunCOLValueCol()[0].toUpperCase().indexOf("TEXT/HTML") > 0)
								fileExtension = ".html";
							else if (CollVar.getRunCOLValueCol()[0].toUpperCase().indexOf("TEXT/PLAIN") > 0)
								fileExtension = ".txt";
							else if (CollVar.getRunCOLValueCol()[0].toUpperCase().indexOf("APPLICATION/RTF") > 0)
								fileExtension = ".rtf";
							else if (CollVar.getRunCOLValueCol()[0].toUpperCase().indexOf("APPLICATION/PDF") > 0)
								fileExtension = ".pdf";
							startPt = 1;
						}
					} catch (Exception e) {
						// Just continue - probably didn't have 13 characters for the Content-type
					}					
					// after a Content-type line, skip lines up to and including the first blank line
					for (int i = startPt; i < CollVar.getRunCOLnumInList() && startPt > 0; i++) {
						if (CollVar.getRunCOLValueCol()[i].trim().length() == 0) {
							startPt++;
							break;
						}
						startPt++;
					}
					// Without a blank line only the Content-type line is dropped
					if (startPt == CollVar.getRunCOLnumInList() && CollVar.getRunCOLValueCol()[startPt - 1].trim().length() > 0)
						startPt = 1;
				}
				if (typeStr.compareToIgnoreCase("html") == 0 && startPt > 0)
					startPt = 1;
				
				if (typeStr != "") {
					fileExtension = "."+typeStr;
				}
				
				if (folderName != "") {
					tempFile = SATempDir + folderName + "\\" + "GarvezoRpt" + code1.toString() +
					fileExtension;
				} else {
					tempFile = SATempDir + "GarvezoRpt" + code1.toString() +
					fileExtension;
				}
				retVar.AssignVal(tempFile, 7, false);
				
				// Now need to write or append to tempFile
				s2 = "";
				if (CollVar.getRunCOLnumInList() > startPt) {
					s = "WRITE_NEW " + tempFile + ", " + CollVar.getRunCOLValueCol()[startPt];
					s = ParseStr(s, false, 2, true);
					WriteVar(s, true);
					for (int i = startPt + 1; i < CollVar.getRunCOLnumInList(); i++) {
						s = "WRITE " + tempFile + ", " + CollVar.getRunCOLValueCol()[i];
						s = ParseStr(s, false, 2, true);
						WriteVar(s, true);
					}
				} else {
					s = "WRITE_NEW " + tempFile + ",   ";
					WriteVar(s, true);
				}
				return;
			}
			
			// SET UP THE CGI CALL STRING AND SEND IT OUT
			try {
		        if (!doServlet)
		        	if (UsePERL || (CGIpath.indexOf("GarvezoReport.pl") > -1))
		        		fileURL = new URL(CGIpath);      // Make url for the perl version
		        	else
		        		fileURL = new URL(CGIpath + SaveReportName);      // Make url for the exe
		        else 
		        	fileURL = new URL(CGIpath);  // Make url for servlet 
		    } catch (MalformedURLException e) {
		        if (!doServlet)
		        	ShowTrace("ERROR:  Invalid URL for SaveReport: " + CGIpath + SaveReportName + " : " + e.toString());
		        else 
		        	ShowTrace("ERROR:  Invalid URL for SaveReport: " + CGIpath + " : " + e.toString());
		        return;
		    }

			try {
				// Write out the data to the CGI as a POST
				PostCon = fileURL.openConnection();
				PostCon.setUseCaches(false);
				PostCon.setDoOutput(true);
				PostCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
			    OutputStreamWriter PostOut = new OutputStreamWriter(PostCon.getOutputStream());
			    // Start with the op=SAVE& so we can just add to it
				String fullstr = "op=SAVE&";
				
				// Read TYPE=
				s2 = "";
				x = s.indexOf("TYPE=");  // Check for TYPE=
				if (x > -1) {
					s2 = s.substring(x + 5).trim();  
					s = s.substring(0, x).trim();  // Source before TYPE=
					if (s2.charAt(0) == '"') { // if quoted string, drop quote
						x = s2.indexOf('"', 2);
						if (x > 0) {
							s2 = s2.substring(1, x);
						}
					}
					typeStr = "ext=" + s2 + "&";
				}
				
				// Read SUBFOLDER=
				s2 = "";
				x = s.indexOf("SUBFOLDER=");  // Check for SUBFOLDER=
				if (x > -1) {
					s2 = s.substring(x + 10).trim();
					if (s2.charAt(0) == '"') { // if quoted string, drop quote
						x = s2.indexOf('"', 2);
						if (x > 0) {
							s2 = s2.substring(1, x);
						}
					}
					folderName = "subfolder=" + s2 + "&";
				}
				
				fullstr = fullstr + folderName + typeStr;

				// Add the code
				code1 = new Long(randNum);
				fullstr = fullstr + "code1=" + code1.toString() + "&";
				
				// IP=
				s2 = "";
				x = s.indexOf("IP=");  // Check for IP=
				if (x > -1) {
					s2 = s.substring(x + 3).trim();
					x = s2.indexOf(' ');  // location of next space
					if (x > 0) {
						s2 = s2.substring(0, x);  // all chars to next space
					}
					fullstr = fullstr + "IP=" + s2 + "&";
				}
				
				// URL=
				s2 = "";
				x = s.indexOf("URL=");  // Check for URL=
				if (x > -1) {
					s2 = s.substring(x + 4).trim();
					if (s2.charAt(0) == '"') { // if quoted string, drop quote
						x = s2.indexOf('"', 2);
						if (x > 0) {
							s2 = s2.substring(1, x);
						}
					}					
					fullstr = fullstr + "url=" + s2 + "&";
				}
				
				// TIME=
				s2 = "";
				x = s.indexOf("TIME=");  // Check for TIME=
				if (x > -1) {
					s2 = s.substring(x + 5).trim();
					x = s2.indexOf(' ');  // location of next space
					if (x > 0) {
						s2 = s2.substring(0, x);  // all chars to next space
					}
					fullstr = fullstr + "time=" + s2 + "&";
				}
				
				// Now add in the data from the collection
				if (CollVar != null) {
					String tempstr = "";
					for (int i = 0; i < CollVar.getRunCOLnumInList(); i++) {
						s=ParseStr(CollVar.getRunCOLValueCol()[i] + "\n", false, 2, true);
						s=URLEncoder.encode(s, "UTF-8");
						tempstr += s;
					}
					fullstr = fullstr + "report=" + tempstr;
				}
				PostOut.write(fullstr);
				PostOut.flush();
				PostOut.close();
			} catch (Exception e) {
				ShowTrace("ERROR:  Error writing data for SaveReport: " + rptCmd + " : " + e.toString());
			}
			try {
				// Read the returned data (just an id)
				BufferedReader inp;
				if (ReadEncoding.equalsIgnoreCase(""))
					inp = new BufferedReader(new InputStreamReader(PostCon.getInputStream()));
				else
					inp = new BufferedReader(new InputStreamReader(PostCon.getInputStream(), ReadEncoding));
				
				s2 = "";
				s2 = inp.readLine();
				// if the content-type information got through
				if (s2.length() > 13 && s2.substring(0, 13).equalsIgnoreCase("Content-type:")) {
					// need one more read
					s2 = inp.readLine().trim();
					// drop lines until you get to a blank line, which precedes id
					while (s2.length() > 0)
						s2 = inp.readLine().trim();
					s2 = inp.readLine();
				}
				retVar.AssignVal("code1=" + code1.toString() + "&code2=" + s2, 7, true);
				inp.close();
			} catch (IOException e) {
				ShowTrace("ERROR:  Error reading ID from SaveReport: " + rptCmd + " : " + e.toString());
				System.out.print("ERROR:  Error reading ID from SaveReport: " + rptCmd + " : " + e.toString()
						+ " \n");
			}
		} else {
			ShowTrace("ERROR: Syntax error in SaveReport command ");
		}
	}
	
	/** Implements DisplayReport runtime command.  When standalone, the browser is started
	 * on the file named by the id variable.  Otherwise a URL is built from the CGI or servlet
	 * path, the optional subfolder and the id returned by SaveReport, and displayed.***/
	public void DoDisplayReportCmd(String rptCmd) {
		Variable IDVar = null;
		String CGICmd = "";
		boolean doServlet = false;
		String folderName = "";
		try {
			String s = rptCmd.substring(13).trim();
			int x = s.indexOf("]");
			String s2 = s.substring(1, x);
			IDVar = KB.FindVar(s2, false, true);
			if (IDVar == null) {
				ShowTrace("ERROR: Illegal variable name in DisplayReport command: " + s2);
				return;
			}
			s = s.substring(x + 1).trim();
			String s3 = IDVar.getRunCONTStringValue();
			String CGIPath = "";
			x = s.toUpperCase().indexOf("CGI=");
			if (x > -1) {
				doServlet = false;
				CGIPath = dropQuote(s.substring(x + 5, s.length() - 1).trim());
				s = s.substring(0, x).trim();
			} else {
				x = s.toUpperCase().indexOf("SERVLET=");
				if (x > -1) {
					doServlet = true;
					CGIPath = dropQuote(s.substring(x + 9, s.length() - 1).trim());
					s = s.substring(0, x).trim();
				}
			}
			if (!isStandalone && (CGIPath.length() == 0)) {
				ShowTrace("ERROR: Syntax error in DisplayReport command: No CGI or SERVLET path");
				return;
			}
			// Standalone: open the saved file in the browser
			if (isStandalone) {
				try {
					s = KB.getBrowserToUse() + " " + IDVar.getRunCONTStringValue();
					String[] browserWords = RunNode.commandWords(KB.getBrowserToUse());
					String[] cmdArray = Arrays.copyOf(browserWords, browserWords.length + 1);
					cmdArray[browserWords.length] = IDVar.getRunCONTStringValue();
					java.lang.Runtime.getRuntime().exec(cmdArray);
					Thread.sleep(5000);
				} catch (Exception e) {
					ShowTrace("ERROR: Error executing " + s);
					System.out.print("ERROR: Error executing " + s + " \n");
				}
				return;
			}
			// Optional subfolder=
			s2 = "";
			folderName = "/";
			x = s.indexOf("SUBFOLDER=");
			if (x > -1) {
				s2 = s.substring(x + 10).trim();
				// if quoted string, drop quote
				if (s2.charAt(0) == '"') {
					x = s2.indexOf('"', 2);
					if (x > 0) {
						s2 = s2.substring(1, x);
					}
				}
				// add directory separators
				folderName = "/" + s2 + "/";
				// Take out from s
				s = s.substring(0, s.indexOf("SUBFOLDER=")).trim();
			}
			if ((!UsePERL) & (rptCmd.indexOf("GarvezoReport.pl") == -1)) {
				if (!doServlet)
					CGICmd = CGIPath + GarvezoJName + "?op=DISPLAY&" + folderName+ IDVar.getRunCONTStringValue();
				else {
					CGICmd = CGIPath + folderName;  // http path to the reports
					// the variable value or name of the file
					s3 = IDVar.getRunCONTStringValue();
					// change the extension to PDF if needed
					if (CGIPath.toUpperCase().indexOf("EXSYSFOP") > 0) {
						x = s3.indexOf(".");
						if (x > 0) {
							s3 = s3.substring(0,x) + ".pdf";
						}
					}
					x = s3.indexOf("code2=");
					// id value has the form code1=...&code2=...
					if (altRptDisplayFormat) {
						CGICmd = CGICmd + "?DISP=" + s3.substring(6, x - 1) + "/" + s3.substring(x + 6);
						ShowTrace("Alt Display Report Format:  " + CGICmd);
					} else
						CGICmd = CGICmd + s3.substring(6, x - 1) + "/" + s3.substring(x + 6);
				}
			} else {
				CGICmd = CGIPath + "?op=DISPLAY&" + IDVar.getRunCONTStringValue();
				s = "";
			}
			// if there is anything left in s, it should be parameters
			if (s.length() > 0)
				CGICmd = CGICmd + ", " + s;
			//Execute the HTML command string
			ShowTrace("Attempting to display HTML page:  " + CGICmd);
			dispHTMLPage(CGICmd);
			return;
		} catch (Exception e) {
			ShowTrace("ERROR: Syntax error in DisplayReport command: " + rptCmd, true);
			System.out.print("ERROR: Syntax error in DisplayReport command: " + rptCmd);
		}
	}
	
	/** Implements DeleteReport runtime command.  When standalone, deletes the local file.
	 *  Otherwise sends the ID returned by SaveReport to the CGIPath specified for deletion
	 */
	public void DoDeleteReportCmd(String rptCmd) {
		Variable IDVar = null;
		String CGICmd = "";
		boolean doServlet = false;
		String folderName = "";
		try {
			String s = rptCmd.substring(13).trim();
			int x = s.indexOf("]");
			String s2 = s.substring(1, x);
			IDVar = KB.FindVar(s2, false, true);
			if (IDVar == null) {
				ShowTrace("ERROR: Illegal variable name in DeleteReport command: " + s2);
				return;
			}
			s = s.substring(x + 1).trim();
			if (isStandalone) {
				try {
					File f = new File(IDVar.getRunCONTStringValue());
					f.delete();
				} catch (Exception e) {
					ShowTrace("ERROR: Error executing " + s, true);
				}
				return;
			}
			// SUBFOLDER=
			s2 = "";
			x = s.indexOf("SUBFOLDER=");
			if (x > -1) {
				s2 = s.substring(x + 10).trim();
				if (s2.charAt(0) == '"') { // if quoted string, drop quote
					x = s2.indexOf('"', 2);
					if (x > 0) {
						s2 = s2.substring(1, x);
					}
				}
				folderName = "subfolder=" + s2 + "&";
			}
			
			String CGIPath = "";
			x = s.indexOf("CGI=");
			if (x > -1) {
				doServlet = false;
				CGIPath = s.substring(x + 5, s.length() - 1).trim();
			} else {
				x = s.indexOf("SERVLET=");
				if (x > -1) {
					doServlet = true;
					CGIPath = s.substring(x + 9, s.length() - 1).trim();
				}
			}
			if (CGIPath.length() == 0) {
				ShowTrace("ERROR: Syntax error in DeleteReport command: No CGI or SERVLET path");
				return;
			}
			if ((!UsePERL) & (rptCmd.indexOf("GarvezoReport.pl") == -1)) {
				if (!doServlet)
					CGICmd = "     " + CGIPath + GarvezoJName + "?deleteReport&" + folderName + IDVar.getRunCONTStringValue();
				else
					CGICmd = "     " + CGIPath + "?op=DELETE&" + folderName + IDVar.getRunCONTStringValue();
			} else {
				CGICmd = "     " + CGIPath + "?op=DELETE&" + folderName + IDVar.getRunCONTStringValue();
			}
			doCGIcmd(CGICmd, true);
			return;
		} catch (Exception e) {
			ShowTrace("ERROR: Syntax error in DeleteReport command: " + rptCmd, true);
		}
	}

	/** Executes CGI command and reads the returned data.
	 * @param cgiCmd - the CGI command
	 * @param writeReturnToTrace - not used here*/
	public void doCGIcmd(String cgiCmd, boolean writeReturnToTrace) {
		URL fileURL = null;
		boolean doPOST = false;
		String postStr = "";
		URLConnection PostCon = null;
		// Read the parameters, resolve all parameters before calling
		// the url
		String parStr = cgiCmd.substring(3).trim();  // Characters after CGI
		parStr = ParseStr(parStr, true, 2, true);
		parStr = ParseStr(parStr, true, 1, true) + "         "; // pad in case only one space on end
		ShowTrace("Calling " + parStr);
		// Check for POST parameter
		if (parStr.substring(0, 5).equalsIgnoreCase("POST ")) {
			doPOST = true;
			parStr = parStr.substring(5).trim();
			// POST data follows the ?
			int i = parStr.indexOf('?');
			if (i > -1) {
				postStr = parStr.substring(i + 1).trim();  // chars after ? to end of line
				parStr = parStr.substring(0, i);
			}
		}
		try {
			if (parStr.toUpperCase().startsWith("HTTP:"))  // Full URL
				fileURL = new URL(parStr);
			else
				fileURL = new URL(baseURL, parStr);  // Use relative to knowledge base
		} catch (MalformedURLException e) {
			ShowTrace("ERROR:  Invalid URL: " + parStr);
		}
		if (doPOST) {
			try {
				// Write out the data to the CGI as a POST
				PostCon = fileURL.openConnection();
				PostCon.setUseCaches(false);
				PostCon.setDoOutput(true);
				OutputStreamWriter PostOut = new OutputStreamWriter(PostCon.getOutputStream());
				PostOut.write(postStr);
				PostOut.write("\r\n");
				PostOut.flush();
				PostOut.close();
			} catch (Exception e) {
				ShowTrace("ERROR:  Error POSTing data: " + parStr + " : " + e.toString());
			}
		}
		// Now read the returned data
		try {
			BufferedReader inp;
			if (!doPOST)
				if (ReadEncoding.equalsIgnoreCase(""))
					inp = new BufferedReader(new InputStreamReader(fileURL.openStream()));
				else
					inp = new BufferedReader(new InputStreamReader(fileURL.openStream(), ReadEncoding));
			else
				// read the response of the POST connection
				if (ReadEncoding.equalsIgnoreCase(""))
					inp = new BufferedReader(new InputStreamReader(PostCon.getInputStream()));
				else
					inp = new BufferedReader(new InputStreamReader(PostCon.getInputStream(), ReadEncoding));
			// Read the data
			ReadData("", 1, inp, false);
			
		} catch (IOException e) {
			ShowTrace("ERROR: CGI call - data not returned: " + parStr + " :" + e.toString());
		}
	}


/*
 * The methods below handle submitting the data entered on an ask screen, the undo, restart and
 * special-action buttons, mouse handling for labels and image maps, the display of results, HTML
 * page launching, and the application of colour and font formats to panels and components.
 */

    void btnAskDataIn_actionPerformed(ActionEvent e, String assignData) {
      int curVar = -1; int count = 0;
      // Each excluded variable is stored as "n:" after a leading colon, e.g. ":3:12:", so
      // searching for ":3:" cannot hit 13 or 23. A variable may be added more than once, which
      // does not change the result.
      String DontUse = ":";
      // Listeners are removed before anything is assigned, so further presses or keys on this
      // button do not reach the handlers while the screen is torn down.
      btnAskDataIn.removeActionListener(OKActListener);
      btnAskDataIn.removeKeyListener(this);

      if (scrCbx.size() > 0) { // check to see if the # of boxes checked conforms to the NumberOfValues attribute of Var
        for (int i = 0; i < scrCbx.size(); i++) {
          Checkbox cbx = (Checkbox) scrCbx.elementAt(i);
          if (cbx.getState()) {
            String stemp = cbx.getName();
            int y = stemp.indexOf(":");
            if (y > 0) {
              Long newVar = new Long(stemp.substring(0,y));
              // The count restarts whenever the variable number changes, so the limit is only
              // enforced when a variable's checkboxes sit next to each other in scrCbx.
              if (newVar.intValue() != curVar) {
                curVar = newVar.intValue();
                count = 0;
              }
              count++;
              if ((KB.getVars()[curVar].getVType() == Variable.STATICLIST || KB.getVars()[curVar].getVType() == Variable.DYNAMICLIST)
                      && KB.getVars()[curVar].getNumberOfValues() != Variable.ANYNUMBER) {
                // A variable over its limit is rejected as a whole: none of its boxes are assigned
                // in the next pass, not just the extra ones.
                if ((KB.getVars()[curVar].getNumberOfValues() == Variable.ONLYONE && count > 1)
                      || (KB.getVars()[curVar].getNumberOfValues() == Variable.SPECIFICLIMIT && count > KB.getVars()[curVar].getMaxNumberOfValues())) {
                  DontUse = DontUse+curVar+":";
                }
              }
            }
          }
        }
      }

      if (scrCbx.size() > 0) {
        for (int i=0; i<scrCbx.size(); i++) {
          Checkbox cbx = (Checkbox) scrCbx.elementAt(i);
          if (cbx.getState()) {
            String stemp = cbx.getName();
            int y = stemp.indexOf(':');
            if (y > 0) {
              // search with both delimiters so one variable number does not match inside another
              String stest = ":"+stemp.substring(0,y+1);
              if (DontUse.indexOf(stest) == -1) {
                KB.AssignInputData(cbx.getName());
              }
            }
          }
        }
      }

      if (numList > 0) { // check to see if the # of boxes checked conforms to the NumberOfValues attribute of Var
        for (int i = 0; i < numList; i++) {
          if (scrList[i].getSelectedIndexes().length > 0) {
            String stemp = scrList[i].getName();
            // List names end in one delimiter character; dropping it leaves the variable number,
            // e.g. "7:" gives 7.
            Long newVar = new Long(stemp.substring(0,stemp.length()-1));
            curVar = newVar.intValue();
            count = scrList[i].getSelectedIndexes().length;
            if ((KB.getVars()[curVar].getVType() == Variable.STATICLIST || KB.getVars()[curVar].getVType() == Variable.DYNAMICLIST)
                    && KB.getVars()[curVar].getNumberOfValues() != Variable.ANYNUMBER) {
              if ((KB.getVars()[curVar].getNumberOfValues() == Variable.ONLYONE && count > 1)
                || (KB.getVars()[curVar].getNumberOfValues() == Variable.SPECIFICLIMIT && count > KB.getVars()[curVar].getMaxNumberOfValues())) {
                  DontUse = DontUse+curVar+":";
              }
            }
          }
        }
      }

      if (numList > 0) {
        for (int i = 0; i < numList; i++) {
          for (int j = 0; j < scrList[i].getSelectedIndexes().length; j++) {
            // Selections are passed as 1-based value numbers, e.g. list "7:" with index 0 selected
            // becomes "7:1".
            String s = scrList[i].getName()+(scrList[i].getSelectedIndexes()[j]+1);
            int y = s.indexOf(':');
            if (y > 0) {
              String stest = ":"+s.substring(0,y+1);
              if (DontUse.indexOf(stest) == -1) {
                KB.AssignInputData(s);
              }
            }
          }
        }
      }

      // Choices are always assigned and are not checked against a value limit.
      if (numChc > 0) {
        for (int i=0; i<numChc; i++) {
          String s = scrChc[i].getName()+(scrChc[i].getSelectedIndex()+1);
          KB.AssignInputData(s);
        }
      }

      if (scrTextField.size() > 0) {
        for (int i=0; i<scrTextField.size(); i++) {
          TextField tf = (TextField) scrTextField.elementAt(i);
          if (tf.getText().length() > 0) {
            String s = tf.getName()+tf.getText();
            KB.AssignInputData(s);
          }
          else {
            try {
              String s = tf.getName();
              int b = s.indexOf(':');
              if (b > 0) {
                int vNum = new Long(s.substring(0,b).trim()).intValue();
                Variable v = KB.getVars()[vNum];
                if (v.getVType() == Variable.CONTINUOUS && v.getCNType() == Variable.STRINGVAL) {
                  if (v.getCNStrMask().equals("*")) {
                    KB.AssignInputData(s);
                  }
                }
              }
            }
            catch (Exception E2) {
            }
          }
        }
      }

      if (numTextArea > 0) {
        for (int i=0; i<numTextArea; i++) {
          if (scrTextArea[i].getText().length() > 0) {
            String s = scrTextArea[i].getName()+scrTextArea[i].getText();
            KB.AssignInputData(s);
          }
        }
      }

      // Data passed by the caller, such as from an image map click, is assigned after all screen
      // controls.
      if (assignData.length() > 0) {
        KB.AssignInputData(assignData);
      }

      pnlAskAll.removeAll();
      pnlAskAll.invalidate();
      // Every button handler ends by clearing the ask panel and advancing displayMode, which moves
      // the run on to its next step.
      displayMode++;
    }

    void btnUndo_actionPerformed(ActionEvent e) {
      btnUndo.removeKeyListener(this);
      pnlAskAll.removeAll();
      pnlOKBtn.remove(btnUndo);
      pnlAskAll.invalidate();
      doUndo = true;
      displayMode++;
    }

    public void btnRestart_actionPerformed(ActionEvent e) {
      btnRestart.removeKeyListener(this);
      KB.initAskedData(); // re-initialize the Asked data
      pnlAskAll.removeAll();
      pnlOKBtn.removeAll();
      pnlAskAll.invalidate();
      KB.clearHow(); // remove all evidence previously entered
      UndoAtPt = 0;
      doUndo = true;
      // Restart also undoes any background change made during the run by going back to the
      // original default.
      KB.setSysDefaultBackground(KB.getOrigSysDefBackground());
      displayMode++;
    }

    public void btnSpecialAction_actionPerformed(ActionEvent e) {
      if (addSpecialAction && SpecialActionCmdBlock.length() > 0) {
        // Blocks are searched from index 1; the first block whose name matches ignoring case is
        // started under its own spelling.
        for (int i=1; i <= KB.getBlk().length - 1; i++) {
          Block b = KB.getBlk()[i];
          if (b.getName().equalsIgnoreCase(SpecialActionCmdBlock)) {
            XspecialCommandBlock = b.getName();
            runningSpecialCommand = true;
            pnlAskAll.removeAll();
            pnlOKBtn.removeAll();
            pnlAskAll.invalidate();
            UndoAtPt = 0;
            doUndo = true;
            KB.setSysDefaultBackground(KB.getOrigSysDefBackground());
            KB.setStartingCmdBlock(b.getName());
            displayMode++;
            return;
          }
        }
        // When no block matches, only a trace message is shown and displayMode is left unchanged,
        // so the screen stays as it is.
        ShowTrace("ERROR: Command Block "+SpecialActionCmdBlock+" NOT found");
      }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseOver(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
      JPGimage im = null;
      boolean found = false;
      String varName = "";
      String varVal = "";
      try
      {
        Object obj = e.getSource();
        String s = obj.getClass().getName();
        if (obj.getClass().getName().equalsIgnoreCase("java.awt.Label")) {
          Label l = (Label) obj;
          s = l.getName();
        }
        else if (obj instanceof TextArea || obj instanceof Panel) {
          s = ((Component) obj).getName();
        }
        else if (obj.getClass().getName().equalsIgnoreCase("Garvezo.JPGimage")) {
          im = (JPGimage) obj;
          s = im.GetLink();
          // An image without a link uses its name as the target only when it looks like an http,
          // file or relative "./" path.
          if (s == null) {
            String s2 = im.getName();
            if (s2.toUpperCase().startsWith("HTTP://")) {
              s = s2;
            }
            else if (s2.toUpperCase().startsWith("FILE://")) {
              s = s2;
            }
            else if (s2.startsWith("./")) {
              s = s2;
            }
          }
        }
        else return;

        String s2; // string to check for being a Garvezo Image map command
        if (im != null) {
            // The link is padded with spaces so the prefix test and substring(18) cannot run past
            // the end of a short link. Labels get a blank string so they never match an image map.
            s2 = s+"                                                ";
        }
        else {
            s2 = "                            ";
        }
        if (s2.toUpperCase().startsWith("GARVEZO IMAGE MAP:")) {
          // Skips the 17-character prefix plus the character after it, e.g. "GARVEZO IMAGE MAP: 12"
          // gives variable 12.
          s2 = s2.substring(18).trim();
          Long ll = new Long(s2);
          int varnum = ll.intValue();
          Variable v = KB.getVars()[varnum];
          // Hot spots are numbered from 1. Every spot containing the click is handled, so
          // overlapping spots each act.
          for (int i=1; i<=v.getHScount(); i++) {
            if (v.getHS()[i].getX1() <= e.getX() && v.getHS()[i].getX2() >= e.getX()) {
              if (v.getHS()[i].getY1() <= e.getY() && v.getHS()[i].getY2() >= e.getY()) {

                if (v.getHS()[i].getValueOrLink() == 0) { // then respond by asserting a value to the variable
                  s = v.getHS()[i].getLink();
                  // A value spot's link is "variable: value", split at the first colon.
                  int x = s.indexOf(":");
                  if (x > 0) {
                    varName = s.substring(0,x).trim();
                    varVal = s.substring(x+1).trim();
                  }

                  // relative position of the click inside the hot spot
                  Double xVal = new Double ( (double)(e.getX() - v.getHS()[i].getX1()) 
                                 / (double)(v.getHS()[i].getX2() - v.getHS()[i].getX1()) );
                  // Y is measured upward from the bottom edge Y2, so with Y1=20, Y2=120 a click at
                  // y=95 gives (95-120)/(20-120) = 0.25.
                  Double yVal = new Double ( (double)(e.getY() - v.getHS()[i].getY2()) 
                                /  (double)(v.getHS()[i].getY1() - v.getHS()[i].getY2()) );
                  Variable asgnVar = KB.FindVar(varName, false, true);
                  boolean checkXY = false;
                  if (asgnVar.getVType() == Variable.CONFIDENCE) checkXY=true;
                  if (asgnVar.getVType() == Variable.CONTINUOUS && asgnVar.getCNType() == Variable.NUMERICVAL) checkXY=true;
                  if (checkXY) {
                    // Every X or x in the value text, whatever its case, becomes the parenthesised
                    // fraction, e.g. "X*100" becomes "(0.25)*100", so the value can be an
                    // expression of the click position. Only confidence and numeric variables get
                    // this.
                    x = varVal.toUpperCase().indexOf('X');
                    while (x > -1) {
                      varVal = varVal.substring(0,x) + "(" + xVal.toString() + ")" + varVal.substring(x+1);
                      x = varVal.toUpperCase().indexOf('X');
                    }
                    int y = varVal.toUpperCase().indexOf('Y');
                    while (y > -1) {
                      varVal = varVal.substring(0,y) + "(" + yVal.toString() + ")" + varVal.substring(y+1);
                      y = varVal.toUpperCase().indexOf('Y');
                    }
                  }
                  KB.AssignVar(varName, varVal, true, false, 0); // Assert user response to variable
                  found = true;
                }
                else { // must be page link variable
                  if (isStandalone) dispHTMLPage(v.getHS()[i].getLink());
                  else if (!isLudanVersion)
                    new DispPage(getAppletContext(), v.getHS()[i].getLink(), this);
                }
              }
            }
          }
          // The screen is submitted only when a value was asserted; page links leave the current
          // screen in place.
          if (found) {
            btnAskDataIn_actionPerformed(null, "");
          }
          return;
        }
        else {
          if (!isStandalone) {
            if (!isLudanVersion)
              new DispPage(getAppletContext(), s.trim(), this);
          }
          else {
            dispHTMLPage(s);
          }
        }
      }
      catch(Exception E2) {
      }
    }

    public void mouseEntered(MouseEvent e) {
      Object obj = e.getSource();
      if (obj.getClass().getName().equalsIgnoreCase("java.awt.Label")) {
        Label l = (Label) obj;
        Color back = l.getBackground();
        Color fore = l.getForeground();
        // Entering and exiting both swap the colours, so each pair of events leaves the label as
        // it was.
        l.setForeground(back);
        l.setBackground(fore);
      }
      else return;
    }

    public void mouseExited(MouseEvent e) {
      Object obj = e.getSource();
      if (obj.getClass().getName().equalsIgnoreCase("java.awt.Label")) {
        Label l = (Label) obj;
        Color back = l.getBackground();
        Color fore = l.getForeground();
        l.setForeground(back);
        l.setBackground(fore);
      }
      else return;
    }

    public void DispResults(String s2) {
      String filename = "";

      ShowTrace("         ", true);
      String s = ParseStr(s2,false,2,true);
      if (s.substring(0,7).equalsIgnoreCase("DISPLAY")) {
        int x = s.indexOf('"');
        if (x > 0) {
          // The file name runs from the first quote to the end, with its first and last characters
          // dropped, e.g. DISPLAY "res.htm" gives res.htm.
          filename = s.substring(x).trim();
          filename = filename.substring(1,filename.length()-1).trim();
        }
        if (s.substring(0,12).equalsIgnoreCase("DISPLAY_HTML")) {
          dispHTMLPage(filename);
          // After an HTML page the display mode goes back to 0, not forward.
          displayMode = 0;
          return;
        }
        ShowScreen(3,filename,true,false,true);
        return;
      }
      else {
        // Result commands in the knowledge base take precedence over a TRACE command and the
        // default variable list.
        if (KB.getNumResultCmds() > 0) {
          ShowScreen(1,"",true,false,true);
        }
        else if (s.substring(0,6).equalsIgnoreCase("TRACE ")) {
          ShowScreen(2,
            "TEXT \"Trace\" FORMAT: SIZE=14 STYLE=BOLD"+
            "\tTEXT \"\""+
            "\tTEXT \""+s.substring(6).trim()+"\"",true,false,true);
        }
        else {
          ShowScreen(2,"VARIABLE",true,false,true);
        }
      }
      if (DoTrace) {
        ShowTrace("\nHow Variable Values Were Set: \n");
        // Entry 0 of the variable array is skipped.
        for (int i=1; i<KB.getVars().length; i++) {
          if (KB.getVars()[i].HasAValue(true)) { // (true)= show even if NOTTOASK
            ShowTrace("["+KB.getVars()[i].getName()+"]   :   "+KB.getVars()[i].GetStringValueOfVar(KB.getVars()[i].getName(),false,"",""));
            ShowTrace(KB.getVars()[i].HowValWasSet());
            ShowTrace("-------------------\n");
          }
        }
      }
    }

    public void dispHTMLPage(String s) {
      if (isLudanVersion) {
      }
      if (isStandalone) {
        if (ExtBrowserProgram.length() > 0) {
          try {
            String target;
            if (s.regionMatches(true,0,"http://",0,7) || s.regionMatches(true,0,"https://",0,8)) { // if not a local file
              target = s;
            }
            else {
              target = KBBase.trim()+dropQuote(s).trim();
            }
            // Text after the first comma is dropped, e.g. "page.htm,frame" opens page.htm.
            if (target.indexOf(",") > -1) {
              target = target.substring(0,target.indexOf(","));
            }
            target = target.trim();
            // The command is the browser program's words (a program path with spaces may be quoted),
            // plus the target as one last argument when there is one.
            Vector<String> cmd = new Vector<String>(Arrays.asList(RunNode.commandWords(ExtBrowserProgram)));
            if (target.length() > 0) {
              cmd.addElement(target);
            }
            java.lang.Runtime r = java.lang.Runtime.getRuntime();
            r.exec(cmd.toArray(new String[0]));
          }
          catch (Exception E2) {
            ShowTrace("ERROR: Error displaying URL "+s);
          }
        }
        else {
          ShowTrace("ERROR: When running as an Application, displaying HTML pages requires that a Browser be specified: "+s);
        }
        return;
      }

      s = ParseStr(s, false, 2, true);
      s = dropQuote(s);
      try {
        if (!isLudanVersion)
          new DispPage(getAppletContext(), s, this);
      }
      catch (Exception E2) {
          ShowTrace("ERROR: Not able to display URL: "+s+"  :"+E2);
      }
    }

    void btnAskResDone_actionPerformed(ActionEvent e) {
      pnlAskAll.removeAll();
      pnlAskAll.invalidate();
      displayMode++;
    }

    public AskedData[] GetAskedValues() {
      return AskedValues;
    }

    /**
     * Insertion sort by confidence value: type 1 sorts highest first, type 2 lowest first. Ties
     * keep their original order because the comparison is strict. Only the first num entries are
     * sorted, and num must be at least 1.
     */
    private void SortArray(Variable[] vars,int num,int type) {
      Variable[] tempV = new Variable[num];
      tempV[0] = vars[0];
      int numInSort = 1;
      for (int i=1; i<num; i++) {
        Variable wkgVar = vars[i];
        boolean found = false;
        for (int j=0; j<numInSort; j++) {
          if (type == 1 && wkgVar.CalcConfValue() > tempV[j].CalcConfValue() // if highest first
          || type == 2 && wkgVar.CalcConfValue() < tempV[j].CalcConfValue()) { // if lowest first
            for (int k=numInSort; k >= j+1; k--) { // scoot over rest of array
              tempV[k] = tempV[k-1];
            }
            tempV[j] = wkgVar;
            found = true;
            break;
          }
        }
        if (!found) {
          tempV[numInSort] = wkgVar;
        }
        numInSort++;
      }
      for (int i=0; i<num; i++) {
        vars[i] = tempV[i];
      }
    }

    /**
     * Formats are applied in layers, each overriding the one before: system default, knowledge
     * base default, system background, then fmt. The system background therefore replaces any
     * BCOLOR from the knowledge base default.
     */
    private void SetPanelBackgroundFull(Panel pnl, String fmt) {
      if (pnl == null) return;
      SetPanelBackground(pnl,KB.getSysDefaultFormat());
      SetPanelBackground(pnl,KB.getKBDefaultFormat());
      pnl.setBackground(KB.getSysDefaultBackground());
      if (fmt != null) {
        SetPanelBackground(pnl, fmt);
      }
    }

    private Color FindPanelColor(String srch,String fmt) {
      int x;

      if (fmt == null) return null;
      if (fmt.length() == 0) return null;
      // The last occurrence wins. srch must be upper case because it is matched against the
      // upper-cased format. The value ends at the first space.
      x = fmt.toUpperCase().lastIndexOf(srch);
      if (x > -1) {
        String vStr = fmt.substring(x + srch.length()).trim();
        x = vStr.indexOf(' ');
        if (x > -1) {
          vStr = vStr.substring(0,x).trim();
        }
        return MakeJavaColor(vStr);
      }
      return null;
    }
    private void SetPanelBackground(Panel pnl, String fmt) {
      int x;

      if (fmt == null) return;
      if (fmt.length() == 0) return;
      // Text containing "[[" is expanded first, so colours can come from variables.
      if (fmt.indexOf("[[") > -1) {
        fmt = ParseStr(fmt,false,2,true);
      }
      x = fmt.toUpperCase().lastIndexOf("BCOLOR=");
      if (x > -1) {
        String vStr = fmt.substring(x + 7).trim();
        x = vStr.indexOf(' ');
        if (x > -1) {
          vStr = vStr.substring(0,x).trim();
        }
        pnl.setBackground(MakeJavaColor(vStr));
      }
    }

    private void SetCompFormatFull(Component lbl, String fmt) {
      SetCompFormat(lbl, KB.getSysDefaultFormat());
      SetCompFormat(lbl, KB.getKBDefaultFormat());
      lbl.setBackground(KB.getSysDefaultBackground());
      SetCompFormat(lbl, fmt);
    }
    private void SetCompFormat(Component lbl, String fmt) {
      int x;
      Font f2 = null;

      if (fmt.length() == 0) return;
      if (fmt.indexOf("[[") > -1) {
        fmt = ParseStr(fmt,false,2,true);
      }
      // These screen flags are only ever cleared or set here, never put back, so a keyword affects
      // every later screen until something else resets it.
      x = fmt.toUpperCase().indexOf("NOBACK");
      if (x > -1) addBack = false;
      x = fmt.toUpperCase().indexOf("BUTTONSTORIGHT");
      if (x > -1) BtnOnRight = true;
      x = fmt.toUpperCase().indexOf("NORESTART");
      if (x > -1) addRestart = false;
      x = fmt.toUpperCase().indexOf("LASTSCREEN");
      if (x > -1) addOK = false;
      x = fmt.toUpperCase().lastIndexOf("NOCORVIDLINK");
      if (x > -1) addGarvezoLink = false;
      x = fmt.toUpperCase().lastIndexOf("BCOLOR=");
      if (x > -1) {
        String vStr = fmt.substring(x + 7).trim();
        x = vStr.indexOf(' ');
        if (x > -1) {
          vStr = vStr.substring(0,x).trim();
        }
        lbl.setBackground(MakeJavaColor(vStr));
      }
      x = fmt.toUpperCase().lastIndexOf("FCOLOR=");
      if (x > -1) {
        String vStr = fmt.substring(x + 7).trim();
        x = vStr.indexOf(' ');
        if (x > -1) {
          vStr = vStr.substring(0,x).trim();
        }
        lbl.setForeground(MakeJavaColor(vStr));
      }
      x = fmt.toUpperCase().lastIndexOf("SIZE=");
      if (x > -1) {
        String vStr = fmt.substring(x + 5).trim();
        x = vStr.indexOf(' ');
        if (x > -1) {
          vStr = vStr.substring(0,x).trim();
        }
        Long l = new Long(vStr);
        Font f = lbl.getFont();
        f2 = new Font(f.getName(), f.getStyle(), l.intValue());
        lbl.setFont(f2);
      }
      x = fmt.toUpperCase().lastIndexOf("STYLE=");
      if (x > -1) {
        // The value is padded so the fixed-length substrings cannot fail on a short value.
        String vStr = fmt.substring(x + 6).trim()+"                            ";
        Font f = lbl.getFont();
        // BOLD&ITALIC must be tested before BOLD because BOLD is its prefix.
        if (vStr.substring(0,11).toUpperCase().equalsIgnoreCase("BOLD&ITALIC")) {
          f2 = new Font(f.getName(), Font.ITALIC | Font.BOLD, f.getSize());
        }
        else if (vStr.substring(0,4).toUpperCase().equalsIgnoreCase("BOLD")) {
          f2 = new Font(f.getName(), Font.BOLD, f.getSize());
        }
        else if (vStr.substring(0,6).toUpperCase().equalsIgnoreCase("ITALIC")) {
          f2 = new Font(f.getName(), Font.ITALIC, f.getSize());
        }
        else if (vStr.substring(0,5).toUpperCase().equalsIgnoreCase("PLAIN")) {
          f2 = new Font(f.getName(), Font.PLAIN, f.getSize());
        }
        else {
          ShowTrace("ERROR: Invalid format command "+fmt);
        }
        lbl.setFont(f2);
      }
      // FONT= keeps the current style and size, so it can be combined with SIZE= and STYLE= in any
      // order.
      x = fmt.toUpperCase().lastIndexOf("FONT=");
      if (x > -1) {
        String vStr = fmt.substring(x + 5).trim();
        x = vStr.indexOf(' ');
        if (x > -1) {
          vStr = vStr.substring(0,x).trim();
        }
        Font f = lbl.getFont();
        f2 = new Font(vStr, f.getStyle(), f.getSize());
        lbl.setFont(f2);
      }
    }




    public Color MakeJavaColor(String cStr) {
        int r=0, g=0, b=0;
        String s = cStr;
        String tempS;
        Long l;
        int x;

        x = s.indexOf(',');
        if (x > -1) {
            tempS = s.substring(0, x);
            l = new Long(tempS);
            s=s.substring(x+1);
            r=l.intValue();
            x=s.indexOf(',');
            if (x > -1) {
                tempS = s.substring(0, x);
                l = new Long(tempS);
                s=s.substring(x+1);
                g=l.intValue();
                x=s.indexOf(',');
                l = new Long(s);
                b=l.intValue();
            }
        }
        return (new Color(r,g,b));
    }

    // These two routines are used to set the alignment of a new line. This is done
    // as an up-to-three step process: First apply any system defaults from the
    // command line. Second apply any knowledge base defaults. Third apply any
    // screen-specific defaults. Each format string may be in any order and may have
    // one or both of the possible commands.

    // returns the indent value of the last format applied
    private int SetLayoutFormatFull(FlowLayout fl, String fmt1, String fmt2) {
            int indent = SetLayoutFormat(fl, KB.getSysDefaultFormat());
            indent = SetLayoutFormat(fl, KB.getKBDefaultFormat());
            if (fmt1.length() > 0) indent = SetLayoutFormat(fl, fmt1);
            if (fmt2.length() > 0) indent = SetLayoutFormat(fl, fmt2);
            return indent;
    }
    // Note, this is called with the SYSTEM defaults, KB defaults, etc. But it
    // does NOT reset the layout. So you should always do a fl.setAlignment(FlowLayout.LEFT);
    // If you have your own setting requirements. 

    // returned value is a special indent value to be used if defined
    private int SetLayoutFormat(FlowLayout fl, String fmt) {
        int indent=0;


        if (fmt.length() == 0) {  return(0); }
        if (fmt.indexOf("[[") > -1) fmt = ParseStr(fmt, false, 2, true);

        int x = fmt.toUpperCase().lastIndexOf("POSITION=");
        if (x > -1) {
            String vStr = fmt.substring(x+9).trim();
            x=vStr.indexOf(' ');
            if (x > -1) vStr = vStr.substring(0,x).trim();
            vStr = vStr + "                            ";  // ensure we have space to check for substrings
            if (vStr.substring(0, 6).toUpperCase().equalsIgnoreCase("CENTER")) { fl.setAlignment(FlowLayout.CENTER); }
            else  if (vStr.substring(0, 4).toUpperCase().equalsIgnoreCase("LEFT")) { fl.setAlignment(FlowLayout.LEFT); }
            else if (vStr.substring(0, 5).toUpperCase().equalsIgnoreCase("RIGHT")) { fl.setAlignment(FlowLayout.RIGHT); }
            else { ShowTrace("ERROR: Invalid format command "+fmt); }
        }

        x = fmt.toUpperCase().lastIndexOf("INDENT=");
        if (x > -1) {
            String vStr = fmt.substring(x+7).trim();
            x=vStr.indexOf(' ');
            if (x > -1) vStr = vStr.substring(0,x).trim();
            Long l = new Long(vStr);
            indent=l.intValue();
        }
        else { indent = 0; }
        return indent;
    }

//
// WRITE command routine
//
//  Writes a single line in the format
//      filename, variable
//  The variable name should NOT have file output commands, it should be given
//  as for any normal GARVEZO writetoscreen message.  For example, [[[abc "xyz"]]].
//
//  If the command is called from a GARVEZO Applet, it will throw an exception
//  that will be caught here, and output the message
//  "ERROR: Can't execute WRITE command from browser."
//
//  Otherwise, an exception will cause a "error executing WRITE command" error.
//



    public void WriteVar(String cmdStr, boolean PassExact) {
        String s, outStr, fileName;
        boolean append=true;
        BufferedWriter outp = null;
        Variable v;

        fileName = cmdStr;
        try {
            // format:  name, varName   (_NEW overwrites the file instead of appending)
            s = cmdStr.substring(5);
            if (s.substring(0,4).equalsIgnoreCase("_NEW")) { append=false; s=s.substring(4).trim(); }
            else { append=true; }

            int x = s.indexOf(',');
            if (x == -1) { ShowTrace("ERROR: Invalid WRITE format: "+s); return; }
            fileName = s.substring(0, x).trim();


            String VarName = s.substring(x+1).trim();
            if (VarName.length() > 0) {
                if (VarName.trim().charAt(0) == '[' && !PassExact) {
                    v = KB.FindVar(VarName, true, true);
                    if (v == null) { return; }  // no warning here, you can't write something that isn't
                    outStr = v.GetStringValueOfVar(VarName, false, "", "");
                } else {
                    outStr = dropQuote(VarName);    // so we can pass a straight string to write
                }
            } else {
                outStr = "";
            }

            fileName = fileName.replace('"', ' ').trim();
            outp = new BufferedWriter(new FileWriter(fileName, append));

            x=0;

            if (outStr.length() > 0) {

                outp.write(outStr);
                outp.newLine();
            } else {
                outp.newLine();
            }


            outp.close();

        } catch (Exception e) {
            if (e.toString().indexOf("Security") >= 0) {
                ShowTrace("ERROR: Can't execute WRITE command from browser.");
            } else {
                ShowTrace("ERROR: Error executing WRITE command for file: " + fileName);
            }
            return;
        }
    }


    public void DoTITLECmd(String s) {
        String  servletFile="";
        int x = s.toUpperCase().indexOf("SERVLET=");
        if (x > -1) { servletFile = s.substring(x+8).trim(); s = s.substring(0,x); }


        if (EmulateServlet == true) {
            try {
                if (x == -1) {
                    ShowTrace("ERROR: Running in servlet mode, but no servlet screen specified in TITLE : " + s );
                    return;
                }

                if (buildHTMLForm(null, EmulateServletFile +".html",servletFile, false) == false) return;
                firstScr = false;
                RunNode rn = new RunNode(this); ;

                // to make new undo work --
                if (doUndo == false) {
                    inMetablock = false;
                    if (doUndo != inMetablock) { UndoAtPt++; KB.copyState(UndoSet[UndoAtPt % UndoMaxAlloc],true, true); }

                }
                rn.DoEXTERNCmd("EXTERN  \""+GarvezoBrowserProgram+"\" "+EmulateServletFile+".html EmulateServlet-"+EmulateServletFile+".dat !WAIT");

                // read back data file
                ReadData(EmulateServletFile+".dat",1, null, false);
                KB.closeDataSource(EmulateServletFile+".dat");
                displayMode=0;
                // end to make new undo work

                // update saved undo buffer with data
                if (doUndo==false) { UndoAtPt++; KB.copyState(UndoSet[UndoAtPt % UndoMaxAlloc],true, true);  }

            } catch (Exception e) {
                ShowTrace("ERROR: Error building or displaying TITLE screen - "+e.toString());
            }

        } else {
            displayMode=0;

            TitleScreen();    // screen only, no main screen action
            while (displayMode == 0 && StopExec == false) { try { ExecKBThread.sleep(10); } catch (InterruptedException e) {} }
            // wait till the system wakes up.
        }
        return;
    }



   // if running GARVEZO via an external program, this routine is called
   //  when the child comes back.

    public void GarvezoAcceptReturnData(String s) {
        s = s.trim();
        while (s.startsWith(" ") | s.startsWith("\n") | s.startsWith("\r") | s.startsWith("\t")) { s=s.substring(1); }

        //  we suppress the extra wording from the data returned from panels...

        if (s.indexOf("panel") == -1) {
            ShowTrace("External applet sending data back to GARVEZO");
            ShowTrace("External applet returned: " + s);
        }
        extReturnedData = s;
        waitingForExtData=false;
        return;
    }


    public void keyTyped(KeyEvent e)    { }



    // responds to the end-of-line key (return, or enter) while focus is on a button or input field
    // and calls the matching ActionEvent routine.


    public void keyReleased(KeyEvent e)    {
        char c = e.getKeyChar();

        if (c == '\n') {
            if (e.getSource() == btnAskDataIn) {
                btnAskDataIn_actionPerformed(null, "");
            } else {
                if (e.getSource() == btnUndo) {
                    btnUndo_actionPerformed(null);
                } else {
                    if (e.getSource() == btnRestart) {
                        btnRestart_actionPerformed(null);
                    } else if (e.getSource() == btnSpecialAction) {
                        btnSpecialAction_actionPerformed(null);
                    } else {

                        Component b = (Component) e.getSource();
                        btnAskDataIn_actionPerformed(null, b.getName());
                    }
                }
            }
        }
    }



    public void keyPressed(KeyEvent e)        { }


    // Reads the servlet template, builds the screen from it and writes
    // the result to the given HTML file. Returns false on error.

    public boolean buildHTMLForm(Variable v, String filename, String sourceFile, boolean fromAsk) {
        URLConnection   URLcnct = null;
        URL             fileURL;
        InputStreamReader inStrRead = null;
        InputStream ins = null;
        BufferedReader inp = null;
        String stemp="", tptData="";
        BufferedWriter outp = null;
        String sysCrLf="\n";
        int x;
        String tptToUse;



        varsAskedInScrn = "";
        if (v != null) {
            if (v.getServletTemplate().length() > 0) {
                tptToUse = v.getServletTemplate();
            } else {
                if (DefaultServletTemplate.length() > 0) {
                    tptToUse = DefaultServletTemplate;
                } else {
                    tptToUse = "GARVEZO_Question_Default.html";
                }
            }
        } else {
            tptToUse = sourceFile;
        }    // FROM or ASK
        try {
            if (tptToUse.substring(0,5).equalsIgnoreCase("HTTP:")) {
                fileURL = new URL(tptToUse);
            } else
            if (tptToUse.substring(0,5).equalsIgnoreCase("FILE:")) {
                fileURL = new URL(tptToUse);
            } else {
                if (tptToUse.trim().charAt(1) == ':') {
                    fileURL = new URL("FILE://"+tptToUse);
                } else {
                    fileURL = new URL(baseURL, tptToUse );
                }
            }

            URLcnct = fileURL.openConnection();
            URLcnct.setUseCaches(false);
            ins = URLcnct.getInputStream();

            if (ReadEncoding.equalsIgnoreCase("")) { inStrRead = new InputStreamReader(ins); }
            else  { inStrRead = new InputStreamReader(ins,ReadEncoding); }

            inp = new BufferedReader(inStrRead);
            stemp = inp.readLine().trim();
        } catch (Exception e) {
            ShowTrace("ERROR: Error reading template file "+tptToUse+"  :"+e.toString()); return false;
        }

        try {
            sysCrLf = System.getProperty("line.separator");
            tptData = stemp;        // accept the line as read
            // ends when readLine returns null and the exception is caught
            while(stemp != null) { stemp = inp.readLine().trim() + sysCrLf; if (stemp.length() > 0) tptData = tptData + stemp; }
        } catch(Exception e) { }

        try {
            if (inp != null) inp.close();
            if (inStrRead != null) inStrRead.close();
            if (ins != null) ins.close();

        } catch (Exception e) { ShowTrace("Error closing template file "+tptToUse+"  :"+e.toString());  }

        TmpltRetStr = ""; // re-init buffer


        // v could be null if we're an edit or an ASK part of a FROM/ASK group
        Build_servlet_scr(v, tptData, false, fromAsk, -1,-1,  " ");

        if (EmulateServlet == true) {
            String imageLink = fileURL.getProtocol()+"://"+fileURL.getFile();
            x=imageLink.lastIndexOf("/");
            if (x <= 0) x = imageLink.lastIndexOf("\\");
            if (x <= 0) x = imageLink.lastIndexOf(":");
            if (x > 0) imageLink = imageLink.substring(0, x + 1);
            TmpltRetStr = replace (TmpltRetStr, "GARVEZO_LINK_BASE", imageLink);
        }

        try {
            outp = new BufferedWriter(new FileWriter(filename,false));
            outp.write(TmpltRetStr);
            outp.newLine();
            outp.close();

            return true;
        } catch (Exception e) { ShowTrace("ERROR: Error writing temporary HTML file: "+filename); return false; }
    }


/*
 * The methods below build screens from HTML or JavaScript templates whose commands sit in
 * "<!-- ... -->" segments.
 */


	/**
	 * Drops a leading "<!-- ... -->" and returns the trimmed rest, so "<!-- X --> text" gives
	 * "text". Without "-->" the trimmed line is kept whole.
	 */
	private String dropComment(String SkipStr) {
	if (SkipStr.trim().startsWith("<!--")) {
	  int y = SkipStr.indexOf("-->");
	  if (y > 0) {
		if (y + 3 < SkipStr.length()) return SkipStr.substring(y+3).trim();
		return "";
	  }
	}
	return SkipStr.trim();
	}


	//----------------------------------------------------------------
	// handle_Garvezo_repeat
	//
	//  Adds the lines up to REPEAT_END for one value and returns the
	//  line before REPEAT_END
	//----------------------------------------------------------------
	private int handle_Garvezo_repeat(int startPt, String[] s, Variable v, int ValueNum, boolean fromAsk, String startingStr) {
	int VNum = 0, DefValue = 0;
	String DefValueString = "";
	int i = startPt + 1;

	if (v != null) {
	  v.getName(); VNum = v.FindVarNumber();
	  if (v.getDefaultValue().length() > 0) {
		if (v.getVType() != Variable.STATICLIST && v.getVType() != Variable.DYNAMICLIST) DefValueString = v.getDefaultValue();
		else if (v.FindValueNumArray(v.getDefaultValue()) != null) DefValue = v.FindValueNumArray(v.getDefaultValue())[0];
	  }
	}

	try {
	  i = startPt;
	  // Returns i-1, the line before REPEAT_END, so the caller reads REPEAT_END next. Without
	  // REPEAT_END it returns s.length; on an exception it returns the failing line.
	  while (true) {
		if (i >= s.length) return i;
		// the first line is passed in already read
		String tempStr = (i == startPt ? startingStr : s[i]);
		if (tempStr.substring(4).trim().toUpperCase().startsWith("REPEAT_END")) break;

		String unparsedTempStr = tempStr;
		tempStr = ReplaceVarParams(unparsedTempStr, v, ValueNum, fromAsk);

		if (tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_CMD")) {
		  int x = tempStr.toUpperCase().indexOf("GARVEZO_CMD");
		  int y = tempStr.indexOf("-->");
		  if (y > 0) {
			API_DoCmd(tempStr.substring(x+11, y).trim());
			tempStr = ReplaceVarParams(unparsedTempStr, v, ValueNum, fromAsk);
		  }
		}

		int n;
		if (tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF") &&
			(n = check_Garvezo_if(i, s, v, tempStr)) > i) i = n-1;
		else TmpltRetStr += tempStr;
		i++;
	  }
	}
	catch (Exception e) {
	  ShowTrace("ERROR:  Error handling GARVEZO_REPEAT for [" + v.getName() + "]", true);
	  return i;
	}
	return i-1;
	}


	//----------------------------------------------------------------
	// check_Garvezo_if
	//
	//  Returns the line to continue at: the GARVEZO_IF line itself if
	//  the test is true, otherwise the matching END_IF / IF_END line
	//----------------------------------------------------------------
	private int check_Garvezo_if(int stPt, String[] s, Variable wkgVar, String ParsedStr) {
	try {
	  for (int i = stPt; i < s.length; i++) {
		String tempStr = (i == stPt ? ParsedStr : s[i]);
		if (tempStr.length() > 5 && tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {
		  int x = tempStr.toUpperCase().indexOf("GARVEZO_IF");
		  int y = tempStr.indexOf("-->");
		  if (y < 0) {
			ShowTrace("ERROR: No closing --> found for GARVEZO_IF");
			return stPt + 1;
		  }
		  String testExpr = tempStr.substring(x+10, y).trim();

		  // such expressions are not evaluated here and count as true
		  boolean skipExpr = false;
		  if (testExpr.indexOf("[.") > -1) skipExpr = true;
		  if (testExpr.toUpperCase().indexOf("VARIABLE_VALUE_") > -1) skipExpr = true;
		  if (skipExpr) testExpr = "1>0";

		  // This test ignores case and matches a prefix, so "[NAMEX" also counts for a variable
		  // named NAME. Because it runs second, it overrides the forced-true case above.
		  if (wkgVar != null && testExpr.toUpperCase().indexOf("[" + wkgVar.getName().toUpperCase()) > -1) {
			ShowTrace("Warning: Recursive call.  [" + wkgVar.getName() + "] used in GARVEZO_IF to build screen for [" + wkgVar.getName() + "]");
			testExpr = "0>1";
		  }

		  Expr expr = new Expr(this);
		  expr.setStr(testExpr, null);
		  expr.Evaluate(true, false, true, false);
		  if (expr.isBValue()) return i;

		  // skip to the matching end, counting nested GARVEZO_IFs
		  int ifCount = 1;
		  for (int j = i+1; j < s.length; j++) {
			if (s[j].length() > 5) {
			  if (s[j].substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) ifCount++;
			  else if (s[j].substring(4).trim().toUpperCase().startsWith("END_IF") ||
					   s[j].substring(4).trim().toUpperCase().startsWith("IF_END")) {
				s[j].indexOf("-->");
				ifCount--;
			  }
			  if (ifCount == 0) return j;
			}
		  }
		}
	  }
	}
	catch (Exception e) {
	  ShowTrace("ERROR: Error handling GARVEZO_IF", true);
	}
	// Reached on an exception or when no GARVEZO_IF is found from stPt on.
	return s.length;
	}


   private void Build_servlet_scr(Variable v, String InpScr, boolean justAskPart, boolean fromAsk, int justOneAskStartPt, int justOneAskEndPt, String varsAsked) {
	boolean inCorrectAskPart = false;
	String vname;
	int vNum, VNum, z, y, x;
	String[] s;
	boolean found, varAlreadyFound = false;

	if (v == null) { vname = ""; VNum = 0; }
	else {
	  vname = v.getName(); VNum = v.FindVarNumber();
	  // A variable already built on this screen adds nothing. A null v builds with an empty name
	  // and skips this check.
	  if (varsAskedInScrn.indexOf("[" + vname + "]") > -1) return;
	  varsAskedInScrn += "  [" + vname + "]";
	}
	// Entries are space-separated, and the also-ask lookup needs a space on both sides of a name,
	// so a caller's string should end with a space.
	varsAsked += vname + " ";

	s = split(InpScr,"<!--");
	if (s[0].length() < 4) s[0] = s[0] + "    ";

	// -1 for both ends means the whole template; otherwise the range is inclusive.
	for (int i=(justOneAskStartPt == -1 ? 0 : justOneAskStartPt); i <= (justOneAskEndPt == -1 ? (s.length-1) : justOneAskEndPt); i++) {
	  // Each segment needs at least four characters, the length of "<!--", or the substring(4)
	  // tests throw here, outside any try. That is why a shorter first part is padded above, and
	  // why the blank placeholders below have four or more spaces.
	  String tempStr = s[i], unparsedTempStr = tempStr;
	  tempStr = ReplaceVarParams(tempStr, v, -1, fromAsk);

	  inCorrectAskPart = false;

	  if (!justAskPart && tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_CMD")) {
		int x1 = tempStr.toUpperCase().indexOf("GARVEZO_CMD");
		int y1 = tempStr.indexOf("-->");
		if (y1 > 0) {
		  API_DoCmd(tempStr.substring(x1+11, y1).trim());
		  // The raw line is replaced again after the command, so the replacements see anything the
		  // command changed.
		  tempStr = ReplaceVarParams(unparsedTempStr, v, -1, fromAsk);
		}
	  }

 
	  int k;

	  if (!justAskPart && tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {
		k = check_Garvezo_if(i, s, null, tempStr);
		if (k != i) { i = k-1; continue; }
	  }

	  // List values are numbered from 1 and collection items from 0; other types get one pass with
	  // -1. This runs even in ask-only mode.
	  if (tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_REPEAT")) {
		z = i+1;
		if (v != null) {
		  if (v.getVType() == Variable.STATICLIST ||
			  v.getVType() == Variable.DYNAMICLIST) {

			for (int n=1; n <= v.getSLDLNumValues(); n++)
			  z = handle_Garvezo_repeat(i, s, v, n, true, s[i]);
		  }
		  else if (v.getVType() == Variable.COLLECTION) {
			for (int n=0; n < v.getRunCOLnumInList(); n++)
			  z = handle_Garvezo_repeat(i, s, v, n, true, s[i]);
		  }
		  else  z = handle_Garvezo_repeat(i, s, v, -1, true, s[i]);
		}
		tempStr = "         "; i = z;
	  }

	  // Build ask part of screens if applicable

	  if (tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_ASK")) {
		x = s[i].toUpperCase().indexOf("GARVEZO_ASK");
		y = s[i].indexOf("-->");
		if (y == -1) { ShowTrace("ERROR: No closing --> found for GARVEZO_ASK "); break;}

		// Only the first matching GARVEZO_ASK is used; later ones are skipped to their ASK_END.
		// Type and StrLike matching need v to be non-null.
		found = false;

		if (varAlreadyFound) found = false;
		else {
		  String testStr = tempStr.substring(x+11, y).trim();
		  if (testStr.equalsIgnoreCase("VARIABLE")) found = true;
		  else if ((testStr.equalsIgnoreCase("STATIC_LIST") || testStr.equalsIgnoreCase("STATIC LIST")) && v.getVType() == Variable.STATICLIST) found = true;
		  else if ((testStr.equalsIgnoreCase("DYNAMIC_LIST") || testStr.equalsIgnoreCase("DYNAMIC LIST")) && v.getVType() == Variable.DYNAMICLIST) found = true;
		  else if (testStr.equalsIgnoreCase("CONTINUOUS") && v.getVType() == Variable.CONTINUOUS) found = true;
		  else if (testStr.equalsIgnoreCase("NUMERIC") && v.getVType() == Variable.CONTINUOUS && v.getCNType() == Variable.NUMERICVAL) found = true;
		  else if (testStr.equalsIgnoreCase("STRING") && v.getVType() == Variable.CONTINUOUS && v.getCNType() == Variable.STRINGVAL) found = true;
		  else if (testStr.equalsIgnoreCase("DATE") && v.getVType() == Variable.CONTINUOUS && v.getCNType() == Variable.DATEVAL) found = true;
		  else {
			StrLike likeTest = new StrLike();
			likeTest.setStr(testStr,"[" + v.getName() + "]");
			if (likeTest.isLike())
			  found = true;
		  }
		}

		if (!found) {
		  // Stops just before ASK_END so it is read next. Without ASK_END the block's lines are
		  // handled as ordinary lines.
		  tempStr = "      ";
		  for (int k1=i+1; k1 < s.length; k1++)
			if (s[k1].substring(4).trim().toUpperCase().startsWith("ASK_END")) { i = k1-1; break; }
		}
		else if (found)  {
		  inCorrectAskPart = true; varAlreadyFound = true;
		  // check_Garvezo_Ask appends the block itself and returns its ASK_END, so i lands just
		  // before it.
		  i = check_Garvezo_Ask(i, s, v, tempStr)-1; tempStr = "        ";
		  if (v.getNumAlsoAsk() > 0) {
			String tempScrnSoFar = TmpltRetStr;
			for (int n =1; n <= v.getNumAlsoAsk(); n++) {
			  // Also-ask names are read from index 1 to getNumAlsoAsk(). Each is built in ask-only
			  // mode into an emptied TmpltRetStr and then added to the saved screen so far.
			  Variable vAlso = KB.FindVar(v.getAlsoAsk()[n],true,true);
			  if (vAlso != null) {
				vAlso.checkVarExtSources();
				if (vAlso.getVType() == Variable.DYNAMICLIST && vAlso.getSLDLNumValues() == 0) vAlso.setDLValueList();
				// if run value has not been asked and the variable hasn't already been built in this loop
				if (!vAlso.isRunValAsked() && varsAsked.indexOf(" " + vAlso.getName() + " ") < 0) {
				  TmpltRetStr = "";
				  Build_servlet_scr(vAlso, InpScr, true, true, -1, -1, varsAsked);
				  tempScrnSoFar += TmpltRetStr;
				}
			  }
			}
			TmpltRetStr = tempScrnSoFar;
		  }
		}
	  }

	  if (!justAskPart && tempStr.substring(4).trim().toUpperCase().startsWith("FOR_EACH")) {
		int ForEachStart = i, ForEachEnd = -1;
		for (int k1=i+1; k1 < s.length; k1++)
		  if (s[k1].substring(4).trim().toUpperCase().startsWith("EACH_END")) { ForEachEnd = k1; break; }
		// This search is case-sensitive, unlike the keyword test above, so a lowercase keyword
		// leaves testStr empty.
		x = tempStr.indexOf("FOR_EACH");
		y = tempStr.indexOf("-->");
		String testStr = (x > 0 && y > 0 ? tempStr.substring(x+8,y).trim() : "");

		// while building one FOR_EACH pass the command line is only copied
		if (justOneAskStartPt != -1) {
		  if (justAskPart && !inCorrectAskPart) continue;
		  // Expanding here would restart the FOR_EACH on every pass and recurse without end, since
		  // each pass begins at the FOR_EACH line.
		  tempStr = dropComment(tempStr);
		  if (tempStr.length() > 0) TmpltRetStr += " " + tempStr;
		  continue;
		}

		if (testStr.equalsIgnoreCase("CONFIDENCE_DECENDING") ||
			testStr.equalsIgnoreCase("CONFIDENCE_ASCENDING")) {

		  int doSort, sortedNum = 0;
		  if (testStr.equalsIgnoreCase("CONFIDENCE_ASCENDING")) doSort = 2;
		  else doSort = 1;

		  // Variable slot 0 is skipped, and only confidence variables with a value are sorted.
		  // doSort is 1 for CONFIDENCE_DECENDING and 2 for CONFIDENCE_ASCENDING.
		  Variable[] vSort = new Variable[KB.getVars().length + 1];
		  for (int varNum = 1; varNum < KB.getVars().length; varNum++)
			if (KB.getVars()[varNum].getVType() == Variable.CONFIDENCE &&
				KB.getVars()[varNum].HasAValue(true))
				vSort[sortedNum++] = KB.getVars()[varNum];

		  if (sortedNum > 0) {
			SortArray(vSort, sortedNum, doSort);
			for (vNum=0; vNum < sortedNum; vNum++)
			  Build_servlet_scr(vSort[vNum], InpScr, justAskPart, fromAsk, ForEachStart, ForEachEnd-1, " ");
		  }
		}
		else for (vNum = 1; vNum < KB.getVars().length; vNum++)  {
		  Variable wkgVar = KB.getVars()[vNum];
		  found = false;
		  if (testStr.equalsIgnoreCase("VARIABLE")) found = true;
		  else if ((testStr.equalsIgnoreCase("STATIC_LIST") || testStr.equalsIgnoreCase("STATIC LIST") || testStr.equalsIgnoreCase("LIST")) && wkgVar.getVType() == Variable.STATICLIST) found = true;
		  else if ((testStr.equalsIgnoreCase("DYNAMIC_LIST") || testStr.equalsIgnoreCase("DYNAMIC LIST")) && wkgVar.getVType() == Variable.DYNAMICLIST) found = true;
		  else if (testStr.equalsIgnoreCase("CONTINUOUS") && wkgVar.getVType() == Variable.CONTINUOUS) found = true;
		  else if (testStr.equalsIgnoreCase("NUMERIC") && wkgVar.getVType() == Variable.CONTINUOUS && wkgVar.getCNType() == Variable.NUMERICVAL) found = true;
		  else if (testStr.equalsIgnoreCase("STRING") && wkgVar.getVType() == Variable.CONTINUOUS && wkgVar.getCNType() == Variable.STRINGVAL) found = true;
		  else if (testStr.equalsIgnoreCase("DATE") && wkgVar.getVType() == Variable.CONTINUOUS && wkgVar.getCNType() == Variable.DATEVAL) found = true;
		  else if (testStr.equalsIgnoreCase("COLLECTION") && wkgVar.getVType() == Variable.COLLECTION) found = true;
		  else if (testStr.equalsIgnoreCase("CONFIDENCE") && wkgVar.getVType() == Variable.CONFIDENCE) found = true;
		  else if (testStr.equalsIgnoreCase("INPUT") && wkgVar.isRunValAsked() && !wkgVar.isUseInitialize() && !wkgVar.isNeverAsk()) found = true;
		  else {
			StrLike likeTest = new StrLike();
			likeTest.setStr(testStr,"[" + wkgVar.getName() + "]");
			if (likeTest.isLike()) found = true;
		  }
		  // Only variables with a value get a pass, which runs from the FOR_EACH line to the line
		  // before EACH_END.
		  if (found && wkgVar.HasAValue(true)) Build_servlet_scr(wkgVar, InpScr, justAskPart, fromAsk, ForEachStart, ForEachEnd-1, " ");
		}
		// Without EACH_END the passes get an end of -2 and build nothing, and the rest of the
		// template is skipped. Otherwise EACH_END is the next line read.
		if (ForEachEnd  == -1) i = s.length;
		else i = ForEachEnd-1;
		tempStr = "        ";
	  }

	  tempStr = ParseStr(tempStr, false, 2, true);

	  // In ask-only mode ordinary lines are dropped. The ask block and any GARVEZO_REPEAT output
	  // were already appended to TmpltRetStr directly.
	  if (!justAskPart || (justAskPart && inCorrectAskPart)) {
		tempStr = dropComment(tempStr);
		if (tempStr.length() > 0) TmpltRetStr += " " + tempStr;
	  }
	}

	// disable UNDO when no undo point is set
	if (UndoAtPt <= 0) TmpltRetStr = replace(TmpltRetStr, "\"~UNDO\"", "\"~UNDO\" disabled ");
	// don't allow restart if the first screen anyway
	if (firstScr) TmpltRetStr = replace(TmpltRetStr, "\"~RESTART\"", "\"~RESTART\" disabled ");
  }


	//----------------------------------------------------------------
	// check_Garvezo_Ask
	//
	// s is the html or javascript file that is getting checked
	//    for GARVEZO_ASK and other Garvezo specific commands
	//
	// startPt is the current script line to analyze
	//
	// Returns the ASK_END line, or startPt + 1 on error
	//----------------------------------------------------------------
	private int check_Garvezo_Ask(int startPt, String[] s, Variable v, String startingStr) {
	// startingStr is the first line already parsed and is passed in to reduce processing
	String DefValueString = "";
	int VNum = 0, wkgValueNum = 1;

	if (v != null) {
	  v.getName(); VNum = v.FindVarNumber();
	  if (v.getDefaultValue().length() > 0 && v.getVType() == Variable.CONTINUOUS) DefValueString = v.getDefaultValue();
	}

	try {
	  for (int i = startPt; i < s.length; i++) {
		String tempStr = (i == startPt ? startingStr : s[i]);

		// The startPt line is this block's own GARVEZO_ASK.
		if (tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_ASK") && i != startPt) {
		  ShowTrace("ERROR: GARVEZO_ASK command found within another GARVEZO_ASK ");
		  return startPt + 1;
		}
		if (tempStr.substring(4).trim().toUpperCase().startsWith("ASK_END")) return i;

		if (tempStr.substring(4).trim().toUpperCase().startsWith("VALUE ")) {
		  int x = tempStr.toUpperCase().indexOf("VALUE ");
		  int y = tempStr.indexOf("-->");
		  try {
			if (y > 0) {
			  // Example: "<!-- VALUE 3 -->" sets wkgValueNum to 3 for later replacements. With
			  // only two values, the lines up to the next VALUE, ASK_END or GARVEZO_ASK are
			  // skipped. A number that doesn't parse keeps the previous value.
			  Long l = new Long(tempStr.substring(x+5, y).trim());
			  wkgValueNum = l.intValue();
			  // skip the block of a value the variable doesn't have
			  if (wkgValueNum > v.getSLDLNumValues()) {
				for (int k = i+1; k < s.length; k++) {
				  if (s[k].length() > 5) {
					String valTestStr = s[k].substring(4).trim().toUpperCase();
					if (valTestStr.startsWith("VALUE ") || valTestStr.startsWith("ASK_END") ||
						valTestStr.startsWith("GARVEZO_ASK")) { i = k-1; break; }
				  }
				}
				continue;
			  }
			}
		  }
		  catch (Exception e) {}
		}

		// Repeats once for each value from 1 to getSLDLNumValues().
		if (s[i].substring(4).trim().toUpperCase().startsWith("GARVEZO_REPEAT")) {
		  int z = i+1;
		  for (int n=1; n <= v.getSLDLNumValues(); n++)
			z = handle_Garvezo_repeat(i, s, v, n, true, tempStr);
		  tempStr = "         "; i = z;
		}

		String unparsedTempStr = tempStr;
		tempStr = ReplaceVarParams(tempStr, v, wkgValueNum, true);

		if (tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_CMD")) {
		  int x = tempStr.toUpperCase().indexOf("GARVEZO_CMD");
		  int y = tempStr.indexOf("-->");
		  if (y > 0) {
			API_DoCmd(tempStr.substring(x+11, y).trim());
			tempStr = ReplaceVarParams(unparsedTempStr, v, wkgValueNum, true);
		  }
		}

		if (tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {
		  int k = check_Garvezo_if(i, s, v, tempStr);
		  if (k != i) { i = k-1; continue; }
		}

		tempStr = dropComment(tempStr);
		if (tempStr.length() > 0) TmpltRetStr += " " + tempStr;
	  }
	}
	catch (Exception e) {
	  ShowTrace("ERROR: Error building HTML screen for [" + v.getName() + "]", true);
	}
	// Reached when ASK_END is missing or on an exception.
	return startPt + 1;
	}


    private String handleGarvezoIF(String inpStr, String wkgVarName) {
        // This method handles Garvezo_If logic, which allows things to be turned on
        // or off in the front end depending on a
        // "variable_value_xxxx" or "variable_value_text" being checked information or
        // any expression.
        try {
            String tempStr = ParseStr(inpStr, false, 2, true);

            String[] s = split(tempStr, "<!--");
            int i;
            for (i = 0; i < s.length; i++) {
                if (s[i].length() > 5) {
                    // Each part after the first begins with "<!--", so substring(4) is the comment
                    // body. x + 10 skips the ten letters of GARVEZO_IF.
                    if (s[i].substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {
                        int x = s[i].toUpperCase().indexOf("GARVEZO_IF");
                        int y = s[i].indexOf("-->");

                        if (y < 0) {
                            ShowTrace("ERROR: No closing --> found for GARVEZO_IF");
                            return inpStr;
                        }
                        String testExpr = s[i].substring(x + 10, y).trim();
                    
                        boolean skipExpr = false;

                        if (testExpr.indexOf("[.") > -1) {
                            skipExpr = true;
                        }
                        if (testExpr.toUpperCase().indexOf("VARIABLE_VALUE_") > -1) {
                            skipExpr = true;
                        }
                        if (skipExpr) { // unresolved references are treated as true
                            testExpr = "1>0";
                        } 
                        
                        if (wkgVarName.length() > 0) {
                            //ensure no recursion
                            if (testExpr.toUpperCase().indexOf("[" + wkgVarName.toUpperCase()) > -1) {
                                ShowTrace("Warning: Recursive call.  [" + wkgVarName + "] used in GARVEZO_IF to build screen for [" + wkgVarName + "]");
                                // Forcing false drops the whole guarded block for the variable
                                // whose screen is being built.
                                testExpr = "0>1";
                            }
                            
                        }

                        Expr expr = new Expr(this);
                        expr.setStr(testExpr, null);
                        expr.Evaluate(true, false, true,false);

                        if (expr.isBValue()) {
                            // A true test strips only the opening comment. The matching END_IF or
                            // IF_END comment stays in the output as a plain HTML comment.
                            s[i] = s[i].substring(y + 3);
                        } else {
                            // skip everything up to the matching END_IF / IF_END
                            s[i] = "";
                            // Nested GARVEZO_IF parts raise the count and END_IF or IF_END lower
                            // it, so only the matching close ends the skip. If none follows, every
                            // later part is blanked.
                            int ifCount = 1;
                            for (int j = i + 1; j < s.length; j++) {
                                if (s[j].length() > 5) {
                                    if (s[j].substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {
                                        ifCount++;
                                    } 
                                    else if (s[j].substring(4).trim().toUpperCase().startsWith("END_IF") || s[j].substring(4).trim().toUpperCase().startsWith("IF_END")) {
                                        int n2 = s[j].indexOf("-->");
                                        if (n2 > 0) {
                                            s[j] = s[j].substring(n2 + 3).trim();
                                        }
                                        ifCount--;
                                    } 

                                    if (ifCount <= 0) {
                                        // Setting i to the closing part makes the outer loop
                                        // resume after it. That part keeps only the text after its
                                        // "-->", so it is never re-read as a directive.
                                        i = j;
                                        break;
                                    } else {
                                        s[j] = "";
                                    }
                                } 
                                else if (ifCount > 0) {
                                    s[j] = "";
                                }
                            }
                        }
                    
                    }
                }
            }

            String retStr = "";
            for (i = 0; i < s.length; i++) {
                retStr += s[i];
            }

            return retStr;
        } catch (Exception e) {
            // On any error the input comes back unchanged.
            ShowTrace("ERROR: Error handling GARVEZO_IF");
            return inpStr;
        }
    }
    
    // case-insensitive split that keeps the separator at the start of each following part
    public String[] split(String inStr, String splitStr) {
        String[] s = null;
        int atPt = 0;
        int endPt = 0;
        int i = 1;

        // first count the number of occurrences
        atPt = inStr.toUpperCase().indexOf(splitStr.toUpperCase());
        if (atPt == -1) {
            s = new String[1];
            s[0] = inStr;
            return s;
        }

        // Counting resumes one past each match, as the load loop does, so the array size matches.
        // Example: "a<!--b<!--c" gives ["a", "<!--b", "<!--c"]. A leading separator gives an empty
        // first part.
        for (; atPt > -1; atPt = inStr.toUpperCase().indexOf(splitStr.toUpperCase(), atPt + 1)) {
            i++;
        }

        // create array of result
        s = new String[i];

        // now load the array
        i = 0;
        atPt = 0;
        endPt = inStr.toUpperCase().indexOf(splitStr.toUpperCase());
        s[i] = inStr.substring(atPt, endPt);

        while (endPt > -1) {
            i++;
            atPt = endPt;

            // get next item
            endPt = inStr.toUpperCase().indexOf(splitStr.toUpperCase(), atPt + 1);

            if (endPt > -1) {
                s[i] = inStr.substring(atPt, endPt);
            } 
                else {
                s[i] = inStr.substring(atPt);
            }

        }
        return s;
    }

    public void updateLabels() {
        if(MacFix) return;
        int i;
        for (i = 0; i < scrLabel.size(); i++) {
            // An entry of the wrong type is skipped so the rest still get invalidated.
            try {
                Label l = (Label) scrLabel.elementAt(i);
                l.invalidate();
            } 
                catch (Exception e) {
            } 
        }
        for (i = 0; i < scrPanel.size(); i++) {
            try {
                Panel p = (Panel) scrPanel.elementAt(i);
                p.invalidate();
            } 
                catch (Exception e2) {
            }
        }
    }

    /**
     * Case-insensitive, left-to-right, non-overlapping replacement; inserted text is never
     * rescanned. Example: replace("aXbx", "x", "-") gives "a-b-".
     */
    public String replace(String inStr, String findStr, String repStr) {
        int lenFind = findStr.length();
        repStr.length();

        String s = "";
        for (int i = 0; i < inStr.length(); i++) {
            if (inStr.length() >= i + lenFind) {
                if (inStr.substring(i, i + lenFind).equalsIgnoreCase(findStr)) {
                    s = s + repStr;
                    // Minus one because the loop's i++ finishes stepping past the match.
                    i = i + lenFind - 1;
                } 
                    else {
                    s = s + inStr.substring(i, i + 1);
                }
            } 
                else {
                s = s + inStr.substring(i, i + 1);
            }
        }

        return s;
    }

    /**
     * Fills a template for variable v and value ValueNum. On any exception the original inp comes
     * back with no substitution applied.
     */
    public String ReplaceVarParams(String inp, Variable v, int ValueNum, boolean fromAsk) {
    	
        String DefValueString = "";
        boolean setSelected = false;

        try {
            String tempStr = inp;

            if (garvezo_server_value.toUpperCase().startsWith("HTTP://")) {
                tempStr = replace(tempStr, "GARVEZO_SERVLET", garvezo_server_value + "?");
            } else {
                tempStr = replace(tempStr, "GARVEZO_SERVLET", "http://link ?");
            }

            if (!EmulateServlet) {
                tempStr = replace(tempStr, "GARVEZO_LINK_BASE", garvezo_link_base_value);
            }

            int x = tempStr.toUpperCase().indexOf("<FORM");
            // The test is > 0, so a <FORM at the very start of the text doesn't switch methods.
            // Only the three spacings shown are matched, in any case.
            if (x > 0) {
                tempStr = replace(tempStr, "METHOD=\"post\"", "METHOD=\"get\"");
                tempStr = replace(tempStr, "METHOD= \"post\"", "METHOD=\"get\"");
                tempStr = replace(tempStr, "METHOD = \"post\"", "METHOD=\"get\"");
            }

            if (v != null) {
                int VNum = v.FindVarNumber();
                if (v.getDefaultValue().length() > 0) {
                    if (v.getVType() == Variable.CONTINUOUS) {
                        DefValueString = v.getDefaultValue();
                    }
                }

                tempStr = replace(tempStr, "VARIABLE_NAME", v.getName());

                String extraText = "";

                if (tempStr.toUpperCase().indexOf("GARVEZO_REPLACE_") > 0) {
                    // GARVEZO_REPLACE_10 must be replaced before GARVEZO_REPLACE_1. replace matches
                    // any substring, so doing _1 first would turn "GARVEZO_REPLACE_10" into the
                    // first value followed by a stray "0".
                    tempStr = replace(tempStr, "GARVEZO_REPLACE_10", v.getSrvReplaceToUse(10));
                    tempStr = replace(tempStr, "GARVEZO_REPLACE_1", v.getSrvReplaceToUse(1));
                    tempStr = replace(tempStr, "GARVEZO_REPLACE_2", v.getSrvReplaceToUse(2));
                    tempStr = replace(tempStr, "GARVEZO_REPLACE_3", v.getSrvReplaceToUse(3));
                    tempStr = replace(tempStr, "GARVEZO_REPLACE_4", v.getSrvReplaceToUse(4));
                    tempStr = replace(tempStr, "GARVEZO_REPLACE_5", v.getSrvReplaceToUse(5));
                    tempStr = replace(tempStr, "GARVEZO_REPLACE_6", v.getSrvReplaceToUse(6));
                    tempStr = replace(tempStr, "GARVEZO_REPLACE_7", v.getSrvReplaceToUse(7));
                    tempStr = replace(tempStr, "GARVEZO_REPLACE_8", v.getSrvReplaceToUse(8));
                    tempStr = replace(tempStr, "GARVEZO_REPLACE_9", v.getSrvReplaceToUse(9));
                }
                
                if (v.getUseLink() == 0) {
                    tempStr = replace(tempStr, "VARIABLE_PROMPT", extraText + v.getPromptToUse());
                } else {
                    tempStr = replace(tempStr, "VARIABLE_PROMPT", extraText + "<A HREF=\"" + v.getHREFLink() + "\">" + v.getPromptToUse() + "</A>");
                }

                // Every "[." becomes "[name.", but only when the first one has a "]" within 25
                // characters. This runs after VARIABLE_PROMPT, so references in the prompt expand
                // too.
                int n = tempStr.indexOf("[.");
                if (n > 0) {
                    x = tempStr.indexOf("]", n);
                    if (x > 0 && x - n < 25) {
                        tempStr = replace(tempStr, "[.", "[" + v.getName() + ".");
                    }
                } 

                if (v.getVType() == Variable.STATICLIST || v.getVType() == Variable.DYNAMICLIST) {
                    // List values accept ValueNum from 0 up to and including getSLDLNumValues().
                    // The checked-state step below needs ValueNum > 0.
                    if (ValueNum != -1 && ValueNum <= v.getSLDLNumValues()) {
                        if (fromAsk) {
                            extraText = v.getSLValues()[ValueNum].getSrvAltValueText();
                        } 
                            else {
                            extraText = "";
                        }

                        // Alt text exists only when called from an ask. Without it,
                        // VALUE_EXTRA_TEXT stays in the template untouched.
                        if (extraText.length() > 0 && v.getSLValues()[ValueNum].getSrvUseAltTextInstead()) {
                            tempStr = replace(tempStr, "VARIABLE_VALUE_TEXT", extraText);
                        }
                            else {
                            tempStr = replace(tempStr, "VARIABLE_VALUE_TEXT", v.getValueTextToUse(ValueNum));
                        }
                        // value_extra_text shown if alt text specified and alt_text_instead not specified
                        if (extraText.length() > 0 && !v.getSLValues()[ValueNum].getSrvUseAltTextInstead()) {
                            tempStr = replace(tempStr, "VALUE_EXTRA_TEXT", extraText);
                        }

                        Long l = new Long(ValueNum);
                        tempStr = replace(tempStr, "VARIABLE_VALUE_NUM", l.toString());

                        if (v.getVType() == Variable.STATICLIST) {
                            tempStr = replace(tempStr, "VARIABLE_VALUE_SHORT", v.getSLValues()[ValueNum].getShortText());
                        } 

                    }
                } else if (v.getVType() == Variable.COLLECTION) {
                    // Collections need ValueNum strictly below getRunCOLnumInList().
                    if (ValueNum != -1 && ValueNum < v.getRunCOLnumInList()) {
                        tempStr = replace(tempStr, "VARIABLE_VALUE_TEXT", v.dropSort(v.getRunCOLValueCol()[ValueNum]));

                        Long l = new Long(ValueNum);
                        tempStr = replace(tempStr, "VARIABLE_VALUE_NUM", l.toString());
                        // The presence test is case-sensitive, unlike replace, so only an
                        // upper-case VARIABLE_VALUE_SORT is filled.
                        if(tempStr.indexOf("VARIABLE_VALUE_SORT")> -1) {
                            String sortData = v.getRunCOLValueCol()[ValueNum];
                            if(sortData.startsWith("#SORT=")) {
                                // Searching from 4 finds the first "#" after "#SORT=". Example:
                                // "#SORT=05#Apples" gives z = 8 and sortVal "05". Without a second
                                // "#" the placeholder is left.
                                int z = sortData.indexOf("#", 4);
                                if(z > 0) {
                                    String sortVal = sortData.substring(6, z);
                                    tempStr = replace(tempStr, "VARIABLE_VALUE_SORT", sortVal);                             
                                }
                            }                                
                        }
                    }

                }
                tempStr = ParseStr(tempStr, false, 2, true);

                //
                // Now check formatting
                ///////////////////////

                if (fromAsk) {
                    if (v.getVType() == Variable.STATICLIST || v.getVType() == Variable.DYNAMICLIST) {
                        // since there can be multiple values we need to check which one will/should be
                        // displayed and set it to CHECKED
                        if (ValueNum > 0 && ValueNum <= v.getSLDLNumValues()) {
                            setSelected = false;

                            v.getSLValues()[ValueNum].getShortText();
                            v.getDefaultValue();
                       
                            // Once the variable has been asked and current values are shown, the
                            // stored answer decides alone. The default is not consulted even when
                            // this value wasn't chosen.
                            if (DispCurrentValue && GetAskedValues()[VNum].getHasBeenAsked()) {
                                if (GetAskedValues()[VNum].getSLDLdata(ValueNum)) {
                                    setSelected = true;
                                }      
                            }
                                else if (v.getSLValues()[ValueNum].getShortText().equalsIgnoreCase(v.getDefaultValue())) {
                                setSelected = true;
                            }

                            x = tempStr.toUpperCase().indexOf("<INPUT");
                            int y;
                            if (x > 0) {
                                y = tempStr.indexOf(">", x + 5);
                            } 
                                else {
                                y = -1;
                            }
                            if (setSelected) {
                                n = tempStr.toUpperCase().indexOf("VALUE=");
                                // The test looks at the first VALUE= and the first <INPUT ...>
                                // tag, but replace then prefixes every VALUE= in the text.
                                if (n > x && n < y) {
                                    tempStr = replace(tempStr, "VALUE=", "checked selected VALUE=");
                                } 
                                    else {
                                    n = tempStr.toUpperCase().indexOf("VALUE =");
                                    if (n > x && n < y) {
                                        tempStr = replace(tempStr, "VALUE =", "checked selected VALUE =");
                                    }
                                }
                            }

                            // A single-answer variable gets radio buttons instead of checkboxes.
                            if (v.getNumberOfValues() == Variable.ONLYONE) {
                                tempStr = replace(tempStr, "\"checkbox\"", "\"radio\"");
                            }
                        }

                    } 
                        else if (v.getVType() == Variable.CONTINUOUS) {
                        x = tempStr.toUpperCase().indexOf("<INPUT");
                        int y;
                        if (x > 0) {
                            y = tempStr.indexOf(">", x + 5);
                        } 
                            else {
                            y = -1;
                        }
                        if (DefValueString.length() > 0) {
                            n = tempStr.toUpperCase().indexOf("NAME=");
                            if (n > x && n < y) {
                                tempStr = replace(tempStr, "NAME=", "VALUE=\"" + DefValueString + "\" NAME=");
                            } 
                                else {
                                n = tempStr.toUpperCase().indexOf("NAME =");
                                if (n > x && n < y) {
                                    tempStr = replace(tempStr, "NAME =", "VALUE=\"" + DefValueString + "\" NAME =");
                                }
                            }
                        }
                    } 
                }

            }

            return tempStr;
        } 
            catch (Exception e) {
        }

        return inp;
    }

    public void checkOtherAppletWait() {
    }

    /**
     * Looks up another applet on the page by name, passes appData through setName and calls its
     * init(). With wait set, it polls every 100 ms until waitingForExtData is cleared or StopExec
     * is set. An interrupt doesn't end the wait.
     */
    public void RunExtApp(String appName, String appData, boolean wait) {
        Applet externAppToCall = null;
        // Cleared first so a result from an earlier call is never read as this one's.
        extReturnedData = "";

        ShowTrace("Calling External Applet - " + appName);

        try {
            externAppToCall = GarvezoApp.getAppletContext().getApplet(appName);
        } catch (Exception e) {
            ShowTrace("ERROR: External Applet " + appName + " could not be found - " + e.getMessage());
            return;
        }

        if (externAppToCall == null) {
            ShowTrace("ERROR: External Applet " + appName + " could not be found ");
            return;
        }
        if (wait) {
            waitingForExtData = true;
            ShowTrace("Calling External applet:  Wait=true");
        }

        ShowTrace("Calling external applet " + appName + " : " + appData);

        try {
            externAppToCall.setName(appData);
            externAppToCall.init();
        } catch (Exception e) {
            ShowTrace("ERROR: Calling External Applet " + appName + " - " + e.getMessage());
            return;
        }

        int i = 0;
        if (wait) {
            while (waitingForExtData && !StopExec) {
                try {
                    Thread.sleep(100);
                    i++;
                } catch (InterruptedException e) {
                }

                // There is no timeout. Past 10000 polls, about 1000 seconds, every further poll
                // adds a trace line while waiting goes on.
                if (i > 10000) {
                    ShowTrace("Waiting for External Applet " + appName);
                }
            }
        }
    }

    public int traceGetNumVar() {
        return KB.getVars().length;
    }

    public String traceGetVarName(int i) {
        return KB.getVars()[i].getName();
    }

    /**
     * The newest node goes first. Example: adding "A" then "B" gives "B >>> A >>> ".
     */
    public void trace_AddToLBList(String s) {
        activeLBNode = s + " >>> " + activeLBNode;
    }

    public void trace_DropFirstFromLBList() {
        // Dropping once from that gives "A >>>", and a second drop gives "". A list starting with
        // " >>>", from an empty node name, is cleared whole.
        int i = activeLBNode.indexOf(" >>>");
        if (i > 0) {
            activeLBNode = activeLBNode.substring(i + 4).trim();
        } 
            else {
            activeLBNode = "";
        }
    }

    public boolean getAllowTrace() {
        return allowTrace;
    }

    /**
     * Returns the current value, or the HOW lines when doHOW is set. A value shows only if asked,
     * initialized, assigned or a non-empty collection. A failed read gives the text "null".
     */
    public String traceGetVarValue(String varName, boolean doHOW) {
        String retStr = "null";
        Variable v = KB.FindVar(varName,false,false);
        if (!doHOW) {
            try {
                if (v.isRunValAsked() || v.isUseInitialize() || v.isRunValueAssigned() ||  (v.getVType() == Variable.COLLECTION && v.getRunCOLnumInList() > 0)) {
                    retStr = v.GetStringValueOfVar(varName,false,"","");
                } else {
                    retStr = "No Value Assigned";
                }        
            } catch (Exception e) {
                retStr = "null";
            }
        }

        // Lists set-by-ToBe lines, then set-by-blocks lines, one per line; with neither, the
        // result is empty.
        if (doHOW){
            if(!allowHow) return "HOW property not enabled";
            retStr = "";

            if (v.runNumSetByToBe>0) {
                for(int i=0; i< v.runNumSetByToBe;i++) {
                    retStr += v.getRunValSetByToBe()[i] + "\n";
                }   
            }
            if (v.runNumSetByBlocks>0) {
                for(int i=0; i< v.runNumSetByBlocks;i++) {
                    retStr += v.getRunValSetByBlocks()[i] + "\n";
                }   
            }
        }

        return retStr;
    }
}
