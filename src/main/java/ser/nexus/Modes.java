package ser.nexus;

import java.util.Stack;

/** This is a mode stack. It has one usual pitfall; it returns "default"
    if only the base mode is left on the stack. That is needed indeed and
    it also means that one has to keep track of it.
*/
public class Modes
 {

  /** Stack of active modes.
  */
  protected Stack modes =  new Stack();

  /** defines how many counters of inherited styles should be maintained.
  */
  protected Stack inheriteds =  new Stack() ;

  /** The constructor.
  */

 public Modes ()
  {
    modes =  new Stack() ;
    // The base mode is never popped, so get() always has a mode to return.
    modes.push("default");
    // One counter per pushed mode counts "inherit" pushes, which reuse the current mode instead of
    // pushing a new one.
    inheriteds.push(new Integer(0));
  }

  /** Get the current active mode.
  * @return the name of the mode.
  */

  public String get()
   {
    return (String)modes.peek();
   }

  /** Returns if currently, we work with the default mode.
  *
  * @return true if only the base mode is on the stack or the mode is equal to "default"
  */

  public boolean isDefault()
  {
  	// A pushed mode literally named "default" also counts as the default mode.
  	if (modes.size() == 1  || "default".equals(modes.peek())) return true;
  	return false;
  }


  /** Remove the current mode from the stack.
  *
  */

  public String pop()
   {

     Integer ih = (Integer)inheriteds.pop() ;

     // Pops must mirror pushes: an inherit push only raised the counter, so undoing it lowers the
     // counter and leaves the mode stack alone. For example, push("a"), push(null), pop() returns
     // "a" and keeps "a" active.
     if (ih.intValue() > 0){ //an inherited level: decrement its counter and keep the current mode

  	inheriteds.push(new Integer(ih.intValue() -1));
  	return (String)modes.peek();
     }

     // At the base level the counter is put back and "default" is returned, so extra pops never
     // empty either stack.
     if (modes.size() > 1)  return (String)modes.pop();
     else inheriteds.push(ih);
     return "default";
   }

  /** Add a new mode to the stack.
  *
  * @param mode The new mode to be added to the stack.
  */

  public void push(String mode)
   {
    // Both null and "inherit" keep the current mode; only the counter for the top mode changes.
    if (mode == null || "inherit".equals(mode))
    {
    	//inherit keeps the current mode; increase the inheriteds counter
     	Integer ih =  (Integer)inheriteds.pop() ;
     	inheriteds.push(new Integer(ih.intValue()+1));
     }else
     {
     	modes.push(mode);
    	inheriteds.push(new Integer(0));
     }
   }

 }
