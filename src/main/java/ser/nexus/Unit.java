/*
 * A length made of a number and a unit code, converted between em, cm, mm, in, pc and pt by way of
 * centimetres, with em fixed at a twelfth of an inch. Values are parsed from strings such as
 * "12pt", changed in place by arithmetic, and printed back with their unit suffix.
 */
package ser.nexus;

public class Unit {
  
  /**
   * Centimetre sizes of fractional inches: 2.54 divided by 6, 72 and 12.
   */
  private static final float one_sixth_inch = 0.42333335F;
  private static final float one_seventy_second_inch = 0.03527778F;
  private static final float one_twelvth_inch = 0.21166667F;
  
  private byte unit;
  private float value;
  
  public static final byte em = 0;
  public static final byte cm = 1;
  public static final byte mm = 2;
  public static final byte in = 3;
  public static final byte pc = 4;
  public static final byte pt = 5;
  
  public static final Unit ZERO = new Unit("0pt");
  
  // Constructors simply create units.
  public Unit() { }
  
  /**
   * Text that cannot be parsed leaves the Unit at 0pt instead of throwing.
   */
  public Unit(String s) {
    try {
      fromString(s);
    } catch (Exception e) {
      unit = pt;
      value = 0;
    }
  } 
  
  // Operations with another Unit are done in centimetres and the result
  // is converted back into this Unit's units.

  public void add(Unit u) { fromcm(getcm() + u.getcm()); }
  /**
   * The float forms work in this Unit's own units while the Unit forms convert both sides through
   * centimetres, so adding a 12pt Unit to 1in gives about 1.1667in.
   */
  public void add(float f) { value += f; }

  public void sub(float f) { value -= f; }
  public void sub(Unit u) { fromcm(getcm() - u.getcm()); }
  
  public void mult(Unit u) { fromcm(getcm() * u.getcm()); }
  public void mult(float f) { value *= f; }
 
  public void div(float f) { value /= f; }
  public void div(Unit u) { fromcm(getcm() / u.getcm()); }
  
  /**
   * The first suffix found anywhere in the text decides the unit, tried in the order em, cm, mm,
   * in, pc, pt, and the text before it is parsed as the number; "2.5cm" gives 2.5 cm, while text
   * with no known suffix, or no number before it, throws.
   */
  public void fromString(String s) throws Exception {
    int i;
    
    if ((i = s.indexOf("em")) != -1)
      unit = em;
    else if ((i = s.indexOf("cm")) != -1)
      unit = cm;
    else if ((i = s.indexOf("mm")) != -1)
      unit = mm;
    else if ((i = s.indexOf("in")) != -1)
      unit = in;
    else if ((i = s.indexOf("pc")) != -1)
      unit = pc;
    else if ((i = s.indexOf("pt")) != -1)
      unit = pt;
    else
      throw new Exception("Malformed Unit: Missing unit in \"" + s + "\"");
    
    try {
      value = Float.valueOf(s.substring(0, i)).floatValue();
    } catch (Exception e) {
	    throw new Exception("Malformed Unit: Missing value in \"" + s + "\"");
	  }
  }
  
  /**
   * Keeps the unit code and sets value so the Unit measures f centimetres; the default branch is
   * the cm case.
   */
  public void fromcm(float f) {
    switch (unit) {
      case em : value = f / one_twelvth_inch; break;
      case mm : value = f * 10; break;
      case in : value = f / (float)2.54; break;
      case pc : value = f / one_sixth_inch; break;
      case pt : value = f / one_seventy_second_inch; break;
      default : value = f;
    }
  }
  
  public byte getUnit() { return unit; }
  public float getValue() { return value; }
  
  /**
   * Example: 12pt is 12 times 0.03527778, about 0.4233 cm, and getin then gives about 0.1667.
   */
  public float getcm() {
    switch (unit) {
      case em : return value * one_twelvth_inch;
      case mm : return value * (float).1;
      case in : return value * (float)2.54;
      case pc : return value * one_sixth_inch;
      case pt : return value * one_seventy_second_inch;
      default : return value;
    }
  }
  
  public float getem() { 
    if (unit == em)
      return value;
    else
      return getcm() / one_twelvth_inch;
  }
  
  public float getin() {
    if (unit == in)
      return value;
    else
      return getcm() / (float)2.54;
  }
  
  public float getmm() {
    if (unit == mm)
      return value;
    else
      return getcm() / (float).1;
  }
  
  public float getpc() {
    if (unit == pc)
      return value;
    else
      return getcm() / one_sixth_inch;
  }
  
  public float getpt() {
    if (unit == pt)
      return value;
    else
      return getcm() / one_seventy_second_inch;
  }

  public String toString() {
    switch (unit) {
      case em : return value + "em";
      case mm : return value + "mm";
      case in : return value + "in";
      case pc : return value + "pc";
      case pt : return value + "pt";
      default : return value + "cm";
    }
   }
}
