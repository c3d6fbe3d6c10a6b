package net.evvonor.file.formats;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a whole DOM to a stream as UTF-8 XML. All the work happens in the constructor.
 */
public class XmlTransformer {

	/**
	 * Node names are written as they are and no indentation is added, so the root's first child
	 * stays its first element. The stream is flushed but not closed. Errors are rethrown unchecked,
	 * so a failed write fails the save.
	 */
	public XmlTransformer(Document doc, OutputStream os) {
		try {
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.transform(new DOMSource(doc), new StreamResult(os));
			os.flush();
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
