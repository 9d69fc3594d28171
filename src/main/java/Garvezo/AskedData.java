/*
 * A serializable record of the answer to one question: a string, a date, an array of per-value
 * boolean flags and a flag telling whether the question has been asked. Reading and writing the
 * fields go through plain accessors.
 */
package Garvezo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class AskedData implements Serializable {
    private String	StrValue		= "";
    /**
     * Null until AllocateSLDLdata is called, so setSLDLdata or getSLDLdata before that throws
     * NullPointerException. An index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
     */
    private boolean[]	SLDLdata 		= null;   
    private Date DateValue;
    private boolean	HasBeenAsked	= false;
    
    /**
     * Only delegates to default field serialization.
     */
    void readObject(ObjectInputStream ois)
    	throws ClassNotFoundException, IOException {
    	ois.defaultReadObject();
    }
    
    void writeObject(ObjectOutputStream oos)
    	throws IOException {
    	oos.defaultWriteObject();
    }
    
      public void setStrValue(String newStrValue) {
	      StrValue = newStrValue;
      }
      
      public String getStrValue() {
	      return StrValue;
      }
      
      public void setHasBeenAsked(boolean newHasBeenAsked	) {
	      HasBeenAsked = newHasBeenAsked	;
      }
      
      public boolean getHasBeenAsked() {
	      return HasBeenAsked;
      }
      public void setSLDLdata(int index, boolean newSLDLdata	) {
	      SLDLdata[index] = newSLDLdata;
      }
      
      public boolean getSLDLdata	(int index) {
	      return SLDLdata [index];
      }
      /**
       * Replaces any earlier array, so all flags are discarded and every new entry starts false.
       */
      public void AllocateSLDLdata(int size) {
	      SLDLdata = new boolean[size];
      }
      
      
      public void setDateValue(Date newDateValue) {
	      DateValue = newDateValue;
      }
      
      public Date getDateValue() {
	      return DateValue;

      }
}
