/*
 * Declares the factory hook that turns an HTTP servlet request and response into a runnable
 * AbstractTask.
 */
package com.seldevia.bps.inbound;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractTaskCreator
{

  public AbstractTaskCreator()
  {}

  /**
   * Callers must handle any checked Exception, since implementations may fail while building the
   * task.
   */
  protected abstract AbstractTask createtTask(HttpServletRequest request,
      HttpServletResponse response) throws Exception;

}
