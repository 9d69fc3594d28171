/*
 * Parses and evaluates one expression text by recursive descent over a trimmed copy, using a
 * shared cursor that every grammar method advances. Each precedence level calls the next tighter
 * one and combines the Val results. setStr clears earlier results; Evaluate runs the parse and
 * copies the final Val into the fields the getters read. Errors and stops leave the cleared
 * values, with evaluated false. Variable references go through the runtime's KB, CUSTOM calls go
 * to its cus object, and error messages go to its trace.
 */
package Garvezo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Evaluates the expressions of the knowledge-base language: numbers, quoted strings, TRUE/FALSE,
 * variable references ([var], [var.PROP], [*var], [[var]]), CUSTOM(...), arithmetic, comparisons
 * and logic. Results are read back through the getters; type 0 numeric, 1 string, 2 boolean.
 */
public class Expr {

  private Runtime runtime;
  /**
   * The expression as set; Evaluate works on a trimmed copy in text, so getStr keeps the caller's
   * spacing.
   */
  private String str = "";
  /**
   * True only after a parse that consumed the whole text; errors, short circuits and undo stops
   * leave it false.
   */
  private boolean evaluated;
  private int type;
  private double nValue;
  private String sValue = "";
  private boolean bValue;

  // state of the evaluation in progress
  private boolean allowDerive, allowAsk, quickCheck;
  /**
   * Working copy and cursor shared by all grammar methods, meaningful only while Evaluate runs.
   */
  private String text;
  private int pos;

  /**
   * Decides in fromText whether a value read from the KB is numeric: optional sign, digits with an
   * optional fraction or a leading dot, and an optional exponent. Commas are not allowed, so a
   * value text of 1,200 stays a string, unlike a literal 1,200 in the expression.
   */
  private static final String NUMBER = "[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?";

  // One intermediate value
  private static class Val {
    int type;
    double n;
    String s;
    boolean b;
    Val(int type, double n, String s, boolean b) {
      this.type = type; this.n = n; this.s = s; this.b = b;
    }
  }

  // Ends the evaluation without an error: a short circuit (quick check) or an undo
  private static class Stop extends Exception {
    /**
     * True for a quick-check short circuit, false when a lookup started an undo.
     */
    boolean shortCircuit;
    Stop(boolean shortCircuit) { this.shortCircuit = shortCircuit; }
  }

  public Expr(Runtime r) {
    runtime = r;
  }

  /**
   * Resets every result to 0, empty and false, so a failed evaluation reads as harmless values.
   */
  public void setStr(String s, Block b) {
    str = s;
    evaluated = false;
    type = 0;
    nValue = 0;
    sValue = "";
    bValue = false;
  }

  /**
   * allowDerive and allowAsk go to variable lookups and quiet suppresses the trace. quickCheck
   * reads variables without deriving, stops at the first one lacking a final or asked value, and
   * makes a parse error throw after tracing it.
   */
  public void Evaluate(boolean allowDerive, boolean quiet, boolean allowAsk, boolean quickCheck) throws Exception {
    this.allowDerive = allowDerive;
    this.allowAsk = allowAsk;
    this.quickCheck = quickCheck;
    // Clearing first means a failed or stopped run never shows the previous result.
    setStr(str, null);
    text = str.trim();
    pos = 0;
    try {
      Val v = orExpr();
      // Leftover text means a level stopped early, e.g. 1 < 2 < 3 stops at the second <, because
      // only one comparison is taken per level.
      if (more())
        throw new Exception("unexpected text: " + text.substring(pos));
      type = v.type;
      nValue = v.n;
      sValue = v.s;
      // A numeric result counts as true when non-zero, so 7 / 2 gives bValue true.
      bValue = v.type == 0 ? v.n != 0 : v.b;
      evaluated = true;
    } catch (Stop e) {
      // An undo stop leaves the cleared values; a short circuit reports itself through sValue and
      // a true bValue, with evaluated still false.
      if (e.shortCircuit) {
        sValue = "ShortCircuit";
        bValue = true;
      }
    } catch (Exception e) {
      String msg = "ERROR: Invalid expression: " + text + "  ("
          + (e.getMessage() != null ? e.getMessage() : e.toString()) + ")";
      if (!quiet)
        runtime.ShowTrace(msg);
      if (quickCheck)
        throw new Exception(msg);
    }
  }

