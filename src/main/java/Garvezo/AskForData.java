/*
 * An AWT frame that asks the user to choose among up to three values: a prompt label at the top,
 * three checkboxes stacked vertically in the centre and an OK button at the bottom. The layout is
 * built once in the constructor, and then Ask relabels the prompt and the checkboxes from a
 * Variable.
 */
package Garvezo;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

public class AskForData extends Frame {
	
  Label lblPrompt      = new Label();
  Panel panel1         = new Panel();
  VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
  Checkbox cbxValue1   = new Checkbox();
  Checkbox cbxValue2   = new Checkbox();
  Checkbox cbxValue3   = new Checkbox();
  Panel pnlBot         = new Panel();
  FlowLayout flowLayout1 = new FlowLayout();
  Button btnOK         = new Button();

  //Construct the frame
  public AskForData() {
    // An exception during layout setup is only printed, so the frame can be left partly built
    // without the caller knowing.
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  //Component initialization
  private void jbInit() throws Exception  {
    lblPrompt.setFont(new Font("SansSerif", Font.PLAIN, 16));
    // A placeholder; Ask overwrites it with the variable's prompt.
    lblPrompt.setText("labe1");
    panel1.setLayout(verticalFlowLayout1);
    cbxValue1.setLabel("Value 1");
    cbxValue2.setLabel("Value 2");
    cbxValue3.setLabel("Value 3");
    pnlBot.setLayout(flowLayout1);
    btnOK.setLabel("OK");
    this.add(lblPrompt, BorderLayout.NORTH);
    this.add(panel1, BorderLayout.CENTER);
    // A null constraint lets the panel's vertical layout place the boxes in the order they are
    // added.
    panel1.add(cbxValue1, null);
    panel1.add(cbxValue2, null);
    panel1.add(cbxValue3, null);
    this.add(pnlBot, BorderLayout.SOUTH);
    pnlBot.add(btnOK, null);
  }

  /**
   * Reads slot 1 of the prompt and full-text arrays, and reads value entries from index 1 upward,
   * so values 1 and 2 must exist. Value 3 is read only when getSLDLNumValues() > 2; with two
   * values, cbxValue3 keeps whatever label it had before.
   */
  public void Ask(Variable v) {
  	lblPrompt.setText( v.getPrompt()[1] );
  	cbxValue1.setLabel( v.getSLValues()[1].getFullText()[1] );
  	cbxValue2.setLabel( v.getSLValues()[2].getFullText()[1] );

  	if ( v.getSLDLNumValues() > 2 )
  		cbxValue3.setLabel( v.getSLValues()[3].getFullText()[1] );
  }
}
