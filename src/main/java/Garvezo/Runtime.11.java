package Garvezo;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

public class Runtime extends Applet implements MouseListener,KeyListener, WindowListener   {
	String GarvezoBrowserProgram = "GARVEZOBrowser.exe";

	boolean firstScr = true;
	
	boolean quoteExternalCalls = false;
	
	boolean DoingDBCommand = false;

	boolean StopExec; //if user clicks stop execution button

	long randNum = 0;

	boolean EmulateServlet = false;
	String EmulateServletFile = "";

	//undo
	KBFile[] UndoSet;
	int UndoAtPt = 0;
	int UndoMaxAlloc = -1;
	boolean UndoInAsk = false;
	boolean doUndo = true;
	boolean inMetablock = false;

	public KBFile KB;

	public int    displayMode = 0;

	Vector scrCbx; //all checkbox fields on screen

	public void TitleScreen()
	{

		if (KB.getNumTitleCmds() > 0)
		{
			ShowScreen(0, "", true, true, true);
		}
		else
		{
			//default title screen
			String s = "TEXT \" " + KB.getKBTitle() + " \" "
				+ "\t" +
				"TEXT \" " + KB.getKBAuthor()+ " \" ";
			ShowScreen(2, s, true, true, true);
		}
	}

	
	
	//API items
	public int API_NumberOfVariables()
	{
		return KB.getVars().length - 1;
	}

	public String API_GetVariableName(int i)
	{
		try{
		// The index goes straight into getVars(). A bad index or a null entry is caught and gives
		// an empty string.
		Variable v = KB.getVars()[i];
		return v.getName();
		} catch (Exception e) {}
		return "";
	}

	public int API_GetVariableType(int i)
	{
			// Codes 1-7 per type. An unknown type, an unknown continuous subtype or any exception
			// gives -1.
			try {
				Variable v = KB.getVars()[i];
				if (v.getVType() == Variable.STATICLIST)
					return 1;
				else if (v.getVType() == Variable.DYNAMICLIST)
					return 2;
				else if (v.getVType() == Variable.CONTINUOUS)
				{ 
					if (v.getCNType() == Variable.NUMERICVAL)
						return 3;
					else if (v.getCNType() == Variable.STRINGVAL)
						return 4;
					else if (v.getCNType() == Variable.DATEVAL)
						return 5;
					else
						return -1;
				}
				else if (v.getVType() == Variable.COLLECTION)
					return 6;
				else if (v.getVType() == Variable.CONFIDENCE)
					return 7;
				else
					return -1;
			}
			catch (Exception e) { return -1; }
	}

	public String API_GetValue(String s)
	{
		Variable v = KB.FindVar(s, true, true);
		return v.GetStringValueOfVar(s, false, "", "");
	}
		

	public void API_AssignValue(String varName, String varValue)
	{
		Variable v = KB.FindVar(varName, true, true);
		v.AssignVal(varValue, 0, true);
	}

	public void API_DoCmd( String s)
	{
		RunNode rn = new RunNode(this);
		rn.setText(s);
		rn.setKey("0000");	//no command key needed....
		rn.DoCmdNode();

	}

	//used to AskVar from another source
	public void API_AskVar(String v)
	{
		AskVar(v);
	}

