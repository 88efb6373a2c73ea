package com.elleren.file_io;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.elleren.ElleRenApplication;
import com.elleren.Permissions;
import com.elleren.notification.ConnectionStatus;
import com.elleren.log.DebugLog;
import com.elleren.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Implements low-level file I/O operations concerning the ElleRen folder on the SD Card.
 * <p>
 * Manages the ElleRen file directory structure.<br>
 * ElleRen
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;ini<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Projects<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;[Project Name]<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;dashboards<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;[Dashboard Files]<br>
 * <br>
 * Manages a flag that controls access to the file mechanism. Methods in this class that actually read from or write to
 * the file directory can only do so if the access lock has been lifted.
 */
public enum FileManager {


    /**
     * The one and only instance of the FileManager service.
     */
    INSTANCE;


    /**
     * Flag that controls access to the files.
     * <p>
     * When instantiated, the flag is in locked mode. The flag is lifted by calling <code>CountDownLatch.countDown()</code>.<br>
     */
    private final CountDownLatch latch;

    /**
     * Initialize the access flag to a locked state.
     */
    FileManager() {
        // Starts locked with a count of 1, so a single countDown() unlocks it and the count then
        // stays at 0 for the life of the process.
        Log.d("FileManager", "XXX FileManager constructor XXX");
        latch = new CountDownLatch(1);
        Log.d("FileManager", "XXX FileManager constructor XXX Latch created");
    }

