/*
 * Floating window view that a ParentService places on screen and that hosts app widgets through
 * its own AppWidgetHost. The constructor reads the window's params and flags from the service,
 * inflates the title bar, hide, close and corner controls, and sends their touches back to the
 * service's move, resize, minimize and close handlers. A second finger down can take over the
 * gesture for pinch resizing, recording the starting size in touchInfo. Editor clamps the shared
 * layout params against min/max sizes and the display size from updateDisplaySize, and commit
 * hands them to the service.
 */
package com.norsato.floatingwidgets;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Use it to control a single floating window.
 */
public class Window extends FrameLayout
{
	public static final int VISIBILITY_MAXMIZED = 1;

	public static final int VISIBILITY_MINIMIZED = 2;
	AppWidgetHost mAppWidgetHost;
	public int id;
	public int flags;
	
	Editor mEditor;
	public ParentService.WindowLayoutParams originalParams;
	public TouchInfo touchInfo;
	
	public Bundle data;
	private final ParentService mContext;
	private LayoutInflater mLayoutInflater;
	public SharedPreferences mSharedPrefs;
	public int mMaxmizedWindowHeight;
	public int mMaxmizedWindowWidth;
	public int mHostId;
	public int displayWidth;
	public int displayHeight;
	public boolean mWindowExistInWindowManager = false;
	public int visibility = VISIBILITY_MAXMIZED;
	/**
	 * Both this and visibility start maximized; the two window-state constants are 1 and 2.
	 */
	public int mWindowState = VISIBILITY_MAXMIZED;

	/**
	 * Leaves the window without a service. Use
	 * {@link Window#Window(ParentService, int, int)} instead.
	 */
	public Window(Context context)
	{
		super(context);
		this.mContext = null;
	}

