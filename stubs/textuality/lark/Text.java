// Stand-in for the Lark XML parser's text node (textuality.lark), which no registry serves: one run
// of character data, whitespace kept.
package textuality.lark;

public class Text {
  private String text;

  Text(String text) { this.text = text; }

  public String toString() { return text; }
}
