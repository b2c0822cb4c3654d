/*
 * Static helpers over a parsed element tree, used for rule matching and numbering: sibling
 * position tests, lookups of ancestors, children and descendants, attribute values inherited from
 * ancestors, and formatting of counts as letters or roman numerals. Children vectors may hold
 * non-Element objects, and the walks over them skip those.
 */
package ser.nexus;

import java.util.Enumeration;
import java.util.Vector;

import textuality.lark.Attribute;
import textuality.lark.Element;

public class XMLTools {

  // Roman numerals and their values
  private static final int[] numbers = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
  private static final String[] numerals = { "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
  
  /**
   * True when e is the first Element child of its parent, or has no parent.
   */
  public static boolean absoluteFirstSibling(Element e) {
    if (e.parent() == null)
      return true;
    for (Enumeration el = e.parent().children().elements(); 
                      el.hasMoreElements(); ) {
      Object o = el.nextElement();
      if (!(o instanceof Element))
        continue;
      if (o == e)
        return true;
      else
        return false;
    }
    return true;
  }

  public static boolean absoluteLastSibling(Element e) {
    Object o;

    if (e.parent() == null)
      return true;
    Vector v = e.parent().children();
    int i = v.size() -1;
    while (i > 0) {
      o = v.elementAt(i);
      if (!(o instanceof Element)) {
        i--;
        continue;
      }
      if (o == e)
        return true;
      else
        return false;
    }
    return true;    
  }
  
  public static Element ancestor(String a, Element e) {
    if (e == null)
      return null;
        
    else 
      return getNearestAncestor(a, e);
  }

  /**
   * Without such an ancestor, childNumber receives null and the result is 0.
   */
  public static int ancestorChildNumber(String grouping, Element element) {
    
    return childNumber(getNearestAncestor(grouping, element));
  }

  public static String attributeString(String attr_name, Element e) {
    if ((e == null) ||  
        (e.attribute(attr_name) == null)) 
      return("");
    if (e.attribute(attr_name) == null)
      return("");
    else
      return(e.attribute(attr_name).value());
  }

  public static int childNumber(Element element) {
    return countSiblings(element, true) + 1;
  }
  
  /**
   * Counts siblings of e's type before it (backward) or after it; -1 for null and 0 for a root, so
   * childNumber gives 0 and 1 in those cases. Example: among children p, note, p, p, the element
   * at index 2 has one p before and one after, so childNumber and reverseChildNumber both give 2.
   */
  protected static int countSiblings(Element e, boolean backward) {
    Object sibling;
    int i, e_position, start, end, nos = 0;

    if (e == null)
      return -1;
    Element parent = e.parent();
    if (parent == null)
      return 0;
    Vector v = parent.children();
    e_position = v.indexOf(e);
    if (backward) {
      start = 0;
      end = e_position;
    } else {
      start = e_position + 1;
      end = v.size();
    }
    for (i = start; i < end; i++) {
      sibling = v.elementAt(i);
      if ((sibling instanceof Element) &&
          ((Element)sibling).type().equals(e.type()))
        nos++;
    }
    return nos;
  }

  public static String firstChildGi(Element e) {
    if (e == null)
      return "";
    for (Enumeration el = e.children().elements(); el.hasMoreElements(); ) {
      Object o = el.nextElement();
      if (o instanceof Element)
        return ((Element)o).type();     
    }
    return "";
  }

  public static boolean firstSibling(Element e) {
    return (XMLTools.childNumber(e) == 1);
  }

  /**
   * 'a'/'A' give letters, 'i'/'I' roman numerals, any other char plain decimal. 1 gives "a", 26
   * gives "z" and 27 gives "aa".
   */
  public static String formatNumber(int number, char format) {
    StringBuffer name = null;
    String r;

    switch (format) {
      case 'a':
      case 'A':
        char base = 'A';
        if (format == 'a')
         base = 'a';
        name = new StringBuffer();
        // Letters count in bijective base 26, decrementing before each digit so there is no zero
        // digit: 28 becomes 27, giving 'b' and leaving 1, then 0 giving 'a', so "ab"; zero or
        // negative numbers give an empty string.
        while (number > 0) {
          --number;
          name.insert(0,(char) (base + (number % 26)));
          number /= 26;
        }
        r = name.toString();
        break;
      case 'i':
        r = romanize(number);
        break;
      case 'I':
        r = romanize(number).toUpperCase();
        break;
      default:
        r = String.valueOf(number);
        break;
    }
    return r;
  }

  public static Element getChild(String childName, Element element) {
    Object o;
    
    if ((element == null) || (childName == null))
      return null;
    for (Enumeration e = element.children().elements(); 
                     e.hasMoreElements(); ) {
      o = e.nextElement();
      if (!(o instanceof Element))
        continue;
      if (((Element)o).type().equals(childName))
        return (Element)o;
    }
    return null;
  }

  /**
   * Starts at e's parent, so e itself is never returned; returns null when no ancestor has the
   * type, and e must not be null.
   */
  public static Element getNearestAncestor(String ancestorName, Element e) {
    while ((e.parent() != null) &&
           !(e.parent().type().equals(ancestorName)))
      e = e.parent();
    return e.parent();
  }

  static public String gi(Element e) {
    if (e == null) return ("");
    return (e.type());
  }

  public static boolean hasAncestor(String ancestorName, Element current_element) {
    return (getNearestAncestor(ancestorName, current_element) != null);
  }
  
  public static boolean hasChild(String typeCheck, Element element) {
    Object o;
    
    for (Enumeration e = element.children().elements(); 
                     e.hasMoreElements(); ) {
      o = e.nextElement();
      if (!(o instanceof Element))
        continue;
      if (((Element)o).type().equals(typeCheck))
        return true;
    }
    return false;
  }

  /**
   * Breadth-first search one tree level at a time; the two vectors swap roles after each level so
   * the emptied one collects the next level's children.
   */
  public static boolean hasDecendant(String typeCheck, Element element) {
    Vector v_parent, v_children;
    
    v_parent = new Vector(element.children());
    v_children = new Vector();
    while (v_parent.size() > 0) {
      for (Enumeration el = v_parent.elements(); el.hasMoreElements(); ) {
        Object o = el.nextElement();
        if (!(o instanceof Element))
          continue;
        Element e = (Element)o;
        if (e.type().equals(typeCheck))
          return true;
        if (e.children().size() > 0)
          v_children.addAll(e.children());
      }
      v_parent.removeAllElements();
      Vector v = v_parent;
      v_parent = v_children;
      v_children = v;   // recycle the other vector...
    }
    return false;
  }

  /**
   * element must have a parent.
   */
  public static boolean hasParent(String parent, Element element) {
    return (element.parent().type().equals(parent));
  }

  public static boolean haveAncestor(String grouping, Element e) {
    return hasAncestor(grouping, e);
  }

  // Returns the child numbers of the ancestors named "name", starting with
  // the nearest one.
  public static int[] hierarchicalNumberRecursive(String name, Element e) {
    // Example: for e inside list, item, list (innermost first) with name "list", the result holds
    // the inner list's childNumber, then the outer list's.
    Vector v = new Vector();
    Object o;
    Element parent = e.parent();   // start with the parent element
    
    for (; parent != null; ) {
      while ((parent != null) && !(parent.type().equals(name)))
        parent = parent.parent();
      if (parent == null)
        break;
      v.addElement(new Integer(XMLTools.childNumber(parent)));
      parent = parent.parent();
    }
    int[] numbers = new int[v.size()];
    int i = 0;
    for (Enumeration el = v.elements(); el.hasMoreElements(); ) {
      o = el.nextElement();
      numbers[i++] = ((Integer)o).intValue();
    }
    return numbers;
  }

  /**
   * numbers[i] receives the childNumber of the nearest ancestor of type names[i], working from the
   * last name to the first; each search restarts at e's parent, and the first name without such an
   * ancestor ends the loop, leaving that entry and all earlier ones 0.
   */
  public static int[] hierarchicalNumber(String[] names, Element e) {
    int i;
    
    if (e == null)
      return(new int[0]);
    // Each iteration will have a new parent from which to start.
    int[] numbers = new int[names.length];
    Element current_element = e.parent();
    // Now let's start at the top...
    for (i = names.length -1; i >= 0 ; ) {
      while ((current_element != null) &&
              !current_element.type().equals(names[i]))
        current_element = current_element.parent();
      if (current_element == null)
        break;
      numbers[i] = XMLTools.childNumber(current_element);
      current_element = e.parent();
      i--;
    }
    return numbers;
  }

  /**
   * null for a null element, but "" when the id attribute is absent.
   */
  static public String id(Element e) {
    Attribute a;
    if (e == null) return (null);
    a = e.attribute("id");
    if (a != null)
      return (a.value());
    else
      return ("");
  }
  
  /**
   * Returns the attribute from e or its nearest ancestor carrying it, or "" when none does.
   */
  public static String inheritedAttributeString(String attr_name, Element e) {
    while ((e != null) &&
           (e.attribute(attr_name) == null))
      e = e.parent();
    if (e == null)
      return("");
    return(e.attribute(attr_name).value());
  }

  /**
   * The start-indent given on e or its nearest ancestor, 0pt where none is given.
   */
  public static Unit inheritedStartIndent(Element e) {
    return new Unit(inheritedAttributeString("start-indent", e));
  }

  /**
   * Like inheritedAttributeString, but only elements of type tree_path are considered.
   */
  public static String inheritedElementAttributeString(String attr_name, 
            String tree_path, Element e) {
    while ((e != null) &&
           ((e.attribute(attr_name) == null) ||
            !e.type().equals(tree_path)))
      e = e.parent();
    if (e == null)
      return("");
    return(e.attribute(attr_name).value());
  }

  public static boolean lastSibling(Element e) { 
    return (XMLTools.reverseChildNumber(e) == 1);
  }
  
  public static Element parent(Element e) {
    return (e.parent());
  }

  public static int reverseChildNumber(Element e) {
    return countSiblings(e, false) + 1;
  }

  /**
   * Greedy: 1994 yields m, cm, xc, iv, giving "mcmxciv"; numbers below 1 give "".
   */
  protected static String romanize(int number) {
    StringBuffer ret = new StringBuffer();
       
    for (int i = 0; i < numbers.length; i++) {
      while (number >= numbers[i]) {
        ret.append(numerals[i]);
        number -= numbers[i];
      }
    }
    return ret.toString();
  }
}
