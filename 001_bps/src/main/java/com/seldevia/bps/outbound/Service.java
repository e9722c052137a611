/*
 * Declares a contract for outbound services: init from a service definition, execute against an
 * execution context returning an int, and destroy.
 */
package com.seldevia.bps.outbound;

import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.ServiceDefinition;
import com.seldevia.bps.ServiceInitializationException;

public interface Service
{
   void init(ServiceDefinition serviceDefinition) throws ServiceInitializationException;

   int execute(ExecutionContext executionContext) throws Exception;

   void destroy();
}
