/*
 * Keeps windows in a two-level map, first by service class and then by window id, so each service
 * class has its own id space and the same id under two classes never collides. putCache creates a
 * class's inner map on first use, and every lookup treats a class with no map as holding nothing.
 */
package com.norsato.floatingwidgets;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Windows kept per service class and per window id, so that they outlive a service instance.
 */
public class WindowCache
{
    /**
     * Inner maps are created lazily and never dropped, so a class whose windows were all removed
     * keeps an empty map.
     */
    private final Map<Class<? extends ParentService>, Map<Integer, Window>> mWindows =
            new HashMap<Class<? extends ParentService>, Map<Integer, Window>>();

    public boolean isCached(int id, Class<? extends ParentService> klass)
    {
        return getCache(id, klass) != null;
    }

    public Window getCache(int id, Class<? extends ParentService> klass)
    {
        Map<Integer, Window> windows = mWindows.get(klass);
        return windows == null ? null : windows.get(id);
    }

    public void putCache(int id, Class<? extends ParentService> klass, Window window)
    {
        Map<Integer, Window> windows = mWindows.get(klass);
        if (windows == null)
        {
            windows = new HashMap<Integer, Window>();
            mWindows.put(klass, windows);
        }
        windows.put(id, window);
    }

    public void removeCache(int id, Class<? extends ParentService> klass)
    {
        Map<Integer, Window> windows = mWindows.get(klass);
        if (windows != null)
        {
            windows.remove(id);
        }
    }

    public int getCacheSize(Class<? extends ParentService> klass)
    {
        return getCacheIds(klass).size();
    }

    public Set<Integer> getCacheIds(Class<? extends ParentService> klass)
    {
        Map<Integer, Window> windows = mWindows.get(klass);
        // For a known class this is the inner map's live key view, so later puts and removes show
        // through it; otherwise it is an immutable empty set.
        return windows == null ? Collections.<Integer>emptySet() : windows.keySet();
    }
}
