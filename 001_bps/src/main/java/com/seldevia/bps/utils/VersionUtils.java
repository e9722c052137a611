/*
 * Reads version attributes from the manifest of the jar that a given class was loaded from.
 */
package com.seldevia.bps.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class VersionUtils
{	
	private VersionUtils()
	{
	}

	//build or implementation version that is stored in manifest file
	public static String getVersionFromManifestFile(Class clazz, String build)
	{
	    JarInputStream jarInputStream = null;
		
	    String version = null;

	    try
		{		
			// The code-source location of the class is opened as a jar stream; any failure on the
			// way, such as a missing code source or manifest, is printed and yields null.
			URL url = clazz.getProtectionDomain().getCodeSource().getLocation();

 			jarInputStream = new JarInputStream(url.openStream());

			Manifest mf = jarInputStream.getManifest();
			
			// The build argument selects the attribute ignoring case: "build" or "BUILD" read
			// Build-Version, and any other value reads Implementation-Version.
			if(build.equalsIgnoreCase("build"))
				version = mf.getMainAttributes().getValue("Build-Version");
			else
				version = mf.getMainAttributes().getValue("Implementation-Version");
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			version = null;
		}
		finally
		{
		    // The stream is closed even after a failure, and an error while closing is ignored.
		    if (jarInputStream != null)
		        try { jarInputStream.close(); jarInputStream = null; } catch (IOException ioe) { jarInputStream = null; }
		}
		
		return version;
	}
	
	public static void main(String[] args) 
	{
	    InputStream is = null;
	    
		try
		{
			// main prints the Build-Version of one fixed jar path and prints a stack trace if the
			// jar or its manifest cannot be read.
			File f=new File("C:\\bpm73\\bps\\WEB-INF\\lib\\bpm_infra.jar");
			
			JarFile jarFile = new JarFile(f);
			
			Manifest mf = jarFile.getManifest();
			
			Attributes attr = mf.getMainAttributes();
			
			System.out.println("build version = "+attr.getValue("Build-Version"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
		    if (is != null)
		        try { is.close(); is = null; } catch (IOException ioe) { is = null; }
		}
	}
}
