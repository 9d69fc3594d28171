package Garvezo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

// ======================================================
// Block - A Block contains a series of
// CALL nodes, stored in an array.
// Used in both Rule Blocks and Command Blocks
// ======================================================
public class Block implements Serializable{
	private String name;
	private int bType;
	private RunNode[] RN;
	/**
	 * Index of the next node to run; 0 means the block has never run.
	 */
	private int status;
	private boolean allowed;
	private String metaBlockFile;
	private String[] metaBlockLabels;
	private String[] metaBlockCurrentValues;
    private String[] metaBlockRows;
    private String[] metaBlockClear;
    private boolean allowInDeriv;
    private Runtime assocCLRuntime;
    
    /**
     * Results of RunNode.DoCmdNode that ExecBlock branches on.
     */
    static int EXITBLOCK=1;
    static int NEXTCMD=2;
    static int ENTERSUB=3;
    
    static int LOGICBLOCK=0;
    static int COMMANDBLOCK=1;

    
	// ================================
	// CONSTRUCTOR for a BLOCK object
	// ================================
	public Block(Runtime CLR) {
		assocCLRuntime=CLR;
		name = null;
		bType = 0;
		RN = null;
		status = 0;
		allowed = false;
		metaBlockFile = null;
		metaBlockLabels = null;
		metaBlockCurrentValues = null;
		metaBlockRows = null;
        metaBlockClear = null;
        this.allowInDeriv=false;
	}
	
	// ================================================
	// METHOD to Read a Java object back from a stream
	// ================================================
	void readObject(ObjectInputStream ois)
	   throws ClassNotFoundException, IOException
	{
	    ois.defaultReadObject();
	}
    
	
	// ================================================
	// METHOD to Write a Java object to a stream
	// ================================================
	void writeObject(ObjectOutputStream oos)
	   throws IOException
	{
	    oos.defaultWriteObject();
	}
	
	
	//*********************************************************
	//  METHODS to get & set all the Database fields
	//*********************************************************
	public void setName(String newName) {
		name = newName;
	} // setName(String)

	public String getName() {
		return name;
	} // getName()

	public void setBType(int newBType) {
		bType = newBType;
	} // setBType(int)

	public int getBType() {
		return bType;
	} // getBType()

	public void setRN(RunNode[] newRN) {
		RN = newRN;
	} // setRN(RunNode[])

	public RunNode[] getRN() {
		return RN;
	} // getRN()

	public void setStatus(int newStatus) {
		status = newStatus;
	} // setStatus(int)

	public int getStatus() {
		return status;
	} // getStatus()

	public void setAllowed(boolean newAllowed) {
		allowed = newAllowed;
	} // setAllowed(boolean)

	public boolean isAllowed() {
		return allowed;
	} // isAllowed()

	public void setMetaBlockFile(String newMetBlockFile) {
		metaBlockFile = newMetBlockFile;
	} // setMetaBlockFile(String)

	public String getMetaBlockFile(boolean parseIt) {
		if (parseIt)
        {
            // Two ParseStr passes with different arguments are applied, the second to the output
            // of the first.
            String s=assocCLRuntime.ParseStr(metaBlockFile, false, 2, true);
            return assocCLRuntime.ParseStr(s, true, 1, true);
        }
		else
			return metaBlockFile;
	} // getMetaBlockFile()

	public void setMetaBlockLabels(String[] newMetaBlockLabels) {
		metaBlockLabels = newMetaBlockLabels;
	} // setMetaBlockLabels(String[])

	public String[] getMetaBlockLabels() {
		return metaBlockLabels;
	} // getMetaBlockLabels()

	public String[] getMetaBlockCurrentValues() {
		return metaBlockCurrentValues;
	} // getMetaBlockCurrentValues()
	

    public void setMetaBlockClear(String[] newMetaBlockClear) {
        metaBlockClear = newMetaBlockClear;
    } // setMetaBlockClear(String[])

    public String[] getMetaBlockClear() {
        return metaBlockClear;
    } // getMetaBlockClear()
	
    public void setAllowInDeriv(boolean newAllowInDeriv) {
        allowInDeriv = newAllowInDeriv;
    } // setAllowInDeriv(boolean)

    public boolean isAllowInDeriv() {
        return allowInDeriv;
    } // isAllowInDeriv()

	

