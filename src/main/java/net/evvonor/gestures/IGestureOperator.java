/*
 * Declares the editing operations that gestures can trigger: undo and repeat, node structure and
 * clipboard edits, node attribute editors, and text formatting.
 */
package net.evvonor.gestures;

public interface IGestureOperator {
	void undo();

	void repeat();

	void addNode();

	void addNodeSibling();

	void removeNode();

	void nodeShiftUp();

	void nodeShiftDown();

	void nodeHyperlink();

	void nodeCopy();

	void nodeCut();

	void nodePaste();

	void nodeColour();

	void nodeNotes();

	void nodeLinks();

	void nodeStyles();

	void nodeIcons();

	void nodeGraphic();

	void textMode();

	void textColour();

	void textBold();

	void textItalic();

	void textStrike();

	void textBigger();

	void textSmaller();
}
