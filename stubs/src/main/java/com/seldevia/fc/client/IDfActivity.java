// Stand-in for the repository client: an activity definition (dm_activity).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * An activity definition. Its package entries (r_package_name, r_package_type, r_package_flag,
 * r_package_port, r_package_id) are parallel repeating attributes; each names the port it belongs
 * to, and the ports are declared in port_name and port_type. r_definition_state is 0 draft,
 * 1 validated, 2 installed.
 */
public interface IDfActivity extends IDfSysObject {

	/** One row per package entry: r_package_name, r_package_type, r_package_flag, r_package_id. */
	IDfCollection getPackagesMetaData() throws DfException;

	int getPackageCount() throws DfException;

	String getPackageName(int index) throws DfException;

	String getPackageType(int index) throws DfException;

	/** The port of the package entry at the index. */
	String getPortName(int index) throws DfException;

	/** The type (INPUT, OUTPUT) of the port of the package entry at the index. */
	String getPortType(int index) throws DfException;

	int getExecSubtype() throws DfException;

	void setExecSubtype(int subtype) throws DfException;

	void setExecType(int type) throws DfException;

	void setExecMethodId(IDfId methodId) throws DfException;

	void setExecTimeOut(int seconds) throws DfException;

	void setPerformerType(int type) throws DfException;

	void setPerformerName(String name) throws DfException;

	void setSpecialApp(String name) throws DfException;

	/** r_definition_state as text. */
	String getDefinitionState() throws DfException;

	void validate() throws DfException;

	void install() throws DfException;

	void uninstall() throws DfException;

	void invalidate() throws DfException;
}