	public void AskVar(String varName)
	{
		RunNode rn = null;
		boolean valueSet = false;
		boolean ValuesReset = false;
		boolean OtherValandResetBothSelected = false;
		Variable v = KB.FindVar(varName, true, true);
		if (v==null)
		{
			ShowTrace("ERROR: Unknown variable: " + varName);
			return;
		}
		v.setApp_LastClearState(0);

		//no value?
		if (v.getVType() == Variable.DYNAMICLIST && v.getSLDLNumValues()==0)
		{
			// An empty dynamic list is rebuilt before asking. If it is still empty, the error is
			// only traced and the ask goes on.
			v.setDLValueList();
			if (v.getSLDLNumValues()==0)
				ShowTrace("ERROR: Dynamic List Variable has no values to include in the list when asking the user for input:" + varName);
		}


		if (EmulateServlet)
		{
			try
			{
				// The form, browser and .dat read repeat until the variable is marked as asked, so
				// a .dat that never sets it reopens the form.
				while (valueSet == false)
				{
					if (buildHTMLForm(v, EmulateServletFile + ".html", "", true)==false)//asking app
						return;
	
					//run browser -- expects the .dat file to return values
					rn = new RunNode(this);
					UndoInAsk = true;
					firstScr = false;
					if (doUndo==false)
					{
						inMetablock = false;
						if (false)
						{
							UndoAtPt ++;
							KB.copyState(
								UndoSet[UndoAtPt % UndoMaxAlloc], true, true);
						}
					}
					
					// ReadData runs right after this call, so the browser must have written the
					// .dat file before the command returns; the !WAIT flag is passed for that.
					rn.DoEXTERNCmd( "EXTERN  \"" + this.GarvezoBrowserProgram + "\" file://" + EmulateServletFile + ".html  EmulateServlet-\"" + EmulateServletFile + ".dat\" !WAIT");
					ReadData(EmulateServletFile + ".dat", 1, null, true);
					valueSet = v.isRunValAsked();
					displayMode = 0;
					
					// With undo off, each round advances the undo point and copies the state into
					// slot UndoAtPt % UndoMaxAlloc. A ~UNDO line in the .dat sets doUndo back on.
					if (doUndo==false)
					{
						UndoAtPt++;
						KB.copyState(
							UndoSet[UndoAtPt % UndoMaxAlloc], true, true);
					}
				}
				return;
			} //end try
			catch (Exception e)
			{
				ShowTrace("ERROR: Error building or reading data from HTML file - " + e.toString(), true);
				return;
			}
		} //end emulate servlet

		String sTemp = "";
		 
		//Variable Header cmds
		if (KB.getVarHeaderCmds().length > 0)
		{
			for (int i = 0; i<KB.getVarHeaderCmds().length ; i++)
				sTemp += KB.getVarHeaderCmds()[i] + "\t";
		}

		int i;
		if (v.getNumDispCmdBefore()>0) 
		{
			for (i = 0; i<v.getNumDispCmdBefore(); i++)
				sTemp += v.getDispCmdBefore()[i] + "\t";
		}
		// Screen commands are joined with tabs, the same form ShowScreen(2, ...) gets from the
		// title screen.
		sTemp += "ASK [" + v.getName() + "]" + "\t";

		if (v.getNumDispCmdAfter()>0) 
		{
			for (i = 0; i<v.getNumDispCmdAfter(); i++)
				sTemp += v.getDispCmdAfter()[i] + "\t";
		}
	
		//AlsoAsk
		if ((v.getNumAlsoAsk()>0)==true)
		{
			// AlsoAsk entries are read from index 1 through getNumAlsoAsk() inclusive.
			for (i = 1; i<=v.getNumAlsoAsk(); i++)
			{
				Variable vAlso = KB.FindVar(v.getAlsoAsk()[i], true, true);
				//variable should exist - if not, no point to error here again
				if (vAlso == null)
					continue;
					
				vAlso.checkVarExtSources();
				//a dynamic list may set as not run and value asked aftera command processed
				//so  recheck this value
				if (vAlso.getVType() == Variable.DYNAMICLIST && vAlso.getSLDLNumValues()==0)
					vAlso.setDLValueList();
					
				//ask unanswered extra vars here
				if ( (!vAlso.isRunValAsked()) & (!vAlso.isRunFinalValue()))
				{
					if (vAlso.getNumDispCmdBefore()>0) 
					{ 
						for (int j = 0; j<vAlso.getNumDispCmdBefore(); j++)
							sTemp += vAlso.getDispCmdBefore()[j] + "\t";
					}
					// When a separator image is set, it goes after each extra variable's
					// before-commands and ahead of its ASK.
					if (KB.getVarSeparateWithJPG().trim().length()>0)
						sTemp += "IMAGE " + KB.getVarSeparateWithJPG() + "\t";
					sTemp += "ASK [" + v.getAlsoAsk()[i] + "] " + "\t";

					if (vAlso.getNumDispCmdAfter()>0) 
					{
						for (int j = 0; j<vAlso.getNumDispCmdAfter(); j++)
							sTemp += vAlso.getDispCmdAfter()[j] + "\t";
					}
				}
			}
		}

			
		//Variable Footer cmds
		if (KB.getVarFooterCmds().length > 0)
		{
			for (i = 0; i<KB.getVarFooterCmds().length ; i++)
				sTemp += KB.getVarFooterCmds()[i] + "\t";
		}
		displayMode = 3;
		ShowScreen(2, sTemp, true, false, true);
		
		// displayMode 3 marks the ask screen as open; this polls every 100 ms until something
		// changes displayMode or StopExec is set.
		while (displayMode == 3 && StopExec==false)
		{
			try
			{
				Thread.sleep(100);
					// After the modulo randNum is below 100000, and adding less than 1000 keeps it
					// below 101000.
					randNum %= 100000;
					randNum = (long) (randNum + 1000*Math.random());
				//to allow STOP button to work
				
				if (scrCbx.size() > 0)
				{
					//dynamic list values
					//FORMAT 3VARNUM:2ValNum, to get these values
					//need to parse value and compare.  If same variable
					//then extract valNum and determine if it is the last
					//value -- if last value determine if checked.  Record
					//value if checked.  Once done checking checkboxes
					//if something recorded see if set "reset all others to unknown"
					//if so, run through all checkboxes for that variable
					//and set to false except record one

					//this is inefficient, for each checkbox checks other checkboxes 
					//for the same variable.  But it ensures the right thing is done
					for (i=0; i<scrCbx.size(); i++)
					{
						// Checkbox names have the form "varNum:valNum", so "3:2" is value 2 of
						// variable 3; names without ':' are not checked here.
						Checkbox cbx = (Checkbox) scrCbx.elementAt(i);
						String s = cbx.getName();
						int x;
						x = s.indexOf(':');
						if (x > -1)
						{
							Long l = new Long(s.substring(0, x));
							int varNum = l.intValue();
							l = new Long(s.substring(x + 1));
							int valNum = l.intValue();
							if (KB.getVars()[varNum].getApp_LastClearsOthers() == 1 )
							{
								//is last clears others
								if (valNum==KB.getVars()[varNum].getSLDLNumValues() && cbx.getState()==true )
								{
									//is last value
									boolean otherValSet = false;
									for(int j=0; j < scrCbx.size(); j++)
									{
										Checkbox cbx2 = (Checkbox) scrCbx.elementAt(j);
										s = cbx2.getName();
										x = s.indexOf(':');
										if (x > -1)
										{
											l = new Long(s.substring(0, x));
											int varNum2 = l.intValue();
											l = new Long(s.substring(x + 1));
											int valNum2 = l.intValue();
											//if this is a different value but for same variable
											//and the value is selected, need to clear
											if (cbx2.getState()==true && varNum2 == varNum && valNum2 != valNum)
												otherValSet = true;
											if (cbx2.getState()==true && varNum2 == varNum && valNum2 == valNum)
											{
												//if another value set and we are here - need to clear
												if (otherValSet)
													OtherValandResetBothSelected = true;
												else
													OtherValandResetBothSelected = false;
											}
												
										}
									}
									// The last value and the other values take turns: the first
									// time both are checked, the others are cleared and
									// ValuesReset is set; the next time both are checked, the last
									// value is cleared instead and ValuesReset is cleared.
									if (OtherValandResetBothSelected)
									{	
										if (ValuesReset==false)
											{
												for(int j=0; j < scrCbx.size(); j++)
														{
															Checkbox cbx2 = (Checkbox) scrCbx.elementAt(j);
															s = cbx2.getName();
															x = s.indexOf(':');
															if (x > -1)
															{
																l = new Long(s.substring(0, x));
																int varNum2 = l.intValue();
																l = new Long(s.substring(x + 1));
																int valNum2 = l.intValue();
																if (varNum == varNum2 && valNum != valNum2)
																	cbx2.setState(false);
															}
														}
														ValuesReset = true;
											}
										else	
											{
												for(int j=0; j < scrCbx.size(); j++)
														{
															Checkbox cbx2 = (Checkbox) scrCbx.elementAt(j);
															s = cbx2.getName();
															x = s.indexOf(':');
															if (x > -1)
															{
																l = new Long(s.substring(0, x));
																int varNum2 = l.intValue();
																l = new Long(s.substring(x + 1));
																int valNum2 = l.intValue();
																if (varNum == varNum2 && valNum == valNum2)
																	cbx2.setState(false);
															}
														}
												ValuesReset = false;
											}
									}
								}//end if last value
							}//end if last value clears others
						}//end checkbox has ':'
					}//end Vector checkboxes
				} //end if Vector Size > 0
			}
			catch (Exception e) {}
		}//end while displaymode
	}//end AskVar(String)


	
	/**
	 * used to remove quotes from a string
	 */
	String dropQuote(String s)
	{
		// A blank string is returned unchanged. One leading quote with its closing quote is
		// removed, then one more trailing quote if present, so "abc" and abc" both give abc.
		if (s.trim().length() == 0) return s;
		String t = s;
		if (t.charAt(0) == '"')
		{
			t = s.substring(1);
			if (t.charAt(t.length()-1)=='"')
				t = t.substring(0, t.length()-1);
		}
		//drop a trailing quote
		if (t.length()>=1 && t.charAt(t.length()-1)=='"')
			t = t.substring(0, t.length()-1) ;

		return t;
	} //end dropQuote

