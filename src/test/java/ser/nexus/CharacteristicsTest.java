/*
 * Checks the characteristics table that main prints, and how values set on a flow object are kept
 * per scope: pushed, read from the current scope, an ancestor or the defaults, and popped.
 */
package ser.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CharacteristicsTest {

  @Test
  public void theTableListsEveryCharacteristicAndItsDefault() throws Exception {
    String table = Sheets.printed(() -> { Characteristics.main(new String[0]); return null; });
    // Splitting on the row start yields one piece more than there are rows, so subtracting one
    // counts the 192 rows.
    assertEquals(192, table.split("<TR><TD>", -1).length - 1);
    assertTrue(table.contains("<TR><TD>font-size</TD><TD>ser.nexus.Unit</TD><TD>10.0pt</TD></TR>"));
    assertTrue(table.contains("<TR><TD>background-tile</TD><TD>java.lang.Boolean</TD><TD>false</TD></TR>"));
    assertTrue(table.trim().endsWith("</TABLE></HTML>"));
  }

  @Test
  public void characteristicsAreScoped() throws Exception {
    Backend backend = new Backend();
    backend.addDefinedStyle(Sheets.parse(
        "<define-style name=\"big\" font-size=\"20pt\" font-weight=\"bold\"/>"));
    Characteristics styles = new Characteristics();
    styles.pushScope(null, backend);
    // The style "big" comes in through use, but the object's own font-weight="light" wins over its
    // bold. The test expects "yes" to read as false, "TRUE" as true, and unset names such as kern
    // and space-after to give null.
    styles.processCharacteristics(Sheets.parse("<paragraph use=\"big\" font-weight=\"light\""
        + " space-before=\"12pt\" hyphenate=\"yes\" table-border=\"TRUE\"/>"), null, backend);
    assertEquals(20f, styles.getUnit("font-size").getpt(), 0f);
    assertEquals("light", styles.getCurrent("font-weight"));
    assertNull(styles.getCurrent("name"));
    assertEquals(Boolean.FALSE, styles.getBoolean("hyphenate"));
    assertEquals(Boolean.TRUE, styles.getBoolean("table-border"));
    assertNull(styles.getBoolean("kern"));
    assertNull(styles.getUnit("space-after"));

    // Values given by apply appear in the scope pushed next, and are gone again once that scope is
    // popped.
    styles.apply(Sheets.parse("<apply quadding=\"center\"/>"));
    styles.pushScope(null, backend);
    assertEquals("center", styles.getCurrent("quadding"));
    assertNull(styles.getCurrent("font-weight"));
    // font-weight is unset in the new scope but found in the outer one. getAncestor is still
    // expected to give null for space-before though the outer scope set it, while getDefault gives
    // Unit.ZERO.
    assertEquals("light", styles.getAncestor("font-weight"));
    assertNull(styles.getAncestor("space-before"));
    assertEquals(Unit.ZERO, styles.getDefault("space-before"));
    styles.popScope();
    assertNull(styles.getCurrent("quadding"));
    assertEquals("12pt", styles.getCurrent("space-before"));
  }
}
