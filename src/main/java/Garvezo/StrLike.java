package Garvezo;

import java.io.Serializable;

/**
 * Simple wildcard matcher: tests whether a string fits a mask.
 * Characters are compared case-insensitively.
 */
public class StrLike implements Serializable {
	String mask="";
	String testStr="";

	/**
	 * Sets the mask and the string to test.
	 * <p>
	 * Mask characters:
	 * #      a digit 0-9
	 * ?      any single character
	 * *      the rest of the string does not matter
	 * {abc}  one of 'a', 'b' or 'c'; {a-c} is a range from 'a' to 'c'
	 * Any other character must match itself.
	 * @param mask String
	 * @param testText String
	 */
	public void setStr(String mask, String testText){
		  this.mask=mask;
		  testStr=testText;
	  }
	  
	  
	  /**
	   * Tests the string against the mask.
	   * 
	   * @return true if the whole string fits the mask
	   */
	  public boolean isLike(){
	    int testAt=0,maskAt=0;
	    int maskLen=mask.length(),testLen=testStr.length();
	    
	    if(mask.equals("*")){
	    	return true;
	    }
	    
	    // Each test character consumes one mask position, so the mask may be longer than the
	    // string but not shorter unless it reaches '*'.
	    for(testAt=0;testAt<testLen;testAt++){
	      // Both sides are upper-cased, so "abc" fits mask "ABC"; the wildcard symbols are
	      // compared without case folding.
	      char testChar=testStr.toUpperCase().charAt(testAt);
	      int x;
	      boolean match=false;
	      String maskPat="";
	      
	      // The string still has characters but the mask is used up, so the string is too long to
	      // fit.
	      if(maskAt>mask.length()-1) 
	    	  return false;
	      
	      if(mask.toUpperCase().charAt(maskAt)==testChar)
	        match=true;
	      else if(mask.charAt(maskAt)=='?')
              match=true;
	      else if(mask.charAt(maskAt)=='*')
              return true; // the rest of the string matches
	      else if(mask.charAt(maskAt)=='#'){
	        if(testChar>='0' && testChar<='9')
	          match=true;
	      }else if(mask.charAt(maskAt)=='{'){
	        // collect the character set between the braces
	        int dashPt;
	        // With no closing brace the scan stops at the mask end and the set runs to the end of
	        // the mask.
	        for(x=maskAt+1;x<maskLen && mask.charAt(x)!='}';x++);
	        maskPat=mask.substring(maskAt+1,x);
	        maskAt=x; // move maskAt to the closing brace
	        // try for matches
	        if(maskPat.toUpperCase().indexOf(testChar)>-1)
	          match=true;
	        else{
	          dashPt=maskPat.indexOf('-');
	          // A dash first or last is not a range, so "{-a}" and "{a-}" only match '-' or 'a'.
	          while(dashPt>0 && dashPt<maskPat.length()-1){
	            if(testChar>=maskPat.toUpperCase().charAt(dashPt-1)
	               && testChar<=maskPat.toUpperCase().charAt(dashPt+1)){
	              match=true;
	              dashPt=-1;
	            }else
	              dashPt=maskPat.indexOf('-',dashPt+1);
	          }
	        }
	      }
	      if(!match)
	        return false;
	      else
	        maskAt++;
	    }
	    // A mask with characters left over fails, so "AB*" does not fit "AB" because the trailing
	    // '*' is never reached.
	    if(maskAt==mask.length())
	      return true;
	    else
	      return false;
	  }
}
