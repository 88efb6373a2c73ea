package com.elleren.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elleren.dashboard.DashboardFragment;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Queues dialogs posted from any thread and shows them on the main thread once an activity's
 * FragmentManager is available and able to take them.
 */
public final class BackgroundExecutor {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Deque<DialogFragment> pending = new ArrayDeque<>();
    private static FragmentManager fragmentManager;
    private static DialogFragment modalDialog;

    private BackgroundExecutor() {}

    public static void post(DialogFragment dialog) {
        synchronized (pending) {
            pending.add(dialog);
        }
        handler.post(BackgroundExecutor::showPending);
    }

    public static void execute(DialogFragment dialog) {
        post(dialog);
    }

    public static void showDialog(DialogFragment dialog) {
        post(dialog);
    }

    /** Ends the hold of a modal dialog and shows the waiting dialogs with the given manager. */
    public static void show(FragmentManager fm) {
        modalDialog = null;
        setFragmentManager(fm);
    }

    public static void setFragmentManager(FragmentManager fm) {
        fragmentManager = fm;
        handler.post(BackgroundExecutor::showPending);
    }

    /** Dismisses the modal dialog being shown, so the waiting dialogs can follow. */
    public static void reset() {
        if (modalDialog != null) {
            modalDialog.dismissAllowingStateLoss();
            modalDialog = null;
        }
        handler.post(BackgroundExecutor::showPending);
    }

    /**
     * Makes the activity's FragmentManager the one dialogs are shown with, and shows waiting
     * dialogs again and reloads a dashboard on screen when a project finishes initialising. The
     * receiver is unregistered by the activity.
     */
    public static BroadcastReceiver registerProjectReceiver(final AppCompatActivity activity) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setFragmentManager(activity.getSupportFragmentManager());
                // The main screen's dashboard follows the current project.
                Fragment shown = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
                if (shown instanceof DashboardFragment) {
                    ((DashboardFragment) shown).reload();
                }
            }
        };
        activity.registerReceiver(receiver, new IntentFilter("com.elleren.BROADCAST_ACTION_PROJECT_INITIALISE_COMPLETE"));
        setFragmentManager(activity.getSupportFragmentManager());
        return receiver;
    }

    private static void showPending() {
        FragmentManager fm = fragmentManager;
        if (modalDialog != null || fm == null || fm.isDestroyed() || fm.isStateSaved()) {
            return;
        }
        while (true) {
            DialogFragment dialog;
            synchronized (pending) {
                dialog = pending.poll();
            }
            if (dialog == null) {
                return;
            }
            dialog.show(fm, dialog.getClass().getName());
            if (dialog instanceof BaseDialogFragment && ((BaseDialogFragment) dialog).isModal()) {
                modalDialog = dialog;
                return;
            }
        }
    }
}
