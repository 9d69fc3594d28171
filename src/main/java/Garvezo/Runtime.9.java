package Garvezo;

import java.applet.Applet;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

public class Runtime extends Applet implements MouseListener, KeyListener, WindowListener 
{
  String      ReadEncoding = "";
  boolean     isStandalone = false;          // true if running as stand-alone, false if running as Applet
  int         useAppletWidth = -1;
  int         screenWidth = 700;
  AskedData[] AskedValues;
  MouseListener MouseEars = null;
  URL         baseURL;                       // base URL used to resolve relative file names
  public KBFile    KB;                       // the actual expert system knowledge base
  Vector      scrPanel;                      // vector collection of panels that my be viewed all together
  Vector      scrLabel;

  public void BuildScrVARPanel(String cmdType, String Orig_cmdLimit,
                     String Orig_cmdFormat, String Orig_cmdInstead, String Orig_cmdLink,
                     String cmdSort, String cmdProp, Panel tempPanel, boolean preparse)
  // Build a screen display related panel.  This function will find one or more
  // variables depending on the arguments passed to this function.
  {
    int         varNum;
    Variable    v = new Variable(this);
    boolean     singleVar = false;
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
                         0,0,0,true,true));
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
        SortArray(vSort,sortedNum,doSort);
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
              int l = cmdLimit.indexOf("DISPLAY");
              if ( l == 0)
                cmdLimit = cmdLimit.substring(7);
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
                boolean inVar = false;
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
                }
                catch(Exception e)
                {
                  ShowTrace("ERROR: Can't find or add image "+s);
                }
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
                  // A name starting with HTTP: is used as a full URL. A colon after the first
                  // character is read as a local drive path and given a file: prefix. Anything
                  // else is resolved against baseURL.
                  if (s.substring(0,5).equalsIgnoreCase("HTTP:"))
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
                            0,0,0,true,true);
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
                  }
                  catch(Exception e)
                  {
                    ShowTrace("ERROR: Can't find or add image "+v.getName());
                  }
                  if (useLink == 2)
                  {
                    im.SetLink(linkPage);
                    im.addMouseListener(MouseEars);
                  }
                  else if (useLink == 1 && v.getUseLink()>0)
                  {
                    im.setName(v.getHREFLink());
                    im.addMouseListener(MouseEars);
                  }
                  im.setVisible(false);
                  wkgPanel.add(im);
                  im.setVisible(true);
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
              s = v.GetVariableValue(cmdType+"."+propStr, false, false, false, false, "", "");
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
                          0,0,0,true,true);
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
}
