/*
 * Lists the published process web services, sorted by process name. getWebservicesEndpointInfo
 * walks the process ids of the shared id-to-name map, pairs each with the cached WSDL document of
 * the same id and a relative URL, and wraps them in WSDLInfo. Each WSDLInfo reads, at
 * construction, the WSDL's port types and the operation names under each, keeping only those
 * strings rather than the document.
 */
package com.seldevia.bps.inbound.webservice;

import com.seldevia.bps.inbound.WebServiceGlobalResources;
import com.seldevia.bps.utils.ReadWriteLockAwareMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ListWebservices
{
	private static final String WS_URL_SUFFIX = "webservice/";

	public static List<WSDLInfo> getWebservicesEndpointInfo()
	{
		final ReadWriteLockAwareMap<String, Document> processIDToWSDLDocumentMap = WebServiceGlobalResources.getInstance().getProcessIDToWSDLDocumentMap();
		final ReadWriteLockAwareMap<String, String> processIdToNameMap = WebServiceGlobalResources.getInstance().getProcessIdToNameMap();
		List<WSDLInfo> wsdlInfoList = new ArrayList<ListWebservices.WSDLInfo>();
		// Only ids present in the name map are listed; the WSDL document is looked up by the same
		// id.
		for (String processId : processIdToNameMap.keySet())
		{
			// The URL is relative: for id "abc" it is "webservice/abc".
			String wsdlUrl = WS_URL_SUFFIX + processId;
			String processName = processIdToNameMap.get(processId);
			Document wsdlDoc = processIDToWSDLDocumentMap.get(processId);

			WSDLInfo wsdlInfo = new WSDLInfo(processId, processName, wsdlUrl, wsdlDoc);
			wsdlInfoList.add(wsdlInfo);
		}

		// Order comes from WSDLInfo.compareTo, so entries sort by process name.
		Collections.sort(wsdlInfoList);

		return wsdlInfoList;
	}

	/**
	 * The raw Comparable makes compareTo take Object; comparing with any other type throws
	 * ClassCastException.
	 */
	public static class WSDLInfo implements Comparable
	{
		private String processName;
		private String wsdlUrl;
		private Map<String, List<String>> operations;
		private String processId;

		public String getProcessName()
		{
			return processName;
		}

		public String getProcessId()
		{
			return processId;
		}

		public String getWsdlUrl()
		{
			return wsdlUrl;
		}

		public Map<String, List<String>> getOperations()
		{
			return operations;
		}

		public WSDLInfo(String processID, String processNameStr, String url, Document wsdlDoc)
		{
			this.processId = processID;
			this.processName = processNameStr;
			this.wsdlUrl = url;
			setPortTypeAndOperations(wsdlDoc);
		}

		/**
		 * On XPathExpressionException the operations map is left empty instead of failing
		 * construction.
		 */
		private void setPortTypeAndOperations(Document wsdlDoc)
		{
			try
			{
				operations = getWSDLOperations(wsdlDoc);
			}
			catch (XPathExpressionException e)
			{
				operations = new HashMap<String, List<String>>();
			}
		}

		/**
		 * Elements are matched by WSDL namespace URI and local name, so any prefix works, and
		 * operations are found at any depth under the portType. A portType with operations "start"
		 * and "cancel" yields {portTypeName=[start, cancel]} in document order; a repeated
		 * portType name keeps the last list.
		 */
		private Map<String, List<String>> getWSDLOperations(Document doc) throws XPathExpressionException
		{
			final String WSDL_NS_URI = "http://schemas.xmlsoap.org/wsdl/";
			Map<String, List<String>> portTypeOperationsMap = new HashMap<String, List<String>>();
			NodeList portTypeNodeList = doc.getElementsByTagNameNS(WSDL_NS_URI, "portType");
			for (int i = 0; i < portTypeNodeList.getLength(); i++)
			{
				Element portTypeNode = (Element) portTypeNodeList.item(i);
				String portTypeName = portTypeNode.getAttribute("name");
				List<String> operationList = new ArrayList<String>();

				NodeList operationNodeList = portTypeNode.getElementsByTagNameNS(WSDL_NS_URI, "operation");
				for (int j = 0; j < operationNodeList.getLength(); j++)
				{
					Element operationNode = (Element) operationNodeList.item(j);
					operationList.add(operationNode.getAttribute("name"));
				}

				portTypeOperationsMap.put(portTypeName, operationList);
			}
			return portTypeOperationsMap;
		}

		@Override
		public String toString()
		{
			final StringBuilder builder = new StringBuilder();
			builder.append("processId: " + processId);
			builder.append("\n");
			builder.append("processName: " + processName);
			builder.append("\n");
			builder.append("wsdl url: " + wsdlUrl);
			builder.append("\n");
			builder.append("operations: " + operations);
			builder.append("\n");
			return builder.toString();
		}

		/**
		 * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
		 */
		@Override
		public int compareTo(Object other)
		{
			WSDLInfo wsdlInfo = (WSDLInfo) other;
			return this.processName.compareTo(wsdlInfo.getProcessName());
		}

		/**
		 * Equality uses only the process name and operations; process id and URL are ignored.
		 */
		@Override
		public boolean equals(Object other)
		{
			if (!(other instanceof WSDLInfo))
			{
				return false;
			}

			WSDLInfo wsdlInfo = (WSDLInfo) other;
			return wsdlInfo.getProcessName().equals(this.processName) && wsdlInfo.getOperations().equals(this.operations);
		}
	}
}
