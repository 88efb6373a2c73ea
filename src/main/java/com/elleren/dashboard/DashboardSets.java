/*
 * Loads, caches and saves dashboard sets, turning JSON dashboard models into DashboardController
 * pages and back. loadDashboardSet reads the current project's saved dashboards, or falls back to
 * bundled assets and saves those at once; loadTableDashboardSet does the same for a per-table
 * portrait and landscape pair. A single static slot lets one caller hand a controller to a later
 * loadDashboardSet call through the token from cacheDashboardSet. Every read and write here goes
 * through buildGson, so component subtypes survive the round trip.
 */
package com.elleren.dashboard;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.elleren.CrashLogger;
import com.elleren.ElleRenApplication;
import com.elleren.dashboard.editor.DashboardController;
import com.elleren.dashboard.editor.DashboardPage;
import com.elleren.dashboard.persistence.ButtonComponentModel;
import com.elleren.dashboard.persistence.ComponentModelBase;
import com.elleren.dashboard.persistence.DashboardModel;
import com.elleren.dashboard.persistence.GaugeComponentModel;
import com.elleren.dashboard.persistence.HistogramComponentModel;
import com.elleren.dashboard.persistence.IndicatorComponentModel;
import com.elleren.file_io.FileManager;
import com.elleren.log.DebugLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class DashboardSets
{
    /**
     * The one set handed over by cacheDashboardSet; loadDashboardSet nulls it on every call, so a
     * token yields its set at most once and a later call with the same token reloads from files.
     */
    private static DashboardController cachedSet;
    private static String cacheToken;

    @SneakyThrows
    static DashboardController loadDashboardSet(String cacheToken, Context context)
    {
        DashboardController dashboardSet = null;

        if (cacheToken != null && cacheToken.equals(DashboardSets.cacheToken))
        {
            dashboardSet = cachedSet;
        }

        //Ensure project is valid first
        ElleRenApplication.getCurrentProject().awaitValidity();

        if (dashboardSet == null)
        {
            DebugLog.debug("Loading dashboard set");

            ArrayList<DashboardModel> dashboards = new ArrayList();
            Gson gson = buildGson();
            // Every listed dashboard is parsed before any page is added; the first read or parse
            // failure is logged with the file name and aborts the whole load as a
            // DashboardException, so no partial set is returned.
            for (String dashboardName : FileManager.INSTANCE.listDashboards(ElleRenApplication.getCurrentProject().getName())) {
                DebugLog.debug("Loading dashboard file: " + dashboardName);

                try (Reader reader = ElleRenApplication.getCurrentProject().getDashboardReader(dashboardName)) {
                    DashboardModel dashboard = gson.fromJson(reader, DashboardModel.class);
                    dashboards.add(dashboard);
                } catch (IOException e) {
                    DebugLog.error("IOException loading dashboard: " + dashboardName);
                    throw new DashboardException(e);
                } catch (JsonSyntaxException e) {
                    DebugLog.error("JsonSyntaxException loading dashboard: " + dashboardName);
                    throw new DashboardException(e);
                } catch (JsonIOException e) {
                    DebugLog.error("JsonIOException loading dashboard: " + dashboardName);
                    throw new DashboardException(e);
                }
            }

            if (dashboards.size() > 0)
            {
                dashboardSet = new DashboardController();

                for (DashboardModel dashboard : dashboards)
                {
                    // A null model from the parser is skipped rather than added as a page.
                    if (dashboard != null)
                    {
                        dashboardSet.addPage(dashboard);
                    }
                }
            }

            // Reached only when the project lists no dashboard files; the bundled phone dashboards
            // become the set and are saved straight away, so the next load finds them on disk.
            if (dashboardSet == null)
            {
                try
                {
                    dashboardSet = loadBundledDashboards("bundled_dashboards_phone", context);
                }
                catch (IOException e)
                {
                }

                //Write out the bundled set immediately
                persistDashboardSet(ElleRenApplication.getCurrentProject().getName(), dashboardSet);
            }
        }

        //Clear the cache - we always want a fresh set.
        cachedSet = null;

        return dashboardSet;
    }

    /**
     * The RuntimeTypeAdapterFactory writes a "$type" field holding each registered subclass's
     * simple class name and reads it back to pick the class. A component of an unregistered
     * subclass can't be written or read, so a new component type has to be registered here. Pretty
     * printing makes saved files indented.
     */
    static Gson buildGson() {
        RuntimeTypeAdapterFactory<ComponentModelBase> typeAdapter = RuntimeTypeAdapterFactory.of(ComponentModelBase.class, "$type");
        typeAdapter.registerSubtype(GaugeComponentModel.class);
        typeAdapter.registerSubtype(IndicatorComponentModel.class);
        typeAdapter.registerSubtype(HistogramComponentModel.class);
        typeAdapter.registerSubtype(ButtonComponentModel.class);
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapterFactory(typeAdapter);
        builder.setPrettyPrinting();
        return builder.create();
    }

    //Loads the portrait and landscape table dashboards, falling back to the bundled ones if none are saved.
    static DashboardController loadTableDashboardSet(String tableName) throws IOException {
        DashboardController dashboardSet = new DashboardController();
        Context context = ElleRenApplication.getAppContext();
        Gson gson = buildGson();
        // Portrait is read before landscape. If either file is missing, the FileNotFoundException
        // discards anything already read and the bundled table_dashboard assets are used instead;
        // other IOExceptions propagate to the caller.
        try {
            try (Reader portraitReader = ElleRenApplication.getCurrentProject().getTableDashboardReader(tableName + "_portrait.msdash")) {
                dashboardSet.addPage(gson.fromJson(portraitReader, DashboardModel.class));
            }
            try (Reader landscapeReader = ElleRenApplication.getCurrentProject().getTableDashboardReader(tableName + "_landscape.msdash")) {
                dashboardSet.addPage(gson.fromJson(landscapeReader, DashboardModel.class));
            }
        } catch (FileNotFoundException e) {
            try {
                dashboardSet = loadBundledDashboards("table_dashboard", context);
            } catch (IOException e1) {
                // A missing or unreadable bundled asset becomes an unchecked failure, as there is
                // nothing further to fall back on.
                throw new RuntimeException("Assets don't contain default table dashboards");
            }
        }
        dashboardSet.setDashboardName(tableName);
        return dashboardSet;
    }

    /**
     * Every file in the asset folder is parsed as one page, in the order AssetManager.list returns
     * them. A null listing gives an empty controller; an IOException on any file abandons the
     * pages read so far.
     */
    static DashboardController loadBundledDashboards(String path, Context context) throws IOException {
        Gson gson = buildGson();
        DashboardController dashboardSet = new DashboardController();
        final AssetManager assetManager = context.getAssets();

        String[] files = assetManager.list(path);
        if (files != null) {
            for (String file : files) {
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(assetManager.open(path + "/" + file)))) {
                    DashboardModel dashboard = gson.fromJson(bufferedReader, DashboardModel.class);
                    dashboardSet.addPage(dashboard);
                }
            }
        }
        return dashboardSet;
    }

    //Cache a dashboard set and return the token to retrieve it with.
    public static String cacheDashboardSet(DashboardController dashboardSet)
    {
        // Only one set is held at a time, so a new call replaces the previous set and its token.
        // The token is the hex form of a random double's bits; for example 0.5 has bits
        // 0x3FE0000000000000 and gives "3fe0000000000000".
        cacheToken = java.lang.Long.toHexString(java.lang.Double.doubleToLongBits(java.lang.Math.random()));
        cachedSet = dashboardSet;

        return cacheToken;
    }

    public static void persistDashboardSet(String projectName, DashboardController set)
    {
        DebugLog.debug("Persisting dashboard set");

        ArrayList<DashboardModel> dashboardModels = new ArrayList<>();
        Gson gson = buildGson();
        for (DashboardPage page : set.getPortraitPages()) {
            dashboardModels.add(page.toModel());
        }

        for (DashboardPage page : set.getLandscapePages()) {
            dashboardModels.add(page.toModel());
        }

        //Build a list of all dashboard filenames - we will remove each one we find and then delete the remaining ones that we didn't encounter.
        List<String> dashboardsToDelete = FileManager.INSTANCE.listDashboards(ElleRenApplication.getCurrentProject().getName());
        int fileNumber = 0;
        for (DashboardModel model : dashboardModels) {
            String output = gson.toJson(model);
            // Files are named by position, portrait pages first: with two portrait pages and one
            // landscape page the output is 0.msdash, 1.msdash and 2.msdash, and a 3.msdash left
            // from an earlier save stays in the delete list.
            String newFileName = fileNumber++ + ".msdash";
            dashboardsToDelete.remove(newFileName);

            // A failed write is only logged through CrashLogger and the remaining pages are still
            // written.
            try (OutputStream outStream = FileManager.INSTANCE.getDashboardOutputStream(projectName, newFileName);
                 OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outStream)) {
                outputStreamWriter.write(output);
            } catch (IOException e) {
                CrashLogger.logException(e);
            }
        }

        // Deletion runs after all writes, so only files that no new page reused are removed.
        FileManager.INSTANCE.deleteDashboards(ElleRenApplication.getCurrentProject().getName(), dashboardsToDelete);
    }

    public static void persistTableDashboardSet(final String projectName, final DashboardController set) {
        DebugLog.debug("Persisting table dashboard set");

        Gson gson = buildGson();
        // Only the first portrait and first landscape page are saved; an empty page list makes
        // get(0) throw before anything is written.
        final DashboardModel portraitDashboard = set.getPortraitPages().get(0).toModel();
        final DashboardModel landscapeDashboard = set.getLandscapePages().get(0).toModel();

        final String portraitDashboardString = gson.toJson(portraitDashboard);
        final String landscapeDashboardString = gson.toJson(landscapeDashboard);

        //The files are written on the application's executor.
        final String currentProjectName = ElleRenApplication.getCurrentProject().getName();

        // Serialising happens on the calling thread, but the writing is handed to the executor
        // with both the current project's name and projectName, so it may finish after this method
        // returns.
        ElleRenApplication.getExecutor().execute(new DashboardFileWriter(currentProjectName, projectName, portraitDashboardString, landscapeDashboardString));
    }

}
