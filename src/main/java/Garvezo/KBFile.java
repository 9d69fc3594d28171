/*
 * Loads a knowledge-base system from a URL or a local path, parses it into variables, blocks and
 * command lists, and holds the per-run state that the shared Runtime object drives. readKB must
 * run first: it reads the file in a fixed line order, writes many settings onto the Runtime, and
 * then builds the undo snapshots (fresh KBFile objects filled by copyState) and the table of asked
 * values. After that, RunCmdBlock finds a block by name and executes it, while AssignVar,
 * AssignInputData and FindVar look up or change variables. findDataSource, reopenBR and
 * closeDataSource keep a fixed table of up to 20 named readers for other input files. In vars and
 * blk, index 0 is not filled by the parser, and every loop over them starts at 1.
 */
package Garvezo;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.zip.ZipInputStream;

/**
 * Serves both as the live system loaded by readKB and as an undo snapshot, whose vars and blk
 * arrays are built only by copyState.
 */
public class KBFile implements Serializable	{
    /**
     * Every name slot starts as "", because lookups call equalsIgnoreCase on each entry and a null
     * would throw; "" also marks a slot as free. ShowTrace stays true until readKB reads the real
     * setting from the file.
     */
    public KBFile(Runtime CLR)  {
        assocCLRuntime = CLR;
        DataSourceName = new String[20];
        DataSourceBR = new BufferedReader[20];
        for (int i=0; i < 20; i++)  {
            DataSourceName[i] = "";            
        }
        ShowTrace = true;
    }

    void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException	{
        ois.defaultReadObject();
    }
    
    void writeObject(ObjectOutputStream oos) throws IOException	{
        oos.defaultWriteObject();
    }
    
    public Variable[] getVars()							{   return vars;                }
    public Block[] getBlk()								{   return blk;                 }
       
    /**
     * Closes the reader tracked under s (matched case-insensitively), frees its slot, and opens
     * the source again through findDataSource with errors reported, so the caller gets a reader
     * positioned at the start. findDataSource takes the lowest free slot, which may not be the one
     * just freed. Returns null when s is not tracked or when closing or reopening throws.
     */
    public BufferedReader reopenBR(String s)  {
        try  {
            for (int i=0; i < 20; i++)  {
                if (DataSourceName[i].equalsIgnoreCase(s))  {
                    DataSourceBR[i].close();
                    DataSourceName[i] = "";
                    return findDataSource(s, true);
                }
            }
            
            return null;
        }
        catch (Exception e)  {
            return null;
        }
    }
    
    /**
     * Returns the already open reader whose name matches s case-insensitively, so repeated calls
     * continue reading where the last call stopped. Otherwise claims the lowest empty slot, builds
     * a URL and opens it. Returns null when all 20 slots are in use or when opening fails; errors
     * are traced only when showError is true.
     */
    public BufferedReader findDataSource(String s, boolean showError)  {
        InputStreamReader ISR;
        BufferedReader BR;
        URL fileURL = null;
        int numToAssign = -1;
        int i;
        
        for (i=0; i < 20; i++)  {
            if (DataSourceName[i].equalsIgnoreCase(s))
                return DataSourceBR[i];
        }
        
        // The lowest index with an empty name wins. If no name is empty, numToAssign stays -1.
        for (i=0; i < 20; i++)  {
            if (DataSourceName[i].length() == 0)  {
                numToAssign = i;
                break;
            }
        }
        
        if (numToAssign == -1) {
            if (showError)
                assocCLRuntime.ShowTrace("ERROR:  Too many READ files open");
            
            return null;
        }
        
        // s must have at least five characters: a shorter name throws
        // StringIndexOutOfBoundsException, which the MalformedURLException handler does not catch.
        // Names starting with HTTP: or FILE: are used as they are. A drive-style path such as
        // C:\in.txt becomes FILE:/C:\in.txt. Any other name is resolved against the Runtime's
        // baseURL.
        try {
            if (s.substring(0,5).equalsIgnoreCase("HTTP:"))
                fileURL = new URL(s);
            else if (s.substring(0,5).equalsIgnoreCase("FILE:"))
                fileURL = new URL(s);
            else if (s.trim().charAt(1) == ':')
                fileURL = new URL("FILE:/" + s);
            else
                fileURL = new URL(assocCLRuntime.baseURL, s);
        }
        catch (MalformedURLException e)  {    
            // a null URL is reported when the stream is opened below
        }
        
        // If URL construction failed, fileURL is still null here, so openStream throws
        // NullPointerException; that lands in the handler below and is reported as a file that
        // could not be opened.
        try {
            fileURL.openStream();

            // An empty ReadEncoding uses the platform default charset; otherwise the named charset
            // is used, and an unknown name throws into the handler below.
            if (assocCLRuntime.ReadEncoding.equalsIgnoreCase(""))  {
                ISR = new InputStreamReader(fileURL.openStream());
            }
            else   {
                ISR = new InputStreamReader(fileURL.openStream(),assocCLRuntime.ReadEncoding);
            }

            BR = new BufferedReader(ISR);


            // With showError false, the reader is returned without being stored or named in the
            // table, so later lookups by s will not find it and closeDataSource cannot close it;
            // the caller owns that reader.
            if (!showError)   {
                return BR;
            }

            DataSourceBR[numToAssign] = BR;
        }
        catch (Exception e2) {
            if (showError) {
                assocCLRuntime.ShowTrace("ERROR:  Could not open file to READ from: " + s);
            }
            
            return null;
        }
        
        // The name is recorded only after a successful open, so a failed attempt leaves the slot
        // free for reuse.
        DataSourceName[numToAssign] = s;
        
        return DataSourceBR[numToAssign];        
    }
    
    /**
     * Closes and frees the slot whose name matches s case-insensitively; an unknown name does
     * nothing. If close throws, the slot keeps its name and the search goes on to later slots.
     */
    public void closeDataSource(String s)  {
        
        for (int i=0; i < 20; i++)  {
            if (DataSourceName[i].equalsIgnoreCase(s))  {
                try  {
                    DataSourceBR[i].close();
                    DataSourceName[i] = "";
                    return;
                }
                catch (Exception e)  {                }
            }
        }
    }
    
    public String[] getResultCmds()						{   return resultCmds;              }
    public String[] getVarHeaderCmds() {   return varHeaderCmds;          }
    public String[] getVarFooterCmds() {   return varFooterCmds;          }

