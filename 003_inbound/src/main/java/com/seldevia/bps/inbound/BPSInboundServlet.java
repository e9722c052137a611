/*
 * Starts the inbound framework when the servlet is initialized and shuts it down when the servlet
 * is destroyed. init requires the "config" init-param and picks a log4j logger key, defaulting to
 * "bps". It routes that logger's appenders to the root logger before starting the framework
 * singleton. The key and, after a successful start, the config location are stored as servlet
 * context attributes.
 */
package com.seldevia.bps.inbound;

import com.seldevia.fc.common.DfLogger;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BPSInboundServlet extends HttpServlet {
   private BPSInboundFramework framework = null;

   public static final String CONFIG = "config";
   
   public static final String LOG4J_LOGGER = "log4j-logger";

   public static final String POLLING_INTERVAL = "polling-interval";

   private static final String BPS_LOG4J_LOGGER_PREFIX = "bps";


   /**
    * Any Throwable during logging setup or framework startup is logged and rethrown wrapped in a
    * ServletException, which stops the servlet from initializing.
    */
   public void init(final ServletConfig config) throws ServletException {
      super.init(config);

      String configLocation = config.getInitParameter(CONFIG);

      if (configLocation == null || configLocation.length() == 0) {
         log(config.getServletName() + " initialization failed because init-param '" + CONFIG + "' was not defined in web.xml");
         throw new ServletException("Parameter '" + CONFIG + "' must be defined in web.xml.");
      }
      
      try {
    	  
    	  	String log4jKey = config.getInitParameter(LOG4J_LOGGER);
        	if(log4jKey == null || log4jKey.length() == 0) {
               log4jKey = BPS_LOG4J_LOGGER_PREFIX;
            }
        	
         // The key is published on the context before logging is configured, so it is present even
         // if startup later fails.
         getServletContext().setAttribute(LOG4J_LOGGER, log4jKey);
         initLoggingEnvironment(log4jKey);
	  	  	

         DfLogger.info(this, "Starting BPS Inbound", null, null);

         // initialize the URL suffix to task creator mapping
         HTTPURLSuffixToTaskCreator.getInstance();

         // start up framework interface
         framework = BPSInboundFramework.getInstance();
         // The framework must be initialized with the config location before startUp is called.
         framework.initialize(configLocation);
         framework.startUp();
      } catch (Throwable t) {
         DfLogger.error(this, "Error occured while starting up BPS Inbound Framework", null, t);
         
         throw new ServletException(t);
      }

      // This attribute is set only after startUp returns, so a failed start leaves it unset.
      getServletContext().setAttribute(CONFIG, configLocation);
      
      DfLogger.info(this, "BPS Inbound Framework started successfully", null, null);
   }


   private void initLoggingEnvironment(String loggerkey) {
	  // Turn off apache logging
      DfLogger.getLogger("org.apache").setLevel(Level.OFF);
      DfLogger.setClientContext(loggerkey);
      // Copies every appender attached to the keyed logger onto the root logger, so output from
      // all loggers reaches the same destinations.
      Enumeration<Appender> bpsAppenders = Logger.getLogger(loggerkey).getAllAppenders();
      while (bpsAppenders.hasMoreElements()) {
         DfLogger.getRootLogger().addAppender(bpsAppenders.nextElement());
      }      
   }
  

   public void destroy() {
      super.destroy();
      framework.shutDown();
   }
}
