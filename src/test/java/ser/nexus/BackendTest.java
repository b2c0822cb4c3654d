/*
 * Runs small documents through the HTML, ASCII and plain back ends with Sheets.run, which writes
 * the body and rules into a doc.xml and doc.xsl pair and processes them. It then checks what each
 * back end writes. The HTML check looks for fragments only, while the ASCII and plain checks
 * compare the whole output.
 */
package ser.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BackendTest {

  @Test
  public void htmlWritesThePage() throws Exception {
    String out = Sheets.run("HTML",
        "<doc><p>Big   text</p><a>go there</a><t><r><c>1</c><c>2</c></r></t><img/><b>boxed</b></doc>",
        "<rule><root/><scroll background-color=\"white\" background-tile=\"bg.png\">"
        + "<children/><horizontal-rule/></scroll></rule>"
        + "<rule><target-element type=\"p\"/><paragraph font-size=\"24pt\" font-posture=\"italic\""
        + " font-weight=\"bold\" font-family-name=\"iso-monospace\" quadding=\"center\""
        + " start-indent=\"24pt\" space-before=\"12pt\" space-after=\"0pt\"><children/></paragraph></rule>"
        + "<rule><target-element type=\"a\"/><link destination=\"the target\"><children/></link>"
        + "<link name=\"here\"/></rule>"
        + "<rule><target-element type=\"t\"/><table table-border=\"true\">"
        + "<table-border border-present=\"true\" line-thickness=\"3pt\"/>"
        + "<table-column background-color=\"red\" quadding=\"end\"/>"
        + "<table-column display-alignment=\"start\"/><children/></table></rule>"
        + "<rule><target-element type=\"r\"/><table-row><children/></table-row></rule>"
        + "<rule><target-element type=\"c\"/><table-cell><children/></table-cell></rule>"
        + "<rule><target-element type=\"img\"/><external-graphic entity-system-id=\"pic.gif\"/></rule>"
        + "<rule><target-element type=\"b\"/><box><children/></box></rule>");
    // Each fragment is one flow object as the test expects it in HTML. Runs of spaces collapse to
    // one, and 24pt type gives SIZE="7". The 24pt start indent gives two nested UL, and the space
    // in the link destination becomes an underscore. Quadding end gives ALIGN="RIGHT",
    // display-alignment start gives VALIGN="TOP", and a box becomes a one-cell table with
    // BORDER=1.
    String[] parts = {
      "<BODY BGCOLOR=\"white\" BACKGROUND=\"bg.png\">\n<P>\n<UL><UL><DIV ALIGN=\"CENTER\">"
      + "<FONT SIZE=\"7\"><I><B><CODE>Big text</CODE></B></I></FONT></DIV></UL></UL><BR>\n",
      "<A HREF=\"the_target\">go there</A><A NAME=\"here\"></A>",
      "<TABLE WIDTH=\"100%\" BORDER=3 BORDER=2><TR><TD BGCOLOR=\"red\" ALIGN=\"RIGHT\">1</TD>"
      + "<TD VALIGN=\"TOP\">2</TD></TR>\n</TABLE>",
      "<IMG SRC=\"pic.gif\">",
      "<TABLE BORDER=1><TR><TD>\nboxed\n</TD></TR></TABLE>",
      "<HR>\n</BODY>\n</HTML>\n" };
    // contains is used rather than equals, so the fragments may sit among other markup and their
    // order is not checked; the whole output is the failure message.
    for (int i = 0; i < parts.length; i++)
      assertTrue(out, out.contains(parts[i]));
  }

  @Test
  public void asciiWrapsParagraphsAt70Columns() throws Exception {
    // The word is 70 letters long, the full column count in the test's name, so it cannot share a
    // line with anything.
    String word = "Supercalifragilisticexpialidociousandthensomemorelettersforalongerword";
    String out = Sheets.run("ASCII",
        "<doc><p>one two three four five six seven eight nine ten eleven twelve thirteen "
        + word + " end</p><q>after</q></doc>",
        "<rule><root/><children/></rule>"
        + "<rule><target-element type=\"p\"/><paragraph space-before=\"1em\" space-after=\"0em\">"
        + "<children/></paragraph><horizontal-rule/></rule>"
        + "<rule><target-element type=\"q\"/><paragraph-break/><children/></rule>");
    // The first line holds 63 characters; adding "thirteen " would make 72, so that word moves
    // down. The 70-letter word cannot follow it either, so the word stands alone and " end" starts
    // the next line. The paragraph-break before "after" gives the blank line before it.
    assertEquals("\n\n\n\none two three four five six seven eight nine ten eleven twelve \n"
        + "thirteen \n" + word + "\n end\n\n\n\n"
        + "--------------------------------------------------------------------\n\nafter", out);
  }

  @Test
  public void plainBackendWritesOtherElementsAsMarkup() throws Exception {
    // Naming the Backend class itself selects the plain back end. H1 is written out as markup with
    // its attributes, and the attribute value starting with '=' is evaluated, giving "h-x" from
    // id().
    String out = Sheets.run("ser.nexus.Backend", "<doc><h id=\"x\">Title</h> text through</doc>",
        "<rule><target-element type=\"h\"/><H1 class=\"plain\" id='=\"h-\" + id()'><children/></H1></rule>");
    assertEquals("<H1 class=\"plain\" id=\"h-x\">\nTitle</H1>\n text through", out);
  }
}