    public String getVarDefaultPromptFormat() {   return VarDefaultPromptFormat;   }
    public String getVarDefaultValueFormat() {   return VarDefaultValueFormat;   }
    public String getVarSeparateWithJPG() {   return VarSeparateWithJPG;         }

    /**
     * After readKB this equals resultCmds.length, and getNumTitleCmds likewise equals
     * titleCmds.length.
     */
    public int getNumResultCmds()						{   return numResultCmds;           }
    public String[] getTitleCmds()						{   return titleCmds;               }
    public int getNumTitleCmds()							{   return numTitleCmds;            }
    public String getStartingCmdBlock()					{   return startingCmdBlock;        }
    public void setStartingCmdBlock(String s)			{   startingCmdBlock = s;           }
    public String getKBTitle()							{   return KBTitle;                 }
    public String getKBAuthor()							{   return KBAuthor;                }
    public String getKBOther()							{   return KBOther;                 }
    public String getBrowserToUse()						{   return BrowserToUse;            }
    public boolean getShowTrace()							{   return ShowTrace;               }
    public String getKBTitleJPG()						{   return KBTitleJPG;              }
    public boolean isDisplayTitle()						{   return DisplayTitle;            }
    
    public int getWhereInRun()							{   return whereInRun;              }
    public void setWhereInRun(int newVal)				{   whereInRun = newVal;            }
    
    public Color getSysDefaultBackground()				{   return SysDefaultBackground;    }
    public void setSysDefaultBackground(Color x)		{   SysDefaultBackground = x;       }
    /**
     * Holds the background read from the file, while SysDefaultBackground may be replaced later
     * through its setter.
     */
    public void setOrigSysDefBackground(Color x)  {   OrigSysDefBackground = x;  }
    public Color getOrigSysDefBackground()  {   return OrigSysDefBackground;  }
    
    public String getSysDefaultFormat()					{   return SysDefaultFormat;        }
    public void setSysDefaultFormat(String s)			{   SysDefaultFormat = s;           }
    public String getKBDefaultFormat()					{   return KBDefaultFormat;         }
    public void setKBDefaultFormat(String s)			{   KBDefaultFormat = s;            }
    public long getRuleBookVer()  {   return RuleBookVer;         }
            
