package Garvezo;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.Vector;

/**
 * Applet runtime that lays out the question screen with its OK, Back (undo), Restart and
 * special-action buttons. It also keeps copies of the KB state so a question can be undone.
 */
public class Runtime extends Applet implements MouseListener, KeyListener, WindowListener {

    // Applet window contents
    int useAppletWidth = -1;//may be fixed width by WIDTH= attribute in CVD if intended for HTA
    boolean MacFix = false; //Set to true if OS is Mac to adjust pad right for Java on Mac

    int screenWidth = 700;
    boolean reverseOKAndBack = false;
    int PadWidth = 0;//This may be set to a small number to avoid Mac problem - keep <5

    // ************************* Runtime Variables **************************
    // These make sure the applet can undo the last question and start over.
    KBFile[] UndoSet;
    /**
     * UndoAtPt counts the saves made so far, UndoMaxAlloc is the number of slots in UndoSet, and
     * UndoAvail is how many can still be undone.
     */
    int UndoAtPt = 0;
    int UndoMaxAlloc = -1;
    int UndoAvail = 0;

    boolean doUndo = true;//set to true if intermediate values are lost and UNDO not allowed
    // *********************** end Runtime Variables ************************

// *********************** Components and Listeners ************************
    // Declare variables for external components the applet uses.
    MouseListener MouseEars;
    public KBFile KB;//needed by subapplets for UNDO in particular
    public ActionListener OKActListener;
    public ActionListener UndoActListener;
    public ActionListener RestartActListener;
    public ActionListener SpecialActListener;

    // Setup options
    boolean allowNoCVDMsg = false;     //set to true for use in production (turns off branding locations)
    boolean addGarvezoLink = true;  //this should remain true unless alternate link do desired
    boolean addOK = true;
    boolean addOKNotLast = true;
    boolean addSpecialAction = false;
    String SpecialActionLabel = " Save ";

    Vector scrPanel;   //copy of Panel resources
    Vector scrLabel;    //label resources

    boolean btnInOneLine = false; //when true, OK, UNDO, RESTART, Special action on single line
    boolean AllBtnLeft = false;   //when true, all buttons and options are fixed on top left
    // Define user buttons for the applet window.
    Panel OKPanel = new Panel(); //jdk1.0 containers.
    Panel OptPanel = new Panel();
    Button btnAskDataIn = new Button();
    Button btnUndo = new Button();
    Button btnRestart = new Button();
    Button btnSpecialAction = new Button();
    Panel UndoPanel = new Panel();
    Panel RestartPanel = new Panel();
    Panel SpecialActionPanel = new Panel();

// ******************** End Components and Listeners **********************


    public String extReturnedData;
    //Returned as {<0 if OK|Y|SAVE>{,,<val>}...}


    private void setupOKpanel(Panel topPanel, String OKlabel, String BACKlabel,
            String RESTARTLabel, boolean useBack, boolean useRestart, boolean isAnAsk) {
        BorderLayout topBorderLayout = new BorderLayout(0, 0);
        FlowLayout OKBtnFlowLayout = new FlowLayout();
        FlowLayout UndoBtnFlowLayout = new FlowLayout();
        FlowLayout RestartBtnFlowLayout = new FlowLayout();
        FlowLayout SpecialActionBtnFlowLayout = new FlowLayout();
        // PadWidth is the horizontal gap between checkboxes.
        FlowLayout OptCheckFlowLayout = new FlowLayout(FlowLayout.LEFT, PadWidth, 0);
        GridLayout OptLineLayout = new GridLayout(3, 1, 0, 0);
        Font LabelFont = new Font("SansSerif", Font.PLAIN, 9);
        VerticalFlowLayout OptPanelVFL;
        if (MacFix) {
            OptPanelVFL = new VerticalFlowLayout(0, 0, 0, true, true);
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

        VerticalFlowLayout tmpVFSpecial;
        if (MacFix) {
            tmpVFSpecial = new VerticalFlowLayout(0, 0, 0, true, true);
        } else {
            tmpVFSpecial = new VerticalFlowLayout();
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
            boolean singleVar = false;
            int useLink = 0;
            String linkPage = "";

            Variable v = new Variable(this);
            boolean mayHaveProp = false;
            String propStr = "";
            JPGimage im = null;
            Panel wkgPanel = new Panel();
            Panel tempVarPanel;

            Panel tempPanelA = new Panel();
            Panel tempPanelB = new Panel();
            Panel tempPanelC = new Panel();
            Panel tempPanelD = new Panel();
            boolean PromptOnly = false;

            URL fileURL = null;
            String BetweenImage = "";
            try {
                String cmdFormat = ParseStr(Orig_cmdFormat, false, 2, true);
                BetweenImage = "";
                int mainWidth = useAppletWidth;
                // A vertical layout lets each call stack its line below the previous ones in
                // tempPanel.
                tempPanel.setLayout(new VerticalFlowLayout(0, 0, 0, true, true));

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
                    im.setName(s);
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
    }
