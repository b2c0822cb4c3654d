/*
 * Checks that Unit reads a number with its unit, converts among pt, in, cm, mm, pc and em, does
 * arithmetic in place, and reads text it cannot parse as 0.0pt.
 */
package ser.nexus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitTest {

  @Test
  public void unitsAreReadConvertedAndComputed() {
    assertEquals(Unit.pt, new Unit("12pt").getUnit());
    assertEquals(12f, new Unit("12pt").getValue(), 0f);
    assertEquals(Unit.cm, new Unit("2.54cm").getUnit());
    assertEquals(72f, new Unit("2.54cm").getpt(), 0.01f);
    assertEquals(1f, new Unit("72pt").getin(), 0.001f);
    assertEquals(6f, new Unit("1em").getpt(), 0.01f);
    assertEquals(12f, new Unit("1pc").getpt(), 0.01f);
    assertEquals(10f, new Unit("1cm").getmm(), 0.001f);
    assertEquals(2f, new Unit("1pc").getem(), 0.001f);

    // Trace: 1in plus 72pt is 2in, and less 2.54cm it is 1in. Times 3 and halved it is 1.5, and
    // add(1f) adds 1 in the unit itself, giving 2.5.
    Unit u = new Unit("1in");
    u.add(new Unit("72pt"));
    assertEquals("2.0in", u.toString());
    u.sub(new Unit("2.54cm"));
    u.mult(3f);
    u.div(2f);
    u.add(1f);
    assertEquals(2.5f, u.getValue(), 0.001f);

    assertEquals("0.0pt", new Unit("wide").toString());
    assertEquals("0.0pt", new Unit("xxcm").toString());
  }
}
