package ser.nexus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import textuality.lark.Attribute;
import textuality.lark.Element;
import textuality.lark.Text;

/**
 * The Binder will bind "actions" to rules. This is the lowest-level of
 * processing that the back-ends depend on.
 */

public class Binder {

    private boolean preserve = false;

    protected static final byte CHILDREN = 0;
    protected static final byte DESCENDANTS = 1;

    /**
     * This is the type signature for all back-end processing methods.
     */
    public static Class [] ARGUMENTS = new Class[2];

    static {
	ARGUMENTS[0] = new Element().getClass();
	ARGUMENTS[1] = ARGUMENTS[0];
    }
    
    /**
     * Process an action. Actions can include the following elements:
     * <OL>
     * <LI><B>APPLY</B></LI>
     * <LI><B>CHILDREN</B></LI>
     * <LI><B>EVAL</B></LI>
     * <LI><B>SELECT-ELEMENTS</B></LI>
     * <LI>Any valid XSL FOSI element.</LI></OL>
     */
    public static void processAction(Object o, Element source,
                                     Backend backend) {
        processAction(o, source, null, backend);
    }

    public static void processAction(Object o, Element source, Rule rule,
                                     Backend backend) {
        if(o instanceof Text) {
            // By itself, a String in an action just gets printed:
            backend.text((Text) o);
        }
        else if(o instanceof Element) {
            Element a = (Element) o;
            String type = a.type();

	    // Each element action pushes one style scope and one mode here and pops them both at the
	    // end. This keeps the stacks balanced through nested actions, but an exception thrown in
	    // between skips the pops.
	    backend.getStyles().pushScope(source, backend);
	    Attribute mode = a.attribute("mode");
	    backend.getOutput().flush();
	    if(mode != null)
		backend.getModes().push(mode.value());
	    else
		backend.getModes().push("inherit");

            if(type.equals("children")) {
                selectAndProcess(source, CHILDREN, rule, backend);
            }
	    else if(type.equals("apply")) {
                if(o instanceof Element) { 
                    backend.getStyles().processCharacteristics(a, source,
                                                               backend); }
            }
            else if(type.equals("eval")) {
                StringBuffer s = new StringBuffer();
                Enumeration e = a.children().elements();
                Object o2;

                // Run through all the children in the action element
                // and dump their values into a script. Nested
                // elements are ignored.
                while(e.hasMoreElements()) {
                    if((o2 = e.nextElement()) instanceof Text) {
                        s.append(o2.toString());
                    }
                }

                backend.getOutput().print(backend.getScript().
					  eval(s.toString(), source));
		backend.getOutput().flush();
            }
            else if(type.equals("select-elements")) {
		backend.getScript().setThis(source);
                Rule r = new Rule(backend);

		try {
		    // A rule that fails to parse is only reported. Processing continues with the partly
		    // parsed rule, which can then match more or less than intended.
		    r.parseRule(a, backend.getModes().get());
		} catch(ConformityException ce) {
		    System.err.println("Poorly structured Rule found!");
		    ce.printStackTrace(System.err);
		    System.err.println("Continuing");
		}
                Attribute att_from = a.attribute("from");
                
                if(att_from == null) {
                    Attribute att_anc = a.attribute("ancestor");
                    
                    if(att_anc == null)
                        selectAndProcess(source, CHILDREN, r, backend);
                    else
                        selectAndProcess(source, att_anc.value(), r, backend);

                    // The script's "this" is reset only on this branch; the "from" branch leaves
                    // it pointing at source.
                    backend.getScript().setThis(null);
                }
                else {
                    String from_value = att_from.value();
                    
                    // Parse for a script reference.
                    if(from_value.charAt(0) == '=') {
                        Object e =
			    backend.getScript().eval(from_value.
						     substring(1), source);

                        // The script result has to be an Element; anything else fails the cast.
                        if(e != null)
                            selectAndProcess((Element) e, CHILDREN, r,
                                             backend);
                    }

                    else if(from_value.equals("children"))
                        selectAndProcess(source, CHILDREN, r, backend);
                    else     // from_value.equals("descendants")
                        selectAndProcess(source, DESCENDANTS, r, backend);		}
            }
            else {
		backend.getStyles().processCharacteristics(a, source,
                                                           backend);
		// Remove any dashes that cause reflection to fail:
		String real_type = type.replace('-', '_');
		Object args[] = new Object[2];

		args[0] = a;
		args[1] = source;

		try {

		    Method m = backend.getClass().getMethod(real_type,
							    ARGUMENTS);

		    m.invoke(backend, args);
		}
		catch(IllegalAccessException iae) {
		    iae.printStackTrace();
		    System.err.println("Continuing...");
		} 
                // The reflection failed to find a matching method,
                // meaning it's an FO element and we should treat it
                // as such.
		catch(NoSuchMethodException nsme) {
		    // Unknown action types are echoed as markup. Attribute values starting with "=" are
		    // evaluated, other values are printed unescaped, and then the children are processed
		    // recursively.
		    backend.getOutput().print("<" + a.type());
		    Attribute atts [] = a.allAttributes();

		    for(int i = 0; i < atts.length; ++i) {
			String value = atts[i].value();

			if(atts[i].value().startsWith("=")) {
			    Object result = backend.getScript().
				eval(value.substring(1), source);
			    value = (result == null) ? "" : result.toString();
			}
			backend.getOutput().print(" " + atts[i].name() +
						  "=\"" + value + "\"");
		    }
		    
		    backend.getOutput().println(">");

		    Enumeration e = a.children().elements();
		    while(e.hasMoreElements()) {
			Binder.processAction(e.nextElement(), source,
					     rule, backend);
		    }

		    backend.getOutput().println("</" + a.type() + ">");
		}
		// The back-end method itself threw; report its exception.
		catch(InvocationTargetException ite) {
		    ite.getTargetException().printStackTrace();
		}
	    }
	    backend.getModes().pop();
	    backend.getStyles().popScope();
        }
    }

