/*
 * Holds one stylesheet rule built from a rule element. parseRule reads the importance, priority
 * and mode attributes, then sorts each child into a match pattern (a TargetElement filled by
 * parsePattern) or an action. While patterns are parsed, counts in priorities are updated, and
 * compareTo ranks rules from those counts. matches(el, s) checks the mode first, then tests the
 * element against the patterns.
 */
package ser.nexus;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import textuality.lark.Element;
import textuality.lark.Text;

/**
  A class representing a rule in a stylesheet
*/

public class Rule {

    private Vector matches;	// A vector of TargetElements
    private Vector actions;	// The set of actions/nodes
    /**
     * Index 0 is importance, 3 counts typed targets, 4 counts untyped or wildcard targets, 5 is
     * priority, 6 counts "only", 7 counts "position" and 8 counts attribute tests. This class
     * never writes indices 1 and 2.
     */
    int[] priorities;
    private String mode;

    public static final int LESS = 0;
    public static final int GREATER = 1;
    public static final int EQUAL = 2;

    private boolean am_i_root = false;
    private Backend backend;

   public Rule (Backend backend) {
      matches = new Vector();
      actions = new Vector();
      priorities = new int[9];
      this.backend = backend;
   }

   public Enumeration actions () {
	return(actions.elements());
   }

   /**
    * Returns one of LESS, GREATER or EQUAL rather than a signed int. For two unmoded rules that
    * are equal up to index 2, a rule with priorities[3] = 1 beats one with priorities[3] = 0 and
    * returns GREATER.
    */
   public int compareTo (Rule r) {

//
// We always sort by mode - nested to top
//

      if ( r.hasMode() && !hasMode() ) { return(LESS); }
      if ( hasMode() && !r.hasMode() ) { return(GREATER); }

//
// We always sort by xml-nesting - the deeper
// the nesting, the higher priority
//
//

      for (int i = 0; i < 4; i++) {
	 if ( priorities[i] > r.priorities[i] ) return(GREATER);
	 if ( r.priorities[i] > priorities[i] ) return(LESS);
      }

//
// We could check for xml-type nesting here
// when we sort....but for now ignore it
// and look for a specified type when matching
// (the default is GLOBAL)
//

      if (priorities[4] < r.priorities[4]) return(GREATER);
      if (priorities[4] > r.priorities[4]) return(LESS);

      for (int i = 5; i < 9; i++) {
	 if ( priorities[i] > r.priorities[i] ) return(GREATER);
	 if ( r.priorities[i] > priorities[i] ) return(LESS);
      }
      return(EQUAL);
   }

   public boolean hasMode () {
      return(mode != null);
   }

//
// s can be null!
// mode can be null!
//

   public boolean isMode (String s) {
      // Reference equality covers the case where both are null. When only mode is null, a rule
      // without a mode matches just the "default" mode.
      if (mode == s) return(true);
      if (mode == null) {
	 if (s.equals("default"))
	    return(true);
	 return(false);
      }
      if (mode.equals(s)) return(true);
      return(false);
   }

   public boolean isRoot () { return(am_i_root); }
   public boolean matches (Element el) {
	// A rule with no patterns matches every element.
	if (matches.size() == 0) return(true);
	Enumeration e = matches.elements();
	while (e.hasMoreElements()) {
	   TargetElement tl = (TargetElement)e.nextElement();
	   if ( tl.matches(el)) return(true);
        }
	return(false);
   }

//
// Checks the mode first, then the patterns
//

   public boolean matches (Element el, String s) {
      return ( isMode(s) ? matches(el) : false );
   }

