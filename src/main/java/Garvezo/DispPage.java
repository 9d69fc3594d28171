/*
 * Opens a page in a browser frame through an AppletContext. The page text may name a frame with
 * TARGET= or after a comma; otherwise the frame is "_blank". The constructor does all of this on
 * the calling thread. It first tries the text as an absolute URL. If that fails, it builds up to
 * three candidate URLs and shows the one chosen by the runtime's URLMode. xstart repeats the same
 * steps on the public fields.
 */
package Garvezo;

import java.applet.AppletContext;
import java.net.MalformedURLException;
import java.net.URL;

public class DispPage extends Thread {
  public String PageToDisp;
  public AppletContext AppCtx;

  /**
   * Supplies baseURL, URLMode, the replace helper and the trace output used throughout.
   */
  Runtime assocCLRuntime;

  public DispPage() {
  }

  public DispPage(AppletContext appContext, String page, Runtime CLR) {
    int x;
    String frameName;
    assocCLRuntime = CLR;

    AppCtx = appContext;

    PageToDisp = page;

    // A null context is reported on both the trace and stdout, and nothing is shown.
    if (AppCtx == null) {
      System.out.print("ERROR:  NULL applet context");
	  assocCLRuntime.ShowTrace("ERROR:  NULL applet context");
	  return;
	}

    // if there is a TARGET="<frame>" in dispMsg remove it.  Add comma to allow
    // control over frame name
    x = PageToDisp.toUpperCase().indexOf("TARGET=");
    // Requires TARGET= after position 0 and drops the character just before it. For example,
    // `page.html TARGET="main"` gives x = 10 and becomes `page.html,"main"`; the quote removal
    // below then leaves `page.html,main`.
    if (x > 0) // space added
      PageToDisp = (PageToDisp.substring(0, x-1) + "," + PageToDisp.substring(x+7));


    // remove extra quotes
    PageToDisp = assocCLRuntime.replace(PageToDisp, "\"","");

    // Everything after the first comma, trimmed, is the frame name, so `page.html,main` opens
    // page.html in frame "main".
    x = PageToDisp.indexOf(',');
    if (x > -1) {
      frameName = PageToDisp.substring( x+1).trim();
      PageToDisp = PageToDisp.substring( 0, x).trim();
    } else
      frameName = "_blank";

    URL pageURL = null;
    URL pageURL2 = null;
    URL pageURL3 = null;
    boolean Done;

    try {
	  pageURL = new URL(PageToDisp);
      // An absolute URL is shown at once and the constructor returns. None of the fallbacks below
      // run in that case.
      appContext.showDocument( pageURL, frameName); // if it succeeds, done
	  return;
	}
    catch  (MalformedURLException e1) {  }

    // try to construct URL
    try {
      // This is reached only when the text is not a valid URL. A drive-style path such as
      // `C:\dir\a.html` has ":" after position 0 and becomes `file:\C:\dir\a.html`. Text with no
      // colon is resolved against baseURL.
      if (PageToDisp.indexOf("http:") > 0)
        pageURL = new URL(PageToDisp);
      else if (PageToDisp.indexOf(":") > 0)
        pageURL = new URL("file:\\"+PageToDisp);
      else {
		assocCLRuntime.ShowTrace(" Calling DispPage with baseURL =  " + assocCLRuntime.baseURL.toString()) ;
		pageURL = new URL(assocCLRuntime.baseURL, PageToDisp);
		// Both sides are evaluated because of `&`. When baseURL is already percent-encoded and the
		// page name has spaces, the spaces become %20 so the two parts match; for example, "my
		// page.html" becomes "my%20page.html".
		if ((assocCLRuntime.baseURL.toString()).indexOf("%") > 0 &
		             PageToDisp.indexOf(" ") > 0) { // mismatched, fix it.
		   String Pagetmp = assocCLRuntime.replace(PageToDisp, " ", "%20");
		   pageURL = new URL(assocCLRuntime.baseURL, Pagetmp);
		}
	  }
	}
	catch  (MalformedURLException e2) {
      assocCLRuntime.ShowTrace("ERROR: Invalid URL - "+PageToDisp);
      pageURL = null;
	}

     // try to start with baseURL and relative path
	String tempPageName = assocCLRuntime.baseURL.toString() + PageToDisp;
    String tempPageName2 = "";
    try {
	  tempPageName2 = assocCLRuntime.replace(tempPageName, "%20", " ");
	  tempPageName2 = assocCLRuntime.replace(tempPageName2, "%26", "&");
	  pageURL2 = new URL(tempPageName2);
	  assocCLRuntime.ShowTrace("pageURL2 created: "+pageURL2.toString());
	}
	catch  (MalformedURLException e3) {
	   assocCLRuntime.ShowTrace("Full decoded URL failed: "+tempPageName2);
	   pageURL2 = null;
	}

	try {
	  tempPageName2 = assocCLRuntime.replace(tempPageName, " ", "%20");
	  tempPageName2 = assocCLRuntime.replace(tempPageName2, "&", "%26");
	  pageURL3 = new URL(tempPageName2);
	  assocCLRuntime.ShowTrace("pageURL3 created: "+pageURL3.toString());
	}
	catch  (MalformedURLException e4) {
	   assocCLRuntime.ShowTrace("Full encoded URL failed: "+tempPageName2);
	   pageURL3 = null;
	}
	Done = false;

	// Set processing order. Options are:

	// Option: no URL found, will fail later

	// Option 1: use URL built from the page name
	// Option 2: use unencoded URL
	// Option 3: use preencoded URL
 	  if ((pageURL != null) & (!Done) & (assocCLRuntime.URLMode == 1)) {
	   try {
		   assocCLRuntime.ShowTrace( "Trying: "+ pageURL.toString());
		   AppCtx.showDocument(pageURL, frameName);
		   Done = true;

	   } catch(Exception e8) {
		 assocCLRuntime.ShowTrace("Failed for: "+pageURL.toString());
	   }
	 }

	  if ((pageURL2 != null) & (!Done) & (assocCLRuntime.URLMode == 2)) {
	   try {
		   assocCLRuntime.ShowTrace( "DISPLAY_HTML URL found " + pageURL2.toString()
		   +"  frameName="+frameName);

		  AppCtx.showDocument(pageURL2, frameName);
		  Done = true;

	   } catch(Exception e6) {
		 assocCLRuntime.ShowTrace("Failed for: "+pageURL2.toString()+"  frameName="+frameName);
	   }
	  }
	  if ((pageURL3 != null) & (!Done) & (assocCLRuntime.URLMode == 3)) {
	   try {
		   assocCLRuntime.ShowTrace( "Trying: "+ pageURL3.toString());
		   AppCtx.showDocument(pageURL3, frameName);
		   Done = true;

	   } catch(Exception e7) {
		 assocCLRuntime.ShowTrace("Failed for: "+pageURL3.toString());
	   }
	 }
	 // The outcome goes to the trace; only failure is also printed to stdout here.
	 if (!Done) {
	   assocCLRuntime.ShowTrace( "DISPLAY_HTML failed for "+PageToDisp);
		System.out.print( "DISPLAY_HTML failed for "+PageToDisp);
	 }
	 else {
	   assocCLRuntime.ShowTrace( "DISPLAY_HTML finshed for "+PageToDisp );
	 }
  }  // constructor


