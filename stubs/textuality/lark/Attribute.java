// Stand-in for the Lark XML parser's attribute (textuality.lark), which no registry serves: only
// the members this project calls.
package textuality.lark;

public class Attribute {
  private String name;
  private String value;

  public Attribute(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String name() { return name; }
  public String value() { return value; }
}
