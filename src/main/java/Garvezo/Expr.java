package Garvezo;
public class Expr {
  public Expr(Runtime r) {}
  public void setStr(String s, Block b) {}
  public void Evaluate(boolean allowDerive, boolean quiet, boolean allowAsk, boolean quickCheck) throws Exception {}
  public boolean isEvaluated() { return false; }
  public double getNValue() { return 0; }
  public int getIValue() { return 0; }
  public String getSValue() { return ""; }
  public boolean isBValue() { return false; }
  public int getType() { return 0; }
  public String getStr() { return ""; }
  public java.util.Date convertStringToDate(String s, boolean lenient) throws Exception { return null; }
}
