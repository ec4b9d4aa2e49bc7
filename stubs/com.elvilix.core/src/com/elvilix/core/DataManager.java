// Stand-in for the maker's com.elvilix.core.DataManager: reads lists from the Knowledge Base
// Server. Each list is GET <server>/data/<Name>, answered as UTF-8 text with one entry per line,
// either a name or key=value.
package com.elvilix.core;

import com.elvilix.core.exceptions.DataException;
import com.elvilix.generated.Group;
import com.elvilix.generated.TaskList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DataManager {

	private final SessionManager session;

	DataManager( SessionManager session ) {
		this.session = session;
	}

	// The boolean of the getters asks for fresh data; this stand-in keeps no cache, so every call
	// asks the server.

	public TaskList[] getPublicJobs( boolean refresh ) throws DataException {
		List<String> names = getLines( "PublicJobs" );
		TaskList[] jobs = new TaskList[names.size()];
		for ( int i = 0; i < jobs.length; i++ ) {
			jobs[i] = new TaskList( names.get( i ) );
		}
		return jobs;
	}

	public Hashtable<String, String> getOSandBuildType( boolean refresh ) throws DataException {
		return getTable( "OSandBuildType" );
	}

	public Hashtable<String, String> getProjectAndSearchPaths( boolean refresh ) throws DataException {
		return getTable( "ProjectAndSearchPaths" );
	}

	public Group[] getGroups( boolean refresh ) throws DataException {
		List<String> names = getLines( "Groups" );
		Group[] groups = new Group[names.size()];
		for ( int i = 0; i < groups.length; i++ ) {
			groups[i] = new Group( names.get( i ) );
		}
		return groups;
	}

	/**
	 * The key=value lines of a list as a table.
	 */
	private Hashtable<String, String> getTable( String name ) throws DataException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		for ( String line : getLines( name ) ) {
			int eq = line.indexOf( '=' );
			if ( eq < 0 ) {
				throw new DataException( "Line \"" + line + "\" of " + name + " is not key=value", null );
			}
			table.put( line.substring( 0, eq ), line.substring( eq + 1 ) );
		}
		return table;
	}

	/**
	 * The non-empty lines of a list.
	 */
	private List<String> getLines( String name ) throws DataException {
		String body;
		try {
			body = session.httpGet( "/data/" + name );
		} catch ( IOException e ) {
			throw new DataException( "Cannot read " + name + " from " + session.getHtmlServer() + ": " + e.getMessage(), e );
		}
		List<String> lines = new ArrayList<String>();
		for ( String line : body.split( "\r?\n" ) ) {
			if ( line.length() > 0 ) {
				lines.add( line );
			}
		}
		return lines;
	}
}
