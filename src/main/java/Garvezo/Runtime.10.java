package Garvezo;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

public class Runtime extends Applet
	implements MouseListener, KeyListener, WindowListener
{
  String ThisJarVersionNumber = "Garvezo Ver. 6.0.0";

  AppletContext SysAC = null;

  boolean ValidationMode = false;

  public Custom cus;

  ExecKBThread runningKBThread = null;

  /* Variables to control the basic display of things */
  boolean initCalled = false;

  public int displayMode = 0;

  /** Variables to determine which buttons to draw at the bottom of the screen */
  boolean defaultAddBack = true;
  boolean defaultAddRestart = true;
  boolean addBack = true;
  boolean addRestart = true;
  boolean addGarvezoLink = true;
  boolean addOK = true;
  boolean addOKNotLast = true;

  /** Variables to determine when to display extra info */
  public boolean DoTrace = false;
  boolean traceToJavaConsole = false;
  boolean allowTrace = false;

  /** Trace messages held until the trace applet is up and running */
  String traceMsgBuffer = "";

  /** Variables used for the applet */
  String KBName = new String();
  String KBBase = new String();
  String KBResource = new String();
  int maxPartList = 200;
  String maxPartListStr = "";
  Long maxPartListLong;
  boolean RuleBookSystem = false;
  boolean allowTraceCmd = false;

  int appletWidth = 700;
  int useAppletWidth = -1;
  int screenWidth = 700;
  int PadWidth = 0;
  String TraceAppFlag = new String();

  String SATempDir = "C:/windows/temp/";
  String GarvezoBrowserProgram = "GARVEZOBrowser.exe";

  /* Servlet emulation when running standalone */
  boolean EmulateServlet = false;
  String EmulateServletFile = "";

  public Applet traceApp = null;
  public Applet GarvezoApp = null;

  public Applet externAppToCall = null;

  /** Default Button labels */
  String OKbtnLabel = "   OK   ";
  String BACKbtnLabel = " Back ";
  String RESTARTbtnLabel = " Restart ";

  /** Variables used for command line support */
  String[] cmdLineArgs;
  boolean MacFix = false;

  boolean CheckSizeOnRedraw = false;
  boolean isStandalone = false;

  /** Listeners registered by the running KB */
  MouseListener MouseEars;
  WindowListener wl;

  long randNum = 0L;

  /** Various UI components for the applet */
  BorderLayout borderLayout1 = new BorderLayout();
  Panel pnlMain = new Panel();
  BorderLayout borderLayout2 = new BorderLayout();
  TextArea txtTrace = new TextArea();
  Panel pnlTitleAuthor = new Panel();
  Label lblTitle = new Label("", Label.LEFT);
  Label lblAuthor = new Label("", Label.LEFT);
  Label lblOther = new Label("", Label.LEFT);
  Panel panel1 = new Panel();
  FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT, PadWidth, 0);
  Button btnStart = new Button();
  GridLayout gridLayout1 = new GridLayout();
  GridLayout gridLayout2 = new GridLayout();
  ScrollPane scrlMain = new ScrollPane();
  Panel pnlAskAll = new Panel();
  VerticalFlowLayout vflAskAll = new VerticalFlowLayout(FlowLayout.LEFT, 0, 0, true, true);

  /** Flags used to check if KB is still active. */
  boolean running = false;
  boolean StopExec;
  String origName = "";
  int UndoAtPt = 0;
  boolean doUndo = true;

  /** Variables for pausing the applet to do something else */
  public String extReturnedData;
  boolean waitingForExtData;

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
    DoTrace = false;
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
    vflAskAll = new VerticalFlowLayout(0, 5, 0, true, true);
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
            KBBase = getParameter("KBBASE", " ");
          } catch(Exception e) {
            KBBase = " ";
          }
          if(KBBase.length() == 0) {
            KBBase = getDocumentBase().toString();
          }
          String temp = KBBase;
          int j = temp.lastIndexOf("/");
          temp = temp.substring(0, j + 1);
          KBBase = (new URL(temp)).toString();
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
        if(appWdthStr == "0") {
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
        if(appWdthStr == "0")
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
    myStart();
  }

  boolean allowHow = false;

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
    	txtTrace.setFont(new Font("Dialog", 0, 10));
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
    String[][] pinfo;

    String[][] tmp = {
      {"KBNAME", "String", "Name of KB"},
      {"MAXBTN", "int", "Max Number of buttons"}
    };
    pinfo = tmp;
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
      boolean x = s.regionMatches(true, 0, "ERROR:", 0, 6);
      if(DoTrace) {
        txtTrace.append(s + "\n");
        boolean y = s.regionMatches(true, 0, "WARNING:", 0, 8);
        if(x || y)
          txtTrace.setForeground(Color.red);
      }

      if(x) {
        if(!isStandalone)
          showStatus(s);
        Label lbl = new Label("ERROR DETECTED - Check TRACE File");
        scrLabel.addElement(lbl);
        lbl.setVisible(false);
        pnlMain.add(lbl, BorderLayout.NORTH);
        lbl.setVisible(true);
        lbl.invalidate();
        scrlMain.validate();
        int count = 0;
        // This blocks the calling thread for up to 8 seconds, or until something else moves
        // displayMode off 2, and then removes the notice label.
        displayMode = 2;
        ShowScreen(2,
            "TEXT \"" + s
            + "  - CHECK TRACE \" FORMAT:  SIZE=14 STYLE=Bold FCOLOR=255,0,0 BCOLOR=255,255,255",
            false, false, false);

        // Show the error for up to 8 seconds
        while(displayMode == 2 && count < 8) {
          try {
            Thread.sleep(1000L);
            count++;
          } catch(InterruptedException e) {}
        }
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

  // ============================================
  // Finish setup of the command line
  // 1st arg  = Full path to directory with file
  // 2nd arg  = CVR filename
  // remaining = "TRACE" to enable tracing
  // ============================================
  boolean useUncompressedFile = false;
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
	applet.SATempDir = System.getProperty("java.io.tmpdir");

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
			applet.GarvezoBrowserProgram = args[argcount].substring(14).trim();
			args[argcount] = "";
		}

		// Should the window be displayed or not
		if (args[argcount].startsWith("NoDisplay")) noDisplay = true;

	      argcount++;
	}
    } catch(Exception e) {}

    applet.isStandalone = true;
    applet.DoTrace = true;

    Frame frame = new Frame();
    frame.setTitle("Applet Frame");
    frame.add(applet, BorderLayout.CENTER);
    // init runs with isStandalone set, so it skips all applet parameters, and its myStart starts a
    // thread while KBName is still empty; runningKBThread is cleared below so the final myStart
    // starts one with the command-line name.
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
		// instead.
		applet.cmdLineArgs = new String[args.length];
		for (int i = 2; i < args.length; i++)
			if (args[i].equalsIgnoreCase("HIDE_WINDOW"))
			    makeVisible = false;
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

	for(int i = 0; i < argcount; i++)
		if(args[i].toUpperCase().equalsIgnoreCase("TRACE"))
		    applet.DoTrace = true;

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
    int i = 1;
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
    String appWdthStr = "";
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

	/** Stuff used for the applet */
	public KBFile KB;

	// Base to find other files.
	URL baseURL;

	/** Vector to store data in labels */
	Vector scrLabel;

	/** Number of rows the controls take up */
	int numRows;

	/** Panels to put bottom stuff on */
	Panel pnlOKBtn = new Panel();
	Panel OKPanel = new Panel();
	Panel OptPanel = new Panel();
	FlowLayout flOKBtn = new FlowLayout(FlowLayout.LEFT, PadWidth, 0);

	// Buttons to use at the bottom of  the screen.
	Button btnAskDataIn = new Button();
	Button btnUndo = new Button();
	Button btnRestart = new Button();
	Button btnResDone = new Button();

	/** Panels for the bottom of the screen. */
	Panel UndoPanel = new Panel();
	Panel RestartPanel = new Panel();
	Panel SpecialActionPanel = new Panel();

	/** Other sub applet info */
	int otherAppCount = 0;

	/** Flag to pause on trace.  Used to check for trace statements that occur early in startup */
	int numTraceAttempts = 0;
}
