/*
 * Runs an MSQ save on the IntentService worker thread and reports progress to the caller through a
 * Messenger taken from the intent extras. onHandleIntent looks up the controller by the definition
 * index extra and creates an MsqWriter with this service as its progress listener. It writes the
 * named file while holding the TuneSyncer lock, then sends a message whose what is 100.
 */
package com.elleren.msq;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.elleren.CrashLogger;
import com.elleren.ElleRenApplication;
import com.elleren.ecu.Controller;
import com.elleren.log.DebugLog;
import com.elleren.session.TuneSyncer;

import java.util.Arrays;

public class MsqSaveIntentService extends IntentService implements ProgressListener
{
    /**
     * Used by reportProgress while the writer runs and by the final message. It is assigned only
     * when the intent carries extras, so otherwise it keeps its earlier value.
     */
    private Messenger messenger;

    public MsqSaveIntentService()
    {
        super(MsqSaveIntentService.class.getName());
    }

    public void reportProgress(int percent)
    {
        // Progress is capped at 99 so that only the final message from onHandleIntent reports 100.
        if (percent > 99) {
            percent = 99;
        }
        Message message = Message.obtain();
        message.what = percent;
        try {
            messenger.send(message);
        } catch (RemoteException e1) {
            CrashLogger.logException(e1);
            DebugLog.error(Arrays.toString(e1.getStackTrace()));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            messenger = (Messenger) extras.get("messenger");
        }
        
        String controllerIndex = intent.getStringExtra("INTENT_EXTRA_DEFINITION_INDEX");
        String fileName = intent.getStringExtra("INTENT_EXTRA_FILENAME");

        Controller controller = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getEcu(controllerIndex);
        
        // Written into the MSQ bibliography, and kept as "unknown" when the package lookup fails.
        String appVersion = "unknown";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CrashLogger.logException(e);
        }
        
        MsqWriter writer = new MsqWriter(this, appVersion, controller);
        writer.saveToFile(fileName, TuneSyncer.getLock());
        
        Message message = Message.obtain();
        message.what = 100;
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            CrashLogger.logException(e);
            DebugLog.error(Arrays.toString(e.getStackTrace()));
        }
    }
}
