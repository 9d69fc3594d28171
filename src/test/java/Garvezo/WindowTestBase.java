package Garvezo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.TextField;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;

/** Starts the standalone program in the test's JVM and reads its window: shared by the window tests. */
public abstract class WindowTestBase {

  static final String EXAMPLES = new File("examples").getAbsolutePath() + "/";
  static final String KBS = new File("src/test/resources/kb").getAbsolutePath() + "/";

  Frame frame;
  Runtime rt;

  /** Starts the program as `Garvezo.Runtime args…` and finds its window. */
  void start(String... args) {
    List<Frame> before = Arrays.asList(Frame.getFrames());
    Runtime.main(args);
    for (Frame f : Frame.getFrames())
      if (!before.contains(f))
        frame = f;
    rt = (Runtime) frame.getComponent(0);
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
    for (Component k : c.getComponents()) {
      if (type.isInstance(k))
        found.add(type.cast(k));
      else if (k instanceof Container)
        find((Container) k, type, found);
    }
    return found;
  }
}
