// Stand-in for the maker's com.elvilix.core.SessionManager: the client's session with the
// Knowledge Base Server (KBS) named by ELVILIX_SERVER (http://host:port/elvilix), which it reaches
// over HTTP; also hands out the icons of this plug-in.
package com.elvilix.core;

import com.elvilix.integration.CredentialsManager;
import com.elvilix.integration.OMEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class SessionManager {

	private static SessionManager session;

	// Icons of this plug-in, loaded on first use
	private static ImageRegistry images;

	// The server this session talks to: ELVILIX_SERVER as it was when the session started,
	// until overrideServerAddress points it elsewhere
	private String serverAddress = OMEnvironment.getOMProperty( "ELVILIX_SERVER" );

	private String userName;

	private final DataManager dataManager = new DataManager( this );

	private final CredentialsManager credentialsManager = new CredentialsManager();

	/**
	 * Returns the session, created on first use.
	 */
	public static synchronized SessionManager getSession() {
		if ( session == null ) {
			session = new SessionManager();
		}
		return session;
	}

	/**
	 * Returns the named image from the icons folder of this plug-in, or null when there is none.
	 */
	public static Image getImage( String name ) {
		if ( images == null ) {
			images = new ImageRegistry();
		}
		if ( images.getDescriptor( name ) == null ) {
			Bundle bundle = FrameworkUtil.getBundle( SessionManager.class );
			URL url = bundle == null ? null : bundle.getEntry( "icons/" + name );
			if ( url == null ) {
				return null;
			}
			images.put( name, ImageDescriptor.createFromURL( url ) );
		}
		return images.get( name );
	}

	/**
	 * The base URL of the Knowledge Base Server, null when ELVILIX_SERVER is not set.
	 */
	public String getHtmlServer() {
		return serverAddress;
	}

	/**
	 * Points the session at another server; true when the address changed.
	 */
	public boolean overrideServerAddress( String url ) {
		if ( url == null ? serverAddress == null : url.equals( serverAddress ) ) {
			return false;
		}
		serverAddress = url;
		return true;
	}

	/**
	 * Checks the connection to the server the session now points at and logs the outcome. The
	 * session keeps no open connection: every request is a separate HTTP call.
	 */
	public void reconnect() {
		if ( validateRequiredKBServerConnection() ) {
			Activator.log( "Connected to the Knowledge Base Server at " + serverAddress );
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName( String userName ) {
		this.userName = userName;
	}

	/**
	 * True when <server>/InitServer answers that the server manager is initialized; a failure is
	 * written to the log.
	 */
	public boolean validateRequiredKBServerConnection() {
		try {
			if ( httpGet( "/InitServer" ).contains( "ElvilixServerManager: initialized" ) ) {
				return true;
			}
			Activator.log( "The Knowledge Base Server at " + serverAddress + " is not initialized" );
		} catch ( IOException e ) {
			Activator.log( "The Knowledge Base Server at " + serverAddress + " does not answer: " + e );
		}
		return false;
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	public CredentialsManager getCredentialsManager() {
		return credentialsManager;
	}

	/**
	 * GETs <server><path> and returns the body (UTF-8); any answer but 200 is an IOException.
	 */
	String httpGet( String path ) throws IOException {
		URL url = new URL( serverAddress + path );
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK ) {
				throw new IOException( url + " answered " + conn.getResponseCode() + " " + conn.getResponseMessage() );
			}
			InputStream in = conn.getInputStream();
			try {
				return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
