/*
 * Replaces the XML content of a named activity with bytes read from a stream. save takes a session
 * from the manager given to the constructor, finds the activity by name, copies the whole stream
 * into memory, stores it as xml content and saves. The session is released in a finally block.
 * main builds this from five command-line arguments and exits with status 0 after the save.
 */
package com.seldevia.bps.utils;

import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UpdateServiceDefinition
{
	private String docbaseName = null;
	
	private IDfSessionManager sessionMgr = null;
	
	public UpdateServiceDefinition(IDfSessionManager sessionMgr, String docbaseName)
	{
		this.sessionMgr = sessionMgr;
		this.docbaseName = docbaseName;
	}
	
	public void save(String activityName, InputStream is)
		throws IOException, DfException
	{
		IDfSession session = sessionMgr.getSession(docbaseName);
		
		try
		{
			IDfActivity activity = (IDfActivity)session.getObjectByQualification(
					"dm_activity where object_name='" + escapeQuotes(activityName) + "'");
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			int len = 0;
			byte[] bytes = null;
			
			// read until the end of the stream
			do
			{
				bytes = new byte[512];
				// read returns -1 at the end of the stream, which ends the loop; only positive
				// counts are written, so the output holds exactly the stream's bytes.
				len = is.read(bytes);
				
				if (len > 0)
					os.write(bytes, 0, len);
			}
			while (len >= 0);
			
			activity.setContentType("xml");
			activity.setContent(os);
			
			activity.save();
		}
		finally
		{
			sessionMgr.release(session);
		}
	}
	
	// doubles single quotes so the value stays a DQL string literal
	private static String escapeQuotes(String value)
	{
		// A null name stays null; otherwise "O'Brien" becomes "O''Brien".
		if (value == null)
			return null;
		
		return value.replace("'", "''");
	}
	
	public static void main(String[] args) throws Exception
	{
		// Fewer than five arguments print the usage and exit with status 1.
		if (args.length < 5)
		{
			System.out.println("Usage: UpdateServiceDefinition docbaseName userName password, " +
					"activityName fileName");
			System.exit(1);
		}
		
		String docbaseName = args[0];
		String userName    = args[1];
		String password    = args[2];
		String activityName = args[3];
		String fileName = args[4];
		
		IDfSessionManager sessionManager = 
			DocbaseUtils.createIDfSessionManager(docbaseName, userName, password);
		
		FileInputStream is = new FileInputStream(fileName);
		
		UpdateServiceDefinition updateServiceDef = 
			new UpdateServiceDefinition(sessionManager, docbaseName);
		
		updateServiceDef.save(activityName, is);
		
		System.exit(0);
	}
}
