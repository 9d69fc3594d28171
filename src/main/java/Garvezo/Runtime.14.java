package Garvezo;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Runtime extends Applet implements MouseListener, KeyListener, WindowListener {

    String ReadEncoding = "";           // user selected encoding (or "" for default)
    String GarvezoBrowserProgram = "GARVEZOBrowser.exe";
    boolean firstScr = true;     // true if we're waiting for the first Title

    // used to remember any variable names asked for in the current question screen, so when a REASK is done they can be ignored
    String  varsAskedInScrn = "";

    // used to store the HTML built from a template file

    String TmpltRetStr;


    boolean waitingForExtData = false;

    public String extReturnedData;
    boolean StopExec;

    // Special case - running as emulating a servlet
    boolean EmulateServlet = false;
    String EmulateServletFile = "";
    String DefaultServletTemplate = "";


    // UNDO buffer: saved copies of the KB state, used as a ring of UndoMaxAlloc entries
    KBFile [] UndoSet;
    int UndoAtPt = 0;
    int UndoMaxAlloc = -1;
    boolean doUndo = true;
    boolean inMetablock = false;

    URL baseURL;

    public KBFile KB;
    public int displayMode = 0;

    Button btnAskDataIn = new Button();
    Button btnUndo = new Button();
    Button btnRestart = new Button();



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
        boolean makeNew=true;
        BufferedWriter outp = null;
        Variable v;
        String b = "";
        boolean onToken = false;

        fileName = cmdStr;
        try {
            // format:  name, varName   (_NEW overwrites the file instead of appending)
            s = cmdStr.substring(5);
            if (s.substring(0,4).equalsIgnoreCase("_NEW")) { makeNew=false; s=s.substring(4).trim(); }
            else { makeNew=true; }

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
            outp = new BufferedWriter(new FileWriter(fileName, makeNew));

            x=0;    int y=0;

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
                ReadData(EmulateServletFile+".dat",1, null, true);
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


    public void keyTyped(KeyEvent e)    { int i=0; }



    // responds to the end-of-line key (return, or enter) while focus is on a button or input field
    // and calls the matching ActionEvent routine.


    public void keyReleased(KeyEvent e)    {
        char c = e.getKeyChar();

        if (c == 10) {
            if (e.getSource() == btnAskDataIn) {
                btnAskDataIn_actionPerformed(null, "");
            } else {
                if (e.getSource() == btnUndo) {
                    btnUndo_actionPerformed(null);
                } else {
                    if (e.getSource() == btnRestart) {
                        btnRestart_actionPerformed(null);
                    } else {

                        Component b = (Component) e.getSource();
                        btnAskDataIn_actionPerformed(null, b.getName());
                    }
                }
            }
        }
    }



    public void keyPressed(KeyEvent e)        { int i=0; }


    // Reads the servlet template, builds the screen from it and writes
    // the result to the given HTML file. Returns false on error.

    public boolean buildHTMLForm(Variable v, String filename, String sourceFile, boolean fromAsk) {
        URLConnection   URLcnct = null;
        URL             fileURL;
        InputStreamReader inStrRead = null;
        InputStream ins = null;
        BufferedReader inp = null;
        String stemp="", tptData="", tptProcessed = "";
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
            String imageLink = fileURL.getProtocol()+"://+"+fileURL.getFile();
            x=imageLink.lastIndexOf("/");
            if (x <= 0) x = imageLink.lastIndexOf("\\");
            if (x <= 0) x = imageLink.lastIndexOf(":");
            if (x > 0) imageLink = imageLink.substring(x);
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


}
