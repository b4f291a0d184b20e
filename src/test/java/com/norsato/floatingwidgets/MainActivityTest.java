/*
 * Runs MainActivity under Robolectric with ShadowWidgetHost and checks its launch gate, the
 * widget-adding flow and the settings it saves. A copy counts as a store install when its
 * installer package is the Play Store's; otherwise it shows a toast, opens the store page and
 * finishes. Adding goes through the overlay permission, the system picker, an optional configure
 * activity and then a create intent to ChildService, with the widgetId_hostId pair appended to
 * shared preferences. Changing a setting writes it to preferences and sends an update intent to
 * the windows.
 */
package com.norsato.floatingwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class MainActivityTest {

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(Constants.SharedPrefName_FloatingWidgets, Context.MODE_PRIVATE);
        ParentService.sWindowCache = new WindowCache();
        // Resetting the shadow's counter makes the first allocated widget id 100 in every test,
        // which the expected id lists rely on.
        ShadowWidgetHost.nextId = 100;
        ShadowWidgetHost.deletedIds.clear();
        ShadowWidgetHost.deletedHosts.clear();
    }

    /** A copy installed by the store, with the overlay permission given as the test says. */
    MainActivity launchStoreCopy(boolean canDrawOverlays) {
        // The activity checks the installer package before anything else, so tests that need the
        // full screen launch through here.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        return Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Clicks the first view whose text contains the label.
     */
    static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    /** Adds a widget through the picker; the provider has a configure activity when given one. */
    Intent pickWidget(MainActivity activity, ComponentName configure) {
        click(activity, "Add a widget");
        Intent pick = nextStarted(activity);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // A null configure means the provider has no configure activity.
        info.configure = configure;
        // The activity allocates the widget id before the pick and puts it in the intent; binding
        // a provider to that id stands in for the user's choice.
        int widgetId = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(widgetId, info);
        return pick;
    }

    @Test
    public void storeCopyShowsSavedSettingsAndAsksForOverlayPermission() {
        prefs.edit().putInt(Constants.SharedPrefKey_WidgetsBackColorTransLvl, 42).commit();

        MainActivity activity = launchStoreCopy(false);

        // Shows that the saved transparency level was loaded into the seek bar.
        assertEquals(42, ((SeekBar) activity.findViewById(R.id.seekBar_widget_transparency)).getProgress());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted(activity).getAction());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otherCopyShowsToastOpensStoreAndFinishes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(activity.getString(R.string.install_from_google_play), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.norsato.floatingwidgets", nextStarted(activity).getDataString());
        assertTrue(activity.isFinishing());
        // No window service starts for a copy that did not come from the store.
        assertNull(nextService());
    }

    @Test
    public void grantedOverlayPermissionOpensPickerRefusedFinishes() {
        MainActivity granted = launchStoreCopy(false);
        Intent ask = nextStarted(granted);
        // The grant is set before the result arrives, because the activity is expected to check
        // the permission itself on return.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(granted).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, nextStarted(granted).getAction());

        MainActivity refused = launchStoreCopy(false);
        ask = nextStarted(refused);
        shadowOf(refused).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("This permission is needed to create widgets", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void pickedWidgetIsSavedAndOpenedInChildService() {
        MainActivity activity = launchStoreCopy(true);

        // Each pick is expected to use a new host: widget 100 with host 1, then 101 with host 2.
        for (int hostId = 1; hostId <= 2; hostId++) {
            Intent pick = pickWidget(activity, null);
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());

            Intent create = nextService();
            int widgetId = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            assertEquals(ParentService.ACTION_CREATE, create.getAction());
            assertEquals(ChildService.class.getName(), create.getComponent().getClassName());
            assertEquals(widgetId, create.getIntExtra("id", -1));
            assertEquals(hostId, create.getIntExtra("gvid", -1));
        }
        assertEquals("100_1;101_2;", prefs.getString(Constants.SharedPrefKey_WidgetsIDs, ""));
    }

    @Test
    public void widgetWithConfigureActivityIsConfiguredThenCreatedWhateverTheResult() {
        MainActivity activity = launchStoreCopy(true);
        ComponentName configure = new ComponentName("com.example.clock", "com.example.clock.Configure");

        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            Intent pick = pickWidget(activity, configure);
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
            // With a configure activity, nothing is created until that activity returns.
            assertNull(nextService());

            Intent configureIntent = nextStarted(activity);
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configureIntent.getAction());
            assertEquals(configure, configureIntent.getComponent());
            // Both a confirmed and a cancelled configure are expected to lead to a create intent.
            shadowOf(activity).receiveResult(configureIntent, result, null);
            assertEquals(ParentService.ACTION_CREATE, nextService().getAction());
        }
        assertEquals("100_1;101_2;", prefs.getString(Constants.SharedPrefKey_WidgetsIDs, ""));
    }

    @Test
    public void cancelledPickReleasesWidgetIdAndHost() {
        MainActivity activity = launchStoreCopy(true);
        Intent pick = pickWidget(activity, null);

        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);

        // A cancelled pick releases the allocated id 100 and its host 1, and nothing is saved or
        // started.
        assertEquals(100, (int) ShadowWidgetHost.deletedIds.get(0));
        assertEquals(1, (int) ShadowWidgetHost.deletedHosts.get(0));
        assertEquals("", prefs.getString(Constants.SharedPrefKey_WidgetsIDs, ""));
        assertNull(nextService());
    }

    @Test
    public void launchOpensEverySavedWindow() {
        // The empty entry between the two semicolons is expected to be skipped: two create
        // intents, then none.
        prefs.edit().putString(Constants.SharedPrefKey_WidgetsIDs, "5_2;;7_3;").commit();

        launchStoreCopy(true);

        Intent first = nextService();
        assertEquals(ParentService.ACTION_CREATE, first.getAction());
        assertEquals(5, first.getIntExtra("id", -1));
        assertEquals(2, first.getIntExtra("gvid", -1));
        Intent second = nextService();
        assertEquals(7, second.getIntExtra("id", -1));
        assertEquals(3, second.getIntExtra("gvid", -1));
        assertNull(nextService());
    }

    @Test
    public void chosenColourIsSavedShownAndSentToWindows() {
        prefs.edit().putInt(Constants.SharedPrefKey_WidgetsBackColorTransLvl, 0).commit();
        MainActivity activity = launchStoreCopy(true);
        View swatch = activity.findViewById(R.id.select_widget_bg);

        swatch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ColorPickerDialog picker = (ColorPickerDialog) activity.getFragmentManager()
                .findFragmentByTag("color-picker-dialog");
        GridView palette = picker.getDialog().findViewById(com.jaredrummler.android.colorpicker.R.id.gridView);
        // Takes the palette's second colour; clicking its panel selects it and the positive button
        // confirms.
        int chosen = (int) palette.getAdapter().getItem(1);
        palette.getAdapter().getView(1, null, palette)
                .findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_color_panel_view).performClick();
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(chosen, prefs.getInt(Constants.SharedPrefKey_WidgetsBackColor, 0));
        // The swatch holds the colour with its alpha set from the transparency level, here 0, so
        // the alpha byte is filled back in before comparing.
        assertEquals(chosen, ((ColorDrawable) swatch.getBackground()).getColor() | 0xFF000000);
        assertEquals(0, swatch.getBackground().getAlpha());
        assertEquals(ParentService.ACTION_UPDATE_BG, nextService().getAction());
    }

    @Test
    public void transparencyIsSavedAndSentToWindowsButNotWrittenAtLaunch() {
        MainActivity activity = launchStoreCopy(true);
        // Launch only shows the settings; the level is written and an update sent only once the
        // bar is moved.
        assertFalse(prefs.contains(Constants.SharedPrefKey_WidgetsBackColorTransLvl));
        assertNull(nextService());

        ((SeekBar) activity.findViewById(R.id.seekBar_widget_transparency)).setProgress(0);

        assertEquals(0, prefs.getInt(Constants.SharedPrefKey_WidgetsBackColorTransLvl, -1));
        assertEquals(0, activity.findViewById(R.id.select_widget_bg).getBackground().getAlpha());
        assertEquals(ParentService.ACTION_UPDATE_BG, nextService().getAction());
    }

    @Test
    public void minimizedSizeIsSavedAndSentToWindows() {
        MainActivity activity = launchStoreCopy(true);

        ((SeekBar) activity.findViewById(R.id.seekBar_widget_size)).setProgress(3);

        // The raw progress is saved; ChildService turns it into a size when it handles the update.
        assertEquals(3, prefs.getInt(Constants.SharedPrefKey_WidgetsMinimizedSize, 0));
        assertEquals(ParentService.ACTION_UPDATE_MIN_WINDOW_SIZE, nextService().getAction());
    }

    @Test
    public void maximizeBehaviourIsSavedAndShownAtNextLaunch() {
        MainActivity activity = launchStoreCopy(true);
        // Do nothing is checked when no choice has been saved.
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_do_nothing)).isChecked());

        activity.findViewById(R.id.rb_min_widget).performClick();
        // The saved value is the radio button's view id, which the next launch uses to check the
        // same button.
        assertEquals(R.id.rb_min_widget, prefs.getInt(Constants.SharedPrefKey_WidgetsWhenMaxWidget, 0));

        MainActivity next = launchStoreCopy(true);
        assertTrue(((RadioButton) next.findViewById(R.id.rb_min_widget)).isChecked());
    }

    @Test
    public void rateOpensStorePageAndShareSendsStoreAddress() {
        MainActivity activity = launchStoreCopy(true);

        click(activity, "Rate");
        assertEquals(activity.getString(R.string.thanks_for_support), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.norsato.floatingwidgets", nextStarted(activity).getDataString());

        click(activity, "Share");
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text is the store path followed by the package
        // name.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.googleplay_app_path) + "com.norsato.floatingwidgets",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
