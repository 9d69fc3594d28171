package Garvezo;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * Runs a test system's starting command block in the test's JVM, without a window (its trace is
 * kept here, so an error shows no banner), and reads the values it left as a screen shows them.
 */
public class EngineTest {

  private final StringBuilder trace = new StringBuilder();
  private Runtime rt;

  /**
   * Reads the system file of the tests' folder and runs its starting command block as EXEC does
   * (RunCmdBlock ends a standalone program, and so the test's JVM, at the block's end).
   */
  private void run(String file) throws Exception {
    rt = new Runtime() {
      // Traces are kept in the builder, which each assertion prints as its message.
      public void ShowTrace(String s, boolean update) { trace.append(s).append('\n'); }
    };
    rt.isStandalone = true;
    rt.baseURL = new File(WindowTestBase.KBS).toURI().toURL();    // where its data files are read
    rt.KB = new KBFile(rt);
    rt.KB.readKB(new File(WindowTestBase.KBS, file).toURI().toString());
    rt.KB.InitKb();
    rt.doUndo = false;          // as ExecKBThread does before running the KB
    rt.KB.FindBlock(rt.KB.getStartingCmdBlock().trim()).ExecBlock(true);
  }

  private String shown(String name) {
    return rt.ParseStr("[[" + name + "]]", false, 2, true);
  }

  /**
   * A jump that kept repeating would never end; the timeout fails the test instead.
   */
  @Test(timeout = 20000)
  public void aGotoInAMetablockRowJumpsOnceAndEachOneCharacterRowRuns() throws Exception {
    run("meta_goto.cvr");
    assertEquals(trace.toString(), "1 2", shown("Out"));
  }

  @Test
  public void deriveOfAMissingVariableAllowOfAShortBlockNameAndAMaskSetEndingInADashGoOn() throws Exception {
    run("commands.cvr");
    assertEquals(trace.toString(), "5.0", shown("Level"));
  }

  @Test
  public void aSortedItemGoesBeforeAShortOneAndAFileKeepsTheTextAfterItsEndif() throws Exception {
    run("collections.cvr");
    assertEquals(trace.toString(), "top ab", shown("Out"));
    assertEquals(trace.toString(), "Intro yes tail", shown("Notes"));
  }

  @Test
  public void aLockTestWithoutSpacesComparesTheValueBeingAdded() throws Exception {
    run("lock.cvr");
    assertEquals(trace.toString(), "100.0", shown("Risk"));
    assertEquals(trace.toString(), "9.0", shown("Odds"));
  }
}
