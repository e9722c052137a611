package com.seldevia.bps.test;

import com.seldevia.bpm.sdt.IDfPrimitiveType;

/**
 * This class contains information about the process variable to create.
 * 
 *
 */
public class PVInfo {
    
    private String varName;
    private IDfPrimitiveType varType;
    private boolean isSDT = false;
    private String sdtName;

    /**
     * SDT constructor: varType stays null, so callers must check isSDT before reading it.
     */
    public PVInfo(String varName, String sdtName) {
        this.sdtName = sdtName;
        this.varName = varName;
        isSDT  = true;
    }
    
    /**
     * Primitive constructor: sdtName stays null.
     */
    public PVInfo(String varName, IDfPrimitiveType varType) {
        this.varName = varName;
        this.varType = varType;
        isSDT  = false;
    }
    
    /**
     * Get the variable name.
     * @return the name of the process variable.
     */
    public String getVarName() {
        return varName;
    }
    
    /**
     * Get the variable type as a primitive.
     * @return the type of the variable.
     */
    public IDfPrimitiveType getVarType() {
        return varType;
    }
    
    /**
     * Check to see if the variable type is a Structured Data Type.  If the value
     * is SDT then the value of {@link PVInfo#getSdtName()} method will be valid.
     * @return true if the variable is a Structured Data Type.
     */
    public boolean isSDT() {
        return isSDT;
    }
    
    /**
     * Get the name of the repository quality SDT. 
     * @return the name of the structured data type.
     */
    public String getSdtName() {
        return sdtName;
    }

}