    // =========================================================
    // METHOD to replace values in curly braces with matching
    // variables/attributes values for metablock parms
    // =========================================================
    public String ReplaceMetaBlockParm(String s)
    {
        int bStart;
        int bEnd;
        String tempStr;
        String lStr;
        String rStr;
        String vStr;
        String repStr="";
        boolean found=false;

        // ----------------------------------------------------------------
        // If no metablock file is specified, then there is nothing
        // to replace.
        // ----------------------------------------------------------------
        if (getMetaBlockFile(false).length()==0)
        {
            return s;
        }
        if (assocCLRuntime.reverseParseOrder)
        	tempStr=assocCLRuntime.ParseStr(s, false, 2, true); 
        else
        	tempStr=s;

        // -------------------------------------------------------       
        // We do not allow nested curly braces, so we simply
        // look for a pair of braces, remove them and replace
        // with the matching metablock parameter value if it exists.
        // -------------------------------------------------------       
        for (bStart=tempStr.indexOf('{');bStart!=-1;bStart=tempStr.indexOf('{',bStart+1))
        {
            bEnd=tempStr.indexOf('}',bStart);
            if (bEnd==-1)
            {
                this.assocCLRuntime.ShowTrace("ERROR: No closing } in expression: " + s);
                return s;
            }
    
            lStr = tempStr.substring(0,bStart);
            rStr = tempStr.substring(bEnd+1);
            vStr = tempStr.substring(bStart+1,bEnd);
            vStr=assocCLRuntime.ParseStr(vStr,false,2,true);

            // -------------------------------------------------
            // Look the parm up among the metablock labels. If
            // the parm is found but the current row has no
            // value for it, it is blank.
            // -------------------------------------------------
            found=false;
            // Labels and the looked-up name are both trimmed and compared without case, and the
            // first matching column wins.
            for (int i=0;i<this.getMetaBlockLabels().length;i++)
            {
                if (vStr.trim().equalsIgnoreCase(this.getMetaBlockLabels()[i].trim()))
                {
                    found=true;
                    try
                    {
                        // A row shorter than the label list, or no current row at all, throws here
                        // and yields a blank value.
                        repStr = this.getMetaBlockCurrentValues()[i];
                    }
                    catch(Exception e)
                    {
                        repStr="";
                    }
                    break;
                }
            }
            if (!found)
            {
                if (tempStr.toUpperCase().indexOf("MATCHES(")>=0 || tempStr.toUpperCase().indexOf("FILL(")>=0 || tempStr.toUpperCase().indexOf("PARSE(")>=0)
                {
                    this.assocCLRuntime.ShowTrace("WARNING: Unknown MetaBlock parameter in expression (Maybe due to FILL(), MATCHES() or PARSE() function ): " + s);
                    repStr="{"+vStr+"}";
                }
                else
                {
                    this.assocCLRuntime.ShowTrace("ERROR: Unknown MetaBlock parameter in expression: " + s);
                    return s;
                }
            }
                
            if (repStr.trim().length()==0)
                repStr=assocCLRuntime.EmptyCellValue;
            else
            {
                repStr=dropQuote(repStr);
                repStr=assocCLRuntime.replace(repStr,"\"\"","\"");
            }
            tempStr=lStr + repStr + rStr;
        }
        return tempStr;
    }
    
    
    
    /**
     * Strips wrapping double quotes, so "abc" becomes abc. An opening quote is removed even with
     * no closing one, while a closing quote alone stays. Blank input comes back unchanged.
     */
    private String dropQuote(String str)
    {
        if (str.trim().length()==0)
            return str;
            
        String s=str;
        if (s.trim().charAt(0)=='\"')
        {
            s=s.substring(1);
            if (s.charAt(s.length()-1)=='\"')
                s=s.substring(0,s.length()-1);
        }
        return s;
    }
    

	// ==========================================
	// METHOD to Read a Block (from the KB)
	// ==========================================
	public boolean ReadBlock(BufferedReader inp,int blkNum) throws IOException {
		int traceVal1=0;
		int traceVal2=0;
		int traceVal3=0;
        long traceVal;
        long strLen;
        int j;
		int count2;
		Long x=0L;

		// -----------------------
		// READ the Block
		// -----------------------
		try {
			name = inp.readLine().trim();
			bType = Long.valueOf(inp.readLine().trim()).intValue();
			count2 = Long.valueOf(inp.readLine().trim()).intValue();
			// Node arrays are 1-based: slot 0 stays null and every loop here runs from 1 to
			// length-1. So count2 nodes need count2+1 slots.
			RN = new RunNode[count2+1]; // 1 BASED!!!!
			for (j = 1; j <= count2; j++) {
				RN[j] = new RunNode(assocCLRuntime);
				RN[j].setBlockNum(blkNum);
				RN[j].setIndex(j);
				RN[j].setKey(inp.readLine().trim());
                // The image line and the number after it are in the file only when this is not a
                // RuleBook system and tracing is allowed. Reads must follow the file's line order
                // exactly or every later field shifts.
                if (!assocCLRuntime.RuleBookSystem && assocCLRuntime.getAllowTrace())
                {
				    RN[j].setImage(inp.readLine().trim());
				    x = new Long(inp.readLine().trim());
                }
				RN[j].setLastSibling(Long
						.valueOf(inp.readLine().trim()).intValue());
				RN[j].setNdNext(Long.valueOf(inp.readLine().trim())
						.intValue());
				RN[j].setParent(Long.valueOf(inp.readLine().trim())
						.intValue());
				RN[j].setChild(Long.valueOf(inp.readLine().trim())
						.intValue());
				RN[j].setTag(inp.readLine().trim());
				RN[j].setText(inp.readLine().trim());
                // This extra line must be a multiple of traceCount and of (text length % 42) + 1.
                // For a 50-character text that divisor is 50 % 42 + 1 = 9. A traceCount of zero
                // throws, and the catch below turns that into false.
                if (assocCLRuntime.RuleBookSystem & assocCLRuntime.traceMode)
                {
                	String inpStr = inp.readLine().trim();
                	traceVal = Long.valueOf(inpStr).longValue();
                    if ((traceVal%assocCLRuntime.traceCount)!=0)
                    {
                        assocCLRuntime.ShowTrace("ERROR 33: Error reading file");
                        return false;
                    }
                    strLen = RN[j].getText().length();
                    strLen = ((strLen%42)+1);
                    if ((traceVal%strLen)!=0)
                    {
                        assocCLRuntime.ShowTrace("ERROR 34: Error reading file");
                        return false;
                    }
                }
			} // for
            
            
			metaBlockFile = inp.readLine();
			count2 = Long.valueOf(inp.readLine().trim()).intValue();
			// A clear count of zero leaves metaBlockClear null, which RunBlkForward tests before
			// clearing. Otherwise the list is 1-based like RN.
			if (count2>0)
			{
			    metaBlockClear = new String[count2+1];
			for (j = 1; j <= count2; j++) {
                metaBlockClear[j] = inp.readLine();
				} // for
			}
		} // try
		catch (Exception e) {
			System.out.print("Error reading Block: " + e.toString() + " \n");
			return false;
		} // catch
		return true;
	} // ReadBlock(BufferedReader,int)
	
    // -------------------------------------------------------------
    // METHOD to reverse the order of characters in a string
    // -------------------------------------------------------------
    public String reverseStr(String source)
    {
        int len = source.length();
        StringBuffer dest = new StringBuffer(len);

        for (int i = (len - 1); i >= 0; i--)
            dest.append(source.charAt(i));
        return dest.toString();
    }

