package host;

import java.applet.Applet;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import Garvezo.Runtime;

/**
 * Stand-in for the page's XML interface applet, which the runtime calls for XML data sources
 * (a metablock's `XML <spec file>`, a variable's external source `XML ...`, the embedded XML
 * command) through Runtime.RunExtApp: written from those callers only. RunExtApp puts the data in
 * the applet's name and calls init(); the data is `"<xml file or address>" <XPath>`, optionally
 * followed by `SEP="<separator>"`. The file is read relative to the page; the answer, the text of
 * each node that the XPath selects joined by the separator (a tab by default), goes to
 * GarvezoRuntime's GarvezoAcceptReturnData. A mistake is printed and answered with "".
 */
public class XmlInterface extends Applet {
  final String pageName = getName();   // the name before any data: the page's own init has none

  public synchronized void init() {
    String data = getName().trim(), answer = "";
    if (data.equals(pageName))
      return;
    setName(pageName);
    try {
      int q = data.indexOf('"', 1), s = data.toUpperCase().lastIndexOf("SEP=\"");
      String file = data.substring(1, q), path = data.substring(q + 1).trim(), sep = "\t";
      if (s > q) {
        sep = data.substring(s + 5, data.indexOf('"', s + 5));
        path = data.substring(q + 1, s).trim();
      }
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new URL(getDocumentBase(), file).toString());
      NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, doc, XPathConstants.NODESET);
      for (int i = 0; i < nodes.getLength(); i++)
        answer += (i > 0 ? sep : "") + nodes.item(i).getTextContent().trim();
    } catch (Exception e) {
      System.err.println("XML interface: " + data + ": " + e);
    }
    ((Runtime) getAppletContext().getApplet("GarvezoRuntime")).GarvezoAcceptReturnData(answer);
  }
}
