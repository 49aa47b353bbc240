/*
 * Lists Android widget class names as two public static arrays, sorted alphabetically:
 * instantiable controls, and the abstract bases that other widgets extend. Entries are simple
 * class names without a package, so they compare directly with unqualified widget type names.
 */
package com.peldaria.mobile.client;

public class AndroidWidgets {
    /**
     * Concrete widget names, from ActionMenuView through ZoomControls; the array is neither final
     * nor copied, so any caller can change its entries.
     */
    public static String[] CONCRETE_CONTROLS = {
            "ActionMenuView",
            "AdapterViewFlipper",
            "AutoCompleteTextView",
            "Button",
            "CalendarView",
            "CheckBox",
            "CheckedTextView",
            "Chronometer",
            "DatePicker",
            "EditText",
            "ExpandableListView",
            "GridView",
            "HorizontalScrollView",
            "Image",
            "ImageButton",
            "ImageSwitcher",
            "ImageView",
            "ListPopupWindow",
            "ListView",
            "MediaController",
            "MultiAutoCompleteTextView",
            "NumberPicker",
            "PopupMenu",
            "PopupWindow",
            "ProgressBar",
            "QuickContactBadge",
            "RadioButton",
            "RadioGroup",
            "RatingBar",
            "ScrollView",
            "SearchView",
            "SeekBar",
            "Space",
            "Spinner",
            "Switch",
            "TabHost",
            "TabWidget",
            "TextClock",
            "TextSwitcher",
            "TextView",
            "TimePicker",
            "ToggleButton",
            "Toolbar",
            "VideoView",
            "ViewAnimator",
            "ViewFlipper",
            "ViewSwitcher",
            "ZoomControls",
    };

    /**
     * The seven base class names, kept apart from the concrete list above.
     */
    public static String[] ABSTRACT_CONTROLS = {
            "AbsListView",
            "AbsSeekBar",
            "AbsSpinner",
            "AdapterView",
            "AdapterViewAnimator",
            "CompoundButton",
            "ViewGroup",
    };
}