    //////////////////////////////////////////////////////////////////////
    // METHOD to set every node in the block as fired unless the RUN
    // Command Block without reset is set;
    //////////////////////////////////////////////////////////////////////
    public void SetBlockAsRun()
    {
    	RunNode rn;
    	int i;
        // With run_cmd_blk_without_reset set, node states are left untouched.
        if (this.assocCLRuntime.run_cmd_blk_without_reset)
        	return;
        
        // Runs until the index passes the end of the node array
        i=1;
        try
        {
        	// The loop has no bound check. It ends when the index passes the array end and the
        	// exception is swallowed, and a null RN ends it the same way. Counting starts at 1 to
        	// skip the empty slot 0.
        	while (true)
        	{
            rn=this.getRN()[i];
            rn.setStatus(RunNode.NODEFIRED);
            i++;
        	}
        }
        catch (Exception e)
        {}
    }
    
    
	//****************************************************************
	// METHOD to execute the contents of a Command Block.
	//
	// fromEXECCmd -- True if called from EXEC cmd. False if calling from somewhere else
	//****************************************************************
	public void ExecBlock(boolean fromEXECCmd) {
		boolean BlockFinished = false;
		int nextToDo;
		int nextNode = -1;
		int clearNode = -1;
		RunNode parNode = null;
	    
		// ---------------------------------------------------------
		// Loop thru each Run Node (array is 1 Based !!)
		// Start where the block left off if it was previously run,
		// or start at 1 if it is new. Can test for that because the
		// default value of Status is zero.
		// ---------------------------------------------------------
		if (getStatus() < 1) {
			setStatus(1);
		} // if
		do {
			RunNode RunNd = getRN()[getStatus()];
		    
			this.assocCLRuntime.ShowTrace("Executing command:" + this.getName() + ":" + RunNd.getIndex() + "  -  " + RunNd.getText());
			// ---------------------------------------
			// Status panel - Active Command
			// ---------------------------------------
			this.assocCLRuntime.activeCmd = this.getName() + ":" + RunNd.getIndex() + "  -  " + RunNd.getText();
			// ---------------------------------------
			// Command Execution
			// ---------------------------------------
			this.assocCLRuntime.stopHit=false;
            // With run_cmd_blk_without_reset every node runs again. Otherwise nodes already fired
            // are passed over as if they returned NEXTCMD.
            if (this.assocCLRuntime.run_cmd_blk_without_reset) {nextToDo=RunNd.DoCmdNode();}
			else
			if (RunNd.getState()!=RunNode.NODEFIRED) 
				nextToDo=RunNd.DoCmdNode();
			else
				nextToDo=NEXTCMD;
            // ---------------------------------------
            // If stopHit is set, clear it and the
            // exitHit also, since those two are used
            // together and we are now finished with
            // what called for them.
            // ---------------------------------------
            if (this.assocCLRuntime.stopHit)
            {
                this.assocCLRuntime.exitHit = false;
                this.assocCLRuntime.stopHit=false;
            }
            
            // ---------------------------------------
            // If flag got set then get out.
            // (DoCmdNode could have called DO UNDO)
            // ---------------------------------------
			if (this.assocCLRuntime.doUndo) {
				return;
			} // if
            
			if (nextToDo == EXITBLOCK) {
				BlockFinished = true;
				nextNode = -1;
			} else if (nextToDo == NEXTCMD) {
				nextNode = RunNd.getNdNext();
				// With no next sibling, the walk climbs the tree. A parent whose key starts with F
				// or W becomes the next node itself, so its body runs again. Otherwise the next
				// sibling of the parent, or of a higher ancestor, is taken.
				if (nextNode == -1) {
					// ---------------------------------------
					// Look for an IF node that may be higher
					// on the tree in case there are more
					// commands after it. May end up with 2
					// runNodes which is ok.
					// ---------------------------------------
					nextNode = findNextSibling(RunNd.getIndex());
					clearNode = RunNd.getParent();
					try
					{
					parNode = this.getRN()[RunNd.getParent()];
					if (nextNode == -1 && (parNode.getKey().startsWith("F") || parNode.getKey().startsWith("W"))) 
					{
						nextNode = parNode.getIndex();
					} // if
					while (nextNode == -1) {
						nextNode = findNextSibling(parNode.getIndex());
						if (nextNode == -1) {
							if (parNode.getKey().startsWith("F") || parNode.getKey().startsWith("W")) {
								nextNode = parNode.getIndex();
							} else
							{
                                parNode=this.getRN()[parNode.getParent()];
								if (parNode.getKey().startsWith("F") || parNode.getKey().startsWith("W")) {
									nextNode = parNode.getIndex();
								} // if
								else
                                    {
    								if (parNode.getNdNext()!=-1)
    									nextNode = parNode.getNdNext();
                                    }
							} // else
						} // if
					} // while
                    }
                    catch(Exception e2)
                    {
                       nextNode = RunNd.getParent();
                        if (nextNode != -1)
                        {
                            String keyStr=this.getRN()[nextNode].getKey();
                            if (keyStr.charAt(0)=='I')
                            {
                                nextNode=this.getRN()[nextNode].getNdNext();
                            }
                        }
                    }
				} // if
			} else if (nextToDo == ENTERSUB) {
				nextNode = RunNd.getChild();
				if (nextNode != -1) {
					clearNode = nextNode;
					// Entering a sub-level sets status -1 on the first child and on every node
					// along its ndNext chain, so they run afresh. With no child, execution
					// continues at the node's own ndNext.
					this.getRN()[clearNode].setStatus(-1);
					for (clearNode=this.getRN()[clearNode].getNdNext(); clearNode!=-1;clearNode=this.getRN()[clearNode].getNdNext()) 
						this.getRN()[clearNode].setStatus(-1);
				} // if
				if (nextNode == -1) {
					nextNode = RunNd.getNdNext();
				} // if
			} // else
			if (this.assocCLRuntime.StopExec) {
				this.assocCLRuntime.ShowTrace("          ", true);
				return;
			} // if
            if (this.assocCLRuntime.doUndo)
                return;
            
			// Saving nextNode as status lets a later call resume here. A value of -1 ends the
			// loop.
			setStatus(nextNode);
		} while (!BlockFinished && nextNode != -1
				&& !this.assocCLRuntime.StopExec && !this.assocCLRuntime.exitHit);
        
		// -----------------------------------------------------------------
		// When emulating the servlet (and not called from EXEC), build the
		// end screen as HTML, show it in the browser and read back its data.
		// Otherwise, when the starting command block finishes outside of
		// standalone mode, show the system done screen and wait until the
		// display mode changes.
		// -----------------------------------------------------------------
		if (!fromEXECCmd && assocCLRuntime.EmulateServlet) {
			if (this.assocCLRuntime.SrvDefEndScreen.length() == 0) {
				this.assocCLRuntime.SrvDefEndScreen = "RuleBook_Final_Default.html";
			}
			// -------------------------------------------------------------
			// define a RunNode to allow calls out to needed external methods
			// -------------------------------------------------------------
			try {
				// A failed HTML build returns without launching the browser program or reading any
				// data.
				if(!assocCLRuntime.buildHTMLForm(null, assocCLRuntime.EmulateServletFile+".html", assocCLRuntime.SrvDefEndScreen, false)) {
					return;
				}
				
				this.assocCLRuntime.firstScr = false;
				RunNode rn = new RunNode(assocCLRuntime);
				rn.DoEXTERNCmd("EXTERN  \""
						+ this.assocCLRuntime.GarvezoBrowserProgram
						+ "\" "
                        + this.assocCLRuntime.EmulateServletFile
                        + ".html EmulateServlet-" + this.assocCLRuntime.EmulateServletFile
                        + ".dat !WAIT");
                // Reads back the .dat file named on the EXTERN command line above.
                this.assocCLRuntime.ReadData(this.assocCLRuntime.EmulateServletFile+".dat", 1, null, false);
				this.assocCLRuntime.displayMode = 0;
			} // try
			catch (Exception e) {
				this.assocCLRuntime.ShowTrace("ERROR: Error building or reading data from HTML file - " + e.toString());
			} // catch
			return;
		} // if
		else
		if (!assocCLRuntime.isStandalone && getName().equalsIgnoreCase(this.assocCLRuntime.KB.getStartingCmdBlock()))
		{
			// displayMode is bumped, then set to 3 or 2 below. Each wait loop exits once it leaves
			// that value.
			this.assocCLRuntime.displayMode++;
			this.assocCLRuntime.exitHit=false;
			if(this.assocCLRuntime.SystemDoneScr.length()>0) {
				this.assocCLRuntime.displayMode=3;
				try {
					this.assocCLRuntime.ShowScreen(3,this.assocCLRuntime.SystemDoneScr,false,false,true);
					// Polls every 100 ms, blocking this thread until displayMode is changed
					// elsewhere or StopExec is set.
					while (this.assocCLRuntime.displayMode==3 && !this.assocCLRuntime.StopExec) {
						try {Thread.sleep(100);}
						catch(Exception e) {}
					}
				}
				catch(Exception e) {}
			}
			else {
				this.assocCLRuntime.displayMode=2;
				this.assocCLRuntime.ShowScreen(2,"TEXT \" System Done \" FORMAT: NoBack LastScreen  SIZE=14 STYLE=Bold FCOLOR=255,0,0 BCOLOR=255,255,255",true,false,true);
				while (this.assocCLRuntime.displayMode==2 && !this.assocCLRuntime.StopExec) {
					try {Thread.sleep(100);}
					catch(InterruptedException e) {}
				}
			}
		} // if
		this.assocCLRuntime.ShowTrace("          ", true);
	} // ExecBlock()

