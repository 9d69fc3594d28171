/*
 * Runs knowledge bases in the standalone window, answers through its AWT controls and waits for
 * the expected text. answer waits for a prompt, then either fills the first text field or ticks
 * the n-th checkbox in pnlAskAll before clicking btnAskDataIn. Other tests check the Back and
 * Restart buttons, the trace area, the button row, and a dialog built directly. One test starts a
 * local HTTPS server with a freshly generated key pair for the file-reading commands. Tests run
 * with TRACE assert that the trace text holds no ERROR.
 */
package Garvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.TextField;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** The standalone window, started by Runtime.main and answered through its own controls. */
public class WindowTest extends WindowTestBase {

  /** Answers with the text of a field, or with the n-th value ("#1") of a list. */
  void answer(String prompt, String value) throws InterruptedException {
    waitFor(prompt);
    newScreen();
    // "#n" is one-based: "#2" ticks the second checkbox found, index 1; any other value goes into
    // the first text field.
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
    // The second answer is within the limit, so the run goes on to the results.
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
    // Back must carry exactly one action listener before it is clicked.
    assertEquals(1, rt.btnUndo.getActionListeners().length);
    click(rt.btnUndo);
    waitFor("Does the patient have a fever?");
    newScreen();
    // The fever question must still be in the whole window's text after the screen change.
    assertTrue(text(rt).contains("Does the patient have a fever?"));
    click(rt.btnRestart);
    waitFor("A tiny Garvezo Core demo");
  }

  @Test
  public void askAsksAConfidenceVariable() throws Exception {
    start(KBS, "ask_conf.cvr");
    answer("How sure are you", "7");
    waitFor("Sure 7");
  }

  @Test
  public void aReturnInABlockRunByExecLetsTheNextForwardFireEveryRule() throws Exception {
    start(KBS, "exec_return.cvr");
    waitFor("Out a1 a2 b1");
  }

  @Test
  public void aPlainToBeTestThatDoesNotHoldGivesNoError() throws Exception {
    start(KBS, "tobe.cvr", "TRACE");
    waitFor("Advice");
    assertFalse(rt.txtTrace.getText(), rt.txtTrace.getText().contains("ERROR"));
  }

  @Test
  public void askForDataShowsTheVariablesPrompt() throws Exception {
    start(EXAMPLES, "flu_core.cvr");
    waitFor("A tiny Garvezo Core demo");
    AskForData ask = new AskForData();
    // The dialog is built apart from the run and asked for the Fever variable found in rt.KB. Its
    // prompt label must match, and then it is disposed.
    ask.Ask(rt.KB.FindVar("Fever", false, true));
    assertEquals("Does the patient have a fever?", ask.lblPrompt.getText());
    ask.dispose();
  }

  @Test
  public void resourceTextsAreReplacedAndAnUnclosedOneIsLeft() throws Exception {
    start(KBS, "resource.cvr");
    String t = waitFor("Hello from the resource file");
    assertTrue(t, t.contains("[<UNCLOSED and more"));
    assertTrue(t, t.contains("Tags <b>] then Hello from the resource file"));
  }

  @Test
  public void confidenceSortedResultsWithNoConfidenceValueShowWithoutError() throws Exception {
    start(KBS, "conf_sort.cvr", "TRACE");
    waitFor("No advice");
    assertFalse(rt.txtTrace.getText(), rt.txtTrace.getText().contains("ERROR"));
  }

  @Test
  public void aFormatThatBeginsWithLastScreenLeavesTheScreenWithoutOK() throws Exception {
    start(KBS, "last_screen.cvr");
    waitFor("The end");
    waitFor("Acme");       // the button row is up
    // A null parent means the OK button was never added to the screen.
    assertNull(rt.btnAskDataIn.getParent());
  }

  @Test
  public void fileAndInsteadFileReadAnHttpsAddress() throws Exception {
    Path dir = Files.createTempDirectory("garvezo");
    char[] pw = "secret".toCharArray();
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
        "-keystore", dir + "/ks.p12", "-storepass", "secret", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1")
        .redirectErrorStream(true).start();
    // The merged output is drained so the process cannot block on a full pipe before waitFor.
    p.getInputStream().skip(Long.MAX_VALUE);
    p.waitFor();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new FileInputStream(dir + "/ks.p12"), pw);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The same store serves as key source and trust source, so clients using this context accept
    // the server's self-signed certificate.
    tmf.init(ks);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // Port 0 lets the system pick a free port, read back when [Site] is set.
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", x -> {
      // Each reply is "Remote " plus the request path, so a read of /a.txt shows "Remote /a.txt".
      byte[] b = ("Remote " + x.getRequestURI()).getBytes();
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    server.start();
    SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
    // The default factory is replaced for the whole JVM so the runtime's HTTPS reads accept the
    // server; it is restored in finally even if the test fails.
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    try {
      // The SET argument gives [Site] the server's address with its chosen port.
      start(KBS, "https_file.cvr", "SET [Site] 'https://127.0.0.1:" + server.getAddress().getPort() + "/'");
      waitFor("Start");
      newScreen();
      click(rt.btnAskDataIn);
      waitFor("Remote /a.txt");
      waitFor("Remote /b.txt");
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(before);
      server.stop(0);
    }
  }

  @Test
  public void aMissingFileIsShownWithTheTraceArea() throws Exception {
    start(KBS, "missing.cvr", "TRACE");
    waitFor("ERROR: Error reading KB file");
    // On the error, the trace area must become a direct child of rt.
    assertSame(rt, rt.txtTrace.getParent());
    assertTrue(rt.txtTrace.getText().contains("missing.cvr"));
  }

  @Test
  public void textsParseADropDownKeepsItsAnswerAndResultsFollowTheirLimitsAndProp() throws Exception {
    start(KBS, "text.cvr");
    String t = waitFor("Pick a color");
    // Each line checks how a piece of text with unusual brackets, an empty name, a property or a
    // data reference is shown.
    assertTrue(t, t.contains("Open <#<XML rest\n"));
    assertTrue(t, t.contains("Empty [[]] name\n"));
    assertTrue(t, t.contains("Prop  end\n"));
    assertTrue(t, t.contains("Data [Name] Ann / [Name] Ann\n"));
    newScreen();
    // In AWT, Choice.select fires no item event; the choice is only set before OK is clicked.
    find(rt.pnlAskAll, Choice.class, new ArrayList<Choice>()).get(0).select("Green");
    click(rt.btnAskDataIn);
    waitFor("[Color] green");
    newScreen();
    // Back on the dropdown's screen, the earlier answer Green must still be selected.
    assertEquals("Green", find(rt.pnlAskAll, Choice.class, new ArrayList<Choice>()).get(0).getSelectedItem());
    click(rt.btnAskDataIn);
    waitFor("Asked:");
    newScreen();
    t = text(rt);
    // The pattern fixes the order of the window's text: the two answers, the Asked: heading, the
    // color line, then the name prompt at the start of a line.
    assertTrue(t, t.matches("Your name Ann\\s+Pick a color Green\\s+Asked:\\s+Pick a color Green\\s+Your name\n(?s).*"));
  }
}
