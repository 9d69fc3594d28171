package Garvezo;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;

import host.AppletPage;

/**
 * Starts the program in the test's JVM, standalone or as an applet in the browser stand-in, and
 * reads its window: shared by the window tests.
 */
public abstract class WindowTestBase {

  /**
   * Both folders end in "/" so that file names can be appended directly.
   */
  static final String EXAMPLES = new File("examples").getAbsolutePath() + "/";
  static final String KBS = new File("src/test/resources/kb").getAbsolutePath() + "/";

  Frame frame;
  Runtime rt;
  Button clicked;   // the OK button of the screen last answered
  AppletPage page;
  final Vector<String> documents = new Vector<String>();   // the addresses the page was asked to show
  volatile String shownIn;                                 // the frame named for the last one

  /** Starts the program as `Garvezo.Runtime args…` and finds its window. */
  void start(String... args) {
    // Frames from earlier tests are ignored. The window is the Frame that Runtime.main added; if
    // several are new, the last one is taken.
    List<Frame> before = Arrays.asList(Frame.getFrames());
    Runtime.main(args);
    for (Frame f : Frame.getFrames())
      if (!before.contains(f))
        frame = f;
    // The runtime panel is the window's first component.
    rt = (Runtime) frame.getComponent(0);
  }

  /** Waits until the next screen is up: each screen makes a new OK button, then wires it. */
  void newScreen() throws InterruptedException {
    // Waits at most 10 s for an OK button that is not the last one clicked, is showing, and has
    // its listener. It then goes on without failing.
    for (int i = 0; i < 200 && (rt.btnAskDataIn == clicked || !rt.btnAskDataIn.isShowing()
        || rt.btnAskDataIn.getActionListeners().length == 0); i++)
      Thread.sleep(50);
    // A further pause after the button is wired, before the rest of the screen is read.
    Thread.sleep(200);
    clicked = rt.btnAskDataIn;
  }

  static void click(Button b) {
    // dispatchEvent runs the button's listeners on this thread, without the event queue.
    b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
  }

  /** Shows a page of stubs/host/AppletPage with args, keeping what it shows, and finds its GarvezoRuntime. */
  void showPage(String... args) throws Exception {
    page = new AppletPage(args) {
      public void showDocument(URL url, String target) {
        documents.add(url.toString());
        shownIn = target;
      }
    };
    page.show();
    rt = (Runtime) page.getApplet("GarvezoRuntime");
    frame = page.frame;
  }

  @After
  public void close() {
    if (rt != null) {
      rt.isStandalone = false;    // so that ending the run does not end the test's JVM too
      rt.doUndo = true;
      rt.StopExec = true;
    }
    if (frame != null)
      frame.dispose();
  }

  /** The texts of the labels and text areas on the screen. */
  static String text(Container c) {
    // TextFields are left out, so typed answers do not count as screen text. Containers are
    // searched recursively.
    StringBuilder sb = new StringBuilder();
    for (Component k : c.getComponents()) {
      if (k instanceof Label)
        sb.append(((Label) k).getText()).append('\n');
      else if (k instanceof TextComponent && !(k instanceof TextField))
        sb.append(((TextComponent) k).getText()).append('\n');
      else if (k instanceof Container)
        sb.append(text((Container) k));
    }
    return sb.toString();
  }

  /** Waits until the screen shows s, and returns the screen's text. */
  String waitFor(String s) throws InterruptedException {
    // Polls for at most 10 s, then fails with the text the screen shows.
    for (int i = 0; i < 200; i++) {
      String t = text(rt);
      if (t.contains(s))
        return t;
      Thread.sleep(50);
    }
    throw new AssertionError("no \"" + s + "\" on the screen:\n" + text(rt));
  }

  /** The components of a type on the screen, in their order. */
  static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
    // A component that matches is added, and its own children are not searched.
    for (Component k : c.getComponents()) {
      if (type.isInstance(k))
        found.add(type.cast(k));
      else if (k instanceof Container)
        find((Container) k, type, found);
    }
    return found;
  }
}
