// Stand-in for the repository client: a filed object with content.
package com.seldevia.fc.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/** An object with a name, folder links and one content. */
public interface IDfSysObject extends IDfPersistentObject {

	String getObjectName() throws DfException;

	void setObjectName(String name) throws DfException;

	IDfId getChronicleId() throws DfException;

	void link(String folderPath) throws DfException;

	void unlink(String folderPath) throws DfException;

	int getFolderIdCount() throws DfException;

	String getContentType() throws DfException;

	void setContentType(String contentType) throws DfException;

	/** Takes the content from a local file. */
	void setFile(String fileName) throws DfException;

	boolean setContent(ByteArrayOutputStream content) throws DfException;

	ByteArrayInputStream getContent() throws DfException;

	int getPageCount() throws DfException;
}
