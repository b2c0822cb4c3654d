/*
 * Keeps formatting characteristics as name-to-value tables: fixed defaults for inherited and
 * non-inherited characteristics, plus the values set in the current scope. A caller queues
 * attribute sets with apply, then pushScope saves the current tables on two stacks, opens empty
 * ones and fills them from the queued attributes; popScope restores the saved tables. Each
 * attribute is either expanded from a named style through "use" or stored directly, and a value
 * starting with "=" is first evaluated by the backend's script. Whether a name lands in the
 * inherited or non-inherited table depends on whether it is a non-inherited default.
 */
package ser.nexus;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import textuality.lark.Attribute;
import textuality.lark.Element;

/** The formatting characteristics (FOCH) with their defaults
* and their scoped current values.
*/
public class Characteristics
 {

  // the defaults and current inherited characteristics, and
  // their scoped stack
  private Hashtable default_inherited = new Hashtable();
  /**
   * Replaced in the constructor by the table newNIS builds; its key set is what process uses to
   * decide whether a characteristic is non-inherited. The empty initializer matters because newNIS
   * reads through getDefault before that replacement happens.
   */
  private Hashtable default_non_inherited = new Hashtable();

  /**
   * Saved tables of the enclosing scopes, pushed by pushScope and popped by popScope; the top
   * element is the innermost enclosing scope, and both stacks grow and shrink together.
   */
  private Stack inherited_scopes = new Stack();
  private Stack non_inherited_scopes =
   new Stack() ;

  /**
   * Values set in the innermost scope only; pushScope replaces both with empty tables, so a
   * characteristic not set in this scope reads as absent through getCurrent.
   */
  private Hashtable current_inherited = new Hashtable();
  private Hashtable current_non_inherited = new Hashtable();

  /**
   * Attribute arrays queued by apply, in call order, waiting for the next pushScope; null means
   * nothing is queued, and both pushScope and popScope reset it to null.
   */
  private Vector style_rule = null ;

  int counter = 0 ;

  /**
   * Shared by every instance as the default of "line-dash", a one-element list holding Unit.ZERO;
   * the static block below appears before the inherited_characteristics initializer, so it runs
   * first.
   */
  private static Vector lengths = new Vector() ;
  static {
     try {
       lengths.addElement(Unit.ZERO) ;
     } catch (Exception ex) {}

  }

  /** The inherited formating characteristics, as pairs of
  *   name and default value.
  *   This array is used by the constructor, and by main()
  */
  private final static Object[] inherited_characteristics =
    new Object[] 
    { 
      "align-leader", Boolean.TRUE, 
      "alignment-point-offset", new Integer(50), 
      "allowed-ligatures", new Vector(), 
      "asis-truncate-char", Boolean.FALSE, 
      "asis-wrap-char", Boolean.FALSE, 
      "asis-wrap-indent", Boolean.FALSE, 
      "background-color", Boolean.FALSE, 
      "background-layer", new Integer(-1), 
      "background-tile", Boolean.FALSE, 
      "border-alignment", "center", 
      "border-omit-at-break", Boolean.FALSE, 
      "border-present", Boolean.TRUE, 
      "border-priority", new Integer(0), 
      "bottom-margin", Unit.ZERO, // what is the correct default?
      "box-border-alignment", "outside", 
      "box-corner-radius", new Unit("3pt"), 
      "box-corner-rounded", Boolean.FALSE, 
      "box-open-end", Boolean.FALSE, 
      "box-size-after", new Unit("4pt"), 
      "box-size-before", new Unit("8pt"), 
      "box-type", "border", 
      "cell-after-column-border", Boolean.FALSE, 
      "cell-after-column-margin", Unit.ZERO, 
      "cell-after-row-border", Boolean.FALSE, 
      "cell-after-row-margin", Unit.ZERO, 
      "cell-background", Boolean.FALSE, 
      "cell-before-column-border", Boolean.FALSE, 
      "cell-before-column-margin", Unit.ZERO, 
      "cell-before-row-border", Boolean.FALSE, 
      "cell-before-row-margin", Unit.ZERO, 
      "cell-crossed", Boolean.FALSE, 
      "cell-row-alignment", "start", 
      "char-map", Boolean.FALSE, 
      "color", "lightGray", 
      "country", Boolean.FALSE, 
      "display-alignment", "start", 
      "end-indent", Unit.ZERO, 
      "end-margin", Unit.ZERO, 
      "escapement-space-after", Unit.ZERO, 
      "escapement-space-before", Unit.ZERO, 
      "expand-tabs", new Integer(8), 
      "field-align", "start", 
      "field-width", Unit.ZERO, 
      "filling-direction", "top-to-bottom", 
      "first-line-align", Boolean.FALSE, 
      "first-line-start-indent", Unit.ZERO, 
      "float-out-line-numbers", Boolean.FALSE, 
      "float-out-marginalia", Boolean.FALSE, 
      "float-out-sidelines", Boolean.FALSE, 
      "font-family-name", "iso-serif", 
      "font-name", Boolean.FALSE, 
      "font-posture", "upright", 
      "font-proportionate-width", "medium", // what is the correct default?
      "font-size", new Unit("10pt"), 
      "font-structure", "solid", 
      "font-weight", "medium", 
      "footer-margin", Unit.ZERO, 
      "glyph-alignment-node", "font", 
      "glyph-reorder-method", Boolean.FALSE, 
      "glyph-subst-method", Boolean.FALSE, 
      "glyph-subst-table", Boolean.FALSE, 
      "hanging-punct", Boolean.FALSE, 
      "header-margin", Unit.ZERO, 
      "hyphenate", Boolean.FALSE,
      "hyphenation-char", new Character('-'), 
      "hyphentation-exceptions", new Vector(), 
      "hyphenation-keep", Boolean.FALSE, 
      "hyphenation-ladder-count", Boolean.FALSE, 
      "hyphenation-method", Boolean.FALSE, 
      "hyphenation-push-char-count", new Integer(2), 
      "hyphenation-remain-char-count", new Integer(2), 
      "ignore-record-end", Boolean.FALSE, 
      "implicit-bidi-method", Boolean.FALSE, 
      "inhibit-line-breaks", Boolean.FALSE, 
      "inline-space-space", " ", 
      "input-whitespace-treatment", "preserve", 
      "justify-glyph-space-max-add", Unit.ZERO, 
      "justify-glyph-space-max-remove", Unit.ZERO, 
      "kern-mode", "normal", 
      "kern", Boolean.FALSE, 
      "language", Boolean.FALSE, 
      "last-line-end-indent", Unit.ZERO, 
      "last-line-justify-limit", new Integer(0), 
      "last-line-quadding", "relative", 
      "layer", new Integer(0), 
      "left-margin", Unit.ZERO, 
      "ligature", Boolean.FALSE, 
      "line-breaking-method", Boolean.FALSE, 
      "line-cap", "butt", 
      "line-composition-method", Boolean.FALSE, 
      "line-dash", lengths, 
      "line-join", "miter", 
      "line-miter-limit", new Integer(10), 
      "line-number-sep", Unit.ZERO, 
      "line-number-side", "start", 
      "line-number", Boolean.FALSE, 
      "line-repeat", new Integer(1), 
      "line-sep", new Unit("1pt"), 
      "line-spacing-priority", new Integer(0), 
      "line-spacing", new Unit("12pt"), 
      "line-thickness", new Unit("1pt"), 
      "lines", "wrap", 
      "marginalia-keep-with-previous", Boolean.FALSE,
      "marginalia-sep", Unit.ZERO, 
      "marginalia-side", "start", 
      "min-leader-repeat", new Integer(1), 
      "min-leading", Boolean.FALSE, 
      "min-post-line-spacing", Boolean.FALSE, 
      "min-pre-line-spacing", Boolean.FALSE, 
      "numbered-lines", Boolean.TRUE, 
      "orphan-count", new Integer(2), 
      "page-height", new Unit("11in"), 
      "page-width", new Unit("8.5in"), 
      "position-point-shift", Unit.ZERO, 
      "principal-mode-simultaneous", Boolean.FALSE, 
      "quadding", "start", 
      "right-margin", Unit.ZERO, 
      "score-spaces", Boolean.TRUE, 
      "sideline-sep", Unit.ZERO, 
      "sideline-side", "start", 
      "span-weak", Boolean.FALSE, 
      "span", new Integer(1), 
      "start-indent", Unit.ZERO, 
      "start-margin", Unit.ZERO, 
      "table-auto-width-method", Boolean.FALSE, 
      "table-border", Boolean.FALSE, 
      "table-corner-radius", new Unit("3pt"), 
      "table-corner-rounded", Boolean.FALSE, 
      "table-part-omit-middle-footer", Boolean.FALSE, 
      "table-part-omit-middle-header", Boolean.FALSE, 
      "top-margin", Unit.ZERO, 
      "truncate-leader", Boolean.FALSE, 
      "widow-count", new Integer(2), 
      "writing-mode", "left-to-right" 
    } ;

  /**
   * Builds the defaults only; the current tables and scope stacks start empty, so getCurrent
   * returns null for every name until a scope is pushed and filled or processCharacteristics runs.
   */
  public Characteristics() {
     // The array alternates name and value, so i steps by two: index 0 is "align-leader" and index
     // 1 its default Boolean.TRUE.
     for (int i = 0 ; i < inherited_characteristics.length ; i += 2) 
       default_inherited.put(inherited_characteristics[i],
             inherited_characteristics[i+1]) ;
     // Must run after the loop above: newNIS asks getDefault for "table-border", which misses the
     // still-empty non-inherited table and finds Boolean.FALSE among the inherited defaults, so
     // the four border entries get that value.
     default_non_inherited = newNIS() ;
  }

  /**
   * stores the attributes of an element as a rule, waiting for
   * {@link #pushScope} to process them
   *
   * @param elem an FOD designated by a name attribute
   *  or an element being processed
   * @see #pushScope
   */
  public void apply(Element elem) {
    // Created lazily so that null can mean "no rules queued" to pushScope.
    if (style_rule == null) {
	style_rule = new Vector() ;
    }
    // Stores the attribute array, not the element; the attributes are read and scripts evaluated
    // only when pushScope processes them.
    style_rule.addElement(elem.allAttributes()) ;
  }

  /** gets an ancestor formating characteristic */
  public Object getAncestor(String str) {

    // Looks up in order the current non-inherited table, the current inherited table, then each
    // saved inherited scope from innermost outward. Saved non-inherited scopes and the defaults
    // are never consulted, so a name set nowhere returns null.
    if (current_non_inherited.containsKey(str)) {
	return current_non_inherited.get(str) ;
    }

    if (current_inherited.containsKey(str)) {
	return current_inherited.get(str) ;
    }

    // Index size()-1 is the top of the Stack, the most recently pushed scope, so the nearest
    // enclosing value wins.
    for(int i = inherited_scopes.size() - 1 ; i >= 0 ; i --) {
	Hashtable htab = (Hashtable) inherited_scopes.elementAt(i) ;
	if (htab.containsKey(str)) return htab.get(str) ;
    }

    return null ;

  }

  /** gets a boolean FOCH */
  public Boolean getBoolean(String str) 
   {
   // Values set from attributes are Strings, so they are converted here; Boolean.valueOf yields
   // TRUE only for "true" in any case, so "yes" gives FALSE. A value of another type, or none in
   // the current scope, gives null.
   Object value = getCurrent(str);
   if(value instanceof Boolean)  
     return (Boolean)value;
   if(value instanceof String)   
     return Boolean.valueOf((String)value);
   return null;
   }

  /** gets a current FOCH */
  public Object getCurrent(String str) 
   {
   // Only the current scope's two tables are read, and a non-inherited entry shadows an inherited
   // one of the same name; defaults are not a fallback, callers needing them use getDefault.
   return current_non_inherited.containsKey(str)?
	  current_non_inherited.get(str):current_inherited.get(str);	
   }

  /**
   * Non-inherited defaults are checked first, then inherited ones; a name in neither gives null.
   */
  public Object getDefault(String str) {
	if (default_non_inherited.containsKey(str)) {
	    return default_non_inherited.get(str) ;
	}  else
	  return  default_inherited.get(str) ;
    }


  /** gets a Unit FOCH */
  public Unit getUnit(String str) {
  	Object unit = getCurrent(str) ;
  	// A Unit stored directly is returned as is; a String such as "10pt" from an attribute is
  	// parsed into a new Unit on each call; anything else, or an absent value, gives null.
  	if (unit instanceof Unit) return (Unit)unit ;
  	if (unit instanceof String) return new Unit((String)unit) ;
	return null ;
   }

  /**
   * Prints an HTML page listing both default tables with each value's class name.
   */
  public static void main(String args[]) {
    System.out.println("<HTML>") ;
    System.out.println("<H1>Inherited characteristics</H1>") ;
    System.out.println("<TABLE BORDER=2>") ;
    System.out.println("<TR><TH>Characteristic</TH><TH>Type</TH><TH>Default</TH></TR>") ;

    // An instance is needed because the non-inherited defaults are built by the instance method
    // newNIS.
    Characteristics fs = new Characteristics() ;
    for (int i = 0 ; i < inherited_characteristics.length ; i += 2) {
	System.out.println("<TR><TD>" + inherited_characteristics[i]
		 + "</TD>"
		 + "<TD>" + inherited_characteristics[i+1].getClass().getName()
		 + "</TD>"
		 + "<TD>" + inherited_characteristics[i+1]
		 + "</TD></TR>") ;
    }

    System.out.println("</TABLE>") ;

    System.out.println("<H1>Non-inherited characteristics</H1>") ;
    System.out.println("<TABLE BORDER=2>") ;
    System.out.println("<TR><TH>Characteristic</TH><TH>Type</TH><TH>Value</TH></TR>") ;

    Hashtable non_inherits = fs.default_non_inherited ;

    // Rows appear in Hashtable enumeration order, which is unspecified, unlike the inherited table
    // above that follows the array order.
    for (Enumeration e = non_inherits.keys() ; e.hasMoreElements() ;) {
	Object key = e.nextElement() ;
	Object value = non_inherits.get(key) ;
	System.out.println("<TR><TD>" +  key + "</TD><TD>" +
                         value.getClass().getName() + "</TD><TD>" +
                         value + "</TD></TR>") ;
    }
    System.out.println("</TABLE></HTML>") ;
  }


  /**
   * builds the table of non-inherited characteristics with their defaults
   */

  private Hashtable newNIS() {
    // Called from the constructor, so any default read here through getDefault must already be
    // among the inherited defaults.
    Hashtable newNI = new Hashtable() ;
    Object tmp = getDefault("table-border") ;
    newNI.put("after-column-border", tmp) ;
    newNI.put("after-row-border", tmp) ;
    newNI.put("before-column-border", tmp) ;
    newNI.put("before-row-border", tmp) ;
    newNI.put("break-after-priority", new Integer(0));
    newNI.put("break-after", Boolean.FALSE) ;
    newNI.put("break-before-priority", new Integer(0));
    newNI.put("break-before", Boolean.FALSE) ;
    newNI.put("center-footer", new Vector()) ;
    newNI.put("center-header", new Vector()) ;
    newNI.put("char", "") ;
    newNI.put("coalesce-id", Boolean.FALSE) ;
    newNI.put("column-number", new Integer(0)) ;
    newNI.put("destination", Boolean.FALSE) ;
    newNI.put("display", Boolean.FALSE) ;
    newNI.put("drop-after-line-break", Boolean.FALSE) ;
    newNI.put("drop-unless-before-line-break", Boolean.FALSE) ;
    newNI.put("ends-row", Boolean.FALSE) ;
    newNI.put("entity-system-id", Boolean.FALSE) ;
    newNI.put("escapement-direction", "left-to-right") ;
    newNI.put("glyph-id", Boolean.FALSE) ;
    newNI.put("input-tab", Boolean.FALSE) ;
    newNI.put("input-whitespace", Boolean.FALSE) ;
    newNI.put("keep-with-next", Boolean.FALSE) ;
    newNI.put("keep-with-previous", Boolean.FALSE) ;
    newNI.put("keep", Boolean.FALSE) ;
    newNI.put("left-footer", new Vector()) ;
    newNI.put("left-header", new Vector()) ;
    newNI.put("length", Unit.ZERO) ;
    newNI.put("math-class", "ordinary") ;
    newNI.put("math-font-posture", Boolean.FALSE) ;
    newNI.put("max-height", Unit.ZERO) ;
    newNI.put("max-width", Unit.ZERO) ;
    newNI.put("may-violate-keep-after", Boolean.FALSE) ;
    newNI.put("may-violate-keep-before", Boolean.FALSE) ;
    newNI.put("multi-modes", new Vector()) ;
    newNI.put("n-columns-spanned", new Integer(1)) ;
    newNI.put("n-rows-spanned", new Integer(1)) ;
    newNI.put("notation-system-id", "") ;
    newNI.put("orientation", "horizontal") ;
    newNI.put("position-point-x", Unit.ZERO) ;
    newNI.put("position-point-y", Unit.ZERO) ;
    newNI.put("position-preference", Boolean.FALSE) ;
    newNI.put("punct", Boolean.FALSE) ;
    newNI.put("record-end", Boolean.FALSE) ;
    newNI.put("right-footer", new Vector()) ;
    newNI.put("right-header", new Vector()) ;
    newNI.put("scale", "max-uniform") ;
    newNI.put("script", Boolean.FALSE) ;
    newNI.put("space-after", Unit.ZERO) ;
    newNI.put("space-before", Unit.ZERO) ;
    newNI.put("space", "") ;
    newNI.put("starts-row", Boolean.FALSE) ;
    newNI.put("stretch-factor", new Integer(1)) ;
    newNI.put("table-width", Boolean.FALSE) ;
    newNI.put("type", "before") ;
    newNI.put("width", Unit.ZERO) ;
    newNI.put("id", "") ;

    return newNI ;
  }

  /** recover the previous scope of formating characteristics */
  public void popScope()  {
    // Restores the tables saved by the matching pushScope, discarding the closing scope's values;
    // without a matching push, Stack.pop throws EmptyStackException.
    current_inherited = (Hashtable)inherited_scopes.pop() ;
    current_non_inherited = (Hashtable)non_inherited_scopes.pop() ;
    // Drops rules queued by apply that no pushScope consumed, so they cannot reach a later scope.
    style_rule = null ;
  }

  // the names of the characteristics are those of FO
  // while the values may be different
  private void process(Attribute attr, Element elem,
                       Backend cont ) {

    // Both names are the attribute name; fo_name drives the inherited test and ser_name is the
    // stored key.
    String ser_name = attr.name();
    String fo_name = attr.name();
    Object value = null ;

    // a value starting with '=' is a script expression
    if (attr.value().startsWith("=")) {
      // The leading "=" is stripped and the rest is evaluated by the backend's script against
      // elem, so "=expr" evaluates "expr".
      String expr = attr.value().substring(1) ;
      value = cont.getScript().eval(expr, elem);
      // Hashtable.put throws NullPointerException on a null value, so a null result is stored as
      // an empty string instead.
      if (value == null) value = "" ;
    } else 
      value = attr.value() ;

    
    // Membership in the non-inherited defaults decides the table: "space-before" goes to
    // current_non_inherited, while "font-size" or any unknown name goes to current_inherited.
    if (default_non_inherited.containsKey(fo_name)) {
      current_non_inherited.put(ser_name, value);
    } else {
      current_inherited.put(ser_name, value);
    }

  }

  // the names of the characteristics are those of FO
  // while the values may be different
  private void processAttributes(Attribute[] all,
                       Element elem,
                       Backend cont )
                        {

   // Attributes are processed in array order and each put overwrites, so a later attribute beats
   // an earlier one of the same name, including values brought in by a "use".
   for (int i = 0 ; i < all.length ; i ++) {
    // "use" names a style held by the backend; its attributes are processed in place of the "use"
    // attribute, except the style's "name" attribute, which identifies the style rather than a
    // characteristic.
    if (all[i].name().equals("use")) {
      Element style =
	  cont.getDefinedStyle(all[i].value());

      Attribute[] attrs = style.allAttributes() ;
      for (int j = 0 ; j < attrs.length ; j ++) {
       if (!attrs[j].name().equals("name"))
          process(attrs[j], elem, cont) ;
      }

    } else
      process(all[i], elem, cont) ;
   }
  }

  // the names of the characteristics are those of FO
  // while the values may be different
  public void processCharacteristics(Element recipe, Element current,
		Backend cont ) {

    // Writes straight into the current scope without pushing a new one and without touching the
    // queued rules; script values are evaluated against current, not recipe.
    processAttributes(recipe.allAttributes(), current, cont);

  }

  // the names of the characteristics are those of FO
  // while the values may be different
  public void pushScope(Element fod, Backend cont ) {
    // The current tables are saved before being replaced so that the queued attributes below land
    // in the new, empty scope and popScope can bring the old values back.
    inherited_scopes.push(current_inherited) ;
    current_inherited = new Hashtable() ;
    non_inherited_scopes.push(current_non_inherited) ;
    current_non_inherited = new Hashtable() ;

    // Opens a new, empty scope and fills it from the rules
    // stored by the {@link #apply} method, if any.

    if (style_rule != null) {

	// Queued rules are processed in the order apply received them, so a later rule overrides an
	// earlier one for the same characteristic; every rule's scripts are evaluated against fod.
	for (Enumeration e = style_rule.elements() ; e.hasMoreElements() ;) {

	    Attribute[] attrs = (Attribute[])
			e.nextElement() ;
            processAttributes(attrs, fod, cont) ;
        }

	// Cleared so the same rules are not applied again at the next pushScope.
	style_rule = null ;
    }
    
  }

}
