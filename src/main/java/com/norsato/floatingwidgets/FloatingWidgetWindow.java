/*
 * A started service that puts floating overlay windows on screen, one for each start command. Each
 * window is a vertical root layout holding a titlebar row with minimize and close icons, added
 * through the WindowManager with overlay parameters. onCreate moves the service to the foreground
 * with an ongoing notification, creating its channel first on Android O and later. mWidgetsCount
 * tracks open windows: it rises after each successful add and falls when a close icon is tapped.
 * The service stops itself when the count returns to zero.
 */
package com.norsato.floatingwidgets;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FloatingWidgetWindow
        extends Service {

    protected final int mNotificationID = 101;
    private int mNotificationRequestCode = 1010;
    private String mChannelID = "FloatingWidgetsNotificationChannel";
    private WindowManager mWindowManager;

    /**
     * Number of windows currently added. Only createWidgetFloatingWindow raises it and only
     * stopServiceRemoveNotification lowers it.
     */
    int mWidgetsCount = 0;

    /**
     * In dp; convertDPtoPix turns it into pixels.
     */
    int mMinimizeBtnPadding = 10;
    int mDefaultWidgetContainerWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
    int mDefaultWidgetContainerHeight = LinearLayout.LayoutParams.WRAP_CONTENT;

    public FloatingWidgetWindow() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        createWidgetFloatingWindow(intent);
        // With START_NOT_STICKY, a killed service is not recreated unless start requests are still
        // pending, so no window is attempted from a null restart intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        this.mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // startForeground on O and later needs the channel to exist already, so the channel is
            // created before the notification is shown.
            createNotificationChannel();
        }
        showQuickAccessNotification();
    }

    /**
     * Counts down once per closed window. The service stops only when the count reaches exactly zero.
     */
    public void stopServiceRemoveNotification() {
        mWidgetsCount--;
        if (mWidgetsCount == 0) {
            stopSelf();
        }
    }

    @SuppressLint("NewApi")
    private void createWidgetFloatingWindow(Intent intent) {

        try {

            // A null intent, or one without extras, throws NullPointerException here and the catch
            // below swallows it. In that case no window is added and the count stays the same.
            int appWidgetId = intent.getExtras().getInt("WIDGET_ID");

            AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(getApplicationContext()).
                    getAppWidgetInfo(appWidgetId);

            LinearLayout rootLinearLayout = createRootLinearLayout();
            LinearLayout titlebarLinearLayout = createTitlebarLinearLayout();

            // The titlebar is filled and attached to the root before the root is handed to the
            // WindowManager.
            createTitlebarButtons(titlebarLinearLayout);

            rootLinearLayout.addView(titlebarLinearLayout);
            mWindowManager.addView(rootLinearLayout, getWindowManagerLayoutParams());

            // Counted only after addView returns, so the count matches the windows actually on
            // screen.
            this.mWidgetsCount += 1;

        } catch (NullPointerException ex) {

        }
    }

    private LinearLayout createRootLinearLayout() {
        LinearLayout rootLinearLayout = new LinearLayout(this);

        rootLinearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams linearLayoutLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        rootLinearLayout.setLayoutParams(linearLayoutLayoutParams);

        return rootLinearLayout;
    }

    private LinearLayout createTitlebarLinearLayout() {
        LinearLayout titlebarLinearLayout = new LinearLayout(this);

        titlebarLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams linearLayoutLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        // Centers the titlebar horizontally inside the vertical root.
        linearLayoutLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        titlebarLinearLayout.setLayoutParams(linearLayoutLayoutParams);


        return titlebarLinearLayout;
    }

    private void createTitlebarButtons(LinearLayout titlebarLinearLayout) {

        ImageView minimizeBtn = new ImageView(this);

        minimizeBtn.setImageResource(R.drawable.ic_minimize);

        titlebarLinearLayout.addView(minimizeBtn);

        ImageView closeBtn = new ImageView(this);

        closeBtn.setImageResource(R.drawable.ic_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each window is removed and counted down once, whatever further taps reach it.
                v.setOnClickListener(null);
                // The titlebar's parent is the root layout that was passed to addView, so this
                // removes the whole window.
                mWindowManager.removeView((View) titlebarLinearLayout.getParent());
                // One decrement per removed window; the service stops when the last one closes.
                stopServiceRemoveNotification();
            }
        });

        titlebarLinearLayout.addView(closeBtn);
    }

    private void setWidgetHostLayoutSize(BaseLinearLayout baseLinearLayout, AppWidgetProviderInfo appWidgetProviderInfo) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Each side is the provider minimum converted to pixels, capped at the display size. For
        // example, minWidth 250 at density 3 is 750 px, so a 720-px-wide display gives a width of
        // 720.
        int height = toPixels(appWidgetProviderInfo.minHeight) > displayMetrics.heightPixels ?
                displayMetrics.heightPixels : toPixels(appWidgetProviderInfo.minHeight);

        int width = toPixels(appWidgetProviderInfo.minWidth) > displayMetrics.widthPixels ?
                displayMetrics.widthPixels : toPixels(appWidgetProviderInfo.minWidth);

        baseLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        baseLinearLayout.setWindowManagerLayoutParams(null);
    }

    private WindowManager.LayoutParams getWindowManagerLayoutParams() {
        // FLAG_NOT_FOCUSABLE leaves key input to the windows behind, and FLAG_LAYOUT_NO_LIMITS
        // lets the window extend past the screen edges. TRANSLUCENT keeps per-pixel alpha.
        return new WindowManager.LayoutParams(mDefaultWidgetContainerWidth,
                mDefaultWidgetContainerHeight, getLayoutFlagType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
    }

    @SuppressLint("NewApi")
    private int getLayoutFlagType() {
        // Overlay windows must use TYPE_APPLICATION_OVERLAY from Android O on; older releases use
        // TYPE_PHONE.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE);
    }

    @SuppressLint("NewApi")
    public Drawable getWidgetProviderIcon(AppWidgetProviderInfo appWidgetProviderInfo) {

        Drawable widgetProviderDrawable;

        // From Lollipop on, loadIcon picks the provider icon at the device density. Earlier
        // releases read the icon resource from the provider's package and fall back to this app's
        // launcher icon when that package cannot be found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            widgetProviderDrawable = appWidgetProviderInfo.loadIcon
                    (this, getResources().getDisplayMetrics().densityDpi);
        } else {
            try {
                String providePkgName = appWidgetProviderInfo.provider.getPackageName();
                Resources res = getPackageManager().getResourcesForApplication(providePkgName);
                widgetProviderDrawable = res.getDrawable(appWidgetProviderInfo.icon);
            } catch (PackageManager.NameNotFoundException e) {
                widgetProviderDrawable = getResources().getDrawable(R.mipmap.ic_launcher);
            }
        }

        return widgetProviderDrawable;
    }

    public int convertDPtoPix() {
        // 10 dp at density 3 gives 30 px; the int cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mMinimizeBtnPadding, getResources().getDisplayMetrics());
    }

    public int toPixels(int dp) {
        // The cast truncates: 25 dp at density 1.5 is 37.5 and is returned as 37.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel with an ID that already exists does not add a second one, so every
        // service creation can call this.
        NotificationChannel notificationChannel = new NotificationChannel(mChannelID,
                "Floating Widgets",
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(false);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private void showQuickAccessNotification() {

        // Ongoing and not auto-cancelled, so tapping it leaves it in place. NotificationCompat
        // ignores the channel ID below O.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, mChannelID)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSmallIcon(android.R.color.transparent)
                .setContentTitle("Floating Widgets")
                .setContentText("Give us a 5 star rating");

        // Tapping the notification opens this app's store listing through a market: URI. The
        // intent needs a new task because a service has no task of its own.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(
                "market://details?id=" + getApplicationContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // FLAG_UPDATE_CURRENT lets a later call with the same request code replace the extras of
        // the existing PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, mNotificationRequestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        startForeground(mNotificationID, builder.build());
    }
}
