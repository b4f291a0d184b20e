package com.norsato.floatingwidgets;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host here, Robolectric, as the launcher does on a fresh install, and
 * prints what it shows: `mvn -q test -Dtest=Launcher` (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Opened: " + shadowOf(activity).getNextStartedActivity().getDataString());
        System.out.println("Finished: " + activity.isFinishing());
    }
}
