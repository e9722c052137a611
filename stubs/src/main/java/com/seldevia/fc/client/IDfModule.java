// Stand-in for the repository client: the marker of a module.
package com.seldevia.fc.client;

/** The marker interface of a module deployed into the repository. */
public interface IDfModule {
}
