package org.conqat.lib.commons.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Helpers for parsing and traversing XML DOM trees. */
public final class XMLUtils {

	private XMLUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the input into a namespace-unaware DOM document. Document type declarations are rejected, so untrusted
	 * input cannot refer to external entities.
	 */
	public static Document parse(InputSource input) throws IOException, SAXException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Secure processing makes the JDK parser enforce its limits, such as the limit on
			// entity expansion.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// A factory that does not know this feature throws ParserConfigurationException here,
			// which is then rethrown below as IllegalStateException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setXIncludeAware(false);
			// Entity references stay unexpanded in the tree.
			factory.setExpandEntityReferences(false);
			// The factory defaults leave the builder namespace-unaware, so tag names keep their
			// prefixes.
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(input);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("The XML parser could not be configured", e);
		}
	}

	/** Returns the element nodes of the node list, in order. */
	public static List<Element> elementNodes(NodeList nodes) {
		List<Element> result = new ArrayList<>();
		// Skips text, comment and other non-element nodes, such as the whitespace between tags.
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	/** Returns the first direct child element with the given tag name, or {@code null} if there is none. */
	public static Element getNamedChild(Element parent, String tagName) {
		// Looks only at direct children, unlike getElementsByTagName. The tag name must match
		// exactly, including any prefix.
		for (Element child : elementNodes(parent.getChildNodes())) {
			if (child.getTagName().equals(tagName)) {
				return child;
			}
		}
		return null;
	}
}
