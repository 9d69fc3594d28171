package Garvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExprTest {

  // A tiny Core KB written with kbgen.py: [Temperature] is set by one rule, [Name] and [Visit]
  // (a date, 86400000 ms) by initial values.
  private static final String KB_SCRIPT =
      "import sys; sys.path.insert(0, sys.argv[1]); import kbgen as k\n"
    + "V = [k.var('Temperature', 2, 'Temperature', cn_type=0, ask_with=5, use_blocks=[10002]),\n"
    + "     k.var('Name', 2, 'Name', cn_type=1, ask_with=5, use_init=True, init='Ann'),\n"
    + "     k.var('Visit', 2, 'Visit', cn_type=2, ask_with=5, use_init=True, init='86400000')]\n"
    + "R = k.block('Rules', 0, [('IC1', -1, -1, -1, 2, '', '1 > 0'),\n"
    + "                         ('T2', -1, -1, 1, -1, '', '[Temperature] = 39.5')])\n"
    + "k.write(sys.argv[2], k.kbfile('Exsys Garvezo Core Ver. 1.0.7', '', 'T', 'A', '', trace=False,\n"
    + "        variables=V, blocks=[R], title_cmds=[], result_cmds=[], start_block='Rules'))\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final StringBuilder trace = new StringBuilder();
  private Runtime rt;

  @Before
  public void loadKB() throws Exception {
    File cvr = new File(tmp.getRoot(), "test.cvr");
    Process p = new ProcessBuilder("python3", "-c", KB_SCRIPT,
        System.getProperty("kbgen.dir", "/work/shared"), cvr.getPath()).inheritIO().start();
    assertEquals(0, p.waitFor());
    rt = new Runtime() {
      public void ShowTrace(String s, boolean update) { trace.append(s).append('\n'); }
    };
    rt.isStandalone = true;
    rt.KB = new KBFile(rt);
    rt.KB.readKB(cvr.toURI().toString());
    rt.KB.InitKb();
    rt.doUndo = false;          // as ExecKBThread does before running the KB
    trace.setLength(0);
  }

  private Expr eval(String s, boolean quiet) throws Exception {
    Expr e = new Expr(rt);
    e.setStr(s, null);
    e.Evaluate(true, quiet, false, false);
    assertEquals(s, e.getStr());
    return e;
  }

  @Test
  public void arithmeticAndPrecedence() throws Exception {
    assertEquals(50.0, eval("2 + 3 * 4 ^ 2", false).getNValue(), 0);
    assertEquals(4.0, eval("-2 ^ 2", false).getNValue(), 0);
    assertEquals(25.0, eval("(0.25)*100", false).getNValue(), 0);
    assertEquals(1.0, eval("2.0 + -1", false).getNValue(), 0);
    assertEquals(1.0E10 + 1, eval("1.0E10 + 1", false).getNValue(), 0);
    assertEquals(1200.0, eval("1,200", false).getNValue(), 0);
    Expr e = eval("7 / 2  ", false);
    assertEquals(0, e.getType());
    assertEquals(3, e.getIValue());
    assertEquals(3.5, e.getNValue(), 0);
    e = eval("1 < 2 AND NOT (3 = 4) & !FALSE | 0>1", false);
    assertEquals(2, e.getType());
    assertTrue(e.isBValue());
    assertEquals(1.0, e.getNValue(), 0);
  }

  @Test
  public void stringsCompareIgnoringCaseAndJoinWithPlus() throws Exception {
    assertTrue(eval("\"abc\" = 'ABC'", false).isBValue());
    assertTrue(eval("\"abc\" < \"ABD\"", false).isBValue());
    assertFalse(eval("'abc' <> \"aBc\"", false).isBValue());
    Expr e = eval("\"Hello \" + 'world'", false);
    assertEquals(1, e.getType());
    assertEquals("Hello world", e.getSValue());
  }

  @Test
  public void referencesResolveThroughTheKB() throws Exception {
    assertEquals(0.0, eval("[*Temperature]", false).getNValue(), 0);    // no derivation
    assertFalse(rt.KB.FindVar("Temperature", false, false).isRunFinalValue());
    assertTrue(eval("[Temperature] >= 38.5", false).isBValue());        // derived by the rule
    assertEquals(40.5, eval("[[Temperature]] + 1", false).getNValue(), 0);
    assertEquals("Hello Ann", eval("\"Hello \" + [Name]", false).getSValue());
    assertTrue(eval("\"ann\" = [Name.VALUE]", false).isBValue());
    assertEquals(86400.0, eval("[Visit] / 1000", false).getNValue(), 0);  // a date is its ms
  }

  @Test
  public void errorLeavesHarmlessValuesAndTraces() throws Exception {
    for (String s : new String[] {"\"abc\" * 2", "(1 + 2", "[NoSuchVar] > 1", "Hello world"}) {
      Expr e = eval(s, false);
      assertFalse(s, e.isEvaluated());
      assertFalse(s, e.isBValue());
      assertEquals(s, 0.0, e.getNValue(), 0);
      assertEquals(s, "", e.getSValue());
      assertTrue(s, trace.toString().contains("ERROR:"));
      assertTrue(s, trace.toString().contains(s));
      trace.setLength(0);
    }
  }

  @Test
  public void quietModeTracesNothing() throws Exception {
    Expr e = eval("Hello world", true);
    assertFalse(e.isEvaluated());
    assertEquals("", trace.toString());
  }

  @Test
  public void quickCheckShortCircuitsOnUnknownVariable() throws Exception {
    Expr e = new Expr(rt);
    e.setStr("[Temperature] > 1", null);
    e.Evaluate(true, false, true, true);
    assertSame("ShortCircuit", e.getSValue());
    assertTrue(e.isBValue());
    assertFalse(rt.KB.FindVar("Temperature", false, false).isRunFinalValue());  // not derived
    eval("[Name]", false);                                          // makes [Name] final
    e.setStr("[Name] = 'ann'", null);
    e.Evaluate(true, false, true, true);
    assertTrue(e.isBValue());
    assertFalse("ShortCircuit".equals(e.getSValue()));
    e.setStr("1 +", null);
    try {
      e.Evaluate(true, false, true, true);
      fail("an error must throw in quick-check mode");
    } catch (Exception expected) {
    }
  }
}
