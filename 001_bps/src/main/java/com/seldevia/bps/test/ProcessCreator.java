/*
 * Reads a process description from XML and turns it into the three lists that
 * FunctionalTestUtils.createProcess needs: packages, process variables and activities. The
 * constructor parses the stream and fills all three lists at once. After that, createProcess can
 * be called any number of times and passes the same lists each time.
 */
package com.seldevia.bps.test;

import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bpm.sdt.IDfPrimitiveType;
import com.seldevia.bps.mapper.PackageInfo;
import com.seldevia.bps.utils.XMLUtils;
import com.seldevia.fc.client.IDfSessionManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ProcessCreator {
	
	private Document doc = null;
	private List<PVInfo> procVarInfos = new ArrayList<PVInfo>();
	private List<ActInfo> actInfos = new ArrayList<ActInfo>();
	private List<PackageInfo> packageInfos = new ArrayList<PackageInfo>();
	
	public ProcessCreator(InputStream is) throws Exception {
		this.doc = XMLUtils.parse(is);
		loadData();
	}
	
	public IDfProcessEx createProcess(IDfSessionManager sessionMgr, String docbase_name,String processName, 
			String username) throws Exception {
		return FunctionalTestUtils.createProcess(sessionMgr, docbase_name, processName, procVarInfos, username, packageInfos, actInfos);
	}
	
	private void loadData() throws Exception {
		
		// Each Package element must carry name, type and flag attributes. A missing attribute
		// makes getNamedItem return null, so the getNodeValue call after it fails. A flag that is
		// not a decimal integer makes parseInt throw NumberFormatException.
		NodeList nl = XMLUtils.getElements(doc,"/BPM/Process/Packages/Package");
		for(int i=0; i<nl.getLength(); i++) {
			NamedNodeMap attribs = nl.item(i).getAttributes();
			String name = attribs.getNamedItem("name").getNodeValue();
			String type = attribs.getNamedItem("type").getNodeValue();
			int flag = Integer.parseInt(attribs.getNamedItem("flag").getNodeValue());
			packageInfos.add(new PackageInfo(name, type,flag));
		}
		
		nl = XMLUtils.getElements(doc,"/BPM/Process/Process_Variables/Variable");
		for(int i=0; i<nl.getLength(); i++) {
			NamedNodeMap attribs = nl.item(i).getAttributes();
			String name = attribs.getNamedItem("name").getNodeValue();
			// A variable without a type attribute is taken as a structured data type variable
			// named by its sdt attribute. When type is present, sdt is not read.
			if(attribs.getNamedItem("type") == null) {
				String sdt = attribs.getNamedItem("sdt").getNodeValue();
				procVarInfos.add(new PVInfo(name, sdt));
			} else {
				String type = attribs.getNamedItem("type").getNodeValue();
				procVarInfos.add(new PVInfo(name, IDfPrimitiveType.valueOf(type)));
			}
		}

		nl = XMLUtils.getElements(doc, "/BPM/Process/Activities/Activity");
		for(int i=0; i<nl.getLength(); i++) {
			NamedNodeMap attribs = nl.item(i).getAttributes();
			String name = attribs.getNamedItem("name").getNodeValue();
			String type = attribs.getNamedItem("type").getNodeValue();
			actInfos.add(new ActInfo(name, type));
		}
	}
}
