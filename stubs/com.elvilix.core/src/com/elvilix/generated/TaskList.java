// Stand-in for the maker's generated com.elvilix.generated.TaskList: a public job (workflow) of the
// Knowledge Base Server, held by name.
package com.elvilix.generated;

public class TaskList {

	private final String name;

	public TaskList( String name ) {
		this.name = name;
	}
}