	int ReadData(String inpStr, int source, BufferedReader InpBR, boolean includeQuotes)
	{

		String s = "";
		int retval = 0; //datavalue assigned flag

			BufferedReader br;

		if (InpBR != null) 
			br = InpBR;
		else
		{
			//strip quotes, etc
			if (inpStr.substring(0, 4).equalsIgnoreCase("READ"))
				s = inpStr.substring(4);
			else
				s = inpStr;
			s = dropQuote(s.trim());
	
			ShowTrace("Reading data from file " + s);
				
			br = KB.findDataSource(s, true);
			if (br == null) 
			{	
				ShowTrace("ERROR: Could not execute READ command: " + s + "\n");
				return 0; //exit
			}
		}

		
		try
		{
			//read until EOF or END String reached
			String sTemp = br.readLine();
         
			readSource: while (sTemp != null)			
			{
				// Lines shorter than 3 characters are skipped.
				if (sTemp.length() >= 3) 
				{
					if (sTemp.trim().substring(0, 3).equalsIgnoreCase("END"))
						return retval;

					//~UNDO stops reading and turns undo on
					if (sTemp.trim().toUpperCase().startsWith("~UNDO"))
					{
						doUndo = true;
						break readSource;
					}

					if (sTemp.trim().toUpperCase().startsWith("~RESTART"))
					{
						KB.initAskedData();
						KB.clearHow();
						UndoAtPt = 0;
						doUndo = true;
						KB.setSysDefaultBackground(KB.getOrigSysDefBackground());
						firstScr = true;
						break readSource;
					}

					sTemp = sTemp.trim();

					//separate variable from data
					int x = sTemp.indexOf(']');
					int x2 = sTemp.indexOf('[');
					if ((x > -1 && x2 > -1))
					{
						ShowTrace( "Data read from file " + s + " : " + sTemp);
						// The return value is 1 once any bracketed line is read, even if no
						// assignment follows.
						retval = 1; //datavalue assigned

						String vName = sTemp.substring(x2 + 1, x);
						String val = sTemp.substring(x + 1).trim();
						// "[X] =" becomes a blank that trims to empty, so nothing is assigned.
						// "[X] =5" gives 5, and "[X] ==5" loses its second '=' below.
						if (val.equalsIgnoreCase("="))
							val = " ";
						else if (val.startsWith("=")) 
							val = val.substring(1); //drop equal sign

						if (val.trim().length()>0)
						{
							Variable v = KB.FindVar(vName, true, true);
							if (v != null)
							{
								if (val.charAt(0) == '=')
									val = val.substring(1).trim();
							
								if (v.getVType() == Variable.CONTINUOUS && v.getCNType() == Variable.STRINGVAL)
								{
									// String values get quotes when includeQuotes or
									// quoteExternalCalls is set, unless they already start with
									// one, so abc becomes "abc".
									if ((includeQuotes || quoteExternalCalls)
										&  val.trim().charAt(0) != '"') 
										val = "\"" + val + "\"";
								}

								if (val.trim().length()>0)
									KB.AssignVar(vName, val, true, false, source);
							}
						}
					}
					else if (DoingDBCommand== true)
						//assume error, need to display to user
					{
						ShowTrace( "GARVEZO_DB command returned: " + sTemp);
					}
					else
					{
						ShowTrace( "Error: Returned data could not be assigned: " + sTemp);
						//go on...
					}
				}						
				sTemp = br.readLine();
				if (sTemp == null)
					return retval;
			}

			//since here with break statement closes the data properly
            if (InpBR==null)
				KB.closeDataSource(s);
			else
				br.close();
		}
		catch (IOException e)
		{
			// An IO error returns 0 even if some values were already assigned.
			ShowTrace("ERROR:  Error reading data file ", true);
			return 0;
		}
		
		return retval;

	}//end ReadData
   
} //end class