    /**
     * Reads the system file in a fixed order: version line, licence line, header settings, the
     * variable count and variables, the block count and blocks, title commands, result commands,
     * the starting block name, header and footer commands, three format strings, and an undo size
     * for files of version 4 or later. Each parse stage catches its own exceptions, prints and
     * traces them, and returns early, leaving the object partly filled. After a full read it
     * closes the streams, computes a checksum, sizes and fills the undo snapshots, and builds the
     * asked-values table.
     */
    public void readKB(String s) throws IOException {
        int i;
        long vernum;
        String stemp = "";
        String tempStr = "";
        String verString = "";
        String eStr;
        BufferedReader inp;
        InputStream ins;
        InputStreamReader inStrRead;
        boolean IPerror = false;
        String HostIP = "";
        int chkSum = 0;
        Long num;
        Long num2;
        ZipInputStream zin;
        URLConnection URLcnct = null;
        boolean usingZip = true;
        
        URL fileURL;
        
        // With an empty name nothing is loaded and vars stays null, so later methods that walk
        // vars would throw.
        if (s.length() == 0)
            return;
        
        // Spaces are encoded as %20 before the URL is built; the branch for older Java versions
        // below may turn them back into spaces.
        s = assocCLRuntime.replace(s, " ", "%20");
       
        // A file name ending in CVR_TRACE, in any case, turns on allowTrace on the Runtime.
        if (s.toUpperCase().endsWith("CVR_TRACE"))
            assocCLRuntime.allowTrace = true;
        
        eStr = "";
        
        fileURL = null;
        ins = null;
        zin = null;
        inStrRead = null;
        inp = null;
        
        try {
            num = new Long(assocCLRuntime.appletWidth);
            
            if (s.toLowerCase().startsWith("http:"))
                fileURL = new URL(s);
            else if (s.toLowerCase().startsWith("file:"))
                fileURL = new URL(s);
            else if (s.trim().charAt(1) == ':')
                fileURL = new URL("FILE:///" + s);
            else   {
                
                tempStr = assocCLRuntime.baseURL.toString() + s;
                
                // From here s holds the Java version string, not the file name; this branch goes
                // on to use tempStr.
                s = System.getProperty("java.version");
                
                // For paths that contain spaces: on Java 1.4.0 a message is printed and loading
                // goes on; on 1.1 or 1.2, file: URLs get %20 turned back into spaces.
                if (tempStr.indexOf(" ") > -1 || tempStr.indexOf("%20") > -1)   {
                    
                    if (System.getProperty("java.version").startsWith("1.4.0"))   {
                        System.out.print("ERROR:  Java v1.4.0 can not open local files if the path to the file has a space.  Change your path or filename to not have spaces or obtain Java 1.4.1 from java.sun.com .");
                    }
                    else if (System.getProperty("java.version").startsWith("1.1") || System.getProperty("java.version").startsWith("1.2"))   {
                        
                        if (tempStr.startsWith("file:"))    {
                            tempStr = assocCLRuntime.replace(tempStr,"%20"," ");                        
                        }
                    }
                }
                
                fileURL = new URL(tempStr);
            }
            
            // The connection is opened with caching turned off, so each load reads the current
            // copy of the file rather than a cached one.
            URLcnct = fileURL.openConnection();
            
            HostIP = fileURL.getHost();
                    
            URLcnct.setUseCaches(false);
            ins = URLcnct.getInputStream();
            
            // The first attempt treats the file as a zip archive and reads text from its first
            // entry. If any step throws, the handler below reopens the URL from the start as plain
            // text.
            zin = new ZipInputStream(ins);
            
            zin.getNextEntry();
            
            inStrRead = new InputStreamReader(zin);
            inp = new BufferedReader(inStrRead);

            stemp = inp.readLine().trim();
        }
        catch (Exception e) {
            // In the plain-text fallback the first line is not trimmed. If fileURL is null or the
            // open fails, an error is printed, stemp stays "" and inp may remain null.
            try	{
                usingZip = false;
                zin = null;
                
                if (assocCLRuntime.ReadEncoding.equalsIgnoreCase(""))   {
                    inp = new BufferedReader(new InputStreamReader(fileURL.openStream()));
                }
                else {
                    inp = new BufferedReader(new InputStreamReader(fileURL.openStream(),assocCLRuntime.ReadEncoding));
                }
                
                stemp = inp.readLine();
            }
            catch (Exception e2) {
                System.out.print("Error reading KB file: " + e2.toString() + "\n");
                assocCLRuntime.ShowTrace("Error reading KB file " + e2.toString() + "\n");
            }
        }
        
        try   {
            // An empty first line is only reported here. The version parse below then throws, and
            // the handler at the end of this try returns from readKB.
            if (stemp.length() == 0)
            {	System.out.print("Error reading KB file\n");
                assocCLRuntime.ShowTrace("ERROR: Error reading KB file");
            }
            assocCLRuntime.ShowTrace(stemp);
                        
            verString = stemp;
            
            // Garvezo Core files start with "Exsys Garvezo Core"
            
            if (verString.indexOf("Exsys Garvezo Core") > -1)   {
                assocCLRuntime.RuleBookSystem = true;
                stemp = verString.substring(18);
            }
                        
            // Everything up to and including the first dot is skipped, then three dot-separated
            // numbers are read as major, minor and patch, giving vernum = major*10000 + minor*100
            // + patch. For example, "X.4.1.3" leaves "4.1.3", so vernum is 40000 + 100 + 3 =
            // 40103. A missing dot makes substring throw, which ends the load.
            vernum = 0;
            i = stemp.indexOf(".");
            stemp = stemp.substring(i+1).trim();
            i = stemp.indexOf(".");
            tempStr = stemp.substring(0, i);
            stemp = stemp.substring(i+1);
            num = new Long(tempStr);
            vernum = num.intValue()*10000;
            i = stemp.indexOf(".");
            tempStr = stemp.substring(0, i);
            stemp = stemp.substring(i+1);
            num = new Long(tempStr);
            vernum += num.intValue()*100;
            num = new Long(stemp);
            vernum += num.intValue();
           
            // RuleBook systems are checked against the RuleBook version range, and all others
            // against the jar range. An out-of-range version only prints a message and sets
            // pendingErrorMessage; loading continues.
            if (assocCLRuntime.RuleBookSystem) {
                RuleBookVer = vernum;
                if (RuleBookVer < assocCLRuntime.RuleBookJarVersionNumberMin || RuleBookVer > assocCLRuntime.RuleBookJarVersionNumberMax)  {
                    System.out.print("ERROR: RuleBook version / ExsysGarvezo.jar version mismatch error\n");
                    assocCLRuntime.pendingErrorMessage = "ERROR: This Exsys Garvezo Core Runtime only supports runtime files created with " + assocCLRuntime.ThisJarRuleBookVersionNumber + " and before. The system you are trying to run was created with a later version and requires a more recent Garvezo Core Runtime program.\n";
                }
            }
            else {
                if (vernum < assocCLRuntime.JarVersionNumberMin || vernum > assocCLRuntime.JarVersionNumberMax)	{
                    System.out.print("ERROR: This Exsys Garvezo Runtime only supports Garvezo system files created with " + assocCLRuntime.ThisJarVersionNumber + " and before. The system you are trying to run was created with " + verString + " and requires a Garvezo Runtime (ExsysGarvezo.jar) program equal to, or greater than, that version.\n");
                    assocCLRuntime.pendingErrorMessage = "ERROR: This Exsys Garvezo Runtime only supports CVR files created with " + assocCLRuntime.ThisJarVersionNumber + " and before. The system you are trying to run was created with " + verString + " and requires a Garvezo Runtime (ExsysGarvezo.jar) program equal to, or greater than, that version.\n";
                }
            }
            
            assocCLRuntime.AppVerNum = vernum;
            assocCLRuntime.traceCount = 1;
            
            // The second line holds the licence data, which is decoded by decrpytData for systems
            // other than RuleBook systems.
            eStr = inp.readLine().trim();
                        
            if (!assocCLRuntime.RuleBookSystem)   {
                // decrpytData also sets the registration, expiry, IP-limit and checksum fields on
                // the Runtime. When it fails, the division below throws ArithmeticException, and
                // the outer handler returns from readKB before the header is read.
                if (!decrpytData( eStr))	{
                    System.out.print("ERROR: Data mismatch error reading KB file\n");
                    assocCLRuntime.ShowTrace("ERROR: Data mismatch error reading KB file");
                    
                    i = 1/0;  // deliberate error to abort reading
                }
            }
            else   {
                // RuleBook systems skip the licence check and run as registered, with no IP limit.
                assocCLRuntime.limitToSingleIP =  false;
                assocCLRuntime.devSysIsReg = true;
                assocCLRuntime.allowNoCVDMsg = false;
            }
            
            if (assocCLRuntime.limitToSingleIP)
                try	{
                    stemp = HostIP;
                    
                    assocCLRuntime.ShowTrace("IP Restricted:  Host IP =" + stemp);
                    
                    IPerror = false;
                    
                    if (stemp.length() < 7)	{
                        IPerror = true;
                    }
                    else   {
                        StringTokenizer IPs = new StringTokenizer(stemp, ".");
                        
                        if (IPs.countTokens() != 4)	{
                            IPerror = true;
                        }
                        else  {
                            num = new Long(IPs.nextToken());
                            num2 = new Long(assocCLRuntime.IPLimtStr1);
                            
                            assocCLRuntime.ShowTrace("IP Value 1 =" + num2.toString());
                            
                            if (num.intValue() != num2.intValue())	{
                                IPerror = true;
                            }
                            
                            num = new Long(IPs.nextToken());
                            num2 = new Long(assocCLRuntime.IPLimtStr2);
                            
                            assocCLRuntime.ShowTrace("IP Value 2 =" + num2.toString());
                            
                            if (num.intValue() != num2.intValue())	{
                                IPerror = true;
                            }
                            
                            num = new Long(IPs.nextToken());
                            num2 = new Long(assocCLRuntime.IPLimtStr3);
                            
                            assocCLRuntime.ShowTrace("IP Value 3 =" + num2.toString());
                            
                            if (num.intValue() != num2.intValue())	{
                                IPerror = true;
                            }
                            
                            num = new Long(IPs.nextToken());
                            num2 = new Long(assocCLRuntime.IPLimtStr4);
                            
                            assocCLRuntime.ShowTrace("IP Value 4 =" + num2.toString());
                            
                            if (num.intValue() != num2.intValue())	{
                                IPerror = true;
                            }
                        }
                    }
                }
                catch (Exception ez)	{
                    IPerror = true;
                }
            
            // On an IP failure readKB returns before the header is read, so vars and blk stay
            // null.
            if (IPerror)	{
                System.out.print("ERROR:  System can not be run locally");
                assocCLRuntime.ShowTrace("ERROR:  System can not be run locally");
                
                return;
            }
        }
        catch (Exception e) {
            System.out.print("Error reading KB file " + e.toString() + " \n");
            assocCLRuntime.ShowTrace("Error reading KB file" + e.toString() + " \n");
            return;
        }
        
        try	{
            
            spinner = ShowSpin(spinner);
            
            // Header fields follow in a fixed order, one per line. End of file makes readLine
            // return null, trim then throws, and the handler returns.
            KBTitle = inp.readLine().trim();
            KBAuthor = inp.readLine().trim();
            KBOther = inp.readLine().trim();
            BrowserToUse = inp.readLine().trim();
            ShowTrace = Boolean.valueOf(inp.readLine().trim()).booleanValue();
            
            if (ShowTrace)							{  assocCLRuntime.traceMode = true;     }
            else									{  assocCLRuntime.traceMode = false;    }
            
            // These four values are stored untrimmed, unlike most header fields.
            assocCLRuntime.DefaultServletTemplate = inp.readLine();
            assocCLRuntime.SrvDefEndScreen = inp.readLine();
            assocCLRuntime.garvezo_server_value = inp.readLine();
            assocCLRuntime.garvezo_link_base_value = inp.readLine();
            
            assocCLRuntime.appletDBcall = inp.readLine().trim();
            
            // The applet database call is normalised to end with "?", so text added later follows
            // that character directly.
            if (!assocCLRuntime.appletDBcall.endsWith("?"))
                assocCLRuntime.appletDBcall = assocCLRuntime.appletDBcall + "?";
            
            assocCLRuntime.servletDBcall = inp.readLine().trim();
            
            assocCLRuntime.useCookies = Boolean.valueOf(inp.readLine().trim()).booleanValue();
            
            KBTitleJPG = inp.readLine().trim();
            DisplayTitle = Boolean.valueOf(inp.readLine().trim()).booleanValue();
            
            stemp = inp.readLine().trim();
            SysDefaultBackground = assocCLRuntime.MakeJavaColor(stemp);
            OrigSysDefBackground = SysDefaultBackground;
            SysDefaultFormat = inp.readLine().trim();
            KBDefaultFormat = inp.readLine().trim();
            assocCLRuntime.OKbtnLabel = inp.readLine();
            assocCLRuntime.BACKbtnLabel = inp.readLine();
            assocCLRuntime.RESTARTbtnLabel = inp.readLine();
            assocCLRuntime.DispCurrentValue = Boolean.valueOf(inp.readLine().trim()).booleanValue();
            assocCLRuntime.traceToJavaConsole = Boolean.valueOf(inp.readLine().trim()).booleanValue();
            
            // A count line comes first, then that many variable records, which each Variable reads
            // from inp itself. The array has count+1 entries, so the variables occupy indices
            // 1..count and index 0 stays null.
            num2 = new Long(inp.readLine().trim());
            
            int rcount = num2.intValue();
            
            vars = new Variable[rcount + 1];
            
            spinner = ShowSpin(spinner);
            
            for (i = 1; i <= rcount; i++)  {
                vars[i] = new Variable(assocCLRuntime);
                vars[i].ReadVar(inp);
                vars[i].setIndex(i);
                // The spinner moves once every five variables, but once per block below.
                if (i % 5 == 0)	{
                    spinner = ShowSpin(spinner);
                }
            }
            
            num2 = new Long(inp.readLine().trim());
            
            rcount = num2.intValue();
            
            blk = new Block[rcount + 1];
            
            for (i = 1; i <= rcount; i++)  {
                blk[i] = new Block(assocCLRuntime);
                // If ReadBlock reports failure, the load stops and the blocks after i stay null.
                if (!blk[i].ReadBlock(inp, i))  {
                    System.out.print("Error reading KB file \n");
                    assocCLRuntime.ShowTrace("Error reading KB file \n");
                    return;
                }
                blk[i].setAllowed(true);
                
                spinner = ShowSpin(spinner);
            }
            
            // Title commands, result commands, header commands and footer commands are stored from
            // index 0, unlike vars and blk.
            num2 = new Long(inp.readLine().trim());
            rcount = num2.intValue();
            numTitleCmds = rcount;
            
            titleCmds = new String[rcount];
            
            for (i = 0; i<rcount; i++)  {
                titleCmds[i] = new String(inp.readLine().trim());
            }
            
            num2 = new Long(inp.readLine().trim());
            rcount = num2.intValue();
            numResultCmds = rcount;
            
            resultCmds = new String[rcount];
            
            for (i = 0; i<rcount; i++)  {
                resultCmds[i] = new String(inp.readLine().trim());
            }
            
            startingCmdBlock = inp.readLine().trim();
            
            num2 = new Long(inp.readLine().trim());
            rcount = num2.intValue();
            
            spinner = ShowSpin(spinner);
            
            varHeaderCmds = new String[rcount];
            
            for (i = 0; i < rcount; i++) {
                varHeaderCmds[i] = new String(inp.readLine().trim());
            }
            
            num2 = new Long(inp.readLine().trim());
            rcount = num2.intValue();
            
            varFooterCmds = new String[rcount];
            
            for (i = 0; i < rcount; i++) {
                varFooterCmds[i] = new String(inp.readLine().trim());
            }
            
            VarDefaultPromptFormat = new String(inp.readLine().trim());
            VarDefaultValueFormat = new String(inp.readLine().trim());
            VarSeparateWithJPG = new String(inp.readLine().trim());

            // The undo-size line is present only when the major version is 4 or more (vernum 40000
            // or higher); older files keep the UndoMaxAlloc value already set on the Runtime.
            if (vernum >= 40000)  {
                num2 = new Long(inp.readLine().trim());
                assocCLRuntime.UndoMaxAlloc = num2.intValue();
            }
        }
        catch (Exception e) {
            System.out.print("Error reading KB file " + e.toString() + " \n");
            assocCLRuntime.ShowTrace("Error reading KB file" + e.toString() + " \n");
            return;
        }
        
        // Streams are closed from the outermost reader down to the raw input stream; closing the
        // zip stream may throw, and that is ignored.
        if (inp != null)
            inp.close();
        
        if (inStrRead != null)
            inStrRead.close();
        
        try   {
            if (zin != null)
                zin.close();
        }
        catch (Exception CVRe)  {            
        }
        
        if (ins != null)
            ins.close();
        
        // For systems other than RuleBook systems, chkSum adds, for each variable, the trimmed
        // length of prompt entry 1 and of the name, plus the value count for static lists. It then
        // adds, for each block node key, the digit just before the first colon when that colon is
        // at index 2 or later. For example, the key "AB3:x" adds 3. A non-digit in that place
        // throws NumberFormatException, which escapes readKB.
        if (!assocCLRuntime.RuleBookSystem)   {
            
            chkSum = 0;
            for (i = 1; i < vars.length; i++)  {
                chkSum += vars[i].getPrompt()[1].trim().length();
                chkSum += vars[i].getName().trim().length();
                
                if (vars[i].getVType() == Variable.STATICLIST)
                    chkSum += vars[i].getSLDLNumValues();
                
                if (i >= 217)   {
                    int j = vars[i].getPrompt()[1].trim().length();
                    j = vars[i].getName().trim().length();
                    j = 0;
                }
                
            }
            
            for (i = 1; i < blk.length; i++)
                for (int j = 1; j < blk[i].getRN().length; j++)  {
                    tempStr = blk[i].getRN()[j].getKey();
                    int k = tempStr.indexOf(":");
                    if (k >= 2)   {
                        num = new Long(tempStr.substring(k-1,k));
                        
                        chkSum += num.intValue();
                    }
                }
            
        }
        
        spinner = ShowSpin(spinner);
        
        // A value of -1 means automatic: the number of variables plus 6 (vars.length + 5), capped
        // at 25. The value is then clamped to at least 1 and at most vars.length + 5. For example,
        // 10 variables give an array length of 11, so the automatic size is 16, and a file value
        // of 100 is also cut to 16.
        if (assocCLRuntime.UndoMaxAlloc == -1)  {
            
            assocCLRuntime.UndoMaxAlloc = vars.length + 5;
            
            if (assocCLRuntime.UndoMaxAlloc > 25)  {
                assocCLRuntime.UndoMaxAlloc = 25;
            }
        }
        
        if (assocCLRuntime.UndoMaxAlloc <= 0) {
            assocCLRuntime.UndoMaxAlloc = 1;
        }
        
        if (assocCLRuntime.UndoMaxAlloc > vars.length + 5)  {
            assocCLRuntime.UndoMaxAlloc = vars.length + 5;
        }
        
        assocCLRuntime.ShowTrace("UNDO level set to " + assocCLRuntime.UndoMaxAlloc + " \n");
        
        assocCLRuntime.ShowTrace("KBBase= " + assocCLRuntime.KBBase + " \n");
        
        // UndoMaxAlloc + 2 snapshots are created. Each one gets freshly allocated copies of the
        // current vars and blk, so every undo slot starts equal to the just-loaded state; the undo
        // position is reset to 0.
        assocCLRuntime.UndoSet = new KBFile[assocCLRuntime.UndoMaxAlloc + 2];
        
        for (i = 0; i < assocCLRuntime.UndoMaxAlloc + 2; i++)  {
            assocCLRuntime.UndoSet[i] = new KBFile(assocCLRuntime);
            copyState(assocCLRuntime.UndoSet[i], true, false);
            
            spinner = ShowSpin(spinner);
        }
        
        assocCLRuntime.UndoAtPt = 0;
        
        // The table has vars.length + 1 entries and is filled from 1 to vars.length - 1.
        // Static-list variables get one more slot than their value count, which matches the
        // 1-based indexing. initAskedData repeats this step.
        assocCLRuntime.AskedValues = new AskedData[vars.length + 1];
        
        for (i = 1; i < vars.length; i++)  {
            
            assocCLRuntime.AskedValues[i] = new AskedData();
            
            if (vars[i].getVType() == Variable.STATICLIST) {
                assocCLRuntime.AskedValues[i].AllocateSLDLdata(vars[i].getSLDLNumValues() + 1);
            }
        }
        
        if (!assocCLRuntime.isStandalone) {
            assocCLRuntime.showStatus("");
        }
    }
    
