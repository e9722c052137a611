package com.seldevia.bps;

/**
 * Supplies the initial context factory class and provider URL format used for JMS connections.
 */
public interface JMSInitialContext {

	/**
	 * Returns the class name of the initial context factory for JMS connections
	 * 
	 * @return initial context factory name 
	 */
	String getInitialContextFactoryName();
	
	/**
	 * Returns JMS provider URL format. The format will include one or more variables that
	 * will be substituted by user specific settings. It may be in the following form
	 * <poviderName>://<machineName>[:<portNo>].
	 * 
	 * @return provider URL format
	 */
	String getProviderURLFormat();
	
}
