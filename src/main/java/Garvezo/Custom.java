package Garvezo;

public class Custom {
  private Runtime assocCLRuntime;
  //for a question "[X]>>Does x have more then 2 wheels?",
  //this is just an example of how to call the API_AskVar function
  Custom(Runtime r){
    assocCLRuntime = r;
  }
  /**
   * Returns the first parameter unchanged, or "ERRORinCUSTOM" after tracing any exception,
   * including an empty parameters array.
   */
  public String evaluate(String[] parameters) {
    try {
      //To access the list of contextless parameters parameters are assigned
      //in the following way:  parameters[i] where i is equal to the parameters
      //relative position from the beginning of the function (starts at 0)
      String results=parameters[0];

      //This is how you would ask for a variable named "[X]" from within your function
      assocCLRuntime.API_AskVar("[X]");
      return results;
    } catch (Exception e) {
    	e.printStackTrace();
    	assocCLRuntime.ShowTrace("ERROR: "+e);
    	return "ERRORinCUSTOM";
    }
  }
  public void close() {
  }
}
