package com.ibm.osg.smf.ide;

import com.ibm.pvc.picoxml.XmlException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One element of a parsed XML message.
 */
public class Node {
	protected Element element;

	protected Node(Element element) {
		this.element = element;
	}

	public static Node parseInputString(String s) throws XmlException, IOException {
		return parse(new InputSource(new StringReader(s)));
	}

	public static Node parseInputStream(InputStream is) throws XmlException, IOException {
		return parse(new InputSource(is));
	}

	protected static Node parse(InputSource source) throws XmlException, IOException {
		try {
			return new Node(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement());
		} catch (SAXException e) {
			throw new XmlException(e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new XmlException(e.getMessage());
		}
	}

	/**
	 * @return this element if it has the name, else its first descendant of that name, depth first; null if none
	 */
	public Node firstOccurrenceOf(String name) {
		if (element.getTagName().equals(name)) {
			return this;
		}
		NodeList found = element.getElementsByTagName(name);
		return found.getLength() == 0 ? null : new Node((Element) found.item(0));
	}

	public String getText() {
		return element.getTextContent();
	}

	/**
	 * @return the attribute's value, null if absent
	 */
	public String getAttributeValue(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
