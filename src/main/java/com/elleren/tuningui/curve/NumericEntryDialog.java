/*
 * Shows a small dialog fragment with a caption and a numeric field, filled from the "caption" and
 * "value" arguments, and hands the typed text to the hosting activity. The OK button and the
 * keyboard's action key both call submit, which passes the text to the activity's
 * NumericEntryListener and then dismisses. The Cancel button is handled by a DismissClickListener
 * instead. The hosting activity must implement NumericEntryListener, and the layout's value field
 * must be a BackButtonInterceptEditText, since both are cast.
 */
package com.elleren.tuningui.curve;

import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.widget.BackButtonInterceptEditText;

public class NumericEntryDialog extends DialogFragment implements TextView.OnEditorActionListener, BackButtonInterceptEditText.DismissListener {

    private EditText valueEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog title; the caption comes from the layout instead.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup mRoot = (ViewGroup) inflater.inflate(R.layout.dialog_numeric_entry, container, false);
        ((TextView) mRoot.findViewById(R.id.caption))
                .setText(getArguments().getString("caption"));
        valueEdit = mRoot.findViewById(R.id.value);
        valueEdit.setText(getArguments().getString("value"));
        valueEdit.setOnEditorActionListener(this);
        // Limits typing to the application's numeric characters; the cursor is then placed after
        // the existing value.
        valueEdit.setKeyListener(DigitsKeyListener.getInstance(ElleRenApplication.NUMERIC_CHARS));
        valueEdit.requestFocus();
        valueEdit.setSelection(valueEdit.getText().length());
        //noinspection ConstantConditions
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ((BackButtonInterceptEditText)valueEdit).setListener(this);

        mRoot.findViewById(R.id.OkButton).setOnClickListener(v -> submit());
        mRoot.findViewById(R.id.CancelButton).setOnClickListener(new DismissClickListener(this));
        return mRoot;
    }

    private void submit() {
        ((NumericEntryListener) getActivity()).onEntered(valueEdit.getText().toString());
        dismiss();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // An IME action arrives with a null event and a hardware Enter arrives as a down and an
        // up, so submitting only on null or down avoids a second submit. Returning true consumes
        // the action in every case.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            submit();
        }
        return true;
    }

    public interface NumericEntryListener {
        void onEntered(String value);
    }
}
