/*
 * Checked exception that carries a service name together with a message and, through the
 * three-argument constructor, an underlying cause.
 */
package com.seldevia.bps;

public class ServiceInitializationException extends Exception {

  private String serviceName;

  public ServiceInitializationException(String serviceName, String msg, Throwable throwable) {
    super(msg, throwable);
    this.serviceName = serviceName;
  }

  public ServiceInitializationException(String serviceName, String msg) {
    super(msg);
    this.serviceName = serviceName;
  }

  /**
   * Returns the name given to whichever constructor was used.
   */
  public String getServiceName() {
    return serviceName;
  }
}
