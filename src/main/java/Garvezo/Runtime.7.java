package Garvezo;

import java.applet.Applet;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;

public class Runtime extends Applet implements MouseListener, KeyListener, WindowListener
{
private int ChkWFntMet(FontMetrics fntMet, String s, int max) {
		String wkgstr = "";

		// Truncates before tags are stripped, so tag characters count toward max.
		if (max <= s.length()) wkgstr = s.substring(0, max);
		else wkgstr = s;
		wkgstr.length();

		wkgstr = replace(wkgstr, "<BR>", "");
		wkgstr = replace(wkgstr, "</FORMAT>", "");

		// strip <FORMAT:...> tags before measuring
		for (int x2, x = wkgstr.toUpperCase().indexOf("<FORMAT:");
     		 x > -1; x = wkgstr.toUpperCase().indexOf("<FORMAT:")) {
			x2 = wkgstr.indexOf(">", x);
			// An unclosed <FORMAT: tag makes the measured width 0.
			if (x2 > 0) wkgstr = wkgstr.substring(0, x) + wkgstr.substring(x2 + 1);
			else return 0;
		}
		char strChar[] = wkgstr.toCharArray();
		return fntMet.charsWidth(strChar, 0, wkgstr.length());
	}

private TextArea SetupTA(String textStr, String cmdFormat, Font fnt) {
		int rows = 5, cols = 50;
		boolean hScroll = false, vScroll = false;
		int x;

		textStr = replace(textStr, "<BR>", "\n");
		textStr = replace(textStr, "<br>", "\n");
		textStr = replace(textStr, "<Br>", "\n");
		textStr = replace(textStr, "<bR>", "\n");

		// TEXTAREA=rows,cols,hScroll,vScroll
		if ((x = cmdFormat.lastIndexOf("TEXTAREA=")) > -1) {
			// Skips the 9 characters of "TEXTAREA="; with lastIndexOf the last occurrence wins.
			// Example: "TEXTAREA=10,40,TRUE,FALSE" gives 10 rows, 40 columns and a horizontal
			// scrollbar only. A field is read only when a comma follows it, and a non-numeric size
			// throws NumberFormatException.
			String vStr = cmdFormat.substring(x + 9);
			String tStr;
			if ((x = vStr.indexOf(',')) > -1) {
				Long l = new Long(vStr.substring(0, x));
				rows = l.intValue();
				vStr = vStr.substring(x + 1);
				if ((x = vStr.indexOf(',')) > -1) {
					l = new Long(vStr.substring(0, x));
					cols = l.intValue();
					vStr = vStr.substring(x + 1);
					if ((x = vStr.indexOf(',')) > -1) {
						tStr = vStr.substring(0, x);
						if (tStr.equalsIgnoreCase("TRUE")) hScroll = true;
						vStr = vStr.substring(x + 1);
						if (vStr.toUpperCase().startsWith("TRUE")) vScroll = true;
					}
				}
			}
		} 
		//TextArea(text, rows, columns, scrollbars)
		x = TextArea.SCROLLBARS_NONE;
		if (hScroll) x = TextArea.SCROLLBARS_HORIZONTAL_ONLY;
		if (vScroll) x = TextArea.SCROLLBARS_VERTICAL_ONLY;
		if (hScroll && vScroll) x = TextArea.SCROLLBARS_BOTH;
		
		TextArea ta = new TextArea(textStr, rows, cols, x);
		ta.setFont(fnt);
		SetCompFormatFull (ta, cmdFormat);
		// Rows and columns are set again after SetCompFormatFull so the parsed size is the final
		// one.
		ta.setRows(rows);
		ta.setColumns(cols);
		return ta;
}

public  void test() {
	int wval = 10; // Initial value of the scrollbar
	int wvis = 1; // Visible amount
	int wmin = 0; // Minimum value of the scrollbar
	int wmax = 20; // Maximum value of the scrollbar
	Scrollbar sb = new Scrollbar(Scrollbar.HORIZONTAL,wval,wvis,wmin,wmax);
	sb.setSize(200,10);
}

/**
 * Any exception, including a null or non-numeric default, yields false.
 */
private boolean isADefValue(int n, Variable v) {
		try {
  		  String s = v.getDefaultValue();
        	  if (s.length()==0) return false;
		  String[] t = split (s,",");
		  for (int i=0; i<t.length; i++) {
		     String z = t[i].replace (',',' ').trim();
		     Long l = new Long (z);
		     if (l.intValue() == n) return true;
                  }
		  return false;
		} catch (Exception e) {return false;}
	}
}
