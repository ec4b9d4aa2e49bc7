// Stand-in for the maker's credentials service returned by SessionManager.getCredentialsManager():
// signs users in. It keeps its own users, as SHA-256 hashes of user and password in the node
// "users" of the com.elvilix.core configuration preferences; a login is asked for only when a
// Knowledge Base Server answers.
package com.elvilix.integration;

import com.elvilix.core.Activator;
import com.elvilix.core.SessionManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class CredentialsManager {

	/**
	 * A login is required when the Knowledge Base Server answers.
	 */
	public boolean requiresLogin() {
		return SessionManager.getSession().validateRequiredKBServerConnection();
	}

	/**
	 * Request 0, the only one there is, checks that the user exists (code 1 when not).
	 */
	public void processRequest( int request, String user, String password ) throws CredentialsException {
		if ( request != 0 ) {
			throw new CredentialsException( 2, "Unknown credentials request " + request );
		}
		getStoredHash( user );
	}

	/**
	 * True when the password is the user's; code 1 when the user does not exist.
	 */
	public boolean validateCredentials( String user, String password ) throws CredentialsException {
		return getStoredHash( user ).equals( hash( user, password ) );
	}

	/**
	 * Adds the user with this password unless the user exists, then validates the credentials.
	 */
	public boolean addAndValidateCredentials( String user, String password ) throws CredentialsException {
		Preferences users = getUsers();
		if ( users.get( decode( user ), null ) == null ) {
			users.put( decode( user ), hash( user, password ) );
			try {
				users.flush();
			} catch ( BackingStoreException e ) {
				throw new CredentialsException( 2, "Cannot store the user: " + e.getMessage() );
			}
		}
		return validateCredentials( user, password );
	}

	private Preferences getUsers() {
		return Activator.getInstance().getPluginConfigurationPreferences().node( "users" );
	}

	private String getStoredHash( String user ) throws CredentialsException {
		String stored = getUsers().get( decode( user ), null );
		if ( stored == null ) {
			throw new CredentialsException( 1, "The user " + decode( user ) + " does not exist" );
		}
		return stored;
	}

	/**
	 * The login dialog sends spaces as %20, as in a URL; the user is stored with spaces.
	 */
	private static String decode( String user ) {
		return user.replace( "%20", " " );
	}

	private static String hash( String user, String password ) {
		try {
			MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
			byte[] bytes = digest.digest( ( decode( user ) + "\0" + password ).getBytes( StandardCharsets.UTF_8 ) );
			return Base64.getEncoder().encodeToString( bytes );
		} catch ( NoSuchAlgorithmException e ) {
			throw new IllegalStateException( e );
		}
	}
}
