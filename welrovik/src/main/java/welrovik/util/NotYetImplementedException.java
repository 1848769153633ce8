/*
 * Unchecked exception, made with or without a message, that carries no extra state.
 */
package welrovik.util;

public class NotYetImplementedException
	extends RuntimeException {

	public NotYetImplementedException(){
		super();
	}

	public NotYetImplementedException(String message){
		super(message);
	}

} // NotYetImplementedException
