/*
 * Process-wide publish and subscribe hub. Listeners register per integer event id and are held
 * only by weak reference, so registering does not keep them alive. dispatch delivers an event and
 * its payload to every still-live listener on the main thread. The singleton is created on the
 * first getInstance call, and clear drops every registration at once; VideoAdImpl calls it before
 * building each new controller.
 */
package com.ads.sdk.video;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VideoEventCenter {

    //事件监听
    public interface EventListener {
        void onEvent(int id, Object data);
    }

    public static final int EVENT_APP_INSTALLED = 3;
    public static final int EVENT_STARTED = 4;
    public static final int EVENT_VOLUME_CHANGED = 5;
    public static final int EVENT_CONFIG_CHANGED = 13;

    /**
     * Keyed by event id; each list may hold cleared references, which are skipped rather than
     * pruned.
     */
    private SparseArray<List<WeakReference<EventListener>>> listeners =
            new SparseArray<List<WeakReference<EventListener>>>();

    private static VideoEventCenter instance = null;

    public static VideoEventCenter getInstance() {
        if(instance == null) {
            instance = new VideoEventCenter();
        }
        return instance;
    }

    /**
     * 注册监听器
     */
    public void addListener(EventListener l, int evt){
        List<WeakReference<EventListener>>  modules = listeners.get(evt);
        if(modules == null) {
            modules = new ArrayList<WeakReference<EventListener>>();
            modules.add(new WeakReference<EventListener>(l));
            listeners.put(evt, modules);
        } else {
            // Registering the same object twice for one event is ignored, compared by identity
            // among live references only.
            for(WeakReference<EventListener> ref : modules) {
                if(ref == null || ref.get() == null) {
                    continue;
                }
                if(ref.get() == l) {
                    return;
                }
            }
            modules.add(new WeakReference<EventListener>(l));
        }
    }

    public void removeListener(EventListener l, int evt){
        List<WeakReference<EventListener>>  modules = listeners.get(evt);
        if(modules == null) {
            return;
        }
        Iterator<WeakReference<EventListener>> iter = modules.iterator();
        while (iter.hasNext()){
            WeakReference<EventListener> weakRef = iter.next();
            // Matches by identity; entries whose referent is already cleared stay in the list.
            EventListener t = weakRef.get();
            if(t != null && t == l){
                iter.remove();
            }
        }
    }

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The lookup happens when the posted task runs, not at call time, so delivery is always on the
     * main thread and reaches whoever is registered at that moment.
     */
    public void dispatch(final int id, final Object data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<WeakReference<EventListener>> modules = listeners.get(id);
                if (modules == null) {
                    return;
                }

                // Iterating a copy lets a listener add or remove registrations inside onEvent
                // without a ConcurrentModificationException.
                for (WeakReference<EventListener> ref : new ArrayList<WeakReference<EventListener>>(modules)) {
                    if (ref == null || ref.get() == null) {
                        continue;
                    }
                    ref.get().onEvent(id, data);
                }
            }
        });
    }

    /**
     * Drops the listeners of every event id, not just one.
     */
    public void clear(){
        listeners.clear();
    }
}
