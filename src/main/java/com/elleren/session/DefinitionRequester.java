/*
 * Drives one fetch of a definition file. checkServer starts the progress task and calls the
 * subclass's fetchDefinition, which starts an InternetCheckTask with a DownloadArgs. That task's
 * onPostExecute calls downloadDefinition. It either downloads into the ini directory through
 * DefinitionFileHandler or shows the network problem dialog. The handler then reports through
 * notifySuccess, notifyUnavailable or notifyError. The listener must be a
 * DefinitionManager.DefinitionCallback, and a non-null logger must be a TaskProgress, because both
 * are cast.
 */
package com.elleren.session;

import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpClient;
import com.elleren.file_io.FileManager;
import com.elleren.AppPreferences;
import com.elleren.log.DebugLog;
import com.elleren.dialog.NetworkProblemDialog;
import com.elleren.dialog.ServerProblemDialog;
import com.elleren.ui.BackgroundExecutor;
import com.elleren.progress.ProgressMonitor;
import com.elleren.progress.TaskProgress;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Requests an ECU ini file from a server when it is not on the local device.
 * The input is the signature read from the controller, from which subclasses build the request.
 */

abstract class DefinitionRequester {

    interface RequesterListener {
    }

    private final RequesterListener listener;
    private final String signature;
    private final ProgressMonitor logger;
    /**
     * Set only in downloadDefinition, so it is still null if an error message is built before a
     * download starts.
     */
    private String fileName;

    DefinitionRequester(String sig, ProgressMonitor l, RequesterListener listener) {
        this.listener = listener;
        this.logger = l;
        this.signature = sig;
    }

    protected String getSignature() {
        return signature;
    }

    protected abstract void fetchDefinition();

    /**
     * Static so DefinitionFileHandler can call it with its requester.
     * DefinitionCallback.onObtained ignores the signature and file name passed here and just
     * reloads the cache.
     */
    static void notifySuccess(DefinitionRequester requester) {
        if (requester.logger != null) {
            //noinspection ConstantConditions
            ((TaskProgress)requester.logger).updateTaskName("Successfully obtained definition from server");
            ((TaskProgress)requester.logger).done();
        }
        //noinspection ConstantConditions
        ((DefinitionManager.DefinitionCallback) requester.listener).onObtained(requester.signature, requester.fileName);
    }

    void notifyUnavailable() {
        if (logger != null) {
            ((TaskProgress)logger).updateTaskName("Definition file unavailable on server");
        }
        //noinspection ConstantConditions
        ((DefinitionManager.DefinitionCallback) listener).onUnavailable(signature);
    }

    /**
     * Does not call the listener directly. It queues a ServerProblemDialog, whose
     * ServerUnavailableCallback either reruns the whole request or reports unavailable.
     */
    void notifyError() {
        if (logger != null) {
            ((TaskProgress)logger).updateTaskName(String.format("Error accessing server for definition file : %s", fileName));
        }
        BackgroundExecutor.execute(ServerProblemDialog.newInstance(new ServerUnavailableCallback((DefinitionManager.DefinitionCallback) listener)));
    }

    public void checkServer() {
        if (this.logger != null) {
            ((TaskProgress)this.logger).beginTask("Checking server for definition file");
        }
        fetchDefinition();
    }

    public void downloadDefinition(String url, Boolean hasInternet) {
        if (hasInternet) {
            String realUrl = url;
            // A URL ending in "/ini/abc_1.0-x.ini" gives "abc_1.0-x.ini". With no '/', lastIndexOf
            // returns -1 and the whole URL is kept.
            this.fileName = realUrl.substring(realUrl.lastIndexOf('/') + 1);
            FileManager fm = FileManager.INSTANCE;
            File iniDir = fm.getIniDirectory();
            this.fileName = fm.uniqueFileName(iniDir, this.fileName);
            // Try to download the file here
            File outputFile = new File(iniDir + File.separator + fileName);

            AsyncHttpClient client = new AsyncHttpClient();

            try {
                // client.get returns at once, and the outcome arrives later in
                // DefinitionFileHandler. Only an exception thrown while starting the request comes
                // here.
                client.get(realUrl, new DefinitionFileHandler(this, outputFile));
            }
            catch (Exception e) {
                DebugLog.error(String.format("Exception trying to download file %s", realUrl), e);
                notifyError();
            }
        }
        else {
            if (logger != null) {
                ((TaskProgress)logger).updateTaskName("No live internet connection");
            }
            //noinspection ConstantConditions
            BackgroundExecutor.execute(NetworkProblemDialog.newInstance(new NoInternetCallback((DefinitionManager.DefinitionCallback) listener)));
        }
    }

    /**
     * Tests reachability off the main thread, then passes the result to downloadDefinition.
     * doInBackground never returns null, so the unboxing there cannot fail on null. The listener
     * must be a DownloadArgs, since onPostExecute casts it.
     */
    static class InternetCheckTask extends AsyncTask<Void, Void, Boolean> {

        public interface TaskListener {
        }

        private final TaskListener listener;

        InternetCheckTask(TaskListener listener) {
            this.listener = listener;
            // Starting in the constructor means creating the task is enough. AsyncTask requires
            // that to happen on the main thread.
            this.execute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final String TAG = "DefinitionFileRequester";
            Boolean result;
            try {
                DebugLog.debug(TAG, "Checking internet connection");
                //Check if user has active internet connection
                //Connect to google's DNS
                Socket sock = new Socket();
                //google dns port is 53
                int timeoutMS = 1500;
                // Tests reachability only: a TCP connect that gives up after 1500 ms.
                // The host (and ":port", else 53) is a setting, defaulting to 8.8.8.8.
                String host = AppPreferences.getRawString("internet_check_host");
                // A setting of "h:853" splits into two parts and uses port 853. A value with no
                // colon gives one part, so port 53 is used.
                String[] hostPort = (host != null ? host : "8.8.8.8").split(":");
                SocketAddress sockaddr = new InetSocketAddress(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 53);
                sock.connect(sockaddr, timeoutMS);//This will block no more than timeoutMs
                sock.close();
                DebugLog.debug(TAG, "Internet connection check PASSED");
                result = true;
            }
            catch (IOException e) {
                DebugLog.debug(TAG, "Internet connection check FAILED");
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean hasInternet) {
            // Immediate return from asynch call to check internet access
            DownloadArgs args = (DownloadArgs) this.listener;
            args.requester.downloadDefinition(args.url, hasInternet);
        }
    }
}
