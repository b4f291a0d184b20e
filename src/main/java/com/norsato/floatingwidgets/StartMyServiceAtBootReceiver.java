/*
 * Recreates saved floating widget windows once the device finishes booting. On BOOT_COMPLETED it
 * reads the stored widget list from the same preferences file the service uses, then sends
 * ChildService one create-or-restore request per entry.
 */
package com.norsato.floatingwidgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartMyServiceAtBootReceiver extends BroadcastReceiver
{
    public StartMyServiceAtBootReceiver()
    {
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        String action = intent.getAction();
        // Other broadcasts are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action))
        {
            loadWidgets(context);
        }
    }

    /**
     * Reads "appWidgetId_hostId" entries separated by ";". Empty entries and entries missing either
     * part are skipped. A non-numeric part makes parseInt throw.
     */
    public void loadWidgets(Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences(Constants.SharedPrefName_FloatingWidgets,
                Context.MODE_PRIVATE);
        String ids = sharedPrefs.getString(Constants.SharedPrefKey_WidgetsIDs, "");
        // "12_1;;15_3" yields windows for widget 12 with host 1 and widget 15 with host 3; the
        // empty middle entry is skipped.
        String[] widgets = ids.split(";");
        for (String s : widgets)
        {
            if (s.length() > 0)
            {
                String[] splits = s.split("_");
                if (splits.length > 1)
                {
                    if (splits[0].length() > 0 && splits[1].length() > 0)
                    {
                        int id = Integer.parseInt(splits[0]);
                        int hostId = Integer.parseInt(splits[1]);
                        createWindow(context, id, hostId);
                    }
                }
            }
        }
    }

    public void createWindow(Context context, int aId, int aHostId)
    {
        // Every saved widget goes to ChildService, and a widget already cached there is restored
        // instead of created.
        ParentService.CreateRestoreWindow(context, ChildService.class, aId, aHostId);
    }
}
