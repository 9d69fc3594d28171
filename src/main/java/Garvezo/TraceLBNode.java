/*
 * Builds the HTML text shown for one rule-trace line: it wraps a RunNode and the status of its IF
 * part, and toString turns them into an icon plus styled, escaped node text. Nodes whose key
 * starts with "I" are drawn as IF lines, with an icon picked by image position and colours picked
 * by the node's own state. Other nodes are drawn as THEN lines.
 */
package Garvezo;

import java.net.URL;

public class TraceLBNode {
    RunNode rn;
    /**
     * Only THEN lines read this: -1 gives the false style and 1 the true style; any other value
     * gives the unknown style.
     */
    int IFPartIs;
    // label styles for IF and THEN lines, by state
    private String IfTrueStyle="<span style='font-family: Arial, Helvetica, sans-serif; font-size:12pt; font-weight:bold; color: black; background-color: #84FF98;'>";
    private String IfFalseStyle="<span style='font-family: Arial, Helvetica, sans-serif; font-size:12pt; color: black; background-color: #FFA18C;'>";
    private String IfUnknownStyle="<span style='font-family: Arial, Helvetica, sans-serif; font-size:12pt; color: black; '>";
    private String ThenTrueStyle="<span style='font-family: Arial, Helvetica, sans-serif; font-size:12pt; font-weight:bold; color:#84FF98; background-color: black; '>";
    private String ThenFalseStyle="<span style='font-family: Arial, Helvetica, sans-serif; font-size:12pt; font-weight:bold; color: #FFA18C; background-color: black; '>";
    private String ThenUnknownStyle="<span style='font-family: Arial, Helvetica, sans-serif; font-size:12pt; color: black; background-color: #d0d0d0; '>";
    public TraceLBNode(RunNode node, int IFPartStatus) {
        rn=node;
        IFPartIs=IFPartStatus;
    }
    @Override
    public String toString()  {
        String ret="",content,key,useStyle;
        int known;
        // Stays as the icon when an IF node's image code is not 1, 2, 3 or 4.
        URL icon=getClass().getResource("dot.gif");
        key=rn.getKey();
        known=rn.getState();
        content=rn.getText();
        // Escaping angle brackets keeps node text such as "a<b" from being read as HTML tags
        // inside the label.
        content=content.replaceAll("<","&lt;");
        content=content.replaceAll(">","&gt;");
        if (key.startsWith("I")){
            if (rn.getImage()==1)
                icon=getClass().getResource("LB_If_Top.gif");
            else if ((rn.getImage()==2) | (rn.getImage()==4))
                icon=getClass().getResource("LB_If_Mid.gif");
            else if (rn.getImage()==3)
                icon=getClass().getResource("LB_If_Bot.gif");
            // NODETRUE and NODEFIRED both count as true; NODEUNKNOWN and any other value fall back
            // to the unknown style.
            if (((known==RunNode.NODETRUE) | (known==RunNode.NODEFIRED)))
                useStyle=IfTrueStyle;
            else if (known==RunNode.NODEFALSE)
                useStyle=IfFalseStyle;
            else if (known==RunNode.NODEUNKNOWN)
                useStyle=IfUnknownStyle;
            else
                useStyle=IfUnknownStyle;
            ret="<html><img src='" + icon + "'>" + useStyle + "&nbsp;&nbsp;" + content + "&nbsp;&nbsp;</span></html>";
        }
        else{
            icon=getClass().getResource("LB_Then.gif");
            // A THEN node that is true or fired is shown as true whatever IFPartIs holds. For
            // example, a NODEFALSE node with IFPartIs 1 still gets the true style.
            if (((known==RunNode.NODETRUE) | (known==RunNode.NODEFIRED)))
                useStyle=ThenTrueStyle;
            else if (IFPartIs==-1)
                useStyle=ThenFalseStyle;
            else if (IFPartIs==1)
                useStyle=ThenTrueStyle;
            else
                useStyle=ThenUnknownStyle;
            ret="<html><img src='" + icon + "'>" + useStyle + "&nbsp;&nbsp;" + content + "&nbsp;&nbsp;</span></html>";
        }
        return ret;
    }
}
