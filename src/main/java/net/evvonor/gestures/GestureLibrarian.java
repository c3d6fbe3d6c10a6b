/*
 * Catalogues the gesture commands the app recognises. Each Gesture constant ties one or more
 * action names, the names a gesture recognizer reports, to a category and to string resource IDs
 * for its title, direction hint and mnemonic, plus a weight. The static lookup turns a reported
 * action name back into its constant. The getters expose the resource IDs either raw or resolved
 * through a Context. GestureCategory groups the constants and carries its own title resource and
 * weight.
 */
package net.evvonor.gestures;

import android.content.Context;

import net.evvonor.license.R;

public class GestureLibrarian {
	/**
	 * Marker for a resource ID that a constant does not have; the direction and notes fields hold
	 * it when unset.
	 */
	public static final int UNDEFINED = -1;
	/**
	 * Constant arguments run in constructor order: category, action names, title, direction,
	 * mnemonic, weight. Weights count within a category, so TEXT_MODE and ADD_NODE both carry 0.
	 */
	public enum Gesture {
		
			
		ADD_NODE(
				GestureCategory.OPERATIONS, 
				new String[] { "add_node" }, 
				R.string.gestures_title_add_node,
				UNDEFINED,
				R.string.gestures_mnemonic_operation_add,
				0),
				
		/**
		 * One of only four constants with a direction resource, along with NODE_GRAPHIC,
		 * ARRANGE_UP and ARRANGE_DOWN; every other constant passes UNDEFINED.
		 */
		ADD_SIBLING_NODE(
				GestureCategory.OPERATIONS, 
				new String[] { "add_sibling" }, 
				R.string.gestures_title_add_sibling,
				R.string.gestures_direction_right_to_left,
				R.string.gestures_mnemonic_operation_add_sibling,	
				1),
				
		/**
		 * Two action names map to this one command, so get returns REMOVE_NODE for either
		 * "remove_node" or "remove_node_alt"; the first is the default action.
		 */
		REMOVE_NODE(
				GestureCategory.OPERATIONS, 
				new String[] {"remove_node", "remove_node_alt" }, 
				R.string.gestures_remove_node_command,
				UNDEFINED,
				R.string.gestures_mnemonic_operation_remove,
				2),
				
		CUT_NODE(
				GestureCategory.OPERATIONS, 
				new String[] {"node_cut" }, 
				R.string.map_toolbar_arrange_cut,
				UNDEFINED,
				R.string.gestures_mnemonic_operation_cut,
				3),
				
		COPY_NODE(
				GestureCategory.OPERATIONS, 
				new String[] {"node_copy", "node_copy_clockwise" }, 
				R.string.map_toolbar_arrange_copy,
				UNDEFINED,
				R.string.gestures_mnemonic_operation_copy,
				4),
				
		PASTE_NODE(
				GestureCategory.OPERATIONS, 
				new String[] {"node_paste" }, 
				R.string.map_toolbar_arrange_paste,
				UNDEFINED,
				R.string.gestures_mnemonic_operation_paste,
				5),
				
		UNDO(
				GestureCategory.OPERATIONS, 
				new String[] {"undo" }, 
				R.string.undo_nothing,
				UNDEFINED,
				R.string.gestures_mnemonic_operation_undo,
				6),
		
	
		TEXT_MODE(
				GestureCategory.TEXT, 
				new String[] {"text_mode"}, 
				R.string.gestures_title_edit_text,
				UNDEFINED,
				R.string.gestures_mnemonic_text_edit,
				0),
				
		TEXT_COLOUR(
				GestureCategory.TEXT, 
				new String[] {"colour" }, 
				R.string.gestures_title_text_colour,
				UNDEFINED,
				R.string.gestures_mnemonic_text_colour,
				1),
		
		TEXT_BIGGER(
				GestureCategory.TEXT, 
				new String[] {  "bigger"  }, 
				R.string.gestures_title_text_bigger,
				UNDEFINED,
				R.string.gestures_mnemonic_text_bigger,
				2),
		
		TEXT_SMALLER(
				GestureCategory.TEXT, 
				new String[] { "smaller" }, 
				R.string.gestures_title_text_smaller,
				UNDEFINED,
				R.string.gestures_mnemonic_text_smaller,
				3),
				
		TEXT_BOLD(
				GestureCategory.TEXT, 
				new String[] { "bold"  }, 
				R.string.gestures_title_text_bold,
				UNDEFINED,
				R.string.gestures_mnemonic_text_bold,
				4),
		
		TEXT_ITALIC(
				GestureCategory.TEXT, 
				new String[] { "italic" }, 
				R.string.gestures_title_text_italic,
				UNDEFINED,
				R.string.gestures_mnemonic_text_italic,
				5),
				
		TEXT_STRIKE(
				GestureCategory.TEXT, 
				new String[] { "strike" }, 
				R.string.gestures_title_text_strike,
				UNDEFINED,
				R.string.gestures_mnemonic_text_strike,
				6),
		
