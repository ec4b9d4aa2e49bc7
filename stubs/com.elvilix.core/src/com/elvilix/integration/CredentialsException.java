// Stand-in for the maker's com.elvilix.integration.CredentialsException: a failed credentials
// request; code 1 means the user does not exist.
package com.elvilix.integration;

public class CredentialsException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public CredentialsException( int code, String message ) {
		super( message );
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
