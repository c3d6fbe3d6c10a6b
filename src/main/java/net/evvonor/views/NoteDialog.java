/*
 * Holds a note dialog together with its text field and the id of the node being edited. setEdit
 * must be called before getText, getPosition or setPosition, and setDialog before commit, which
 * only dismisses the dialog.
 */
package net.evvonor.views;

import android.app.Dialog;
import android.widget.EditText;

public class NoteDialog {
	private static final String TAG = "NoteDialog";
	
	private Dialog dialog;
	public boolean cancelled = false;
	private EditText edit;
	private String nodeId;
	
	public NoteDialog(String id) {
		nodeId = id;
	}
	
	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	
	public void setEdit(EditText edit) {
		this.edit = edit;
	}
	
	public void commit() {
		dialog.dismiss();
	}

	public String getNodeId() {
		return nodeId;
	}
	
	public String getText() {
		return edit.getText().toString();
	}
	
	public int getPosition() {
		return edit.getSelectionStart();
	}
	
	public void setPosition(int pos) {
		edit.setSelection(pos);
	}
}
