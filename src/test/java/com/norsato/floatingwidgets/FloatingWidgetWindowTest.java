/*
 * Checks FloatingWidgetWindow, a service that goes to the foreground with a notification on a
 * registered channel, adds one overlay window whose title bar has two children for each start
 * carrying WIDGET_ID, and stops itself when the last window's close button is tapped. It also
 * checks that BaseLinearLayout moves its window by the drag offset. Windows are read back from the
 * shadow window manager's view list.
 */
package com.norsato.floatingwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingWidgetWindowTest {

    Application app = RuntimeEnvironment.getApplication();
    WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

    List<View> shownWindows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    @Test
    public void eachStartAddsTitleBarAndLastCloseStopsTheService() {
        ServiceController<FloatingWidgetWindow> controller = Robolectric.buildService(FloatingWidgetWindow.class,
                new Intent(app, FloatingWidgetWindow.class).putExtra("WIDGET_ID", 7)).create();
        FloatingWidgetWindow service = controller.get();

        // The notification's channel must exist in NotificationManager, since a foreground
        // notification on Android 8 and later needs a channel.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notification.getChannelId()));

        // A start without WIDGET_ID is expected to add no window.
        controller.withIntent(new Intent()).startCommand(0, 1);
        assertEquals(0, shownWindows().size());
        controller.withIntent(new Intent().putExtra("WIDGET_ID", 7)).startCommand(0, 2);
        controller.withIntent(new Intent().putExtra("WIDGET_ID", 8)).startCommand(0, 3);
        assertEquals(2, shownWindows().size());

        // Iterates over a copy, because each close removes a window from the live list being read.
        for (View window : new ArrayList<>(shownWindows())) {
            ViewGroup titlebar = (ViewGroup) ((ViewGroup) window).getChildAt(0);
            assertEquals(2, titlebar.getChildCount());
            // Checked before each close, so the service must not stop while any window is still
            // open.
            assertFalse(shadowOf(service).isStoppedBySelf());
            // A second tap on a closed window's button counts nothing.
            titlebar.getChildAt(1).performClick();
            titlebar.getChildAt(1).performClick();
            assertFalse(shownWindows().contains(window));
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void baseLinearLayoutDragMovesItsWindow() {
        BaseLinearLayout layout = new BaseLinearLayout(app);
        View child = new View(app);
        child.setClickable(true);
        layout.addView(child, 100, 100);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(100, 100,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, 0);
        params.x = 10;
        params.y = 20;
        windowManager.addView(layout, params);
        // The layout gets the same params object that was added to the window manager, so the
        // asserts see the values the drag changes.
        layout.setWindowManagerLayoutParams(params);

        // Idling lets the added view settle before touches reach it.
        shadowOf(Looper.getMainLooper()).idle();

        // A down at 50,50 and a move to 80,100 is an offset of 30 across and 50 down, taking the
        // window from 10,20 to 40,70.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 80, 100, 0));

        assertEquals(40, params.x);
        assertEquals(70, params.y);
    }
}