    /**
     * Process the children of this element.
     */
    public static void processXMLElement(Object o, Backend backend) {
        processXMLElement(o, null, backend);
    }

    protected static void processXMLElement(Object o, Rule source_rule,
                                            Backend backend) {
        Element e;
        Rule best;
        Rule r;
        Vector rules = backend.getRules();
        Vector styles = backend.getStyleRules();

        if(o instanceof Text)
            backend.text((Text) o);
        else if(o instanceof Element) {
            e = (Element) o;

            // Script-less characteristics first:
            Enumeration style_rules = styles.elements();

            while(style_rules.hasMoreElements()) {
                r = (Rule) style_rules.nextElement();

                if(r.matches(e, backend.getModes().get())) {
                    Enumeration actions = r.actions();

                    while(actions.hasMoreElements()) {
                        Object action = actions.nextElement();
                        
                        if(action instanceof Element &&
			   ((Element) action).type().equals("apply")
                            ) {
                            backend.getStyles().apply((Element) action);
                        }
                        else if(action instanceof Element) {
                            System.err.println("Only APPLY elements are " +
                                               "allowed in STYLE-RULEs.");
                            System.err.println("I found \"" +
					       ((Element) action).type()+
					       "\"");
                        }
                        else
                            System.err.println("I found plain text");
                    }
		}
            }

            best = null;

            Enumeration e3 = rules.elements();
            
            while(e3.hasMoreElements()) {
                r = (Rule) e3.nextElement();

                // Root rules are never chosen by element matching.
                if(r.isRoot())
                    continue;
                
                if(r.matches(e, backend.getModes().get())) {
                    // If there is no counterexample, pick it:
                    if(best == null)
                        best = r;
                    else {
                        // Otherwise, let the comparison decide:
                        switch(best.compareTo(r)) {
			// compareTo returning LESS means the newer rule wins, EQUAL is treated as an
			// unresolvable conflict that aborts, and any other value keeps the current best.
			case Rule.LESS : {
                            best = r;
                            break;
			}
			case Rule.EQUAL : {
                            throw new RuntimeException("I found a conflict " +
                                                       "error for XML " +
                                                       "element: " + e +
                                                       " between rule " +
                                                       best + " and " +
                                                       r);
			}
			default : {
                            break;
			}
			}
                    }  
                }
            }
            
            if(best != null) {
                Enumeration e5 = best.actions();

                while(e5.hasMoreElements())
                    processAction(e5.nextElement(), e, source_rule, backend);
            }
            else {
                // There was apparently no rule for the current
                // (source) element. If the back-end is in the default
                // mode, process all the children with no further
                // query. This is a "reasonable" default action to
                // handle default matches.
                if(backend.getModes().isDefault())
                    selectAndProcess(e, CHILDREN, source_rule, backend);
            }
        }
    }

    /**
     * Given a few different select methods, do the appropriate one and
     * return all the children or descendants that match the given
     * "select" rule.
     */
    protected static Vector select(Element e, byte scope,
				   Rule select_rule, Backend backend) {
	Enumeration e2;
	Object o;
	boolean is_element;
	Vector v = new Vector();

	e2 = e.children().elements();
	while(e2.hasMoreElements()) {
	    o = e2.nextElement();
	    is_element = (o instanceof Element);
	    
	    // With no rule, every node is accepted, text included. With a rule, only elements that
	    // match are accepted.
	    if(select_rule == null ||
	       select_rule != null && is_element &&
	       select_rule.matches((Element) o,
				   backend.getModes().get())) {
		v.addElement(o);
	    }

	    // Descent happens whether or not the node itself matched, so matching descendants are
	    // found even under parents that do not match.
	    if(is_element && scope == DESCENDANTS)
		v.addAll(select((Element) o, DESCENDANTS, select_rule, backend));
	}

	return v;
    }

    protected static Vector select(Element e, String ancestor,
				   Rule select_rule, Backend backend) {
	Element anc = XMLTools.getNearestAncestor(ancestor, e);

	if(anc != null) {
	    return select(anc, CHILDREN, select_rule, backend);
	}

	// Callers must be ready for null when no such ancestor exists, which is different from an
	// empty Vector.
	return null;
    }

    /**
     * Select all the children or descendants, depending on the byte
     * value given, that match the select_rule, then process each of
     * them.
     */
    protected static void selectAndProcess(Element e, byte scope,
					   Rule select_rule,
                                           Backend backend) {
        Enumeration e2;
        Object o;
        boolean is_element;

        e2 = e.children().elements();
        while(e2.hasMoreElements()) {
            o = e2.nextElement();
            is_element = (o instanceof Element);

	    if(select_rule == null ||
	       select_rule != null && is_element &&
	       select_rule.matches((Element) o, backend.getModes().get())) {
                // The selecting rule is not passed on; each selected node starts rule matching
                // again with no source rule.
                processXMLElement(o, null, backend);
            }
            
            if(is_element && scope == DESCENDANTS)
                selectAndProcess((Element) o, DESCENDANTS,select_rule,backend);
        }
    }

    protected static void selectAndProcess(Element e, String ancestor,
					   Rule select_rule,
                                           Backend backend) {
        Element anc = XMLTools.getNearestAncestor(ancestor, e);

        // If it can't be found, then that's a configuration error:
        if(anc != null) {
            selectAndProcess(anc, CHILDREN, select_rule, backend);
        }
    }
}
