package ser.nexus;

import textuality.lark.Element;

public interface Script {
   //setThis takes an element and binds it into the script.
   //The current element being processed.
   public void setThis(Element e);

   //Evaluate a script from an attribute on an element.  The implementation
   //will need to set the correct value for this within the script, then
   //call the script with that this pointer
   public Object eval(String script, Element el);

   //set the current source path on the script-engine 
   public void setSourcePath (String path);

   /**
    * Nexus calls init before setSourcePath and before giving the script to the backend.
    */
   public void init ();
}
