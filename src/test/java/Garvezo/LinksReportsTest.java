/*
 * Checks that links, reports and the emulated servlet start an external program with the right
 * arguments and files. Each test writes a small shell script into a fresh temporary folder and
 * points the runtime at it. It then reads back what the script wrote: opened.txt for links,
 * shown.txt for a report, and args.txt and pages.txt for the servlet. The first release overload
 * fires a single mouse release on a component. The second also polls the log until the wanted line
 * exists. first polls the screen for the first component of a type.
 */
package Garvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Links opened with the external browser, standalone reports, and the emulated servlet. */
public class LinksReportsTest extends WindowTestBase {

  /** An executable shell script in the folder. */
  static Path script(Path dir, String name, String... lines) throws Exception {
    Path p = dir.resolve(name);
    // The lines are joined with newlines after a /bin/sh header, and the file is marked executable
    // so the runtime can start it directly.
    Files.write(p, ("#!/bin/sh\n" + String.join("\n", lines) + "\n").getBytes());
    p.toFile().setExecutable(true);
    return p;
  }

  /** Releases the mouse at x, y on c, once it listens. */
  static void release(Component c, int x, int y) throws Exception {
    // Waits up to 100 × 50 ms for a listener; if none appears, the event is dispatched anyway.
    for (int i = 0; i < 100 && c.getMouseListeners().length == 0; i++)
      Thread.sleep(50);     // the screen may still be adding the link's listener
    // Only a MOUSE_RELEASED event is sent, with button 1, one click and no modifiers; no press
    // comes before it.
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1,
        false, MouseEvent.BUTTON1));
  }

  /** Releases the mouse on c and waits for the browser program to write its line. */
  static String release(Component c, Path log, int line) throws Exception {
    release(c, 1, 1);
    for (int i = 0; i < 100; i++) {
      if (Files.exists(log) && Files.readAllLines(log).size() > line)
        return Files.readAllLines(log).get(line);
      Thread.sleep(50);
    }
    // Reached after about 5 seconds without the line appearing.
    throw new AssertionError("the browser program was not started for " + c);
  }

  /** Waits for the first component of a type on the screen. */
  <T extends Component> T first(Class<T> type) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      // find collects matches under rt into the given list, and the first in its order is
      // returned.
      List<T> found = find(rt, type, new ArrayList<T>());
      if (!found.isEmpty())
        return found.get(0);
      Thread.sleep(50);
    }
    throw new AssertionError("no " + type.getSimpleName() + " on the screen");
  }

  @Test
  public void linksOnATextATextAreaAndAnImageOpenTheirPagesInTheBrowserProgram() throws Exception {
    Path work = Files.createTempDirectory("garvezo");
    Path log = work.resolve("opened.txt");
    // The script appends all its arguments as one line, so each opened link adds exactly one line,
    // in order.
    Path browser = script(work, "browser.sh", "echo \"$@\" >> " + log);
    start(KBS, "links.cvr", "USE_EXT_BROWSER=" + browser);
    waitFor("Text link");
    Label text = null;
    for (Label l : find(rt, Label.class, new ArrayList<Label>()))
      if (l.getText().trim().equals("Text link"))
        text = l;
    // Each release expects the next log line, so the text label, text area and image must be
    // clicked in this order.
    assertEquals("file:///" + KBS + "text.html", release(text, log, 0));
    assertEquals("file:///" + KBS + "area.html", release(first(TextArea.class), log, 1));
    assertEquals("file:///" + KBS + "image.html", release(first(JPGimage.class), log, 2));
  }

  @Test
  public void aQuotedBrowserPathWithSpacesOpensAPageOfDisplayHtmlAndAnUpperCaseHttpsLink() throws Exception {
    // The script lives in a folder whose name contains a space, so its path must survive quoting.
    Path work = Files.createDirectories(Files.createTempDirectory("garvezo").resolve("my browser"));
    Path log = work.resolve("opened.txt");
    // The log path is quoted inside the script because it contains that space.
    Path browser = script(work, "browser.sh", "echo \"$@\" >> \"" + log + "\"");
    // The browser path is in single quotes and followed by --new, so every logged line begins with
    // --new.
    start(KBS, "pages.cvr", "USE_EXT_BROWSER='" + browser + "' --new");
    waitFor("Web link");
    Label text = null;
    for (Label l : find(rt, Label.class, new ArrayList<Label>()))
      if (l.getText().trim().equals("Web link"))
        text = l;
    // Waits for the second logged line. Both the DisplayHTML page and the link's page are then
    // logged, and since their order is not fixed, the test checks that the list contains each.
    release(text, log, 1);
    List<String> opened = Files.readAllLines(log);
    assertTrue(opened.toString(), opened.contains("--new file:///" + KBS + "page.html"));
    assertTrue(opened.toString(), opened.contains("--new HTTPS://example.org/web.html"));
  }

  @Test
  public void aCommandAfterHideWindowStillRuns() throws Exception {
    Path work = Files.createTempDirectory("garvezo");
    Path log = work.resolve("opened.txt");
    Path browser = script(work, "browser.sh", "echo \"$@\" >> " + log);
    // With HIDE_WINDOW given, the text area's link must still start the script; its line is the
    // first one, at index 0.
    start(KBS, "links.cvr", "HIDE_WINDOW", "USE_EXT_BROWSER=" + browser);
    assertEquals("file:///" + KBS + "area.html", release(first(TextArea.class), log, 0));
  }

  @Test
  public void aValueSpotOfAnImageMapAnswersItsQuestion() throws Exception {
    start(KBS, "image_map.cvr");
    // A release at 10, 10 on the image hits a value spot, which answers the question so the next
    // screen shows Chest.
    release(first(JPGimage.class), 10, 10);
    waitFor("Chest");
  }

  @Test
  public void anHtmlReportIsSavedToTheTempFolderShownWithTheBrowserProgramAndDeleted() throws Exception {
    Path work = Files.createTempDirectory("garvezo");
    // The script's name contains a space. It writes the report path as the first line of
    // shown.txt, followed by the report's content.
    script(work, "show it.sh", "echo \"$1\" > shown.txt", "cat \"$1\" >> shown.txt");   // line 6 of report.cvr
    StartTest.run(work, KBS, "report.cvr");
    List<String> shown = Files.readAllLines(work.resolve("shown.txt"));
    // The path must be work + "/GarvezoRpt", then digits, then ".html"; Pattern.quote makes the
    // folder's characters match literally.
    assertTrue(shown.get(0), shown.get(0).matches(java.util.regex.Pattern.quote(work + "/GarvezoRpt") + "[0-9]+\\.html"));
    assertEquals(Arrays.asList("Report line one", "Report line two"), shown.subList(1, shown.size()));
    // The report file must be gone by the time run returns.
    assertFalse("DELETEREPORT removed it", new File(shown.get(0)).exists());
  }

  @Test
  public void anEmulatedServletWritesItsPagesWithTheDefaultValueAndReadsTheAnswers() throws Exception {
    Path work = Files.createTempDirectory("garvezo");
    // The knowledge base and the three templates are copied into work so the servlet's page and
    // data files are written there.
    Files.copy(new File(KBS, "emulate.cvr").toPath(), work.resolve("emulate.cvr"));
    for (String t : new String[] {"GARVEZO_Question_Default.html", "GARVEZO_Results_Default.html",
        "RuleBook_Final_Default.html"})
      Files.copy(new File(EXAMPLES, t).toPath(), work.resolve(t));
    // The question page begins with a comment and links an image through the template's folder.
    Path question = work.resolve("GARVEZO_Question_Default.html");
    // A comment and an IMG tag using GARVEZO_LINK_BASE are put before the template's own text.
    Files.write(question, ("<!-- Question -->\n<IMG SRC=\"GARVEZO_LINK_BASEpic.gif\">\n"
        + new String(Files.readAllBytes(question))).getBytes());
    // The browser records its arguments and each page, and answers the form in the .dat file.
    Path browser = script(work, "browser.sh",
        "echo \"$@\" >> " + work.resolve("args.txt"),
        "page=${1#file://}; dat=${2#EmulateServlet-}",
        "cat \"$page\" >> " + work.resolve("pages.txt"),
        ": > \"$dat\"",
        "grep -q 'NAME=\"Name\"' \"$page\" && echo '[Name] Bob' >> \"$dat\"",
        "grep -q 'NAME=\"Age\"' \"$page\" && echo '[Age] 40' >> \"$dat\"",
        "exit 0");
    // The base is work with a trailing slash. EmulateServlet-page names the page and data files,
    // and GARVEZOBrowser- gives the program to start.
    StartTest.run(work, work + "/", "emulate.cvr", "EmulateServlet-page", "GARVEZOBrowser-" + browser);
    List<String> args = Files.readAllLines(work.resolve("args.txt"));
    // The first call gets the page's file URL and the data file's path.
    assertEquals("file://" + work + "/page.html EmulateServlet-" + work + "/page.dat", args.get(0));
    // Four calls are expected, one per page shown.
    assertEquals(4, args.size());     // two questions, the results and the final page
    String pages = new String(Files.readAllBytes(work.resolve("pages.txt")));
    assertTrue(pages, pages.contains("<P>Your name</P>"));
    // GARVEZO_LINK_BASE must become a file URL of the template's folder. The pattern accepts any
    // number of slashes after file: and drops the leading slash of work.
    assertTrue(pages, pages.matches("(?s).*<IMG SRC=\"file:/+" + java.util.regex.Pattern.quote(work.toString().substring(1))
        + "/pic.gif\">.*"));
    // The Name field shows the default Ann, not the answer Bob.
    assertTrue(pages, pages.matches("(?s).*<INPUT TYPE=\"text\" VALUE=\"Ann\"[^>]*NAME=\"Name\">.*"));
    assertTrue(pages, pages.contains("<P>Your age</P>"));
    // The results page must list Bob, then 40, before the final page's text.
    assertTrue(pages, pages.matches("(?s).*<H2>Results</H2>.*Bob.*40.*The run is finished.*"));
    assertFalse("the answer is kept without quotes", pages.contains("\"Bob\""));
  }

  @Test
  public void aReportOfReadDataWithAContentTypeAndNoBlankLineKeepsItsContent() throws Exception {
    Path work = Files.createTempDirectory("garvezo");
    StartTest.run(work, KBS, "report_type.cvr");
    // Only files starting with GarvezoRpt are taken, and the first one found is read.
    File[] saved = work.toFile().listFiles((dir, name) -> name.startsWith("GarvezoRpt"));
    // The file must hold exactly this one line.
    assertEquals(Arrays.asList("bread costs 2.2 a loaf"), Files.readAllLines(saved[0].toPath()));
  }
}
