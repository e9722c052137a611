package com.seldevia.bps;

/**
 * The kind of a debug message sent to the service event listeners.
 */
public enum DebugMessage {
	INPUT_MESSAGE, OUTPUT_MESSAGE, ERROR_MESSAGE
}