    /**
     * Wait until access to the file manager is granted.
     */
    private void waitForAccess() {
        // An interrupted wait is printed and the interrupt status restored; the caller goes on with
        // its file operation even if access was never granted.
        try {
            this.waitForPermissions();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Open the log file with the specified name for writing. The file will be created if it doesn't exist.
     *
     * @param projectName Name of the project the log is created in
     * @param fileName    Name of the file to be opened or created
     * @return An output stream object used for writing the log data.
     * @throws FileNotFoundException if the file exists but is a directory rather
     *                               than a regular file, does not exist but cannot be created, or cannot be
     *                               opened for any other reason
     */
    public OutputStream getLogOutputStream(String projectName, String fileName) throws FileNotFoundException {
        waitForAccess();
        return openOutputStream(projectName, "logs", fileName);
    }

    /**
     * Open a file with the specified name in a project subfolder for writing. The file will be created if it doesn't exist.<br>
     * The path of the file will be `<EXTERNAL_STORAGE>`/ElleRen/Projects/_project-name_/_subfolder_/_filename_.
     *
     * @param projectName Name of the project the file is created in
     * @param subfolder   Subfolder within the project folder
     * @param fileName    Name of the file to be opened or created
     * @return An output stream object used for writing the file.
     * @throws FileNotFoundException if the file exists but is a directory rather
     *                               than a regular file, does not exist but cannot be created, or cannot be
     *                               opened for any other reason
     */
    public OutputStream openOutputStream(String projectName, String subfolder, String fileName) throws FileNotFoundException {
        // The subfolder may hold several levels, as with "dashboards/table".
        waitForAccess();
        return openProjectOutputStream(projectName, String.format("%s/%s", subfolder, fileName));
    }


    /**
     * Get an OutputStream for the table text data associated with a particular dashboard layout.
     *
     * @param projectName   The name of the current project.
     * @param dashboardName The name of the dashboard to be written.
     * @return OutputStream set up for writing the dashboard's table data.
     * @throws FileNotFoundException if the file exists but is a directory rather
     *                               than a regular file, does not exist but cannot be created, or cannot be
     *                               opened for any other reason
     */
    public OutputStream getDashboardTableOutputStream(String projectName, String dashboardName) throws FileNotFoundException {
        waitForAccess();
        return openOutputStream(projectName, "dashboards/table", dashboardName);
    }

    /**
     * List all ElleRen projects.
     *
     * @return The name of all project directories that contain an "elleren.project" file.
     */
    public List<String> listProjects() {
        List<String> projectNames = new ArrayList<>();
        waitForAccess();
        // Project folders live in ElleRen/Projects under the external storage root; only folders
        // holding a regular file named elleren.project count as projects.
        File publicLocation = Environment.getExternalStoragePublicDirectory("");
        File projectsDir = new File(publicLocation, String.format("%s/%s", "ElleRen", "Projects"));
        // list() gives null when the Projects folder is missing or unreadable, which yields an
        // empty list.
        String[] fileList = projectsDir.list();
        if (fileList != null) {
            for (String pfName : fileList) {
                File f = new File(projectsDir, pfName);
                if (f.isDirectory()) {
                    if (new File(f, "elleren.project").isFile()) {
                        projectNames.add(pfName);
                    }
                }
            }
        }

        return projectNames;
    }

    /**
     * Find a file name in directory `parentDir` based on `newFileName`.  If a file
     * already exists with the specified name, a number is appended to `newFileName`.
     * For example, `baseline.msq` becomes `baseline-1.msq`.
     *
     * @param parentDir   The directory in which the file is to be created.
     * @param newFileName The initial name of the new file.
     * @return A new, unique file name in directory `parentDir`.
     */
    public String uniqueFileName(File parentDir, String newFileName) {
        // Each pass numbers the original name, so collisions give baseline-1.msq, then
        // baseline-2.msq; a name without an extension gets just the number.
        waitForAccess();
        File newFile = new File(parentDir, newFileName);
        int ndx = 1;
        int dotPos = newFileName.lastIndexOf('.');
        String dashFilenamePfx = dotPos > 0 ? newFileName.substring(0, dotPos) : newFileName;
        String dashFileSfx = dotPos > 0 ? newFileName.substring(dotPos) : "";
        // Append an iteration number until the name is unique
        while (newFile.exists()) {
            newFile = new File(parentDir, dashFilenamePfx + "-" + ndx + dashFileSfx);
            ndx++;
        }
        return newFile.getName();
    }

    /**
     * True once the latch has been counted down, whether by unlockFileAccess() or by
     * waitForPermissions().
     */
    public boolean isUnlocked() {
        return latch.getCount() <= 0;
    }

    /**
     * Tells if the phone's SD card is present and readable.
     *
     * @return true if the SD card is available, false if not.
     */
    public boolean isStorageAvailable() {
        waitForAccess();
        String state = Environment.getExternalStorageState();
        boolean available = false;
        // Something connected and available
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            available = true;
        }
        // Side effect: every check records the result in the application's connection status.
        ConnectionStatus connectionStatus = ((ConnectionStatus) ElleRenApplication.getDataStore());
        connectionStatus.setExtStorageUnavailable(!available);
        return available;
    }


    /**
     * Read a column of integers from disk in to an array of integers.
     * <p>
     * Only integers are read from the file. All other tokens are skipped.
     *
     * @param sourceFile From this file the integers will be read.
     * @param target     The elements in this integer array will be set by the read operation.
     * @param maxItems   Maximum number of elements to read.
     * @throws IOException if the file cannot be opened, read or closed.
     */
    public void readIntegerLines(final String sourceFile, int[] target, int maxItems) throws IOException {
        waitForAccess();
        // sourceFile is relative to the ElleRen folder and is decoded as Cp1252 through
        // openReader().
        try (BufferedReader in = openReader(sourceFile)) {

            int readValue;       //Value to be parsed from the last line read from disk
            int ndx = 0;         //Index of the next element of target to be set
            String line;

            //Read until we encounter the end of the file, or have processed maxItems entries
            try {
                do {
                    line = in.readLine();
                    if (line != null) {
                        //Process the last line read from disk
                        readValue = StringUtils.parseDataNumber(line);
                        // Lines whose parsed value is below 0 are skipped and do not use up a slot
                        // in target.
                        if (readValue > -1) {
                            target[ndx] = readValue;
                            ndx++;
                        }
                    }

                }
                while (line != null && ndx < maxItems);
            } catch (IOException e) {
                // A read error ends the loop; values already stored stay in target and the
                // exception is passed to the caller.
                e.printStackTrace();
                throw e;
            }

        }

    }

    /**
     * Lift the file access lock.
     */
    public void unlockFileAccess() {
        Log.d("FileManager", "XXX About to unlock file access XXX");
        // Wakes every thread blocked in waitForPermissions(); further calls have no effect.
        latch.countDown();
    }


    /**
     * List all the available dashboards in a project.
     *
     * @param projectName The project to look for dashboards in.
     * @return The names of all files in the project's dashboards folder that end in "msdash".
     *         They are in their numbered order: 0.msdash, 1.msdash, ... 10.msdash.
     */
    public List<String> listDashboards(String projectName) {
        List<String> dashboards = new ArrayList<>();
        String dashboardsPath = "Projects/" + projectName + "/dashboards";
        waitForAccess();
        File publicLocation = Environment.getExternalStoragePublicDirectory("");
        File dashFolder = new File(publicLocation, String.format("%s/%s", "ElleRen", dashboardsPath));
        String[] fileList = dashFolder.list();
        if (fileList != null) {
            for (String filename : fileList) {
                // The match is on the bare suffix with no dot, so both a.msdash and amsdash are
                // listed.
                if (filename.endsWith("msdash")) {
                    dashboards.add(filename);
                }
            }
        }
        dashboards.sort(Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder()));

        return dashboards;
    }

