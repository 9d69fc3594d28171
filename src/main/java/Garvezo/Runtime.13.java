package Garvezo;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * This file shows one section of the Runtime class. The section handles
 * submitting the data entered on an ask screen, the undo, restart and
 * special-action buttons, mouse handling for labels and image maps, the
 * display of results, HTML page launching, and the application of
 * colour and font formats to panels and components.
 *
 * Members of the full class that this section uses but does not show:
 *   public void ShowScreen(int type, String name, boolean SetAddOK, boolean doingTitle, boolean preparse)
 *   public String ParseStr(String str, boolean doURLencode, int numBkt, boolean doResourceChk)
 *   public void ShowTrace(String s)
 *   public void ShowTrace(String s, boolean update)
 *   String dropQuote(String s)
 *   public Color MakeJavaColor(String cStr)
 */
public class Runtime extends Applet implements MouseListener, KeyListener, WindowListener
{
    boolean isStandalone = false;
    String KBBase=new String();
    boolean isLudanVersion = false;
    String ExtBrowserProgram="";
    boolean BtnOnRight = false; boolean addBack = true; boolean addRestart = true; boolean addGarvezoLink = true; boolean addOK = true; boolean addSpecialAction = false;
    String XspecialCommandBlock = "";
    boolean runningSpecialCommand = false;
    String SpecialActionCmdBlock = "Save";

    AskedData[] AskedValues;

    int UndoAtPt = 0; // indicates where we were at on the rules when user hit Undo
    boolean doUndo = true;

    public KBFile KB;

    public boolean DoTrace = false;
    public int displayMode = 0; // specifies if showing ask screen or results screen

    public ActionListener OKActListener;

    Panel pnlAskAll = new Panel();

    Vector scrCbx;
    List[] scrList; int numList;
    Choice[] scrChc; int numChc;
    Vector scrTextField;
    TextArea[] scrTextArea; int numTextArea;

    Panel pnlOKBtn = new Panel();
    Button btnAskDataIn = new Button();
    Button btnUndo = new Button();

    Button btnRestart = new Button();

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
            int y = stemp.indexOf(58);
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
      int i=1;

    }

    public void mouseReleased(MouseEvent e) {
      JPGimage im = null;
      String dataStr = "";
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
            // The name is padded with spaces so the prefix test and substring(18) cannot run past
            // the end of a short name. Labels get a blank string so they never match an image map.
            s2 = im.getName()+"                                                ";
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
                  if (!isLudanVersion)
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
      int xPanel = 0;
      Variable v = new Variable(this);
      String filename = "";
      String stemp = "";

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
          if (ExtBrowserProgram.charAt(0) != '"') {
            ExtBrowserProgram = '"'+ExtBrowserProgram+'"';
          }
          try {
            String target;
            if (s.startsWith("http://")) { // if not a local file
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
            StringTokenizer st = new StringTokenizer(ExtBrowserProgram);
            // The command is the browser program split on whitespace, plus the target as one last
            // argument when there is one.
            String[] cmd = new String[st.countTokens() + (target.length() > 0 ? 1 : 0)];
            int n = 0;
            while (st.hasMoreTokens()) {
              cmd[n++] = st.nextToken();
            }
            if (target.length() > 0) {
              cmd[n] = target;
            }
            java.lang.Runtime r = java.lang.Runtime.getRuntime();
            r.exec(cmd);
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
}
