/*
 * Runs floating app-widget windows as an Android service that subclasses specialise. Static
 * helpers build intents whose action and "id"/"gvid" extras onStartCommand dispatches to create,
 * restore, close or refresh windows. All windows live in the static sWindowCache, keyed by widget
 * id and concrete service class. Every per-id method looks its window up there, so a window must
 * be cached before it can be minimized, resized or closed. Minimizing saves a window's full size
 * and shrinks it to a square icon sized from mFractionPix and mWidgetMinimizedSize; maximizing
 * puts the saved size back. Touch handlers move and resize windows by editing their
 * WindowLayoutParams, and saveWindowSpecs writes visibility, size and position to shared
 * preferences.
 */
package com.norsato.floatingwidgets;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;

public abstract class ParentService extends Service
{
    // supported operations
    public static final String ACTION_CREATE = "CREATE";
    public static final String ACTION_RESTORE = "RESTORE";
    public static final String ACTION_CLOSE_ALL = "CLOSE_ALL";
    public static final String ACTION_UPDATE_BG = "UPDATE_BG";
    public static final String ACTION_UPDATE_MIN_WINDOW_SIZE = "UPDATE_MIN_WINDOW_SIZE";

    public static final int DEFAULT_ID = 0;

    /**
     * Shared by every service instance and keyed by id plus class, so each subclass keeps its own
     * window set and a window outlives a single onStartCommand call.
     */
    static WindowCache sWindowCache = new WindowCache();

    WindowManager mWindowManager;
    LayoutInflater mLayoutInflater;
    public SharedPreferences mSharedPrefs;
    /**
     * One fiftieth of the smallest screen width, converted to pixels by calculateFraction; the
     * unit in which minimized window sizes are measured.
     */
    public int mFractionPix;
    /**
     * Multiplier applied to mFractionPix for a minimized window's side, read from preferences by
     * setWidgetSize.
     */
    public int mWidgetMinimizedSize;


    /**
     * Asks the service, starting it if needed, to re-apply the minimized size to every minimized
     * window.
     */
    public static void updateMinWindowsSize(Context context, Class<? extends ParentService> klass)
    {
        context.startService(new Intent(context, klass).setAction(ParentService.ACTION_UPDATE_MIN_WINDOW_SIZE));
    }

    /**
     * Asks the service to repaint the background colour and transparency of every maximized
     * window.
     */
    public static void updateWindowsBG(Context context, Class<? extends ParentService> klass)
    {
        context.startService(new Intent(context, klass).setAction(ParentService.ACTION_UPDATE_BG));
    }

    public static void CreateRestoreWindow(Context context, Class<? extends ParentService> klass, int aId, int aHostId)
    {
        context.startService(ParentService.getCreateRestoreIntent(context, klass, aId, aHostId));
    }

    /**
     * A window already cached for this id and class is restored with the host id it was created with,
     * and aHostId is ignored. Otherwise a new window is created with aHostId.
     */
    public static Intent getCreateRestoreIntent(Context context, Class<? extends ParentService> klass, int aId, int aHostId)
    {
        String action;
        int hostId;
        if (sWindowCache.isCached(aId, klass))
        {
            action = ParentService.ACTION_RESTORE;
            hostId = sWindowCache.getCache(aId, klass).mHostId;
        }
        else
        {
            action = ParentService.ACTION_CREATE;
            hostId = aHostId;
        }

        return new Intent(context, klass).putExtra("id", aId).putExtra("gvid", hostId).setAction(action);
    }

    public static void closeAllWidgets(Context context, Class<? extends ParentService> klass)
    {
        context.startService(getCloseAllWidgetsIntent(context, klass));
    }

    public static Intent getCloseAllWidgetsIntent(Context context, Class<? extends ParentService> klass)
    {
        return new Intent(context, klass).setAction(ACTION_CLOSE_ALL);
    }

