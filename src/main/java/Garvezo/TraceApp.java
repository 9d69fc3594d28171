package Garvezo;

import java.applet.Applet;

/**
 * Type of the trace applet that a page names GarvezoTrace. Runtime.checkOtherApps keeps the
 * applet it finds under that name only when it is a TraceApp; Trace2App is the one used.
 */
public class TraceApp extends Applet {
}
