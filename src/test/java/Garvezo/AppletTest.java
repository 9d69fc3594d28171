/*
 * Runs the runtime as an applet inside a page and checks what reaches its panels, the page and the
 * trace applet. Each test passes showPage from WindowTestBase an argument list: a base folder,
 * then applet names and name=value parameters. It then polls the running runtime rt, the page's
 * documents list or the trace applet until the expected state appears. show puts the KBS folder,
 * its absolute KBBASE, applet.cvr and [Name]=Ann before the caller's arguments. One test adds a
 * second KBNAME after these.
 */
package Garvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Runtime as an applet in a page, through the browser stand-in stubs/host/AppletPage. */
public class AppletTest extends WindowTestBase {

  /** Shows the page with the test system applet.cvr and the given applets and parameters. */
  void show(String... more) throws Exception {
    // The four fixed entries come first and the caller's arguments are copied in after them. With
    // two extra arguments the array has six entries, and those two sit at indices 4 and 5.
    String[] args = new String[more.length + 4];
    args[0] = KBS;
    // KBBASE is the absolute file URI of the KBS folder, unlike the relative-base test, which
    // passes "kb/".
    args[1] = "KBBASE=" + new File(KBS).toURI();
    args[2] = "KBNAME=applet.cvr";
    args[3] = "[Name]=Ann";
    System.arraycopy(more, 0, args, 4, more.length);
    showPage(args);
  }

  /**
   * Polls every 50 ms up to 200 times, about 10 seconds, then evaluates the condition once more
   * inside the assertion. A condition that turns true during the last sleep therefore still
   * passes, and a failure message names what was awaited.
   */
  static void waitUntil(String what, Callable<Boolean> done) throws Exception {
    for (int i = 0; i < 200 && !done.call(); i++)
      Thread.sleep(50);
    assertTrue(what, done.call());
  }

  @Test
  public void firstScreenShowsAParameterAtTheAppletsWidth() throws Exception {
    show("GarvezoRuntime", "KBWIDTH=0");
    waitUntil("the title screen with the [Name] parameter", new Callable<Boolean>() {
      public Boolean call() {
        return text(rt.pnlAskAll).contains("Hello Ann");
      }
    });
  }

  @Test
  public void aRelativeKBBaseIsTakenFromTheCodeBase() throws Exception {
    // The first argument here is the parent folder of KBS and KBBASE is the relative "kb/", so
    // Hello Ann appears only if the base is resolved against that folder.
    showPage(new File(KBS).getParent(), "GarvezoRuntime", "KBBASE=kb/", "KBNAME=applet.cvr", "[Name]=Ann");
    waitFor("Hello Ann");
  }

  @Test
  public void displayHtmlShowsTheDocument() throws Exception {
    show("GarvezoRuntime");
    waitUntil("page.html shown by the page", new Callable<Boolean>() {
      public Boolean call() {
        // The page records each address it was asked to show in documents; this compares against
        // the URI string of page.html inside KBS.
        return documents.contains(new File(KBS, "page.html").toURI().toString());
      }
    });
  }

  @Test
  public void traceAppletGetsTheMessagesAndShowsAValueAndHow() throws Exception {
    show("GarvezoTrace", "GarvezoRuntime", "TraceApplet=YES");
    // The trace applet is looked up by the name it was given in the arguments, and the cast
    // requires it to be a Trace2App.
    final Trace2App trace = (Trace2App) page.getApplet("GarvezoTrace");
    waitUntil("the variables listed once the title shows", new Callable<Boolean>() {
      public Boolean call() {
        // All three must hold at once: the title is up, exactly two variables are listed and the
        // trace has reached a DERIVE step, so the selection below does not happen on a half-filled
        // list.
        return text(rt.pnlAskAll).contains("Hello Ann") && trace.lstVars.getItemCount() == 2
            && trace.txtTrace.getText().contains("DERIVE");
      }
    });
    // In AWT, List.select does not notify item listeners, so the selection event is dispatched by
    // hand to make the applet show the value of the second variable.
    trace.lstVars.select(1);
    trace.lstVars.dispatchEvent(new ItemEvent(trace.lstVars, ItemEvent.ITEM_STATE_CHANGED, 1, ItemEvent.SELECTED));
    assertTrue(trace.txtValue.getText(), trace.txtValue.getText().contains("5"));
    // Dispatching the action event runs the How button's listener, which replaces the value text
    // with the reasoning checked for its SINCE line.
    trace.btnHow.dispatchEvent(new ActionEvent(trace.btnHow, ActionEvent.ACTION_PERFORMED, "How"));
    assertTrue(trace.txtValue.getText(), trace.txtValue.getText().contains("SINCE: 1 > 0"));
  }

  @Test
  public void traceAppletListsTheLogicBlockBeingTestedWithItsIfLinesState() throws Exception {
    show("GarvezoTrace", "GarvezoRuntime", "TraceApplet=YES", "KBNAME=trace_if.cvr");
    final Trace2App trace = (Trace2App) page.getApplet("GarvezoTrace");
    waitUntil("the rule's lines, its first IF true, while [Age] is asked", new Callable<Boolean>() {
      public Boolean call() {
        // Three lines of the rule must be listed, and the first entry's HTML must carry the given
        // background style with the escaped text 1 &gt; 0.
        return trace.lstNodes.getModel().getSize() == 3
            && trace.lstNodes.getModel().getElementAt(0).toString().contains("#84FF98;'>&nbsp;&nbsp;1 &gt; 0");
      }
    });
  }

  @Test
  public void xmlInterfaceFeedsAMetablockAndAVariable() throws Exception {
    // The XML interface parameter is a name:class pair naming host.XmlInterface; KBBASE is given
    // explicitly here instead of through show.
    showPage(KBS, "GarvezoRuntime", "EXSYS_XML_Interface:host.XmlInterface", "KBBASE=" + new File(KBS).toURI(),
        "KBNAME=xml.cvr");
    waitFor("First apple");
    String t = waitFor("bread at 2.20");
    // waitFor returns the text it found, and that later screen must no longer contain "apple at".
    assertFalse(t, t.contains("apple at"));
  }

  @Test
  public void aPageWithoutKBBaseGoesOnAfterABadReportAddressAndATextPastMaxParts() throws Exception {
    // No KBBASE is given and MAXPARTS is 4, so the run must show two errors in turn and still
    // reach Done.
    showPage(KBS, "GarvezoRuntime", "KBNAME=page.cvr", "MAXPARTS=4");
    waitFor("Invalid URL for SaveReport");
    Thread.sleep(8000);     // an error stays up to 8 seconds
    waitFor("Sting syntax too complicated");
    Thread.sleep(8000);
    newScreen();
    click(rt.btnAskDataIn);
    waitFor("Done");
  }

  @Test
  public void thePagesCallsNamingAnUnknownVariableGetNothing() throws Exception {
    show("GarvezoRuntime");
    waitFor("Hello Ann");
    assertEquals("", rt.API_GetValue("[Nope]"));   // each shows its error for up to 8 seconds
    // Nothing is asserted: assigning to an unknown variable only has to return without throwing.
    rt.API_AssignValue("[Nope]", "1");
  }
}
