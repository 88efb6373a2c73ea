/*
 * Plain notification with no payload; dispatch calls onNotify on each NotifyListener that EventBus
 * has registered for this class.
 */
package com.elleren.event;

import java.util.EventListener;

public class NotifyEvent extends BaseEvent<NotifyEvent.NotifyListener>
{
    public interface NotifyListener extends EventListener
    {
        void onNotify();
    }

    public NotifyEvent(Object source)
    {
        super(source);
    }

    @Override
    public void dispatch(NotifyListener listener)
    {
        listener.onNotify();
    }
}
