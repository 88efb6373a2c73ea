/*
 * Asks the user which side wins when the project tune and the controller's tune differ, using a
 * custom layout with two buttons. Either button calls the TuneSynchroniser passed in as the
 * listener and then dismisses the dialog. The instance is retained and cannot be cancelled, so the
 * choice survives rotation and must be made.
 */
package com.elleren.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleren.R;
import com.elleren.session.TuneSynchroniser;
import com.elleren.ui.BaseDialogFragment;

public class TuneDifferenceDialog extends BaseDialogFragment {

    public interface TuneDifferenceListener {}
    
    /**
     * Must be a TuneSynchroniser, because the click handler casts it; it lives only in this field,
     * so retaining the instance is what keeps it.
     */
    private TuneDifferenceListener listener;
    

    
    public static TuneDifferenceDialog newInstance(TuneDifferenceListener listener) {
        TuneDifferenceDialog result = new TuneDifferenceDialog();
        result.listener = listener;
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.tune_differences_title);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.dialog_tune_mismatch, null);

        // update_ecu writes the project tune to the controller, update_project takes the
        // controller's tune into the project, and any other id is ignored.
        View.OnClickListener clickListener = (view) -> {
            switch (view.getId()) {
                case R.id.update_ecu:
                    final TuneSynchroniser synchroniser = (TuneSynchroniser) listener;
                    synchroniser.writeLocalTuneToEcu();
                    dismiss();
                    break;
                case R.id.update_project:
                    ((TuneSynchroniser) listener).updateLocalTuneFromEcu();
                    dismiss();
                    break;
            }
        };

        root.findViewById(R.id.update_ecu).setOnClickListener(clickListener);
        root.findViewById(R.id.update_project).setOnClickListener(clickListener);

        // Fills the tune_differences template with the fixed text "ECU".
        String message = String.format(
                getResources().getString(R.string.tune_differences),
                "ECU");

        final TextView messageView = (TextView) root.findViewById(R.id.message);
        messageView.setText(message);

        return root;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keep the retained dialog from being dismissed when its view is destroyed.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
}
