package com.seldevia.bps.utils;

import com.seldevia.bps.inbound.messageStore.MessageStoreConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Prepares the inbound messages that are sent to the debugger.
 */
public class DebuggerProtocolMessageUtils
{
	/**
	 * Returns a copy of a message in the message store form without the attributes that only the
	 * message store reads (fullname and type); the given document is left unchanged.
	 */
	public static Object stripAttributes(Document message)
	{
		// A deep clone, so removing attributes leaves the caller's document as it was.
		Document copy = (Document) message.cloneNode(true);
		// The list is live, but removing attributes does not change which elements it holds, so
		// indexing stays valid.
		NodeList elements = copy.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element element = (Element) elements.item(i);
			// An element without the attribute is left as it is.
			element.removeAttribute(MessageStoreConstants.MESSAGE_STORE_FULL_NAME);
			element.removeAttribute(MessageStoreConstants.MESSAGE_STORE_ELEMENT_TYPE);
		}
		return copy;
	}
}
