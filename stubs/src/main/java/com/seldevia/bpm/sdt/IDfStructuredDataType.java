// Stand-in for the workflow engine's client API: a structured data type (SDT) of process variables.
package com.seldevia.bpm.sdt;

/** A structured data type, as the docbase defines it in dmc_wfsd_type_info. */
public interface IDfStructuredDataType {
}
