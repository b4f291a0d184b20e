/*
 * Makes a horizontal, centered layout that the user can drag to move the overlay window that holds
 * it. A touch down records the window's position and the raw touch point. Each move shifts the
 * window by the distance the finger has travelled. A release is taken by this layout only when the
 * press lasted past the tap timeout, so quick taps still reach the children.
 */
package com.norsato.floatingwidgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class BaseLinearLayout
        extends LinearLayout {

    WindowManager mWindowManager;
    /**
     * The window parameters that drags rewrite. onInterceptTouchEvent reads them, so
     * setWindowManagerLayoutParams must be given the params the view was added with before any
     * touch arrives.
     */
    WindowManager.LayoutParams mUpdatedParameters;
    int x = 0, y = 0;
    float touchedX = 0, touchedY = 0;
    private long down;

    public BaseLinearLayout(Context context) {
        super(context);
        this.mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundColor(Color.argb(200, 100, 100, 100));
    }

    public BaseLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWindowManagerLayoutParams(WindowManager.LayoutParams layoutParams) {
        mUpdatedParameters = layoutParams;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.x = mUpdatedParameters.x;
                this.y = mUpdatedParameters.y;
                this.touchedX = event.getRawX();
                this.touchedY = event.getRawY();
                this.down = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                if (System.currentTimeMillis() - this.down > ViewConfiguration.getTapTimeout()) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: the window is at x=100 when the finger goes down at rawX=300, and a
                // move to rawX=340 gives x=140.
                mUpdatedParameters.x = (int) (this.x + (event.getRawX() - this.touchedX));
                mUpdatedParameters.y = (int) (this.y + (event.getRawY() - this.touchedY));
                this.mWindowManager.updateViewLayout(this, mUpdatedParameters);
                break;
            default:
                break;
        }
        return false;
    }
}
