/*
 * Checked exception with the four standard Exception constructors and no added state, unlike the
 * RuntimeException-based inbound exceptions.
 */
package com.seldevia.bps.inbound;

public class MappingRuleEvaluationException extends Exception {

  public MappingRuleEvaluationException()
  {
    super();
  }

  public MappingRuleEvaluationException(String message)
  {
    super(message);
  }

  public MappingRuleEvaluationException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public MappingRuleEvaluationException(Throwable cause)
  {
    super(cause);
  }

}
