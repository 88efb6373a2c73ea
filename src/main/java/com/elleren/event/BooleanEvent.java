/*
 * Carries a boolean captured at construction; when EventBus delivers the event, dispatch hands
 * that same value to each registered BooleanListener's onValueChanged.
 */
package com.elleren.event;

import java.util.EventListener;

public class BooleanEvent extends BaseEvent<BooleanEvent.BooleanListener>
{
    private final boolean value;

    public interface BooleanListener extends EventListener
    {
        void onValueChanged(boolean value);
    }

    public BooleanEvent(Object source, boolean value)
    {
        super(source);
        this.value = value;
    }

    @Override
    public void dispatch(BooleanListener listener)
    {
        listener.onValueChanged(value);
    }
}
