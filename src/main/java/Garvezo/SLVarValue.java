/*
 * A serializable value of a choice variable: short text, up to five full-text variants, an SQL
 * call, alternate text with a flag to use it instead, and a selected flag. AskForData reads
 * full-text slot 1 of these values when it labels its checkboxes.
 */
package Garvezo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SLVarValue implements Serializable {

	private String	shortText;
	/**
	 * The array has six slots, and the constructor sets only 1 to 5, so slot 0 is left unused by
	 * this class. setFullText accepts indices 0 to 5, and index 6 throws.
	 */
	private String[] fullText = new String[6];
	private String	SQLCall;
	private String	SrvAltValueText;
	private boolean	SrvUseAltTextInstead;
	private	boolean	selected;

    public  SLVarValue() {
			shortText = null;
			for (int i =1; i<= 5; i++)
				fullText[i]= null;
			SQLCall= null;
			SrvAltValueText= null;
			SrvUseAltTextInstead= false;
			selected= false;
    }
    void readObject(ObjectInputStream ois)
    	throws ClassNotFoundException, IOException {
    	ois.defaultReadObject();
    }
    void writeObject(ObjectOutputStream oos)
    	throws IOException {
    	oos.defaultWriteObject();
    }

      public void setShortText(String newShortText) {
	      shortText = newShortText;
      }
      
      public String getShortText() {
	      return shortText;
      }
      public void setFullText(int index, String newFullText) {
	      this.fullText[index] = newFullText;
      }
      
      /**
       * Returns the internal array itself, so writes through the result change this value.
       */
      public String[] getFullText() {
	      return fullText ;
      }
      public void setSQLCall(String newSQLCall) {
	      SQLCall = newSQLCall;
      }
      
      public String getSQLCall() {
	      return SQLCall;
      }
      
      public void setSrvAltValueText(String newSrvAltValueText) {
	      SrvAltValueText = newSrvAltValueText;
      }
      
      /**
       * A null value is replaced by "" and stored, so this getter never returns null and can
       * change the field as it reads it.
       */
      public String getSrvAltValueText() {
         if (SrvAltValueText == null)
			SrvAltValueText = "";
         return SrvAltValueText;
      }
      
      public void setSrvUseAltTextInstead(boolean newSrvUseAltTextInstead) {
	      SrvUseAltTextInstead = newSrvUseAltTextInstead;
      }
      
      public boolean getSrvUseAltTextInstead() {
	      return SrvUseAltTextInstead;
      }
      
      public void setSelected(boolean newSelected) {
	      selected = newSelected;
      }
      
      /**
       * Only stored here; setSelected is the only way this class changes it.
       */
      public boolean isSelected() {
	      return selected;

      }
}
