/*
 * Process-wide publish/subscribe bus held in a single enum constant. Listeners go into per-class
 * lists through register. post queues delivery on the main looper, where the posted object's exact
 * runtime class picks the list and each entry receives the event through dispatch. A listener
 * registered for a superclass is not reached by a subclass event.
 */
package com.elleren.event;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elleren.util.WeakReferenceList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum EventBus
{
    INSTANCE;

    /**
     * Lists are keyed by event class and created on first request, whether that comes from
     * register or from post.
     */
    private final Map<Class, WeakReferenceList> listeners = new HashMap<>(10);
    private final Handler handler = new Handler(Looper.getMainLooper());

    private <L> List<L> getListeners(Class<? extends BaseEvent<L>> e)
    {
        synchronized(listeners)
        {
            List<L> r = listeners.get(e);
            if(r != null)
                return r;

            WeakReferenceList<L> list = new WeakReferenceList<>(5);
            listeners.put(e, list);
            return list;
        }
    }

    public <L> void register(Class<? extends BaseEvent<L>> event, L listener)
    {
        List<L> l = getListeners(event);
        synchronized(l)
        {
            // The check and the add share the list lock, so a repeat listener is skipped and no
            // delivery iterates while the list changes.
            if(!l.contains(listener))
                l.add(listener);
        }
    }

    public <L> void post(BaseEvent<L> event)
    {
        // Listeners are always notified on the main thread
        handler.post(() ->
        {
            Class eventClass = event.getClass();
            Log.d("EventBus", eventClass.getName());
            List<L> l = getListeners(eventClass);
            synchronized(l)
            {
                for(Object listener : l)
                {
                    // Entries that come back null are skipped and logged, not dispatched.
                    if(listener != null)
                        ((BaseEvent) event).dispatch(listener);
                    else
                        Log.d("EventBus", "null listener");
                }
            }
        });
    }
}