    /**
     * Discards all previous asked values and rebuilds the table from the current vars, so vars
     * must already be loaded.
     */
    public void initAskedData()  {
        
        assocCLRuntime.AskedValues = new AskedData[vars.length + 1];
        
        for (int i = 1; i < vars.length; i++)  {
            
            assocCLRuntime.AskedValues[i] = new AskedData();
            
            if (vars[i].getVType() == Variable.STATICLIST) {
                assocCLRuntime.AskedValues[i].AllocateSLDLdata(vars[i].getSLDLNumValues() + 1);
            }
        }
    }
    
    /**
     * Prepares a new run: every block is allowed in derivation again, and the variables are reset
     * in two separate passes, so every InitializeDone flag is false before the first InitVar call.
     */
    public void InitKb() {
        int i;
        
        assocCLRuntime.firstQuestion = true;
        
        for (i = 1; i < blk.length; i++)  {
            blk[i].setAllowInDeriv(true);
        }
        
        if (!assocCLRuntime.isStandalone) {
            assocCLRuntime.showStatus("Initializing");
        }
                
        for (i = 1; i < vars.length; i++)   {  vars[i].setInitializeDone(false);  }
        
        for (i = 1; i < vars.length; i++)   {  vars[i].InitVar();  }
        
        if (!assocCLRuntime.isStandalone)   {  assocCLRuntime.showStatus("");  }
    }
    
