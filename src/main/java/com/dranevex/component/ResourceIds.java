/*
 * Holds fixed integer resource identifiers, grouped into nested classes by kind: other ids, view
 * ids, drawables, dimensions, colors, attributes and styleable attribute arrays. Each field is a
 * static final int set from a literal, so Java inlines the value into any class that reads it. A
 * change here only reaches that code once it is recompiled. The Styleable class ties the groups
 * together: each array lists attribute ids that also appear in Attrs, and its companion int
 * constants are positions in that array, not ids.
 */
package com.dranevex.component;

public final class ResourceIds {

    public static final class OtherIds {
        public static final int number_picker_with_selector_wheel = 2131362351;
        public static final int gesture_dot = 2131362091;
    }

	public static final class ViewIds{
		public static final int v_core = 2131233066;
		public static final int ll_cell = 2131231633;
		public static final int np__decrement = 2131231805;
		public static final int np__numberpicker_input = 2131231807;
		public static final int np__increment = 2131231806;
	}
	
	public static final class Drawables{
		public static final int item_background_holo_dark = 2131165791;
		public static final int list_focused_holo = 2131165801;
		public static final int list_longpressed_holo = 2131165802;
		public static final int list_pressed_holo_light = 2131165804;
		public static final int item_background_holo_light = 2131165792;
		public static final int list_pressed_holo_dark = 2131165803;
		public static final int list_selector_background_transition_holo_light = 2131165806;
		public static final int list_selector_background_transition_holo_dark = 2131165805;
		public static final int list_selector_disabled_holo_light = 2131165808;
		public static final int list_selector_disabled_holo_dark = 2131165807;
		public static final int np_numberpicker_selection_divider = 2131165844;
		public static final int gesture_lock_cell_background_default_holo_background = 2131165471;
		public static final int gesture_lock_cell_background_default_holo_core = 2131165472;
		public static final int gesture_lock_cell_error_holo_background = 2131165473;
		public static final int gesture_lock_cell_error_holo_core = 2131165474;
		public static final int gesture_lock_cell_normal_holo_background = 2131165475;
		public static final int gesture_lock_cell_normal_holo_core = 2131165476;
	}
	
	public static final class Dimens{
		public static final int gesture_lock_cell_size = 2131099943;
		public static final int gesture_lock_cell_core_size = 2131099942;
	}
	
	/**
	 * Each field here holds a resource id, not the color value itself, whatever its name suggests.
	 */
	public static final class Colors{
		public static final int color_18ff333e = 2131034183;
		public static final int color_ff2798fd = 2131034268;
		public static final int color_182798fd = 2131034182;
		public static final int color_ff999999 = 2131034281;
		public static final int line_blue = 2131034340;
		public static final int color_ffff333e = 2131034296;
		public static final int line_red = 2131034341;
	}
	
	public static final class Styleable{
		/**
		 * One-element array whose only entry equals Attrs.aspect, so GesturePatternView_aspect,
		 * which is 0, picks that entry.
		 */
		public static final int GesturePatternView[] = {2130903084};
		public static final int GesturePatternView_aspect = 0;
		/**
		 * Entries are in ascending order and each equals one Attrs constant; the NumberPicker_
		 * indices below follow this same order, so inserting an entry means renumbering every
		 * index after it.
		 */
		public static final int NumberPicker[] = {2130903297, 2130903298, 2130903299,
			2130903300, 2130903301, 2130903450, 2130903451, 2130903452,
			2130903458, 2130903555};
		public static final int NumberPicker_internalLayout = 0;
		public static final int NumberPicker_internalMaxHeight = 1;
		public static final int NumberPicker_internalMaxWidth = 2;
		public static final int NumberPicker_internalMinHeight = 3;
		public static final int NumberPicker_internalMinWidth = 4;
		/**
		 * Example: index 5 selects 2130903450, the same value as Attrs.selectionDivider; likewise
		 * index 9 selects the value of Attrs.virtualButtonPressedDrawable.
		 */
		public static final int NumberPicker_selectionDivider = 5;
		public static final int NumberPicker_selectionDividerHeight = 6;
		public static final int NumberPicker_selectionDividersDistance = 7;
		public static final int NumberPicker_solidColor = 8;
		public static final int NumberPicker_virtualButtonPressedDrawable = 9;
	}
	
	/**
	 * Every value in the Styleable arrays appears here; numberPickerStyle is the only one absent
	 * from those arrays.
	 */
	public static final class Attrs {
		public static final int numberPickerStyle = 2130903346;
		public static final int aspect = 2130903084;
		public static final int internalLayout = 2130903297;
		public static final int internalMaxHeight = 2130903298;
		public static final int internalMaxWidth = 2130903299;
		public static final int internalMinHeight = 2130903300;
		public static final int internalMinWidth = 2130903301;
		public static final int selectionDivider = 2130903450;
		public static final int selectionDividerHeight = 2130903451;
		public static final int selectionDividersDistance = 2130903452;
		public static final int solidColor = 2130903458;
		public static final int virtualButtonPressedDrawable = 2130903555;
	}

}
