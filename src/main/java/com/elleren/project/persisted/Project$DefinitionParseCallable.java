package com.elleren.project.persisted;

import android.util.Log;

import com.elleren.AppConfig;
import com.elleren.debug.DebugLogger;
import com.elleren.definition.ConfigDefinition;
import com.elleren.parser.DefinitionParser;
import com.elleren.msq.MsqFile;
import com.elleren.project.ProjectState;
import com.elleren.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Parses one definition file into a ConfigDefinition, then loads the matching "<namespace>.msq"
 * tune into it if that file exists.
 */
class Project$DefinitionParseCallable implements Callable<ConfigDefinition> {

    final /* synthetic */ Project project;
    private ProgressMonitor mProgressMonitor;
    private String mDefinitionFileName;
    private String mNamespace;

    Project$DefinitionParseCallable(Project project, String definitionFileName, String namespace, ProgressMonitor progressMonitor) {
        this.project = project;
        this.mDefinitionFileName = definitionFileName;
        this.mNamespace = namespace;
        this.mProgressMonitor = progressMonitor;
    }

    public ConfigDefinition call() throws IOException {
        ConfigDefinition definition;
        // The whole parse and tune load runs under the project's definition lock, so two of these
        // callables for the same project run one after the other.
        synchronized (this.project.mDefinitionLock) {
            AppConfig localAppConfig = AppConfig.INSTANCE;
            DefinitionParser parser = new DefinitionParser();
            this.mProgressMonitor.setMessage("Parsing " + this.mDefinitionFileName);
            Log.d(Project.LOGTAG, "About to parse " + this.mDefinitionFileName);
            definition = parser.parse(this.mDefinitionFileName, this.mNamespace, this.mProgressMonitor);
            // Only the "main" definition gets the two extra ini files. They must be merged before
            // finishParse.
            if ("main".equals(this.mNamespace)) {
                parser.parseAdditional(definition, "AndroidSensors.ini", null);
                parser.parseAdditional(definition, "custom.ini", null);
            }
            parser.finishParse(definition);
            Log.d(Project.LOGTAG, "Parse complete " + this.mDefinitionFileName);
            Log.d(Project.LOGTAG, definition.dump());
            // Order matters here: references are resolved first, then initialise, then validate.
            definition.resolveReferences();
            definition.initialise();
            definition.validate();

            DebugLogger.getInstance().log("Project attempting to load " + this.mNamespace + ".msq...");
            MsqFile msqFile = new MsqFile(this.mNamespace + ".msq", definition);
            // A missing msq is not an error. The definition is returned without a tune loaded.
            if (msqFile.exists()) {
                DebugLogger.getInstance().log("...msq does exist so loading it");
                this.mProgressMonitor.setTitle("Loading project tune");
                this.mProgressMonitor.setProgress(0);
                Object state = ProjectState.getInstance();
                msqFile.load(this.mProgressMonitor, state);
            } else {
                DebugLogger.getInstance().log("...but msq does not exist");
            }

            Log.d(Project.LOGTAG, definition.dump());
            this.mProgressMonitor.finish();
        }
        return definition;
    }
}
