/*
 * Queues progress tasks and shows them one at a time as a persistent crouton on the current
 * activity. getProgressMonitor builds a TaskProgress with this manager and appends it to the
 * pending queue. When nothing is shown, a task update broadcasts a pending intent, and the
 * receiver registered by the activity calls makeNotification to display the head of the queue. A
 * finished task schedules a main-thread message one second later that either rebinds the visible
 * view to the next task or hides the crouton. The activity calls registerPendingReceiver on
 * arrival and unregisterPendingReceiver on leaving, which requeues an unfinished task at the head.
 */
package com.elleren.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.progress.ProgressListener;
import com.elleren.progress.ProgressMonitor;
import com.elleren.progress.ProgressTask;
import com.elleren.progress.ProgressToastView;
import com.elleren.progress.TaskProgress;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.LifecycleCallback;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Shows queued progress notifications one at a time as croutons.
 **/
public enum NotificationManager2 implements ProgressListener, LifecycleCallback {

    /**
     * Enum singleton: every static entry point works on this one instance.
     */
    INSTANCE;

    private static final String TAG = NotificationManager2.class.getName();

    /**
     * Tasks waiting to be shown. getProgressMonitor appends at the tail;
     * unregisterPendingReceiver pushes an interrupted task back at the head so it is shown first.
     */
    private final Deque<ProgressTask> pendingNotifications = new ArrayDeque<>();
    /**
     * These three fields describe what is on screen; onRemoved and the handler's empty-queue
     * branch clear them together.
     */
    private Crouton currentCrouton;
    private ProgressTask currentNotification;
    private ProgressToastView notificationView;

