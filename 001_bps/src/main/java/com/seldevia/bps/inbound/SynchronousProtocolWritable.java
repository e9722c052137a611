/*
 * Exposes an input message and an output message, each as a String.
 */
package com.seldevia.bps.inbound;

public interface SynchronousProtocolWritable {

  public String getInputMessage();

  public String getOutputMessage();
}
