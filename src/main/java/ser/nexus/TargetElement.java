/*
 * Matches elements of a parsed document tree against one rule pattern: an optional chain of
 * ancestor patterns, one target pattern and a chain of child patterns, each optionally qualified
 * by attribute tests held in Attlist objects. The pattern must be built in document order, with
 * addAncestor calls, then setTargetElement, then addChild calls, because addAttribute attaches
 * each test to whichever part was added last. matches checks the candidate, climbs its parents
 * against the ancestor chain, then searches its descendants for the child chain.
 */
package ser.nexus;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import textuality.lark.Attribute;
import textuality.lark.Element;

public class TargetElement {
  private BiVector ancestors;
  private Attlist ancestor_attributes;
  private Attlist attributes;
  private Backend backend;
  private Attlist children_attributes;
  private Vector children;
  private Element target_element = null;
  
  public TargetElement(Backend backend) { this.backend = backend; }
  
  public void addAncestor(Element element) { 
    if (ancestors == null)
      ancestors = new BiVector();
    ancestors.addElement(element);
  }
  
  /**
   * Before setTargetElement the test goes to the last ancestor, afterwards to the last child or,
   * with no children yet, to the target; a test arriving before any ancestor or target is dropped.
   */
  public void addAttribute(Element element) {
    Object parent;
    // The attribute could be a child attribute if there are existing children
    // OR it could be an ancestor attribute.
    if (target_element == null) {
      if (ancestors != null) {
        parent = ancestors.elementAt(ancestors.size() -1);
        if (ancestor_attributes == null)
          ancestor_attributes = new Attlist(backend);
        ancestor_attributes.putAttribute((Element)parent, element);
      }
    } else {
      if (children != null) {
        parent = children.elementAt(children.size() -1);
        if (children_attributes == null)
          children_attributes = new Attlist(backend);
        children_attributes.putAttribute((Element)parent, element);
      } else {
        if (attributes == null) 
          attributes = new Attlist(backend);
        attributes.putAttribute(target_element, element);
      }
    }
  }

  public void addChild(Element element) {
    if (children == null)
      children = new Vector();
    children.addElement(element);
  }

  public Element getTargetElement() {
    return target_element;
  }

  public boolean hasTargetElement() {
    return (target_element != null);
  }
  
  private void indent(int j, PrintWriter out) {
    for (int i = 0; i < j; i++)
      out.print("  ");
   }
  
  /**
   * Reached once the child index has run past the last pattern; when i equals the pattern count it
   * re-applies the last child pattern's attribute tests to e, otherwise, or when there are no
   * child attribute tests, it accepts.
   */
  private boolean lastElementCheck(Element e, int i) {
    // If there's no match, assume there was an 'ANY' and we found the last
    // element.
    if (!((i - 1) < children.size()))
      return true;
    if (children_attributes != null) {
      if (children_attributes.match((Element)children.elementAt(i - 1), e))
        return true;
      else
        return false;
    } 
    return true;
  }
  
  /**
   * Tests run in order and the first failure returns false: the target's type and attribute tests,
   * its position and only qualifiers, the ancestor chain, then the child chain.
   */
  public boolean matches(Element target) { 
    Attribute attr;
    boolean last_was_any;
    Element current_e, ancestor_pattern;
    String target_type_check;
    boolean match = false;

    // A rule without a target matches nothing; the printed counts help locate the malformed rule.
    if (target_element == null) {
      System.err.println("This rule does not have a target element!!");
      if (ancestors != null)
        System.err.print("It does have " + ancestors.size() + " ancestors. ");
      if (children != null)
        System.err.print("It has " + children.size() + " children.");
      System.err.println("");
      return false;        
    }
    
    attr = target_element.attribute("type");
    target_type_check = (attr == null) ? null : attr.value();
    if ((target_type_check != null) && 
        (!target.type().equals(target_type_check)))
      return false;
    if ((attributes != null) && 
        (!attributes.match(target_element, target)))
      return false;
    if (!positionQualifier(target_element, target) ||
        !onlyQualifier(target_element, target))
      return false;
    current_e = target;

    // Match any ancestor clauses.
    if (ancestors != null) {
      last_was_any = false;
      // Reading in reverse compares the last-added ancestor with the candidate's parent, and
      // current_e climbs as each pattern is met.
      for (Enumeration e = ancestors.reverseElements(); e.hasMoreElements(); ) {
        ancestor_pattern = (Element)e.nextElement();
        // An 'any' pattern consumes no element; it only lets the next pattern skip intermediate
        // ancestors.
        if (ancestor_pattern.type().equals("any")) {
          last_was_any = true;
          continue;
        }
        Attribute ancestor_attr = ancestor_pattern.attribute("type");
        target_type_check = (ancestor_attr == null) ? null : ancestor_attr.value();
        // After 'any' the search jumps to the nearest ancestor of the required type, climbing past
        // any that fail the attribute tests. Example: with ancestors added as chapter, any,
        // section, and a candidate inside section inside div inside chapter, the parent step meets
        // section, then chapter is found two levels higher past the div.
        if (last_was_any) {
          last_was_any = false;
          current_e = XMLTools.getNearestAncestor(
                  target_type_check, current_e);
          while ((current_e != null) && (ancestor_attributes != null) &&
                  !ancestor_attributes.match(ancestor_pattern, current_e))
            current_e = XMLTools.getNearestAncestor(
                     target_type_check, current_e);
        } else
          current_e = current_e.parent();
        if (current_e == null)
          return false;
        if ((target_type_check != null) &&
            (!current_e.type().equals(target_type_check)))
          return false;
        if (!positionQualifier(ancestor_pattern, current_e) ||
            !onlyQualifier(ancestor_pattern, current_e))
          return false;
        if (ancestor_attributes != null)
            if (!ancestor_attributes.match(ancestor_pattern, current_e))
            return false;
      }
    }
    
    // Match any children clauses.
    if (children != null) {
      match = processChildren(target, 0);
    } else
      match = true;   
    return match;
  }

