// Stand-in for the repository client: the type of an object.
package com.seldevia.fc.client;

/** A repository type. */
public interface IDfType {

	String getName();
}
