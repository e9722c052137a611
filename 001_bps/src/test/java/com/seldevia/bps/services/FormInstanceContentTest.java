package com.seldevia.bps.services;

import static org.junit.Assert.assertEquals;

import com.seldevia.bps.test.WorkItemExecutionContextMockup;
import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * A print form instance takes a file as its content: an ODF document as odt, anything else as xml.
 */
public class FormInstanceContentTest {

	@Test
	public void printFormContentIsOdtOrXml() throws Exception {
		System.setProperty("docbase.dir", "target/docbases");
		IDfSession session = DocbaseUtils.createIDfSessionManager("FormInstanceContentTest", "tester", "secret")
				.getSession("FormInstanceContentTest");
		IDfSysObject template = (IDfSysObject) session.newObject("dm_xfm_form");
		template.setString("template_type", "print_form_profile");
		template.save();
		IDfSysObject instance = (IDfSysObject) session.newObject("dm_xfm_form");
		instance.save();
		String instanceId = instance.getObjectId().getId();
		WorkItemExecutionContextMockup context = new WorkItemExecutionContextMockup(session);

		File odf = File.createTempFile("form", ".odt", new File("target"));
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(odf));
		zip.putNextEntry(new ZipEntry("content.xml"));
		zip.write("<document-content/>".getBytes("UTF-8"));
		zip.close();
		context.setFormInstanceContent(instanceId, template.getObjectId().getId(), odf);
		assertEquals("odt", ((IDfSysObject) session.getObject(instance.getObjectId())).getContentType());
		assertEquals(odf.length(), ((IDfSysObject) session.getObject(instance.getObjectId())).getContent().available());

		File xml = File.createTempFile("form", ".xml", new File("target"));
		OutputStream out = new FileOutputStream(xml);
		out.write("<order/>".getBytes("UTF-8"));
		out.close();
		context.setFormInstanceContent(instanceId, template.getObjectId().getId(), xml);
		assertEquals("xml", ((IDfSysObject) session.getObject(instance.getObjectId())).getContentType());
	}
}
