/*
 * Turns a drawn gesture into a command. The constructor loads the gesture library from a raw
 * resource. onGesturePerformed matches the drawing and either runs the best match or asks the
 * GestureSpace to confirm it. doGesture maps the action name through GestureLibrarian to one
 * IGestureOperator call, and confirmed and repeated actions re-enter through it.
 */
package net.evvonor.gestures;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStore;
import android.gesture.Prediction;

import java.util.ArrayList;

import net.evvonor.license.R;

public class GestureResponse implements
		GestureOverlayView.OnGesturePerformedListener, IUnsureActionHandler {

	private IGestureOperator mGestureOp;
	private GestureLibrary mLibrary;

	public GestureResponse(Context ctx, IGestureOperator gestureOp) {
		mGestureOp = gestureOp;
		mLibrary = GestureLibraries.fromRawResource(ctx, R.raw.gestures);
		mLibrary.load();
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Both modes are set again on every gesture before recognize, so stroke order and rotation
		// count when matching.
		mLibrary.setSequenceType(GestureStore.SEQUENCE_SENSITIVE);
		mLibrary.setOrientationStyle(GestureStore.ORIENTATION_SENSITIVE);
		ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

		// No prediction means nothing happens; otherwise only the first prediction is used. The
		// overlay must be a GestureSpace or the casts throw.
		if (predictions.size() > 0) {
			String action = predictions.get(0).name;

			// Above 2.2 the action runs at once, e.g. a score of 3.0. A score of 1.5 instead shows
			// the action's title followed by "?" for confirmation.
			if (predictions.get(0).score > 2.2f) {
				((GestureSpace) overlay).clearUnsure();
				doGesture(action, (GestureSpace) overlay);

			} else {
				String message = getActionLabel(overlay.getContext(), action)
						+ "?";
				((GestureSpace) overlay).unsureCommand(action, message);
			}
		}
	}

	public void doGesture(String action, GestureSpace gestureView) {
		GestureLibrarian.Gesture gesture = GestureLibrarian.get(action);
		if (gesture != null) {
			// The action is recorded on the view before dispatch; an unknown name skips both
			// recording and dispatch.
			gestureView.setLastAction(action);
			
			switch (gesture) {
			
				
			case ADD_NODE:
				mGestureOp.addNode();
				break;
				
			case ADD_SIBLING_NODE:
				mGestureOp.addNodeSibling();
				break;

			case REMOVE_NODE:
				mGestureOp.removeNode();
				break;
				
				
				
			case CUT_NODE:
				mGestureOp.nodeCut();
				break;
				
				
			case COPY_NODE:
				mGestureOp.nodeCopy();
				break;
				
				
			case PASTE_NODE:
				mGestureOp.nodePaste();
				break;
				
				
			case UNDO:
				mGestureOp.undo();
				break;
				
				
				
			case TEXT_MODE:
				mGestureOp.textMode();
				break;
				
			case TEXT_COLOUR:
				mGestureOp.textColour();
				break;

			case TEXT_BIGGER:
				mGestureOp.textBigger();
				break;

			case TEXT_SMALLER:
				mGestureOp.textSmaller();
				break;

			case TEXT_BOLD:
				mGestureOp.textBold();
				break;

			case TEXT_ITALIC:
				mGestureOp.textItalic();
				break;
				
			case TEXT_STRIKE:
				mGestureOp.textStrike();
				break;

			case NODE_ICONS:
				mGestureOp.nodeIcons();
				break;			
				
			case NODE_COLOUR:
				mGestureOp.nodeColour();
				break;
				
			case NODE_GRAPHIC:
				mGestureOp.nodeGraphic();
				break;

			case NODE_NOTES:
				mGestureOp.nodeNotes();
				break;
				
			case NODE_HYPERLINK:
				mGestureOp.nodeHyperlink();
				break;
	
			case NODE_STYLES:
				mGestureOp.nodeStyles();
				break;
				
			case ARRANGE_UP:
				mGestureOp.nodeShiftUp();
				break;
				
			case ARRANGE_DOWN:
				mGestureOp.nodeShiftDown();
				break;
			}
		}
	}

	@Override
	public void onUnsureAction(String action, GestureSpace gestureView) {
		doGesture(action, gestureView);
	}

	private String getActionLabel(Context ctx, String action) {
		String label;
		GestureLibrarian.Gesture eGesture = GestureLibrarian.get(action); 
		if (eGesture != null) {
			label = eGesture.getTitle(ctx);
		} else {
			// An action with no Gesture constant is labelled in angle brackets, e.g. "spiral"
			// becomes "<spiral?>", which the caller then follows with another "?".
			label = "<" + action + "?>";
		}

		return label;
	}

	@Override
	public void onRepeatAction(String action, GestureSpace gestureView) {
		doGesture(action, gestureView);
	}

}
