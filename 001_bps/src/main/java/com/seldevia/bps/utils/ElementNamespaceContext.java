/*
 * Gives javax.xml XPath a NamespaceContext over a DOM element. Lookups check the explicitly added
 * prefix map before the scope element's in-scope declarations. A prefix bound nowhere resolves to
 * XMLConstants.NULL_NS_URI. Reverse lookups collect prefixes from both sources.
 */
package com.seldevia.bps.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Element;

/**
 * Resolves XPath prefixes: first those added with addPrefixNS, then those declared on the scope
 * element and its ancestors.
 */
public class ElementNamespaceContext implements NamespaceContext
{
	private final Element scope;

	private final Map<String, String> prefixToNS = new HashMap<String, String>();

	public ElementNamespaceContext(Element scope)
	{
		this.scope = scope;
	}

	public void addPrefixNS(String prefix, String namespaceURI)
	{
		prefixToNS.put(prefix, namespaceURI);
	}

	public String getNamespaceURI(String prefix)
	{
		String namespaceURI = prefixToNS.get(prefix);
		// DOM lookupNamespaceURI takes null, not the empty default prefix, to mean the default
		// namespace, so the default prefix is translated before the call.
		if (namespaceURI == null)
			namespaceURI = scope.lookupNamespaceURI(XMLConstants.DEFAULT_NS_PREFIX.equals(prefix) ? null : prefix);
		// NamespaceContext callers expect NULL_NS_URI rather than null for an unbound prefix, so
		// null is never returned here.
		return namespaceURI == null ? XMLConstants.NULL_NS_URI : namespaceURI;
	}

	public String getPrefix(String namespaceURI)
	{
		Iterator prefixes = getPrefixes(namespaceURI);
		return prefixes.hasNext() ? (String) prefixes.next() : null;
	}

	public Iterator getPrefixes(String namespaceURI)
	{
		List<String> prefixes = new ArrayList<String>();
		for (Map.Entry<String, String> entry : prefixToNS.entrySet())
		{
			if (entry.getValue().equals(namespaceURI))
				prefixes.add(entry.getKey());
		}
		// The scope element's prefix goes after any added prefixes and is skipped if already
		// listed. So getPrefix prefers an added prefix, and among several added ones HashMap order
		// decides.
		String prefix = scope.lookupPrefix(namespaceURI);
		if (prefix != null && !prefixes.contains(prefix))
			prefixes.add(prefix);
		return prefixes.iterator();
	}
}
