/*
 * Carries a text captured at construction; when EventBus delivers the event, dispatch passes that
 * text to each registered StringListener through onText.
 */
package com.elleren.event;

import java.util.EventListener;

public class StringEvent extends BaseEvent<StringEvent.StringListener>
{
    private final String text;

    public interface StringListener extends EventListener
    {
        void onText(String text);
    }

    public StringEvent(Object source, String text)
    {
        super(source);
        this.text = text;
    }

    @Override
    public void dispatch(StringListener listener)
    {
        listener.onText(this.text);
    }
}
