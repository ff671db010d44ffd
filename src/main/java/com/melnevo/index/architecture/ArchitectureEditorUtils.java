/*
 * Converts an architecture from the editor's JSON model into an architecture definition, and a
 * definition into XML text. The XML is built by string concatenation: a root element carrying the
 * project, plus the creator and creation date when present. Under it comes one component element
 * per component, with one code-mapping child per regex, and one allow or deny element per policy.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureXml;

import java.util.List;
import java.util.Objects;

import org.conqat.engine.index.shared.ArchitectureCreationModificationInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Converts architectures between the editor's JSON model, the definition and the XML text the editor writes. */
public final class ArchitectureEditorUtils {

	/**
	 * Throws on any call, so even a reflective call cannot create an instance; all methods are
	 * static.
	 */
	private ArchitectureEditorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the definition of the architecture sent by the editor. */
	public static ArchitectureDefinition writeArchitectureDefinition(ArchitectureInfo architectureInfo) {
		ArchitectureDefinition architecture = new ArchitectureDefinition(null);
		for (ArchitectureInfo.ComponentInfo component : architectureInfo.components()) {
			// A component sent without regexes gets an empty list instead of null.
			architecture.getComponents().add(new ArchitectureDefinition.Component(component.name(),
					Objects.requireNonNullElse(component.codeRegexes(), List.of())));
		}
		for (ArchitectureInfo.PolicyInfo policy : architectureInfo.policies()) {
			architecture.getPolicies().add(
					new ArchitectureDefinition.Policy(policy.source(), policy.target(), policy.allowed()));
		}
		return architecture;
	}

	/** Returns the XML text of the architecture of the project. */
	public static String architectureDefinitionToXML(ArchitectureDefinition architecture, PublicProjectId projectId) {
		// The root tag is left open here so that attributes can be appended before the closing ">"
		// further down.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + ArchitectureXml.ROOT);
		appendAttribute(xml, ArchitectureXml.PROJECT, projectId.toString());
		ArchitectureCreationModificationInfo info = architecture.getCreationAndModificationInfo();
		// The creator and creation date are written only when the definition has creation info;
		// nothing else from that info goes into the XML.
		if (info != null) {
			appendAttribute(xml, ArchitectureXml.CREATED_BY, info.getCreatedBy());
			appendAttribute(xml, ArchitectureXml.CREATION_DATE, String.valueOf(info.getCreatedAt()));
		}
		xml.append(">\n");
		for (ArchitectureDefinition.Component component : architecture.getComponents()) {
			xml.append("\t<" + ArchitectureXml.COMPONENT);
			appendAttribute(xml, ArchitectureXml.NAME, component.name());
			xml.append(">\n");
			for (String regex : component.codeRegexes()) {
				xml.append("\t\t<" + ArchitectureXml.CODE_MAPPING);
				appendAttribute(xml, ArchitectureXml.REGEX, regex);
				xml.append("/>\n");
			}
			xml.append("\t</" + ArchitectureXml.COMPONENT + ">\n");
		}
		for (ArchitectureDefinition.Policy policy : architecture.getPolicies()) {
			// The element name depends on the flag: an allowed policy becomes an ALLOW element,
			// any other a DENY element.
			xml.append("\t<" + (policy.allowed() ? ArchitectureXml.ALLOW : ArchitectureXml.DENY));
			appendAttribute(xml, ArchitectureXml.SOURCE, policy.source());
			appendAttribute(xml, ArchitectureXml.TARGET, policy.target());
			xml.append("/>\n");
		}
		return xml.append("</" + ArchitectureXml.ROOT + ">\n").toString();
	}

	/** Appends the attribute with its escaped value. */
	private static void appendAttribute(StringBuilder xml, String name, String value) {
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again; for example a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
		xml.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("<", "&lt;")
				.replace("\"", "&quot;")).append('"');
	}
}
