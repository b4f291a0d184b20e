/*
 * Supplies the per-widget window settings to the window service: initial size and position, a
 * fixed flag set, the window type for the running Android release and an icon for the widget's
 * provider. getParams rebuilds a window from the comma-separated spec saved for its widget. When
 * no spec is saved, it derives the size from the provider's minimum size.
 */
package com.norsato.floatingwidgets;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.WindowManager;

public class ChildService
        extends ParentService {

    @Override
    public WindowLayoutParams getParams(int appWidgetId, Window window) {

        // An empty default marks a widget that has never had a spec saved.
        String windowSpecs = mSharedPrefs.getString((Constants.SharedPrefKey_WidgetSpecs + appWidgetId), "");

        if (windowSpecs.equalsIgnoreCase("")) {

            AppWidgetProviderInfo appWidgetProviderInfo = AppWidgetManager.getInstance(getApplicationContext()).
                    getAppWidgetInfo(appWidgetId);

            Configuration configuration = getResources().getConfiguration();

            // Width and height are the provider minimum capped at the screen size in dp, and never
            // smaller than toPixels(80). For example, minWidth 250 on a 360dp-wide screen gives
            // toPixels(250), and minWidth 500 gives toPixels(360). The two Integer.MIN_VALUE
            // arguments sit in the slots where the saved branch passes spec[3] and spec[4].
            return new WindowLayoutParams(appWidgetId, getWindowLayoutType(),

                    Math.max(toPixels(Math.min(appWidgetProviderInfo.minWidth, configuration.screenWidthDp)),
                            toPixels(80)),
                    Math.max(toPixels(Math.min(appWidgetProviderInfo.minHeight, configuration.screenHeightDp)),
                            toPixels(80)),

                    Integer.MIN_VALUE,
                    Integer.MIN_VALUE,

                    toPixels(80),
                    toPixels(80));
        }
        else {
            // Field 0 is the window state, and fields 1 to 4 go to the same argument slots as
            // above. For example, "1,300,400,50,60" sets state 1 and passes 300, 400, 50 and 60.
            String[] spec = windowSpecs.split(Constants.WIDGET_SPECS_SEPARATOR);

            window.mWindowState = St2Int(spec[0]);

            return new WindowLayoutParams(appWidgetId, getWindowLayoutType(),

                    St2Int(spec[1]),
                    St2Int(spec[2]),

                    St2Int(spec[3]),
                    St2Int(spec[4]),

                    toPixels(80),
                    toPixels(80));
        }
    }

    /**
     * Throws NumberFormatException on a non-numeric spec field, and getParams does not catch it.
     */
    public int St2Int(String x) {
        return Integer.parseInt(x);
    }

    @Override
    public int getFlags(int windowID) {
        return (
                WindowFlags.FLAG_DECORATION_SYSTEM |
                        WindowFlags.FLAG_WINDOW_FOCUSABLE_DISABLE |
                        WindowFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE |
                        WindowFlags.FLAG_BODY_MOVE_ENABLE |
                        WindowFlags.FLAG_WINDOW_HIDE_ENABLE |
                        WindowFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP |
                        WindowFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TOUCH |
                        WindowFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE);
    }

    @SuppressLint("NewApi")
    private int getWindowLayoutType() {
        // From Android O on, apps must use TYPE_APPLICATION_OVERLAY for overlay windows; older
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public Drawable getWidgetProviderIcon(AppWidgetProviderInfo appWidgetProviderInfo) {

        Drawable widgetProviderDrawable;

        try {
            // Prefers the provider's preview image, loaded from the provider's package resources
            // at that package's display density. If the package or the resource cannot be found,
            // it falls back to the provider's icon.
            Resources resourcesForApplication = getPackageManager().
                    getResourcesForApplication(appWidgetProviderInfo.provider.getPackageName());

            widgetProviderDrawable = resourcesForApplication.getDrawableForDensity(appWidgetProviderInfo.previewImage,
                    resourcesForApplication.getDisplayMetrics().densityDpi);

        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            widgetProviderDrawable = appWidgetProviderInfo.loadIcon(this, getResources().getDisplayMetrics().densityDpi);
        }

        return widgetProviderDrawable;
    }
}
