package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the web browser that shows a page holding the Garvezo applets: no browser runs
 * applets here. It does the page's part and no more: creates the page's applets, gives each an
 * AppletStub and all of them one AppletContext, puts them in one Frame and calls init, then start.
 *
 * Arguments: a folder (the page's document and code base), then the page's applets by name
 * (GarvezoRuntime, GarvezoTrace, or Name:class.name for any other), then NAME=VALUE parameters.
 */
public class AppletPage implements AppletContext {
  final Map<String, Applet> applets = new LinkedHashMap<String, Applet>();
  final Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  final URL base;
  public final Frame frame = new Frame("Applet page");

  public AppletPage(String[] args) throws Exception {
    base = new File(args[0]).getAbsoluteFile().toURI().toURL();
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq > 0) {
        params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        continue;
      }
      String name = args[i], cls = "Garvezo.Runtime";
      if (name.equals("GarvezoTrace"))
        cls = "Garvezo.Trace2App";
      else if (name.indexOf(':') > 0) {
        cls = name.substring(name.indexOf(':') + 1);
        name = name.substring(0, name.indexOf(':'));
      }
      Applet a = (Applet) Class.forName(cls).newInstance();
      a.setStub(new Stub(a));
      applets.put(name, a);
    }
  }

  /** Shows the page: all applets in one Frame, each inited, then each started. */
  public void show() {
    frame.setLayout(new GridLayout(1, applets.size()));
    for (Applet a : applets.values())
      frame.add(a);
    frame.setSize(760 * applets.size(), 600);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    frame.setVisible(true);
    for (Applet a : applets.values())
      a.init();
    for (Applet a : applets.values())
      a.start();
    frame.validate();
  }

  public static void main(String[] args) throws Exception {
    new AppletPage(args).show();
  }

  class Stub implements AppletStub {
    final Applet applet;

    Stub(Applet applet) {
      this.applet = applet;
    }

    /**
     * This stub always answers true, even before init and after stop. In a browser, an applet is
     * active only between start and stop.
     */
    public boolean isActive() {
      return true;
    }

    public URL getDocumentBase() {
      return base;
    }

    public URL getCodeBase() {
      return base;
    }

    public String getParameter(String name) {
      return params.get(name);
    }

    public AppletContext getAppletContext() {
      return AppletPage.this;
    }

    public void appletResize(int width, int height) {
      applet.setSize(width, height);
    }
  }

  public Applet getApplet(String name) {
    return applets.get(name);
  }

  public Enumeration<Applet> getApplets() {
    return Collections.enumeration(applets.values());
  }

  public void showDocument(URL url) {
    System.out.println("showDocument: " + url);
  }

  public void showDocument(URL url, String target) {
    System.out.println("showDocument: " + url + " (" + target + ")");
  }

  public void showStatus(String status) {
    System.out.println("status: " + status);
  }

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  // Part of the interface; nothing on the page uses them.
  public AudioClip getAudioClip(URL url) {
    return null;
  }

  public void setStream(String key, InputStream stream) {
  }

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator<String> getStreamKeys() {
    return Collections.<String>emptyList().iterator();
  }
}
