/*
 * Outbound alias of the base execution context, adding no members.
 */
package com.seldevia.bps.outbound;

public interface ExecutionContext extends com.seldevia.bps.ExecutionContext {

}
