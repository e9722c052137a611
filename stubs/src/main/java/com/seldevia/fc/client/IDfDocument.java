// Stand-in for the repository client: a document.
package com.seldevia.fc.client;

/** A document (dm_document). */
public interface IDfDocument extends IDfSysObject {
}
