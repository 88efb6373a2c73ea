/*
 * Wraps a TuneConfigurationError for delivery through EventBus; dispatch passes the stored error,
 * which the constructor does not check, to each registered ErrorListener's onError.
 */
package com.elleren.event;

import com.elleren.error.TuneConfigurationError;

import java.util.EventListener;

public class ErrorEvent extends BaseEvent<ErrorEvent.ErrorListener>
{
    private final TuneConfigurationError error;

    public interface ErrorListener extends EventListener
    {
        void onError(TuneConfigurationError error);
    }

    public ErrorEvent(Object source, TuneConfigurationError error)
    {
        super(source);
        this.error = error;
    }

    @Override
    public void dispatch(ErrorListener listener)
    {
        listener.onError(error);
    }
}
