/*
 * Writes one group's portrait and landscape dashboard layout strings to two files through
 * FileManager's dashboard table streams. The file names are the prefix plus "_portrait.msdash" and
 * the prefix plus "_landscape.msdash". Each file has its own try block, so an IOException on the
 * portrait file is logged and the landscape file is still attempted.
 */
package com.elleren.dashboard;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import com.elleren.CrashLogger;
import com.elleren.file_io.FileManager;

public final class DashboardFileWriter implements Runnable {
	public final String groupId;
	public final String filePrefix;
	public final String portrait;
	public final String landscape;

	public DashboardFileWriter(String groupId, String filePrefix,
			String portrait, String landscape) {
		this.groupId = groupId;
		this.filePrefix = filePrefix;
		this.portrait = portrait;
		this.landscape = landscape;
	}

	@Override
	public final void run() {
		String GROUP_ID = this.groupId;
		String FILE_PREFIX = this.filePrefix;
		String PORTRAIT = this.portrait;
		String LANDSCAPE = this.landscape;
		try {
			OutputStream os = FileManager.INSTANCE.getDashboardTableOutputStream(GROUP_ID,
					FILE_PREFIX + "_portrait.msdash");
			// Uses the platform default charset. Closing the writer in finally also closes the
			// stream, even when write throws.
			OutputStreamWriter writer = new OutputStreamWriter(os);
			try {
				writer.write(PORTRAIT);
			} finally {
				writer.close();
			}
		} catch (IOException e1) {
			CrashLogger.logException(e1);
		}
		try {
			OutputStream os = FileManager.INSTANCE.getDashboardTableOutputStream(GROUP_ID,
					FILE_PREFIX + "_landscape.msdash");
			OutputStreamWriter writer = new OutputStreamWriter(os);
			try {
				writer.write(LANDSCAPE);
			} finally {
				writer.close();
			}
		} catch (IOException e1) {
			CrashLogger.logException(e1);
		}
	}
}
