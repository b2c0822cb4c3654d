package ser.nexus;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import textuality.lark.Attribute;
import textuality.lark.Element;

/**
 * An Attlist object is a collection of attribute specifications, kept
 * per element. Specifications with a "value" are compared against the
 * source element's attribute (values beginning with an equal sign ('=')
 * are evaluated as script expressions first); specifications with a
 * "has-value" only test whether the attribute is present ("yes") or
 * absent ("no"). The two kinds are kept in separate hashtables.
 */

public class Attlist {

    Hashtable valued_attributes = new Hashtable();
    Hashtable has_attributes = new Hashtable();
    Backend backend;

    public Attlist(Backend backend) {
        this.backend = backend;
    }

    /**
     * Return true if the attributes of this attlist exist in the
     * source element.
     */
    public boolean match(Element element, Element source) {
	Vector v;
	Enumeration e;
	Attribute att;

	// Every valued specification must hold; the first absent attribute or unequal value fails the
	// whole match, so order does not change the result.
	if((v = (Vector) valued_attributes.get(element)) != null) {
	    e = v.elements();
	    while(e.hasMoreElements()) {
		String value;
		att = (Attribute) e.nextElement();
                Attribute other = source.attribute(att.name());
                if (other == null)
                    return false;

                value = att.value();
		if(value.startsWith("=")) {
                    Object result = backend.getScript().eval(value.substring(1), source);
                    value = (result == null) ? "" : result.toString();
		}

		// The comparison is exact and case-sensitive, and it runs after any script evaluation, so
		// an expression has to yield the literal text of the source attribute.
		if(!value.equals(other.value()))
		    return false;
	    }
	}

	if((v = (Vector) has_attributes.get(element)) != null) {
	    e = v.elements();
	    while(e.hasMoreElements()) {
		att = (Attribute) e.nextElement();
		Attribute other = source.attribute(att.name());
                // Only "yes" and "no" constrain the match; any other has-value string always
                // passes.
                if ((att.value().equals("yes") && other == null)
                    ||
                    (att.value().equals("no") && other != null))
                    return false;
	    }
	}

	return true;
    }
    			  
    /**
     * Process and store an attribute declaration. It is appended to the
     * list kept for the given element.
     */
    public void putAttribute(Element element, Element e) {
	Hashtable h;
        String which;
	
        // Presence of "value" decides the kind, so a declaration carrying both "value" and
        // "has-value" is stored only as a valued one.
        if(e.attribute("value") != null) {
	    h = valued_attributes;
            which = "value";
	}
        else {
	    h = has_attributes;
            which = "has-value";
	}

	Vector v;
        
	// Both a "name" attribute and the chosen attribute are required; if either is missing, value()
	// is called on null.
	Attribute att = new Attribute(e.attribute("name").value(),
				      e.attribute(which).value());

	// Lists are created lazily per element and never replaced, so repeated declarations for one
	// element accumulate in order, duplicates included.
	v = (Vector) h.get(element);
	if(v == null) {
	    v = new Vector();
	    h.put(element, v);
	}
	v.addElement(att);
    }
}