   /**
    * Returns false only for an element child that is not a pattern part, which the caller then
    * treats as an action. Text and other non-element objects return true.
    */
   private boolean parsePattern (TargetElement te, Object childobj)
	throws ConformityException {

      if (childobj instanceof Element) {

 	Element child = (Element)childobj;

	// A root child marks the whole rule as the root rule.
	if (child.type().equals("root")) {
	   am_i_root = true;
	   te.setTargetElement(child);
	   if (child.children().size() > 0)
		throw new ConformityException(
		"The ROOT rule is not allowed to have children.");
	} else if ( (!child.type().equals("element")) &&
		    (!child.type().equals("any")) ) {
	   if (child.type().equals("target-element")) {
//
// Increment priorities as needed for sorting
//
              if (child.attribute("type") != null)
		priorities[3] = priorities[3]+1;
	      else
		priorities[4] = priorities[4]+1;

              if (child.attribute("only") != null)
		priorities[6] = priorities[6]+1;
              if (child.attribute("position") != null)
		priorities[7] = priorities[7]+1;

	      // A second target-element in the same pattern is a conformity error.
	      if (te.hasTargetElement()) {
		  throw new ConformityException(
		  "Rules may only have one target-element;\n" +
		  "I've found two.\n\tFirst: " +
		  XMLTools.attributeString("type", te.getTargetElement()) + "\n\t" +
		  "Second: " + XMLTools.attributeString("type", child));
              }
              te.setTargetElement(child);
	   } else if (child.type().equals("root")) {
	      if (child.children().size() > 0)
		throw new ConformityException(
		"root rules may not have children:\n\t" +
                    child);
	      te.setTargetElement(child);
	   } else if (child.type().equals("attribute")) {
	      // Each attribute test adds to index 8 and is attached to the pattern.
	      priorities[8] = priorities[8] + 1;
	      te.addAttribute(child);
	   } else 
              return(false);
	} else {
//
// Element OR ANY...repeated targetElements are OK
//
              if (child.type().equals("any")) {
		priorities[4] = priorities[4]+1;	// Wildcards aren't global!!!
	      } else {
//
// Increment priorities as needed for sorting
//
		if (child.attribute("type") != null)
		   priorities[3] = priorities[3]+1;
		else
		   priorities[4] = priorities[4]+1;

		if (child.attribute("only") != null)
		   priorities[6] = priorities[6]+1;

		if (child.attribute("position") != null)
		   priorities[7] = priorities[7]+1;
              }

// Place these elements as children of the most recent targetElement,
// or where we're keeping them until we assign  a targetElement

	      if (te.hasTargetElement()) {
		te.addChild(child);
	      } else {
		te.addAncestor(child);
	      }
           }

	// Nested children are parsed into the same pattern. The recursive call's return value is not
	// used, so a nested element that is not a pattern part is skipped.
	Enumeration e = child.children().elements();
	while (e.hasMoreElements()) {
	   parsePattern(te, e.nextElement());
	}

        return(true);
      }
      return(true);
   }

   public void parseRule(Element rule)
	throws ConformityException {
       parseRule(rule,null);
   }
	
   public void parseRule(Element rule, String prevMode)
       throws ConformityException {

      // A non-numeric importance becomes -1, which ranks below the default of 0.
      if (rule.attribute("importance") != null) {
	 try {
            priorities[0] =
		Integer.valueOf(
		   rule.attribute("importance").value()).intValue();
         } catch (NumberFormatException nfe) {
	    priorities[0] = -1;
         }
      }

      if (rule.attribute("priority") != null) {
	 try {
            priorities[5] =
		Integer.valueOf(
		   rule.attribute("priority").value()).intValue();
         } catch (NumberFormatException nfe) {
	    priorities[5] = -1;
         }
      }

      // A mode of "inherit", or no mode attribute, takes prevMode, which may be null.
      if (rule.attribute("mode") != null) {
	 if (rule.attribute("mode").value().equals("inherit")) {
	    mode = prevMode;
         } else {
	    mode = rule.attribute("mode").value();
         }
      } else {
	 mode = prevMode;
      }
	
      Enumeration e = rule.children().elements();
      while (e.hasMoreElements()) {
	  Object obj = e.nextElement();
          if (obj instanceof Element) {
	     TargetElement te = new TargetElement(backend);
	     if (parsePattern(te,obj))
	         matches.addElement(te);
             else {	// I'm an action!
	         actions.addElement(obj);
             }
	  } else if (obj instanceof Text) {
	     // Text made only of whitespace is dropped. Any other text is kept as an action, in
	     // document order.
	     String value = ((Text)obj).toString();
	     if (value.trim().length() != 0) {
	        actions.addElement(obj);
	     }
          } else {
	     actions.addElement(obj);
          }
      }
   }

   public void showTree(PrintWriter ps) {
      // A rule without a mode prints its mode as "null".
      ps.println("RULE:  I have " + matches.size() + " pattern(s).  My mode is \"" + mode + "\"");
      Enumeration e = matches.elements();
      while (e.hasMoreElements()) {
	 ((TargetElement)e.nextElement()).showTree(ps);
      }
   }
}
