package Garvezo;

import java.applet.Applet;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.Vector;

public class Runtime extends java.applet.Applet implements MouseListener, KeyListener, WindowListener {
	
	/**
	 * Must be true for traceGetVarValue to return HOW lines.
	 */
	boolean allowHow = false;
	/**
	 * When true, updateLabels does nothing.
	 */
	boolean MacFix = false;

    /**
     * Setting this ends RunExtApp's wait loop.
     */
    boolean StopExec;

    /**
     * When true, GARVEZO_LINK_BASE is left unreplaced.
     */
    boolean EmulateServlet = false;
    String garvezo_server_value = "/GARVEZO/corvidsr";
    
    String garvezo_link_base_value = "";

    public KBFile KB;

    public Applet GarvezoApp = null;  //everything runs off the garvezo applet

    boolean allowTrace = false;

    /**
     * updateLabels expects Panel and Label objects here and skips anything else.
     */
    Vector scrPanel;
    Vector scrLabel;

    boolean DispCurrentValue = false;

    /**
     * RunExtApp keeps polling while this is true.
     */
    boolean waitingForExtData;
    public String extReturnedData;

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
                    // body. x + 9 skips the nine letters of GARVEZO_IF.
                    if (s[i].substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {
                        int x = s[i].toUpperCase().indexOf("GARVEZO_IF");
                        int y = s[i].indexOf("-->");

                        if (y < 0) {
                            ShowTrace("ERROR: No closing --> found for GARVEZO_IF");
                            return inpStr;
                        }
                        String testExpr = s[i].substring(x + 9, y).trim();
                    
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
                        if (setSelected) {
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
        boolean found = false;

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

    String activeLBNode = "";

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
