package Garvezo;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * The trace applet a page names GarvezoTrace. Runtime.ShowTrace sends it the trace messages,
 * holding them back until UpAndRunning is set by init. It shows the messages, the active command,
 * logic block nodes and goals, the nodes of the command block being run, and the value or HOW of
 * the variable picked in the list.
 */
public class Trace2App extends TraceApp implements ItemListener, ActionListener {
  // Set at the end of init; read by the KB thread in Runtime.ShowTrace.
  public volatile boolean UpAndRunning = false;

  Runtime rt = null;
  boolean showHow = false;

  TextArea txtTrace = new TextArea("", 12, 60);
  Label lblCmd = new Label("Command: ");
  Label lblLBNode = new Label("Logic: ");
  Label lblGoals = new Label("Goals: ");
  List lstVars = new List(12, false);
  TextArea txtValue = new TextArea("", 8, 28, TextArea.SCROLLBARS_VERTICAL_ONLY);
  Button btnHow = new Button("How");
  JList<TraceLBNode> lstNodes = new JList<TraceLBNode>();

  public void init() {
    // init can be called again; the guard keeps the components from being added twice.
    if (UpAndRunning)
      return;
    setLayout(new BorderLayout(4, 4));

    Panel pnlLabels = new Panel(new GridLayout(3, 1));
    pnlLabels.add(lblCmd);
    pnlLabels.add(lblLBNode);
    pnlLabels.add(lblGoals);
    add(pnlLabels, BorderLayout.NORTH);

    Panel pnlCenter = new Panel(new GridLayout(2, 1, 0, 4));
    txtTrace.setEditable(false);
    pnlCenter.add(txtTrace);
    pnlCenter.add(new JScrollPane(lstNodes));
    add(pnlCenter, BorderLayout.CENTER);

    Panel pnlVars = new Panel(new BorderLayout(0, 4));
    txtValue.setEditable(false);
    pnlVars.add(lstVars, BorderLayout.NORTH);
    pnlVars.add(txtValue, BorderLayout.CENTER);
    pnlVars.add(btnHow, BorderLayout.SOUTH);
    add(pnlVars, BorderLayout.EAST);

    lstVars.addItemListener(this);
    btnHow.addActionListener(this);
    validate();
    // Set last, so ShowTrace sends nothing before the components are in place.
    UpAndRunning = true;
  }

  /**
   * Called by Runtime.ShowTrace the first time it finds this applet.
   */
  public void firstInit(Runtime r) {
    rt = r;
    fillVars();
  }

  /**
   * A message sent without the update flag refreshes everything, as with update set.
   */
  public void processTraceMsg(String s) {
    processTraceMsg(s, true);
  }

  /**
   * Appends the message and refreshes the labels. ShowTrace passes update=true at the points
   * where the KB waits or a command has finished (often with a blank message for just that), and
   * for errors; only then are the variable list and value and the block's node lines refreshed.
   */
  public void processTraceMsg(String s, boolean update) {
    txtTrace.append(s + "\n");
    // Before firstInit only the message text is shown, because the labels read rt.
    if (rt == null)
      return;
    lblCmd.setText("Command: " + rt.activeCmd);
    lblLBNode.setText("Logic: " + rt.activeLBNode);
    lblGoals.setText("Goals: " + rt.traceGoalList);
    if (update) {
      fillVars();
      showVar();
      showNodes();
    }
  }

  public void itemStateChanged(ItemEvent e) {
    showHow = false;
    showVar();
  }

  public void actionPerformed(ActionEvent e) {
    showHow = true;
    showVar();
  }

  /**
   * Fills the variable list. The first messages can come before the KB has read its variables,
   * so the list is filled again whenever its size differs from the KB's.
   */
  void fillVars() {
    int n;
    if (rt == null)
      return;
    try {
      n = rt.traceGetNumVar();
    } catch(Exception e) {
      return;
    }
    // Slot 0 of the KB's variable array is empty; the names start at 1.
    if (lstVars.getItemCount() == n - 1)
      return;
    lstVars.removeAll();
    for (int i = 1; i < n; i++) {
      try {
        lstVars.add(rt.traceGetVarName(i));
      } catch(Exception e) {}
    }
  }

  void showVar() {
    String s;
    String name = lstVars.getSelectedItem();
    if (rt == null || name == null)
      return;
    try {
      s = rt.traceGetVarValue(name, showHow);
    } catch(Exception e) {
      // When the value cannot be read, the text "null" is shown.
      s = "null";
    }
    // The HOW lines carry <BR> for the HTML screens.
    s = rt.replace(s, "<BR>", "\n");
    if (showHow)
      s = "HOW [" + name + "]:\n" + s;
    else
      s = "[" + name + "] = " + s;
    // Unchanged text is not set again on every update.
    if (!s.equals(txtValue.getText()))
      txtValue.setText(s);
  }

  /**
   * One line per node of the logic block being tested: the newest entry of activeLBNode
   * ("[THEN: |THEN ACTION: ]block : node - text", newest first, each ending in " >>> "); with none,
   * the command block named in activeCmd ("block:node  -  text", set by Block.ExecBlock).
   */
  void showNodes() {
    Block b = null;
    String s = rt.activeLBNode;
    // Example: "THEN ACTION: Rules : 3 - [A] > 1 >>> ..." becomes "THEN ACTION: Rules : 3 - [A] >
    // 1", then " Rules : 3 - [A] > 1", then " Rules : 3", giving block "Rules". "Start:2  -  text"
    // from activeCmd gives "Start".
    int x = s.indexOf(" >>>");
    s = x > 0 ? s.substring(0, x) : rt.activeCmd;
    if (s.startsWith("THEN"))
      s = s.substring(s.indexOf(':') + 1);
    x = s.indexOf(" - ");
    if (x > -1)
      s = s.substring(0, x);
    x = s.lastIndexOf(':');
    if (x > 0) {
      try {
        b = rt.KB.FindBlock(s.substring(0, x).trim());
      } catch(Exception e) {}
    }

    TraceLBNode[] lines = new TraceLBNode[0];
    if (b != null && b.getRN() != null) {
      RunNode[] rn = b.getRN();
      // Slot 0 of the node array is skipped, so line i - 1 shows node i.
      lines = new TraceLBNode[rn.length - 1];
      for (int i = 1; i < rn.length; i++)
        lines[i - 1] = new TraceLBNode(rn[i], IFPartStatus(rn, rn[i]));
    }

    final TraceLBNode[] data = lines;
    // ShowTrace runs on the KB thread, so the Swing list is updated on the event thread.
    if (EventQueue.isDispatchThread())
      lstNodes.setListData(data);
    else
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          lstNodes.setListData(data);
        }
      });
  }

  /**
   * 1 when the node's parent IF tested true, -1 when it tested false, 0 when it is unknown or the
   * parent is not an IF.
   */
  int IFPartStatus(RunNode[] rn, RunNode nd) {
    int p = nd.getParent();
    // The parent index must fall inside the array, and its key must start with "I".
    if (p < 1 || p >= rn.length || rn[p] == null || rn[p].getKey() == null
        || !rn[p].getKey().startsWith("I"))
      return 0;
    int st = rn[p].getState();
    // A fired IF counts as true.
    if (st == RunNode.NODETRUE || st == RunNode.NODEFIRED)
      return 1;
    if (st == RunNode.NODEFALSE)
      return -1;
    return 0;
  }
}
