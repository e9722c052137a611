package com.seldevia.bps.inbound;

/**
 * This exception is thrown when more than one work-flow are found during
 * activity processing.
 * This class encapsulates a string array which contains a list of all work-flows
 * which caused this error.
 */
public class TooManyWorkflowsFoundException extends RuntimeException {

  String[] workflowIDs;

  public TooManyWorkflowsFoundException(
                                         String message,
                                         String[] workflowIDs )
  {
    super( message );
    this.workflowIDs = workflowIDs;
  }

  /**
   * Retrieves the list of all workflows which caused this Exception. Caller
   * is responsible for reporting this error.
   * @return Retrieve a String array of all workflow object ids which created
   * this exception.
   */
  public String[] getWorkflowIDs()
  {
    return workflowIDs;
  }

  /**
   * Appends the workflow object ids to the message.
   */
  @Override
  public String getMessage()
  {
    // Each id is followed by ", ", so the list ends with a trailing separator. A null id array
    // throws here.
    StringBuilder message = new StringBuilder( super.getMessage() );
    message.append( System.getProperty( "line.separator" ) );
    message.append( "Workflow Object Ids:" );
    for ( String workflow: workflowIDs )
    {
      message.append( workflow ).append( ", " );
    }
    return message.toString();
  }

}
