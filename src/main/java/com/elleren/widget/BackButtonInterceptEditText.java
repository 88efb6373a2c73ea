/*
 * Text field that handles the back key before the input method does: the key is still dispatched
 * to the field, and the dialog set as listener is dismissed.
 */
package com.elleren.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elleren.tuningui.curve.NumericEntryDialog;

@SuppressLint("AppCompatCustomView")
public class BackButtonInterceptEditText extends EditText
{
    public interface DismissListener
    {
    }

    private DismissListener listener;

    public BackButtonInterceptEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BackButtonInterceptEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setListener(DismissListener l)
    {
        this.listener = l;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Runs for both the down and the up event of the back key. The listener must be a
        // NumericEntryDialog, since it is cast to one. Returning false lets the event continue on
        // its normal path.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            dispatchKeyEvent(event);
            if(listener != null)
                ((NumericEntryDialog) listener).dismiss();
            return false;
        }
        else
            return super.onKeyPreIme(keyCode, event);
    }
}
