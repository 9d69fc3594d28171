package Garvezo;
public class Trace2App extends TraceApp {
  public boolean UpAndRunning;
  public void firstInit(Runtime r) {}
  public void processTraceMsg(String s) {}
  public void processTraceMsg(String s, boolean update) {}
}
