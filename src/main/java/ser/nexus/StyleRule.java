/*
 * A Rule subtype that adds nothing; it passes the backend straight to Rule.
 */
package ser.nexus;

public class StyleRule extends Rule {

   public StyleRule (Backend backend) {
	super(backend);
   }
}