    /**
     * Get the _ElleRen/ini_ folder as a file object.
     *
     * @return the directory; will be created if it didn't already exist.
     */
    public File getIniDirectory() {
        // Created on first use if missing.
        return getLocalDirectory("ini");
    }

    /**
     * List of all INI files in <external storage>/ElleRen/ini.
     * <p>
     * Note: This method does not scan sub folders.
     *
     * @return A list of INI file names.
     */
    public List<String> listIniFiles() {
        waitForAccess();

        List<String> iniFileNames = new ArrayList<>();
        waitForAccess();
        File localIniDirectory = this.getIniDirectory();
        // Accepts names with no dot, or whose text after the last dot is exactly "ini"; "x.INI"
        // and "x.ini.bak" are left out.
        File[] iniFiles = localIniDirectory.listFiles((dir, fname) -> {
            /*Accept file names without an extension and file names with the extension "ini". */
            return !fname.contains(".") || fname.substring(fname.lastIndexOf('.') + 1).equals("ini");
        });
        if (iniFiles != null) {
            for (File f : Arrays.asList(iniFiles)) {
                iniFileNames.add(f.getName());
            }
        }
        return iniFileNames;
    }

    /**
     * Create a file object that points to a file in a project.
     *
     * @param project Name of the project.
     * @param name    Name of the file.
     * @return the project file object.
     */
    public File getProjectFile(String project, String name) {
        waitForAccess();
        String path = String.format("%s/%s/%s/%s", "ElleRen", "Projects", project, name);
        File publicLocation = Environment.getExternalStoragePublicDirectory("");
        return new File(publicLocation, path);
    }

    /**
     * Open an input stream from the SD card
     *
     * @param absolutePath Full path to the file
     */
    public InputStream openSdCardFile(String absolutePath) throws FileNotFoundException {
        // absolutePath is used as given, not resolved against the external storage root.
        InputStream retStream;
        waitForAccess();
        File sdCardFile = new File(absolutePath);
        DebugLog.debug("FileManager", "Opening " + absolutePath + " from SD Card");
        // The exception carries no message; the debug line logs exists, canRead and isFile in that
        // order.
        if (!sdCardFile.exists() || !sdCardFile.canRead() || !sdCardFile.isFile()) {
            DebugLog.debug("FileManager", String.format("Failed to open because %b %b %b", sdCardFile.exists(), sdCardFile.canRead(), sdCardFile.isFile()));
            throw new FileNotFoundException();
        } else {
            retStream = new SizedFileInputStream(sdCardFile);
        }
        return retStream;
    }

