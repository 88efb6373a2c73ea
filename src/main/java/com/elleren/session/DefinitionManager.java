/*
 * Maps controller signatures to local definition files and starts a server request when no file is
 * known. The cache is keyed by each file's expected signature and is refilled by parsing every
 * listed ini file. getDefinition refreshes it once on a miss and returns the file's location, or
 * null. requestDefinition picks a requester by signature prefix. DefinitionCallback reloads the
 * cache on success before telling the Listener, so a following getDefinition finds the new file.
 */
package com.elleren.session;

import com.elleren.file_io.FileManager;
import com.elleren.ini.IniCommandParser;
import com.elleren.ini.IniFileInfo;
import com.elleren.progress.ProgressMonitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum DefinitionManager {

	INSTANCE;

	private final Map<String, IniFileInfo> cache;

	DefinitionManager() {
		cache = new HashMap<>();
	}

	/**
	 * Only adds or replaces entries: a later file with the same signature replaces an earlier one,
	 * and files that parse to null are skipped.
	 */
	private void loadCache() {
		synchronized(cache) {
			IniCommandParser parser = new IniCommandParser();
			List<String> names = FileManager.INSTANCE.listIniFiles();
			for (String name : names) {
				String configPath = "ini/" + name;
				IniFileInfo info = parser.loadIniInfo(configPath);
				if (info != null) {
					cache.put(info.getExpectedSignature(), info);
				}
			}
		}
	}

    public String getDefinition(String signature) {

		IniFileInfo info = cache.get(signature);

		if (info == null) {
			// refresh
			loadCache();
			info = cache.get(signature);
		}

		String location = null;

		if (info != null) {
			location = info.getLocation();
		}

		return location;
	}

	public void requestDefinition(String sig, ProgressMonitor logger, Listener listener) {
		DefinitionCallback callback = new DefinitionCallback(listener, logger, sig);
		DefinitionRequester requester = sig.startsWith("speeduino") ?
			new SpeeduinoDefinitionRequester(sig, logger, callback) : 
			new FirebaseDefinitionRequester(sig, logger, callback);
		requester.checkServer();
	}

	public interface Listener {

		void obtained();

		void unavailable();
	}

	class DefinitionCallback implements DefinitionRequester.RequesterListener {
		final Listener listener;
		final ProgressMonitor logger;
		final String signature;

		public DefinitionCallback(Listener l, ProgressMonitor m, String s) {
			listener = l;
			logger = m;
			signature = s;
		}

		public void onObtained(String sig, String path) {
			DefinitionManager.INSTANCE.loadCache();
            listener.obtained();
		}

		public void onUnavailable(String sig) {
			listener.unavailable();
		}

	}
}
