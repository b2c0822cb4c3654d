/*
 * Backend is the object that Binder dispatches flow objects to. For each action element that is
 * not children, apply, eval or select-elements, Binder turns dashes in its type into underscores
 * and looks up a public method of that name taking (Element, Element). Each default method here
 * passes the action's children back to Binder.processAction with the same source, so processing
 * recurses until text reaches text(). Rules, style rules, characteristics, script, output writer
 * and the ID table are injected through setters and read back through getters. They must be set
 * before processing, because methods such as text() and getIDElement() use them without null
 * checks.
 */
package ser.nexus;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import textuality.lark.Element;
import textuality.lark.Text;

/**
 * Base class for back-ends. By default every flow object just
 * processes the children of its rule action.
 */

public class Backend {

    /**
     * rules holds the candidate rules that Binder scans for each source element to pick one best
     * match, while style_rules contribute only their APPLY actions.
     */
    protected Vector rules;
    protected Vector style_rules;
    protected Characteristics styles;
    protected Hashtable defined_styles;
    /**
     * IDs maps ID values to elements and is filled only through setIDs.
     */
    protected Hashtable IDs;

    protected PrintWriter out;
    protected Script script;
    protected Modes modes = new Modes();

    /**
     * Stores a DEFINE-STYLE element under its name attribute.
     */
    public void addDefinedStyle(Element e) {
	String name = e.attribute("name").value();

	// The table is created on first use, so getDefinedStyle needs either this method or
	// setDefinedStyles to have run first.
	if(defined_styles == null)
	    defined_styles = new Hashtable();

	// Hashtable.put means a second style with the same name replaces the first.
	defined_styles.put(name, e);
    }

    /**
     * These flow-object methods must stay public with exactly two Element parameters to match
     * Binder.ARGUMENTS. If one is missing, Binder prints the element as a literal tag instead.
     */
    public void box(Element e, Element source) {
        processRuleChildren(e, source);
    }

    public void character(Element e, Element source) {
        processRuleChildren(e, source);
    }

    public void display_group(Element e, Element source) {
        processRuleChildren(e, source);
    }
    
    public void embedded_text(Element e, Element source) {
        processRuleChildren(e, source);
    }
    
    public void external_graphic(Element e, Element source) {
        processRuleChildren(e, source);
    }
    
    public Element getDefinedStyle(String name) {
	return (Element) defined_styles.get(name);
    }

    public Element getIDElement(String value) {
        return (Element) IDs.get(value);
    }

    public Modes getModes() {
        return modes;
    }

    public PrintWriter getOutput() {
        return out;
    }

    public Vector getRules() {
        return rules;
    }

    public Script getScript() {
        return script;
    }

    public Vector getStyleRules() {
        return style_rules;
    }
    
    public Characteristics getStyles() {
        return styles;
    }

    public void horizontal_rule(Element e, Element source) {
        processRuleChildren(e, source);
    }

    public void line_field(Element e, Element source) {
        processRuleChildren(e, source);
    }

    public void link(Element e, Element source) {
        processRuleChildren(e, source);
    }

    public void paragraph(Element e, Element source) {
        processRuleChildren(e, source);
    }

    public void paragraph_break(Element e, Element source) {
        processRuleChildren(e, source);
    }
    
    /**
     * processChild handles only the first direct child of the given type, as a single action with
     * the same source element.
     */
    protected void processChild(String type, Element e, Element source) {
        Element root = XMLTools.getChild(type, e);

        // Not all style-sheets will have this child!
        if(root == null) { return; }

        Binder.processAction(root, source, this);
    }

    /**
     * Children are dispatched in document order, and text children end up in text(Text).
     */
    protected void processRuleChildren(Element e, Element source) {
        Enumeration elems = e.children().elements();

	while(elems.hasMoreElements()) {
	    Binder.processAction(elems.nextElement(), source, this);
	}
    }
    
    public void score(Element e, Element source) {
        processRuleChildren(e, source);
    }
    
    public void scroll(Element e, Element source) {
        processRuleChildren(e, source);
    }

    public void sequence(Element e, Element source) {
        processRuleChildren(e, source);
    }

    /**
     * This replaces the whole table, dropping any styles added earlier through addDefinedStyle.
     */
    public void setDefinedStyles(Hashtable h) {
	defined_styles = h;
    }
    
    public void setIDs(Hashtable h) {
        IDs =h;
    }
    
    public void setOutput(PrintWriter out) {
	this.out = out;
    }

    public void setRules(Vector rules) {
        this.rules = rules;
    }

    public void setScript(Script script) {
        this.script = script;
    }
    
    public void setStyleRules(Vector style_rules) {
        this.style_rules = style_rules;
    }

    public void setStyles(Characteristics styles) {
        this.styles = styles;
    }
 
    public void simple_page_sequence(Element e, Element source) {
        processRuleChildren(e, source);
    }

    public void table(Element e, Element source) {
        processRuleChildren(e, source);
    }

    public void table_border(Element e, Element source) {
        processRuleChildren(e, source);
    }

    public void table_cell(Element e, Element source) {
        processRuleChildren(e, source);
    }

    public void table_column(Element e, Element source) {
        processRuleChildren(e, source);
    }

    public void table_part(Element e, Element source) {
        processRuleChildren(e, source);
    }

    public void table_row(Element e, Element source) {
        processRuleChildren(e, source);
    }

    /**
     * Whitespace-only strings are dropped: "\n  " prints nothing, while " a " is printed untrimmed
     * and flushed at once.
     */
    public void text(String text) {
        if(text.trim().length() > 0) {
            out.print(text);
            out.flush();
        }
    }

    /**
     * Text nodes are printed through their toString form, so they follow the same whitespace rule.
     */
    public void text(Text t) {
        text(t.toString());
    }

    public void vertical_rule(Element e, Element source) {
        processRuleChildren(e, source);
    }
}
