/*
 * String helpers that cut a URL path at the first occurrence of a marker, keeping what follows or
 * what precedes it, plus a check for the file protocol.
 */
package com.seldevia.bps.utils;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils
{
	public static String trimHostNamePrefix(String urlPath, String fromStr)
	{
		int indexOfStr = urlPath.indexOf(fromStr);
		
		if(indexOfStr > 0)
		{
			return urlPath.substring(indexOfStr+fromStr.length());
		}
		else
			throw new RuntimeException("URLPath: "+urlPath+" does not contain the String "+fromStr);
	}
	
	public static boolean isFileProtocol(String fileURL) throws MalformedURLException
	{
		URL url = new URL(fileURL);
		
		if(url.getProtocol().equals("file"))
			return true;
		else
			return false;
	}
	
	public static String trimPortTypeSuffix(String urlPath, String fromStr)
	{
		int indexOfStr = urlPath.indexOf(fromStr);
		
		if(indexOfStr > 0)
		{
			return urlPath.substring(0,indexOfStr);
		}
		else
			throw new RuntimeException("URLPath: "+urlPath+" does not contain the String "+fromStr);
	}
}