    /**
     * Shows the spinner character for phase x (|, /, - or \) on the status line and returns the
     * next phase, cycling 0 to 3; for example, x = 3 shows \ and returns 0. In standalone mode
     * nothing is shown and 1 is returned.
     */
    private int ShowSpin(int x)  {
        
        String s = " ";
        
        if (assocCLRuntime.isStandalone)  {
            return 1;
        }
        
        if (x == 0)  { s = "|";
        } else if (x == 1)  { s = "/";
        } else if (x == 2)  { s = "-";
        } else if (x == 3)  { s = "\\"; }
        
        if (!assocCLRuntime.isStandalone) { assocCLRuntime.showStatus("Reading System: " + s); }
        x++;
        x %= 4;
        
        return x;
    }
    
    /**
     * For an unregistered system this first shows the evaluation notice and enforces the expiry
     * limit, then runs the block whose trimmed name matches CmdBlkName, ignoring case.
     */
    public void RunCmdBlock(String CmdBlkName)   {
        boolean BlockFinished = false;
        int CmdBlkNum = 0;
        int i;
        
        String s;
        
        Calendar cal = null;
       
        int timeOutMth = 12;
        int timeOutYear = 99;
        
        if (!assocCLRuntime.devSysIsReg)   {
            
            cal = Calendar.getInstance();
            
            assocCLRuntime.displayMode = 2;
            
            Long l = new Long(0);
            
            l = new Long(assocCLRuntime.expireMonth);
            
            Long l2 = new Long(0);
            l2 = new Long(assocCLRuntime.expireYear);
            
            // The limit is two months after the stored expiry month, wrapping into the next year.
            // For example, expiry month 11 gives 13, which becomes month 1 of the following year.
            // Calendar.MONTH counts from 0, hence the +1 in the comparisons.
            timeOutMth = l.intValue() + 2;
            timeOutYear = l2.intValue();
            
            if (timeOutMth > 12)  {
                timeOutYear ++;
                timeOutMth -= 12;
            }
            
            s = "";
            
            if (cal.get(Calendar.YEAR) > timeOutYear)   {
                s = "TEXT \"This system was created with an evaluation version of Exsys GARVEZO or Exsys Garvezo Core which has exceeded the allowed time limit. \" "
                +         "FORMAT:  SIZE=16 STYLE=Bold FCOLOR=255,0,0 BCOLOR=255,255,255";
            }
            else if (cal.get(Calendar.YEAR) == timeOutYear)   {
                if (cal.get(Calendar.MONTH) +1 > timeOutMth)   {
                    s = "TEXT \"This system was created with an evaluation version of Exsys GARVEZO or Exsys Garvezo Core which has exceeded the allowed time limit. \" "
                    +         "FORMAT:  SIZE=16 STYLE=Bold FCOLOR=255,0,0 BCOLOR=255,255,255";
                }
                else  {
                    s = "TEXT \"  \"\t"
                    +         "TEXT \"This system was created with an unregistered or evaluation version of Exsys GARVEZO or Exsys Garvezo Core. \"  FORMAT:  SIZE=14 FCOLOR=0,64,128 POSITION=Center \t"
                    +         "TEXT \"  \" \t"
                    +         "TEXT \"Click the OK button to run the system.\"  FORMAT:  FCOLOR=0,64,128 POSITION=Center \t"
                    +         "TEXT \"  \"\t"
                    +         "TEXT \"Sample Software Inc - www.sample-software.example\"  FORMAT:  STYLE=Bold FCOLOR=0,0,0 POSITION=Center \t"
                    +         "TEXT \"  \"\t"
                    +         "BUTTONS: NoBACK\t"
                    +         "BUTTONS: NoRESTART";
                }
            }
            else  {
                s = "TEXT \"  \"\t"
                +         "TEXT \"This system was created with an unregistered or evaluation version of Exsys GARVEZO or Exsys Garvezo Core. \"  FORMAT:  SIZE=14 FCOLOR=0,64,128 POSITION=Center \t"
                +         "TEXT \"  \" \t"
                +         "TEXT \"Click the OK button to run the system.\"  FORMAT:  FCOLOR=0,64,128 POSITION=Center \t"
                +         "TEXT \"  \"\t"
                +         "TEXT \"Sample Software Inc - www.sample-software.example\"  FORMAT:  STYLE=Bold FCOLOR=0,0,0 POSITION=Center \t"
                +         "TEXT \"  \"\t"
                +         "BUTTONS: NoBACK\t"
                +         "BUTTONS: NoRESTART";
            }
            
            // The notice is shown only on the first pass, and this thread polls every 100 ms until
            // displayMode leaves 2 or StopExec is set. firstPass is cleared even when no notice is
            // shown.
            if (assocCLRuntime.firstPass && s.length() > 0)   {
                assocCLRuntime.ShowScreen(2,s, true, false, true);
                
                while (assocCLRuntime.displayMode == 2 && !assocCLRuntime.StopExec)   {
                    try  {   Thread.sleep(100);  }
                    catch (InterruptedException IE)  {   };
                }
            }
            
            assocCLRuntime.firstPass = false;
        }
        
        // Past the limit, StopExec is set and the block is not run.
        if (!assocCLRuntime.devSysIsReg)  {       
            
            if (cal.get(Calendar.YEAR) > timeOutYear)   {
                
                assocCLRuntime.StopExec = true;
                return;
            }
            else if (cal.get(Calendar.YEAR) == timeOutYear)   {
                
                if (cal.get(Calendar.MONTH)+1 > timeOutMth)   {
                    
                    assocCLRuntime.StopExec = true;
                    return;                  
                }
            }
        }    // watermark header
        
        assocCLRuntime.ShowTrace("Starting Command Block ");
        
        CmdBlkNum = 0;
        
        // Linear search from index 1; the first block whose trimmed name matches wins.
        for (i = 1; i < blk.length; i++)	{
            if (getBlk()[i].getName().trim().equalsIgnoreCase(CmdBlkName.trim()))  {
                CmdBlkNum = i;
                break;
            }
        }
        
        if (CmdBlkNum > 0)  {
            getBlk()[CmdBlkNum].ExecBlock(false);
        }
        else {
            assocCLRuntime.ShowTrace("ERROR: Command Block " + CmdBlkName + " not found");
        }
        
        // In standalone mode, finishing the starting block ends the JVM with exit status 1, unless
        // an undo is in progress.
        if (assocCLRuntime.isStandalone && !assocCLRuntime.doUndo)
            if (CmdBlkName.trim().equalsIgnoreCase(getStartingCmdBlock().trim()))	{
                java.lang.Runtime.getRuntime().exit(1);
            }
    }
    
    
    /**
     * vStr may be "name" or "name.method", split at the first dot, and AssignStr is evaluated by
     * ParseStr first. Collection variables are changed by running a temporary command node:
     * "[name.ADD] value" when there is no method, otherwise "[name.method] value". For example,
     * vStr "L.REMOVE" with the value x runs "[L.REMOVE] x". Other types call AssignVal, and a
     * source of 0 is passed on as 4.
     */
    public void AssignVar(String vStr, String AssignStr, boolean doSetFlag, boolean addExact, int source) {
        int i;
        String eStr;
        String varname;
        String mthd;
        RunNode rn;
        Variable v;
        
        i = vStr.indexOf('.');
        
        if (i > 0) {
            varname = vStr.substring(0,i);
            mthd = vStr.substring(i+1);
        }
        else  {
            varname = vStr;
            mthd = "";
        }
        
        eStr = assocCLRuntime.ParseStr(AssignStr, false,2, true);
        
        assocCLRuntime.ShowTrace("Setting [" + vStr + "] = " + eStr, true);
        
        // FindVar also drops a ".method" suffix and a trailing "!", so passing only varname here
        // has the same effect.
        v = FindVar(varname,true,true);
        
        if (v == null)  {
            assocCLRuntime.ShowTrace("ERROR: [" + vStr + "] not found");
            return;
        }
        
        if (v.getVType() == Variable.COLLECTION)  {
            rn = new RunNode(assocCLRuntime);
            
            if (i <= 0)  {   rn.setText("[" + varname + ".ADD] " + eStr);
            }
            else  {   rn.setText("[" + varname + "." + mthd + "] " + eStr);
            }
            
            rn.setKey("CMDBLK");
            rn.setState(RunNode.NODEUNKNOWN);
            rn.AssignTHEN("",true, 0);
        }
        else  {
            if (source == 0)  {
                v.AssignVal(eStr, 4, addExact);
            }
            else   {
                v.AssignVal(eStr, source, addExact);
            }
        }
        
        if (doSetFlag) {   v.setRunValAsked(true);  }
    }
    
