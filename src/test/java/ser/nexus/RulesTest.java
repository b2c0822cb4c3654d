/*
 * Checks rule selection end to end through Nexus, how the style sheet is found, which errors are
 * printed, the interpreter's rule list and tree dump, rule ordering, and pattern matching on a
 * parsed tree.
 */
package ser.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

import org.junit.Test;

import textuality.lark.Element;

public class RulesTest {

  /**
   * A sec holding a mark, a title and two p, the second one inside a div.
   */
  static final String BODY =
      "<doc><sec><mark>!</mark><title>T</title><p>one</p><div><p>two</p></div></sec></doc>";
  static final String RULES =
      "<define-style name=\"strong\" font-weight=\"bold\"/>"
      + "<style-rule><target-element type=\"title\"/><apply font-posture=\"italic\"/></style-rule>"
      + "<rule><root/><children/></rule>"
      + "<rule mode=\"toc\"><root/><select-elements from=\"descendants\">"
      + "<target-element type=\"title\"/></select-elements></rule>"
      + "<rule><target-element type=\"sec\"/><select-elements from=\"children\">"
      + "<target-element type=\"title\"/></select-elements>|<select-elements from=\"descendants\">"
      + "<target-element type=\"p\"/></select-elements></rule>"
      + "<rule><target-element type=\"title\"/><sequence use=\"strong\"><children/></sequence></rule>"
      + "<rule mode=\"toc\"><target-element type=\"title\"/>TOC:<children/></rule>"
      + "<rule><target-element type=\"p\"/>(<children/><select-elements ancestor=\"sec\">"
      + "<target-element type=\"mark\"/></select-elements>)</rule>";

  @Test
  public void rulesAreMatchedAndTheirActionsRun() throws Exception {
    File dir = Sheets.folder("doc.xml", "<?xml-stylesheet href=\"doc.xsl\"?>" + BODY,
                             "doc.xsl", "<xsl>" + RULES + "</xsl>");
    File doc = new File(dir, "doc.xml");
    // In the default mode the sec rule prints its title, then "|", then each descendant p. The
    // title comes out bold through use of "strong" and italic through the style-rule. Each p adds
    // the mark found under its sec ancestor, and the div does not hide the second p from the
    // descendants search.
    assertEquals("<I><B>T</B></I>|(one!)(two!)", Sheets.run(doc, "HTML", null, null, null));
    // In mode "toc" only the toc rules apply: the root rule picks the title among all descendants,
    // and the title prints "TOC:" before its text.
    assertEquals("TOC:T", Sheets.run(doc, "HTML", "toc", null, null));
  }

  @Test
  public void theStyleSheetIsFound() throws Exception {
    // Each sheet's root rule prints a marker naming the sheet that was used.
    String root = "<xsl><rule><root/>%s<children/></rule></xsl>";
    File dir = Sheets.folder(
        "pi.xml", "<?xml-stylesheet href=\"pi.xsl\"?><doc>x</doc>",
        "pi.xsl", String.format(root, "PI:"),
        "book.xml", "<!DOCTYPE book SYSTEM \"book.dtd\"><book>x</book>",
        "book.xsl", String.format(root, "BOOK:"),
        "lib.xml", "<?xml-stylesheet href=\"main.xsl\"?><doc>x</doc>",
        "g/main.xsl", "<xsl><import href=\"lib.xsl\"/></xsl>",
        "g/lib.xsl", String.format(root, "LIB:"));
    // The xml-stylesheet href finds pi.xsl, and a DOCTYPE naming book.dtd leads to book.xsl in the
    // same folder. A sheet given as the fourth argument overrides the PI. main.xsl is not beside
    // lib.xml but in the global folder g, and its import of lib.xsl is found there too.
    assertEquals("PI:x", Sheets.run(new File(dir, "pi.xml"), "HTML", null, null, null));
    assertEquals("BOOK:x", Sheets.run(new File(dir, "book.xml"), "HTML", null, null, null));
    assertEquals("BOOK:x", Sheets.run(new File(dir, "pi.xml"), "HTML", null, "book.xsl", null));
    assertEquals("LIB:x", Sheets.run(new File(dir, "lib.xml"), "HTML", null, null,
                                     new File(dir, "g").getPath()));
  }

