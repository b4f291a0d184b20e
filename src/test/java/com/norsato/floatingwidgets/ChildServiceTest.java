/*
 * Drives ChildService under Robolectric through start intents and simulated taps, with
 * ShadowWidgetHost in place of the system widget service. It checks the windows the service adds
 * to the window manager, their layout params and backgrounds, and what it writes to shared
 * preferences. Each test starts from a fresh window cache and cleared shadow records, binds widget
 * providers, then feeds intents through start, which idles the main looper so posted work has run
 * before the asserts. Windows are read back both from the service and from the shadow window
 * manager's view list.
 */
package com.norsato.floatingwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class ChildServiceTest {

    Application app;
    SharedPreferences prefs;
    WindowManager windowManager;
    ServiceController<ChildService> controller;
    int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(Constants.SharedPrefName_FloatingWidgets, Context.MODE_PRIVATE);
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The cache is static and holds windows beyond a service instance, so a new one per test
        // keeps windows opened by an earlier test from being restored here.
        ParentService.sWindowCache = new WindowCache();
        // The shadow's lists are static and would otherwise carry deletions over from other tests.
        ShadowWidgetHost.deletedIds.clear();
        ShadowWidgetHost.deletedHosts.clear();
        // Created once here; every start call below reuses this one service instance, so windows
        // from several starts share it.
        controller = Robolectric.buildService(ChildService.class).create();
    }

    /** A provider of 200 x 50 dp bound to the widget id, as the system binds it after a pick. */
    void bindWidget(int widgetId) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, "Clock");
        info.minWidth = 200;
        info.minHeight = 50;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = app.getPackageName();
        info.providerInfo.applicationInfo = app.getApplicationInfo();
        info.providerInfo.icon = R.mipmap.ic_launcher;
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(widgetId, info);
    }

    /** Starts ChildService with an intent, as Android hands the app's startService on to it. */
    ChildService start(Intent intent) {
        // Each start gets a new start id, as successive startService calls would.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    Window open(int widgetId, int hostId) {
        bindWidget(widgetId);
        // The provider is bound before the start, because the service is expected to read it for
        // the given widget id when it builds the window.
        return start(ParentService.getCreateRestoreIntent(app, ChildService.class, widgetId, hostId)).getWindow(widgetId);
    }

    List<View> shownWindows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * The event is recycled after dispatch, and the looper idle lets any update the view posted
     * run before the caller checks the params.
     */
    static void touch(View view, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createOpensCentredWindowHoldingTheWidget() {
        Window window = open(7, 3);

        assertTrue(shownWindows().contains(window));
        View hostView = ((LinearLayout) window.findViewById(R.id.body)).getChildAt(0);
        assertEquals(7, ((AppWidgetHostView) hostView).getAppWidgetId());
        WindowManager.LayoutParams params = window.getLayoutParams();
        // A 200 x 50 dp provider is expected to give a 200 x 80 px window, centred across: with a
        // 480 px display, x = (480 - 200) / 2 = 140.
        assertEquals(200, params.width);
        assertEquals(80, params.height);
        assertEquals((windowManager.getDefaultDisplay().getWidth() - 200) / 2, params.x);
        // Only the RGB bits are compared, since the alpha comes from the transparency setting.
        assertEquals(app.getColor(R.color.tb_blue) & 0xFFFFFF, ((ColorDrawable) window.getBackground()).getColor() & 0xFFFFFF);
    }

    @Test
    public void bootReopensSavedWindowsWithTheirSpecs() {
        // The id list holds widgetId_hostId pairs, each ended by a semicolon, and each spec holds
        // a leading field, width, height, x and y; widget 7 has leading 1 and widget 8 leading 2,
        // and the asserts below expect 8 to come up minimized.
        prefs.edit().putString(Constants.SharedPrefKey_WidgetsIDs, "7_3;8_4;")
                .putString(Constants.SharedPrefKey_WidgetSpecs + 7, "1,150,120,30,40,")
                .putString(Constants.SharedPrefKey_WidgetSpecs + 8, "2,150,120,30,40,").commit();
        bindWidget(7);
        bindWidget(8);

        // A screen-on intent handed to the receiver is expected to start nothing; only the boot
        // broadcast below queues start intents.
        new StartMyServiceAtBootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // One start intent is queued per saved window; both go to the same controller, so service
        // also holds window 8.
        ChildService service = start(shadowOf(app).getNextStartedService());
        start(shadowOf(app).getNextStartedService());

        WindowManager.LayoutParams saved = service.getWindow(7).getLayoutParams();
        assertEquals(150, saved.width);
        assertEquals(120, saved.height);
        assertEquals(30, saved.x);
        assertEquals(40, saved.y);
        Window minimized = service.getWindow(8);
        assertEquals(Window.VISIBILITY_MINIMIZED, minimized.visibility);
        // A minimized window is ten fraction units wide, whatever its saved width of 150.
        assertEquals(service.mFractionPix * 10, minimized.getLayoutParams().width);
        assertEquals(2, shownWindows().size());
    }

    @Test
    public void hideMinimizesToProviderIconAndTapMaximizes() {
        Window window = open(7, 3);
        LinearLayout body = window.findViewById(R.id.body);

        // Hide is expected to shrink the window to a square of the minimized size, replace the
        // widget with a body background and hide the title bar.
        window.findViewById(R.id.hide).performClick();
        // Index 1, the default, is 10 fractions of the screen's smallest width / 50.
        int minimizedSize = controller.get().toPixels(app.getResources().getConfiguration().smallestScreenWidthDp / 50) * 10;
        assertEquals(minimizedSize, window.getLayoutParams().width);
        assertEquals(minimizedSize, window.getLayoutParams().height);
        assertNotNull(body.getBackground());
        assertEquals(View.GONE, body.getChildAt(0).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.titlebar).getVisibility());

        // A down and an up at the same point count as a tap, which should bring back the 200 x 80
        // size and the widget view.
        touch(body, MotionEvent.ACTION_DOWN, 5, 5);
        touch(body, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(Window.VISIBILITY_MAXMIZED, window.visibility);
        assertEquals(200, window.getLayoutParams().width);
        assertEquals(80, window.getLayoutParams().height);
        assertEquals(View.VISIBLE, body.getChildAt(0).getVisibility());
        assertNull(body.getBackground());
    }

    @Test
    public void maximizingOneMinimizesTheOthersWhenChosen() {
        // Stores the view id of the chosen radio button, the same value the settings screen
        // writes.
        prefs.edit().putInt(Constants.SharedPrefKey_WidgetsWhenMaxWidget, R.id.rb_min_widget).commit();
        Window first = open(7, 3);
        Window second = open(8, 4);

        first.findViewById(R.id.hide).performClick();
        // A click on the first window's body maximizes it and, with this setting, minimizes the
        // second.
        first.findViewById(R.id.body).performClick();

        assertEquals(Window.VISIBILITY_MAXMIZED, first.visibility);
        assertEquals(Window.VISIBILITY_MINIMIZED, second.visibility);
    }

    @Test
    public void closeRemovesWindowWidgetAndSavedEntry() {
        // 17_3 ends with the same characters as 7_3, and the asserts expect only the exact entry
        // to go: "17_3;7_3;8_4;" becomes "17_3;8_4;".
        prefs.edit().putString(Constants.SharedPrefKey_WidgetsIDs, "17_3;7_3;8_4;").commit();
        Window window = open(7, 3);
        // Hiding writes the spec entry, so the later check shows close deletes it rather than
        // never having written it.
        window.findViewById(R.id.hide).performClick();
        assertTrue(prefs.contains(Constants.SharedPrefKey_WidgetSpecs + 7));

        window.findViewById(R.id.close).performClick();

        assertFalse(shownWindows().contains(window));
        assertNull(controller.get().getWindow(7));
        // Close is expected to release both widget id 7 and its host 3.
        assertEquals(7, (int) ShadowWidgetHost.deletedIds.get(0));
        assertEquals(3, (int) ShadowWidgetHost.deletedHosts.get(0));
        assertEquals("17_3;8_4;", prefs.getString(Constants.SharedPrefKey_WidgetsIDs, ""));
        assertFalse(prefs.contains(Constants.SharedPrefKey_WidgetSpecs + 7));
    }

    @Test
    public void dragMovesByTitleBarAndResizesByCornerThenSaves() {
        Window window = open(7, 3);
        WindowManager.LayoutParams params = window.getLayoutParams();
        int x = params.x, y = params.y;
        View titlebar = window.findViewById(R.id.titlebar);

        // The first move, from 100 to 115, only starts the drag; the second shifts by its offset
        // from the last point, 130 - 115 = 15 across and 140 - 115 = 25 down, not from the first
        // touch.
        touch(titlebar, MotionEvent.ACTION_DOWN, 100, 100);
        touch(titlebar, MotionEvent.ACTION_MOVE, 115, 115);
        assertEquals(x, params.x);
        // Once the finger has gone past the 10 px threshold, each move shifts the window by its offset.
        touch(titlebar, MotionEvent.ACTION_MOVE, 130, 140);
        assertEquals(x + 15, params.x);
        assertEquals(y + 25, params.y);
        touch(titlebar, MotionEvent.ACTION_UP, 130, 140);
        // On release the spec is saved as leading field, width, height, x and y.
        assertEquals("1,200,80," + (x + 15) + "," + (y + 25) + ",",
                prefs.getString(Constants.SharedPrefKey_WidgetSpecs + 7, ""));

        View corner = window.findViewById(R.id.corner);
        // Moving the corner 30 px left narrows the window from 200 to 170; the height is expected
        // to be toPixels(80) though the finger went 50 px up, and the saved spec keeps 80.
        touch(corner, MotionEvent.ACTION_DOWN, 200, 200);
        touch(corner, MotionEvent.ACTION_MOVE, 170, 150);
        assertEquals(170, params.width);
        assertEquals(controller.get().toPixels(80), params.height);
        touch(corner, MotionEvent.ACTION_UP, 170, 150);
        assertTrue(prefs.getString(Constants.SharedPrefKey_WidgetSpecs + 7, "").startsWith("1,170,80,"));
    }

    @Test
    public void updatesRepaintMaximizedAndResizeMinimizedWindows() {
        Window maximized = open(7, 3);
        Window minimized = open(8, 4);
        minimized.findViewById(R.id.hide).performClick();
        int smallWidth = minimized.getLayoutParams().width;

        // A transparency level of 0 should make the background fully transparent, so 0xFF112233 is
        // expected back as 0x00112233; size index 4 is used by the second update.
        prefs.edit().putInt(Constants.SharedPrefKey_WidgetsBackColor, 0xFF112233)
                .putInt(Constants.SharedPrefKey_WidgetsBackColorTransLvl, 0)
                .putInt(Constants.SharedPrefKey_WidgetsMinimizedSize, 4).commit();
        // Each static helper only queues a start intent, which start then delivers to the running
        // service.
        ParentService.updateWindowsBG(app, ChildService.class);
        start(shadowOf(app).getNextStartedService());
        assertEquals(0x00112233, ((ColorDrawable) maximized.getBackground()).getColor());
        // Minimized windows carry no window background, so the colour update leaves them without
        // one.
        assertNull(minimized.getBackground());

        ParentService.updateMinWindowsSize(app, ChildService.class);
        start(shadowOf(app).getNextStartedService());
        // Index 4 is expected to give 25 fractions where the default gave 10: a 100 px window at
        // 10 px per fraction becomes 250 px, while the maximized window keeps its 200 px.
        assertEquals(smallWidth / 10 * 25, minimized.getLayoutParams().width);
        assertEquals(200, maximized.getLayoutParams().width);
    }

    @Test
    public void closeAllKeepsWindowsCachedAndRestoreReattachesThem() {
        Window window = open(7, 3);

        // Close-all removes the views from the window manager but leaves them in the cache.
        start(ParentService.getCloseAllWidgetsIntent(app, ChildService.class));
        assertFalse(shownWindows().contains(window));

        // For a cached window the intent is expected to be a restore carrying the cached host id
        // 3, not the 99 passed in.
        Intent restore = ParentService.getCreateRestoreIntent(app, ChildService.class, 7, 99);
        assertEquals(ParentService.ACTION_RESTORE, restore.getAction());
        assertEquals(3, restore.getIntExtra("gvid", -1));
        start(restore);
        assertTrue(shownWindows().contains(window));
        assertEquals(window, controller.get().getWindow(7));
    }

    @Test
    public void configurationChangeReappliesWindowSizes() {
        Window window = open(7, 3);
        // The width is forced past the screen; once the screen shrinks to 150 dp the service is
        // expected to bring it back to 150.
        window.getLayoutParams().width = 300;

        RuntimeEnvironment.setQualifiers("w150dp-h470dp");
        controller.get().onConfigurationChanged(app.getResources().getConfiguration());

        assertEquals(150, window.getLayoutParams().width);
    }
}
