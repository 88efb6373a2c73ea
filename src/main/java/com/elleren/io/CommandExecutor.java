package com.elleren.io;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.elleren.AppPreferences;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.command.ControllerCommand;
import com.elleren.ecu.Controller;
import com.elleren.error.ApplicationException;
import com.elleren.error.NewProtocolError;
import com.elleren.burst.SerialConnection;
import com.elleren.log.DebugLog;
import com.elleren.protocolmsg.InvalidProtocolMessageException;
import com.elleren.protocolmsg.MessageRequest;
import com.elleren.protocolmsg.ProtocolMessage;
import com.elleren.protocolmsg.ResponseHandler;
import com.elleren.util.StringUtils;

import java.util.concurrent.CountDownLatch;

/**
 * Runs each ControllerCommand on its own Looper thread: it sends every message the command builds
 * and reads and validates the reply.
 */
public class CommandExecutor {
	// Debug tag
	private static final String logTag;

	static {
		logTag = "com.elleren.p.b";
	}

	// Callback interface for listeners
	public interface ExecutorCallback {
		public void onFinished();
	}

	// Response validator
	private final ResponseHandler validator;

	// Serial connection
	private final SerialConnection connection;

	// Handler
	private MessageHandler handler;

	// Counted down once the thread's handler is installed.
	private final CountDownLatch handlerInstalled = new CountDownLatch(1);

	// Callback listener
	private final ExecutorCallback listener;

	//Thread to handle messages received
	class ExecutorThread extends Thread {

		/**
		 * A daemon thread does not keep the process alive.
		 */
		ExecutorThread() {
			setDaemon(true);
			setName(logTag);
		}

		@Override
		public void run() {
			Looper.prepare();

			// handler stays null until this runs, so a stop() called before then does nothing.
			handler = new MessageHandler();

			ElleRenApplication.setHandler(handler);
			handlerInstalled.countDown();

			/*
			 * The run-loop doesn't actually do anything - messages just get fired at it via
			 * the MessageHandler
			 */
			Looper.loop();
		}
	}

	// Command executor constructor
	public CommandExecutor(SerialConnection connection, ExecutorCallback listener) {
		this.connection = connection;
		this.listener = listener;

		// Response validator
		validator = new ResponseHandler();

		// Drops bytes already waiting so the first reply is not mixed with stale input.
		connection.purge();

		// Started once the fields are set, as a command may reach the new handler at once.
		new ExecutorThread().start();
		// Waits for the new handler, so a command posted as the link comes up does not reach the
		// previous executor's looper, which installing the new one quits.
		try {
			handlerInstalled.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// Function to handle messages received
	@SuppressLint("HandlerLeak")
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// A lost connection ends the loop thread instead of running the command.
			if (connection == null || !connection.isConnected()) {
				stop();
				return;
			}

			// Define command and reset
			ControllerCommand theCommand = (ControllerCommand) msg.obj;
			theCommand.reset();

			// Each pass sends one message; advance() decides whether another pass follows.
			do {
				// Build message
				ProtocolMessage outgoing = theCommand.buildMessage();

				if (outgoing != null) {
					int delay = 0;
					// A non-negative preference value is used only when auto-select is off. A
					// missing or unparsable value leaves delay at 0, so the controller's delay
					// applies.
					boolean autoSelect = AppPreferences.getBoolean(R.string.prefkey_inter_write_delay_is_auto_selected);
					String newString = AppPreferences.getString(R.string.prefkey_inter_write_delay_value);
					if (!autoSelect && newString != null) {
						try {
							delay = Integer.parseInt(newString);
							delay = Math.max(0, delay);
						} catch (NumberFormatException e) {
							delay = 0;
						}
					}
					
					// If we don't have an explicit inter-write delay, use the
					// one from the current controller definition
					Controller def = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getMainEcu();
					boolean nativeLink = false;
					if (def != null) {
						if (delay == 0) {
							delay = def.getInterWriteDelay();
						}
						// The native link is used if the controller either requires it or prefers
						// it.
						nativeLink = def.requiresNativeLink() || def.prefersNativeLink();
					}
					
					outgoing.send(connection, nativeLink, delay);

					if (theCommand.getDelay() > 0) {
						int appliedDelay = theCommand.getDelay();
						// Any non-zero post-command delay is raised to at least 300 ms.
						if (appliedDelay < 300) {
							appliedDelay = 300;
						}

						// Post delay, sleep for set time before reading
						DebugLog.debug(logTag, "applying post command state delay " + appliedDelay);
						try {
							Thread.sleep(appliedDelay);
						} catch (InterruptedException e) {
						}
					}

					// Request the response is checked against
					MessageRequest rt = theCommand.getTimeout();

					try {
						// Read message from ECU
						ProtocolMessage incoming = ProtocolMessage.readMessage(rt, connection);
						
						// Discard any bytes left over after the response
						int purged = connection.purge();
						if (purged > 0) {
							DebugLog.debug(logTag, "leftover bytes were purged!!!");
						}

						// Check message valid and do stuff
						if (validator.sendAndWait(incoming, rt)) {
							theCommand.onResponse(incoming);
						} else {
							Log.d(logTag, "Response didn't validate");
							DebugLog.debug("executor invalid response (validator false) " + StringUtils.toHexString(incoming.getPayload()));
							DebugLog.debug("response payload length was " + incoming.getLength());
							theCommand.onInvalidResponse(null);
						}
					} catch (InvalidProtocolMessageException ipme) {
						Log.d(logTag, "Protocol exception: " + ipme.getMessage());
						// Clears any partial frame so the next read starts on fresh input.
						connection.purge();
						
						DebugLog.debug("executor invalid response - InvalidProtocolMessageException " + ipme.getMessage());
						theCommand.onInvalidResponse(ipme);
					} catch (NewProtocolError npe) {
						Log.d(logTag, "Protocol had error status code: " + npe.getMessage());
						
						DebugLog.debug("executor invalid response - NewProtocolError " + npe.getMessage());
						theCommand.onInvalidResponse(npe);
					} catch (ApplicationException ae) {
						// Ignored
					}
				}
			} while (theCommand.advance() && connection.isConnected());

			// Queued commands are dropped and the listener notified only here. Otherwise the
			// handler stays ready for the next posted command.
			if (theCommand.isRetriesExhausted() || !connection.isConnected()) {
				this.removeCallbacksAndMessages(null);

				if (listener != null)
					listener.onFinished();
			}
		}
	}

	// Function to stop the handler thread
	public void stop() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			// Quitting ends the loop thread, so this executor cannot run further commands.
			handler.getLooper().quit();
		}
	}
}
