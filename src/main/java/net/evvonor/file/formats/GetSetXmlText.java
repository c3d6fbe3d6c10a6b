/*
 * Shared helper, created on the first getInstance call, that reads and writes a DOM node's text
 * content.
 */
package net.evvonor.file.formats;

import org.w3c.dom.Node;

public class GetSetXmlText {
	private static GetSetXmlText mInstance;
    private GetSetXmlText(){
    }
    public void setText(Node node, String s) {
        // The DOM's setTextContent removes all of the node's existing children first.
        node.setTextContent(s);
    }
    public String getText(Node node){
    	return node.getTextContent();
    }
    public static GetSetXmlText getInstance(){
        if (mInstance == null){
                mInstance = new GetSetXmlText();
        }
        return mInstance;
    }


}
