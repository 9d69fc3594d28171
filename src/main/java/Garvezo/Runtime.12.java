package Garvezo;

import java.applet.Applet;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class Runtime extends Applet implements MouseListener, KeyListener, WindowListener {
	String ReadEncoding = "";  // Encoding used when reading returned data, empty for default
	boolean isStandalone = false;
	boolean altRptDisplayFormat = false;
	// File used for saving reports
	String SaveReportName = "/GarvezoReport.exe";
	// Report program used for displaying and deleting reports
	String GarvezoJName = "/GarvezoReport.exe";
	String SATempDir = "C:/windows/temp/";
	String fileExtension = "";
	long randNum = 0;  // Random number used for SaveReport ID
	boolean UsePERL = false;
	URL baseURL;  // Base URL for KB, used for resolving relative paths

	public KBFile KB;  // Main KB

	/** Implements SaveReport runtime command.  When not standalone this POSTs the following
	 * to the CGI or servlet path specified:
	 * 		op=SAVE & subfolder=... & ext=... & code1=... & IP=... & url=... & time=... & report=...
	 * The returned id is put into the named variable as code1=...&code2=...
	 * When standalone, the collection is written to a file in the temp directory and the
	 * named variable is set to the path of that file.***/
	public void DoSaveReportCmd(String rptCmd) {
		Variable CollVar = null;
		URL fileURL = null;
		URLConnection PostCon = null;
		Long code1 = new Long(0);
		boolean doServlet = false;
		String tempFile = "";
		String tempFileExtension = "";
		String folderName = "";
		boolean nonBlank = false;
		String typeStr = "";
		String s = rptCmd.substring(10).trim();  // Char after SaveReport
		int x = s.indexOf("]");
		String s2 = s.substring(1, x);    // Variable name holding data to save
		Variable retVar = KB.FindVar(s2, false, true);
		if (retVar == null) {
			ShowTrace("ERROR: Illegal variable name in SaveReport command: " + s2);
			return;
		}
		s = s.substring(x + 1).trim();
		if (s.charAt(0) == '[') {   // Next string in this case is the collection variable name
			boolean useCollection = true;
			x = s.indexOf("]");
			if (x > 0) {
				s2 = s.substring(1, x); // Read variable name
				CollVar = KB.FindVar(s2, false, true);
				if (CollVar == null) {
					ShowTrace("ERROR: Illegal Collection variable name in SaveReport command: " + s2);
					return;
				}
				s = s.substring(x + 1).trim(); // clip variable name
			}
			
			String CGIpath = "";
			s = s.trim();
			x = s.indexOf("CGI=");  // Look for CGI= to get to the url
			if (x > -1) {   // CGI= was found
				doServlet = false;
				CGIpath = s.substring(x + 5, s.length() - 1).trim();
			} else {
				x = s.indexOf("SERVLET=");  // Try SERVLET=
				if (x > -1) {
					doServlet = true;
					CGIpath = s.substring(x + 9, s.length() - 1).trim();
				}
			}

			if (!isStandalone && (CGIpath.length() == 0)) {
				ShowTrace("ERROR: Syntax error in SaveReport command: No CGI or SERVLET path");
				return;
			}			
			// Standalone: write the report to a local temp file
			if (isStandalone) {
				randNum = (randNum % 100000) + ((int) (Math.random() * 1000));
				code1 = new Long(randNum);
				
				// Read TYPE=
				s2 = "";
				typeStr = "";
				x = s.indexOf("TYPE=");  // Check for TYPE=
				if (x > -1) {
					s2 = s.substring(x + 5).trim();
					if (s2.charAt(0) == '"') { // if quoted string, drop quote
						x = s2.indexOf('"', 2);
						if (x > 0) {
							s2 = s2.substring(1, x);
						}
					}
					typeStr = s2;
				}

				// Read SUBFOLDER=
				s2 = "";
				folderName = "";
				x = s.indexOf("SUBFOLDER=");  // Check for SUBFOLDER=
				if (x > -1) {
					s2 = s.substring(x + 10).trim();
					if (s2.charAt(0) == '"') { // if quoted string, drop quote
						x = s2.indexOf('"', 2);
						if (x > 0) {
							s2 = s2.substring(1, x);
						}
					}
					folderName = s2;
				}

				// Save collection to temp path as GarvezoRpt + code1 + extension
				int startPt = 0;
				// Check if the first value in the collection
				// indicates the content-type of the html
				if (typeStr != "") {
					fileExtension = "."+typeStr;
				} else {
					fileExtension = ".txt";
				}
				if (CollVar.getRunCOLnumInList() > 0) {
					try {
						if (CollVar.getRunCOLValueCol()[0].substring(0,13).equalsIgnoreCase("Content-type:")) {
							// set the file type of the temp file from the content type
							if (CollVar.getRunCOLValueCol()[0].toUpperCase().indexOf("TEXT/HTML") > 0)
								fileExtension = ".html";
							else if (CollVar.getRunCOLValueCol()[0].toUpperCase().indexOf("TEXT/PLAIN") > 0)
								fileExtension = ".txt";
							else if (CollVar.getRunCOLValueCol()[0].toUpperCase().indexOf("APPLICATION/RTF") > 0)
								fileExtension = ".rtf";
							else if (CollVar.getRunCOLValueCol()[0].toUpperCase().indexOf("APPLICATION/PDF") > 0)
								fileExtension = ".pdf";
							startPt = 1;
						}
					} catch (Exception e) {
						// Just continue - probably didn't have 13 characters for the Content-type
					}					
					// skip lines up to and including the first blank line
					for (int i = startPt; i < CollVar.getRunCOLnumInList(); i++) {
						if (CollVar.getRunCOLValueCol()[i].trim().length() == 0) {
							startPt++;
							break;
						}
						startPt++;
					}
				}
				if (typeStr.compareToIgnoreCase("html") == 0)
					startPt = 1;
				
				if (typeStr != "") {
					fileExtension = "."+typeStr;
				}
				
				if (folderName != "") {
					tempFile = SATempDir + folderName + "\\" + "GarvezoRpt" + code1.toString() +
					fileExtension;
				} else {
					tempFile = SATempDir + "GarvezoRpt" + code1.toString() +
					fileExtension;
				}
				retVar.AssignVal(tempFile, 7, false);
				
				// Now need to write or append to tempFile
				s2 = "";
				if (CollVar.getRunCOLnumInList() > 0) {
					s = "WRITE_NEW " + tempFile + ", " + CollVar.getRunCOLValueCol()[startPt];
					s = ParseStr(s, false, 2, true);
					WriteVar(s, true);
					for (int i = startPt + 1; i < CollVar.getRunCOLnumInList(); i++) {
						s = "WRITE " + tempFile + ", " + CollVar.getRunCOLValueCol()[i];
						s = ParseStr(s, false, 2, true);
						WriteVar(s, true);
					}
				} else {
					s = "WRITE_NEW " + tempFile + ",   ";
					WriteVar(s, true);
				}
				return;
			}
			
			// SET UP THE CGI CALL STRING AND SEND IT OUT
			try {
		        if (!doServlet)
		        	if (UsePERL || (CGIpath.indexOf("GarvezoReport.pl") > -1))
		        		fileURL = new URL(CGIpath);      // Make url for the perl version
		        	else
		        		fileURL = new URL(CGIpath + SaveReportName);      // Make url for the exe
		        else 
		        	fileURL = new URL(CGIpath);  // Make url for servlet 
		    } catch (MalformedURLException e) {
		        if (!doServlet)
		        	ShowTrace("ERROR:  Invalid URL for SaveReport: " + CGIpath + SaveReportName + " : " + e.toString());
		        else 
		        	ShowTrace("ERROR:  Invalid URL for SaveReport: " + CGIpath + " : " + e.toString());
		    }

			try {
				// Write out the data to the CGI as a POST
				PostCon = fileURL.openConnection();
				PostCon.setUseCaches(false);
				PostCon.setDoOutput(true);
				PostCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
			    OutputStreamWriter PostOut = new OutputStreamWriter(PostCon.getOutputStream());
			    // Start with the op=SAVE& so we can just add to it
				String fullstr = "op=SAVE&";
				
				// Read TYPE=
				s2 = "";
				x = s.indexOf("TYPE=");  // Check for TYPE=
				if (x > -1) {
					s2 = s.substring(x + 5).trim();  
					s = s.substring(0, x).trim();  // Source before TYPE=
					if (s2.charAt(0) == '"') { // if quoted string, drop quote
						x = s2.indexOf('"', 2);
						if (x > 0) {
							s2 = s2.substring(1, x);
						}
					}
					typeStr = "ext=" + s2 + "&";
				}
				
				// Read SUBFOLDER=
				s2 = "";
				x = s.indexOf("SUBFOLDER=");  // Check for SUBFOLDER=
				if (x > -1) {
					s2 = s.substring(x + 10).trim();
					if (s2.charAt(0) == '"') { // if quoted string, drop quote
						x = s2.indexOf('"', 2);
						if (x > 0) {
							s2 = s2.substring(1, x);
						}
					}
					folderName = "subfolder=" + s2 + "&";
				}
				
				fullstr = fullstr + folderName + typeStr;

				// Add the code
				code1 = new Long(randNum);
				fullstr = fullstr + "code1=" + code1.toString() + "&";
				
				// IP=
				s2 = "";
				x = s.indexOf("IP=");  // Check for IP=
				if (x > -1) {
					s2 = s.substring(x + 3).trim();
					x = s2.indexOf(' ');  // location of next space
					if (x > 0) {
						s2 = s2.substring(0, x);  // all chars to next space
					}
					fullstr = fullstr + "IP=" + s2 + "&";
				}
				
				// URL=
				s2 = "";
				x = s.indexOf("URL=");  // Check for URL=
				if (x > -1) {
					s2 = s.substring(x + 4).trim();
					if (s2.charAt(0) == '"') { // if quoted string, drop quote
						x = s2.indexOf('"', 2);
						if (x > 0) {
							s2 = s2.substring(1, x);
						}
					}					
					fullstr = fullstr + "url=" + s2 + "&";
				}
				
				// TIME=
				s2 = "";
				x = s.indexOf("TIME=");  // Check for TIME=
				if (x > -1) {
					s2 = s.substring(x + 5).trim();
					x = s2.indexOf(' ');  // location of next space
					if (x > 0) {
						s2 = s2.substring(0, x);  // all chars to next space
					}
					fullstr = fullstr + "time=" + s2 + "&";
				}
				
				// Now add in the data from the collection
				if (CollVar != null) {
					String tempstr = "";
					for (int i = 0; i < CollVar.getRunCOLnumInList(); i++) {
						s=ParseStr(CollVar.getRunCOLValueCol()[i] + "\n", false, 2, true);
						s=URLEncoder.encode(s, "UTF-8");
						tempstr += s;
					}
					fullstr = fullstr + "report=" + tempstr;
				}
				PostOut.write(fullstr);
				PostOut.flush();
				PostOut.close();
			} catch (Exception e) {
				ShowTrace("ERROR:  Error writing data for SaveReport: " + rptCmd + " : " + e.toString());
			}
			try {
				// Read the returned data (just an id)
				BufferedReader inp;
				if (ReadEncoding.equalsIgnoreCase(""))
					inp = new BufferedReader(new InputStreamReader(PostCon.getInputStream()));
				else
					inp = new BufferedReader(new InputStreamReader(PostCon.getInputStream(), ReadEncoding));
				
				s2 = "";
				s2 = inp.readLine();
				// if the content-type information got through
				if (s2.length() > 13 && s2.substring(0, 13).equalsIgnoreCase("Content-type:")) {
					// need one more read
					s2 = inp.readLine().trim();
					// drop lines until you get to a blank line, which precedes id
					while (s2.length() > 0)
						s2 = inp.readLine().trim();
					s2 = inp.readLine();
				}
				retVar.AssignVal("code1=" + code1.toString() + "&code2=" + s2, 7, true);
				inp.close();
			} catch (IOException e) {
				ShowTrace("ERROR:  Error reading ID from SaveReport: " + rptCmd + " : " + e.toString());
				System.out.print("ERROR:  Error reading ID from SaveReport: " + rptCmd + " : " + e.toString()
						+ " \n");
			}
		} else {
			ShowTrace("ERROR: Syntax error in SaveReport command ");
		}
	}
	
	/** Implements DisplayReport runtime command.  When standalone, the browser is started
	 * on the file named by the id variable.  Otherwise a URL is built from the CGI or servlet
	 * path, the optional subfolder and the id returned by SaveReport, and displayed.***/
	public void DoDisplayReportCmd(String rptCmd) {
		Variable IDVar = null;
		String CGICmd = "";
		boolean doServlet = false;
		String typeStr = "";
		String folderName = "";
		String subfolder = "";
		String endStr = "";
		try {
			String s = rptCmd.substring(13).trim();
			int x = s.indexOf("]");
			String s2 = s.substring(1, x);
			IDVar = KB.FindVar(s2, false, true);
			if (IDVar == null) {
				ShowTrace("ERROR: Illegal variable name in DisplayReport command: " + s2);
				return;
			}
			s = s.substring(x + 1).trim();
			String s3 = IDVar.getRunCONTStringValue();
			String CGIPath = "";
			x = s.toUpperCase().indexOf("CGI=");
			if (x > -1) {
				doServlet = false;
				CGIPath = dropQuote(s.substring(x + 5, s.length() - 1).trim());
				s = s.substring(0, x).trim();
			} else {
				x = s.toUpperCase().indexOf("SERVLET=");
				if (x > -1) {
					doServlet = true;
					CGIPath = dropQuote(s.substring(x + 9, s.length() - 1).trim());
					s = s.substring(0, x).trim();
				}
			}
			if (!isStandalone && (CGIPath.length() == 0)) {
				ShowTrace("ERROR: Syntax error in DisplayReport command: No CGI or SERVLET path");
				return;
			}
			// Standalone: open the saved file in the browser
			if (isStandalone) {
				try {
					s = KB.getBrowserToUse() + " " + IDVar.getRunCONTStringValue();
					StringTokenizer browserTokens = new StringTokenizer(KB.getBrowserToUse());
					String[] cmdArray = new String[browserTokens.countTokens() + 1];
					int n = 0;
					while (browserTokens.hasMoreTokens())
						cmdArray[n++] = browserTokens.nextToken();
					cmdArray[n] = IDVar.getRunCONTStringValue();
					java.lang.Runtime.getRuntime().exec(cmdArray);
					Thread.sleep(5000);
				} catch (Exception e) {
					ShowTrace("ERROR: Error executing " + s);
					System.out.print("ERROR: Error executing " + s + " \n");
				}
				return;
			}
			// Optional subfolder=
			s2 = "";
			folderName = "/";
			x = s.indexOf("SUBFOLDER=");
			if (x > -1) {
				s2 = s.substring(x + 10).trim();
				// if quoted string, drop quote
				if (s2.charAt(0) == '"') {
					x = s2.indexOf('"', 2);
					if (x > 0) {
						s2 = s2.substring(1, x);
					}
				}
				// add directory separators
				folderName = "/" + s2 + "/";
				subfolder = s2;
				// Take out from s
				s = s.substring(0, x).trim();
			}
			if ((!UsePERL) & (rptCmd.indexOf("GarvezoReport.pl") == -1)) {
				if (!doServlet)
					CGICmd = CGIPath + GarvezoJName + "?op=DISPLAY&" + folderName+ IDVar.getRunCONTStringValue();
				else {
					CGICmd = CGIPath + folderName;  // http path to the reports
					// the variable value or name of the file
					s3 = IDVar.getRunCONTStringValue();
					// change the extension to PDF if needed
					if (CGIPath.toUpperCase().indexOf("EXSYSFOP") > 0) {
						x = s3.indexOf(".");
						if (x > 0) {
							s3 = s3.substring(0,x) + ".pdf";
						}
					}
					x = s3.indexOf("code2=");
					// id value has the form code1=...&code2=...
					if (altRptDisplayFormat) {
						CGICmd = CGICmd + "?DISP=" + s3.substring(6, x - 1) + "/" + s3.substring(x + 6);
						ShowTrace("Alt Display Report Format:  " + CGICmd);
					} else
						CGICmd = CGICmd + s3.substring(6, x - 1) + "/" + s3.substring(x + 6);
				}
			} else {
				CGICmd = CGIPath + "?op=DISPLAY&" + IDVar.getRunCONTStringValue();
				s = "";
			}
			// if there is anything left in s, it should be parameters
			if (s.length() > 0)
				CGICmd = CGICmd + ", " + s;
			//Execute the HTML command string
			ShowTrace("Attempting to display HTML page:  " + CGICmd);
			dispHTMLPage(CGICmd);
			return;
		} catch (Exception e) {
			ShowTrace("ERROR: Syntax error in DisplayReport command: " + rptCmd, true);
			System.out.print("ERROR: Syntax error in DisplayReport command: " + rptCmd);
		}
	}
	
	/** Implements DeleteReport runtime command.  When standalone, deletes the local file.
	 *  Otherwise sends the ID returned by SaveReport to the CGIPath specified for deletion
	 */
	public void DoDeleteReportCmd(String rptCmd) {
		Variable IDVar = null;
		String CGICmd = "";
		boolean doServlet = false;
		String folderName = "";
		try {
			String s = rptCmd.substring(13).trim();
			int x = s.indexOf("]");
			String s2 = s.substring(1, x);
			IDVar = KB.FindVar(s2, false, true);
			if (IDVar == null) {
				ShowTrace("ERROR: Illegal variable name in DeleteReport command: " + s2);
				return;
			}
			s = s.substring(x + 1).trim();
			if (isStandalone) {
				try {
					File f = new File(".\\" + IDVar.getRunCONTStringValue());
					f.delete();
				} catch (Exception e) {
					ShowTrace("ERROR: Error executing " + s, true);
				}
				return;
			}
			// SUBFOLDER=
			s2 = "";
			x = s.indexOf("SUBFOLDER=");
			if (x > -1) {
				s2 = s.substring(x + 10).trim();
				if (s2.charAt(0) == '"') { // if quoted string, drop quote
					x = s2.indexOf('"', 2);
					if (x > 0) {
						s2 = s2.substring(1, x);
					}
				}
				folderName = "subfolder=" + s2 + "&";
			}
			
			String CGIPath = "";
			x = s.indexOf("CGI=");
			if (x > -1) {
				doServlet = false;
				CGIPath = s.substring(x + 5, s.length() - 1).trim();
			} else {
				x = s.indexOf("SERVLET=");
				if (x > -1) {
					doServlet = true;
					CGIPath = s.substring(x + 9, s.length() - 1).trim();
				}
			}
			if (CGIPath.length() == 0) {
				ShowTrace("ERROR: Syntax error in DeleteReport command: No CGI or SERVLET path");
				return;
			}
			if ((!UsePERL) & (rptCmd.indexOf("GarvezoReport.pl") == -1)) {
				if (!doServlet)
					CGICmd = "     " + CGIPath + GarvezoJName + "?deleteReport&" + folderName + IDVar.getRunCONTStringValue();
				else
					CGICmd = "     " + CGIPath + "?op=DELETE&" + folderName + IDVar.getRunCONTStringValue();
			} else {
				CGICmd = "     " + CGIPath + "?op=DELETE&" + folderName + IDVar.getRunCONTStringValue();
			}
			doCGIcmd(CGICmd, true);
			return;
		} catch (Exception e) {
			ShowTrace("ERROR: Syntax error in DeleteReport command: " + rptCmd, true);
		}
	}

	/** Executes CGI command and reads the returned data.
	 * @param cgiCmd - the CGI command
	 * @param writeReturnToTrace - not used here*/
	public void doCGIcmd(String cgiCmd, boolean writeReturnToTrace) {
		String retStr = "";
		URL fileURL = null;
		boolean doPOST = false;
		String postStr = "";
		URLConnection PostCon = null;
		// Read the parameters, resolve all parameters before calling
		// the url
		String parStr = cgiCmd.substring(3).trim();  // Characters after CGI
		parStr = ParseStr(parStr, true, 2, true);
		parStr = ParseStr(parStr, true, 1, true) + "         "; // pad in case only one space on end
		ShowTrace("Calling " + parStr);
		// Check for POST parameter
		if (parStr.substring(0, 5).equalsIgnoreCase("POST ")) {
			doPOST = true;
			parStr = parStr.substring(5).trim();
			// POST data follows the ?
			int i = parStr.indexOf('?');
			if (i > -1) {
				postStr = parStr.substring(i + 1).trim();  // chars after ? to end of line
				parStr = parStr.substring(0, i);
			}
		}
		try {
			if (parStr.toUpperCase().startsWith("HTTP:"))  // Full URL
				fileURL = new URL(parStr);
			else
				fileURL = new URL(baseURL, parStr);  // Use relative to knowledge base
		} catch (MalformedURLException e) {
			ShowTrace("ERROR:  Invalid URL: " + parStr);
		}
		if (doPOST) {
			try {
				// Write out the data to the CGI as a POST
				PostCon = fileURL.openConnection();
				PostCon.setUseCaches(false);
				PostCon.setDoOutput(true);
				OutputStreamWriter PostOut = new OutputStreamWriter(PostCon.getOutputStream());
				PostOut.write(postStr);
				PostOut.write("\r\n");
				PostOut.flush();
				PostOut.close();
			} catch (Exception e) {
				ShowTrace("ERROR:  Error POSTing data: " + parStr + " : " + e.toString());
			}
		}
		// Now read the returned data
		try {
			BufferedReader inp;
			if (!doPOST)
				if (ReadEncoding.equalsIgnoreCase(""))
					inp = new BufferedReader(new InputStreamReader(fileURL.openStream()));
				else
					inp = new BufferedReader(new InputStreamReader(fileURL.openStream(), ReadEncoding));
			else
				// read the response of the POST connection
				if (ReadEncoding.equalsIgnoreCase(""))
					inp = new BufferedReader(new InputStreamReader(PostCon.getInputStream()));
				else
					inp = new BufferedReader(new InputStreamReader(PostCon.getInputStream(), ReadEncoding));
			// Read the data
			ReadData("", 1, inp, false);
			
		} catch (IOException e) {
			ShowTrace("ERROR: CGI call - data not returned: " + parStr + " :" + e.toString());
		}
	}
}