  public boolean isEvaluated() { return evaluated; }
  public double getNValue() { return nValue; }
  public int getIValue() { return (int) nValue; }
  public String getSValue() { return sValue; }
  public boolean isBValue() { return bValue; }
  public int getType() { return type; }
  public String getStr() { return str; }

  // Parses the date forms the runtime writes; throws when none of them matches the whole text.
  public Date convertStringToDate(String s, boolean lenient) throws Exception {
    // Builds every date-time combination of the four styles, plus date-only and time-only forms,
    // in the default locale, SHORT first, and then the Date.toString pattern. The first format
    // that consumes the whole trimmed text wins, so a format matching only a prefix is skipped.
    int[] styles = {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL};
    ArrayList<DateFormat> formats = new ArrayList<DateFormat>();
    for (int i = 0; i < styles.length; i++) {
      for (int j = 0; j < styles.length; j++)
        formats.add(DateFormat.getDateTimeInstance(styles[i], styles[j]));
      formats.add(DateFormat.getDateInstance(styles[i]));
      formats.add(DateFormat.getTimeInstance(styles[i]));
    }
    formats.add(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US));  // Date.toString()
    String t = s.trim();
    for (DateFormat df : formats) {
      df.setLenient(lenient);
      ParsePosition p = new ParsePosition(0);
      Date d = df.parse(t, p);
      if (d != null && p.getIndex() == t.length())
        return d;
    }
    throw new ParseException("Invalid date: " + s, 0);
  }

  /* ---------------- grammar, lowest precedence first ---------------- */

  private Val orExpr() throws Exception {
    // The right operand is parsed and evaluated even when the left already decides the result,
    // because the cursor must move past it; a string on either side throws in truth.
    Val v = andExpr();
    while (take("|") || takeWord("OR")) {
      boolean left = truth(v);
      v = bool(truth(andExpr()) | left);
    }
    return v;
  }

  private Val andExpr() throws Exception {
    Val v = notExpr();
    while (take("&") || takeWord("AND")) {
      boolean left = truth(v);
      v = bool(truth(notExpr()) & left);
    }
    return v;
  }

  private Val notExpr() throws Exception {
    // A ! that begins != is left for compare, and NOT needs a word boundary. NOT covers a whole
    // comparison, so NOT 3 = 4 means NOT (3 = 4).
    if ((more() && text.charAt(pos) == '!' && !text.startsWith("!=", pos) && take("!")) || takeWord("NOT"))
      return bool(!truth(notExpr()));
    return compare();
  }

  private Val compare() throws Exception {
    Val a = additive();
    // Two-character operators come before their one-character prefixes, so <= is not read as <
    // followed by =.
    String[] ops = {"<=", ">=", "<>", "!=", "==", "<", ">", "="};
    for (int i = 0; i < ops.length; i++) {
      if (take(ops[i])) {
        Val b = additive();
        int c;
        // If either side is a string, both are compared by their texts ignoring case. So 1 = '1'
        // is true, but 1 + 0 = '1' is false, because the sum's text is 1.0.
        if (a.type == 1 || b.type == 1)
          c = a.s.compareToIgnoreCase(b.s);
        else
          c = a.n < b.n ? -1 : (a.n > b.n ? 1 : 0);
        String op = ops[i];
        if (op.equals("<")) return bool(c < 0);
        if (op.equals(">")) return bool(c > 0);
        if (op.equals("<=")) return bool(c <= 0);
        if (op.equals(">=")) return bool(c >= 0);
        if (op.equals("<>") || op.equals("!=")) return bool(c != 0);
        return bool(c == 0);
      }
    }
    return a;
  }

  private Val additive() throws Exception {
    Val v = multiplicative();
    while (true) {
      if (take("+")) {
        Val b = multiplicative();
        // A string on either side joins the texts, e.g. 'a' + 2 gives a2; subtraction has no
        // string form and throws in number.
        if (v.type == 1 || b.type == 1)
          v = new Val(1, 0, v.s + b.s, false);
        else
          v = num(number(v) + number(b));
      }
      else if (take("-")) {
        Val b = multiplicative();
        v = num(number(v) - number(b));
      }
      else
        return v;
    }
  }

  private Val multiplicative() throws Exception {
    Val v = power();
    while (true) {
      if (take("*"))
        v = num(number(v) * number(power()));
      else if (take("/")) {
        double d = number(v);
        v = num(d / number(power()));
      }
      else
        return v;
    }
  }

  private Val power() throws Exception {
    Val v = unary();
    // Right-associative through the recursive call, so 2 ^ 3 ^ 2 is 2 ^ 9 = 512. The base comes
    // from unary, so -2 ^ 2 is (-2) ^ 2 = 4.
    if (take("^")) {
      double d = number(v);
      return num(Math.pow(d, number(power())));
    }
    return v;
  }

  private Val unary() throws Exception {
    if (take("-"))
      return num(-number(unary()));
    if (take("+"))
      return num(number(unary()));
    return primary();
  }

  private Val primary() throws Exception {
    if (!more())
      throw new Exception("value missing at the end");
    char c = text.charAt(pos);
    if (take("(")) {
      Val v = orExpr();
      if (!take(")"))
        throw new Exception(") missing");
      return v;
    }
    // Either quote kind, ended by the next quote of the same kind; there is no escape, so a string
    // cannot hold its own quote character.
    if (c == '"' || c == '\'') {
      int end = text.indexOf(c, pos + 1);
      if (end < 0)
        throw new Exception("closing quote missing");
      String s = text.substring(pos + 1, end);
      pos = end + 1;
      return new Val(1, 0, s, false);
    }
    if (c == '[')
      return reference();
    // Takes digits, dots, and commas that are followed by a digit, so 1,200 reads as 1200. An E
    // belongs to the number only when digits follow, optionally signed; in 2E the E is left as
    // unexpected text.
    if (Character.isDigit(c) || c == '.') {
      int start = pos;
      while (digitAt(pos) || (pos < text.length() && text.charAt(pos) == '.')
          || (pos < text.length() && text.charAt(pos) == ',' && digitAt(pos + 1)))   // 1,200
        pos++;
      if (pos < text.length() && Character.toUpperCase(text.charAt(pos)) == 'E') {
        int e = pos + 1;
        if (e < text.length() && (text.charAt(e) == '+' || text.charAt(e) == '-'))
          e++;
        if (digitAt(e)) {
          pos = e;
          while (digitAt(pos))
            pos++;
        }
      }
      String t = text.substring(start, pos);
      // The Val keeps the literal's text, commas included, which is what + joins and string
      // comparisons use.
      return new Val(0, Double.parseDouble(t.replace(",", "")), t, false);
    }
    if (takeWord("TRUE"))
      return bool(true);
    if (takeWord("FALSE"))
      return bool(false);
    // If CUSTOM is not followed by (, the word stays consumed and the error shows what follows it.
    if (takeWord("CUSTOM") && take("("))
      return custom();
    throw new Exception("unexpected text: " + text.substring(pos));
  }

  // CUSTOM(a, b, ...): the raw argument texts go to Runtime.cus
  private Val custom() throws Exception {
    // Splits at top-level commas, skipping commas inside quotes or nested parentheses, and ends at
    // the ) closing CUSTOM(. For example, CUSTOM(a, f(b,c)) passes a and f(b,c), and empty
    // parentheses pass one empty argument.
    ArrayList<String> args = new ArrayList<String>();
    int start = pos, depth = 0;
    char quote = 0;
    for (; more(); pos++) {
      char c = text.charAt(pos);
      if (quote != 0) {
        if (c == quote) quote = 0;
      }
      else if (c == '"' || c == '\'') quote = c;
      else if (c == '(') depth++;
      else if (c == ')' && depth-- == 0) break;
      else if (c == ',' && depth == 0) {
        args.add(text.substring(start, pos).trim());
        start = pos + 1;
      }
    }
    if (!more())
      throw new Exception(") missing after CUSTOM(");
    args.add(text.substring(start, pos).trim());
    pos++;
    // The answer is typed by fromText, so a numeric answer takes part in arithmetic.
    return fromText(runtime.cus.evaluate(args.toArray(new String[args.size()])));
  }

  // [var], [var.PROP], [*var] (no derivation) and [[var]]
  private Val reference() throws Exception {
    // [[ is ended by the first ]] and [ by the first ], so a reference cannot contain ].
    boolean dbl = text.startsWith("[[", pos);
    int end = text.indexOf(dbl ? "]]" : "]", pos);
    if (end < 0)
      throw new Exception("] missing");
    String ref = text.substring(pos + (dbl ? 2 : 1), end).trim();
    pos = end + (dbl ? 2 : 1);
    boolean noDerive = ref.startsWith("*");
    if (noDerive)
      ref = ref.substring(1).trim();
    // An empty reference such as [] or [*] is reported as an unknown variable without a lookup.
    Variable v = ref.length() == 0 ? null : runtime.KB.FindVar(ref, false, false);
    if (v == null)
      throw new Exception("unknown variable [" + ref + "]");
    // In quick-check mode, a variable with neither a final nor an asked value ends the whole
    // evaluation as a short circuit, before anything is derived.
    if (quickCheck && !v.isRunFinalValue() && !v.isRunValAsked())
      throw new Stop(true);
    // a date without a property is its value in milliseconds
    if (ref.indexOf('.') < 0 && v.getVType() == Variable.CONTINUOUS && v.getCNType() == Variable.DATEVAL)
      ref = ref + ".MSEC";
    // Both modes read the current value without deriving or asking.
    if (noDerive || quickCheck)
      return fromText(v.GetStringValueOfVar("[" + ref + "]", true, "", ""));
    // A lookup that starts an undo (doUndo turning from false to true) abandons the evaluation
    // without an error trace.
    boolean undo = runtime.doUndo;
    String s = v.GetVariableValue("[" + ref + "]", allowDerive, allowAsk, true, false, "", "");
    if (runtime.doUndo && !undo)
      throw new Stop(false);
    return fromText(s);
  }

  /* ---------------- helpers ---------------- */

  private Val fromText(String s) {
    // Only the trimmed text is tested, but a string keeps its spaces: ' 38.5 ' becomes the number
    // 38.5, while ' ann ' stays ' ann '.
    String t = s.trim();
    if (t.matches(NUMBER))
      return new Val(0, Double.parseDouble(t), t, false);
    return new Val(1, 0, s, false);
  }

  private Val num(double d) {
    // The text is Java's double form, e.g. 3.0 or 1.0E10, not the literal as written.
    return new Val(0, d, String.valueOf(d), false);
  }

  private Val bool(boolean b) {
    // A boolean also carries 1 or 0 in n, so getNValue reads 1.0 for TRUE.
    return new Val(2, b ? 1 : 0, b ? "TRUE" : "FALSE", b);
  }

  private double number(Val v) throws Exception {
    // Booleans are rejected too, so TRUE + 1 throws.
    if (v.type != 0)
      throw new Exception("number expected instead of " + (v.type == 1 ? "\"" + v.s + "\"" : v.s));
    return v.n;
  }

  private boolean truth(Val v) throws Exception {
    if (v.type == 1)
      throw new Exception("TRUE/FALSE expected instead of \"" + v.s + "\"");
    // Numbers act as booleans, non-zero meaning true; only strings fail.
    return v.type == 2 ? v.b : v.n != 0;
  }

  private boolean digitAt(int i) {
    return i < text.length() && Character.isDigit(text.charAt(i));
  }

  private boolean more() {
    // Skips whitespace as a side effect; take, takeWord and primary rely on it to start at a
    // token.
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
      pos++;
    return pos < text.length();
  }

  private boolean take(String op) {
    if (more() && text.startsWith(op, pos)) {
      pos += op.length();
      return true;
    }
    return false;
  }

  private boolean takeWord(String w) {
    if (!more())
      return false;
    int end = pos + w.length();
    // Matches ignoring case, and only when the next character is not a letter, digit or
    // underscore, so ORDER and TRUE_X are not taken as OR and TRUE.
    if (text.regionMatches(true, pos, w, 0, w.length())
        && (end >= text.length() || !Character.isLetterOrDigit(text.charAt(end)) && text.charAt(end) != '_')) {
      pos = end;
      return true;
    }
    return false;
  }
}
