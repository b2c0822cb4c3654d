/*
 * Runs stylesheet script snippets through the Pnuts interpreter. init, which must come before
 * eval, defines global wrapper functions that forward to ser.nexus.XMLTools through the __ss
 * binding and binds Unit. eval wraps each snippet in a function whose name is built from
 * pnuts_num, then calls it with pnuts_const, which carries the current element and the element set
 * by setThis. The generated body reads both back as ::element and this.
 */
package ser.nexus;

import sunj.peanut.Pnuts;
import sunj.peanut.PnutsFunction;

import textuality.lark.Element;

public class PnutsScript implements Script {
   Const pnuts_const = new Const();
   int pnuts_num = Math.abs(hashCode());

   public Object eval (String script, Element el) {
       script = script.trim();
       StringBuffer sb = new StringBuffer();
       // For the snippet "x + 1" with pnuts_num 42, the text is "function func_42( const ) {", the
       // two binding lines, "x + 1" and "}". Each call redefines the same function name.
       sb.append("function func_"); sb.append(pnuts_num); sb.append("( const ) {\n");
       sb.append("::element = const.getCurrentElement()\n");
       sb.append("this = const.getThis()\n");
       sb.append(script);
       sb.append("\n}\n");
       Object ret = Pnuts.eval(sb.toString());
       // A null result from defining the function counts as a script error, and the message is
       // returned as the value instead of being thrown.
       if (ret == null) {
	  return("## Evaluation of \"" + sb + "\" failed because of a script error. ##");
       }
       // The element is stored after the definition but before the call, because the body reads it
       // through const.getCurrentElement() only when it runs.
       pnuts_const.setCurrentElement(el);
       ret = PnutsFunction.call("func_" + pnuts_num,new Object[] { pnuts_const });
       // A null result becomes an empty string, Element results pass through unchanged, and any
       // other value is converted with toString().
       return((ret == null) ? "" : (ret instanceof Element) ? ret : ret.toString());
   }

   public synchronized void init () {

      // If __ss is already bound, an earlier init has defined every wrapper, so later calls do
      // nothing.
      if (Pnuts.eval("__ss") != null) { return; }

      // Tell Pnuts where to find the XML tools
      Pnuts.setLoadPath(".");
      Pnuts.eval("__ss = class ser.nexus.XMLTools");

      //Functions that have the SAME signature
      //in both XMLtools and Pnuts

      String base[] = {
            "hierarchicalNumber( list, el )",
            "hierarchicalNumberRecursive( tag, el )",
            "formatNumber( num, format )",
            "parent( el )",
            "ancestor( tag, el )",
            "gi( el )",
            "firstChildGi( el )",
            "id( el )",
            "childNumber( el )",
            "ancestorChildNumber( type, el )",
            "attributeString( att, el )",
            "inheritedAttributeString( att, el )",
            "inheritedElementAttributeString( att, type, el )",
            "firstSibling( el )",
            "absoluteFirstSibling( el )",
            "lastSibling( el )",
            "absoluteLastSibling( el )",
            "haveAncestor( tag, el )",
            "inheritedStartIndent( el )",
            "formatNumber( el, format )" };

      //Functions that have an ADDITIONALLY added element parameter
      //to interface with current element in Pnuts

      String pnuts[] = {
            "hierarchicalNumber( list",
            "hierarchicalNumberRecursive( tag",
            "parent(",
            "ancestor( tag",
            "gi(",
            "firstChildGi(",
            "id(",
            "childNumber(",
            "ancestorChildNumber( type",
            "attributeString( att",
            "inheritedAttributeString( att",
            "inheritedElementAttributeString( att, type",
            "firstSibling(",
            "absoluteFirstSibling(",
            "lastSibling(",
            "absoluteLastSibling(",
            "haveAncestor( tag",
            "inheritedStartIndent("};

      StringBuffer sb = new StringBuffer();
      // Each entry produces a plain forwarder; for example, "parent( el )" yields "function
      // parent( el ) return __ss::parent( el )".
      for (int i = 0; i < base.length; i++) {
        sb.append("function "); sb.append(base[i]);
        sb.append(" return __ss::"); sb.append(base[i]); sb.append("\n"); 
      }

      Pnuts.eval(sb.toString());

      sb = new StringBuffer();
      // Each wrapper drops the element argument and supplies the ::element global instead.
      // "parent(" yields "function parent() return __ss::parent(element )". "ancestor( tag" yields
      // "function ancestor( tag) return __ss::ancestor( tag, element )".
      for (int i = 0; i < pnuts.length; i++) {
        String pnutsFunc = null;
        if (pnuts[i].charAt( pnuts[i].length()-1 ) == '(') {
           pnutsFunc = "element )";
        } else {
           pnutsFunc = ", element )";
        }
        sb.append("function "); sb.append(pnuts[i]);
        sb.append(") return __ss::"); sb.append(pnuts[i]);
        sb.append(pnutsFunc); sb.append("\n");
      }
      sb.append("Unit = class ser.nexus.Unit\n");

      Pnuts.eval(sb.toString());
   }

   /**
    * String.valueOf turns a null path into the text "null".
    */
   public void setSourcePath (String path) {
      // Escape the path so it stays a single string literal in the script
      String quoted = String.valueOf(path).replace("\\", "\\\\").replace("\"", "\\\"");
      // Backslashes are doubled before quotes are escaped. In the other order, the backslashes
      // added for quotes would be doubled too.
      Pnuts.eval("source_path = \"" + quoted + "\"");
   }

   public void setThis (Element el) {
      pnuts_const.setThis(el);
   }

}
