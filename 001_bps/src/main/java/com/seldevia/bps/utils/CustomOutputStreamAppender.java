/*
 * A log4j appender that writes each event, formatted by its layout, to the OutputStream most
 * recently set. When the event carries a throwable, the stack trace follows. Until setOutputStream
 * is called, output goes to a stream that discards every byte. IOExceptions from writing or
 * closing are ignored.
 */
package com.seldevia.bps.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

public class CustomOutputStreamAppender extends AppenderSkeleton {
    
    private OutputStream stream=new OutputStream() {public void write(int i) throws IOException {}};
    
    public void setOutputStream(OutputStream aStream) {
        stream=aStream;
    }
    
    public void setLayout(Layout layout) {
        super.setLayout(layout);
    }
    
    public void setThreshold(Priority thresh) {
        super.setThreshold(thresh);
    }
    
    protected void append(LoggingEvent loggingEvent) {
        try {
            String formattedString=this.getLayout().format(loggingEvent);
            // getBytes uses the platform default charset. A layout must be set, as requiresLayout
            // declares; otherwise getLayout returns null and the format call throws a
            // NullPointerException, which this catch does not handle.
            stream.write(formattedString.getBytes());
            if (loggingEvent.getThrowableInformation() != null && loggingEvent.getThrowableInformation().getThrowable() != null) {
            	loggingEvent.getThrowableInformation().getThrowable().printStackTrace(new PrintStream(stream));
            }
        } catch (IOException ioe) {
            // ignore it
        }
    }
    
    public void close() {
        try {
            stream.close();
        } catch (IOException ioe) {
            // ignore it
        }
    }
    
    public boolean requiresLayout() {
        return true;
    }
    
}