		NODE_ICONS(
				GestureCategory.NODE, 
				new String[] { "icons" }, 
				R.string.map_toolbar_node_icon,
				UNDEFINED,
				R.string.gestures_mnemonic_node_icons,
				0),
				
		NODE_COLOUR(
				GestureCategory.NODE, 
				new String[] { "node_colour" }, 
				R.string.map_toolbar_colour,
				UNDEFINED,
				R.string.gestures_mnemonic_node_colour,
				1),
				
		NODE_GRAPHIC(
				GestureCategory.NODE, 
				new String[] { "node_graphic" }, 
				R.string.map_toolbar_node_graphic,
				R.string.gestures_direction_triangle,
				R.string.gestures_mnemonic_node_graphic,
				2),
				
		NODE_NOTES(
				GestureCategory.NODE, 
				new String[] { "notes" }, 
				R.string.map_toolbar_main_notes,
				UNDEFINED,
				R.string.gestures_mnemonic_node_notes,
				3),
		
		NODE_HYPERLINK(
				GestureCategory.NODE, 
				new String[] { "hyperlink" }, 
				R.string.gestures_title_node_hyperlink,
				UNDEFINED,
				R.string.gestures_mnemonic_node_hyperlink,
				5),
					
			
		NODE_STYLES(
				GestureCategory.NODE, 
				new String[] { "styles"}, 
				R.string.gestures_title_node_styles,
				UNDEFINED,
				R.string.gestures_mnemonic_node_styles,
				6),
				
		ARRANGE_UP(
				GestureCategory.ARRANGE, 
				new String[] { "shift_up" }, 
				R.string.map_toolbar_arrange_up,
				R.string.gestures_direction_bottom_to_top,
				R.string.gestures_mnemonic_arrange_up,
				0),
		
		ARRANGE_DOWN(
				GestureCategory.ARRANGE, 
				new String[] { "shift_down" }, 
				R.string.map_toolbar_arrange_down,
				R.string.gestures_direction_top_to_bottom,
				R.string.gestures_mnemonic_arrange_down,
				1);
		
		/**
		 * Action names matched exactly by get; index 0 is the default, so every constant needs at
		 * least one entry.
		 */
		private final String[] actions;
	
		private final int title;
		private final int mnemonic;
		private final int direction;
		/**
		 * Never set from an argument: the constructor fixes it at UNDEFINED for every constant.
		 */
		private final int notes;
		private final int weight;
		private final GestureCategory category;
		
		Gesture(GestureCategory category, String[] actions, int title, int direction, int mnemonic, int weight) {
			this.title = title;
			this.actions = actions;
			this.category = category;
			this.mnemonic = mnemonic;
			this.direction = direction;
			this.weight = weight;
			this.notes = UNDEFINED;
		}
		
		public String getDefaultAction() {
			// For COPY_NODE this yields "node_copy", not the clockwise variant.
			return this.actions[0];
		}
		
		public String[] getActions() {
			// Hands out the enum's own array, so writing into it changes the names get matches for
			// all callers.
			return this.actions;
		}

		public int getDirection() {
			return this.direction;
		}
		
		public int getMnemomic() {
			return this.mnemonic;
		}
		
		public int getWeight() {
			return this.weight;
		}
		
		public String getTitle(Context c) {
			// Resolves the title resource through the Context's resources; the int overload
			// returns the bare ID for callers that resolve it later.
			return c.getResources().getString(this.title);
		}
		
		public int getTitle() {
			return this.title;
		}

		public GestureCategory getCategory() {
			return this.category;
		}
		
		public int getNotes() {
			return this.notes;
		}

		
		/**
		 * A category's weight differs from its declaration position; for example, TEXT is declared
		 * third but weighs 0.
		 */
		public enum GestureCategory {
			
			OPERATIONS(R.string.gestures_category_operations, 2),
			NODE(R.string.gestures_category_node, 1),
			TEXT(R.string.gestures_category_text, 0),
			ARRANGE(R.string.gestures_category_arrange, 3);
			
			private final int title;
			private final int weight;
			
			GestureCategory(int title, int weight) {
				this.title = title;
				this.weight = weight;
			}
			
			public String getTitle(Context c) {
				return c.getResources().getString(this.title);
			}
			
			public int getWeight() {
				return this.weight;
			}
		}
	}
	
	/**
	 * Scans constants in declaration order and each constant's names in array order, returning the
	 * first exact, case-sensitive match. A name listed under two constants therefore resolves to
	 * the earlier one. A null or unknown name matches nothing and yields null, which callers must
	 * check.
	 */
	public static Gesture get(String action) {
		for (Gesture gesture : Gesture.values()) {
			for(String eAction : gesture.getActions()) {
				if (eAction.equals(action)) {
					return gesture;
				}
			}
		}
	    return null;
	}
	

	
}
