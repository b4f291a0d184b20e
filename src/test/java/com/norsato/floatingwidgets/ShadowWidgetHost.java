package com.norsato.floatingwidgets;

import android.appwidget.AppWidgetHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;

/**
 * The system widget service's part of AppWidgetHost in the tests: it hands out a new widget id
 * each time and records the ids and hosts that the app deletes.
 */
@Implements(AppWidgetHost.class)
public class ShadowWidgetHost extends ShadowAppWidgetHost {

    static int nextId = 100;
    static final List<Integer> deletedIds = new ArrayList<>();
    static final List<Integer> deletedHosts = new ArrayList<>();

    @Implementation
    protected int allocateAppWidgetId() {
        return nextId++;
    }

    @Implementation
    protected void deleteAppWidgetId(int appWidgetId) {
        deletedIds.add(appWidgetId);
    }

    @Implementation
    protected void deleteHost() {
        deletedHosts.add(getHostId());
    }
}
