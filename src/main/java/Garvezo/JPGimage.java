package Garvezo;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

/**
 * Canvas that shows one image loaded in full before construction returns, sized to the image.
 */
public class JPGimage extends Canvas {
	Image dispImg;		// image to display
	Dimension prefSize; // what we prefer
	Dimension minSize;  // at least this much
	URL imageURL;		// URL
	String link;		// following link
	int myWidth;
    String msg;

    Runtime assocCLRuntime;

/** construct image by loading from file or URL
	@param imageName name of file or URL, also put in status messages
	@param fatalError is an error message fatal?
	@param CLR runtime used for the base URL and trace output
*/
	public  JPGimage(String imageName, boolean fatalError, Runtime CLR)
		throws IOException {

		Toolkit toolkit = Toolkit.getDefaultToolkit();

		assocCLRuntime = CLR;

		try {
		  // Names shorter than five characters throw, and that is reported as IOException.
		  if (imageName.substring(0, 5).equalsIgnoreCase("HTTP:") || imageName.toUpperCase().startsWith("HTTPS:")) {

			imageURL = new URL(imageName);
		  } else
		     if (imageName.indexOf(":") > 0)
				imageURL = new URL("FILE:\\"+imageName);
		     else {
					imageURL = new URL(assocCLRuntime.baseURL, imageName);
		   }
		}
		catch (Exception e) { throw new IOException(); }
		dispImg = toolkit.getImage(imageURL);

		// load asynchronously and then wait
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(dispImg, 0);
		try {
			// Blocks until the image has loaded or failed, so width and height are known below.
			tracker.waitForID(0);
		}
		catch (Exception e) { throw new IOException(); }

   		// A width of -1 means the image could not be loaded. fatalError changes only the trace
   		// prefix, and both cases throw.
   		if (dispImg.getWidth(this) == -1) {
		  if (fatalError)  msg =   "ERROR: ";
		  else msg = "WARNING: ";
		  msg = msg + "Can't find "+ (imageName);
		  assocCLRuntime.ShowTrace(msg);
		  throw new IOException();
		}
		prefSize = new Dimension(dispImg.getWidth(this), dispImg.getHeight(this));
		myWidth = dispImg.getWidth(this);
		// Minimum size equals preferred size, so layouts cannot shrink the image.
		minSize = new Dimension(prefSize);

		repaint();
	}

	public String GetLink() {
		return link;
	}

	public void SetLink(String s) {
		link = s;
	}


	public Dimension getPreferredSize() {
		return prefSize;
	}

	public Dimension getMinimumSize() {
		return minSize;
	}

	public int getMyWidth() { return myWidth; }

	public void paint( Graphics g) {
		g.drawImage(dispImg, 0, 0, dispImg.getWidth(this),
			dispImg.getHeight(this), this);
	}
} // image
