package Garvezo;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.Vector;

public class Runtime extends Applet
implements MouseListener, KeyListener, WindowListener {

String KBResource = new String();
int maxPartList = 200;
boolean MacFix = false;
Color hypertext_color = null;
Color hypertext_bg_color = null;
int PadWidth = 0;
int builtInPad = 60;

Vector ResourceData = null;
int ResourceCount = 0;

MouseListener MouseEars;
ScrollPane scrlMain = new ScrollPane();
Vector scrPanel;
int numPanel = 0;
Vector scrLabel;


/*******************************************************************************
* METHOD:       replaceResource   - Finds and places string defined in source
*               code like [<S:100>];  Accepts TXT type file from which to draw.
*
* Arguments:    String sStr - String to manipulate.
*******************************************************************************/
private String replaceResource(String sStr) {
String lStr = "";
String rStr = "";
String resStr = "";
int x;
int y;
boolean done = false;

   // With no resource file set, text is returned unchanged.
   if (KBResource.equalsIgnoreCase("")) {
      return sStr;
   }

   // The resource file is read once, on first use.
   if (ResourceData == null) {
      readResourceFile(KBResource);
   }

   x = sStr.indexOf("[<");
   if (x == -1) {
      return sStr;
   }
   lStr = sStr.substring(0,x);

   y = sStr.indexOf(">]");
   if (y == -1) {
      return sStr;
   }
   rStr = sStr.substring(y+2);
   // A trailing "//" comment after the marker is dropped from the result.
   if (rStr.trim().startsWith("//")) {
      rStr = "";
   }

   resStr = "[<" + sStr.substring(x+2,y) + ">]";
   // A key containing "[[" is expanded by ParseStr before the lookup.
   if (resStr.indexOf("[[") > -1) {
      resStr = ParseStr(resStr,false,2,false);
   }

   // Only the first marker in the string is replaced. The first resource line starting with the
   // key wins, and its value is everything after the first "=", trimmed.
   for (x=0; x<ResourceCount; x=x+1) {
      if (ResourceData.elementAt(x).toString().startsWith(resStr)) {
         y = ResourceData.elementAt(x).toString().indexOf("=");
         String retStr = lStr +
                    ResourceData.elementAt(x).toString().substring(y+1).trim() +
                    rStr;
         return retStr;
      }
   }
   ShowTrace("ERROR: Could not find resource string:" + sStr);

   // A missing key is logged and the input is returned as it was.
   return sStr;
}

/*******************************************************************************
* METHOD:       BuildComplexTEXTPanel  - Processes given text, and adds it to
*               the given panel with formating instructions from the cmdFormat.
*  Supports:    <IMG SRC="..."> with IMAGEPOS= to position the image relative to text
*               <BR>                   a line break
*               <A HREF="http:// .."   making the text a link
*               <FORMAT ...>           and resets with </FORMAT>
*               <IMG SRC="./my.jpg" ... >    displays and optionally makes a link
*
* Arguments:    String cmdFmtStr - format variables.
*               Panel tempPanel - Panel in which to build complex text.
*******************************************************************************/
public void BuildComplexTEXTPanel(
      String sTxtStr,
      String cmdFmtStr,
      String LStr,
      int fullWidth,
      int indent,
      Panel tempPanel,
      boolean padToWidth) {
int atPtOnLine = 0;
JPGimage im = (JPGimage)null;
int x;
int y;
int z;
String defLink = "";
FlowLayout tempFL = new FlowLayout(FlowLayout.LEFT,PadWidth,0);
FontMetrics fntMet = (FontMetrics)null;
String writeStr = (String)null;
boolean lastLine = false;
boolean UseBorderLOforImage = false;
String BorderLOPos = "West";
boolean putRestInCenter = false;
boolean UseFormatOverride = false;
String FormatOverride = "";
int wrapWidth = -1;
int width = fullWidth;
int strWidth = 0;
boolean newLine = false;
String cmdFmtTemp = "";
boolean brOnly = false;
boolean brFound = false;
String imageToUse = "";
String imageLink = "";
Panel imagePosPanel = new Panel();
String linkToUse = "";
String indentStr = "";
Label indentLabel;
Label padLabel;
int atPart;
Panel LastWritePanel = new Panel();
int lastPtOnLine = 0;
String textStrNoSpace = "";
boolean addedImgpos = false;

   width = fullWidth;
   VerticalFlowLayout tempVFL;
   if (MacFix) {
      tempVFL = new VerticalFlowLayout(FlowLayout.LEFT,0,0,true,true);
   }
   else {
      tempVFL = new VerticalFlowLayout(FlowLayout.LEFT,0,0,true,true);
   }

   // Empty text after parsing adds nothing to the panel.
   sTxtStr = ParseStr( sTxtStr, false, 2, true);
   if (sTxtStr.length()==0) {
      return;
   }

   Font indentFnt =new Font( "SansSerif", Font.PLAIN, 10);
   Font fnt =new Font( "SansSerif", Font.PLAIN, 10);
   indentLabel = new Label("", Label.LEFT);
      indentLabel.setFont(indentFnt);
      // Every label and panel made here is also recorded in scrLabel or scrPanel.
      scrLabel.addElement(indentLabel);
   padLabel = new Label("",Label.LEFT);
      padLabel.setFont(fnt);
      scrLabel.addElement(padLabel);

   int numPanelStart = numPanel;

   // Widths above 300 keep a 25-pixel margin.
   if (fullWidth>300) {
      width = fullWidth - 25;
   }
   tempPanel.setLayout(tempVFL);
   SetPanelBackgroundFull(tempPanel, cmdFmtStr);
   String s = cmdFmtStr.toUpperCase();
   // TEXTAREA formats default to an image on the west. addedImgpos then suppresses the
   // missing-image error below.
   if(s.indexOf("TEXTAREA")>-1) {
      if (s.indexOf("IMAGEPOS=")==-1) {
         s = s + " IMAGEPOS=W";
         addedImgpos = true;
      }
   }

   x = s.indexOf("IMAGEPOS=");
   if (x>-1) {
      sTxtStr = sTxtStr.trim();
      UseBorderLOforImage = true;
      if (s.charAt(x+9) == 'W') {
         BorderLOPos = "West";
      }
      else if (s.charAt(x+9) == 'N') {
         BorderLOPos = "North";
      }
      else if (s.charAt(x+9) == 'E') {
         BorderLOPos = "East";
      }
      else if (s.charAt(x+9) == 'S') {
         BorderLOPos = "South";
      }

      textStrNoSpace = replace(sTxtStr, " ", "");
      // A leading link wrapping the image is split apart. For example, <A HREF="x.html"><IMG
      // SRC="p.jpg"></A> more gives imageLink "x.html" and imageToUse "p.jpg", and " more" stays
      // as the text.
      if (sTxtStr.toUpperCase().startsWith("<A ")) {
         int j = sTxtStr.toUpperCase().indexOf("</A>");
         if ( j > 0) {
            atPtOnLine = atPtOnLine + 40;
            imageToUse = sTxtStr.substring(3,j).trim();
            sTxtStr = sTxtStr.substring(j+4).trim();
            j = imageToUse.toUpperCase().indexOf("HREF=\"");
            if (j>-1) {
               imageLink = imageToUse.substring(j+6);
               int k = imageLink.indexOf(34);
               if (k>0) {
                  imageLink = imageLink.substring(0,k);
                  imageToUse = imageToUse.substring(j+k+7).trim();
                  k = imageToUse.indexOf(34);
                  if (k>0) {
                     imageToUse = imageToUse.substring(k+1);
                     k = imageToUse.indexOf(34);
                     if (k>0) {
                        imageToUse = imageToUse.substring(0,k);
                     }
                  }
               }
            }
         }
         else {
            ShowTrace("ERROR: </A> not found: " + sTxtStr);
         }
      }

      else if (textStrNoSpace.toUpperCase().startsWith("<IMGSRC=\"")) {
         int j = sTxtStr.toUpperCase().indexOf(34,1);
         int j2 = sTxtStr.toUpperCase().indexOf(34,j+1);
         if (j>0) {
            imageToUse = sTxtStr.substring(j+1,j2);
         }
         j = sTxtStr.toUpperCase().indexOf('>',10);
         if (j>0) {
            sTxtStr = sTxtStr.substring(j+1).trim();
         }
      }
      else if (!addedImgpos) {
         ShowTrace("ERROR: No image to position with IMAGEPOS: " + sTxtStr);
      }
   }  // end: image position processing


   Panel wkgRowPanel = new Panel();
   tempVFL =
      new VerticalFlowLayout(FlowLayout.LEFT,0,0,true,true);
      if (indent>-1) {
         tempVFL.setHgap(indent);
      }
   wkgRowPanel.setLayout(tempVFL);
      scrPanel.addElement(wkgRowPanel);

   if (UseBorderLOforImage) {

      imagePosPanel = new Panel();
         scrPanel.addElement(imagePosPanel);
      BorderLayout tempBL = new BorderLayout(1,1);
      imagePosPanel.setLayout(tempBL);
      Panel imagePanel = new Panel();
         scrPanel.addElement(imagePanel);
      // Reference comparison works here because BorderLOPos is only ever assigned string literals.
      if ((BorderLOPos == "East") || (BorderLOPos == "West")) {
         // Shrink text column width to allow room for image.
         try {
            // The image is loaded only to measure it, and a load failure leaves the width
            // unchanged. A 150-pixel image on a 600-pixel width leaves 415 for the text.
            JPGimage im2 = new JPGimage(imageToUse, false, this);
            fullWidth = fullWidth - (im2.getMyWidth() + 35);
         }
         catch (Exception err) { }
      }
      BuildScrIMAGEPanel (imageToUse, cmdFmtStr, imageLink, imagePanel, false);
      imagePosPanel.setVisible(false);
         imagePosPanel.add(imagePanel,BorderLOPos);
         imagePosPanel.add(wkgRowPanel,"Center");
      imagePosPanel.setVisible(true);
   }
   // From here, indent is the value from the format, not the argument. The argument only set the
   // row gap above.
   indent = SetLayoutFormatFull(tempVFL, cmdFmtStr, "");
   if (indent != 0) {
      indent = indent + 1;
   }
   defLink = "";
   if (LStr.length()>0) {
      defLink = new String(LStr).trim();
   }

   String wkgStr = new String(sTxtStr);

   // ------------------- check if WIDTH and or WIDTHWRAP given in Format command.
   //                     WIDTHWRAP: if any text line goes further than
   //                         given width, then text will be wrapped.
   //                     WIDTH: if any text line does not reach width,
   //                         line will be padded to reach specified width.
   x = (cmdFmtStr.toUpperCase()).lastIndexOf("WIDTHWRAP=");
   if (x>-1) {
      // The number runs from after "WIDTHWRAP=" to the next space. "WIDTHWRAP=400 BOLD" gives 400;
      // text that is not a number throws from the Long constructor.
      String widthStr = cmdFmtStr.substring(x).trim();
      x = widthStr.indexOf(" ");
      if (x>-1) {
         widthStr = widthStr.substring(10,x);
      }
      else {
         widthStr = widthStr.substring(10);
      }
      Long lwdth = new Long(widthStr);
      if (lwdth.intValue() > 0) {
         wrapWidth = lwdth.intValue();
      }
   }
   else {
      wrapWidth = -1;  // Clear
   }

   x = (cmdFmtStr.toUpperCase()).lastIndexOf("WIDTH=");
   if (x>-1) {
      String widthStr = cmdFmtStr.substring(x).trim();
      x = widthStr.indexOf(" ");
      if (x>-1) {
         widthStr = widthStr.substring(6,x);
      }
      else {
         widthStr = widthStr.substring(6);
      }
      Long lwdth = new Long(widthStr);

      if (lwdth.intValue() > 0) {
         wrapWidth = lwdth.intValue();
         // WIDTH= also sets the wrap width, capped at the full width.
         if (wrapWidth >= fullWidth) {
            wrapWidth = fullWidth;
         }
      }
   }

   //-------------------- Standard Width (no padding to full width).
   else {
      // Without WIDTH=, lines use 90% of the full width (500 gives 450) and padding is turned off
      // whatever the caller passed.
      Double td = new Double(fullWidth * 0.9);
      width = td.intValue();
      padToWidth = false;
   }
   int topPartList = -1;
   x=0;
   y=0;
   // Holds at most maxPartList parts, counting text and tags together.
   String[] PartList = new String[maxPartList];

   // Splits wkgStr into alternating text and tag parts, so "Hi <BR>there" becomes "Hi ", "<BR>"
   // and "there". Only the six tags listed below split the text; any other "<" stays inside the
   // text part.
   while ((y<=wkgStr.length()) & (y != -1) ) {
      // -------- find first "<"
      y = wkgStr.indexOf("<",y);
      if (y == -1) {
         topPartList = topPartList+1;
         if (topPartList>=maxPartList-1) {
            ShowTrace("ERROR: Sting syntax too complicated.  Use MAXPART command line option.  Currently= " + maxPartList);
         }
         PartList[topPartList] = wkgStr.substring(x);
      }
      else {
         String tempStr = wkgStr.substring(y).toUpperCase();
         if ( tempStr.startsWith("<A ") |
               tempStr.startsWith("<BR>") |
               tempStr.startsWith("<FORMAT") |
               tempStr.startsWith("</FORMAT>") |
               tempStr.startsWith("</A>") |
               tempStr.startsWith("<IMG ") ) {
            topPartList = topPartList+1;
            if (topPartList>=maxPartList-1) {
               ShowTrace("ERROR: Sting syntax too complicated.  Use MAXPART command line option.  Currently= " + maxPartList);
            }
            PartList[topPartList] = wkgStr.substring(x,y);
            z = wkgStr.indexOf(">",y);
            if (z>-1) {
               topPartList = topPartList+1;
               if (topPartList>=maxPartList-1) {
                  ShowTrace("ERROR: Sting syntax too complicated.  Use MAXPART command line option.  Currently= " + maxPartList);
               }
               PartList[topPartList] = wkgStr.substring(y,z+1);
            x = z+1;
            y = z;
            }
            else {
               // The tag start is not consumed here, so from this "<" onward the text is kept as
               // the last text part.
               ShowTrace("ERROR: No closing > found: " + wkgStr);
            }
         }
         y=y+1;
      }
   }  // end: while

   if (indent>0) {
      width = width - indent;
   }

   indentFnt =new Font( "SansSerif", Font.PLAIN, 10);
   fnt =new Font( "SansSerif", Font.PLAIN, 10);
   if (indent>0) {
      indentLabel = new Label("", Label.LEFT);
         scrLabel.addElement(indentLabel);
         indentLabel.setFont(indentFnt);
      SetCompFormatFull(indentLabel, cmdFmtStr);
      indentLabel.setFont(indentFnt);
      fntMet = indentLabel.getFontMetrics( fnt);
      indentStr = "";
      // Adds spaces until their rendered width reaches the indent in pixels.
      while (ChkWFntMet( fntMet, indentStr, indentStr.length()) < indent ) {
         indentStr = indentStr + " ";
      };
      indentLabel.setText(indentStr);
   }

   // A sample label is formatted only to get the resulting font and its metrics.
   Label l = new Label("x", Label.LEFT);
      scrLabel.addElement(l);
      l.setFont(fnt);
   SetCompFormatFull(l, cmdFmtStr);
   fnt = l.getFont();
   fntMet = l.getFontMetrics( fnt);

   Label tempLabel = new Label("", Label.LEFT);
      scrLabel.addElement(tempLabel);
      tempLabel.setFont(fnt);
   SetCompFormatFull(tempLabel, cmdFmtStr);
   Panel rowPanel = new Panel();
   rowPanel.setLayout(tempFL);
      scrPanel.addElement(rowPanel);
   rowPanel.setVisible(false);
   // With TEXTAREA the first row is not attached, because the text area takes the place of the
   // rows.
   if (cmdFmtStr.toUpperCase().indexOf("TEXTAREA")==-1)  {
      wkgRowPanel.add(rowPanel);
   }
   rowPanel.setVisible(true);

   if (indent>0) {
      indentLabel = new Label("", Label.LEFT);
         scrLabel.addElement(indentLabel);
         indentLabel.setFont(indentFnt);
      SetCompFormatFull(indentLabel, cmdFmtStr);
      indentLabel.setFont(indentFnt);
      indentLabel.setText(indentStr);
      rowPanel.add(indentLabel);
   }

   rowPanel.add(tempLabel);

   linkToUse = defLink;
   atPtOnLine = 0;

   // Process each list element look for <BR> <A HREF> etc.
   for (atPart = 0; atPart <= topPartList; atPart=atPart+1) {
      String rStr;
      if (atPart>0) {
         // Every part after the first gets the indent spaces in front, so the tag checks below
         // compare trimmed strings.
         rStr = indentStr + PartList[atPart];
      }
      else {
         rStr = PartList[atPart];
      }

      if ( rStr.trim().length()!=0) {
         if (rStr.trim().toUpperCase().startsWith("<A ")) {

            atPtOnLine = atPtOnLine + 40;

            linkToUse = "";
            x = rStr.toUpperCase().indexOf("HREF");
            if (x>-1) {
               x = rStr.indexOf("=",x+1);
               if (x>-1) {
                  x = rStr.indexOf(34,x);
                  if (x>-1) {
                     int x2 = rStr.indexOf(62,x+1);
                     if (x2>-1) {
                        // Takes the characters from after the first quote up to one before ">".
                        // For example, <A HREF="x.html"> gives x.html.
                        linkToUse = rStr.substring(x+1,x2-1);
                     }
                  }
               }
            }
            if (linkToUse.length()==0) {
               ShowTrace("ERROR: Syntax error in <A HREF: " + rStr);
            }
         }
         else if (rStr.trim().toUpperCase().startsWith("<BR>")) {
            rowPanel.setVisible(false);
            wkgRowPanel.add(rowPanel);
            rowPanel.setVisible(true);

            tempLabel = new Label(" ", Label.LEFT);
            scrLabel.addElement(tempLabel);
            tempLabel.setFont(fnt);
            SetCompFormatFull(tempLabel, cmdFmtStr);
            rowPanel = new Panel();
            rowPanel.setLayout(tempFL);
               scrPanel.addElement(rowPanel);
            rowPanel.setVisible(false);
               wkgRowPanel.add(rowPanel);
            rowPanel.setVisible(true);

            if (indent>0) {
               indentLabel = new Label("", Label.LEFT);
                  scrLabel.addElement(indentLabel);
                  indentLabel.setFont(indentFnt);
               SetCompFormatFull(indentLabel, cmdFmtStr);
               indentLabel.setFont(indentFnt);
               indentLabel.setText(indentStr);
            }

            rowPanel.add(tempLabel);
            atPtOnLine = 0;
         }
         else if (rStr.trim().toUpperCase().startsWith("<FORMAT")) {
            // Drops "<FORMAT " and the closing ">". The base format is applied first, then the
            // override on top.
            FormatOverride = rStr.trim().substring(8,rStr.trim().length()-1);
            SetCompFormat(tempLabel, cmdFmtStr);
            SetCompFormat(tempLabel, FormatOverride);
            fnt = tempLabel.getFont();
         }
         else if (rStr.trim().toUpperCase().startsWith("</FORMAT>")) {
            FormatOverride = "";
            SetCompFormatFull(tempLabel, cmdFmtStr);
            fnt = tempLabel.getFont();
         }
         else if (rStr.trim().toUpperCase().startsWith("</A>")) {
            linkToUse = "";
         }
         else if (rStr.trim().toUpperCase().startsWith("<IMG ")) {
            String imFile = "";
            x = rStr.toUpperCase().indexOf("SRC");
            if (x>0) {
               x = rStr.indexOf("=",x);
               if (x>0) {
                  x = rStr.indexOf(34,x);
                  if (x>0) {
                     int x2 = rStr.indexOf(34,x+1);
                     if (x2>-1) {
                        imFile = rStr.substring(x+1,x2).trim();
                     }
                  }
               }
            }
            if (imFile.length()==0) {
               ShowTrace("ERROR: Syntax error in <IMG: " + rStr);
            }
            else {
               try {
                  im = new JPGimage( imFile, true, this);
                  im.setVisible(false);
                  // The text label is taken out and put back after the image, so it stays last in
                  // the row where the next text goes.
                  rowPanel.remove(tempLabel);

                  // An image that would pass the line width starts a new row, and the position
                  // restarts at the image width.
                  if (atPtOnLine + im.getMyWidth()>width) {
                     rowPanel.setVisible(false);
                     wkgRowPanel.add(rowPanel);
                     rowPanel.setVisible(true);

                     rowPanel = new Panel();
                     rowPanel.setLayout(tempFL);
                        scrPanel.addElement(rowPanel);
                     rowPanel.setVisible(false);
                        wkgRowPanel.add(rowPanel);
                     rowPanel.setVisible(true);

                     if (indent>0) {
                        indentLabel = new Label("", Label.LEFT);
                           scrLabel.addElement(indentLabel);
                           indentLabel.setFont(indentFnt);
                        SetCompFormatFull(indentLabel, cmdFmtStr);
                        indentLabel.setFont(indentFnt);
                        indentLabel.setText(indentStr);
                     }
                     rowPanel.add(im);
                     rowPanel.add(tempLabel);
                     atPtOnLine = im.getMyWidth();
                     LastWritePanel = rowPanel;
                     lastPtOnLine = atPtOnLine;
                  }
                  else {
                     rowPanel.add(im);
                     rowPanel.add(tempLabel);
                     atPtOnLine = atPtOnLine + im.getMyWidth();
                     LastWritePanel = rowPanel;
                     lastPtOnLine = atPtOnLine;
                  }

                  if ( linkToUse.length() >0 ) {
                     // Images get the current link only when one is active.
                     im.SetLink(linkToUse);
                     im.addMouseListener(MouseEars);
                  }
                  im.setVisible(true);
               }
               catch (Exception err) {
                  ShowTrace("ERROR: Can't find or add image " + imFile);
               }
            }
         }  // end: process <IMG...
         else {   // Maybe text - maybe with TEXTAREA format...

            x = cmdFmtStr.toUpperCase().indexOf("TEXTAREA");
            if (x>-1) {
               if (rStr.length()>0) {
                 fnt =new Font( "SansSerif", Font.PLAIN, 10);
                 Label ltemp = new Label("x", Label.LEFT);
                 ltemp.setFont(fnt);
                 SetCompFormatFull(ltemp, cmdFmtStr);

                 TextArea tempTA = null;
                 tempTA = SetupTA(wkgStr,cmdFmtStr,ltemp.getFont());
                 rStr = "";
                 tempTA.setVisible(false);
                 wkgRowPanel.add(tempTA);
                 tempTA.setVisible(true);
                 if (defLink.length()>0) {
                    tempTA.setName(defLink);
                    tempTA.addMouseListener(MouseEars);
                  }
                  // The whole working string went into one TextArea, so setting the index past the
                  // end ends the part loop.
                  atPart = topPartList+1;  // Leave the part loop
               }
            }

            if (wrapWidth>-1) {
               width = wrapWidth;
            }

            fntMet = tempLabel.getFontMetrics( fnt);

            while (rStr.length()>0) {

               int defStrWidth = ChkWFntMet(fntMet, rStr, rStr.length());
               String lStr;
               if (defStrWidth <= width - atPtOnLine) {
                  lStr = rStr;
                  rStr = "";
               }
               else {
                  int prevBestPt = 0;
                  x = rStr.indexOf(" ",prevBestPt);
                  while ((x != -1) &&
                  (ChkWFntMet(fntMet, rStr, x) < width - atPtOnLine)) {
                     prevBestPt = x;
                     x = rStr.indexOf(" ",prevBestPt+1);
                  }

                  // if nothing but indent and no room, give this a
                  //    char-by-char break.
                  if ((prevBestPt <= indentStr.length()) &&
                     (ChkWFntMet(fntMet, rStr, rStr.length()) >= width)) {
                     for(x = 1; ChkWFntMet(fntMet, rStr, x) < width - atPtOnLine
                                          && x <= rStr.length(); x=x+1 ) {
                     }
                  }
                  else {  // used prevBestPt
                     x = prevBestPt;
                  }

                  // Nothing fits on what is left of this row, so lStr stays empty and the
                  // remaining text moves to a new row below.
                  if ((prevBestPt == 0) && (x <= 0)) {
                     lStr = "";
                     // END OF LINE FOUND - move to next Panel
                  }
                  else {
                     lStr = rStr.substring( 0, x);
                     // The remainder is trimmed and prefixed with the indent again, so wrapped
                     // rows line up with the first row.
                     rStr = indentStr + rStr.substring( x ).trim();
                  }
               }

               String ExtraSpace = lStr;
               if (MacFix) {    // Mac bug fix
                  // Extra trailing spaces grow with the length; a 40-character piece gets 1 + 2 +
                  // 1 = 4. The measured width includes them.
                  int SpCount = 1 + (ExtraSpace.length() / 16) +
                                    (ExtraSpace.length() / 40);
                  for (int Si = 1; Si <= SpCount; Si=Si+1) {
                     ExtraSpace += " ";
                  }
               }

               tempLabel.setText(ExtraSpace);
               atPtOnLine = atPtOnLine + ChkWFntMet(fntMet, ExtraSpace, ExtraSpace.length());
               LastWritePanel = rowPanel;
               lastPtOnLine = atPtOnLine;

               if ( linkToUse.length() >0 ) {
                  tempLabel.setName(linkToUse);
                  tempLabel.addMouseListener(MouseEars);
                  if (hypertext_color != null) {
                     tempLabel.setForeground(hypertext_color);
                     if (hypertext_bg_color != null) {
                        tempLabel.setBackground(hypertext_bg_color);
                     }
                  }
                  else {
                    // Without a configured link colour, links are blue, or black when the label
                    // background is already blue so the text stays visible.
                    if (tempLabel.getBackground() != Color.blue) {
                       tempLabel.setForeground(Color.blue);
                     }
                     else {
                       tempLabel.setForeground(Color.black);
                     }
                  }
               }

               // Each written piece keeps its own label; a fresh label follows it for the next
               // piece, in the same row or in a new one if text remains.
               tempLabel = new Label(" ", Label.LEFT);

               scrLabel.addElement(tempLabel);

               tempLabel.setFont(fnt);
               SetCompFormatFull(tempLabel, cmdFmtStr);
               SetCompFormat(tempLabel, FormatOverride);

               if (rStr.length() == 0) {
                  rowPanel.add(tempLabel);
               }
               else {
                  rowPanel = new Panel();
                  rowPanel.setLayout(tempFL);
                     scrPanel.addElement(rowPanel);
                  rowPanel.setVisible(false);
                  wkgRowPanel.add(rowPanel);
                  rowPanel.setVisible(true);

                  if (indent>0) {
                     indentLabel = new Label("", Label.LEFT);
                     scrLabel.addElement(indentLabel);
                     indentLabel.setFont(indentFnt);
                     SetCompFormatFull(indentLabel, cmdFmtStr);
                     indentLabel.setFont(indentFnt);
                     indentLabel.setText(indentStr);
                  }
                  rowPanel.add(tempLabel);
                  atPtOnLine = 0;
               }
            }  // end: while (rStr.length()>0) (a single text part)
         }  // end: else for regular text
      }  // end: if length()!=0
   }  // end: for (atPart ...) parse line (all parts)

   if (padToWidth) {
      rowPanel = LastWritePanel;
      if (atPtOnLine > 0) {
         // Padding fills what is left after the last write plus builtInPad. With width 450 and 300
         // written, the pad label is 90 wide; on an empty row it is width minus 30.
         lastPtOnLine = atPtOnLine + builtInPad;
      }
      else {
         lastPtOnLine = (builtInPad / 2);
      }
      padLabel = GetIndentLabel(width - lastPtOnLine);
      rowPanel.add(padLabel);
   }

   wkgRowPanel.setVisible(false);
   // imagePosPanel already holds wkgRowPanel in its centre, so only one of the two is added to
   // tempPanel.
   if (UseBorderLOforImage) {
      imagePosPanel.setVisible(false);
      tempPanel.add(imagePosPanel);
      imagePosPanel.setVisible(true);
   }
   else {
      tempPanel.add(wkgRowPanel);
   }
   wkgRowPanel.setVisible(true);
   updateLabels();
   scrlMain.validate();


}
}
