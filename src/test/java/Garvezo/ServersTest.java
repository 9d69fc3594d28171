package Garvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

  @Before
  public void startServers() throws Exception {
    folder = site.getRoot().toPath();
    // Copies each file of KBS so a test can change or delete files without touching the originals.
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
    // The page's folder, the applet name and KBNAME come first, followed by any further
    // parameters.
    String[] args = new String[3 + params.length];
    args[0] = folder.toString();
    args[1] = "GarvezoRuntime";
    args[2] = "KBNAME=" + kb;
    System.arraycopy(params, 0, args, 3, params.length);
    showPage(args);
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
    // The id runs from code1= to the next whitespace; e.g. X&code2=Y becomes the path
    // report/rpts/X/Y.
    String id = t.substring(t.indexOf("code1=") + 6).split("\\s")[0];
    String path = "report/rpts/" + id.replace("&code2=", "/");
    assertEquals(base + path, documents.lastElement());
    assertEquals("_blank", shownIn);
    // Reads the whole served report as one string.
    assertEquals("Garvezo report\nBread costs 2.20\n", new Scanner(new URL(documents.lastElement()).openStream(), "UTF-8").useDelimiter("\\A").next());
    newScreen();
    click(rt.btnAskDataIn);
    waitFor("Report deleted");
    // The report file must be gone from the copied folder after the delete.
    assertFalse(Files.exists(folder.resolve(path)));
  }
}
