// Stand-in for the repository client: a folder.
package com.seldevia.fc.client;

/** A folder (dm_folder); its r_folder_path follows its name and the folders it is linked into. */
public interface IDfFolder extends IDfSysObject {
}
