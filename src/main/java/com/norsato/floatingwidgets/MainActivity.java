/*
 * The settings screen and widget picker for the floating windows. It runs only when the recorded
 * installer is com.android.vending; otherwise it opens the store listing and finishes. On start it
 * asks for overlay permission, binds the radio group and seek bars to shared preferences, and
 * reopens each saved widget through ParentService. Adding a widget starts in selectWidget;
 * onActivityResult then routes each returned request through configureWidget and the provider's
 * configure screen to createWidget. createWidget records the pair of IDs and opens the window. The
 * fields mAppWidgetHost, mAppWidgetId and mGeneratedHostID carry one pick across these calls.
 */
package com.norsato.floatingwidgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

public class MainActivity
        extends AppCompatActivity
        implements ColorPickerDialogListener {

    /**
     * Request codes that onActivityResult uses to tell the three launched screens apart.
     */
    int REQUEST_PICK_APPWIDGET = 1973;
    int REQUEST_CREATE_APPWIDGET = 1809;
    int REQUEST_OVERLAY_PERMISSION = 12345;
    /**
     * A color resource ID, not a color; it is resolved with getColor wherever it is used.
     */
    public final int mDefaultWidgetBGColor = R.color.tb_blue;
    /**
     * Assigned only in onCreate's store-install branch, before any settings control or widget call
     * reads it.
     */
    public SharedPreferences mSharedPrefs;
    int mAppWidgetId;
    int mGeneratedHostID;
    ImageView mWidgetBGColorImg;
    AppWidgetHost mAppWidgetHost;
    SeekBar mSeekbarWidgetBGTransLvl;
    SeekBar mSeekbarWidgetSize;
    RadioGroup mGroup;

    public void rateApplication(View view) {
        showCenteredToast(R.string.thanks_for_support);
        openApplicationPageOnGooglePlay();
    }

    public void shareApplication(View view) {
        showCenteredToast(R.string.thanks_for_support);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is a string resource followed by this app's package name.
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.googleplay_app_path) +
                getApplicationContext().getPackageName());
        startActivity(Intent.createChooser(intent, "Share Application:"));
    }

    public void showCenteredToast(int messageId) {
        Toast toast = Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void openApplicationPageOnGooglePlay() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(
                "market://details?id=" + getApplicationContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        startActivity(intent);
    }

    public boolean isStoreVersion() {
        // With no recorded installer, getInstallerPackageName returns null. The call on that null
        // then throws inside the try, and the result stays false.
        boolean installer = false;
        try {
            installer = getPackageManager()
                    .getInstallerPackageName(
                            getApplicationContext().getPackageName())
                    .equalsIgnoreCase("com.android.vending");
        } catch (Throwable t) {
        }
        return installer;
    }

    public void overlayPermissionActivityResult() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Rechecks the permission itself instead of trusting the result code, which is why
            // onActivityResult calls this for both OK and CANCELED. A denial closes the screen; a
            // grant goes straight to picking a widget.
            if (!Settings.canDrawOverlays(getApplicationContext())) {

                Toast.makeText(this, "This permission is needed to create widgets",
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                selectWidget(null);
            }
        }
    }

    private void checkOverlayPermission() {

        // When the permission is already held, or below Android M, nothing is launched, so no
        // picker opens automatically.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {

            Intent permissionIntent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));

            startActivityForResult(permissionIntent, REQUEST_OVERLAY_PERMISSION);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // OK from the picker goes to configureWidget, and OK from the configure screen goes to
        // createWidget. CANCELED from the picker frees the allocated IDs, while CANCELED from the
        // configure screen still creates the widget. Other result codes are ignored.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_OVERLAY_PERMISSION) {
                overlayPermissionActivityResult();
            } else if (requestCode == REQUEST_PICK_APPWIDGET) {
                configureWidget();
            } else if (requestCode == REQUEST_CREATE_APPWIDGET) {
                createWidget();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {

            if (requestCode == REQUEST_OVERLAY_PERMISSION) {
                overlayPermissionActivityResult();
            } else if (requestCode == REQUEST_PICK_APPWIDGET) {
                deleteWidgetID();
            } else if (requestCode == REQUEST_CREATE_APPWIDGET) {
                createWidget();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (isStoreVersion()) {
            mSharedPrefs = getSharedPreferences(Constants.SharedPrefName_FloatingWidgets,
                    MODE_PRIVATE);

            checkOverlayPermission();
            whenWidgetMaxmized();
            widgetMinimizedSize();
            // widgetTransparencyLevel sets mSeekbarWidgetBGTransLvl, which widgetBGColor reads, so
            // it must run first.
            widgetTransparencyLevel();
            widgetBGColor();

            loadWidgets();
        } else {
            showCenteredToast(R.string.install_from_google_play);
            openApplicationPageOnGooglePlay();
            finish();
        }
    }

    public void loadWidgets() {

        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SharedPrefName_FloatingWidgets,
                MODE_PRIVATE);

        String widgetsIDs = sharedPreferences.
                getString(Constants.SharedPrefKey_WidgetsIDs, "");

        // Entries are appWidgetId_hostId separated by semicolons, so "12_1;15_2;" yields
        // createWindow(12, 1) and createWindow(15, 2). An empty stored value splits to one empty
        // string, which the length check skips.
        String[] widgetsIDsArr = widgetsIDs.split(";");
        String[] ids;

        for (String id : widgetsIDsArr) {
            if (id.length() > 0) {
                ids = id.split("_");

                if (ids.length > 0) {
                    if (ids[0].length() > 0 && ids[1].length() > 0) {
                        createWindow(Integer.parseInt(ids[0]), Integer.parseInt(ids[1]));
                    }
                }
            }
        }
    }

    public void createWindow(int appWidgetID, int widgetHostID) {
        ParentService.CreateRestoreWindow(getApplicationContext(),
                ChildService.class, appWidgetID, widgetHostID);
    }

    public void selectWidget(View view) {

        // A fresh host ID for each pick, so each widget gets its own AppWidgetHost.
        mGeneratedHostID = generateHostID();

        mAppWidgetHost = new AppWidgetHost(getApplicationContext(), mGeneratedHostID);
        // Kept in fields because the picker's result arrives later in onActivityResult, which
        // reads them.
        mAppWidgetId = mAppWidgetHost.allocateAppWidgetId();

        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
    }

    public void createWidget() {

        // Appends one entry in the format loadWidgets parses; for example, widget ID 12 with host
        // 1 adds "12_1;".
        String widgetsAppIDs = mSharedPrefs.getString(Constants.SharedPrefKey_WidgetsIDs, "") +
                mAppWidgetId + "_" + mGeneratedHostID + ";";

        // apply writes asynchronously, and the window is started without waiting for it.
        mSharedPrefs.edit().putString(Constants.SharedPrefKey_WidgetsIDs, widgetsAppIDs).apply();
        ParentService.CreateRestoreWindow(getApplicationContext(), ChildService.class,
                mAppWidgetId, mGeneratedHostID);
    }

    public void configureWidget() {
        AppWidgetProviderInfo appWidgetProviderInfo =
                AppWidgetManager.getInstance(
                        getApplicationContext()).getAppWidgetInfo(mAppWidgetId);
        // A provider that declares a configure activity must have it run before the widget is
        // shown; its result comes back under REQUEST_CREATE_APPWIDGET.
        if (appWidgetProviderInfo.configure != null) {
            openWidgetConfiguration(appWidgetProviderInfo, mAppWidgetId);
        } else {
            createWidget();
        }
    }

    public void openWidgetConfiguration(AppWidgetProviderInfo appWidgetProviderInfo,
                                        int appWidgetID) {
        Intent configureIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configureIntent.setComponent(appWidgetProviderInfo.configure);
        configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
        startActivityForResult(configureIntent, REQUEST_CREATE_APPWIDGET);
    }

    public void deleteWidgetID() {
        // Frees the widget ID the cancelled pick allocated, then the host created for it. The host
        // ID counter is not rolled back.
        mAppWidgetHost.deleteAppWidgetId(mAppWidgetId);
        mAppWidgetHost.deleteHost();
    }

    public int generateHostID() {
        // The counter starts from 0, so the first host ID is 1. It rises on every pick, cancelled
        // or not.
        int hostID = mSharedPrefs.getInt(Constants.SharedPrefKey_WidgetReadyHostID, 0) + 1;
        mSharedPrefs.edit().putInt(Constants.SharedPrefKey_WidgetReadyHostID, hostID).apply();
        return hostID;
    }

    public void widgetBGColor() {
        mWidgetBGColorImg = findViewById(R.id.select_widget_bg);

        // Falls back to the default color resource when no color has been saved.
        mWidgetBGColorImg.setBackground(new ColorDrawable(
                mSharedPrefs.getInt(Constants.SharedPrefKey_WidgetsBackColor,
                        getResources().getColor(mDefaultWidgetBGColor))));

        // Alpha comes from the transparency seek bar, so its current level also applies to the
        // preview.
        mWidgetBGColorImg.getBackground().setAlpha(mSeekbarWidgetBGTransLvl.getProgress());
    }

    public void setWidgetColor(View view) {
        // The dialog opens on the default color, and its choice comes back through
        // onColorSelected.
        ColorPickerDialog.newBuilder().setColor(getResources().getColor(mDefaultWidgetBGColor)).show(this);
    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {

        // Replacing the drawable loses the earlier alpha, so the current transparency is applied
        // again.
        mWidgetBGColorImg.setBackground(new ColorDrawable(color));
        mWidgetBGColorImg.getBackground().setAlpha(mSeekbarWidgetBGTransLvl.getProgress());

        mSharedPrefs.edit().putInt(Constants.SharedPrefKey_WidgetsBackColor, color).apply();
        // The color is saved first; then the running windows are told to update their backgrounds.
        ParentService.updateWindowsBG(getApplicationContext(), ChildService.class);
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    private void widgetTransparencyLevel() {

        mSeekbarWidgetBGTransLvl = findViewById(R.id.seekBar_widget_transparency);

        // Progress is restored before the listener is attached, so restoring does not trigger a
        // save or a window update. 170 is the default level.
        mSeekbarWidgetBGTransLvl.setProgress(mSharedPrefs.getInt(
                Constants.SharedPrefKey_WidgetsBackColorTransLvl, 170));

        mSeekbarWidgetBGTransLvl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change is saved and pushed to the preview and to all windows at once,
                // including each step of a drag.
                mSharedPrefs.edit().
                        putInt(Constants.SharedPrefKey_WidgetsBackColorTransLvl, progress).
                        apply();
                mWidgetBGColorImg.getBackground().setAlpha(mSeekbarWidgetBGTransLvl.getProgress());

                ParentService.updateWindowsBG(getApplicationContext(), ChildService.class);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void whenWidgetMaxmized() {
        mGroup = findViewById(R.id.when_max_widget);
        // Stores the checked radio button's resource ID itself, with rb_do_nothing as the default.
        // Checking before setting the listener avoids a redundant save.
        mGroup.check(mSharedPrefs.getInt(Constants.SharedPrefKey_WidgetsWhenMaxWidget,
                R.id.rb_do_nothing));
        mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mSharedPrefs.edit().
                        putInt(Constants.SharedPrefKey_WidgetsWhenMaxWidget, checkedId).
                        apply();
            }
        });
    }

    public void widgetMinimizedSize() {
        mSeekbarWidgetSize = findViewById(R.id.seekBar_widget_size);

        // The default size level is 1. It is set before the listener, so restoring it does not
        // trigger a resize.
        mSeekbarWidgetSize.setProgress(mSharedPrefs.getInt(Constants.SharedPrefKey_WidgetsMinimizedSize,
                1));

        mSeekbarWidgetSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mSharedPrefs.edit().
                        putInt(Constants.SharedPrefKey_WidgetsMinimizedSize, progress).
                        apply();

                // Saved first; then every window is told to resize.
                updateMinWidgetsSize();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void updateMinWidgetsSize() {
        // Delegates to ParentService, naming ChildService as the service class for the windows.
        ParentService.updateMinWindowsSize(getApplicationContext(), ChildService.class);
    }

}