    /**
     * Checks and unpacks the licence line, setting fields on the Runtime; it returns false on any
     * mismatch or exception. The first 300 characters must be digits. The first 150 fill the odd
     * slots x[1], x[3] and so on, and the next 150 fill the even slots; the rest holds the check
     * digits. A walk starting at 10*x[2] + x[1] jumps forward x[zx] + 1 places each step and
     * appends the digit found there, until 30 digits are collected. Walking past index 300 throws,
     * so the method returns false.
     */
    private boolean decrpytData(String s) {
        int zx,zy,i,j,k;
        Long l;
        String csStr, dataStr;
        int [] x = new int[301];
        
        int cs1,cs2;
        
        boolean done;
        
        
        dataStr = "";
        
        done = false;
        
        try  {
            for (i = 1; i <= 150; i++)  {
                l = new Long(s.substring(i-1,i));
                x[2*i-1] = l.intValue();
            }
            
            for (i = 1; i <= 150; i++)   {
                l = new Long(s.substring(150+(i-1), 150+i));
                x[2*i] = l.intValue();
            }
            
            csStr = s.substring(300);
                        
            // Small example: if x[1] is 5 and x[2] is 0, the walk starts at 5; if x[5] is 2, it
            // moves to 8 and appends x[8].
            zx = 10*x[2] + x[1];
            
            done = false;
            
            while (!done)   {
                zy = zx + x[zx] + 1;
                l = new Long(x[zy]);
                dataStr = dataStr + l.toString();
                zx = zy;
                if (dataStr.length() > 2 && dataStr.length() >= 30) {
                    done = true;
                }
            }
            
            k = 0;
            
            // For each modulus j from 2 to 9, two check digits are compared: the sum of x[i] mod j
            // over all 300 slots, and the sum of the collected digits mod j, each reduced mod j.
            // That consumes 16 characters of csStr. The spaces appended on each pass are skipped
            // by the trim test, so only the digits count.
            for (j = 2; j <= 9; j++) {
                cs1 = 0;
                
                for (i = 1; i <= 300; i++)   {
                    cs1 += x[i] % j;
                }
                
                cs1 %= j;
                
                dataStr += "  ";
                cs2 = 0;
                
                for (i = 0; i < dataStr.length(); i++)	{
                    if (dataStr.substring(i,i+1).trim().length() > 0)	{
                        l = new Long(dataStr.substring(i,i+1));
                        cs2 += l.intValue() % j;
                    }
                }
                
                cs2 %= j;
                l = new Long(csStr.substring(k,k+1));

                if (l.intValue() != cs1) {
                    return false;
                }
                
                k++;
                
                l = new Long(csStr.substring(k,k+1));
                
                if (l.intValue() != cs2) {
                    return false;
                }
                
                k++;
            }

            // dataStr positions: 0 decides registration; otherwise positions 1-2 hold the expiry
            // month and 3-6 the year. Position 7 sets allowNoCVDMsg, and position 8 decides the IP
            // limit, with four 3-character parts at positions 9-20. Position 21 gives the length
            // of the checksum that follows.
            if (dataStr.substring(0,1).equals("9"))   {
                assocCLRuntime.devSysIsReg = true;
            }
            else   {
                
                assocCLRuntime.devSysIsReg = false;
                
                l = new Long(dataStr.substring(1,3));
                assocCLRuntime.expireMonth = l.intValue();
                
                l = new Long(dataStr.substring(3,7));
                assocCLRuntime.expireYear = l.intValue();
                
            }
            
            if (dataStr.substring(7,8).equals("4"))
                assocCLRuntime.allowNoCVDMsg = true;
            else
                assocCLRuntime.allowNoCVDMsg = false;
            
            if (dataStr.substring(8,9).equals("5"))   {
                assocCLRuntime.limitToSingleIP = false;
            }
            else   {
                assocCLRuntime.limitToSingleIP = true;
                
                assocCLRuntime.IPLimtStr1 = dataStr.substring(9,12);
                assocCLRuntime.IPLimtStr2 = dataStr.substring(12,15);
                assocCLRuntime.IPLimtStr3 = dataStr.substring(15,18);
                assocCLRuntime.IPLimtStr4 = dataStr.substring(18,21);
            }
            
            l = new Long(dataStr.substring(21,22));
            Long l2 = new Long(dataStr.substring(22,22+l.intValue()));
            assocCLRuntime.SysCheckSum = l2.intValue();
        }
        catch (Exception e)  {
            return false;
        }
        
        return true;
    }
    
