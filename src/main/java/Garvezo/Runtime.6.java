package Garvezo;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.Vector;

// Builds indent labels and the older label and panel layout for formatted text,
// including wrapping, line breaks, and inline links and images.
// Members used here but declared elsewhere in the class:
//   public String ParseStr(String str, boolean doURLencode, int numBkt, boolean doResourceChk)
//   public void BuildComplexTEXTPanel(String textStr, String cmdFormat, String cmdLink, int fullWidth, int indent, Panel tempPanel, boolean padToWidth)
//   private int ChkWFntMet(FontMetrics fntMet, String s, int max)
//   private TextArea SetupTA(String textStr, String cmdFormat, Font fnt)
//   public void ShowTrace(String s)
//   public void ShowTrace(String s, boolean update)
//   private void SetPanelBackgroundFull(Panel pnl, String fmt)
//   private void SetCompFormatFull(Component lbl, String fmt)
//   private void SetCompFormat(Component lbl, String fmt)
//   private int SetLayoutFormatFull(FlowLayout fl, String fmt1, String fmt2)
//   public String replace(String inStr, String findStr, String repStr)
public class Runtime extends Applet implements MouseListener, KeyListener, WindowListener {
	int PadWidth = 0;

	MouseListener MouseEars;

	Vector scrPanel;
	Vector scrLabel;

	/**
	 * Returns an empty label when indent is 0 or less, and that label is not added to scrLabel.
	 * For a positive indent, the label is filled with spaces in 8-point SansSerif until the text
	 * is at least indent pixels wide.
	 */
	public Label GetIndentLabel(int indent) {
		Label retLabel = null;
		String indentStr = "";
		Font indentFnt = new Font("SansSerif", 0, 8);
		retLabel = new Label("", 0);
		if (indent > 0) {
			this.scrLabel.addElement(retLabel);
			retLabel.setFont(indentFnt);
			FontMetrics fntMet = retLabel.getFontMetrics(indentFnt);
			// pad with spaces until the text is at least as wide as the indent
			for (indentStr = ""; ChkWFntMet(fntMet, indentStr, indentStr.length()) < indent; indentStr = indentStr + " ") {
			}
			retLabel.setText(indentStr);
		}
		return retLabel;
	}

