package Garvezo;

import java.applet.Applet;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;

/**
 * Builds screens from HTML or JavaScript templates whose commands sit in "<!-- ... -->" segments.
 */
public class Runtime extends Applet implements MouseListener, KeyListener, WindowListener {

	/**
	 * While true, RESTART is marked disabled in the built screen.
	 */
	boolean firstScr = true;
	/**
	 * Names built on the current screen, as "  [name]". This code adds to it but never clears it.
	 */
	String varsAskedInScrn = "";
	/**
	 * Output buffer that the builders append to directly.
	 */
	String TmpltRetStr;
	public KBFile KB = null;
	/**
	 * At 0 or less, UNDO is marked disabled in the built screen.
	 */
	int UndoAtPt = 0;


	/**
	 * Drops a leading "<!-- ... -->" and returns the trimmed rest, so "<!-- X --> text" gives
	 * "text". Without "-->" the trimmed line is kept whole.
	 */
	private String dropComment(String SkipStr) {
	if (SkipStr.trim().startsWith("<!--")) {
	  int y = SkipStr.indexOf("-->");
	  if (y > 0) {
		if (y + 3 < SkipStr.length()) return SkipStr.substring(y+3).trim();
		return "";
	  }
	}
	return SkipStr.trim();
	}


	//----------------------------------------------------------------
	// handle_Garvezo_repeat
	//
	//  Adds the lines up to REPEAT_END for one value and returns the
	//  line before REPEAT_END
	//----------------------------------------------------------------
	private int handle_Garvezo_repeat(int startPt, String[] s, Variable v, int ValueNum, boolean fromAsk, String startingStr) {
	String repStr = "";
	int VNum = 0, DefValue = 0;
	String DefValueString = "";
	boolean setSelected = false;
	int i = startPt + 1;

	if (v != null) {
	  v.getName(); VNum = v.FindVarNumber();
	  if (v.getDefaultValue().length() > 0) {
		if (v.getVType() != Variable.STATICLIST && v.getVType() != Variable.DYNAMICLIST) DefValueString = v.getDefaultValue();
		else if (v.FindValueNumArray(v.getDefaultValue()) != null) DefValue = v.FindValueNumArray(v.getDefaultValue())[0];
	  }
	}

	try {
	  i = startPt;
	  // Returns i-1, the line before REPEAT_END, so the caller reads REPEAT_END next. Without
	  // REPEAT_END it returns s.length; on an exception it returns the failing line.
	  while (true) {
		if (i >= s.length) return i;
		// the first line is passed in already read
		String tempStr = (i == startPt ? startingStr : s[i]);
		if (tempStr.substring(4).trim().toUpperCase().startsWith("REPEAT_END")) break;

		String unparsedTempStr = tempStr;
		tempStr = ReplaceVarParams(unparsedTempStr, v, ValueNum, fromAsk);

		if (tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_CMD")) {
		  int x = tempStr.toUpperCase().indexOf("GARVEZO_CMD");
		  int y = tempStr.indexOf("-->");
		  if (y > 0) {
			API_DoCmd(tempStr.substring(x+10, y).trim());
			tempStr = ReplaceVarParams(unparsedTempStr, v, ValueNum, fromAsk);
		  }
		}

		int n;
		if (tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF") &&
			(n = check_Garvezo_if(i, s, v, tempStr)) > i) i = n-1;
		else TmpltRetStr += tempStr;
		i++;
	  }
	}
	catch (Exception e) {
	  ShowTrace("ERROR:  Error handling GARVEZO_REPEAT for [" + v.getName() + "]", true);
	  return i;
	}
	return i-1;
	}