  @Test
  public void errorsAreReported() throws Exception {
    // Each document sets off one error: no stylesheet PI or DOCTYPE, a PI naming a missing sheet,
    // two rules with the same pattern for p, and an import whose href climbs to the parent folder.
    File dir = Sheets.folder("none.xml", "<doc>x</doc>",
        "lost.xml", "<?xml-stylesheet href=\"lost.xsl\"?><doc>x</doc>",
        "twice.xml", "<?xml-stylesheet href=\"twice.xsl\"?><doc><p/></doc>",
        "twice.xsl", "<xsl><rule><target-element type=\"p\"/>A</rule>"
                     + "<rule><target-element type=\"p\"/>B</rule></xsl>",
        "in/climb.xml", "<?xml-stylesheet href=\"climb.xsl\"?><doc>x</doc>",
        "in/climb.xsl", "<xsl><import href=\"../outside.xsl\"/></xsl>",
        "outside.xsl", "<xsl><rule><root/>OUT:<children/></rule></xsl>");
    assertTrue(Sheets.printed(() -> Sheets.run(new File(dir, "none.xml"), "HTML", null, null, null))
               .contains("Couldn't find a style type in this XML document."));
    assertTrue(Sheets.printed(() -> Sheets.run(new File(dir, "lost.xml"), "HTML", null, null, null))
               .contains("Style file not found.  Looked for style lost.xsl in " + dir.getPath()));
    // printed gathers both standard output and standard error, so the message is seen whichever
    // stream carries it.
    String printed = Sheets.printed(
        () -> Sheets.run(new File(dir, "twice.xml"), "HTML", null, null, null));
    assertTrue(printed, printed.contains("I found a conflict error for XML element: <p>"));
    printed = Sheets.printed(
        () -> Sheets.run(new File(dir, "in/climb.xml"), "HTML", null, null, null));
    // outside.xsl does exist one folder up, yet the import is expected to be reported as not
    // found.
    assertTrue(printed, printed.contains("Style file not found.  Looked for style "));
  }

  @Test
  public void theInterpreterShowsItsRules() throws Exception {
    XSLInterpreter interp = new XSLInterpreter(Sheets.parse("<xsl>" + RULES + "</xsl>"));
    // Only the six rule elements count; define-style and style-rule do not. The second rule in the
    // enumeration is the toc root rule.
    assertEquals(6, interp.numberOfRules());
    Enumeration rules = interp.getRules();
    rules.nextElement();
    StringWriter shown = new StringWriter();
    ((Rule) rules.nextElement()).showTree(new PrintWriter(shown, true));
    // showTree prints the pattern count and the mode, then one line per pattern node.
    assertEquals("RULE:  I have 1 pattern(s).  My mode is \"toc\"\nroot\n", shown.toString());

    Rule rule = new Rule(null);
    rule.parseRule(Sheets.parse("<rule><element type=\"sec\"><any/><target-element type=\"p\">"
                                + "<element type=\"b\"/></target-element></element></rule>"));
    shown = new StringWriter();
    rule.showTree(new PrintWriter(shown, true));
    // A rule with no mode attribute shows its mode as "null". The nested nodes are indented 0, 2,
    // 4 and 8 spaces down the chain.
    assertEquals("RULE:  I have 1 pattern(s).  My mode is \"null\"\nelement (sec)\n  any\n"
                 + "    target-element (p)\n        element (b)\n", shown.toString());
  }

  /**
   * Parses one rule element into a fresh Rule, as the ordering and matching checks need.
   */
  static Rule rule(String xml) throws Exception {
    Rule r = new Rule(null);
    r.parseRule(Sheets.parse(xml));
    return r;
  }

  @Test
  public void rulesAreOrdered() throws Exception {
    // Equal patterns compare EQUAL, and a typed target outranks an untyped one. The typed rule is
    // expected to rank below a rule in a mode, below one of importance 1, above one of priority
    // -1, and below one that also names a sec parent.
    Rule typed = rule("<rule><target-element type=\"p\"/></rule>");
    assertEquals(Rule.EQUAL, typed.compareTo(rule("<rule><target-element type=\"p\"/></rule>")));
    assertEquals(Rule.GREATER, typed.compareTo(rule("<rule><target-element/></rule>")));
    assertEquals(Rule.LESS, typed.compareTo(rule("<rule mode=\"m\"><target-element/></rule>")));
    assertEquals(Rule.LESS,
        typed.compareTo(rule("<rule importance=\"1\"><target-element type=\"p\"/></rule>")));
    assertEquals(Rule.GREATER,
        typed.compareTo(rule("<rule priority=\"-1\"><target-element type=\"p\"/></rule>")));
    assertEquals(Rule.LESS, typed.compareTo(rule(
        "<rule><element type=\"sec\"/><target-element type=\"p\"/></rule>")));
  }

