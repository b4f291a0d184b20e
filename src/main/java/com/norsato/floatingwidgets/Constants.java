/*
 * Names of the shared-preferences file and its keys, and the separator between the fields of a
 * saved window spec.
 */
package com.norsato.floatingwidgets;

class Constants {
    static String SharedPrefName_FloatingWidgets = "floating_widgets";
    static String SharedPrefKey_WidgetsIDs = "widgets_ids";
    /**
     * Prefix only; the app widget ID is appended, as in widget_spec_42.
     */
    static String SharedPrefKey_WidgetSpecs = "widget_spec_";
    static String SharedPrefKey_WidgetReadyHostID = "widget_ready_host_id";
    static String SharedPrefKey_WidgetsBackColor = "widgets_back_color";
    static String SharedPrefKey_WidgetsBackColorTransLvl = "widgets_transparency_level";
    static String SharedPrefKey_WidgetsWhenMaxWidget = "widgets_state_max_widget";
    static String SharedPrefKey_WidgetsMinimizedSize = "widgets_minimized_size";

    static String WIDGET_SPECS_SEPARATOR = ",";
}
