/*
 * Base class for the tuning screens. On attach the host activity is cast to TuningFragmentHost and
 * told this fragment's id, and it is told again on detach; a host of any other type fails with a
 * ClassCastException that names the missing interface. As an ActionMode callback it inflates one
 * shared menu and shows the help, view-as and interpolate items only when subclasses opt in
 * through the has* hooks; clicks go to the matching protected methods, which do nothing by
 * default. Lifecycle callbacks log the "dialog" argument, and wrapWithTitle frames a content view
 * inside a padded container with a title.
 */
package com.elleren.tuningui.curve;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.elleren.DebugOverride;
import com.elleren.R;

public abstract class BaseTuningFragment extends Fragment implements ActionMode.Callback {

    private static final String TAG = BaseTuningFragment.class.getName();
    /**
     * Assigned in onAttach before any use; onDetach relies on it, so the two must stay paired.
     */
    private TuningFragmentHost callbacks;
    /**
     * Only assigned when hasViewAs() returns true, which is also the only case where the view_as
     * item is visible and can be clicked.
     */
    private MenuItem viewAsItem;

    /**
     * Needs an arguments bundle on the fragment; a missing "dialog" key gives null, which the log
     * lines print as "null".
     */
    private String getDialogName() {
        return getArguments().getString("dialog");
    }

    /**
     * Contract the hosting activity must implement; it receives the fragment id from getId(),
     * which is the container view id for a fragment added to a layout.
     */
    public interface TuningFragmentHost {
        void onAttached(int fragmentId);

        void onDetached(int fragmentId);
    }

    /**
     * Public no-op hook that subclasses may override to reload their values.
     */
    public void onTuningRefresh() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is the only check on the host, so the exception is rethrown with a message
        // naming the activity and the interface it lacks.
        try {
            this.callbacks = ((TuningFragmentHost) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + TuningFragmentHost.class.getName());
        }
        this.callbacks.onAttached(getId());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callbacks.onDetached(getId());
        Log.d(TAG, "onDetach " + getDialogName());
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater menuInflater = actionMode.getMenuInflater();
        menuInflater.inflate(R.menu.menu_tuning_action_mode, menu);
        // Every item starts hidden in the menu resource and is revealed here only on opt-in;
        // interpolate additionally needs DebugOverride.isDebugEnabled().
        if (hasHelp()) {
            menu.findItem(R.id.help).setVisible(true);
        }
        if (hasViewAs()) {
            this.viewAsItem = menu.findItem(R.id.view_as);
            this.viewAsItem.setVisible(true);
            updateViewAsIcon();
        }
        if ((hasInterpolate()) && DebugOverride.isDebugEnabled()) {
            menu.findItem(R.id.interpolate).setVisible(true);
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
    }

    /**
     * Shows the grid icon while isGridView() is true and the list icon otherwise, so it must be
     * called again after each toggleViewAs().
     */
    private void updateViewAsIcon() {
        if (isGridView()) {
            this.viewAsItem.setIcon(R.drawable.ic_action_view_as_grid);
        } else {
            this.viewAsItem.setIcon(R.drawable.ic_action_view_as_list);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        // Unknown item ids fall through with no effect.
        switch (item.getItemId()) {
            case R.id.help:
                showHelp();
                break;
            case R.id.view_as:
                // The icon is refreshed after the toggle so it reflects the new state.
                toggleViewAs();
                updateViewAsIcon();
                break;
            case R.id.interpolate:
                interpolate();
                break;
        }
        return false;
    }

    /**
     * Opt-in hooks, all off by default; a subclass that returns true from a has* method should
     * also override the matching action method.
     */
    protected boolean hasViewAs() {
        return false;
    }

    protected boolean isGridView() {
        return false;
    }

    protected void toggleViewAs() {
    }

    protected boolean hasHelp() {
        return false;
    }

    protected void showHelp() {
    }

    protected boolean hasInterpolate() {
        return false;
    }

    protected void interpolate() {
    }

    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView " + getDialogName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy " + getDialogName());
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop " + getDialogName());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause " + getDialogName());
    }

    public ViewGroup wrapWithTitle(ViewGroup container, LayoutInflater inflater, View view,
                                   String title) {
        // The container is passed only for layout parameters; with attachToRoot false nothing is
        // added to it, and the caller must attach the returned wrapper.
        ViewGroup wrapper = (ViewGroup) inflater.inflate(R.layout.tuning_padding_container, container, false);
        if (view != null) {
            // A View can have only one parent, so it is removed from any previous one first;
            // otherwise addView would throw IllegalStateException.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            wrapper.addView(view);
        }
        // Only the exact empty string hides the title view; any other value, null included, goes
        // to setText.
        if ("".equals(title)) {
            (wrapper.findViewById(R.id.title)).setVisibility(View.GONE);
        } else {
            TextView titleView = (TextView) wrapper.findViewById(R.id.title);
            titleView.setText(title);
        }
        return wrapper;
    }
}
