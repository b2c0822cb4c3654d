// Stand-in for the Lark XML parser's element (textuality.lark), which no registry serves: only the
// members this project calls. Lark.readXML builds the tree.
package textuality.lark;

import java.util.Enumeration;
import java.util.Vector;

public class Element {
  String type;
  Element parent;
  Vector children = new Vector();     // Element and Text, in document order
  Vector attributes = new Vector();   // Attribute, in document order

  public String type() { return type; }

  /** null for the document element */
  public Element parent() { return parent; }

  public Vector children() { return children; }

  public Attribute attribute(String name) {
    for (Enumeration e = attributes.elements(); e.hasMoreElements(); ) {
      Attribute a = (Attribute)e.nextElement();
      if (a.name().equals(name))
        return a;
    }
    return null;
  }

  public Attribute[] allAttributes() {
    Attribute[] all = new Attribute[attributes.size()];
    attributes.copyInto(all);
    return all;
  }

  public String toString() { return "<" + type + ">"; }
}