    /**
     * Open a file in the "ElleRen" directory at the root of the "External Storage".
     *
     * @param projectFileName Path of the file, relative to the ElleRen folder
     * @throws FileNotFoundException if the file cannot be found.
     */
    public SizedFileInputStream openProjectFile(String projectFileName) throws FileNotFoundException {
        waitForAccess();
        // The ElleRen prefix is added here, so projectFileName must not include it.
        return openExternalFile(String.format("%s/%s", "ElleRen", projectFileName));
    }

    /**
     * Open a file relative to the root of the "External Storage".
     *
     * @param fileName Name of the file to open
     * @return an <code>InputStream</code> for reading the file.
     * @throws FileNotFoundException if the file cannot be found.
     */
    public SizedFileInputStream openExternalFile(String fileName) throws FileNotFoundException {
        waitForAccess();
        File publicLocation = Environment.getExternalStoragePublicDirectory("");
        // The three checks are repeated here so a directory or unreadable file gives
        // FileNotFoundException before any stream is opened.
        File dashboardFile = new File(publicLocation, fileName);
        DebugLog.debug("FileManager", "Opening " + fileName + " from SD Card");
        if (!dashboardFile.exists() || !dashboardFile.canRead() || !dashboardFile.isFile()) {
            DebugLog.debug("FileManager", String.format("Failed to open because %b %b %b", dashboardFile.exists(), dashboardFile.canRead(), dashboardFile.isFile()));
            throw new FileNotFoundException();
        }
        return new SizedFileInputStream(dashboardFile);
    }

    /**
     * Obtain the File object for a directory relative to the ElleRen folder.<br>
     * For example, `getLocalDirectory('ini')` would create a file object for the external storage
     * folder `ElleRen/ini`
     *
     * @param dirName The name of the subdirectory to create.
     * @return the directory for the specified name; will be created if it didn't already exist.
     */
    @SuppressWarnings("WeakerAccess")
    public File getLocalDirectory(String dirName) {
        Log.d("FileManager", String.format("getLocalDirectory(%s)", dirName));
        waitForAccess();
        String pathName = String.format("%s/%s", "ElleRen", dirName);
        File publicLocation = Environment.getExternalStoragePublicDirectory("");
        File dir = new File(publicLocation, pathName);
        if (!dir.exists()) {
            // A failed mkdirs() is only logged; the returned directory may not exist.
            if (!dir.mkdirs()) {
                Log.e("FileManager", "Failed to create directory " + pathName);
            }
        }
        return dir;
    }


    /**
     * Get an OutputStream for the dashboard data associated with a particular dashboard layout.
     *
     * @param project       The name of the current project.
     * @param dashboardName The name of the dashboard to be written.
     * @return OutputStream set up for writing the dashboard definition.
     * @throws FileNotFoundException if the file exists but is a directory rather
     *                               than a regular file, does not exist but cannot be created, or cannot be
     *                               opened for any other reason
     */
    public OutputStream getDashboardOutputStream(String project, String dashboardName) throws FileNotFoundException {
        waitForAccess();
        return openOutputStream(project, "dashboards", dashboardName);
    }


    /**
     * Create an output stream for writing text data to a file in a project.
     *
     * @param projectName  Name of the project the file belongs to
     * @param relativePath Path of the file, relative to the project folder; does not need "ElleRen" or "Projects" in the path.
     * @return OutputStream that is open for writing the specified file, must be closed by the caller.
     * @throws FileNotFoundException if the file exists but is a directory rather
     *                               than a regular file, does not exist but cannot be created, or cannot be
     *                               opened for any other reason
     */
    public OutputStream openProjectOutputStream(String projectName, String relativePath) throws FileNotFoundException {
        waitForAccess();
        // Yields ElleRen/Projects/<project>/<relativePath> below the external storage root.
        relativePath = "Projects/" + projectName + "/" + relativePath;
        Log.d("FileManager", "Get OutputStream for " + relativePath);
        waitForAccess();

        // The ElleRen folder in the external storage
        File publicLocation = Environment.getExternalStoragePublicDirectory("");
        File ellerenRoot = new File(publicLocation, String.format("%s", "ElleRen"));
        // outputFile always has a parent below ellerenRoot, so getParentFile() is not null here.
        File outputFile = new File(ellerenRoot, relativePath);
        // Create any missing folders below the project
        outputFile.getParentFile().mkdirs();
        // An existing file is truncated, not appended to.
        return new FileOutputStream(outputFile);
    }