  /**
   * of-type requires both the first-of-type and last-of-type tests to hold, of-any both the
   * first-of-any and last-of-any tests.
   */
  private boolean onlyQualifier(Element check_element, Element tested_element) {
    Attribute only = check_element.attribute("only");
    if (only == null)
      return true;
    if (only.value().equals("of-type")) 
      return (XMLTools.firstSibling(tested_element) &&
              XMLTools.lastSibling(tested_element));
    else if (only.value().equals("of-any"))
      return (XMLTools.absoluteFirstSibling(tested_element) &&
              XMLTools.absoluteLastSibling(tested_element));
    // Unknown values do not restrict the match.
    return true;
  }
 
  /**
   * The of-type forms count only siblings with the same element type; the of-any forms consider
   * every Element sibling.
   */
  private boolean positionQualifier(Element check_element, Element tested_element) {
    Attribute position = check_element.attribute("position");
    if (position == null)
      return true;
    if (position.value().equals("first-of-type"))
      return (XMLTools.firstSibling(tested_element));
    else if (position.value().equals("last-of-type"))
      return (XMLTools.lastSibling(tested_element));
    else if (position.value().equals("first-of-any"))
      return (XMLTools.absoluteFirstSibling(tested_element));
    else if (position.value().equals("last-of-any"))
      return (XMLTools.absoluteLastSibling(tested_element));
    // Unknown values do not restrict the match.
    return true;
  }
  
  // Returns true if the list of children in the rule, found a matching
  // set of children in the target.
  private boolean processChild(Element xml_element, int i) {
    // An 'element' pattern must match type and attribute tests, and pattern i+1 is then sought
    // among this element's children, so consecutive child patterns describe a downward path. An
    // 'any' pattern is first skipped at this element, otherwise it stays at index i one level
    // lower, so it spans any depth; child patterns any, em thus find an em at any depth.
    Element rule_element_child;
    
    // A child of type "any" is a wildcard.
    if (!(i < children.size()))
      return lastElementCheck(xml_element, i);
    rule_element_child = (Element)children.elementAt(i);
    if (rule_element_child.type().equals("element")) {
      if ((rule_element_child.attribute("type") != null) &&
          !rule_element_child.attribute("type").value().equals(xml_element.type()))
        return false;
      if ((children_attributes != null) &&
          !children_attributes.match(rule_element_child, xml_element))
        return false;
      return processChildren(xml_element, i + 1);
    } else if (rule_element_child.type().equals("any")) {
      if (processChild(xml_element, i + 1))
        return true;
      else
        return processChildren(xml_element, i);
    } else {
      // Malformed XML
      return false;
    }
  }

  /**
   * Succeeds if pattern i matches at any Element child; the |= evaluates every child instead of
   * stopping at the first success.
   */
  private boolean processChildren(Element xml_parent, int i) {
    boolean match = false;
    
    if (!(i < children.size()))
      return lastElementCheck(xml_parent, i);
    for (Enumeration e = xml_parent.children().elements(); 
               e.hasMoreElements(); ) {
      Object o = e.nextElement();
      if (!(o instanceof Element))
        continue;
      match |= processChild((Element)o, i);
    }
    return match;
  }
  
  public void setTargetElement(Element element) {
    target_element = element;
  }

  /**
   * Each ancestor prints one level deeper than the one before, then the target, then the child
   * patterns, two spaces per level; with no target set a blank line is printed in its place.
   */
  public void showTree(PrintWriter out) {
    Attribute attr;
    int indent_level = 0;
    
    if (ancestors != null) {
      for (Enumeration e = ancestors.elements(); e.hasMoreElements(); ) {
        indent(indent_level, out);
        Element ancestor = (Element)e.nextElement();
        out.print(ancestor.type());
        attr = ancestor.attribute("type");
        if (attr != null)
          out.print(" (" + attr.value() + ")");
        out.println("");
        indent_level++;
      }
    }

    indent(indent_level++, out);
    if (getTargetElement() != null) {
      out.print(getTargetElement().type());
      attr = target_element.attribute("type");
      if (attr != null)
        out.print(" (" + attr.value() + ")");
    }
    out.println("");
    // With the post-increment above this places the first child two levels below the target.
    indent_level++;

    if (children != null) {
      for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
        indent(indent_level, out);
        Element child = (Element)e.nextElement();
        out.print(child.type());
        attr = child.attribute("type");
        if (attr != null)
          out.print(" (" + attr.value() + ")");
        if (child.children().size() > 0)
          out.print(" (has children)");
        out.println("");
        indent_level++;
      }
    }
  }

}
