/*
 * Checks scripts written in style sheets, script classes named by a processing instruction, and
 * the XMLTools numbering and sibling tests that scripts call.
 */
package ser.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import textuality.lark.Element;

public class ScriptTest {

  @Test
  public void scriptsInTheSheetAreEvaluated() throws Exception {
    // The first sec matches the rule whose kind value is a script giving "note". It prints NOTE
    // and the title selected from its parent doc, "Top", and never reaches its own title "One".
    // The second sec falls to the plain rule: as the second sec its number is shown as "ii", its
    // parent is doc, and the font-weight script gives "bold", hence the B.
    String out = Sheets.run("HTML",
        "<doc><title>Top</title><sec kind=\"note\"><title>One</title></sec><sec><p>b</p></sec></doc>",
        "<rule><root/><children/></rule>"
        + "<rule><target-element type=\"sec\"/>"
        + "<paragraph font-weight='=\"bo\" + \"ld\"'>"
        + "<eval>formatNumber(childNumber(), 'i') + \".\" + gi(parent()) + \" \" + Unit(\"1in\")</eval>"
        + "</paragraph></rule>"
        + "<rule><target-element type=\"sec\"><attribute name=\"kind\" value='=\"no\" + \"te\"'/>"
        + "</target-element>NOTE <select-elements from=\"=parent()\"><target-element type=\"title\"/>"
        + "</select-elements></rule>");
    assertTrue(out, out.contains("NOTE Top"));
    assertFalse(out, out.contains("One"));
    assertTrue(out, out.contains("<B>ii.doc 1.0in</B>"));
  }

  /** A Script that answers with the script text in capitals. */
  public static class Capitals implements Script {
    public void setThis(Element e) { }
    /**
     * Answers without running anything, so the output shows exactly which script text reached it.
     */
    public Object eval(String script, Element el) { return script.toUpperCase(); }
    public void setSourcePath(String path) { }
    public void init() { }
  }

  /** A Script that answers every script with null. */
  public static class Silent extends Capitals {
    /**
     * Gives null for every script, so the sheet's handling of a script with no value can be seen.
     */
    public Object eval(String script, Element el) { return null; }
  }

  @Test
  public void theScriptLanguageNamedInTheSheetIsUsed() throws Exception {
    String out = Sheets.run("ser.nexus.Backend", "<doc/>",
        "<?xsl-script-language ser.nexus.ScriptTest$Capitals?><rule><root/><eval>shout</eval></rule>");
    assertEquals("SHOUT", out);
    // With Silent, id="=id()" yields an empty attribute value, and the pattern value "=k" still
    // matches the p whose k is empty, giving "[x]".
    out = Sheets.run("ser.nexus.Backend", "<doc><p k=\"\">x</p></doc>",
        "<?xsl-script-language ser.nexus.ScriptTest$Silent?><rule><root/><H1 id=\"=id()\"><children/></H1>"
        + "</rule><rule><target-element type=\"p\"><attribute name=\"k\" value=\"=k\"/></target-element>"
        + "[<children/>]</rule>");
    assertEquals("<H1 id=\"\">\n[x]</H1>\n", out);
  }

  @Test
  public void numberingRules() throws Exception {
    // Letters count in base 26 with no zero: 27 is "aa", 53 = 2×26+1 is "BA", and 702 = 26×26+26
    // is "zz". 703 moves on to three letters, 'i' and 'I' give Roman numerals, and '1' gives plain
    // digits.
    assertEquals("a", XMLTools.formatNumber(1, 'a'));
    assertEquals("z", XMLTools.formatNumber(26, 'a'));
    assertEquals("aa", XMLTools.formatNumber(27, 'a'));
    assertEquals("az", XMLTools.formatNumber(52, 'a'));
    assertEquals("BA", XMLTools.formatNumber(53, 'A'));
    assertEquals("zz", XMLTools.formatNumber(702, 'a'));
    assertEquals("aaa", XMLTools.formatNumber(703, 'a'));
    assertEquals("mcmxciv", XMLTools.formatNumber(1994, 'i'));
    assertEquals("XLIX", XMLTools.formatNumber(49, 'I'));
    assertEquals("12", XMLTools.formatNumber(12, '1'));

    // children() holds text as well as elements, so note sits at index 2 after the "text" node,
    // and the p elements sit at 0, 3 and 4.
    Element doc = Sheets.parse("<doc><sec><p/>text<note/><p/><p/></sec><sec><p/></sec></doc>");
    Element sec = (Element) doc.children().elementAt(0);
    Element sec2 = (Element) doc.children().elementAt(1);
    Element first = (Element) sec.children().elementAt(0);
    Element note = (Element) sec.children().elementAt(2);
    Element second = (Element) sec.children().elementAt(3);
    Element last = (Element) sec.children().elementAt(4);
    // childNumber counts only earlier siblings of the same type, skipping the text and the note,
    // so second is p number 2. The document element counts as 1, and null gives 0.
    assertEquals(2, XMLTools.childNumber(second));
    assertEquals(2, XMLTools.reverseChildNumber(second));
    assertEquals(1, XMLTools.childNumber(note));
    assertEquals(1, XMLTools.childNumber(doc));
    assertEquals(0, XMLTools.childNumber(null));

    Element p = (Element) sec2.children().elementAt(0);
    // p sits in the second sec, so the sec level gives 2; with no part above it, 0.
    assertEquals(2, XMLTools.hierarchicalNumber(new String[] { "sec" }, p)[0]);
    assertEquals(0, XMLTools.hierarchicalNumber(new String[] { "part" }, p)[0]);
    assertEquals(2, XMLTools.hierarchicalNumberRecursive("sec", p)[0]);

    // firstSibling and lastSibling compare only siblings of the same type, so note is both.
    // absoluteFirstSibling fails for note because a p comes before it.
    assertTrue(XMLTools.firstSibling(first));
    assertFalse(XMLTools.firstSibling(second));
    assertTrue(XMLTools.firstSibling(note));
    assertTrue(XMLTools.lastSibling(last));
    assertTrue(XMLTools.lastSibling(note));
    assertTrue(XMLTools.absoluteFirstSibling(first));
    assertFalse(XMLTools.absoluteFirstSibling(note));
    assertTrue(XMLTools.absoluteLastSibling(last));
    assertFalse(XMLTools.absoluteLastSibling(second));
  }
}
