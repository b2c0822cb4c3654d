/*
 * Turns a stylesheet tree into rule lists and named style definitions, then runs them over a
 * document. importStyle sorts the stylesheet's top-level elements into these collections; evaluate
 * hands them to a Backend and starts output from the best matching root rule, or processes each
 * top-level document child directly when none matches.
 */
package ser.nexus;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import textuality.lark.Element;

public class XSLInterpreter {

  private Backend backend;
  private String mode;
  private Vector rules = new Vector();
  private Vector style_rules = new Vector();
  private Hashtable defined_styles = new Hashtable();
  
  public XSLInterpreter(Backend backend) {
    this.backend = backend;
  }
  
  /**
   * This form leaves the backend field null, so rules parsed here are constructed with a null
   * backend.
   */
  public XSLInterpreter(Element e) throws ConformityException {
    importStyle(e);
  }

  // this method simply calls it's submethod with a null mode
  public void evaluate(Element xml_tree, Backend backend, PrintWriter out) {
    evaluate(xml_tree, backend, out, null);
  }

  public void evaluate(Element xml_tree, Backend backend, PrintWriter out, String request_mode) {

    // The interpreter gives the backend access to all the rules
    backend.setRules(rules);
    backend.setStyleRules(style_rules);
    backend.setStyles(new Characteristics());
    backend.setOutput(out);
    backend.setDefinedStyles(defined_styles);
    
    // locate the starting rule
    Rule best_rule = null;
    Rule current_r;
    // A moded rule replaces a mode-less one, but otherwise the first qualifying rule in list order
    // is kept.
    for (Enumeration e = rules.elements(); e.hasMoreElements(); ) {
      current_r = (Rule)e.nextElement();
      if (current_r.isRoot() && 
          current_r.isMode(request_mode)) {
        if ((best_rule == null) ||
            (current_r.hasMode() && 
             !best_rule.hasMode()))
          best_rule = current_r;
      }
    }
    // Push the mode that we start out with.
    backend.getModes().push(request_mode);
        
    // The mode pushed above stays on the stack for the whole run and is popped after the output is
    // flushed.
    if (best_rule != null) {
      for (Enumeration e = best_rule.actions(); e.hasMoreElements(); )
        Binder.processAction(e.nextElement(), xml_tree, null, backend);
    } else {
      for (Enumeration e = xml_tree.children().elements(); e.hasMoreElements(); )
        Binder.processXMLElement(e.nextElement(), null, backend);
    }
    out.flush();
    // Pop the mode that we started with.
    backend.getModes().pop();
  }
  
  public Enumeration /*Rule*/ getRules() { return rules.elements(); }

  public void importStyle(Element root) throws ConformityException {
    
    for (Enumeration e = root.children().elements(); e.hasMoreElements(); ) {
      Object o = e.nextElement();
      if (o instanceof Element) {   
        Element tree = (Element) o;

        if (tree.type().equals("rule")) {
          Rule rule = new Rule(backend);
          rule.parseRule(tree);
          rules.addElement(rule);
        } else if (tree.type().equals("style-rule")) {
          Rule rule = new StyleRule(backend);
          rule.parseRule(tree);
          style_rules.addElement(rule);
        } else if (tree.type().equals("define-style")){
          // A later define-style with the same name replaces the earlier one in the Hashtable.
          defined_styles.put(tree.attribute("name").value(), tree);
        }
      }
    }  
  }

  public int numberOfRules() { return rules.size(); }
}
