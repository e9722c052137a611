// Stand-in for the outside test kit: creates the package objects of a sample workflow state.
package com.seldevia.test;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a workflow state file and creates and saves one object per package:
 * <pre>
 * &lt;WorkflowState&gt;
 *   &lt;Package name="order" type="dm_document"&gt;
 *     &lt;Attribute name="object_name" value="order 1"/&gt;
 *     &lt;Content type="xml"&gt;&lt;order&gt;...&lt;/order&gt;&lt;/Content&gt;
 *   &lt;/Package&gt;
 * &lt;/WorkflowState&gt;
 * </pre>
 * Attributes are set as strings; the content (the first element inside Content) is set on
 * sysobjects with the given content type.
 */
public class PackageLoader {

	private final Map<String, IDfPersistentObject> packages = new LinkedHashMap<String, IDfPersistentObject>();

	public PackageLoader(IDfSession session, InputStream workflowState) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(workflowState).getDocumentElement();
		NodeList packageElements = root.getElementsByTagName("Package");
		for (int i = 0; i < packageElements.getLength(); i++) {
			Element packageElement = (Element) packageElements.item(i);
			IDfPersistentObject object = session.newObject(packageElement.getAttribute("type"));
			NodeList attributes = packageElement.getElementsByTagName("Attribute");
			for (int j = 0; j < attributes.getLength(); j++) {
				Element attribute = (Element) attributes.item(j);
				object.setString(attribute.getAttribute("name"), attribute.getAttribute("value"));
			}
			Element content = (Element) packageElement.getElementsByTagName("Content").item(0);
			if (content != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				Node data = content.getFirstChild();
				while (data != null && data.getNodeType() != Node.ELEMENT_NODE) {
					data = data.getNextSibling();
				}
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(data), new StreamResult(bytes));
				((IDfSysObject) object).setContentType(content.getAttribute("type"));
				((IDfSysObject) object).setContent(bytes);
			}
			object.save();
			packages.put(packageElement.getAttribute("name"), object);
		}
	}

	/** The created objects by package name, in file order. */
	public Map<String, IDfPersistentObject> getPackages() {
		return packages;
	}
}
