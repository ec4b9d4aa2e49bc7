// Stand-in for the maker's com.elvilix.core.exceptions.DataException: thrown by DataManager when
// the Knowledge Base Server cannot deliver the data asked for.
package com.elvilix.core.exceptions;

public class DataException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataException( String message, Throwable cause ) {
		super( message, cause );
	}
}
