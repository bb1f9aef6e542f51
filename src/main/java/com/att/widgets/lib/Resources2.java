/*
 * Gathers the resource ids the widget library needs under names of its own, grouped by kind:
 * drawables, layouts, view ids, attribute sets, one string and one style. Each field copies a
 * constant of the app's generated R class, so library code reaches app resources only through
 * these names. Renaming or removing a lib_ resource breaks the build here, not at run time.
 */
package com.att.widgets.lib;

import net.norvalix.bdtc.R;

/**
 * The resources the library's classes look up, by the names they use; each points at the app's
 * lib_ resource.
 */
public final class Resources2 {

	/** Drawables the widgets show. */
	public static final class Drawables {
		/**
		 * Drawable fields hold plain resource ids, not images; nothing is decoded until a caller
		 * resolves the id through the app's Resources.
		 */
		public static final int checkBox = R.drawable.lib_check_box;
		public static final int checkBoxAlternate = R.drawable.lib_check_box_alternate;
		/**
		 * The image button styles run from 1 to 6 and the static text button styles from 1 to 5; a
		 * new style needs both a lib_ drawable and a field here.
		 */
		public static final int imageButtonStyle1 = R.drawable.lib_image_button_style1;
		public static final int imageButtonStyle2 = R.drawable.lib_image_button_style2;
		public static final int imageButtonStyle3 = R.drawable.lib_image_button_style3;
		public static final int imageButtonStyle4 = R.drawable.lib_image_button_style4;
		public static final int imageButtonStyle5 = R.drawable.lib_image_button_style5;
		public static final int imageButtonStyle6 = R.drawable.lib_image_button_style6;
		public static final int imageToggleButton = R.drawable.lib_image_toggle_button;
		public static final int radioButton = R.drawable.lib_radio_button;
		public static final int segmentFirst = R.drawable.lib_segment_first;
		public static final int segmentMiddle = R.drawable.lib_segment_middle;
		public static final int segmentLast = R.drawable.lib_segment_last;
		public static final int staticTextButtonStyle1 = R.drawable.lib_static_text_button_style1;
		public static final int staticTextButtonStyle2 = R.drawable.lib_static_text_button_style2;
		public static final int staticTextButtonStyle3 = R.drawable.lib_static_text_button_style3;
		public static final int staticTextButtonStyle4 = R.drawable.lib_static_text_button_style4;
		public static final int staticTextButtonStyle5 = R.drawable.lib_static_text_button_style5;
		public static final int staticTextToggleButton = R.drawable.lib_static_text_toggle_button;
		public static final int textToggleButton = R.drawable.lib_text_toggle_button;
		public static final int switchButton = R.drawable.lib_switch_button;
		/**
		 * The drop-down fields keep the resource's snake_case spelling, unlike the camelCase
		 * fields above, so callers must use the names exactly as written.
		 */
		public static final int drop_down_background = R.drawable.lib_drop_down_background;
		public static final int drop_down_divider = R.drawable.lib_drop_down_divider;
		public static final int drop_down_selector = R.drawable.lib_drop_down_selector;
		public static final int drop_down_arrow_open = R.drawable.lib_drop_down_arrow_open;
		public static final int drop_down_arrow_closed = R.drawable.lib_drop_down_arrow_closed;
		public static final int drop_down_item_selected = R.drawable.lib_drop_down_item_selected;
		public static final int expandingTextFieldBackground = R.drawable.lib_expanding_text_field_background;
	}

	/** The layouts the widgets inflate. */
	public static final class Layouts {
		/**
		 * Layout ids are what an inflater takes; the view ids in Ids name views inside these
		 * layouts, so the two groups must stay in step with the XML.
		 */
		public static final int sliderLayout = R.layout.lib_slider_layout;
		public static final int time_picker_dialog = R.layout.lib_time_picker_dialog;
		public static final int drop_down = R.layout.lib_drop_down;
		public static final int drop_down_item = R.layout.lib_drop_down_item;
		public static final int editableTextField = R.layout.lib_editable_text_field;
		public static final int searchTextField = R.layout.lib_search_text_field;
		public static final int simpleTextField = R.layout.lib_simple_text_field;
		public static final int zoomControl = R.layout.lib_zoom_control;
	}

	/** Ids of the views inside the library's layouts. */
	public static final class Ids {
		/**
		 * findViewById returns null when the searched layout has no view with the id, so each id
		 * works only with the layout that declares it.
		 */
		public static final int seekBar = R.id.lib_seek_bar;
		public static final int hour_wheel = R.id.lib_hour_wheel;
		public static final int minute_wheel = R.id.lib_minute_wheel;
		public static final int am_pm_wheel = R.id.lib_am_pm_wheel;
		public static final int confirm_button = R.id.lib_confirm_button;
		public static final int drop_down_label = R.id.lib_drop_down_label;
		public static final int drop_down_arrow = R.id.lib_drop_down_arrow;
		public static final int drop_down_item_text = R.id.lib_drop_down_item_text;
		public static final int drop_down_item_check = R.id.lib_drop_down_item_check;
		public static final int label = R.id.lib_label;
		public static final int editText = R.id.lib_edit_text;
		public static final int clearButton = R.id.lib_clear_button;
		public static final int searchButton = R.id.lib_search_button;
		public static final int zoomSlider = R.id.lib_zoom_slider;
		public static final int zoomView = R.id.lib_zoom_view;
		public static final int zoomButton = R.id.lib_zoom_button;
	}

	/** Attribute sets read by the widgets; the indices they read follow res/values/lib_attrs.xml. */
	public static final class Styleables {
		/**
		 * Each styleable is an array of attribute ids, the form obtainStyledAttributes takes; the
		 * field holds the same array object as the R field, so writing to it would change what
		 * every reader sees.
		 */
		public static final int[] checkBox = R.styleable.lib_CheckBox;
		public static final int[] imageButton = R.styleable.lib_ImageButton;
		public static final int[] staticTextButton = R.styleable.lib_StaticTextButton;
		public static final int[] sliderControl = R.styleable.lib_SliderControl;
		public static final int[] switchControl = R.styleable.lib_SwitchControl;
		public static final int[] editableTextField = R.styleable.lib_EditableTextField;
	}

	public static final class Strings {
		/**
		 * Read as a string resource, so its text comes from the app's values files rather than
		 * from code.
		 */
		public static final int androidNamespace = R.string.lib_android_namespace;
	}

	public static final class Styles {
		/**
		 * A style id, applied when a dialog or context is created with it; editing the style
		 * changes every dialog built with this id.
		 */
		public static final int dialog_theme = R.style.lib_dialog_theme;
	}
}
