/*
 * Keeps the one current project and stores each project as pretty-printed Gson JSON in
 * Projects/<name>/elleren.project through FileManager. At startup, loadOrCreateProject tries the
 * project named under LAST_PROJECT, then the "demo" folder, and builds a demo project from bundled
 * assets only when neither loads. When an ECU signature arrives as a StringEvent, onText records
 * it and collects the names of stored projects with that signature. It then resolves a definition
 * path locally or by a server request and schedules the project-initialised event. The signature
 * and definitionPath recorded there later feed createProjectWithName, sendDefinitionName and
 * sendSignatureEvent.
 */
package com.elleren.session;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elleren.AppPreferences;
import com.elleren.CrashLogger;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.analytics.Analytics;
import com.elleren.event.BooleanEvent;
import com.elleren.event.EventBus;
import com.elleren.event.NotifyEvent;
import com.elleren.event.StringEvent;
import com.elleren.ui.BackgroundExecutor;
import com.elleren.file_io.FileCreateException;
import com.elleren.file_io.FileManager;
import com.elleren.ini.IniCommandParser;
import com.elleren.ini.IniFileInfo;
import com.elleren.log.DebugLog;
import com.elleren.notification.ConnectionStatus;
import com.elleren.notification.NotificationManager2;
import com.elleren.notification.StatusSource;
import com.elleren.progress.ProgressMonitor;
import com.elleren.progress.TaskProgress;
import com.elleren.project.persisted.Project;
import com.elleren.dialog.DefinitionUnavailableDialog;
import com.elleren.dialog.FirmwareMismatchDialog;
import com.elleren.dialog.NoSuitableProjectsDialog;
import com.elleren.dialog.ProjectListDialog;
import com.elleren.dialog.ProjectNameDialog;
import com.elleren.dialog.ProjectsLoadedMessage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the single current project, stores each project as JSON in
 * Projects/<name>/elleren.project, and reacts to the ECU signature that arrives as a StringEvent.
 */
public class ProjectManager implements StringEvent.StringListener {

	private static final String TAG = ProjectManager.class.getName();

	/**
	 * Replaced only through setCurrentProject, which invalidates the previous project before
	 * initialising the new one.
	 */
	Project currentProject;
	/**
	 * Set when a demo is built, so flushDemoEvent posts ProjectsLoadedMessage once and then clears
	 * it.
	 */
	private boolean demoCreated = false;
	/**
	 * Rebuilt on each onText for the latest signature, then shown by showMatchingProjects.
	 */
	private final List<String> matchingProjectNames = new ArrayList<String>();
	/**
	 * Holds the last received signature with NUL characters removed; it stays null until onText
	 * first runs.
	 */
	private String signature = null;
	/**
	 * Definition file resolved for the last signature; createProjectWithName and
	 * sendDefinitionName read it.
	 */
	String definitionPath;

	public ProjectManager() {
		EventBus bus = EventBus.INSTANCE;
		// Registering here routes every StringEvent, which carries the signature, to onText.
		bus.register(StringEvent.class, this);
	}

	private Project createDemoProject() {
		DebugLog.debug("Creating demonstration project.");
		ElleRenApplication.getAppContext();
		// The name "demo" matches the folder that loadLastProject falls back to, so a demo created
		// here is found on the next start. Its signature is the one demo.ini expects (when the
		// bundled ini files could be copied).
		IniFileInfo demoInfo = new IniCommandParser().loadIniInfo("ini/demo.ini");
		// If demo.ini cannot be parsed and loadIniInfo returns null, the literal "demo" becomes
		// the signature.
		Project demoProject = createProject("ini/demo.ini", "demo",
				demoInfo != null ? demoInfo.getExpectedSignature() : "demo");
		// Copy failures are only printed, so the demo project is still returned and marked created
		// even if sample files are missing.
		try {
			String assetDestDir;
			FileManager fm = FileManager.INSTANCE;
			assetDestDir = "logs";
			fm.copyAssets("sample_logs", demoProject.getName(), assetDestDir);

			fm.copyAssets("inc", demoProject.getName(), "inc");

			assetDestDir = ".";
			fm.copyAssets("sample_msq", demoProject.getName(), assetDestDir);
		} catch (final FileCreateException e) {
			e.printStackTrace();
		}
		demoCreated = true;
		DebugLog.debug("Demo project created");
		return demoProject;
	}

