package com.norsato.floatingwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void storeCopyShowsSavedSettingsAndAsksForOverlayPermission() {
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        app.getSharedPreferences(Constants.SharedPrefName_FloatingWidgets, Context.MODE_PRIVATE).edit()
                .putInt(Constants.SharedPrefKey_WidgetsBackColorTransLvl, 42).commit();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(42, ((SeekBar) activity.findViewById(R.id.seekBar_widget_transparency)).getProgress());
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
    }

    @Test
    public void otherCopyShowsToastOpensStoreAndFinishes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(activity.getString(R.string.install_from_google_play), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.norsato.floatingwidgets",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }
}
