package com.seldevia.bps;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;

/**
 * Interface designed to return the initial context.
 * 
 */
public interface InitialContextManagerModule {
	
    /**
     * Returns list of supported context factories.
     * 
     * @return
     */
	public abstract ArrayList<String> getSupportedContextFactories();

    /**
     * Returns InitialContext for the given set of parameters.
     * 
     * @param params
     * @return
     * @throws Exception
     */
	public abstract Context getContext(Hashtable params)
			throws Exception;
}
