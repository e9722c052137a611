/*
 * Checked exception for service definition configuration errors, with optional cause.
 */
package com.seldevia.bps;

public class ServiceDefinitionConfigError extends Exception {

  public ServiceDefinitionConfigError(String s, Throwable t) {
    super(s, t);
  }
  
  public ServiceDefinitionConfigError(String s) {
    super(s);
  }
}