	@SuppressLint("ClickableViewAccessibility")
	public Window(final ParentService context, int id, int hostId)
	{
		super(context);
		// The theme is set before the inflater is built, so the decorations inflated below pick it
		// up.
		context.setTheme(context.getThemeStyle());
		mContext = context;

		
		mLayoutInflater = LayoutInflater.from(context);
		mSharedPrefs = mContext.getSharedPreferences(Constants.SharedPrefName_FloatingWidgets, Context.MODE_PRIVATE);

		
		this.id = id;
		this.mHostId = hostId;
		// Must come before the ratio below, which divides originalParams' width by its height.
		originalParams = context.getParams(id, this);
		flags = context.getFlags(id);
		touchInfo = new TouchInfo();
		// Float division keeps the fraction: 300x200 gives 1.5, not 1. Editor.setSize uses this
		// ratio when aspect locking is on.
		touchInfo.ratio = originalParams.width / (float)originalParams.height;
		data = new Bundle();
		
		// Started before any widget view is created, since createAndAttachAppWidgetHostView goes
		// through this host.
		createAppWidgetHost();

		// Fills displayWidth and displayHeight, which Editor's edge limits read.
		updateDisplaySize();
		View systemDecorations = getSystemDecorations();
		
		final LinearLayout body = systemDecorations.findViewById(R.id.body);
		addView(systemDecorations);

		body.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// The service gets the first try; an unhandled ACTION_UP still counts as a click
				// on the body.
				boolean handled = context.onTouchHandleMove(Window.this, event);
				if (!handled && event.getAction() == MotionEvent.ACTION_UP)
				{
					view.performClick();
					return true;
				}
				return handled;			
			}
		});
		if (!Utils.isSet(flags, WindowFlags.FLAG_FIX_COMPATIBILITY_ALL_DISABLE))
		{
			fixCompatibility(body);
		}
		if (!Utils.isSet(flags, WindowFlags.FLAG_ADD_FUNCTIONALITY_ALL_DISABLE))
		{
			addFunctionality(body);
		}
	}
	
	public void windowExistInWindowManager(boolean windowExistInWindowManager) {
		this.mWindowExistInWindowManager = windowExistInWindowManager;
	}
	
	public boolean isWindowExistInWindowManager() {
		return mWindowExistInWindowManager;
	}
	
	public AppWidgetHost getWindowAppWidgetHost() {
		return mAppWidgetHost;
	}
	
	public void createAppWidgetHost() {
		// The window keeps the host ID it was created with. Listening must start before the
		// views it creates receive widget updates.
		mAppWidgetHost = new AppWidgetHost(mContext.getApplicationContext(), mHostId);
        mAppWidgetHost.startListening();
	}
	
	public void createAndAttachAppWidgetHostView(int appWidgetId, LinearLayout insideLayout) {
		// Provider info comes from the AppWidgetManager for this ID, and the view is made by this
		// window's own host, so its updates reach the window.
		AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(mContext.getApplicationContext()).getAppWidgetInfo( appWidgetId );
        AppWidgetHostView hostView = getWindowAppWidgetHost().createView(mContext.getApplicationContext(), appWidgetId, appWidgetInfo);
                
        insideLayout.addView( hostView );
	}
	
	public void deleteAppWidget(int appWidgetId, Window window) {
        AppWidgetHost appWidgetHost = window.getWindowAppWidgetHost();
        // Both calls go to the host of the window passed in, not necessarily this one.
        appWidgetHost.deleteAppWidgetId(appWidgetId);
        appWidgetHost.deleteHost();
    
        // SharedPreferences treats a null value as removing the key, so the widget's spec entry is
        // dropped.
        mSharedPrefs.edit().putString(Constants.SharedPrefKey_WidgetSpecs + String.valueOf(appWidgetId), null).apply();
        String widgetsIDs = mSharedPrefs.getString(Constants.SharedPrefKey_WidgetsIDs, "");
        // Widget IDs are stored as "appWidgetId_hostId;" entries joined into one string. When the
        // list is empty or the entry is absent, nothing changes. Only whole entries match, so
        // removing 7_3 leaves 17_3 alone.
        widgetsIDs = widgetsIDs.replaceAll("(?<=^|;)" + appWidgetId + "_" + window.mHostId + ";", "");
        mSharedPrefs.edit().putString(Constants.SharedPrefKey_WidgetsIDs, widgetsIDs).apply();
    }
	
	public void updateDisplaySize() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Raw pixel sizes; edge limits compare window width and height against them directly.
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		ParentService.WindowLayoutParams params = getLayoutParams();
		// Masking with ACTION_MASK removes the pointer index, so any extra finger going down
		// matches ACTION_POINTER_DOWN.
		if (event.getPointerCount() >= 2
			&& Utils.isSet(flags, WindowFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE)
			&& (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
		{
			// Resets the pinch state: scale 1, no measured distance yet, and the size at pinch
			// start. Returning true takes the rest of the gesture away from the child views.
			touchInfo.scale = 1;
			touchInfo.dist = -1;
			touchInfo.firstWidth = params.width;
			touchInfo.firstHeight = params.height;
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		// Only WindowLayoutParams are accepted, so the cast in getLayoutParams always holds.
		if (!(params instanceof ParentService.WindowLayoutParams))
		{
			throw new IllegalArgumentException("Window" + id + ": LayoutParams must be an instance of WindowLayoutParams.");
		}
		super.setLayoutParams(params);
	}

	/**
	 * Returns the editor for this window's layout parameters, creating it on
	 * first use. Changes are applied with {@link Editor#commit(boolean)}.
	 */
	public Editor edit()
	{
		// One Editor is reused for the window's lifetime.
		if (mEditor == null)
		{
			mEditor = new Editor();
		}
		return mEditor;
	}

	/**
	 * Falls back to the original layout parameters while none are set.
	 */
	@Override
	public ParentService.WindowLayoutParams getLayoutParams()
	{
		ParentService.WindowLayoutParams params = (ParentService.WindowLayoutParams)super.getLayoutParams();
		return params == null ? originalParams : params;
	}

	private View getSystemDecorations()
	{
		// Inflated with a null root, so the root's layout_ attributes from the XML are not applied
		// here.
		View decorations = mLayoutInflater.inflate(R.layout.floating_widget_window, null);

		
		decorations.findViewById(R.id.hide).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mContext.minimizeWindow(id);
			}
		});
		decorations.findViewById(R.id.close).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mContext.closeWindow(id, true);
			}
		});
		decorations.findViewById(R.id.titlebar).setOnTouchListener(new View.OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return mContext.onTouchHandleMove(Window.this, event);
			}
		});
		decorations.findViewById(R.id.corner).setOnTouchListener(new View.OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return mContext.onTouchHandleResize(Window.this, event);
			}
		});
		return decorations;
	}

	void addFunctionality(View body)
	{
		if (!Utils.isSet(flags, WindowFlags.FLAG_ADD_FUNCTIONALITY_RESIZE_DISABLE))
		{
			// Looked up inside body only, so the listener is set only if the corner is a
			// descendant of it; otherwise nothing happens.
			View resizer = body.findViewById(R.id.corner);
			if (resizer != null)
			{
				resizer.setOnTouchListener(new View.OnTouchListener()
				{
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						return mContext.onTouchHandleResize(Window.this, event);
					}
				});
			}
		}
	}

	/**
	 * Walks the whole view hierarchy below the given view.
	 */
	void fixCompatibility(View view)
	{
		// Breadth first: each ViewGroup's children join the end of the queue, and the loop ends
		// when poll returns null on an empty queue.
		Queue<View> viewQueue = new LinkedList<View>();
		viewQueue.add(view);
		for (View v; (v = viewQueue.poll()) != null;)
		{
			if (v instanceof ViewGroup)
			{
				ViewGroup vg = (ViewGroup)v;
				for (int i = 0; i < vg.getChildCount(); ++i)
				{
					viewQueue.add(vg.getChildAt(i));
				}
			}
		}
	}

	public class Editor
	{
		/**
		 * Integer.MIN_VALUE serves as a marker for an unchanged coordinate.
		 */
		final static int UNCHANGED = Integer.MIN_VALUE;

		/**
		 * Read once, when the Editor is built. Because edit() reuses one Editor, edits change that
		 * params object in place until commit passes it to the service.
		 */
		ParentService.WindowLayoutParams mParams = getLayoutParams();
		/**
		 * Anchor 0,0 is the window's top-left corner, and 1,1 its bottom-right corner.
		 */
		float anchorY = 0;
		float anchorX = 0;

		Editor()
		{
		}

		/** Will be applied after either {@link #setPosition()} or {@link #setSize()}. */
		Editor setAnchorPoint(float x, float y)
		{
			if (x < 0 || x > 1 || y < 0 || y > 1)
			{
				throw new IllegalArgumentException("Anchor point must be between 0 and 1, inclusive.");
			}
			anchorX = x;
			anchorY = y;
			return this;
		}

		/** Optionally calls {@link Window#updateDisplaySize()} first. */
		public Editor setSize(boolean updateDisplaySize)
		{
			if (updateDisplaySize)
			{
				updateDisplaySize();
			}
			return setSize();
		}

		/** Will not call {@code Window#updateDisplaySize}. */
		private Editor setSize()
		{
			if (mParams == null)
			{
				return this;
			}
			if (anchorX < 0 || anchorX > 1 || anchorY < 0 || anchorY > 1)
			{
				throw new IllegalStateException("Anchor point must be between 0 and 1, inclusive.");
			}
			// Example: minWidth 100, maxWidth 2000, edge limits on, displayWidth 1080. A width of
			// 1500 becomes min(max(1500,100),1080) = 1080.
			int maxWidth = mParams.maxWidth;
			int maxHeight = mParams.maxHeight;
			if (Utils.isSet(flags, WindowFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE))
			{
				maxWidth = Math.min(maxWidth, displayWidth);
				maxHeight = Math.min(maxHeight, displayHeight);
			}
			mParams.width = Math.min(Math.max(mParams.width, mParams.minWidth), maxWidth);
			mParams.height = Math.min(Math.max(mParams.height, mParams.minHeight), maxHeight);
			if (Utils.isSet(flags, WindowFlags.FLAG_WINDOW_ASPECT_RATIO_ENABLE))
			{
				// Taken from the clamped height before height is changed below. With ratio 1.5 and
				// width 450, the height becomes 300 if 300 lies within the params' min/max height.
				// Otherwise the width becomes height times 1.5.
				int otherDimension = (int)(mParams.height * touchInfo.ratio);
				if ((int)(mParams.width / touchInfo.ratio) >= mParams.minHeight
					&& (int)(mParams.width / touchInfo.ratio) <= mParams.maxHeight)
				{
					mParams.height = (int)(mParams.width / touchInfo.ratio);
				}
				else
				{
					mParams.width = otherDimension;
				}
			}
			return this;
		}

		/** Optionally updates the display size first. */
		public Editor setPosition(boolean updateDisplaySize)
		{
			if (updateDisplaySize)
			{
				updateDisplaySize();
			}
			return setPosition();
		}

		/** Will not call {@code Window#updateDisplaySize}. */
		private Editor setPosition()
		{
			if (mParams == null)
			{
				return this;
			}
			if (anchorX < 0 || anchorX > 1 || anchorY < 0 || anchorY > 1)
			{
				throw new IllegalStateException("Anchor point must be between 0 and 1, inclusive.");
			}
			int width = mParams.width;
			int height = mParams.height;
			// The anchor's screen point is computed and x is rebuilt from it with the current
			// width, so that point stays where it is.
			int nx = (int)(mParams.x + width * anchorX);
			int ny = (int)(mParams.y + height * anchorY);

			if (nx != UNCHANGED)
			{
				mParams.x = (int)(nx - mParams.width * anchorX);
			}
			if (ny != UNCHANGED)
			{
				mParams.y = (int)(ny - mParams.height * anchorY);
			}

			if (Utils.isSet(flags, WindowFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE))
			{
				// Clamping assumes x and y are measured from the display's top-left corner, which
				// only TOP|START gravity gives.
				if (mParams.gravity != (Gravity.TOP | Gravity.START))
				{
					throw new IllegalStateException("The window " + id + " gravity must be TOP|START if FLAG_WINDOW_EDGE_LIMITS_ENABLE or FLAG_WINDOW_EDGE_TILE_ENABLE is set.");
				}
				// Example: displayWidth 1080 and width 400 allow x from 0 to 680, so x = 900
				// becomes 680. Math.min is applied last, so a window wider than the display gets a
				// negative x.
				mParams.x = Math.min(Math.max(mParams.x, 0), displayWidth - mParams.width);
				mParams.y = Math.min(Math.max(mParams.y, 0), displayHeight - mParams.height);
			}
			return this;
		}

		public void commit(boolean noAnimation)
		{
			// mParams is null only when neither set nor original params exist; then nothing is
			// sent.
			if (mParams != null)
			{
				// The params are sent under this window's id, and noAnimation is passed through to
				// the service.
				mContext.updateViewLayout(id, mParams, noAnimation);
			}
		}
	}
}