  @Test
  public void patternsMatch() throws Exception {
    // doc holds the outer sec (k="x") and a p. The inner sec (k="y") holds a div with two p, the
    // first with kind="a", and then one more p. There is no text, so the elementAt indexes count
    // only elements.
    Element doc = Sheets.parse("<doc><sec k=\"x\"><sec k=\"y\"><div><p kind=\"a\"/><p/></div>"
                               + "<p/></sec></sec><p/></doc>");
    Element inner = (Element) ((Element) doc.children().elementAt(0)).children().elementAt(0);
    Element div = (Element) inner.children().elementAt(0);
    Element deep = (Element) div.children().elementAt(0);
    Element deep2 = (Element) div.children().elementAt(1);
    Element near = (Element) inner.children().elementAt(1);
    Element top = (Element) doc.children().elementAt(1);

    // An element around target-element asks for the direct parent: near's parent is the inner sec,
    // while deep's parent is the div.
    Rule parent = rule("<rule><element type=\"sec\"><target-element type=\"p\"/></element></rule>");
    assertTrue(parent.matches(near));
    assertFalse(parent.matches(deep));
    // any lets other elements stand between the two, so deep matches under sec and div; top has no
    // sec above it at all.
    Rule any = rule("<rule><element type=\"sec\"><any/><target-element type=\"p\"/></element></rule>");
    assertTrue(any.matches(near));
    assertTrue(any.matches(deep));
    assertFalse(any.matches(top));
    // Only the outer sec carries k="x", so anyX matches through it, with any spanning the inner
    // sec and the div; no sec has k="z".
    Rule anyX = rule("<rule><element type=\"sec\"><attribute name=\"k\" value=\"x\"/><any/>"
                     + "<target-element type=\"p\"/></element></rule>");
    assertTrue(anyX.matches(deep));
    Rule anyZ = rule("<rule><element type=\"sec\"><attribute name=\"k\" value=\"z\"/><any/>"
                     + "<target-element type=\"p\"/></element></rule>");
    assertFalse(anyZ.matches(deep));

    // An element inside target-element asks for such a child: the div holds p elements, while
    // inner fails on its type.
    Rule child = rule("<rule><target-element type=\"div\"><element type=\"p\"/></target-element></rule>");
    assertTrue(child.matches(div));
    assertFalse(child.matches(inner));

    // deep is the first of two p in the div and deep2 the second, and near is the last child of
    // the inner sec. deep is not the only p, while inner is the only child of the outer sec.
    assertTrue(rule("<rule><target-element position=\"first-of-type\"/></rule>").matches(deep));
    assertFalse(rule("<rule><target-element position=\"first-of-type\"/></rule>").matches(deep2));
    assertTrue(rule("<rule><target-element position=\"last-of-any\"/></rule>").matches(near));
    assertFalse(rule("<rule><target-element only=\"of-type\"/></rule>").matches(deep));
    assertTrue(rule("<rule><target-element only=\"of-any\"/></rule>").matches(inner));

    // has-value="no" matches only where the attribute is absent, and value="" matches an empty
    // value but not "a".
    Rule kind = rule("<rule><target-element><attribute name=\"kind\" value=\"a\"/></target-element></rule>");
    assertTrue(kind.matches(deep));
    assertFalse(kind.matches(deep2));
    Rule hasKind = rule("<rule><target-element><attribute name=\"kind\" has-value=\"no\"/>"
                        + "</target-element></rule>");
    assertFalse(hasKind.matches(deep));
    assertTrue(hasKind.matches(deep2));
    Rule emptyKind = rule("<rule><target-element><attribute name=\"kind\" value=\"\"/>"
                          + "</target-element></rule>");
    assertTrue(emptyKind.matches(Sheets.parse("<p kind=\"\"/>")));
    assertFalse(emptyKind.matches(deep));
  }
}