    /**
     * Parses "number:value" input, where number indexes vars directly. For example, "12: red"
     * assigns "red" to vars[12] with source 1. A line whose first colon is at index 0, or that has
     * no colon, is ignored. A non-numeric prefix or an out-of-range index throws out of this
     * method on the non-empty path.
     */
    public void AssignInputData(String s)     {
        int b,vNum;
        Variable v;
        String val;
        
        b = s.indexOf(':');
        
        if (b > 0)  {
            vNum = new Long(s.substring(0,b).trim()).intValue();
            val = s.substring(b+1).trim();
            
            // An empty value is assigned only to continuous string variables whose mask is "*";
            // for every other variable it is ignored, and errors there are swallowed.
            if (val.trim().length() > 0)  {
                v = getVars()[vNum];
                
                v.AssignVal(val, 1, false);
            }
            else   {
                try   {
                    v = getVars()[vNum];
                    
                    if (v.getVType() == Variable.CONTINUOUS)  {
                        
                        if (v.getCNType() == Variable.STRINGVAL)  {
                            
                            if (v.getCNStrMask().equals("*"))
                                v.AssignVal(val, 1, false);
                        }
                    }
                }
                catch (Exception e)   {   };
            }
        }
    }
    
    public void clearHow()  {
        for (int i = 1; i < vars.length; i++)
            vars[i].clearHow();
    }
    