    /**
     * Open a BufferedReader on the file for reading text data.
     *
     * @param projectFileName Path of the file to be opened, relative to the ElleRen folder
     * @return BufferedReader object for reading textual data from the file
     * @throws FileNotFoundException        if the file does not exist. Unfortunately this is a checked exception
     * @throws UnsupportedEncodingException if the code page is not supported
     */
    public BufferedReader openReader(String projectFileName) throws FileNotFoundException, UnsupportedEncodingException {
        try {
            waitForAccess();
            Log.d("FileManager", "Get Buffered Reader for " + projectFileName);
            InputStream isAsset = openProjectFile(projectFileName);
            // Text files are decoded as Cp1252, the same code page createReader() uses.
            return new BufferedReader(new InputStreamReader(isAsset, "Cp1252"));
        } catch (FileNotFoundException ex) {
            // Just pass it up
            throw ex;
        }

    }

    /**
     * Create a BufferedReader on the InputStream for reading text data.
     *
     * @param inputStream An already-opened InputStream ready for reading.
     * @return BufferedReader that can be used to read character data
     */
    public BufferedReader createReader(InputStream inputStream) {
        // The name stands as given; the encoding used is Cp1252.
        final String ISO_8859_1_CODEPAGE = "Cp1252";
        waitForAccess();
        BufferedReader rdr = null;
        try {
            rdr = new BufferedReader(new InputStreamReader(inputStream, ISO_8859_1_CODEPAGE));
        } catch (UnsupportedEncodingException ignore) {
        }
        // Null when the code page is not supported; callers must check.
        return rdr;
    }

