package com.seldevia.bps.functions;

/**
 * Base class for use with string functions.
 *
 */
public abstract class StringFunction implements Function {
	
    /**
     * String functions run without a DFC session unless a subclass overrides this.
     */
    public boolean isDFCSessionRequired() { return false; }
    
}
