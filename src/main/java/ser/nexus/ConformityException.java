package ser.nexus;

/** This exception is signalled
* whenever some element or attribute specifed in the FOSpec
* cannot be processed.
*/
public class ConformityException extends Exception {

	/**
	* constructs a new ConformityException with the
	* specified detail message.
	*
	*/
	public ConformityException( String s) {
		// The message is kept as the detail message returned by getMessage().
		super(s) ;
	}

}