    /**
     * Copies the bundled ini files, sample logs and TS_Inc files into the ElleRen folder (if they don't already exist).
     */
    public void copyDefaultAssets() {
        waitForAccess();
        waitForAccess();
        // Copies only when storage is writable; a read-only mount copies nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                {

                    String assetDirName = "ini";
                    AssetManager assetManager = ElleRenApplication.getAppContext().getAssets();

                    copyAssetDirectory(assetDirName, getIniDirectory(), assetManager);
                    copyAssetDirectory("sample_logs", getLocalDirectory("logs"), assetManager);
                    // A failure in one folder skips the folders after it, and the exception is
                    // dropped.
                    copyAssetDirectory("TS_Inc", getLocalDirectory("TS_Inc"), assetManager);


                }
            } catch (FileCreateException ignore) {
            }
        }
    }


    /**
     * Copy the assets in the specified asset directory to a particular host directory.
     * Existing files are kept, except MQTT.ini, which is always copied.
     *
     * @param assetDirName Asset directory to copy from.
     * @param targetDir    Host directory to copy to.
     * @param assetManager Instance of the AssetManager to get assets from
     * @throws FileCreateException if an attempt to create an output file failed for any reason.
     */
    public void copyAssetDirectory(String assetDirName, File targetDir, AssetManager assetManager) throws FileCreateException {
        String strCpyTo;
        String[] assetList;
        Log.d("FileManager", "Copying assets: " + assetDirName);
        waitForAccess();
        try {
            assetList = assetManager.list(assetDirName);
            for (String cpFileName : assetList) {
                File targetFile = new File(targetDir, cpFileName);
                // MQTT.ini is overwritten on every run; every other file already present is kept.
                if (!targetFile.exists() || cpFileName.equals("MQTT.ini")) {
                    Log.d("FileManager", String.format("Copying file %s to %s", cpFileName, targetDir));

                    // Push the file to SD Card
                    InputStream inputStream = null;
                    try {
                        strCpyTo = assetDirName + "/" + cpFileName;
                        inputStream = assetManager.open(strCpyTo);

                        OutputStream os = new FileOutputStream(targetFile);
                        try {
                            copyStream(inputStream, os);
                            os.flush();
                        } finally {
                            os.close();
                        }

                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }

                }
            }
        } catch (IOException e) {
            // Any I/O error stops the copy; files copied before it stay in place.
            throw new FileCreateException("Error copying asset file to project", e);

        }

    }

    /**
     * Copies all files of an APK asset folder into a project.
     *
     * @param assetDir    Name of the APK asset folder to pull the files from
     * @param projectName Name of the project
     * @param subDir      Sub directory under the project directory to copy to
     * @throws FileCreateException if an attempt to create an output file failed for any reason.
     */
    public void copyAssets(String assetDir, String projectName, String subDir) throws FileCreateException {

        Log.d("FileManager", String.format("copyAssets(%s,%s,%s)", assetDir, projectName, subDir));
        waitForAccess();
        // Open "input" on the Assets directory in the APK resources
        AssetManager assetManager = ElleRenApplication.getAppContext().getAssets();
        String[] assetList;
        try {

            // Every asset is written, replacing files of the same name in the project.
            assetList = assetManager.list(assetDir);
            for (String cpFileName : assetList) {
                String strCpyTo;
                InputStream inputStream = null;
                try {
                    // Push the file to SD Card
                    strCpyTo = assetDir + "/" + cpFileName;
                    inputStream = assetManager.open(strCpyTo);

                    OutputStream os = openOutputStream(projectName, subDir, cpFileName);
                    try {
                        copyStream(inputStream, os);
                        os.flush();
                    } finally {
                        os.close();
                    }

                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }

            }
        } catch (
                IOException e) {
            throw new FileCreateException("Error copying asset file to project", e);
        }
        DebugLog.debug("Successfully copied assets " + assetDir + " to " + projectName + "/" + subDir);
    }

    /**
     * Copy the specified file from the SD card to a project.
     *
     * @param srcFileName  Name of the file to copy.
     * @param dstFileName  Copy the file as this name.
     * @param projectName  Name of the project to copy the file into.
     * @throws FileCreateException if the file could not be copied.
     */
    public void copyFileToProject(String srcFileName, String dstFileName, String projectName) throws FileCreateException {

        Log.d("FileManager", String.format("Copying %s to project %s as %s", srcFileName, projectName, dstFileName));
        waitForAccess();
        // Pull the file from SD Card
        SizedFileInputStream iniInStream = null;

        try {

            // srcFileName is relative to the external storage root, not to the ElleRen folder.
            iniInStream = openExternalFile(srcFileName);

            // Create the OutputStream

            OutputStream os = openProjectOutputStream(projectName, dstFileName);
            try {
                copyStream(iniInStream, os);
                os.close();
                iniInStream.close();
                Log.d("FileManager", "Copy complete");
            } finally {
                os.close();
            }

        } catch (IOException e) {
            throw new FileCreateException("Error creating a project directory and/or copying the firmware definition file into it", e);
        } finally {
            try {
                if (iniInStream != null) {
                    iniInStream.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Copy an INI file from the ElleRen folder into a project as firmware.ini.<br>
     *
     * @param sourceFileName  The .ini file, relative to the ElleRen folder, to promote to a project.
     * @param promotedProject The project the .ini file will be promoted to.
     * @throws FileCreateException if the file could not be copied.
     */
    public void promoteIniFile(String sourceFileName, String promotedProject) throws FileCreateException {
        final String promotionFile = "firmware.ini";
        Log.d("FileManager", String.format("Promoting %s to project %s", sourceFileName, promotedProject));
        waitForAccess();
        // The check is against the whole relative path, so only a source named exactly
        // firmware.ini is skipped; "ini/firmware.ini" is still copied.
        if (promotionFile.equals(sourceFileName)) return;
        try {
            // Pull the file from SD Card
            InputStream iniInStream = null;
            try {
                // sourceFileName is relative to the ElleRen folder.
                iniInStream = openProjectFile(sourceFileName);
                // Create the OutputStream
                OutputStream os = openProjectOutputStream(promotedProject, promotionFile);
                try {
                    copyStream(iniInStream, os);
                    Log.d("FileManager", "Promotion complete");
                } finally {
                    os.close();
                }
            } finally {
                if (iniInStream != null) {
                    iniInStream.close();
                }
            }
        } catch (IOException e) {
            throw new FileCreateException(String.format("Error promoting INI file %s to %s", sourceFileName, promotionFile), e);
        }
    }

    /**
     * Deletes the named file from the project folder.
     */
    public void deleteFile(String projectName, String fileName) {
        Log.d("FileManager", String.format("deleteFile(%s,%s)", projectName, fileName));
        waitForAccess();
        getProjectFile(projectName, fileName).delete();
    }

    /**
     * Delete one or more dashboards. The physical file for the dashboard is deleted.
     *
     * @param projectName    The name of the project that the file is in.
     * @param dashboardNames List of the file names to delete.
     */
    public void deleteDashboards(String projectName, List<String> dashboardNames) {
        String dirPath = "Projects/" + projectName + "/dashboards";
        waitForAccess();
        // The ElleRen/Projects/{Project}/dashboards directory
        File publicLocation = Environment.getExternalStoragePublicDirectory("");
        File dashDir = new File(publicLocation, String.format("%s/%s", "ElleRen", dirPath));

        for (String dashboard : dashboardNames) {
            File dashFile = new File(dashDir, dashboard);
            // Names that are missing, are not regular files or cannot be written are skipped
            // without notice; the result of delete() is not checked.
            if (dashFile.exists() && dashFile.isFile() && dashFile.canWrite()) {
                dashFile.delete();
            }
        }
    }


    /**
     * Waits for permissions granted by the user.
     */
    public void waitForPermissions() throws InterruptedException {
        // Once unlocked, this returns at once without checking permissions again.
        if (latch.getCount() > 0) {
            // Without an application context the permissions are not checked
            boolean permissionsGranted = true;
            // Without an application context, such as very early at startup, no check is made and
            // access is granted.
            Context appContext = ElleRenApplication.getAppContext();
            String[] permissionsNeeded = Permissions.PERMISSIONS;
            if (appContext != null) {
                for (String permission : permissionsNeeded) {
                    if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(appContext, permission)) {
                        permissionsGranted = false;
                        break;
                    }
                }
            }
            if (permissionsGranted) {
                INSTANCE.unlockFileAccess();
            }
            // The latch starts at 1 and unlockFileAccess() already counted it down, so this
            // countDown() has no effect.
            if (permissionsGranted) {
                latch.countDown();
            } else {
                Log.d("FileManager", "Permissions not yet granted, this thread will block " + Thread.currentThread().getName());
                // This will wait for permissions to be granted (countdown() is called)
                latch.await();
            }
        }
    }

    /**
     * Copies data from the input stream to the output stream.
     *
     * @param in  the stream the data will be read from
     * @param out the stream the data will be written to
     * @throws IOException if an error occurs while reading from or writing to a stream
     */
    public void copyStream(InputStream in, OutputStream out) throws IOException {
        waitForAccess();
        // A null input writes nothing and returns without error; out is not checked.
        if (null == in) {
            Log.e("FileManager", "Could not copy file, in or out is null");
            return;
        }

        // Copies in 1024-byte chunks; neither stream is flushed or closed here, which callers must
        // do.
        byte[] buffer = new byte[1024];
        int bytesRead;

        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
    }


}
