package Garvezo;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.Vector;

public class Runtime extends Applet implements MouseListener, KeyListener, WindowListener
{
    int useAppletWidth = -1;
    int screenWidth = 700;
    int PadWidth = 0;

    Component setFocusTo = null;

    boolean BtnOnRight = false;

    public KBFile KB;

    public ActionListener OKActListener;

    ScrollPane scrlMain = new ScrollPane();
    boolean addOKNotLast = true;
    Vector scrPanel;
    Vector scrLabel;
    Vector scrCbx;
    List[] scrList;
    int numList;
    Choice[] scrChc;
    int numChc;
    Vector scrTextField;
    TextArea[] scrTextArea;
    int numTextArea;
    int numRows;

    boolean DispCurrentValue = false;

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

        if (v == null)
        {
            ShowTrace("ERROR: Unknown variable in Ask Screen: " + varStr);
            return;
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
                            // FlowLayout alignment 0 is FlowLayout.LEFT.
                            tempOneLineFL = new FlowLayout(0, PadWidth, 0);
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

                        FlowLayout tempGridFL = new FlowLayout(0, 0, 0);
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

                // This runs after the loop, so a default value number above 0 replaces any
                // current-value selection made in the loop. Choice indexes are 0-based, so value 1
                // is index 0.
                if (DefValue > 0)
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

}
