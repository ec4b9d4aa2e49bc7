// Stand-in for the maker's generated com.elvilix.generated.Group: a user group of the Knowledge
// Base Server, held by name.
package com.elvilix.generated;

public class Group {

	private final String name;

	public Group( String name ) {
		this.name = name;
	}
}