    /**
     * Trims the name. When allowSqBkt is set and the name starts with '[', the first and last
     * characters are dropped. The name is then cut at the first dot and one trailing '!' is
     * removed. For example, "[Color.VALUE]" becomes "Color", and "Temp!" becomes "Temp". The match
     * ignores case and the first match wins. An empty name throws on charAt(0).
     */
    public Variable FindVar(String inVarName, boolean allowSqBkt, boolean reportError)
    {	int i;
    String vName;
    String tempVar;
    String varName = inVarName.trim();
    
    if (allowSqBkt) {
        if (varName.charAt(0) == '[')
            vName = varName.substring(1,varName.length() - 1);
        else  {
            vName = varName;
        }
    }
    else   {
        vName = varName;
    }
    
    i = vName.indexOf('.');
    
    if (i > 0)   {	tempVar = vName.substring(0,i).trim();
    }
    else	{ tempVar = vName;
    }
    
    if (tempVar.endsWith("!")) {	tempVar = tempVar.substring(0,tempVar.length()-1).trim();
    }
    
    for (i = 1; i < vars.length; i++)  {
        if (vars[i].getName().equalsIgnoreCase(tempVar)) {
            return vars[i];
        }
    }
    
    // A missing variable is traced only when reportError is set and the name does not start with
    // '~'; null is returned either way.
    if (reportError)  {
        if (varName.charAt(0) != '~')
            assocCLRuntime.ShowTrace("ERROR: Variable [" + varName + "] NOT found");
    }
    
    return null;
    }
    
    
    /**
     * Matches names ignoring case but without trimming, unlike RunCmdBlock; returns null when no
     * block matches.
     */
    public Block FindBlock (String blkName)	{
        int i;
        
        for (i = 1; i < blk.length; i++)
            if (blk[i].getName().equalsIgnoreCase(blkName))
                return blk[i];
        
        return null;
    }
    
    /**
     * Same search as FindBlock, but returns the array index, or -1 when no block matches.
     */
    public int FindBlockNum (String blkName)	{
        int i;
        
        for (i = 1; i < blk.length; i++)
            if (blk[i].getName().equalsIgnoreCase(blkName))
                return i;
        
        return -1;
    }
    
    /**
     * With allocateSpace set, fresh arrays of the source lengths are built in `to`, filled with
     * skeleton objects that carry the name and type (and, for variables, the value count), plus
     * placeholders at index 0. Each non-null source element then copies its state into the target
     * at the same index. Without allocateSpace, `to` must already hold arrays at least as long as
     * this object's arrays. A null target is ignored.
     */
    public void copyState(KBFile to, boolean allocateSpace, boolean doRollDown)   {
        
        if (to == null) return;
        
        int count = vars.length;
        int i;
        
        if (allocateSpace)   {
            to.vars = new Variable[count];
            to.vars[0] = new Variable(assocCLRuntime);  // fill zero pos for other methods
            
            for (i = 1; i < count; i++)  {
                to.vars[i] = new Variable(assocCLRuntime);
                
                to.vars[i].setName(vars[i].getName());
                to.vars[i].setVType(vars[i].getVType());
                to.vars[i].setSLDLNumValues(vars[i].getSLDLNumValues());
            }
        }
        
        for (i = 0; i < count; i++) {
            if (vars[i] != null) {
                vars[i].copyState(to.vars[i], allocateSpace);
            }
        }
        
        count = blk.length;
        
        if (allocateSpace)   {
            to.blk = new Block[count];
            to.blk[0] = new Block(assocCLRuntime);
            
            for (i = 1; i < count; i++)  {
                to.blk[i] = new Block(assocCLRuntime);
                to.blk[i].setName(blk[i].getName());
                to.blk[i].setBType(blk[i].getBType());
            }
        }
        
        for (i = 0; i < count; i++) {
            if (blk[i] != null) {
                blk[i].copyState(to.blk[i], allocateSpace);
            }
        }
    }   // end copyState
    
    /**
     * Variables indexed from 1; index 0 is null after readKB and holds a placeholder in snapshots
     * built by copyState.
     */
    private Variable[] vars = null;
    private Block[] blk = null;
    
    /**
     * Command lists read by readKB, indexed from 0.
     */
    private String[] resultCmds = null;
    private int numResultCmds = 0;
    private String[] titleCmds = null;
    private int numTitleCmds = 0;
    private String startingCmdBlock = null;
    
    private String KBTitle = null;
    private String KBAuthor = null;
    private String KBOther = null;
    private String BrowserToUse = "";
    
    private boolean ShowTrace = false;
    
    private String KBTitleJPG = null;
    private boolean DisplayTitle = false;
    
    private String [] varHeaderCmds = null;
    private String [] varFooterCmds = null;
    private String VarDefaultPromptFormat = "";
    private String VarDefaultValueFormat = "";
    private String VarSeparateWithJPG = "";
    
    /**
     * Background used until readKB reads the system's background line.
     */
    private Color SysDefaultBackground = new Color(255,25,255);
    private Color OrigSysDefBackground = new Color(255,25,255);
    
    private String SysDefaultFormat = "";
    private String KBDefaultFormat = "";
    
    /**
     * Parallel to DataSourceBR: a slot whose name is "" is free, and a named slot holds the reader
     * opened for that source.
     */
    private String[] DataSourceName;
    private BufferedReader[] DataSourceBR;
    
    /**
     * Set only for RuleBook systems, using the same major*10000 + minor*100 + patch encoding as
     * vernum.
     */
    private long RuleBookVer = 0;
    
    private int whereInRun = 0;
    private Runtime assocCLRuntime;
    
    /**
     * Current spinner phase from 0 to 3, advanced by ShowSpin; it stays at 1 in standalone mode.
     */
    private int spinner = 0;
}