	private Project loadProjectFile(String filename) throws IOException{
			Log.d(TAG, "deserialise project " + filename);
			// Example: filename "car" reads Projects/car/elleren.project, using the platform
			// separator.
			String pathname = "Projects" + File.separator + filename +
					File.separator + "elleren.project";
		FileManager fm = FileManager.INSTANCE;
		Reader r = fm.openReader(pathname);
		try {
			Gson gson = newGson();
			return gson.fromJson(r, Project.class);
		} finally {
			// Closing in finally frees the reader even when JSON parsing throws.
			r.close();
		}
	}

	/**
	 * A null signature gives an empty list. Stored projects with a null or empty signature never
	 * match, and the comparison ignores case.
	 */
	private List<Project> findProjectsForSignature(String signature) {
		List<Project> matchingProjects = new ArrayList<Project>();

		if (signature != null) {
			DebugLog.debug("Trying to find project for signature: " + signature);

			// Reads every stored project from disk on each call; loadAllProjects skips files it
			// cannot read.
			List<Project> projects = loadAllProjects();
			for (Project project : projects) {
				String otherSignature = project.getSignature();
				if (otherSignature != null
						&& otherSignature.length() > 0
						&& signature.equalsIgnoreCase(otherSignature)) {
					matchingProjects.add(project);
				}
			}
		}


		if (matchingProjects.size() > 0) {
			DebugLog.debug("...matched to projects: ");
			for (Project project : matchingProjects) {
				DebugLog.debug("   " + project.getName());
			}
		} else {
			DebugLog.debug("...didn't find a matching project");
		}

		return matchingProjects;
	}

	private Gson newGson() {
		GsonBuilder builder = new GsonBuilder();
		builder.setPrettyPrinting();
		return builder.create();
	}



	/**
	 * Attempt to load the last project. Return true if successful, false otherwise.
	 * @return true if the last used project was loaded, false if project couldn't be loaded.
	 */
	private boolean loadLastProject() {
		boolean foundLastProject = false;
		// setCurrentProject writes this key, so it names the most recently selected project.
		String filename = AppPreferences.getRawString("LAST_PROJECT");

		DebugLog.debug("Attempt to load last project :" + filename);
		Project project = null;
		try {

			// An IOException from either load goes straight to the catch. So the demo folder is
			// tried only when no name was stored or the first load returned null.
			if (filename != null) {
				project = loadProjectFile(filename);
			}
			if (project == null) {
				filename = "demo";
				DebugLog.debug("No last used project, or last used project no longer exists in file system.");
				DebugLog.debug("Attempting to find demo project.");
				project = loadProjectFile(filename);
			}
			if (project != null) {
				setCurrentProject(project);
				foundLastProject = true;
				DebugLog.debug("...successfully loaded and started init of project: " + filename);
			}
		} catch (IOException e) {
			CrashLogger.logException(e);
		}

		// A false result makes loadOrCreateProject build and select a new demo project.
		if (!foundLastProject) {
			DebugLog.debug("...didn't successfully load " + filename + " so demo project will be created");
		}

		return foundLastProject;
	}