    /**
     * Bound to the main looper so rebinding and hiding croutons run on the UI thread whatever
     * thread posted the message.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage (notification is 100%)");
            synchronized (NotificationManager2.this) {
                // Each message means the shown task finished; the next pending task reuses the
                // visible view when a crouton exists.
                if (pendingNotifications.peek() != null) {
                    Log.d(TAG, "...there's another pending monitor");
                    if (currentCrouton != null) {
                        Log.d(TAG, "...going to recycle current monitor into new");
                        currentNotification = pendingNotifications.poll();
                        recycleNotification(NotificationManager2.this);
                    }
                    else {
                        Log.d(TAG, "...no present monitor so kicking Activity for the pending one");
                        // With no crouton to reuse, the activity's receiver is asked to build one
                        // through makeNotification.
                        ElleRenApplication.sendAppBroadcast("com.elleren.BROADCAST_NOTIFICATION_PENDING");
                    }
                }
                else {
                    Log.d(TAG, "handler hiding crouton");
                    if (currentCrouton != null) currentCrouton.hide();
                    currentNotification = null;
                    currentCrouton = null;
                    notificationView = null;
                }
            }
        }
    };

    static void recycleNotification(NotificationManager2 manager)
    {
        Log.d(TAG, "recycleNotification()");
        // need to bind new dataset to already visible view.
        if (manager.currentCrouton != null) {
            // Rebinding the existing view shows the next task without building a new crouton.
            manager.notificationView.bindTask(manager.currentNotification);
        }
        // A task already done when recycled gets its own delayed message, so a run of finished
        // tasks shows each for one second.
        if (manager.currentNotification.isDone()) {
            Log.d(TAG, "recycleNotification(). Already 100% so sending delayed message to disappear.");
            manager.handler.sendEmptyMessageDelayed(0,1000);
        }

    }


    public static BroadcastReceiver registerPendingReceiver(Activity activity) {
        BroadcastReceiver pendingReceiver = new NotificationReceiver(activity);
        // Registered before makeNotification so later pending broadcasts reach this activity.
        activity.registerReceiver(pendingReceiver, new IntentFilter("com.elleren.BROADCAST_NOTIFICATION_PENDING"));
        // Shows any task already queued right away.
        INSTANCE.makeNotification(activity);
        return pendingReceiver;
    }

    public static void unregisterPendingReceiver(Activity activity, BroadcastReceiver receiver) {
        activity.unregisterReceiver(receiver);
        // Finished tasks are dropped; an unfinished one is requeued and its crouton cancelled.
        if (INSTANCE.currentNotification != null && !INSTANCE.currentNotification.isDone()) {
            // move the unfinished notification back to pending so it is shown again later
            synchronized (INSTANCE) {
                INSTANCE.pendingNotifications.push(INSTANCE.currentNotification);
            }
            if (INSTANCE.currentCrouton != null) INSTANCE.currentCrouton.cancel();
            // Called directly to clear the shown-state fields, so makeNotification on the next
            // activity is not stopped by a stale current task.
            INSTANCE.onRemoved();
        }

    }

    @Override
    public void onTaskUpdated(ProgressTask notification) {
        // Updates from tasks not on screen only matter through the broadcast below.
        if (notification == currentNotification) {
            // The cast assumes every shown task is a TaskProgress, as getProgressMonitor creates.
            TaskProgress tp = (TaskProgress) notification;
            if (tp.isDone()) {
                Log.d(TAG, "onProgressChanged(). " +tp.getName() + " isDone, so sending delayed message to vanish in few seconds");
                // The one-second delay keeps the completed state visible before the handler moves
                // on.
                handler.sendEmptyMessageDelayed(0,1000);
            }
        }
        // nothing is shown, so ask the activity to show a pending notification
        if (currentNotification == null) ElleRenApplication.sendAppBroadcast("com.elleren.BROADCAST_NOTIFICATION_PENDING");
    }

    // Shows the next pending notification if none is currently shown.
    public void makeNotification(final Activity activity) {
        // Only one task is shown at a time; others stay queued until the handler or onRemoved
        // frees the slot.
        if (currentNotification != null) {
            return;
        }

        synchronized (NotificationManager2.this) {
            currentNotification = pendingNotifications.poll();
        }
        if (currentNotification != null) {
            Log.d(TAG, "...pending notification in queue so makeNotification()");
            Log.d(TAG, "makeNotification() for " + currentNotification.getName());
            // Inflated with no parent; the progress view is added to it below.
            ViewGroup container = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.progress_toast_container, null);


            ProgressToastView view = new ProgressToastView(activity);
            view.bindTask(currentNotification);
            container.addView(view);
            notificationView = view;

            Configuration.Builder builder = new Configuration.Builder();
            // Duration -1 keeps the crouton up until the manager hides or cancels it.
            builder.setDuration(-1);
            builder.setInAnimation(android.R.anim.fade_in);
            builder.setOutAnimation(android.R.anim.fade_out);
            Configuration config = builder.build();
            Crouton crouton = Crouton.make(activity, container);
            crouton.setConfiguration(config);
            currentCrouton = crouton;
            // The callback lets onRemoved clear state when the crouton goes away.
            crouton.setLifecycleCallback(this);
            currentCrouton.show();

            // A task finished before it was shown still gets the delayed dismissal.
            if (currentNotification.isDone()) {
                Log.d(TAG, "makeNotification(). Already isDone so sending delayed message to disappear.");
                INSTANCE.handler.sendEmptyMessageDelayed(0,1000);
            }
        }
    }

    public ProgressMonitor getProgressMonitor() {
        // Index 2 is the frame of this method's caller, named in the log; it exists even on a
        // thread's run().
        Log.d(TAG, "getProgressMonitor() from " + Thread.currentThread().getStackTrace()[2].getMethodName());
        TaskProgress task = new TaskProgress(this);
        synchronized (NotificationManager2.this) {
            // Appended at the tail; nothing is shown until an update or an activity registration
            // triggers makeNotification.
            pendingNotifications.add(task);
        }
        return task;
    }

    @Override
    public void onDisplayed() {
        // Nothing to do until the crouton is removed.
    }

    @Override
    public void onRemoved() {
        Log.d(TAG, "onRemoved  nulling view + dataset");
        currentNotification = null;
        currentCrouton = null;
        notificationView = null;
    }


    private static class NotificationReceiver extends BroadcastReceiver {
        // The activity it is registered on: the context handed to onReceive need not be it.
        private final Activity activity;

        NotificationReceiver(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the stored activity, since the crouton is attached to it.
            INSTANCE.makeNotification(activity);
        }
    }

}
