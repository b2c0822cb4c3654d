/*
 * Drives the Modes stack: a push of null or "inherit" keeps the mode below it, and an empty stack
 * reads and pops as "default".
 */
package ser.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModesTest {

  @Test
  public void modesArePushedInheritedAndPopped() {
    Modes modes = new Modes();
    assertTrue(modes.isDefault());
    modes.push("toc");
    modes.push(null);
    modes.push("inherit");
    assertEquals("toc", modes.get());
    assertFalse(modes.isDefault());
    assertEquals("toc", modes.pop());
    assertEquals("toc", modes.pop());
    assertEquals("toc", modes.get());
    assertEquals("toc", modes.pop());
    assertEquals("default", modes.get());
    assertEquals("default", modes.pop());
    assertEquals("default", modes.get());
    // isDefault holds again once "default" is pushed by name.
    modes.push("default");
    assertTrue(modes.isDefault());
  }
}
