// Stand-in for the Lark XML parser's handler (textuality.lark), which no registry serves: Lark
// calls it while it reads; these do nothing, and a subclass overrides what it needs.
package textuality.lark;

public class Handler {
  public boolean doDoctype(Entity doc, String root, String pubid, String sysid) { return false; }

  public boolean doPI(Entity doc, String target, String data) { return false; }

  /** Called once the element holds its attributes and hangs under its parent. */
  public boolean doSTag(Entity ent, Element el) { return false; }
}
