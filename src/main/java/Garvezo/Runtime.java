package Garvezo;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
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
   * An alignment of 0 is Label.LEFT. All three header labels start empty and left-aligned.
   */
  Label lblTitle = new Label("", 0);
  Label lblAuthor = new Label("", 0);
  Label lblOther = new Label("", 0);
  JPGimage titleImg;
  Panel panel1 = new Panel();
  /**
   * FlowLayout(0, ...) is left-aligned, and its horizontal gap is copied from PadWidth when this
   * field is initialised. PadWidth is still 0 at that point, and later changes to PadWidth do not
   * reach this layout.
   */
  FlowLayout flowLayout1 = new FlowLayout(0, PadWidth, 0);
  Button btnStart = new Button();
  GridLayout gridLayout1 = new GridLayout();
  GridLayout gridLayout2 = new GridLayout();
  ScrollPane scrlMain = new ScrollPane();
  Panel pnlAskAll = new Panel();
  VerticalFlowLayout vflAskAll = new VerticalFlowLayout(0, 0, 0, true, true);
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
  FlowLayout flOKBtn = new FlowLayout(0, PadWidth, 0);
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
}
