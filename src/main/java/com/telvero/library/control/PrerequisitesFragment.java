/*
 * Keeps the user on a progress screen until the street-section map data is present, current and
 * loaded, then switches to the main menu. verifyRequisites drives a loop: in StreetSections mode
 * checkMapData decides whether to download the archive, load the cache or finish, and each
 * download or load runs on its own thread and posts verifyRequisites back to the UI thread when
 * done. A download writes mapdata.zip to the app files directory, then processFile checks that its
 * entries stay inside that directory, unzips it and deletes it. syncLoops bounds the loop, and
 * several fields are written on worker threads and read on the UI thread.
 */
package com.telvero.library.control;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.db.DAOMapDataVersion;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.ZipUtils;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PrerequisitesFragment extends Fragment {

    private final String TAG = "PrerequisitesFragment";

    /**
     * Upper bound for syncLoops; verifyRequisites shows the error once the count goes past it.
     */
    private static final int MAX_SYNC_LOOP = 10;
    private static final String MAP_DATA_FILENAME = "mapdata.zip";

    private AQuery aq;
    private Enums.eParkingMapMode mParkingMapMode;

    // Download variables
    private long apkDownloadId;
    private DownloadManager downloadManager;
    private BroadcastReceiver receiverDownloadComplete;
    /**
     * Name of the archive last handled by processFile. While it is empty a download may start;
     * once it is set, any further download request shows the error instead, so one fragment
     * instance processes at most one archive.
     */
    private String downloadedFilePath = "";

    /**
     * Written on the load thread and read on the UI thread by checkMapData; true ends the map-data
     * check.
     */
    private boolean mDataMapLoaded = false;
    /**
     * Counts checkMapData calls since onActivityCreated; downloadFile also forces it past the
     * limit on failure.
     */
    private int syncLoops = 0;

    public static PrerequisitesFragment getFragment() {
        return new PrerequisitesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(com.telvero.library.R.layout.fr_prerequisites, null);
        ((HomeActivity) getActivity()).setBottomBarVisibility(View.GONE);
        FontManager.overrideFonts(v);

        // Logic
        aq = new AQuery(v);
        aq.id(R.id.iv_prerequisites_error).invisible();
        // The cast requires the progress image's drawable to be an AnimationDrawable; it animates
        // until showPrerequisitesError hides it.
        AnimationDrawable frameAnimation = (AnimationDrawable) aq.id(R.id.progress_prerequisites).getImageView().getDrawable();
        frameAnimation.start();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read once per activity creation; it decides whether any map data check runs at all.
        this.mParkingMapMode = AppConfigurationManager.getInstance().getConfiguration().parkingMapMode;
        // Reset so each newly created activity gets the full number of attempts.
        syncLoops = 0;
        this.verifyRequisites();
    }

    private void verifyRequisites() {
        // The background download and load post this back, and the activity may have gone since
        // (the device turned, say); without one there is nothing to check or switch from.
        if (getActivity() == null) {
            return;
        }
        Log.d(TAG, "Verifying requisites...");

        // syncLoops is tested before checkMapData increments it, so checkMapData runs with counts
        // 1 to 11 and the twelfth pass shows the error.
        if (syncLoops > MAX_SYNC_LOOP) {
            Log.d(TAG, "Error. Max loops searched.");
            this.showPrerequisitesError();
        } else if (!checkRequisites()) {
            Log.d(TAG, "Requisites are ok, continue.");
            ((FragmentsSwitcher) getActivity()).gotoMainMenu();
        }
    }

    /**
     * Swaps the spinner for the error icon and shows error_server; this class offers no retry from
     * here.
     */
    private void showPrerequisitesError() {
        showMessage(R.string.error_server);
        aq.id(R.id.progress_prerequisites).gone();
        aq.id(R.id.iv_prerequisites_error).visible();
    }

    private void showMessage(int id) {
        aq.id(R.id.text_prerequisite).text(id);
    }

    /**
     * Returns true while work is still pending. Modes other than StreetSections need no data, so
     * they return false and go straight to the main menu.
     */
    private boolean checkRequisites() {
        boolean checksInProgress;

        checksInProgress = false;

        if (this.mParkingMapMode == Enums.eParkingMapMode.StreetSections) {
            checksInProgress = checkMapData();
        }

        return checksInProgress;
    }

    /**
     * Returns true when it has started a download or load, false only when an up-to-date file
     * exists and is already loaded. Example: local version 3 with a package version of 4
     * downloads; 4 and 4 loads once, then returns false on the next pass.
     */
    private boolean checkMapData() {
        boolean check = true;

        syncLoops++;
        OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getActivity());

        DAOMapDataVersion mDAOMapDataVersion = dbHelper.getMapDataVersionDAO(getActivity().getFilesDir());
        // If update exists, it must be downloaded and loaded without asking the user
        if (mDAOMapDataVersion.fileExists()) {
            // If the version is still older after one download, the next pass reaches
            // downloadNewMapDataFile with downloadedFilePath already set and shows the error.
            if (mDAOMapDataVersion.getMapDataVersion() < UserModel.single().getUserInfo().streetSectionsPackageVersion) {
                // A newer map data version is available. Download this mapdata
                downloadNewMapDataFile();
            } else {
                // Common work, mapdata file exists and there is no newer version.
                // Load data files, if not loaded.
                if (!mDataMapLoaded) {
                    // Loading runs off the UI thread; when it ends verifyRequisites is posted
                    // back, and a failed load leaves mDataMapLoaded false, so the next pass loads
                    // again within the syncLoops bound.
                    new Thread(new Runnable() {
                        public void run() {
                            loadMapDataFiles();
                            // The fragment may be detached by the time loading ends; then the
                            // result is dropped.
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    verifyRequisites();
                                }
                            });
                        }
                    }).start();
                } else {
                    check = false;
                }
            }
        } else {
            // Mapdata file does not exist
            downloadNewMapDataFile();
        }

        return check;
    }

    private void downloadNewMapDataFile() {
        // The session id is appended straight to the package URL, with no separator added here.
        String mapDataURL = UserModel.single().getUserInfo().streetSectionsPackageURL + SessionManager.session().sessionId;
        if (this.downloadedFilePath.equals("")) {
            downloadAndInstallFile(mapDataURL, MAP_DATA_FILENAME);
        } else {
            showPrerequisitesError();
        }
    }

    /**
     * Runs on the worker thread started by checkMapData.
     */
    private void loadMapDataFiles() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The status text is a view, so it is changed on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                aq.id(R.id.text_prerequisite).text(R.string.prerequisite_loading_data);
            }
        });

        // A false result also drives the retry described in checkMapData.
        mDataMapLoaded = UserParkFragment.loadMapCache();
        if (!mDataMapLoaded) {
            UserParkFragment.clearMapCache();
        }
    }

    /**
     * The status text is set on the calling UI thread before the network thread starts, because
     * Android forbids network I/O on the main thread.
     */
    private void downloadAndInstallFile(final String url, final String outputFile) {
        aq.id(R.id.text_prerequisite).text(R.string.prerequisite_downloading_data);
        new Thread(new Runnable() {
            public void run() {
                downloadFile(url, outputFile);
            }
        }).start();
    }

    /**
     * Runs on its own worker thread. MODE_PRIVATE replaces any earlier file of the same name, and
     * any exception here, including from processFile, ends in the catch below.
     */
    private void downloadFile(String url, String outputFile) {
        Activity activityContext = getActivity();
        try {
            URL u = new URL(url);
            // Both streams are closed however the copy ends.
            try (InputStream is = u.openStream();
                 FileOutputStream fos = activityContext.openFileOutput(outputFile, Context.MODE_PRIVATE)) {
                DataInputStream dis = new DataInputStream(is);
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = dis.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
            }
            // Called only after the try block has closed both streams, so the archive is complete
            // on disk before it is read.
            processFile(outputFile);
        } catch (Exception e) {
            // Pushing syncLoops past the limit makes the verifyRequisites posted below show the
            // error instead of trying again.
            syncLoops = MAX_SYNC_LOOP + 1;
            Log.e(TAG, e.getMessage());
            if (activityContext != null) {
                activityContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        verifyRequisites();
                    }
                });
            }
        }
    }

    /**
     * Returns true only if every entry, resolved against baseDir and canonicalised, stays inside
     * baseDir. An archive with no entries passes, and any I/O error counts as a failure.
     */
    private static boolean entriesStayInside(File archive, File baseDir) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(archive);
            String basePath = baseDir.getCanonicalPath();
            // Adding the separator makes "/a/files2/x" fail the prefix test against "/a/files"; an
            // entry "../x.xml" resolves to "/a/x.xml" and fails too.
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String entryPath = new File(baseDir, entries.nextElement().getName()).getCanonicalPath();
                // An entry that resolves to baseDir itself, such as a "./" entry, is accepted.
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException _e) {
                }
            }
        }
    }

    /**
     * Runs on the download thread. The parameter is only a file name inside the files directory,
     * and it shadows the field it is copied into.
     */
    private void processFile(final String downloadedFilePath) {
        final Activity activityContext = getActivity();
        if (activityContext == null) {
            return;
        }
        File appFilesDirectoryFile = activityContext.getFilesDir();
        File[] files = appFilesDirectoryFile.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only a file named exactly like the download is handled; with no match, nothing
                // is unzipped and no check is posted.
                if (file.getName().equals(downloadedFilePath)) {
                    // Recording the name here is what makes a later download request show the
                    // error.
                    this.downloadedFilePath = downloadedFilePath;

                    // Unzip into the app files directory
                    if (entriesStayInside(file, appFilesDirectoryFile)) {
                        ZipUtils.unzip(file.getAbsolutePath(), appFilesDirectoryFile.getPath());
                    } else {
                        Log.e(TAG, "Map data archive contains entries outside the files directory");
                    }

                    try {
                        // The archive is removed whether or not it was unzipped.
                        file.delete();
                    } catch (Exception _e) {
                    }

                    if (activityContext != null) {
                        // Posts the next check back to the UI thread, where the version is
                        // compared again.
                        activityContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                verifyRequisites();
                            }
                        });
                    }
                }
            }
        }
    }
}
