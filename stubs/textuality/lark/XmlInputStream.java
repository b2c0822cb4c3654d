// Stand-in for the Lark XML parser's input stream (textuality.lark), which no registry serves: the
// bytes of one document.
package textuality.lark;

import java.io.FilterInputStream;
import java.io.InputStream;

public class XmlInputStream extends FilterInputStream {
  public XmlInputStream(InputStream in) { super(in); }
}
