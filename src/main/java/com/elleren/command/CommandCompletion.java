package com.elleren.command;

/**
 * Posted to the main-thread handler by ControllerCommand.advance after the last action finishes,
 * it forwards completion to the command's listener.
 */
public final class CommandCompletion implements Runnable {

    public final ControllerCommand command;

    public CommandCompletion(ControllerCommand command) {
        this.command = command;
    }

    @Override
    public final void run() {
        command.listener.onComplete();
    }
}
