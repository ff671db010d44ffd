/*
 * Parses architecture XML into an ArchitectureDefinition in one static pass: parse the text, check
 * the root tag, read the optional creation info, collect the components with their checked
 * regexes, then the policies. Component names are gathered into a set before any policy is read,
 * so a policy may name a component declared anywhere in the file. Malformed XML, a wrong root, a
 * missing or repeated component name, a bad regex or a policy naming an unknown component each end
 * in a ConQATException that names the uniform path.
 */
package com.melnevo.index.architecture.scope;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.index.shared.ArchitectureCreationModificationInfo;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an architecture from its XML text ({@code conqat-architecture} with {@code component} elements holding
 * {@code code-mapping} regexes, and {@code allow} / {@code deny} policies between named components).
 */
public final class ArchitectureDefinitionReader {

	private ArchitectureDefinitionReader() {
	}

	/** Reads the architecture file of the uniform path; fails if the XML is malformed or inconsistent. */
	public static ArchitectureDefinition read(String uniformPath, String xml) throws ConQATException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The second feature makes the parser reject any document with a DOCTYPE declaration,
			// so such input fails here and is reported as invalid XML below.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ConQATException("Architecture " + uniformPath + " is not valid XML: " + e.getMessage(), e);
		}
		if (!root.getTagName().equals(ArchitectureXml.ROOT)) {
			throw new ConQATException("Architecture " + uniformPath + " must have the root element "
					+ ArchitectureXml.ROOT);
		}
		ArchitectureDefinition architecture = new ArchitectureDefinition(uniformPath);
		// Creation info is set only when both attributes are present; with one or neither it stays
		// null, which the definition treats as unknown.
		if (root.hasAttribute(ArchitectureXml.CREATED_BY) && root.hasAttribute(ArchitectureXml.CREATION_DATE)) {
			architecture.setCreationAndModificationInfo(ArchitectureCreationModificationInfo.created(
					root.getAttribute(ArchitectureXml.CREATED_BY),
					Long.parseLong(root.getAttribute(ArchitectureXml.CREATION_DATE))));
		}
		Set<String> names = new HashSet<>();
		for (Element component : children(root, ArchitectureXml.COMPONENT)) {
			String name = component.getAttribute(ArchitectureXml.NAME);
			// DOM getAttribute yields an empty string for a missing attribute, so a nameless
			// component fails here; Set.add returning false catches a repeat, e.g. a second
			// component named "core".
			if (name.isEmpty() || !names.add(name)) {
				throw new ConQATException("Architecture " + uniformPath + " has a component without a unique name");
			}
			List<String> regexes = new ArrayList<>();
			// Only direct children count; a component with no code-mapping gets an empty regex
			// list.
			for (Element mapping : children(component, ArchitectureXml.CODE_MAPPING)) {
				regexes.add(checkRegex(uniformPath, mapping.getAttribute(ArchitectureXml.REGEX)));
			}
			architecture.getComponents().add(new ArchitectureDefinition.Component(name, regexes));
		}
		// All allow policies are added before all deny policies, so the policy list is grouped by
		// kind, not in document order.
		for (String policyTag : List.of(ArchitectureXml.ALLOW, ArchitectureXml.DENY)) {
			for (Element policy : children(root, policyTag)) {
				String source = policy.getAttribute(ArchitectureXml.SOURCE);
				String target = policy.getAttribute(ArchitectureXml.TARGET);
				// Because empty names were rejected above, a policy lacking a source or target
				// attribute never matches and fails here too.
				if (!names.contains(source) || !names.contains(target)) {
					throw new ConQATException("Architecture " + uniformPath + " has a policy from '" + source
							+ "' to '" + target + "' between unknown components");
				}
				architecture.getPolicies().add(new ArchitectureDefinition.Policy(source, target,
						policyTag.equals(ArchitectureXml.ALLOW)));
			}
		}
		return architecture;
	}

	/** Returns the regex if it compiles. */
	private static String checkRegex(String uniformPath, String regex) throws ConQATException {
		try {
			// The compiled pattern is only a validity test and is discarded; the definition keeps
			// the raw regex string.
			Pattern.compile(regex);
			return regex;
		} catch (PatternSyntaxException e) {
			throw new ConQATException("Architecture " + uniformPath + " has an invalid code mapping: " + regex, e);
		}
	}

	/** Returns the child elements of the element with the tag name. */
	private static List<Element> children(Element element, String tagName) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = element.getChildNodes();
		// getChildNodes returns direct children only, unlike getElementsByTagName, which would
		// also match nested elements; text and comment nodes fail the instanceof test and are
		// skipped.
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element child && child.getTagName().equals(tagName)) {
				result.add(child);
			}
		}
		return result;
	}
}
