/*
 * Click handler that emails the debug log together with three named files of the current project
 * and one of its log files. It collects absolute paths into a list and passes them, with the given
 * message, to EmailSender for the activity.
 */
package com.elleren.activity;

import android.view.View;

import com.elleren.ElleRenApplication;
import com.elleren.file_io.EmailSender;
import com.elleren.file_io.FileManager;
import com.elleren.log.DebugLog;
import com.elleren.project.persisted.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public final class SendDebugLogClickListener implements View.OnClickListener {
    public final AboutActivity activity;
    public final String message;

    public SendDebugLogClickListener(AboutActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        // The debug log is always the first attachment, even when no project is open.
        File debugLogFile = DebugLog.INSTANCE.getLogFile();

        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(debugLogFile.getAbsolutePath());

        // Attach the project files and the newest log file of the current project
        Project project = ElleRenApplication.getCurrentProject();
        if (project != null) {
            FileManager fileManager = FileManager.INSTANCE;
            arrayList.add(fileManager.getProjectFile(project.getName(), "elleren.project").getAbsolutePath());
            arrayList.add(fileManager.getProjectFile(project.getName(), "firmware.ini").getAbsolutePath());
            arrayList.add(fileManager.getProjectFile(project.getName(), "main.msq").getAbsolutePath());

            // File.list returns null when the directory is missing or unreadable, so both null and
            // empty leave out the log attachment.
            String[] list = project.getLogDirectory().list(LogFileFilter.INSTANCE);
            File file = null;
            if (list != null && list.length > 0) {
                // The descending sort puts the greatest name first, e.g. "20b.msl" ahead of
                // "20a.msl", so list[0] is the one attached.
                Arrays.sort(list, ReverseStringComparator.INSTANCE);
                file = new File(project.getLogDirectory(), list[0]);
            }
            if (file != null) {
                arrayList.add(file.getAbsolutePath());
            }
        }
        EmailSender.sendEmail(activity, "support@mail.example", null, "ElleRen Debug Log", message, arrayList);
    }
}
