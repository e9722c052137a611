package com.seldevia.bps.inbound;

/***
 * The exception class to be thrown when no workflow is found for the
 * activity being processed.
 */

public class NoWorkflowFoundException extends RuntimeException
{
}
