package Garvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The standalone window, started by Runtime.main and answered through its own controls. */
public class WindowTest {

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

  Button clicked;   // the OK button of the screen last answered

  /** Waits until the next screen is up: each screen makes a new OK button. */
  void newScreen() throws InterruptedException {
    for (int i = 0; i < 200 && (rt.btnAskDataIn == clicked || !rt.btnAskDataIn.isShowing()); i++)
      Thread.sleep(50);
    Thread.sleep(200);
    clicked = rt.btnAskDataIn;
  }

  static void click(Button b) {
    b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
  }

  /** Answers with the text of a field, or with the n-th value ("#1") of a list. */
  void answer(String prompt, String value) throws InterruptedException {
    waitFor(prompt);
    newScreen();
    if (value.startsWith("#"))
      find(rt.pnlAskAll, Checkbox.class, new ArrayList<Checkbox>())
          .get(Integer.parseInt(value.substring(1)) - 1).setState(true);
    else
      find(rt.pnlAskAll, TextField.class, new ArrayList<TextField>()).get(0).setText(value);
    click(rt.btnAskDataIn);
  }

  @Test
  public void answersAreCheckedAndDeriveTheResults() throws Exception {
    start(EXAMPLES, "flu_core.cvr");
    waitFor("A tiny Garvezo Core demo");
    newScreen();
    click(rt.btnAskDataIn);
    answer("Patient name", "Ann");
    answer("Does the patient have a fever?", "#1");
    answer("Body temperature", "50");          // above the limit of 45: asked again
    answer("Body temperature", "39");
    waitFor("Results for Ann");
    waitFor("Diagnosis Influenza");
  }

  @Test
  public void backGoesOneScreenBackAndRestartToTheTitle() throws Exception {
    start(EXAMPLES, "flu_core.cvr");
    waitFor("A tiny Garvezo Core demo");
    newScreen();
    click(rt.btnAskDataIn);
    answer("Patient name", "Ann");
    answer("Does the patient have a fever?", "#2");
    waitFor("Body temperature");
    newScreen();
    assertEquals(1, rt.btnUndo.getActionListeners().length);
    click(rt.btnUndo);
    waitFor("Does the patient have a fever?");
    newScreen();
    assertTrue(text(rt).contains("Does the patient have a fever?"));
    click(rt.btnRestart);
    waitFor("A tiny Garvezo Core demo");
  }

  @Test
  public void resourceTextsAreReplacedAndAnUnclosedOneIsLeft() throws Exception {
    start(KBS, "resource.cvr");
    String t = waitFor("Hello from the resource file");
    assertTrue(t, t.contains("[<UNCLOSED and more"));
  }

  @Test
  public void aMissingFileIsShownWithTheTraceArea() throws Exception {
    start(KBS, "missing.cvr", "TRACE");
    waitFor("ERROR: Error reading KB file");
    assertSame(rt, rt.txtTrace.getParent());
    assertTrue(rt.txtTrace.getText().contains("missing.cvr"));
  }
}
