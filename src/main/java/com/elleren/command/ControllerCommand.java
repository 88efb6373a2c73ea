/*
 * Drives a command as an ordered list of page actions sent to a controller one at a time. A caller
 * builds a message for the current action, reports the reply through onResponse or a failure
 * through onInvalidResponse, then calls advance to learn whether another message is due. A failure
 * restarts the list from its first action and counts a cycle. Completion or exhausted retries are
 * posted to the listener on the main thread, and reset rewinds index, cycle count, failure flag
 * and collected errors so the command can run again.
 */
package com.elleren.command;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elleren.command.action.PageCommand;
import com.elleren.ecu.Controller;
import com.elleren.error.AggregateCommandRetryError;
import com.elleren.error.NewProtocolError;
import com.elleren.protocolmsg.MessageFactory;
import com.elleren.protocolmsg.MessageRequest;
import com.elleren.protocolmsg.ProtocolMessage;

import java.util.ArrayList;
import java.util.List;

public abstract class ControllerCommand {

    private static final String TAG = "com.elleren.o.g";
    private final List<PageCommand> actions = new ArrayList<>();
    private final Handler handler;
    protected CommandListener listener;
    protected Controller controller;
    /**
     * Index into actions of the action currently being sent; it goes back to 0 on completion or
     * restart.
     */
    private int actionIndex;
    /**
     * Number of restarts after invalid responses; package-visible so subclasses such as the
     * signature query can read it.
     */
    int cycleCount;
    boolean invalidResponse;
    private final List<NewProtocolError> errors;


    public ControllerCommand(CommandListener listener, Controller controller) {
        this.listener = listener;
        this.controller = controller;
        this.handler = new Handler(Looper.getMainLooper());
        this.errors = new ArrayList<>();
    }

    protected void addAction(PageCommand action) {
        actions.add(action);
    }

    public boolean isRetriesExhausted() {
        return cycleCount >= getMaxRetries();
    }

    public int getDelay() {
        return actions.get(actionIndex).getBlockCount();
    }

    public ProtocolMessage buildMessage() {
        final byte[] message = actions.get(actionIndex).buildCommand();
        // A null command from the action yields a null message rather than a wrapped empty one.
        return message != null ? MessageFactory.create(message, getTimeout()) : null;
    }

    public MessageRequest getTimeout() {
        if (controller != null && controller.isNewSerialProtocol()) {
            return MessageRequest.forNew(actions.get(actionIndex).getResponseLength(), 0);
        }

        return MessageRequest.forOld(actions.get(actionIndex).getResponseLength());
    }

    public boolean advance() {
        // invalid response: restart from the first action and count a retry
        if (invalidResponse) {
            invalidResponse = false;
            actionIndex = 0;
            actions.get(actionIndex).reset();
            cycleCount++;
            // With the default limit of 10, the tenth restart posts the collected errors and
            // returns false instead of resending.
            if (cycleCount == getMaxRetries()) {
                if (listener != null) {
                    handler.post(() -> listener.onRetriesExhausted(new AggregateCommandRetryError(errors)));
                }

                return false;
            }
            return true;
        }
        // current action still has more to do, stay on it
        if (actions.get(actionIndex).hasMoreBlocks()) {
            return true;
        }

        // current action done, move to the next one or finish after the last
        actionIndex++;

        // After the last action the index is rewound so a later run starts from the first action
        // again.
        if (actionIndex == actions.size()) {
            actionIndex = 0;
            if (listener != null) {
                handler.post(new CommandCompletion(this));
            }
            return false;
        } else {
            actions.get(actionIndex).reset();
            return true;
        }
    }

    public void onInvalidResponse(Exception exception) {
        Log.d(TAG, "onInvalidResponse");
        invalidResponse = true;
        if (exception instanceof NewProtocolError) {
            errors.add((NewProtocolError)exception);
        }
    }


    public void onResponse(ProtocolMessage response) {
        byte[] payload = response.getPayload();
        actions.get(actionIndex).onResponse(payload);
    }

    public void reset() {
        actionIndex = 0;
        cycleCount = 0;
        invalidResponse = false;
        actions.get(actionIndex).reset();
        errors.clear();
    }

    protected int getMaxRetries() {
        return 10;
    }
}
