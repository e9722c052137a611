/*
 * Outbound subclass of the base function executor, adding no members.
 */
package com.seldevia.bps.outbound;

public class FunctionExecutor extends com.seldevia.bps.FunctionExecutor {

}
