/*
 * Contract for types that take in DOM nodes, with a separate handler for the root.
 */
package net.evvonor.file.formats;

import org.w3c.dom.Node;

public interface IXMLFileType {
	void readXMLNode(Node node);
	void readRoot(Node node);

}
