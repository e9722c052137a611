/*
 * Dispatches GET, POST and PUT requests to task creators keyed by the part of the request URL
 * after "http/". The suffix is looked up in the HTTPURLSuffixToTaskCreator singleton. An unknown
 * suffix gets a 404; otherwise one task is created for the request and run synchronously on the
 * request thread. Any exception from creating or running the task is rethrown as a
 * ServletException.
 */
package com.seldevia.bps.inbound;

import com.seldevia.fc.common.DfLogger;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTTPInboundServlet extends HttpServlet {
   public void init(final ServletConfig config) throws ServletException {
      super.init(config);
   }
   
   protected void doResponse(HttpServletResponse response, String status_str) throws IOException {
   }

   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
      doRequest(request,response);
   }
   
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
      doRequest(request,response);
   }

   protected void doPut(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
      doRequest(request,response);
   }
   
   protected void doRequest(HttpServletRequest request, HttpServletResponse response)
   throws ServletException, IOException {

      DfLogger.debug(this, "Executing method", new String[0], null);

      String urlSuffix = getURLSuffix(request.getRequestURL().toString());
      
      HTTPURLSuffixToTaskCreator urlSuffixToCreatorMap = HTTPURLSuffixToTaskCreator.getInstance();
      // A null creator means no mapping exists for this suffix, so the request is answered with a
      // 404 and no task is created.
      AbstractTaskCreator taskCreator = urlSuffixToCreatorMap.getURLSuffixToTaskCreator(urlSuffix);
      if (taskCreator == null) {
         response.sendError(HttpServletResponse.SC_NOT_FOUND, "No Listener configured for request url : " + request.getRequestURL().toString());
         return;
      }
      
      try {
         AbstractTask task = taskCreator.createtTask(request, response);
         task.run();
      } catch (Exception e) { 
    	  throw new ServletException(e);
      } 
   }

   /**
    * Searches every listener manager for "HTTPInboundRuntimeModule" listeners. It returns the
    * first one whose name contains the text after "http/", so a shorter name can match several
    * listeners. It returns null if no listener matches.
    */
   private Listener getHTTPListenerFromURLSuffix(String urlSuffix){
   	String prefix = "http/";
   	String listenerName = urlSuffix.substring(urlSuffix.indexOf(prefix) + prefix.length());
   	BPSInboundFramework framework = BPSInboundFramework.getInstance();
   	String[] listmanagers = framework.getAllListenerManagers();
   	
   	for( int i = 0 ; i < listmanagers.length ; i++ ){
   		DocbaseListenerManager listerManager = framework.getListenerManager(listmanagers[i]);
   		List<Listener> httpListeners = listerManager.getAllListenersOfModuleType("HTTPInboundRuntimeModule");
   		
   		for(Listener httpListener: httpListeners){
   			int index = httpListener.getName().indexOf(listenerName);
   			if( index >= 0 ){
   			return httpListener;
   			}
   		}
   	}
   	return null;
   }
   

   private String getURLSuffix(String url){
      String prefix = "http/";
      return url.substring(url.indexOf(prefix)+prefix.length());
   }
   
   public void destroy() {
      super.destroy();
   }
}
