package com.seldevia.bps.inbound;

import com.seldevia.bps.inbound.webservice.RoutingUtils;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.bps.utils.URLUtils;
import com.seldevia.bps.utils.XMLUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 *  WebService Inbound Servlet
 */
public class WebServiceInboundServlet extends HttpServlet {

	/**
	 * Variable <code>WEBSERVICE_STRING</code> identifies the
	 * root context to indicate the WebService inbound request.
	 */
	private static final String WEBSERVICE_STRING = "webservice/";

	/**
	 * Constructs a instance of WebService inbound servlet
	 */
    public WebServiceInboundServlet() { }

    /**
     * Init this servlet
     *
     * @param config <code>ServletConfig</code>
     * @exception ServletException
     */
   public void init(final ServletConfig config) throws ServletException {
      super.init(config);
   }

    /**
     * Handles 'Get' request
     *
     * @param request <code>HttpServletRequest</code>
	 * @param response <code>HttpServletResponse</code>
     * @exception ServletException
     * @exception IOException
     */
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
           throws ServletException, IOException {
       // GET serves only WSDL: the query must be exactly "WSDL", ignoring case, otherwise the
       // caller gets a 400 listing the accepted URL forms.
       String requestURL = getRequestURL(request);
       String query = request.getQueryString();
       if (query == null || (!query.equalsIgnoreCase("WSDL"))) {
           response.setContentType("text/html");
           response.sendError(
                   HttpServletResponse.SC_BAD_REQUEST,
                   "The URL should end with ?WSDL. The following formats are supported -\n" +
                   "http://<hostname>:<port>/bps/webservice/<processName | processID>?WSDL\n" +
                   "http://<hostname>:<port>/bps/webservice/<processName>/<version>?WSDL");
           return;
       }
       Document wsdlDoc = RoutingUtils.getWSDLDocument(requestURL);
       // A null document means no listener is bound to this URL, reported as 404.
       if (wsdlDoc == null) {
           response.sendError(
                   HttpServletResponse.SC_NOT_FOUND,
                   "No Listener configured for request URL: " +
                    request.getRequestURL().toString());
           return;
       }
       response.setContentType("text/xml");
       response.setStatus(HttpServletResponse.SC_OK);
       //Print out document
       XMLUtils.saveDocument(response.getOutputStream(), wsdlDoc);
   }


     /**
     * Delegate 'Post' request to the registered listener task
     *
     * @param request <code>HttpServletRequest</code>
	 * @param response <code>HttpServletResponse</code>
     * @exception ServletException
     * @exception IOException
     */
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
   throws ServletException, IOException {
       // Example: ".../webservice/Loan/2/submit" gives operation "submit" and serviceAndVersion
       // "Loan/2", assuming the trim helpers strip as their names say.
       String requestURL = getRequestURL(request);
       //The last token corresponds to the soap action or the port type
       String operation = requestURL.substring(requestURL.lastIndexOf("/") + 1);
       //The URL without the operation
       String urlSuffix = URLUtils.trimPortTypeSuffix(requestURL, "/" + operation);
       //Trim off the leading part of the request URL corresponding to the URL prefix
       String serviceAndVersion = URLUtils.trimHostNamePrefix(urlSuffix, WEBSERVICE_STRING);

       // processId may be null when the service is unknown; the key then begins "null:" and
       // normally finds no creator, giving a 404.
       WebServiceGlobalResources resources = WebServiceGlobalResources.getInstance();
       Map urlSuffixToProcessIdMap = resources.getUrlSuffixToProcessIdMap();
       //Get the process ID corresponding to the processID|processName/version
       String processId = (String) urlSuffixToProcessIdMap.get(serviceAndVersion);

       // Saved before the try so the finally block always restores the caller's context class
       // loader, even on the early 404 return.
       ClassLoader saveMe = Thread.currentThread().getContextClassLoader();

       try {
       	// The task creator key combines process, operation and the SOAPAction header, e.g.
       	// "P1:submit/urn:submit".
       	String soapAction = StringUtils.unescapeQuotes(request.getHeader("SOAPAction"));
           String key = processId+":"+operation+"/"+soapAction; 
           Map urlSuffixToTaskCreatorMap = resources.getUrlSuffixToTaskCreatorMap();
       	AbstractTaskCreator taskCreator = (AbstractTaskCreator) urlSuffixToTaskCreatorMap.get(key);
       	if (taskCreator == null) {
       		response.sendError(
       				HttpServletResponse.SC_NOT_FOUND,
       				"No Listener configured for request URL: " +
       				    request.getRequestURL().toString());
                return;
       	}
       //Set the context classloader
           Thread.currentThread().setContextClassLoader(taskCreator.getClass().getClassLoader());
           // The creator may return null, in which case nothing runs and the response is left as
           // the container defaults it.
           AbstractTask task = taskCreator.createtTask(request, response);
           if (task != null)
           		task.run();
        } catch (Exception e) {
       	// Status and content type are set before rethrowing so the error response is marked as a
       	// 500 XML reply.
       	response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
       	response.setContentType("text/xml");
           throw new ServletException(e);
        } finally {
       	//Undo any classloading changes
          	Thread.currentThread().setContextClassLoader(saveMe);
        }
   }

    /**
     * End of this servlet
     */
   public void destroy() {
      super.destroy();
   }

   
   
   /**
    * Decodes the full request URL with the request's character encoding, or UTF-8 when none is
    * set, so percent-escaped process names match map keys.
    */
   private String getRequestURL(HttpServletRequest request) throws UnsupportedEncodingException{
   		String requestURL = null;
   		if( request.getCharacterEncoding() != null ){
   			requestURL = URLDecoder.decode(request.getRequestURL().toString(), request.getCharacterEncoding());
   		}else{
   			requestURL = URLDecoder.decode(request.getRequestURL().toString(), "UTF-8");
   		}
   		return requestURL;
   }
}