    @Override public void onCreate()
    {
        super.onCreate();
        mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        mLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSharedPrefs = getSharedPreferences(Constants.SharedPrefName_FloatingWidgets, Context.MODE_PRIVATE);
        // calculateFraction must run before any window is minimized, since minimized sizes
        // multiply mFractionPix; setWidgetSize reads mSharedPrefs, so it has to follow that
        // assignment.
        calculateFraction();
        setWidgetSize();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // A null intent is ignored and the service only returns START_NOT_STICKY.
        if (intent != null)
        {
            final String action = intent.getAction();
            // Missing extras fall back to DEFAULT_ID and host id 1; an action matching none of the
            // branches does nothing.
            final int id = intent.getIntExtra("id", DEFAULT_ID);
            final int hostId = intent.getIntExtra("gvid", 1);
            if (ParentService.ACTION_CREATE.equals(action))
            {
                createWindow(id, hostId);
            }
            else if (ParentService.ACTION_RESTORE.equals(action))
            {
                restoreWindow(id);
            }
            else if (ParentService.ACTION_CLOSE_ALL.equals(action))
            {
                closeAllWindows();
            }
            else if (ParentService.ACTION_UPDATE_BG.equals(action))
            {
                updateAllWindows(0);
            }
            else if (ParentService.ACTION_UPDATE_MIN_WINDOW_SIZE.equals(action))
            {
                updateAllWindows(1);
            }
        }

        // Not sticky: after its process is killed, the system does not restart the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Nullable @Override public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
        // Removes every window view from the window manager but keeps the cache entries and the
        // app widgets.
        closeAllWindows();
    }

