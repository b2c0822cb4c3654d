// Stand-in for the Lark XML parser (textuality.lark), which no registry serves: it hands the
// parsing to the JDK's SAX parser and builds the Element tree, always keeping the text. External
// DTDs are not loaded.
package textuality.lark;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.ext.DefaultHandler2;

public class Lark {

  public void buildTree(boolean build) { }

  public void saveText(boolean save) { }

  /** Returns the document element with its whole tree; malformed XML throws. */
  public Element readXML(Handler handler, XmlInputStream in) throws Exception {
    TreeBuilder builder = new TreeBuilder(handler);
    SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
    parser.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
    parser.parse(in, builder);
    return builder.root;
  }

  private static class TreeBuilder extends DefaultHandler2 {
    private Handler handler;
    private Entity entity = new Entity();
    private StringBuffer text = new StringBuffer();
    private Element current;
    Element root;

    TreeBuilder(Handler handler) { this.handler = handler; }

    // The text read since the last tag becomes one Text child.
    private void endText() {
      if (text.length() > 0) {
        current.children.addElement(new Text(text.toString()));
        text.setLength(0);
      }
    }

    public void startDTD(String name, String publicId, String systemId) {
      handler.doDoctype(entity, name, publicId, systemId);
    }

    public InputSource resolveEntity(String name, String publicId, String baseURI,
                                     String systemId) {
      return new InputSource(new StringReader(""));
    }

    public void processingInstruction(String target, String data) {
      endText();
      handler.doPI(entity, target, data);
    }

    public void startElement(String uri, String local, String qname, Attributes atts) {
      endText();
      Element el = new Element();
      el.type = qname;
      for (int i = 0; i < atts.getLength(); i++)
        el.attributes.addElement(new Attribute(atts.getQName(i), atts.getValue(i)));
      if (current == null)
        root = el;
      else {
        el.parent = current;
        current.children.addElement(el);
      }
      current = el;
      handler.doSTag(entity, el);
    }

    public void endElement(String uri, String local, String qname) {
      endText();
      current = current.parent;
    }

    public void characters(char[] ch, int start, int length) {
      text.append(ch, start, length);
    }
  }
}
