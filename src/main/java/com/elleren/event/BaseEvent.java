/*
 * Base for bus events; each subclass fixes listener type L and implements dispatch to call that
 * listener.
 */
package com.elleren.event;

import java.util.EventObject;

public abstract class BaseEvent<L> extends EventObject
{
    public BaseEvent(Object source)
    {
        super(source);
    }

    public abstract void dispatch(L listener);
}