    /**
     * Converts dp to pixels with the current density and truncates; at density 2.0, 80 becomes
     * 160.
     */
    public int toPixels(int input)
    {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, input, getResources().getDisplayMetrics());
    }

    public void calculateFraction()
    {
        Configuration configuration = getResources().getConfiguration();
        // The division is integer and happens before conversion: smallestScreenWidthDp 360 gives 7
        // dp, which is 14 px at density 2.0; below 50 dp the result is 0.
        mFractionPix = toPixels(configuration.smallestScreenWidthDp / 50);
    }

    /**
     * Maps the stored index 0..4 to 5, 10, 15, 20 or 25, with index 1 as the default; an index
     * outside 0..4 leaves the previous multiplier in place. With mFractionPix 14, index 1 gives a
     * 140 px minimized square.
     */
    public void setWidgetSize()
    {
        int sizeIndex = mSharedPrefs.getInt(Constants.SharedPrefKey_WidgetsMinimizedSize, 1);
        switch (sizeIndex)
        {
        case 0: //Minimum
            mWidgetMinimizedSize = 5;
            break;
        case 1: //Medium
            mWidgetMinimizedSize = 10;
            break;
        case 2: //Maximum
            mWidgetMinimizedSize = 15;
            break;
        case 3: //Very Maximum
            mWidgetMinimizedSize = 20;
            break;
        case 4: //Huge Maximum
            mWidgetMinimizedSize = 25;
            break;
        }
    }

    /**
     * The maximized size is saved before the window shrinks to an icon.
     */
    public void minimizeWindow(final int aId)
    {
        final Window window = getWindow(aId);
        if (window != null)
        {
            // Clears the coloured window background, so only whatever is drawn on the body
            // remains.
            window.setBackground(null);
            window.visibility = Window.VISIBILITY_MINIMIZED;
            window.findViewById(R.id.titlebar).setVisibility(View.GONE);
            ((LinearLayout)window.findViewById(R.id.body)).getChildAt(0).setVisibility(View.GONE);
            window.findViewById(R.id.corner).setVisibility(View.GONE);

            AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
            AppWidgetProviderInfo awpInfo = manager.getAppWidgetInfo(aId);

            LinearLayout body = window.findViewById(R.id.body);
            // getWidgetProviderIcon returns null in this class, so the body has no background
            // unless a subclass supplies an icon.
            body.setBackground(getWidgetProviderIcon(awpInfo));
            body.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    // With the default rb_do_nothing, a tap only maximizes this window. With
                    // rb_min_widget, every maximized window is minimized first; this one is
                    // already minimized, so minimizeAllWindows skips it and it is then maximized.
                    int behave = mSharedPrefs.getInt(Constants.SharedPrefKey_WidgetsWhenMaxWidget,
                            R.id.rb_do_nothing);
                    if (behave == R.id.rb_min_widget)
                    {
                        minimizeAllWindows();
                    }
                    maxmizeWindow(aId);
                }
            });
            // true stores the current full size in the window before the layout shrinks.
            setWindowSizeUpdateLayout(window, true);
        }
    }

    /**
     * Undoes minimizeWindow: it shows the title bar, body content and corner again, reapplies the
     * stored colour and alpha, and removes the body's icon. The size comes back from the values
     * minimizeWindow saved.
     */
    public void maxmizeWindow(int aId)
    {
        final Window window = getWindow(aId);
        if (window != null)
        {
            window.visibility = Window.VISIBILITY_MAXMIZED;
            window.findViewById(R.id.titlebar).setVisibility(View.VISIBLE);
            ((LinearLayout)window.findViewById(R.id.body)).getChildAt(0).setVisibility(View.VISIBLE);
            window.findViewById(R.id.corner).setVisibility(View.VISIBLE);
            window.setBackground(new ColorDrawable(mSharedPrefs.getInt(Constants.SharedPrefKey_WidgetsBackColor,
                    getResources().getColor(R.color.tb_blue))));
            window.getBackground().setAlpha(mSharedPrefs.getInt(Constants.SharedPrefKey_WidgetsBackColorTransLvl,
                    170));

            window.findViewById(R.id.body).setBackground(null);
            // false, because the saved full size must not be overwritten by the small icon size.
            setWindowSizeUpdateLayout(window, false);
        }
    }

    /**
     * Sets width, height and minimums to match the window's current visibility, then commits two
     * edits, position first and size second. A window with any other visibility only gets the
     * commits.
     */
    public void setWindowSizeUpdateLayout(Window window, boolean saveMaxSize)
    {
        WindowLayoutParams p = window.getLayoutParams();
        if (window.visibility == Window.VISIBILITY_MINIMIZED)
        {
            if (saveMaxSize)
            {
                window.mMaxmizedWindowWidth = p.width;
                window.mMaxmizedWindowHeight = p.height;
            }
            // Re-reads the size index so that a changed preference takes effect when
            // UPDATE_MIN_WINDOW_SIZE reaches this path.
            setWidgetSize();
            // A square of mFractionPix times the multiplier, e.g. 14 * 10 = 140 px; the minimum is
            // set to the same value so the icon keeps that size.
            p.width = p.height = mFractionPix * mWidgetMinimizedSize;
            window.getLayoutParams().minWidth = window.getLayoutParams().minHeight = mFractionPix * mWidgetMinimizedSize;
        }
        else if (window.visibility == Window.VISIBILITY_MAXMIZED)
        {
            p.width = window.mMaxmizedWindowWidth;
            p.height = window.mMaxmizedWindowHeight;
            // A maximized window keeps at least 80 dp per side, which is 160 px at density 2.0.
            window.getLayoutParams().minWidth = window.getLayoutParams().minHeight = toPixels(80);
        }
        window.edit().setPosition(true).commit(false);
        window.edit().setSize(false).commit(true);
    }

    /**
     * Applies params only to a window that is both cached and attached, because
     * WindowManager.updateViewLayout rejects a view that is not attached.
     */
    public void updateViewLayout(int aId, WindowLayoutParams params, boolean saveSize)
    {
        Window window = getWindow(aId);
        if (window != null && window.isWindowExistInWindowManager())
        {
            window.setLayoutParams(params);
            mWindowManager.updateViewLayout(window, params);
            if (saveSize)
            {
                // Persists visibility, size and position under the window's id.
                saveWindowSpecs(window);
            }
        }
    }

    /**
     * Stores five values: visibility, full width, full height, x and y. A minimized window stores
     * the size saved before it shrank, not its icon size, so the full size survives; any other
     * visibility stores 0 for both. Each value is followed by WIDGET_SPECS_SEPARATOR, the last one
     * included, under SharedPrefKey_WidgetSpecs plus the window id.
     */
    public void saveWindowSpecs(Window window)
    {
        int[] windowSpecs = new int[5];

        windowSpecs[0] = window.visibility;
        if (window.visibility == Window.VISIBILITY_MAXMIZED)
        {
            windowSpecs[1] = window.getWidth();
            windowSpecs[2] = window.getHeight();
        }
        else if (window.visibility == Window.VISIBILITY_MINIMIZED)
        {
            windowSpecs[1] = window.mMaxmizedWindowWidth;
            windowSpecs[2] = window.mMaxmizedWindowHeight;
        }
        windowSpecs[3] = window.getLayoutParams().x;
        windowSpecs[4] = window.getLayoutParams().y;

        StringBuilder sb = new StringBuilder();
        for (int spec : windowSpecs)
        {
            sb.append(spec).append(Constants.WIDGET_SPECS_SEPARATOR);
        }

        mSharedPrefs.edit().putString(Constants.SharedPrefKey_WidgetSpecs + window.id, sb.toString())
                .apply();
    }

    /**
     * The window must be cached before minimizeWindow runs, because that method finds it through
     * getWindow. visibility is set to maximized first, so minimizing saves the created size as
     * the full size.
     */
    public void createWindow(int aId, int aHostId)
    {
        Window window = new Window(this, aId, aHostId);
        sWindowCache.putCache(aId, this.getClass(), window);
        window.createAndAttachAppWidgetHostView(aId, window.findViewById(R.id.body));
        // Adds the view and then records that it is attached; restoreWindow, closeWindow,
        // updateWindow and updateViewLayout all check that record before touching the window
        // manager.
        mWindowManager.addView(window, window.getLayoutParams());
        window.windowExistInWindowManager(true);
        // Same background colour and alpha as maxmizeWindow, defaulting to tb_blue and 170.
        window.setBackground(new ColorDrawable(mSharedPrefs.getInt(Constants.SharedPrefKey_WidgetsBackColor,
                getResources().getColor(R.color.tb_blue))));
        window.getBackground().setAlpha(mSharedPrefs.getInt(Constants.SharedPrefKey_WidgetsBackColorTransLvl,
                170));
        window.visibility = Window.VISIBILITY_MAXMIZED;
        // mWindowState, held by the window, decides whether it starts minimized.
        if (window.mWindowState == Window.VISIBILITY_MINIMIZED)
        {
            minimizeWindow(aId);
        }
    }

    /**
     * Re-adds a window that closeAllWindows or closeWindow(id, false) detached but kept cached; an
     * id that is already attached or not cached is left alone.
     */
    public void restoreWindow(int aId)
    {
        final Window window = getWindow(aId);
        if (window != null && !window.isWindowExistInWindowManager())
        {
            mWindowManager.addView(window, window.getLayoutParams());
            window.windowExistInWindowManager(true);
        }
    }

    /**
     * Detaches the view if it is attached. With delete true it also calls deleteAppWidget and
     * drops the cache entry, so a later getCreateRestoreIntent yields CREATE instead of RESTORE.
     */
    public void closeWindow(int aId, boolean delete)
    {
        final Window window = getWindow(aId);
        if (window != null)
        {
            if (window.isWindowExistInWindowManager())
            {
                mWindowManager.removeView(window);
                window.windowExistInWindowManager(false);
            }
            if (delete)
            {
                window.deleteAppWidget(aId, window);
                sWindowCache.removeCache(aId, this.getClass());
            }
        }

        // leave the foreground state once no cached window remains
        if (sWindowCache.getCacheSize(this.getClass()) == 0)
        {
            stopForeground(true);
        }
    }

    /**
     * Detaches every window but keeps each one cached so that RESTORE can bring it back; because
     * nothing leaves the cache, these calls never reach stopForeground.
     */
    public void closeAllWindows()
    {
        // Iterates over a copy of the ids, so changes to the cache during the loop do not alter
        // which ids are visited.
        LinkedList<Integer> ids = new LinkedList<Integer>();
        ids.addAll(getExistingIds());
        for (int id : ids)
        {
            closeWindow(id, false);
        }
    }

    public void minimizeAllWindows()
    {
        LinkedList<Integer> ids = new LinkedList<Integer>();
        ids.addAll(getExistingIds());

        for (int id : ids)
        {
            Window window = Objects.requireNonNull(getWindow(id));
            // Only maximized windows are minimized; minimizing one that is already minimized would
            // save its icon size as its full size.
            if (window.visibility == Window.VISIBILITY_MAXMIZED)
            {
                minimizeWindow(id);
            }
        }
    }

    /**
     * type 0 refreshes the backgrounds of maximized windows and type 1 refreshes the size of
     * minimized windows; other values change nothing.
     */
    public void updateAllWindows(int type)
    {
        LinkedList<Integer> ids = new LinkedList<Integer>();
        ids.addAll(getExistingIds());
        for (int id : ids)
        {
            updateWindow(id, type);
        }
    }

    public void updateWindow(int aId, int type)
    {
        final Window window = getWindow(aId);
        if (window != null)
        {
            if (window.isWindowExistInWindowManager())
            {
                if (window.visibility == Window.VISIBILITY_MAXMIZED && type == 0)
                {
                    window.setBackground(new ColorDrawable(mSharedPrefs.getInt(Constants.SharedPrefKey_WidgetsBackColor,
                            getResources().getColor(R.color.tb_blue))));
                    window.getBackground().setAlpha(mSharedPrefs.getInt(
                            Constants.SharedPrefKey_WidgetsBackColorTransLvl, 170));
                }
                else if (window.visibility == Window.VISIBILITY_MINIMIZED && type == 1)
                {
                    setWindowSizeUpdateLayout(window, false);
                }
            }
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // re-apply the size of every window after a configuration change
        LinkedList<Integer> ids = new LinkedList<>();
        ids.addAll(getExistingIds());

        for (int id : ids)
        {
            final Window window = getWindow(id);
            if (window != null)
            {
                window.edit().setSize(true).commit(true);
            }
        }
    }

    /**
     * Subclasses supply each window's layout parameters.
     */
    public abstract WindowLayoutParams getParams(int aId, Window window);

    public final Set<Integer> getExistingIds()
    {
        return sWindowCache.getCacheIds(this.getClass());
    }

    @Nullable public final Window getWindow(int aId)
    {
        return sWindowCache.getCache(aId, this.getClass());
    }

    /**
     * Drags a window using raw screen coordinates kept in window.touchInfo. lastDiffX and
     * lastDiffY use values from before this event updates them, so dragging starts only after the
     * pointer has travelled threshold pixels from the DOWN point, and that first stretch is not
     * applied. With threshold 10: DOWN at x 100, then MOVE to 105 (diff 0), to 112 (diff 5), to
     * 115 (diff 12); only the last move shifts x, by 3.
     */
    public boolean onTouchHandleMove(Window window, MotionEvent event)
    {
        WindowLayoutParams windowLayoutParams = window.getLayoutParams();
        int lastDiffX = window.touchInfo.lastX - window.touchInfo.firstX;
        int lastDiffY = window.touchInfo.lastY - window.touchInfo.firstY;

        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        {
            window.touchInfo.moving = false;

            window.touchInfo.lastX = (int)event.getRawX();
            window.touchInfo.lastY = (int)event.getRawY();
            window.touchInfo.firstX = window.touchInfo.lastX;
            window.touchInfo.firstY = window.touchInfo.lastY;
            window.edit().setPosition(true).commit(false);
            break;
        }

        case MotionEvent.ACTION_UP:
        {
            window.edit().setPosition(false).commit(true);
            break;
        }

        case MotionEvent.ACTION_MOVE:
        {
            int curX = (int)event.getRawX();
            int curY = (int)event.getRawY();
            int moveX = curX - window.touchInfo.lastX;
            int moveY = curY - window.touchInfo.lastY;

            window.touchInfo.lastX = (int)event.getRawX();
            window.touchInfo.lastY = (int)event.getRawY();
            if (window.touchInfo.moving // when we are in movemode, let this touch continue so that when finger
                    // moves outside of us, we keep followed by that finger!!
                    || Math.abs(lastDiffX) >= windowLayoutParams.threshold
                    || Math.abs(lastDiffY) >= windowLayoutParams.threshold
                    )
            {
                window.touchInfo.moving = true;

                // Position changes only when the window's flags include FLAG_BODY_MOVE_ENABLE.
                // With two or more pointers, x and y stay put but the edit is still committed.
                if (Utils.isSet(window.flags, WindowFlags.FLAG_BODY_MOVE_ENABLE))
                {
                    if (event.getPointerCount() == 1)
                    {
                        windowLayoutParams.x = windowLayoutParams.x + moveX;
                        windowLayoutParams.y = windowLayoutParams.y + moveY;
                    }
                    window.edit().setPosition(false).commit(false);
                }
                // Once dragging has started the event is always reported as handled, whatever the
                // visibility.
                return true;
            }
            break;
        }
        }
        // A maximized window reports every event as handled; a minimized window that is not being
        // dragged returns false.
        return window.visibility == Window.VISIBILITY_MAXMIZED || window.touchInfo.moving;
    }

    /**
     * Resizes by adding the pointer's raw movement to width and height. The anchor lastX or lastY
     * moves to the pointer only while the new width or height lies within its min..max range;
     * otherwise the anchor stays where it was. Every event returns true.
     */
    public boolean onTouchHandleResize(Window window, MotionEvent event)
    {
        WindowLayoutParams windowLayoutParams = window.getLayoutParams();

        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            window.touchInfo.lastX = (int)event.getRawX();
            window.touchInfo.lastY = (int)event.getRawY();
            window.touchInfo.firstX = window.touchInfo.lastX;
            window.touchInfo.firstY = window.touchInfo.lastY;
            window.edit().setSize(true).commit(false);

            break;

        case MotionEvent.ACTION_UP:
            window.edit().setSize(false).commit(true);
            break;

        case MotionEvent.ACTION_MOVE:
            int moveX = (int)event.getRawX() - window.touchInfo.lastX;
            int moveY = (int)event.getRawY() - window.touchInfo.lastY;
            windowLayoutParams.width += moveX;
            windowLayoutParams.height += moveY;
            if (windowLayoutParams.width >= windowLayoutParams.minWidth
                    && windowLayoutParams.width <= windowLayoutParams.maxWidth)
            {
                window.touchInfo.lastX = (int)event.getRawX();
            }

            if (windowLayoutParams.height >= windowLayoutParams.minHeight
                    && windowLayoutParams.height <= windowLayoutParams.maxHeight)
            {
                window.touchInfo.lastY = (int)event.getRawY();
            }

            window.edit().setSize(false).commit(false);
            return true;
        }

        return true;
    }

    /**
     * Returns no flags by default; subclasses override it per widget id.
     */
    public int getFlags(int aId)
    {
        return 0;
    }

    /**
     * Returns no icon by default, and minimizeWindow then leaves the minimized body without a
     * background.
     */
    public Drawable getWidgetProviderIcon(AppWidgetProviderInfo appWidgetInfo)
    {
        return null;
    }

    public int getThemeStyle()
    {
        return android.R.style.Theme_Light;
    }

    /**
     * An inner, not static, class: the position constructor reads the service's mWindowManager, so
     * instances must be built through a service after onCreate has set that field.
     */
    public class WindowLayoutParams extends WindowManager.LayoutParams
    {
        /**
         * Sentinels for x and y. CENTER, RIGHT and BOTTOM are resolved against the screen size in
         * the position constructor, and AUTO_POSITION keeps the inherited coordinate. RIGHT and
         * BOTTOM share one value, so each is checked only on its own axis.
         */
        public static final int CENTER = Integer.MIN_VALUE; // -2147483648
        static final int AUTO_POSITION = -(Integer.MAX_VALUE); // -2147483647
        static final int RIGHT = Integer.MAX_VALUE; // 2147483647
        static final int BOTTOM = Integer.MAX_VALUE; // 2147483647

        /**
         * Bounds that onTouchHandleResize respects; setWindowSizeUpdateLayout also overwrites the
         * minimums.
         */
        public int minHeight;
        public int maxHeight;

        public int minWidth;
        public int maxWidth;

        // used to identify the start move of dragging, so as not to move Y or X, which prevent conflict with vertical scroll in content.
        int threshold;

        WindowLayoutParams(int aId, int type)
        {
            // FLAG_NOT_TOUCH_MODAL sends touches outside the window to whatever lies behind it,
            // and FLAG_WATCH_OUTSIDE_TOUCH still reports them to this window as ACTION_OUTSIDE;
            // TRANSLUCENT allows the alpha backgrounds.
            super( //
                    200, // default width of the window
                    200, // default height of the window
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            // this flag makes this overlay let key events pass to the application below it.
            this.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            this.gravity = Gravity.START | Gravity.TOP;
            this.threshold = 10;

            this.minHeight = this.minWidth = 0;
            this.maxHeight = this.maxWidth = Integer.MAX_VALUE;

        }

        WindowLayoutParams(int aId, int type, int width, int height)
        {
            this(aId, type);
            this.width = width;
            this.height = height;
        }

        WindowLayoutParams(int aId, int type, int width, int height, int x, int y)
        {
            this(aId, type, width, height);
            // x and y are for top-left. however, x and y can be of special values to indicate center or right/bottom.

            if (x != AUTO_POSITION)
            {
                this.x = x;
            }
            if (y != AUTO_POSITION)
            {
                this.y = y;
            }

            // get display dimension
            Display display = mWindowManager.getDefaultDisplay();
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();

            // On a 1080 px wide screen with width 200, RIGHT gives x 880 and CENTER gives (1080 -
            // 200) / 2 = 440. The width argument is used here.
            if (this.x == RIGHT)
            {
                this.x = screenWidth - width;
            }
            else if (this.x == CENTER)
            {
                this.x = (screenWidth - width) / 2;
            }

            if (this.y == BOTTOM)
            {
                this.y = screenHeight - height;
            }
            else if (this.y == CENTER)
            {
                this.y = (screenHeight - height) / 2;
            }
        }

        /**
         * The minimums are set after the position is resolved and do not clamp the given width and
         * height.
         */
        WindowLayoutParams(int aId, int type, int width, int height, int x, int y, int minWidth, int minHeight)
        {
            this(aId, type, width, height, x, y);

            // minimum width and height of the window (for resize view)
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }
    }
}
