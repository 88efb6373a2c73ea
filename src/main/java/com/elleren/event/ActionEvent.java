/*
 * Carries an action notification with no payload: when EventBus delivers it, dispatch calls
 * onAction on each registered ActionListener.
 */
package com.elleren.event;

import java.util.EventListener;

public class ActionEvent extends BaseEvent<ActionEvent.ActionListener>
{
    public ActionEvent(Object source)
    {
        super(source);
    }

    @Override
    public void dispatch(ActionListener listener)
    {
        listener.onAction();
    }

    public interface ActionListener extends EventListener
    {
        void onAction();
    }
}