	//----------------------------------------------------------------
	// check_Garvezo_if
	//
	//  Returns the line to continue at: the GARVEZO_IF line itself if
	//  the test is true, otherwise the matching END_IF / IF_END line
	//----------------------------------------------------------------
	private int check_Garvezo_if(int stPt, String[] s, Variable wkgVar, String ParsedStr) {
	try {
	  for (int i = stPt; i < s.length; i++) {
		String tempStr = (i == stPt ? ParsedStr : s[i]);
		if (tempStr.length() > 5 && tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {
		  int x = tempStr.toUpperCase().indexOf("GARVEZO_IF");
		  int y = tempStr.indexOf("-->");
		  if (y < 0) {
			ShowTrace("ERROR: No closing --> found for GARVEZO_IF");
			return stPt + 1;
		  }
		  String testExpr = tempStr.substring(x+9, y).trim();

		  // such expressions are not evaluated here and count as true
		  boolean skipExpr = false;
		  if (testExpr.indexOf("[.") > -1) skipExpr = true;
		  if (testExpr.toUpperCase().indexOf("VARIABLE_VALUE_") > -1) skipExpr = true;
		  if (skipExpr) testExpr = "1>0";

		  // This test ignores case and matches a prefix, so "[NAMEX" also counts for a variable
		  // named NAME. Because it runs second, it overrides the forced-true case above.
		  if (wkgVar != null && testExpr.toUpperCase().indexOf("[" + wkgVar.getName().toUpperCase()) > -1) {
			ShowTrace("Warning: Recursive call.  [" + wkgVar.getName() + "] used in GARVEZO_IF to build screen for [" + wkgVar.getName() + "]");
			testExpr = "0>1";
		  }

		  Expr expr = new Expr(this);
		  expr.setStr(testExpr, null);
		  expr.Evaluate(true, false, true, false);
		  if (expr.isBValue()) return i;

		  // skip to the matching end, counting nested GARVEZO_IFs
		  int ifCount = 1;
		  for (int j = i+1; j < s.length; j++) {
			if (s[j].length() > 5) {
			  if (s[j].substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) ifCount++;
			  else if (s[j].substring(4).trim().toUpperCase().startsWith("END_IF") ||
					   s[j].substring(4).trim().toUpperCase().startsWith("IF_END")) {
				s[j].indexOf("-->");
				ifCount--;
			  }
			  if (ifCount == 0) return j;
			}
		  }
		}
	  }
	}
	catch (Exception e) {
	  ShowTrace("ERROR: Error handling GARVEZO_IF", true);
	}
	// Reached on an exception or when no GARVEZO_IF is found from stPt on.
	return s.length;
	}


   private void Build_servlet_scr(Variable v, String InpScr, boolean justAskPart, boolean fromAsk, int justOneAskStartPt, int justOneAskEndPt, String varsAsked) {
	boolean inCorrectAskPart = false, varAsked = false;
	Variable defVar = v;
	String vname, retStr = "", DefValueString = "";
	int wkgValueNum = 1, vNum, VNum, DefValue = 0, z, y, x;
	String[] s;
	String endStr = "";
	boolean found, varAlreadyFound = false;

	if (v == null) { vname = ""; VNum = 0; }
	else {
	  vname = v.getName(); VNum = v.FindVarNumber();
	  // A variable already built on this screen adds nothing. A null v builds with an empty name
	  // and skips this check.
	  if (varsAskedInScrn.indexOf("[" + vname + "]") > -1) return;
	  varsAskedInScrn += "  [" + vname + "]";
	}
	// Entries are space-separated, and the also-ask lookup needs a space on both sides of a name,
	// so a caller's string should end with a space.
	varsAsked += vname + " ";

	s = split(InpScr,"<!--");

	// -1 for both ends means the whole template; otherwise the range is inclusive.
	for (int i=(justOneAskStartPt == -1 ? 0 : justOneAskStartPt); i <= (justOneAskEndPt == -1 ? (s.length-1) : justOneAskEndPt); i++) {
	  // Each segment needs at least four characters, the length of "<!--", or the substring(4)
	  // tests throw here, outside any try. That is also why the blank placeholders below have four
	  // or more spaces.
	  String tempStr = s[i], unparsedTempStr = tempStr;
	  tempStr = ReplaceVarParams(tempStr, v, -1, fromAsk);

	  inCorrectAskPart = false;

	  if (!justAskPart && tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_CMD")) {
		int x1 = tempStr.toUpperCase().indexOf("GARVEZO_CMD");
		int y1 = tempStr.indexOf("-->");
		if (y1 > 0) {
		  API_DoCmd(tempStr.substring(x1+10, y1).trim());
		  // The raw line is replaced again after the command, so the replacements see anything the
		  // command changed.
		  tempStr = ReplaceVarParams(unparsedTempStr, v, -1, fromAsk);
		}
	  }

 
	  int k;

	  if (!justAskPart && tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {
		k = check_Garvezo_if(i, s, null, tempStr);
		if (k != i) { i = k-1; continue; }
	  }

	  // List values are numbered from 1 and collection items from 0; other types get one pass with
	  // -1. This runs even in ask-only mode.
	  if (tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_REPEAT")) {
		z = i+1;
		if (v != null) {
		  if (v.getVType() == Variable.STATICLIST ||
			  v.getVType() == Variable.DYNAMICLIST) {

			for (int n=1; n <= v.getSLDLNumValues(); n++)
			  z = handle_Garvezo_repeat(i, s, v, n, true, s[i]);
		  }
		  else if (v.getVType() == Variable.COLLECTION) {
			for (int n=0; n < v.getRunCOLnumInList(); n++)
			  z = handle_Garvezo_repeat(i, s, v, n, true, s[i]);
		  }
		  else  z = handle_Garvezo_repeat(i, s, v, -1, true, s[i]);
		}
		tempStr = "         "; i = z;
	  }

	  // Build ask part of screens if applicable

	  if (tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_ASK")) {
		x = s[i].toUpperCase().indexOf("GARVEZO_ASK");
		y = s[i].indexOf("-->");
		if (y == -1) { ShowTrace("ERROR: No closing --> found for GARVEZO_ASK "); break;}

		// Only the first matching GARVEZO_ASK is used; later ones are skipped to their ASK_END.
		// Type and StrLike matching need v to be non-null.
		found = false;

		if (varAlreadyFound) found = false;
		else {
		  String testStr = tempStr.substring(x+10, y).trim();
		  if (testStr.equalsIgnoreCase("VARIABLE")) found = true;
		  else if ((testStr.equalsIgnoreCase("STATIC_LIST") || testStr.equalsIgnoreCase("STATIC LIST")) && v.getVType() == Variable.STATICLIST) found = true;
		  else if ((testStr.equalsIgnoreCase("DYNAMIC_LIST") || testStr.equalsIgnoreCase("DYNAMIC LIST")) && v.getVType() == Variable.DYNAMICLIST) found = true;
		  else if (testStr.equalsIgnoreCase("CONTINUOUS") && v.getVType() == Variable.CONTINUOUS) found = true;
		  else if (testStr.equalsIgnoreCase("NUMERIC") && v.getVType() == Variable.CONTINUOUS && v.getCNType() == Variable.NUMERICVAL) found = true;
		  else if (testStr.equalsIgnoreCase("STRING") && v.getVType() == Variable.CONTINUOUS && v.getCNType() == Variable.STRINGVAL) found = true;
		  else if (testStr.equalsIgnoreCase("DATE") && v.getVType() == Variable.CONTINUOUS && v.getCNType() == Variable.DATEVAL) found = true;
		  else {
			StrLike likeTest = new StrLike();
			likeTest.setStr(testStr,"[" + v.getName() + "]");
			if (likeTest.isLike())
			  found = true;
		  }
		}

		if (!found) {
		  // Stops just before ASK_END so it is read next. Without ASK_END the block's lines are
		  // handled as ordinary lines.
		  tempStr = "      ";
		  for (int k1=i+1; k1 < s.length; k1++)
			if (s[k1].substring(4).trim().toUpperCase().startsWith("ASK_END")) { i = k1-1; break; }
		}
		else if (found)  {
		  inCorrectAskPart = true; varAsked = true; varAlreadyFound = true;
		  // check_Garvezo_Ask appends the block itself and returns its ASK_END, so i lands just
		  // before it.
		  i = check_Garvezo_Ask(i, s, v, tempStr)-1; tempStr = "        ";
		  if (v.getNumAlsoAsk() > 0) {
			String tempScrnSoFar = TmpltRetStr;
			for (int n =1; n <= v.getNumAlsoAsk(); n++) {
			  // Also-ask names are read from index 1 to getNumAlsoAsk(). Each is built in ask-only
			  // mode into an emptied TmpltRetStr and then added to the saved screen so far.
			  Variable vAlso = KB.FindVar(v.getAlsoAsk()[n],true,true);
			  if (vAlso != null) {
				vAlso.checkVarExtSources();
				if (vAlso.getVType() == Variable.DYNAMICLIST && vAlso.getSLDLNumValues() == 0) vAlso.setDLValueList();
				// if run value has not been asked and the variable hasn't already been built in this loop
				if (!vAlso.isRunValAsked() && varsAsked.indexOf(" " + vAlso.getName() + " ") < 0) {
				  TmpltRetStr = "";
				  Build_servlet_scr(vAlso, InpScr, true, true, -1, -1, varsAsked);
				  tempScrnSoFar += TmpltRetStr;
				}
			  }
			}
			TmpltRetStr = tempScrnSoFar;
		  }
		}
	  }

	  if (!justAskPart && tempStr.substring(4).trim().toUpperCase().startsWith("FOR_EACH")) {
		int ForEachStart = i, ForEachEnd = -1;
		for (int k1=i+1; k1 < s.length; k1++)
		  if (s[k1].substring(4).trim().toUpperCase().startsWith("EACH_END")) { ForEachEnd = k1; break; }
		// This search is case-sensitive, unlike the keyword test above, so a lowercase keyword
		// leaves testStr empty.
		x = tempStr.indexOf("FOR_EACH");
		y = tempStr.indexOf("-->");
		String testStr = (x > 0 && y > 0 ? tempStr.substring(x+8,y).trim() : "");

		// while building one FOR_EACH pass the command line is only copied
		if (justOneAskStartPt != -1) {
		  if (justAskPart && !inCorrectAskPart) continue;
		  // Expanding here would restart the FOR_EACH on every pass and recurse without end, since
		  // each pass begins at the FOR_EACH line.
		  tempStr = dropComment(tempStr);
		  if (tempStr.length() > 0) TmpltRetStr += " " + tempStr;
		  continue;
		}

		if (testStr.equalsIgnoreCase("CONFIDENCE_DECENDING") ||
			testStr.equalsIgnoreCase("CONFIDENCE_ASCENDING")) {

		  int doSort, sortedNum = 0;
		  if (testStr.equalsIgnoreCase("CONFIDENCE_ASCENDING")) doSort = 2;
		  else doSort = 1;

		  // Variable slot 0 is skipped, and only confidence variables with a value are sorted.
		  // doSort is 1 for CONFIDENCE_DECENDING and 2 for CONFIDENCE_ASCENDING.
		  Variable[] vSort = new Variable[KB.getVars().length + 1];
		  for (int varNum = 1; varNum < KB.getVars().length; varNum++)
			if (KB.getVars()[varNum].getVType() == Variable.CONFIDENCE &&
				KB.getVars()[varNum].HasAValue(true))
				vSort[sortedNum++] = KB.getVars()[varNum];

		  if (sortedNum > 0) {
			SortArray(vSort, sortedNum, doSort);
			for (vNum=0; vNum < sortedNum; vNum++)
			  Build_servlet_scr(vSort[vNum], InpScr, justAskPart, fromAsk, ForEachStart, ForEachEnd-1, " ");
		  }
		}
		else for (vNum = 1; vNum < KB.getVars().length; vNum++)  {
		  Variable wkgVar = KB.getVars()[vNum];
		  found = false;
		  if (testStr.equalsIgnoreCase("VARIABLE")) found = true;
		  else if ((testStr.equalsIgnoreCase("STATIC_LIST") || testStr.equalsIgnoreCase("STATIC LIST") || testStr.equalsIgnoreCase("LIST")) && wkgVar.getVType() == Variable.STATICLIST) found = true;
		  else if ((testStr.equalsIgnoreCase("DYNAMIC_LIST") || testStr.equalsIgnoreCase("DYNAMIC LIST")) && wkgVar.getVType() == Variable.DYNAMICLIST) found = true;
		  else if (testStr.equalsIgnoreCase("CONTINUOUS") && wkgVar.getVType() == Variable.CONTINUOUS) found = true;
		  else if (testStr.equalsIgnoreCase("NUMERIC") && wkgVar.getVType() == Variable.CONTINUOUS && wkgVar.getCNType() == Variable.NUMERICVAL) found = true;
		  else if (testStr.equalsIgnoreCase("STRING") && wkgVar.getVType() == Variable.CONTINUOUS && wkgVar.getCNType() == Variable.STRINGVAL) found = true;
		  else if (testStr.equalsIgnoreCase("DATE") && wkgVar.getVType() == Variable.CONTINUOUS && wkgVar.getCNType() == Variable.DATEVAL) found = true;
		  else if (testStr.equalsIgnoreCase("COLLECTION") && wkgVar.getVType() == Variable.COLLECTION) found = true;
		  else if (testStr.equalsIgnoreCase("CONFIDENCE") && wkgVar.getVType() == Variable.CONFIDENCE) found = true;
		  else if (testStr.equalsIgnoreCase("INPUT") && wkgVar.isRunValAsked() && !wkgVar.isUseInitialize() && !wkgVar.isNeverAsk()) found = true;
		  else {
			StrLike likeTest = new StrLike();
			likeTest.setStr(testStr,"[" + wkgVar.getName() + "]");
			if (likeTest.isLike()) found = true;
		  }
		  // Only variables with a value get a pass, which runs from the FOR_EACH line to the line
		  // before EACH_END.
		  if (found && wkgVar.HasAValue(true)) Build_servlet_scr(wkgVar, InpScr, justAskPart, fromAsk, ForEachStart, ForEachEnd-1, " ");
		}
		// Without EACH_END the passes get an end of -2 and build nothing, and the rest of the
		// template is skipped. Otherwise EACH_END is the next line read.
		if (ForEachEnd  == -1) i = s.length;
		else i = ForEachEnd-1;
		tempStr = "        ";
	  }

	  tempStr = ParseStr(tempStr, false, 2, true);

	  // In ask-only mode ordinary lines are dropped. The ask block and any GARVEZO_REPEAT output
	  // were already appended to TmpltRetStr directly.
	  if (!justAskPart || (justAskPart && inCorrectAskPart)) {
		tempStr = dropComment(tempStr);
		if (tempStr.length() > 0) TmpltRetStr += " " + tempStr;
	  }
	}

	// disable UNDO when no undo point is set
	if (UndoAtPt <= 0) TmpltRetStr = replace(TmpltRetStr, "\"~UNDO\"", "\"~UNDO\" disabled ");
	// don't allow restart if the first screen anyway
	if (firstScr) TmpltRetStr = replace(TmpltRetStr, "\"~RESTART\"", "\"~RESTART\" disabled ");
  }


	//----------------------------------------------------------------
	// check_Garvezo_Ask
	//
	// s is the html or javascript file that is getting checked
	//    for GARVEZO_ASK and other Garvezo specific commands
	//
	// startPt is the current script line to analyze
	//
	// Returns the ASK_END line, or startPt + 1 on error
	//----------------------------------------------------------------
	private int check_Garvezo_Ask(int startPt, String[] s, Variable v, String startingStr) {
	// startingStr is the first line already parsed and is passed in to reduce processing
	String askStr = "";
	boolean setSelected = false;
	String DefValueString = "";
	int VNum = 0, wkgValueNum = 1;

	if (v != null) {
	  v.getName(); VNum = v.FindVarNumber();
	  if (v.getDefaultValue().length() > 0 && v.getVType() == Variable.CONTINUOUS) DefValueString = v.getDefaultValue();
	}

	try {
	  boolean found = false;
	  for (int i = startPt; i < s.length; i++) {
		String tempStr = (i == startPt ? startingStr : s[i]);

		// The startPt line is this block's own GARVEZO_ASK.
		if (tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_ASK") && i != startPt) {
		  ShowTrace("ERROR: GARVEZO_ASK command found within another GARVEZO_ASK ");
		  return startPt + 1;
		}
		if (tempStr.substring(4).trim().toUpperCase().startsWith("ASK_END")) return i;

		if (tempStr.substring(4).trim().toUpperCase().startsWith("VALUE ")) {
		  int x = tempStr.toUpperCase().indexOf("VALUE ");
		  int y = tempStr.indexOf("-->");
		  try {
			if (y > 0) {
			  // Example: "<!-- VALUE 3 -->" sets wkgValueNum to 3 for later replacements. With
			  // only two values, the lines up to the next VALUE, ASK_END or GARVEZO_ASK are
			  // skipped. A number that doesn't parse keeps the previous value.
			  Long l = new Long(tempStr.substring(x+5, y).trim());
			  wkgValueNum = l.intValue();
			  // skip the block of a value the variable doesn't have
			  if (wkgValueNum > v.getSLDLNumValues()) {
				for (int k = i+1; k < s.length; k++) {
				  if (s[k].length() > 5) {
					String valTestStr = s[k].substring(4).trim().toUpperCase();
					if (valTestStr.startsWith("VALUE ") || valTestStr.startsWith("ASK_END") ||
						valTestStr.startsWith("GARVEZO_ASK")) { i = k-1; break; }
				  }
				}
				continue;
			  }
			}
		  }
		  catch (Exception e) {}
		}

		// Repeats once for each value from 1 to getSLDLNumValues().
		if (s[i].substring(4).trim().toUpperCase().startsWith("GARVEZO_REPEAT")) {
		  int z = i+1;
		  for (int n=1; n <= v.getSLDLNumValues(); n++)
			z = handle_Garvezo_repeat(i, s, v, n, true, tempStr);
		  tempStr = "         "; i = z;
		}

		String unparsedTempStr = tempStr;
		tempStr = ReplaceVarParams(tempStr, v, wkgValueNum, true);

		if (tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_CMD")) {
		  int x = tempStr.toUpperCase().indexOf("GARVEZO_CMD");
		  int y = tempStr.indexOf("-->");
		  if (y > 0) {
			API_DoCmd(tempStr.substring(x+10, y).trim());
			tempStr = ReplaceVarParams(unparsedTempStr, v, wkgValueNum, true);
		  }
		}

		if (tempStr.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {
		  int k = check_Garvezo_if(i, s, v, tempStr);
		  if (k != i) { i = k-1; continue; }
		}

		tempStr = dropComment(tempStr);
		if (tempStr.length() > 0) TmpltRetStr += " " + tempStr;
	  }
	}
	catch (Exception e) {
	  ShowTrace("ERROR: Error building HTML screen for [" + v.getName() + "]", true);
	}
	// Reached when ASK_END is missing or on an exception.
	return startPt + 1;
	}

}