	/**
	 * Lays out textStr as rows of labels, links and images inside tempPanel. Each row is a
	 * separate panel stacked by tempVFL. Link and image rows also use atPtOnLine, the number of
	 * pixels already used on the current row, to decide where to wrap.
	 */
	public void OLDBuildComplexTEXTPanel(String textStr, String cmdFormat, String cmdLink, int fullWidth, int indent,
			Panel tempPanel, boolean padToWidth) {
		VerticalFlowLayout tempVFL = new VerticalFlowLayout(0, 0, 0, true, true);
		int atPtOnLine = 0;
		JPGimage im = null;

		String defLink = "";
		FlowLayout tempFL = new FlowLayout(0, this.PadWidth, 0);
		String writeStr = null;
		boolean lastLine = false;
		boolean putRestInCenter = false;

		boolean UseFormatOverride = false;
		String FormatOverride = "";
		int wrapWidth = -1;
		int width = fullWidth;
		boolean betweenImageAdded = false;
		boolean brOnly = false;
		boolean brFound = false;

		textStr = ParseStr(textStr, false, 2, true);
		// Empty text becomes two spaces so that the panel still gets a row.
		if (textStr.length() == 0) {
			textStr = "  ";
		}

		SetLayoutFormatFull(tempVFL, cmdFormat, "");
		if (indent > -1)
			tempVFL.setHgap(indent);
		else if ((tempVFL.getAlignment() == 2) & (indent < 15))
			tempVFL.setHgap(15);
		tempPanel.setLayout(tempVFL);
		SetPanelBackgroundFull(tempPanel, cmdFormat);

		Panel wkgRowPanel = new Panel();

		String s = cmdFormat.toUpperCase();
		int x = s.indexOf("IMAGEPOS=");
		boolean UseBorderLOforImage = false;
		String BorderLOPos = "West";
		if (x > 0) {
			UseBorderLOforImage = true;
			// x + 9 is the first letter after "IMAGEPOS=". Any other letter keeps West.
			if (s.charAt(x + 9) == 'W')
				BorderLOPos = "West";
			else if (s.charAt(x + 9) == 'N')
				BorderLOPos = "North";
			else if (s.charAt(x + 9) == 'E')
				BorderLOPos = "East";
			else if (s.charAt(x + 9) == 'S') {
				BorderLOPos = "South";
			}
		}
		if (UseBorderLOforImage) {
			BorderLayout tempBL = new BorderLayout(3, 3);
			wkgRowPanel.setLayout(tempBL);
		} else {
			tempFL = new FlowLayout(0, this.PadWidth, 0);
			wkgRowPanel.setLayout(tempFL);
		}
		this.scrPanel.addElement(wkgRowPanel);
		// tempFL is also the layout for every later row, so its format is set here and its
		// horizontal gap is forced to 0.
		SetLayoutFormatFull(tempFL, cmdFormat, "");
		tempFL.setHgap(0);
		if (cmdLink.length() > 0)
			defLink = new String(cmdLink).trim();
		String rStr;
		// Each pass handles the plain text before the first link or image, then that one item. The
		// loop goes on with rStr. When the closing tag is missing, the whole string is treated as
		// text and rStr stays empty, so the loop ends.
		for (String wkgStr = new String(textStr); wkgStr.length() > 0; wkgStr = rStr) {
			String lStr = wkgStr;
			rStr = "";
			String itemStr = "";

			x = wkgStr.toUpperCase().indexOf("<A");
			int imgPos = wkgStr.toUpperCase().indexOf("<IMG");
			if (x > -1) {
				// Reserves 40 pixels on the row whenever "<A" is still ahead in the remaining
				// text. This shifts the wrap point to the left.
				atPtOnLine += 40;
			}
			if ((x > -1) && ((imgPos == -1) || (x < imgPos))) {
				int endPos = wkgStr.toUpperCase().indexOf("</A>", x);
				if (endPos > -1) {
					lStr = wkgStr.substring(0, x);
					rStr = wkgStr.substring(endPos + 4);
					// For example, '<A HREF="x.htm">Go</A>' gives itemStr 'HREF="x.htm">Go'.
					itemStr = wkgStr.substring(x + 2, endPos).trim();
				}
			} else if ((imgPos > -1) && ((x == -1) || (imgPos < x))) {
				x = imgPos;
				int endPos = wkgStr.indexOf(">", x);
				if (endPos > -1) {
					lStr = wkgStr.substring(0, x);
					rStr = wkgStr.substring(endPos + 1);
					// For example, '<IMG SRC="a.jpg">' gives itemStr 'SRC="a.jpg"'.
					itemStr = wkgStr.substring(x + 4, endPos).trim();
				}
			}
			// After an image has been placed in a border slot, the text that follows goes into a
			// nested panel in Center. ImagePos= is removed so that the nested panel uses flow
			// layout. BETWEENIMG= is renamed so that the nested call does not add that image a
			// second time.
			if (putRestInCenter) {
				Panel centerPanel = new Panel();
				SetPanelBackgroundFull(centerPanel, cmdFormat);
				cmdFormat = replace(cmdFormat, "ImagePos=", "");

				String cmdFmtTemp = replace(cmdFormat, "BETWEENIMG=", "BETWEENskipIMG=");
				BuildComplexTEXTPanel(lStr, cmdFmtTemp, cmdLink, width, -1, centerPanel, true);
				this.scrPanel.addElement(centerPanel);
				centerPanel.setVisible(false);
				wkgRowPanel.add("Center", centerPanel);
				centerPanel.setVisible(true);

				x = cmdFormat.toUpperCase().indexOf("BETWEENIMG=");
				if ((x > 0) & (!betweenImageAdded)) {
					// x + 12 skips 'BETWEENIMG="', so the file name must be in double quotes.
					int endPos = cmdFormat.indexOf('"', x + 12);
					if (endPos > -1) {
						String imFile = cmdFormat.substring(x + 12, endPos).trim();
						try {
							im = new JPGimage(imFile, true, this);
							im.setVisible(false);
							wkgRowPanel.add("South", im);
							im.setVisible(true);
							betweenImageAdded = true;
						} catch (Exception ex) {
							ShowTrace("ERROR: Can't find or add image " + imFile);
						}
					}
				} else {
					Panel spacePanel = new Panel();
					SetPanelBackgroundFull(spacePanel, cmdFormat);
					spacePanel.setSize(10, 20);
					this.scrPanel.addElement(spacePanel);
					spacePanel.setVisible(false);
					wkgRowPanel.add("South", spacePanel);
					spacePanel.setVisible(true);
				}
				UseBorderLOforImage = false;
				putRestInCenter = false;
				atPtOnLine = 0;
				wkgStr = "";
				lStr = "";
			}
			// In TEXTAREA mode the whole segment goes into one TextArea, and the row is closed
			// right after it.
			x = cmdFormat.toUpperCase().indexOf("TEXTAREA");
			if ((x > -1) && (lStr.length() > 0)) {
				Font fnt = new Font("SansSerif", 0, 10);
				Label fmtLabel = new Label("x", 0);
				fmtLabel.setFont(fnt);
				SetCompFormatFull(fmtLabel, cmdFormat);
				TextArea tempTA = SetupTA(lStr, cmdFormat, fmtLabel.getFont());
				tempTA.setVisible(false);
				if (UseBorderLOforImage)
					wkgRowPanel.add("Center", tempTA);
				else {
					wkgRowPanel.add(tempTA);
				}
				tempTA.setVisible(true);
				if (defLink.length() > 0) {
					tempTA.setName(defLink);
					tempTA.addMouseListener(this.MouseEars);
				}
				lStr = "";
				wkgRowPanel.setVisible(false);
				tempPanel.add(wkgRowPanel);
				wkgRowPanel.setVisible(true);
				wkgRowPanel = new Panel();
				wkgRowPanel.setLayout(tempFL);

				UseBorderLOforImage = false;
				this.scrPanel.addElement(wkgRowPanel);
				atPtOnLine = 0;
			}
			x = cmdFormat.toUpperCase().lastIndexOf("WIDTHWRAP=");
			if (x > -1) {
				// The value runs from just after "WIDTHWRAP=" up to the next space. With
				// lastIndexOf, the last occurrence wins. A value that is not a number makes new
				// Long throw NumberFormatException.
				String widthStr = cmdFormat.substring(x).trim();
				x = widthStr.indexOf(" ");
				if (x > -1)
					widthStr = widthStr.substring(10, x);
				else {
					widthStr = widthStr.substring(10);
				}
				Long lwdth = new Long(widthStr);
				if (lwdth.intValue() > 0)
					wrapWidth = lwdth.intValue();
			} else {
				wrapWidth = -1;
			}
			x = cmdFormat.toUpperCase().lastIndexOf("WIDTH=");
			if (x > -1) {
				String widthStr = cmdFormat.substring(x).trim();
				x = widthStr.indexOf(" ");
				if (x > -1)
					widthStr = widthStr.substring(6, x);
				else {
					widthStr = widthStr.substring(6);
				}
				Long lwdth = new Long(widthStr);
				if (lwdth.intValue() > 0)
					width = lwdth.intValue();
			} else {
				// With no WIDTH=, the width is 90% of fullWidth (500 gives 450) and padding is
				// turned off.
				Double dblWidth = new Double(fullWidth * 0.9D);
				width = dblWidth.intValue();
				padToWidth = false;
			}
			Font fnt = new Font("SansSerif", 0, 10);
			Label fmtLabel = new Label("x", 0);
			this.scrLabel.addElement(fmtLabel);
			fmtLabel.setFont(fnt);
			SetCompFormatFull(fmtLabel, cmdFormat);
			fnt = fmtLabel.getFont();
			FontMetrics fntMet = fmtLabel.getFontMetrics(fnt);
			ChkWFntMet(fntMet, lStr, lStr.length());

			while (lStr.length() > 0) {
				char[] lStrChar = lStr.toCharArray();
				s = "";
				int prevBestPt = 0;
				x = lStr.indexOf(32, prevBestPt);
				if (x == -1) {
					x = 0;
				}
				if (wrapWidth == -1)
					wrapWidth = width;
				else if ((rStr.length() == 0) & (itemStr.length() == 0)) {
					padToWidth = true;
				}
				brOnly = false;

				// When the rest of the text does not fit, the prefix is extended one space at a
				// time while it still fits. prevBestPt ends at the last space that fits. The scan
				// also stops early at a <BR> or FORMAT tag.
				if (ChkWFntMet(fntMet, lStr, lStr.length()) > wrapWidth - atPtOnLine) {
					int strWidth = ChkWFntMet(fntMet, lStr, x);
					boolean newLine = false;
					while ((strWidth <= wrapWidth - atPtOnLine) & (!newLine)) {
						prevBestPt = x;
						x = lStr.indexOf(32, prevBestPt + 1);
						if (x == -1) {
							break;
						}
						strWidth = ChkWFntMet(fntMet, lStr, x);
						if ((strWidth > 0) && (strWidth < lStr.length() - 1)) {
							String tempStr2 = lStr.substring(prevBestPt + 1).trim();
							if (tempStr2.startsWith("<BR>"))
								newLine = true;
							if (tempStr2.startsWith("</FORMAT>"))
								newLine = true;
							if (tempStr2.startsWith("<FORMAT:"))
								newLine = true;
						}
					}
					// When no space fits, the text is cut character by character at wrapWidth
					// instead.
					if (prevBestPt == 0) {
						x = 0;
						strWidth = ChkWFntMet(fntMet, lStr, x + 1);
						while ((strWidth <= wrapWidth) & (x <= lStr.length())) {
							prevBestPt = x;
							x++;
							strWidth = ChkWFntMet(fntMet, lStr, x + 1);
						}
					}
					writeStr = lStr.substring(0, prevBestPt);
					if (prevBestPt <= lStr.length() - 1)

						if (lStr.charAt(prevBestPt) == ' ')
							lStr = lStr.substring(prevBestPt + 1);
						else
							lStr = lStr.substring(prevBestPt);
					lastLine = false;
				} else {
					writeStr = lStr;
					lStr = "";
					lastLine = true;
				}
				// Removes the spaces around tags so that the tag checks below can find them at
				// index 0.
				writeStr = replace(writeStr, " <FORMAT:", "<FORMAT:");
				writeStr = replace(writeStr, " </FORMAT> ", "</FORMAT>");
				writeStr = replace(writeStr, " <BR> ", "<BR>");

				// Keeps the text before <BR> and pushes what follows back into lStr. brOnly lets
				// an empty label through so that a blank line still gets a row.
				x = writeStr.toUpperCase().indexOf("<BR>");
				brFound = false;
				if (x > -1) {
					brFound = true;
					String tempStr = writeStr.substring(x + 4);
					if (tempStr.startsWith(" "))
						tempStr = tempStr.substring(1);
					writeStr = writeStr.substring(0, x);
					lStr = tempStr + " " + lStr.trim();
					if (writeStr.trim().length() == 0)
						brOnly = true;
					// 1000000 works as a marker. It makes the next segment wrap at once, and
					// because it is over 999999 it also turns off the space padding below.
					atPtOnLine = 1000000;
				}
				x = writeStr.toUpperCase().indexOf("<FORMAT:");
				if (x == 0) {
					imgPos = writeStr.indexOf(">", x);
					if (imgPos > x) {
						// 8 is the length of "<FORMAT:". The override applies until </FORMAT> is
						// reached.
						FormatOverride = writeStr.substring(x + 8, imgPos);
						UseFormatOverride = true;
						writeStr = writeStr.substring(imgPos + 1);
						if (writeStr.startsWith(" ")) {
							writeStr = writeStr.substring(1);
						}
					}
				}
				x = writeStr.toUpperCase().indexOf("<FORMAT:");
				if (x > 0) {
					String tempStr = writeStr.substring(x);
					writeStr = writeStr.substring(0, x);
					lStr = tempStr + " " + lStr;
					// Moves the mid-line tag to the front of the remaining text, so that it is
					// handled at index 0 on the next pass, and makes the next segment start a new
					// row.
					atPtOnLine = 1000000;
				}
				x = writeStr.toUpperCase().indexOf("</FORMAT>");
				if (x == 0) {
					UseFormatOverride = false;
					FormatOverride = "";
					writeStr = writeStr.substring(x + 9);
					if (writeStr.startsWith(" ")) {
						writeStr = writeStr.substring(1);
					}
					fnt = new Font("SansSerif", 0, 10);
					Label metricLabel = new Label("x", 0);
					this.scrLabel.addElement(metricLabel);
					metricLabel.setFont(fnt);
					SetCompFormatFull(metricLabel, cmdFormat);
					fnt = metricLabel.getFont();
					fntMet = metricLabel.getFontMetrics(fnt);
				}
				x = writeStr.toUpperCase().indexOf("</FORMAT>");
				if (x > 0) {
					String tempStr = writeStr.substring(x);
					writeStr = writeStr.substring(0, x);
					// The "<BR>" prefix makes the closing tag begin a fresh row, where it will be
					// found at index 0 on the next pass.
					lStr = "<BR>" + tempStr + " " + lStr;
				}

				Label tempLabel = new Label(writeStr, 0);
				this.scrLabel.addElement(tempLabel);
				tempLabel.setFont(new Font("SansSerif", 0, 10));
				SetCompFormatFull(tempLabel, cmdFormat);

				// Rebuilds fntMet from a throwaway label formatted the same way, so that later
				// width checks measure the font that is actually shown.
				if (UseFormatOverride) {
					SetCompFormat(tempLabel, FormatOverride);
					fnt = new Font("SansSerif", 0, 10);
					Label metricLabel = new Label("x", 0);
					this.scrLabel.addElement(metricLabel);
					metricLabel.setFont(fnt);
					SetCompFormatFull(metricLabel, cmdFormat);
					SetCompFormatFull(metricLabel, FormatOverride);
					fnt = metricLabel.getFont();
					fntMet = metricLabel.getFontMetrics(fnt);
				} else {
					fnt = new Font("SansSerif", 0, 10);
					Label metricLabel = new Label("x", 0);
					this.scrLabel.addElement(metricLabel);
					metricLabel.setFont(fnt);
					SetCompFormatFull(metricLabel, cmdFormat);
					fnt = metricLabel.getFont();
					fntMet = metricLabel.getFontMetrics(fnt);
				}
				lStrChar = tempLabel.getText().toCharArray();
				// Appends spaces until the label is at least width pixels wide.
				if ((padToWidth) && (atPtOnLine < 999999))
					while (fntMet.charsWidth(lStrChar, 0, tempLabel.getText().length()) < width) {
						tempLabel.setText(tempLabel.getText() + " ");
						lStrChar = tempLabel.getText().toCharArray();
					}
				// Empty segments add no label unless they mark a <BR> blank line.
				if ((writeStr.length() > 0) | (brOnly)) {
					tempLabel.setVisible(false);
					wkgRowPanel.add(tempLabel, -1);
					tempLabel.setVisible(true);
					if (defLink.length() > 0) {
						tempLabel.setName(defLink);
						tempLabel.addMouseListener(this.MouseEars);
					}
				}
				// A segment that wrapped, or that hit <BR>, closes the row. The new row reuses
				// tempFL. Otherwise the row stays open and the label's width is added to
				// atPtOnLine.
				if ((!lastLine) | (brFound)) {
					wkgRowPanel.setVisible(false);
					tempPanel.add(wkgRowPanel);
					wkgRowPanel.setVisible(true);
					wkgRowPanel = new Panel();
					this.scrPanel.addElement(wkgRowPanel);
					atPtOnLine = 0;
					wkgRowPanel.setLayout(tempFL);

					UseBorderLOforImage = false;
				} else {
					atPtOnLine += fntMet.stringWidth(tempLabel.getText());
				}
			}
			if (itemStr.length() > 0) {
				if (itemStr.substring(0, 5).equalsIgnoreCase("HREF=")) {
					String tempStr = itemStr.substring(5).trim();
					// 34 is the double-quote character. The link target is the first quoted string
					// after HREF=.
					x = tempStr.indexOf(34);
					String link = "";
					if (x > -1) {
						int endPos = tempStr.indexOf(34, x + 1);
						if (endPos > -1) {
							link = tempStr.substring(x + 1, endPos);
							tempStr = tempStr.substring(endPos + 1).trim();
						}
					}
					String imFile = "";
					if ((link.length() > 0) && (tempStr.charAt(0) == '>')) {
						// The five trailing spaces make sure substring(0, 4) has enough characters
						// when the link text is short.
						tempStr = tempStr.substring(1).trim() + "     ";
						if (tempStr.substring(0, 4).equalsIgnoreCase("<IMG")) {
							tempStr = tempStr.trim();
							// Turns single quotes into double quotes so that either quoting style
							// is accepted.
							tempStr = tempStr.replace('\'', '"');
							x = tempStr.indexOf(34);
							if (x > -1) {
								int endPos = tempStr.indexOf(34, x + 1);
								if (endPos > -1) {
									imFile = tempStr.substring(x + 1, endPos).trim();
									try {
										im = new JPGimage(imFile, true, this);
										if (UseBorderLOforImage) {
											im.setVisible(false);
											wkgRowPanel.add(BorderLOPos, im);
											im.setVisible(true);
											putRestInCenter = true;
										} else {
											im.setVisible(false);
											wkgRowPanel.add(im);
											im.setVisible(true);
										}
									} catch (Exception ex) {
										ShowTrace("ERROR: Can't find or add image " + imFile);
									}
									im.SetLink(link);
									im.addMouseListener(this.MouseEars);
									atPtOnLine += im.getMyWidth();
								}
							}
						} else {
							tempStr = tempStr.trim();
							String linkText = tempStr;
							Label tempLabel = new Label(linkText, 0);
							this.scrLabel.addElement(tempLabel);
							tempLabel.setFont(new Font("SansSerif", 0, 10));
							SetCompFormatFull(tempLabel, cmdFormat);

							if (UseFormatOverride) {
								SetCompFormat(tempLabel, FormatOverride);
								fnt = new Font("SansSerif", 0, 10);
								Label linkMetricLabel = new Label("x", 0);
								this.scrLabel.addElement(linkMetricLabel);
								linkMetricLabel.setFont(fnt);
								SetCompFormatFull(linkMetricLabel, cmdFormat);
								SetCompFormatFull(linkMetricLabel, FormatOverride);
								fnt = linkMetricLabel.getFont();
								fntMet = linkMetricLabel.getFontMetrics(fnt);
							} else {
								fnt = new Font("SansSerif", 0, 10);
								Label linkMetricLabel = new Label("x", 0);
								this.scrLabel.addElement(linkMetricLabel);
								linkMetricLabel.setFont(fnt);
								SetCompFormatFull(linkMetricLabel, cmdFormat);
								fnt = linkMetricLabel.getFont();
								fntMet = linkMetricLabel.getFontMetrics(fnt);
							}
							// A link label that does not fit in the room left on the row starts a
							// new row.
							if (fntMet.stringWidth(tempStr) > width - atPtOnLine) {
								wkgRowPanel.setVisible(false);
								tempPanel.add(wkgRowPanel);
								wkgRowPanel.setVisible(true);
								wkgRowPanel = new Panel();
								wkgRowPanel.setLayout(new FlowLayout(0, this.PadWidth, 0));

								UseBorderLOforImage = false;
								this.scrPanel.addElement(wkgRowPanel);
								atPtOnLine = 0;
							}

							tempLabel.setVisible(false);
							if (UseBorderLOforImage)
								wkgRowPanel.add("Center", tempLabel);
							else {
								wkgRowPanel.add(tempLabel);
							}
							tempLabel.setVisible(true);
							atPtOnLine += fntMet.stringWidth(tempStr);
							tempLabel.setForeground(Color.blue);
							// The label's name carries the link target, in the same way defLink is
							// used for plain text.
							tempLabel.setName(link);
							tempLabel.addMouseListener(this.MouseEars);
						}
					}
				} else if (itemStr.substring(0, 3).equalsIgnoreCase("SRC")) {
					itemStr = itemStr.replace('\'', '"');
					x = itemStr.indexOf(34);
					if (x > -1) {
						int endPos = itemStr.indexOf(34, x + 1);
						if (endPos > -1) {
							String imFile = itemStr.substring(x + 1, endPos).trim();
							try {
								im = new JPGimage(imFile, true, this);
								im.setVisible(false);
								if (UseBorderLOforImage) {
									wkgRowPanel.add(BorderLOPos, im);
									putRestInCenter = true;
								} else {
									wkgRowPanel.add(im);
								}
								im.setVisible(true);
								atPtOnLine += im.getMyWidth();
							} catch (Exception ex) {
								ShowTrace("ERROR: Can't find or add image " + imFile);
							}
						}
					}
				}
			}
		}
		// Adds the last row, which is still open.
		wkgRowPanel.setVisible(false);
		tempPanel.add(wkgRowPanel);
		wkgRowPanel.setVisible(true);
		// Without a border layout, the BETWEENIMG image is placed last, in its own row, unless it
		// has already been added.
		if (!UseBorderLOforImage) {
			x = cmdFormat.toUpperCase().indexOf("BETWEENIMG=");
			if ((x > 0) & (!betweenImageAdded)) {
				int endPos = cmdFormat.indexOf('"', x + 12);
				if (endPos > -1) {
					String imFile = cmdFormat.substring(x + 12, endPos).trim();
					try {
						im = new JPGimage(imFile, true, this);
						wkgRowPanel = new Panel();
						this.scrPanel.addElement(wkgRowPanel);
						wkgRowPanel.add(im);
						tempPanel.add(wkgRowPanel);
						im.setVisible(true);
						betweenImageAdded = true;
					} catch (Exception ex) {
						ShowTrace("ERROR: Can't find or add image " + imFile);
					}
				}
			}
		}
	}
}