	//****************************************************************
	// METHOD to find the next sibling of the listed node, but we 
	// do not want to look beyond the parent level. If there is no
	// next sibling then return -1.
	//****************************************************************
	public int findNextSibling(int nodeNum) {
		int numNodes, i, pnode; // 1 BASED
		boolean found;
		found = false;
        numNodes = RN.length-1;
		try
        {
        pnode=RN[nodeNum].getParent();
		if (pnode==-1)
			return -1;
		for (i=pnode+1;i<=numNodes;i++) {
			if (RN[i].getParent()==pnode) {
				if (found) {
					return i;
				}
				else
					if (i==nodeNum)
						found=true;
			} // if
		} // for
		return -1;
        }
        catch(Exception e)
        {
            return -1;
        }
	} // findNextSibling(int)
    
    

	//****************************************************************
	// METHOD to find a Node tagged as a Goto label target.
	// stNode is the default if nothing is found
	//****************************************************************
	public int findGotoNode(String nodeName, int stNode) {
		RunNode wkgNode;
		int atNode, numNodes;
		numNodes = RN.length-1;
		for (atNode = 1; atNode <= numNodes; atNode++) {
			wkgNode = RN[atNode];
            // A label is a node whose text starts with LABEL(name), compared without case. The
            // first match wins.
            if (wkgNode.getText().toUpperCase().startsWith("LABEL(" + nodeName.toUpperCase() + ")")) {
				return atNode;
			} // if
		} // for
		// For an unknown label, stNode comes back unchanged, so the caller's loop just carries on.
		this.assocCLRuntime.ShowTrace("ERROR: Goto label " + nodeName + " not found.");
		return stNode;
	} // findGotoNode(String,int)

	
	//*****************************************************************
	// METHOD to step through the runnodes of a logic block in 
	// hierarchical tree order. For a MetaBlock, the data rows are
	// read first and the block is run once for each row.
	//*****************************************************************
	public void RunBlkForward(boolean allowDerive) {
		URL fileURL = null;
        int rowLimit = 1000;
		boolean done = false;
		int rowCount = 0;
		URLConnection URLcnct = null;
		boolean doPOST = false;
		String postStr = "";
		URLConnection PostCon = null;
		String gotoPt = "";
        String XMLSpecFile="";
        String XML_MBFile="";
        String[] XMLCmdLines = new String[500];
        int maxXML_MbLines = 500;
        int XML_MBLineCount = 0;
        int retXML_MB_RowCount = 0;
        String XMLCmd = "";
        boolean MB_from_DB = false;
        int MB_DB_Num_of_col = 0;
        String MB_DB_FullData = "";
        int MB_DB_Num_values = 0;
        int MB_DB_Count = 0;
        String MB_DB_tempStr = "";
		if (assocCLRuntime.StopExec) {
			return;
		} // if
		this.assocCLRuntime.Quit_MB = false;
		
		String stemp = new String(), parStr;
		int i = 0, ikey;
		RunNode wkgNode;
		int atNode, numNodes;
		String key, keyParse;
		int atRow;
		int colCount;
		Variable v;
		
		// Blocks not marked allowed are skipped entirely. A status of 0 means not started and is
		// moved to 1.
		if (!isAllowed())
			return;
		if (status == 0) {
			status = 1;
		} // if
		atNode = getStatus();
		numNodes = RN.length-1; // 1 BASED
		// Without a MetaBlock the block runs once from the saved status. Only nodes keyed T or A
		// that are still NODEUNKNOWN are fired, and status records the last node reached.
		if (getMetaBlockFile(false).length() == 0) {
            this.assocCLRuntime.inMetablock = false;
			for (atNode = getStatus(); atNode <= numNodes; atNode++) {
				wkgNode = RN[atNode];
				key = wkgNode.getKey();
				if (key.charAt(0) == 'T' || key.charAt(0) == 'A') {
					if (wkgNode.getState() == RunNode.NODEUNKNOWN) 
						gotoPt=wkgNode.FireNode(allowDerive, null);
					
                    if (this.assocCLRuntime.doUndo) {
						return;
					} // if
                    if (this.assocCLRuntime.exitHit)
                        return;
					if (this.assocCLRuntime.returnHit) {
						return;
					} // if
					if (gotoPt.length() > 0) {
						// atNode is set to the LABEL node and the for loop then adds one, so
						// firing resumes at the node after the label.
						atNode = findGotoNode(gotoPt, atNode);
						gotoPt = "";
					} // if
				} // if
				status = atNode;
			} // for
		} else {
			// -----------------------------------------
			// Get the parsed MetaBlock file name
			// -----------------------------------------
			parStr = getMetaBlockFile(true);
			this.assocCLRuntime.ShowTrace("Running MetaBlock: " + parStr);
			this.assocCLRuntime.inMetablock = true;

            // -----------------------------------------------------------------------------------------------------------------
            // If the metablock data is from an XML source. In this case 
            // the specifications for the metablock will be in a file that has the XML data file name on the first line.
            // The second line is skipped, and each remaining line holds a column label and an XPath command separated
            // by a tab. EXSYS_XML_Interface is run for each XPath command and its results are returned to the engine
            // as tab separated column data.
            // -----------------------------------------------------------------------------------------------------------------
			InputStreamReader InStRead;
			BufferedReader inp;
            if (parStr.toUpperCase().startsWith("XML ")) {
                this.assocCLRuntime.ShowTrace("Getting Metablock data from XML Interface: " + parStr);
                try {
                    XMLSpecFile = parStr.substring(4);
                    this.assocCLRuntime.ShowTrace("Reading MetaBlock XML Interface file: " + XMLSpecFile);
                    try {
                        if(XMLSpecFile.substring(0,5).equalsIgnoreCase("HTTP:")) {
                            fileURL=new URL(XMLSpecFile);
                            }
                        else {
                        fileURL = new URL(this.assocCLRuntime.baseURL, XMLSpecFile);
                        }
                    } // try
                    catch (MalformedURLException e) {
                        this.assocCLRuntime.ShowTrace("ERROR:  Invalid URL for MetaBlock XML Interface file: " + XMLSpecFile);
                        this.assocCLRuntime.inMetablock = false;
                    } // catch
                    InStRead = null;
                    inp = null;

                    try {
                        URLcnct = fileURL.openConnection();
                        if (this.assocCLRuntime.ReadEncoding.equalsIgnoreCase("")) {
                            inp = new BufferedReader(new InputStreamReader(URLcnct.getInputStream()));
                            }
                        else {
                            inp = new BufferedReader(new InputStreamReader(URLcnct.getInputStream(),this.assocCLRuntime.ReadEncoding));
                        }
                        stemp = inp.readLine().trim(); // Get the 1st line of the file
                    } // try
                    catch (Exception e) {
                        this.assocCLRuntime.ShowTrace("ERROR: Can not read file " + XMLSpecFile);
                        this.assocCLRuntime.inMetablock = false;
                        return;
                    } // catch
                    
                    this.assocCLRuntime.ShowTrace("MetaBlock XML Data File = "+stemp);
                    XML_MBFile=stemp;
                    done = false;
                    XML_MBLineCount=0;              // The total number of Metablock commands/lines
                    stemp = inp.readLine().trim();
                    try {   
                        while (!done) {
                            stemp = inp.readLine();
                            if (stemp == null) {        // END OF FILE
                                // The count is stepped back at end of file so it holds the last
                                // filled index. Three command lines leave it at 2, and the build
                                // loop below runs k = 0..2.
                                XML_MBLineCount=XML_MBLineCount-1;
                                done = true;
                                continue;
                                } // if
                            this.assocCLRuntime.ShowTrace("MetaBlock XML Interface Line : "+stemp);
                            XMLCmdLines[XML_MBLineCount] = stemp;
                            XML_MBLineCount++;
                            // The command-line array doubles when within two slots of full. From
                            // 500 slots, the copy happens after the 499th line is stored.
                            if (XML_MBLineCount > maxXML_MbLines-2) {
                                String[] linesTemp = new String[maxXML_MbLines*2];
                                System.arraycopy(XMLCmdLines, 0, linesTemp, 0, XML_MBLineCount);
                                XMLCmdLines = linesTemp;
                                maxXML_MbLines = 2*maxXML_MbLines;
                                } // if
                              } 
                        }
                    catch (Exception e2) {
                        done = true;
                        }
                    finally{
                        try {
                            inp.close();	    // cleanup file streams
                            }
                        catch (Exception e) {}
                        }
                    this.assocCLRuntime.ShowTrace("Building MetaBlock File from XML data: ");
                    // Here metaBlockLabels holds one entry per command line, 0-based.
                    metaBlockLabels = new String[XML_MBLineCount+1];
                    for (int k=0;k<=XML_MBLineCount;k++)
                        {               
                        String[] tempStr = BreakOnTabs(XMLCmdLines[k]);     // Split the line on the tab into the COLUMN Header label and the XPath command
                        metaBlockLabels[k] = tempStr[0];
                        this.assocCLRuntime.ShowTrace("   MetaBlock Column Header "+k+" = "+tempStr[0]);
                        XMLCmd = tempStr[1];
                        XMLCmd = assocCLRuntime.ParseStr(XMLCmd, false, 2, false);
                        this.assocCLRuntime.ShowTrace("   MetaBlock XPath Command "+(k+1)+" = "+XMLCmd);
                        this.assocCLRuntime.RunExtApp("EXSYS_XML_Interface","\""+XML_MBFile+"\" "+XMLCmd,true);
                        String addStr = this.assocCLRuntime.extReturnedData;
                        this.assocCLRuntime.ShowTrace("   MetaBlock Column "+(k+1)+" Data = "+addStr);
                        String[] XMLColData = BreakOnTabs(addStr);
                        if (k==0) {                         //Establish the amount of rows of data for the metablock by using the first column
                            retXML_MB_RowCount = XMLColData.length;
                            rowCount = XMLColData.length;
                            this.assocCLRuntime.ShowTrace("Number of rows = "+rowCount);
                            metaBlockRows = new String[retXML_MB_RowCount+1];
                            for (int n=0; n<retXML_MB_RowCount; n++) {
                                metaBlockRows[n]="";
                                }
                            }
                        else{                           // Check that this column returned the same number of rows as the first Column
                            if (retXML_MB_RowCount != XMLColData.length) {
                                this.assocCLRuntime.ShowTrace("ERROR: XML MetaBlock commands do not all return the same amount of data: "+tempStr[1]);
                                }
                            } 
                        for (int n=0;n<retXML_MB_RowCount;n++) {
                            // Each column value is appended with a tab. Every row therefore ends
                            // in a tab, and BreakOnTabs returns one extra empty field after the
                            // labelled ones.
                            metaBlockRows[n] = metaBlockRows[n]+XMLColData[n]+"\t";
                            } 
                        } 
                    this.assocCLRuntime.ShowTrace("Finished building MetaBlock File from XML data ");
                    } // try
                catch(Exception ex) {
                    this.assocCLRuntime.ShowTrace("ERROR: Error building MetaBlock File from XML data - "+ex.toString());
                    } /// catch       
                }
            else{   
			if (parStr.trim().startsWith("GARVEZO_DB ")) {
                // "GARVEZO_DB " is 11 characters, so substring(10) plus trim drops the prefix.
                // "GARVEZO_DB rest" becomes "POST " + appletDBcall + "rest" and is then handled as
                // a POST.
                parStr="POST "+this.assocCLRuntime.appletDBcall.trim()+parStr.trim().substring(10).trim();
                MB_from_DB = true;
                this.assocCLRuntime.ShowTrace(">>> MetaBlock Data from Database");
                }
			if (parStr.substring(0,5).equalsIgnoreCase("POST ")) {
				doPOST = true;
				parStr = parStr.substring(5).trim();
				// Only a '?' after the first character splits the URL. Everything after it is sent
				// as the request body, followed by a CRLF.
				i = parStr.indexOf('?');
				if (i > 0) {
					postStr = parStr.substring(i + 1).trim();
					parStr = parStr.substring(0, i);
				} 
			} 
			
			try {
                // A name starting with HTTP: (any case) is used as a full URL; anything else is
                // resolved against baseURL.
                if(parStr.substring(0,5).equalsIgnoreCase("HTTP:")) {
                    fileURL=new URL(parStr);
                    }
                else {
                fileURL = new URL(this.assocCLRuntime.baseURL, parStr);
                }
			} // try
			catch (MalformedURLException e) {
				this.assocCLRuntime.ShowTrace("ERROR:  Invalid URL: " + parStr);
				this.assocCLRuntime.inMetablock = false;
			} // catch
			InStRead = null;
			inp = null;
			if (doPOST) {
				// ------------------------
				// Do the POST
				// ------------------------
				try {
					PostCon = fileURL.openConnection();
					PostCon.setUseCaches (false);
					PostCon.setDoOutput(true);
					OutputStreamWriter PostOut = new OutputStreamWriter(PostCon.getOutputStream ());
					PostOut.write(postStr);
					PostOut.write("\r\n");
					PostOut.flush ();
					PostOut.close ();
				} // try
				catch (Exception e) {
					this.assocCLRuntime.ShowTrace("ERROR:  Error POSTing data: " + parStr + " : " + e.toString());
					this.assocCLRuntime.inMetablock = false;
				} // catch
			} // if
			else
			{
				try {
					URLcnct = fileURL.openConnection();
				} // try
				catch (Exception e) {
					this.assocCLRuntime.ShowTrace("ERROR: Can not read file " + getMetaBlockFile(true));
					this.assocCLRuntime.inMetablock = false;
				} // catch
			} // else
			try {
				// ---------------------------------------------------------------------
				// Open the reader on the POST connection if the parms were POSTed,
				// otherwise on the plain URL connection, and then get the data
				// ---------------------------------------------------------------------
                if (!doPOST) {
                    if ( this.assocCLRuntime.ReadEncoding.equalsIgnoreCase("")) {
                        inp = new BufferedReader(new InputStreamReader(URLcnct.getInputStream()));
                        }
                    else {
                        inp = new BufferedReader(new InputStreamReader(URLcnct.getInputStream(), this.assocCLRuntime.ReadEncoding));
                        }
                }
                else {
                    if ( this.assocCLRuntime.ReadEncoding.equalsIgnoreCase("")) {
                        inp = new BufferedReader(new InputStreamReader(PostCon.getInputStream()));
                        }
                    else {
                        inp = new BufferedReader(new InputStreamReader(PostCon.getInputStream(), this.assocCLRuntime.ReadEncoding));
                        }
                }
			} // try
			catch (Exception e) {
				this.assocCLRuntime.ShowTrace("ERROR: Can not read file " + getMetaBlockFile(true));
				this.assocCLRuntime.inMetablock = false;
			} // catch
			try
			{
				stemp = inp.readLine().trim(); // First line of file
				// contains the
				// column names
				this.assocCLRuntime.ShowTrace(">>> Metablock input data:  "+stemp);
			} //try 
			catch (Exception e)
			{
				this.assocCLRuntime.ShowTrace("ERROR: Can not read file " + getMetaBlockFile(true));
				this.assocCLRuntime.inMetablock = false;
				return;
			} //catch
			this.assocCLRuntime.ShowTrace("MetaBlock Labels: " + stemp);
			// The first line's tab-separated labels fix colCount. That count decides which later
			// lines are kept and, for database data, how many values form one row.
			String[] tempStr = BreakOnTabs(stemp);
			colCount = tempStr.length;
			if (MB_from_DB)
            {
                MB_DB_Num_of_col = colCount;
                this.assocCLRuntime.ShowTrace(">>> MetaBlock Data:  Number of columns = "+colCount);
            }
            metaBlockLabels = new String[colCount];
			for (i = 0; i < colCount; i++) {
				metaBlockLabels[i] = tempStr[i];
                this.assocCLRuntime.ShowTrace(">>> Metablock label #" + i + "  :  " + tempStr[i]);
			} // for
			metaBlockRows = new String[rowLimit];
            //Loop thru the remaining line in rows and columns the array as follows:
            //Row 1: [Label Column1 1] ,[Label in Column2 1...]
            //Row 2:...
			done = false;
            this.assocCLRuntime.inMetablock = true;
			i = 0;
			try {
				while (!done) {
					if (this.assocCLRuntime.StopExec) {
                        if(InStRead!=null) InStRead.close();
                        if (inp!=null) inp.close();
						return;
					} // if
					try
					{
					stemp=inp.readLine();
                    this.assocCLRuntime.ShowTrace(">>> Metablock input data:  "+stemp);
                    // Database data arrives as one line of tab-separated values that is cut into
                    // rows here. Reading then stops, since the whole result is in that line.
                    if (MB_from_DB) {           // If the data is coming from a Database, need to rebuild the data lines.
                        this.assocCLRuntime.ShowTrace(">>> Metablock breaking data into columns");
                        MB_DB_FullData = stemp;
                        MB_DB_FullData = MB_DB_FullData.replace('\n', '\t');
                        String[] MB_DB_Ind_Values = BreakOnTabs(stemp);     // Split the line on the tab
                        MB_DB_Num_values = MB_DB_Ind_Values.length;
                        this.assocCLRuntime.ShowTrace(">>> Metablock number of data items = "+MB_DB_Num_values);
                        MB_DB_Count = 0;
                        metaBlockRows = new String[(MB_DB_Num_values/MB_DB_Num_of_col)+2];
                        rowLimit = (MB_DB_Num_values/MB_DB_Num_of_col)+1;
                        // Grouping starts at value 1, so value 0 is never used. With 2 columns and
                        // values 0..6 the rows are (1,2), (3,4) and (5,6). A value count that
                        // leaves the last row short throws and ends reading.
                        for (i=1;i<MB_DB_Num_values;i=i+MB_DB_Num_of_col) {
                            MB_DB_tempStr = "";
                            for (int j=i;j<(i+MB_DB_Num_of_col);j++) {
                                MB_DB_tempStr =MB_DB_tempStr  + MB_DB_Ind_Values[j]+"\t";
                                }
                            // Remove the last extra tab
                            MB_DB_tempStr = MB_DB_tempStr.substring(0,MB_DB_tempStr.length()-1);
                            metaBlockRows[MB_DB_Count] = MB_DB_tempStr;
                            this.assocCLRuntime.ShowTrace(">>> Metablock row "+MB_DB_Count+" = "+MB_DB_tempStr);
                            MB_DB_Count++;
                        } 
                        rowCount=MB_DB_Count-1;
                        done=true;
                        stemp = null;
                    }
					} //try
					catch (Exception e)
					{
						done = true;
					} //catch
					if (stemp == null) {	// END OF FILE
						done = true;
						continue;
					} // if
					else
					{
						// A line is kept only if it has at least as many characters as there are
						// columns, which drops blank lines. With 3 columns, "a\tb" (3 characters)
						// is kept.
						if (stemp.length()>=colCount)
						{
						metaBlockRows[i] = stemp;
						// The row array doubles when the index passes rowLimit-2. From 1000 slots,
						// the copy happens after row 999 is stored and rowLimit becomes 2000.
						if (i > rowLimit-2)
						{
							String[] rowTemp = new String[rowLimit];
							int j;
							for (j=0;j<=i;j++)
								rowTemp[j]=metaBlockRows[j];
							metaBlockRows = new String[2 * rowLimit];
							for (j=0;j<=i;j++)
								metaBlockRows[j]=rowTemp[j];
							rowLimit=2 * rowLimit;
						} // if
                        i=i+1;
					} // if
					} // else
				} // while
			}
            catch (Exception e)
			{
                // A read error discards every row collected so far, so the block then runs for no
                // rows.
                i=0;
			} // catch
			finally
			{
				if (inp!=null)
                                    {
                                        try
                                        {
                                            inp.close();	// cleanup file streams
                                        }
                                        catch (Exception e) {}
                                    }
					if(InStRead!=null) {
                                            try
                                            {
                                                InStRead.close();
                                            }
                                            catch (Exception e) {}
                                        }
			} //finally
            // The final row count is set here, replacing any value set inside the read loop.
            if (MB_from_DB)
            {rowCount=MB_DB_Count;}
            else
            {rowCount=i;}
          }     // end not XML MetaBlock  
		} // else

		//****************************************
		// Now loop thru each variable row
		//****************************************
		for (atRow=0;atRow<rowCount;atRow++)
		{
            this.assocCLRuntime.ShowTrace("MetaBlock Row "+atRow+" :  "+metaBlockRows[atRow]);
			this.assocCLRuntime.ShowTrace("Running MetaBlock Row: " + metaBlockRows[atRow]);
			// For each row, values are split by tab, the whole block is cleared back to status 1,
			// and CLEAR variables are reset. So no node or listed variable keeps a value from the
			// previous row.
			String[] tempStr = BreakOnTabs(metaBlockRows[atRow]);
			colCount = tempStr.length;
			metaBlockCurrentValues = new String[colCount];
			for (i = 0; i < colCount; i++) {
				metaBlockCurrentValues[i] = tempStr[i];
			} // for
			ClearBlk();

            // Clear all the variables listed in the CLEAR portion of the metablock declaration
			if (metaBlockClear!=null)
            {
			// The CLEAR list is 1-based, like RN, so slot 0 is skipped.
			for (i = 1; i < getMetaBlockClear().length; i++) {
				v=this.assocCLRuntime.KB.FindVar(getMetaBlockClear()[i],true,true);
                if (v!=null)
                    v.ClearVar(false, false);
                else
                    this.assocCLRuntime.ShowTrace("ERROR: Unknown variable in MetaBlock CLEAR list : " + getMetaBlockClear()[i]);
            } // for
            } // if
			// ----------------------------------------------
			// Rerun the command block now with the values
			// tied into the logic and actions blocks
			// ----------------------------------------------
			
			for (atNode = getStatus(); atNode <= numNodes; atNode++) {
				wkgNode = RN[atNode];
				key = wkgNode.getKey();
                keyParse=wkgNode.getKey();
                if (keyParse.startsWith("I"))
                {
                    ikey=keyParse.indexOf(":");
                    if (ikey>0)
                    keyParse=keyParse.substring(2,ikey);
                    }
				//****************************************
				// Need to see if it is a Logic Block or
				// and Action Block. Only allowed to run
				// Logic and Action Blocks in a Command
				// Block.
				//****************************************
				if (key.charAt(0) == 'T' || key.charAt(0) == 'A') {
					if (wkgNode.getState() == RunNode.NODEUNKNOWN) {
						// The block is passed to FireNode here so the current row values can be
						// used; the plain path passes null.
						gotoPt=wkgNode.FireNode(allowDerive, this);
					} // if
					// Only doUndo stops a row early; exitHit and returnHit are not tested in this
					// loop.
					if (this.assocCLRuntime.doUndo) {
                        this.assocCLRuntime.inMetablock = false;
						return;
					} // if
					if (gotoPt.length() > 0) {
						atNode = findGotoNode(gotoPt,atNode);
						gotoPt = "";
					} // if
				} // if
				status = atNode;
			} // for
      		// Quit_MB ends the row loop after the current row has finished running.
      		if (this.assocCLRuntime.Quit_MB)
      			atRow = rowCount+1;
		} // for
        this.assocCLRuntime.inMetablock = false;
	} // RunBlkForward

	
	//****************************************
	//METHOD Clear all of the Nodes in the BLOCK
	//****************************************
	public void ClearBlk() {
		// Starts at 1 to skip the empty slot 0. Resetting status to 1 makes the next run start
		// from the first node.
		for (int i = 1; i <= getRN().length-1; i++) {
			getRN()[i].ClearNode();
		} // for
		setStatus(1);
	} // ClearBlk()

	
	//***************************************************
	// METHOD to copy the state of the Block to another
	//***************************************************
	public void copyState(Block to, boolean allocateSpace) {
        // A null target is ignored.
        if (to == null)
            return;
        
		to.setStatus(this.getStatus());
		to.setAllowed(this.isAllowed());
        to.setAllowInDeriv(this.isAllowInDeriv());
		
		// Without allocateSpace, to.RN must already have at least as many slots as RN. Slot 0 is
		// allocated but never copied.
		if (allocateSpace) {
			int count=RN.length;
			to.RN=new RunNode[count];
			for (int i=0;i<count;i++) {
				to.RN[i]=new RunNode(this.assocCLRuntime);
			} // for
		} // if
		for (int i = 1; i <= RN.length-1; i++) {
			RN[i].copyState(to.RN[i]);
		} // for
	} // copyState(Block)
	
	
	//*****************************************************
	//METHOD to break a String into its component parts
	//assumes delimiter is tab char.
	//*****************************************************
	public String[] BreakOnTabs(String s) {
		int x, y, count;
		count=1;
		x=s.indexOf("\t");
		while (x>-1) {
			count=count+1;
			x=s.indexOf("\t",x+1);
		}
		String[] val=new String[count];
		count=0;
		x=0;
		y=s.indexOf("\t");
		while (y>-1) {
			val[count]=s.substring(x,y);
			x=y+1;
			count=count+1;
			y=s.indexOf("\t",y+1);
		} // while
		val[count]=s.substring(x);
		return val;
	} // BreakOnTabs(String)
	
	
} // class Block