  /**
   * Runs the same parsing and candidate selection on PageToDisp and AppCtx. Unlike the
   * constructor, it never shows the raw URL early; that URL becomes pageURL and is used only under
   * URLMode 1. Success is also printed to stdout. It is separate from run(), so starting the
   * thread does not call it.
   */
  public void xstart()  {
	  int x;
	  URL pageURL = null;
      URL pageURL2 = null;
      URL pageURL3 = null;
	  String frameName;
      boolean Done;

	  if (AppCtx == null) {
      assocCLRuntime.ShowTrace("ERROR:  NULL applet context");
      System.out.print("ERROR:  NULL applet context");

	  return;
	}


	// if there is a TARGET="<frame>" in dispMsg remove it.  Add comma to allow
	// control over frame name
    x = PageToDisp.toUpperCase().indexOf("TARGET=");
	if (x > 0) // space added
	  PageToDisp = (PageToDisp.substring(0, x-1) + "," + PageToDisp.substring(x+7));

	// remove extra quotes
	PageToDisp = assocCLRuntime.replace(PageToDisp, "\"","");

	// When the fields are left as the three-argument constructor set them, PageToDisp has already
	// lost its comma and frame part. This split then finds no comma, and the frame is "_blank".
	x = PageToDisp.indexOf(',');
	if (x > -1) {
	  frameName = PageToDisp.substring( x+1).trim();
	  PageToDisp = PageToDisp.substring( 0, x).trim();
    } else
	  frameName = "_blank";

    assocCLRuntime.ShowTrace("Trying to display " + PageToDisp);
	// Changes the priority of this Thread object, not of whichever thread calls the method.
	setPriority(Thread.NORM_PRIORITY);


	try {
	  // A valid absolute URL skips the fallbacks in the catch block; pageURL2 and pageURL3 are
	  // still built below.
	  pageURL = new URL(PageToDisp);
	} catch  (MalformedURLException e1) {
	  try {
	    assocCLRuntime.ShowTrace("First try failed - trying alternatives");
		if (PageToDisp.indexOf("http:") > 0)
	   	  pageURL = new URL(PageToDisp);
	    else if (PageToDisp.indexOf(":") > 0)
          pageURL = new URL("file:\\"+PageToDisp);
	    else {
		  assocCLRuntime.ShowTrace(" Calling DispPage with baseURL =  " + assocCLRuntime.baseURL.toString());
	      pageURL = new URL(assocCLRuntime.baseURL, PageToDisp);
		  if ((assocCLRuntime.baseURL.toString()).indexOf("%") > 0 &
		             PageToDisp.indexOf(" ") > 0) { // mismatched, fix it.
		   String Pagetmp = assocCLRuntime.replace(PageToDisp, " ", "%20");
		   assocCLRuntime.ShowTrace(">>> Mismatched encoding found and fixed");
		   pageURL = new URL(assocCLRuntime.baseURL, Pagetmp);
		  }
		}
      }
      catch  (MalformedURLException e2) {
        assocCLRuntime.ShowTrace("ERROR: Invalid URL - "+PageToDisp);
	    pageURL = null;
    }
  }

  // try to start with baseURL and relative path
  String tempPageName = assocCLRuntime.baseURL.toString() + PageToDisp;
  String tempPageName2 = "";
  try {
	  tempPageName2 = assocCLRuntime.replace(tempPageName, "%20", " ");
	  tempPageName2 = assocCLRuntime.replace(tempPageName2, "%26", "&");
	  pageURL2 = new URL(tempPageName2);
	  assocCLRuntime.ShowTrace("pageURL2 created: "+pageURL2.toString());
  }
  catch  (MalformedURLException e3) {
	   assocCLRuntime.ShowTrace("Full decoded URL failed: "+tempPageName2);
	   pageURL2 = null;
  }

  try {
	  tempPageName2 = assocCLRuntime.replace(tempPageName, " ", "%20");
	  tempPageName2 = assocCLRuntime.replace(tempPageName2, "&", "%26");
	  pageURL3 = new URL(tempPageName2);
	  assocCLRuntime.ShowTrace("pageURL3 created: "+pageURL3.toString());
  }
  catch  (MalformedURLException e4) {
	   assocCLRuntime.ShowTrace("Full encoded URL failed: "+tempPageName2);
	   pageURL3 = null;
  }
  Done = false;

  // Set processing order. Options are:

  // Option: no URL found, will fail later

  // Option 1: use URL built from the page name
  // Option 2: use unencoded URL
  // Option 3: use preencoded URL
 	  if ((pageURL != null) & (!Done) & (assocCLRuntime.URLMode == 1)) {
	   try {
		   assocCLRuntime.ShowTrace( "Trying: "+ pageURL.toString());
		   AppCtx.showDocument(pageURL, frameName);
		   Done = true;

	   } catch(Exception e8) {
		 assocCLRuntime.ShowTrace("Failed for: "+pageURL.toString());
	   }
	 }

	  if ((pageURL2 != null) & (!Done) & (assocCLRuntime.URLMode == 2)) {
	   try {
		   assocCLRuntime.ShowTrace( "DISPLAY_HTML URL found " + pageURL2.toString()
		   +"  frameName="+frameName);

		  AppCtx.showDocument(pageURL2, frameName);
		  Done = true;

	   } catch(Exception e6) {
		 assocCLRuntime.ShowTrace("Failed for: "+pageURL2.toString()+"  frameName="+frameName);
	   }
	  }
	  if ((pageURL3 != null) & (!Done) & (assocCLRuntime.URLMode == 3)) {
	   try {
		   assocCLRuntime.ShowTrace( "Trying: "+ pageURL3.toString());
		   AppCtx.showDocument(pageURL3, frameName);
		   Done = true;

	   } catch(Exception e7) {
		 assocCLRuntime.ShowTrace("Failed for: "+pageURL3.toString());
	   }
	 }
	 if (!Done) {
	   assocCLRuntime.ShowTrace( "DISPLAY_HTML failed for "+PageToDisp);
		System.out.print( "DISPLAY_HTML failed for "+PageToDisp);
	 }
	 else {
	   assocCLRuntime.ShowTrace( "DISPLAY_HTML finshed for "+PageToDisp );
		System.out.print( "DISPLAY_HTML finshed for "+PageToDisp );
	 }

	} // xstart
} // class
