/*
 * Checks Expr against a small knowledge base. Before each test it loads expr.cvr into a runtime
 * whose ShowTrace writes into trace. Each test then evaluates texts and checks their values, types
 * and trace output, including errors, quiet mode and the quick-check paths.
 */
package Garvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class ExprTest {

  private final StringBuilder trace = new StringBuilder();
  private Runtime rt;

  @Before
  public void loadKB() throws Exception {
    // [Temperature] is set by one rule, [Name] and [Visit] (a date, 86400000 ms) by initial values.
    File cvr = new File("src/test/resources/kb/expr.cvr");
    rt = new Runtime() {
      public void ShowTrace(String s, boolean update) { trace.append(s).append('\n'); }
    };
    rt.isStandalone = true;
    rt.KB = new KBFile(rt);
    rt.KB.readKB(cvr.toURI().toString());
    rt.KB.InitKb();
    rt.doUndo = false;          // as ExecKBThread does before running the KB
    // Cleared after loading, so a test sees only the messages its own evaluations produce.
    trace.setLength(0);
  }

  /**
   * Derivation allowed, no asking and no quick check; also checks that Evaluate leaves the text as
   * given.
   */
  private Expr eval(String s, boolean quiet) throws Exception {
    Expr e = new Expr(rt);
    e.setStr(s, null);
    e.Evaluate(true, quiet, false, false);
    assertEquals(s, e.getStr());
    return e;
  }

  @Test
  public void arithmeticAndPrecedence() throws Exception {
    // 4 ^ 2 = 16, times 3 = 48, plus 2 = 50.
    assertEquals(50.0, eval("2 + 3 * 4 ^ 2", false).getNValue(), 0);
    // The minus binds before ^, giving (-2) ^ 2.
    assertEquals(4.0, eval("-2 ^ 2", false).getNValue(), 0);
    assertEquals(25.0, eval("(0.25)*100", false).getNValue(), 0);
    assertEquals(1.0, eval("2.0 + -1", false).getNValue(), 0);
    assertEquals(1.0E10 + 1, eval("1.0E10 + 1", false).getNValue(), 0);
    assertEquals(1200.0, eval("1,200", false).getNValue(), 0);
    Expr e = eval("7 / 2  ", false);
    assertEquals(0, e.getType());
    assertEquals(3, e.getIValue());
    assertEquals(3.5, e.getNValue(), 0);
    // 1 < 2, NOT (3 = 4) and !FALSE are all true, so the AND chain is true, and | with the false
    // 0>1 stays true.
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
    // The starred form reads without deriving, so the rule has not run and the value reads as 0.
    assertEquals(0.0, eval("[*Temperature]", false).getNValue(), 0);    // no derivation
    assertFalse(rt.KB.FindVar("Temperature", false, false).isRunFinalValue());
    assertTrue(eval("[Temperature] >= 38.5", false).isBValue());        // derived by the rule
    // After the derivation above the value is 39.5, plus 1 gives 40.5.
    assertEquals(40.5, eval("[[Temperature]] + 1", false).getNValue(), 0);
    assertEquals("Hello Ann", eval("\"Hello \" + [Name]", false).getSValue());
    assertTrue(eval("\"ann\" = [Name.VALUE]", false).isBValue());
    // 86400000 ms / 1000 = 86400.
    assertEquals(86400.0, eval("[Visit] / 1000", false).getNValue(), 0);  // a date is its ms
  }

  @Test
  public void errorLeavesHarmlessValuesAndTraces() throws Exception {
    // Each fails at a different step: a string in multiplication, a missing ), an unknown
    // variable, and bare words.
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
    // assertSame holds because both sides are the same string literal.
    assertSame("ShortCircuit", e.getSValue());
    assertTrue(e.isBValue());
    assertFalse(rt.KB.FindVar("Temperature", false, false).isRunFinalValue());  // not derived
    // Reading [Name] with derivation gives it a final value, so the next quick check evaluates
    // instead of short-circuiting.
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