	private List<Project> loadAllProjects() {
		List<Project> projects = new ArrayList<Project>();
		FileManager fm = FileManager.INSTANCE;
		List<String> filenames =
			fm.listProjects();
		for (String fileName : filenames) {
			// Each file has its own try, so one unreadable project does not stop the scan.
			try {
				Project p = loadProjectFile(fileName);
				if (p != null) {
					projects.add(p);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return projects;
	}

	private void postLoadedEvent(){
		BackgroundExecutor.post(new ProjectsLoadedMessage());
	}

	synchronized void setCurrentProject(Project project) {
		String projectName = project.getName();
		DebugLog.debug("Going to set and initialise project " + projectName);

		AppPreferences preferences = AppPreferences.INSTANCE;
		// The name is stored before the equality check, so reselecting the current project still
		// updates LAST_PROJECT.
		preferences.putRawString("LAST_PROJECT", projectName);

		// A project equal to the current one, by Project.equals, returns here without being
		// invalidated or initialised again.
		if (project.equals(currentProject)) {
			DebugLog.debug("...aborting because it's the current project name");
			return;
		}

		Log.d(TAG, "Set current project " + projectName);
		if (currentProject != null) {
			DebugLog.debug("...tear down existing project " + currentProject.getName());
			currentProject.invalidate();
		}

		currentProject = project;
		currentProject.initialise();

		// Refreshes the connection status for the new project; the cast requires the data store to
		// be a ConnectionStatus.
		StatusSource connStat = ElleRenApplication.getDataStore();
		if (connStat != null) {
			((ConnectionStatus) connStat).refresh();
		}

		DebugLog.debug("...now started initialise of project " + currentProject .getName());
	}

	public void loadOrCreateProject() {
		boolean foundProject = loadLastProject();
		if (!foundProject) {
			// Load a demo file on first run instead
			setCurrentProject(createDemoProject());
		}
	}

	@Override public void onText(String unverifiedSignature) {
		Log.d(TAG, "Received signature: \"" + unverifiedSignature + "\"");
		// A null signature is treated as empty, and NUL characters are stripped: "ABC\0\0" becomes
		// "ABC".
		if (unverifiedSignature == null) {
			unverifiedSignature = "";
		}
		final String cleanSignature = unverifiedSignature.replace("\0", "");
		signature = cleanSignature;
		// Cleared before refilling so names from an earlier signature never remain.
		matchingProjectNames.clear();
		List<Project> matchedProjects = findProjectsForSignature(signature);
		for (Project project : matchedProjects) {
			matchingProjectNames.add(project.getName());
		}

		// This check ignores case. A match skips the definition lookup entirely.
		if (currentProject != null
				&& currentProject.getSignature() != null
				&& currentProject.getSignature().equalsIgnoreCase(signature)) {
			DebugLog.debug("Current project matches this signature, so signal init immediately");
			currentProject.scheduleProjectInitialisedEvent();
		}
		else {
			DefinitionManager dm = DefinitionManager.INSTANCE;
			String filename = dm.getDefinition(signature);

			// A non-null path means a local definition is known and no server request is made.
			if (filename != null) {
				Log.d(TAG, "found definition locally for: \"" + signature + "\"");
				definitionPath = filename;
				// With no current project, the path is only recorded for later use.
				if (currentProject != null) {
					currentProject.scheduleProjectInitialisedEvent();
				}
			} else {
				Log.d(TAG, "looking on server for definition for: \"" + signature + "\"");

				final ProgressMonitor monitor = NotificationManager2.INSTANCE.getProgressMonitor();
				TaskProgress taskProgress = (TaskProgress) monitor;
				// This task is begun here and closed in whichever listener callback runs.
				taskProgress.beginTask("Finding suitable definition file");
				// Either outcome ends the progress task and records the remote-firmware result. A
				// download goes on as a local find does; a miss shows the dialog.
				dm.requestDefinition(cleanSignature, taskProgress.createChildMonitor(), new DefinitionManager.Listener() {
					@Override public void obtained() {
						Analytics.INSTANCE.logRemoteFirmware(cleanSignature, true);
						((TaskProgress) monitor).done();
						// After the download, the path is looked up again under the cleaned
						// signature.
						definitionPath = DefinitionManager.INSTANCE.getDefinition(cleanSignature);
						if (currentProject != null) {
							currentProject.scheduleProjectInitialisedEvent();
						}
					}
					@Override public void unavailable() {
						Analytics.INSTANCE.logRemoteFirmware(cleanSignature, false);
						((TaskProgress) monitor).done();
						BackgroundExecutor.post(DefinitionUnavailableDialog.newInstance(cleanSignature));
						EventBus.INSTANCE.post(new NotifyEvent(this));
					}
				});
			}
		}
	}

	public Project createProject(String definitionPath, String name, String signature) {
        Log.d(TAG, "Create project from " + definitionPath);
		// A null name comes from the definition file name, removing ".ini" in any case:
		// "ini/demo.ini" gives "demo". A given name loses non-word characters: "My Car/2" gives
		// "MyCar2".
		if (name == null) {
			name = new File(definitionPath).getName().replaceAll("(?i)\\.ini", "");
		} else {
			// strip non-word characters such as '/'
			name = name.replaceAll("\\W+", "");
		}

		Project project = new Project(name, signature);

		try {
			// Both exceptions are only printed, so the project is returned even if promoting the
			// definition or saving it failed.
			project.promoteDefinition(definitionPath);

			// MS1 projects also get the bundled "inc" assets copied into their folder.
			if (project.getECUSpecifics().isMS1()) {
				FileManager fm = FileManager.INSTANCE;
				fm.copyAssets("inc", project.getName(),
						"inc");
			}
			saveProject(project);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (FileCreateException e) {
			e.printStackTrace();
		}
		return project;
	}

	public List<String> listProjectFiles() {
		FileManager fm = FileManager.INSTANCE;
		return fm.listProjects();
	}

	public synchronized Project getCurrentProject() {
		return currentProject;
	}

	public boolean isProjectValid(){
		// Only a loaded project whose state is VALID counts.
		return currentProject != null && currentProject.getState() == Project.State.VALID;
	}


	public void sendDefinitionName() {
		String definitionName;
		// A null or blank path is shown as "unknown".
		if (definitionPath != null && !definitionPath.trim().equals("")) {
			definitionName = definitionPath;
		} else {
			definitionName = "unknown";
		}
		File f = new File(definitionName);
		// Example: "/x/defs/Car.INI" is offered as "Car".
		BackgroundExecutor.post(ProjectNameDialog.newInstance(f.getName().replaceAll("(?i)\\.ini", "")));
	}

	public void loadProject(String filename) {
		Log.d(TAG, "loadProject " + filename);
		try {
			Project project = loadProjectFile(filename);
			if (project != null) {
				Log.d(TAG, "deserialised " + filename);
				setCurrentProject(project);
				// The event is scheduled even when setCurrentProject returned early because the
				// project was already current.
				currentProject.scheduleProjectInitialisedEvent();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendSignatureEvent() {
		// Uses the last received signature and assumes a current project is set.
		BackgroundExecutor.post(FirmwareMismatchDialog.newInstance(signature
				, currentProject.getName()));
	}


	public void showMatchingProjects() {
		if (matchingProjectNames.size() > 0) {
			BackgroundExecutor.post(ProjectListDialog.newInstance(matchingProjectNames, R.string.available_projects_matching_signature));
		} else {
			BackgroundExecutor.post(new NoSuitableProjectsDialog());
		}
	}

	public void flushDemoEvent() {
        // Posts at most once per demo creation, because the flag is cleared right after.
        if(demoCreated) {
            postLoadedEvent();
            demoCreated=false;
        }
	}

	public void createProjectWithName(String name) {
        ElleRenApplication.getAppContext();
        // Uses the definitionPath and signature from the last onText; before any signature both
        // are null.
        setCurrentProject(createProject(definitionPath, name, signature));
        currentProject.scheduleProjectInitialisedEvent();
	}

    public void notifyProjectInitialised(Project project) {
		DebugLog.debug("Sending BROADCAST_ACTION_PROJECT_INITIALISE_COMPLETE");
		ElleRenApplication.sendAppBroadcast("com.elleren.BROADCAST_ACTION_PROJECT_INITIALISE_COMPLETE");

		// Case is ignored, as in the other signature comparisons.
		boolean signatureMatched = project.getSignature() != null && project.getSignature().equalsIgnoreCase(signature);
        EventBus.INSTANCE.post(new BooleanEvent(project, signatureMatched));
	}

	/**
	 * Save a project to disk as elleren.project in its project folder.
	 *
	 * @param project The project to save.
	 */
	public void saveProject(Project project) throws IOException {
		Log.d(TAG, "Saving project " + project.getName());
		Gson gson = newGson();

			FileManager fm = FileManager.INSTANCE;
			OutputStream stream = fm.openProjectOutputStream(project.getName(), "elleren.project");
			String json = gson.toJson(project);
			// With no charset given, the JSON is written in the platform default encoding; the
			// writer is closed in finally even if write throws.
			OutputStreamWriter writer = new OutputStreamWriter(stream);
			try {
				writer.write(json);
			} finally {
				writer.close();
			}
	}

}
