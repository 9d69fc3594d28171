package Garvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.AppletPage;
import server.ServletStandIn;

/**
 * The runtime's commands against the stand-in servers (stubs/server), in applet mode: the page's
 * KBBASE is the stand-in, which serves copies of the tests' .cvr and data files.
 */
public class ServersTest extends WindowTestBase {

  @Rule
  public TemporaryFolder site = new TemporaryFolder();
  Path folder;
  ServletStandIn servers;
  String base;
  volatile URL shown;
  volatile String shownIn;

  @Before
  public void startServers() throws Exception {
    folder = site.getRoot().toPath();
    for (File f : new File(KBS).listFiles())
      Files.copy(f.toPath(), folder.resolve(f.getName()));
    servers = new ServletStandIn(0, folder.toFile(), new File("stubs/server/db"));
    base = "http://127.0.0.1:" + servers.port() + "/";
  }

  @After
  public void stop() throws Exception {
    servers.stop();
  }

  /** Shows the page with the system as its applet GarvezoRuntime, and keeps what it displays. */
  void page(String kb, String... params) throws Exception {
    String[] args = new String[3 + params.length];
    args[0] = folder.toString();
    args[1] = "GarvezoRuntime";
    args[2] = "KBNAME=" + kb;
    System.arraycopy(params, 0, args, 3, params.length);
    AppletPage page = new AppletPage(args) {
      public void showDocument(URL url, String target) {
        shown = url;
        shownIn = target;
      }
    };
    page.show();
    Applet a = page.getApplet("GarvezoRuntime");
    rt = (Runtime) a;
    frame = (Frame) a.getParent();
  }

  @Test
  public void cgiDataIsAssignedToVariables() throws Exception {
    page("cgi.cvr", "KBBASE=" + base);
    waitFor("bread costs 2.2");
  }

  @Test
  public void databaseAssignsAValueAndFeedsAMetablock() throws Exception {
    page("db.cvr", "KBBASE=" + base);
    waitFor("Price 2.2");
    waitFor("Cheap apple at 0.50");
    String t = waitFor("bread at 2.20");
    assertFalse(t, t.contains("cheese"));
  }

  @Test
  public void aReportIsSavedDisplayedAndDeleted() throws Exception {
    page("applet_report.cvr", "KBBASE=" + base, "[Server]=" + base);
    String t = waitFor("Saved as code1=");
    String id = t.substring(t.indexOf("code1=") + 6).split("\\s")[0];
    String path = "report/rpts/" + id.replace("&code2=", "/");
    assertEquals(new URL(base + path), shown);
    assertEquals("_blank", shownIn);
    assertEquals("Garvezo report\nBread costs 2.20\n", new Scanner(shown.openStream(), "UTF-8").useDelimiter("\\A").next());
    for (int i = 0; i < 100 && (rt.btnAskDataIn == null || rt.btnAskDataIn.getActionListeners().length == 0); i++)
      Thread.sleep(50);     // the screen's OK button may not be wired yet
    rt.btnAskDataIn.dispatchEvent(new ActionEvent(rt.btnAskDataIn, ActionEvent.ACTION_PERFORMED, ""));
    waitFor("Report deleted");
    assertFalse(Files.exists(folder.resolve(path)));
  }
}
