/*
 * Finds out which firmware is attached by sending the text queries Q and S in turn. It accepts the
 * first reply that ProtocolDetector recognises, or an unrecognised one from the third pass on. The
 * single action stays active while queries remain and no signature is accepted. After the S reply,
 * an unaccepted result marks the response invalid, so the base class restarts from Q and counts a
 * cycle, up to three. An accepted signature is logged to analytics and saved under LAST_SIG in
 * preferences.
 */
package com.elleren.command;

import com.elleren.AppPreferences;
import com.elleren.R;
import com.elleren.analytics.Analytics;
import com.elleren.command.action.PageCommand;
import com.elleren.log.DebugLog;
import com.elleren.protocol.ProtocolDetector;
import com.elleren.protocolmsg.MessageRequest;
import com.elleren.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SignatureQueryCommand extends ControllerCommand {

    private boolean signatureValid = false;

    private boolean queryIsQ = false;

    private Iterator<String> signatureIterator;

    /**
     * Set once the 'Q' query has received any response at all.
     */
    private boolean signatureFound = false;

    private volatile String signature = null;

    private final List<String> queries = new ArrayList<>();

    public SignatureQueryCommand(CommandListener listener) {
        // No controller is passed, so the base getTimeout is overridden below and the action is
        // built with null too.
        super(listener, null);
        queries.add("Q");
        queries.add("S");
        addAction(new PageCommand(null) {
            @Override
            public byte[] buildCommand() {
                // A fresh iterator is created on the first call and after both queries were sent,
                // so each pass starts with Q.
                if ((signatureIterator == null) || !signatureIterator.hasNext()) {
                    signatureIterator = queries.iterator();
                }
                final String query = signatureIterator.next();
                queryIsQ = query.equals("Q");
                DebugLog.debug("Sending signature query command: " + query);
                return query.getBytes();
            }

            @Override
            public void onResponse(byte[] response) {
                String sig = new String(response);
                DebugLog.debug("Response to signature query command: " + sig);
                DebugLog.debug("Signature bytes: " + StringUtils.toHexString(response));
                if (response.length > 0) {
                    // there is at least *some* indication that we may be connected to something
                    if (queryIsQ) {
                        signatureFound = true;
                    }
                    // strongest signature check, any match and we know we have a signature
                    if (ProtocolDetector.isKnownSignature(sig)) {
                        signatureValid = true;
                        DebugLog.debug(sig + " accepted as valid MS signature.");
                    } else {
                        // unrecognised signature: accept it after the first cycle, unless 'Q' was answered and this is the 'S' reply
                        if (queryIsQ || !signatureFound) {
                            // cycleCount is 0 on the first pass and 1 on the second, so an
                            // unrecognised reply is only accepted on the third pass, where it is
                            // 2. With a limit of 3, that is the last pass before retries run out.
                            if (cycleCount > 1)
                            {
                                signatureValid = true;
                                DebugLog.debug(sig + " accepted as signature, though unsure at this stage if valid MS.");
                            }
                        }
                    }
                }
                if (signatureValid) {
                    signature = sig;
                    Analytics.INSTANCE.logFirmwareSignature(signature);
                    // save signature locally
                    AppPreferences.INSTANCE.putRawString("LAST_SIG", signature);
                } else if (!signatureIterator.hasNext()) {
                    // we will only give up if we have cycled through all of the queries
                    invalidResponse = true;
                }
            }

            @Override
            public boolean hasMoreBlocks() {
                // True after a Q reply that was not accepted, so advance stays on this action and
                // S is sent next.
                return !signatureValid && signatureIterator.hasNext();
            }

            @Override
            public int getResponseLength() {
                return -1;
            }
        });
    }

    @Override
    public MessageRequest getTimeout() {
        // The longer wait of 1000 instead of 500 is chosen by a user preference.
        return MessageRequest.forOldWithTimeout(AppPreferences.getBooleanOrDefault(R.string.prefkey_long_sig_timeout, false) ? 1000 : 500);
    }

    @Override
    protected int getMaxRetries() {
        return 3;
    }

    public String getSignature() {
        return signature;
    }
}
