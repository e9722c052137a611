package com.seldevia.bps.inbound.webservice;

import com.seldevia.bps.inbound.WebServiceGlobalResources;
import com.seldevia.bps.utils.ElementNamespaceContext;
import com.seldevia.bps.utils.XPathUtils;
import com.seldevia.fc.common.DfLogger;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * General utility methods related to Web Service routing.
 */
public class RoutingUtils
{
	private static final String BPS_WEBSERVICE_SERVLET_PATH = "/bps/webservice/";

	/**
	 * Returns the WSDL document for the given request
	 * 
	 * @param requestUrl
	 * @return The WSDL document for the given request, or null if an error occurs
	 */
	public static Document getWSDLDocument(final String requestUrl)
	{
		try
		{
			return getWSDLDocumentInternal(requestUrl);
		}
		catch (Throwable t)
		{
			// Every failure, including an unknown suffix, is logged and turned into a null return.
			DfLogger.error(null, "Error in generating wsdl document for request {0}",
					new String[] { requestUrl }, t);
			return null;
		}
	}

	/**
	 * Returns the WSDL document for the given request
	 * 
	 * @param requestUrl
	 * @return The WSDL document for the given request
	 * @throws MalformedURLException
	 * @throws XPathExpressionException
	 */
	private static Document getWSDLDocumentInternal(final String requestUrl)
			throws MalformedURLException, XPathExpressionException
	{
		final URL url = new URL(requestUrl);
		final String urlPath = url.getPath();
		int index = urlPath.indexOf(BPS_WEBSERVICE_SERVLET_PATH);

		String urlSuffix = null;
		if (index >= 0)
		{
			// The suffix is everything after "/bps/webservice/", e.g. "/ctx/bps/webservice/order"
			// gives "order".
			urlSuffix = urlPath.substring(index + BPS_WEBSERVICE_SERVLET_PATH.length());

			String processId = WebServiceGlobalResources.getInstance()
					.getUrlSuffixToProcessIdMap().get(urlSuffix);

			// If the suffix is not mapped, processId is null and the map lookup and later update
			// act on that null. Each request gets its own copy of the cached document.
			Document doc = (Document) WebServiceGlobalResources.getInstance()
					.getProcessIDToWSDLDocumentMap().get(processId).cloneNode(true);

			// The path is absolute, so it replaces the whole request path while keeping the
			// scheme, host and port.
			URL endPointUrl = new URL(url, BPS_WEBSERVICE_SERVLET_PATH + processId);
			// Only the copy is changed, so each caller gets the endpoint of its own request.
			updateEndPointUrl(doc, endPointUrl.toString());

			return doc;
		}
		else
		{
			throw new RuntimeException("Invalid Request URL " + requestUrl);
		}
	}

	private static void updateEndPointUrl(final Document doc, String location)
			throws XPathExpressionException
	{
		final ElementNamespaceContext nsc = new ElementNamespaceContext(
				doc.getDocumentElement());
		nsc.addPrefixNS("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
		nsc.addPrefixNS("wsdl", "http://schemas.xmlsoap.org/wsdl/");
		nsc.addPrefixNS("soap12", "http://schemas.xmlsoap.org/wsdl/soap12/");

		final NodeList nl = XPathUtils.getSelectedNodeList(doc,
				"/wsdl:definitions/wsdl:service/wsdl:port", nsc);

		for (int i = 0; i < nl.getLength(); i++)
		{
			final Node node = nl.item(i);

			String portTypeNodeValue = XPathUtils.getValue(node, "@name");
			// A port named "OrderPort" yields port type "Order"; a name without "Port" makes
			// lastIndexOf return -1 and substring throw.
			final String portTypeName = portTypeNodeValue.substring(0,
					portTypeNodeValue.lastIndexOf("Port"));

			Node soap11LocationNode = XPathUtils.getSelectSingleNode(node,
					"soap:address/@location", nsc);
			// Ports may declare SOAP 1.1, SOAP 1.2 or both addresses; each one present gets the
			// same location.
			if (soap11LocationNode != null)
			{
				soap11LocationNode.setNodeValue(location + '/' + portTypeName);
			}

			Node soap12LocationNode = XPathUtils.getSelectSingleNode(node,
					"soap12:address/@location", nsc);
			if (soap12LocationNode != null)
			{
				soap12LocationNode.setNodeValue(location + '/' + portTypeName);
			}
		}
	}
}
