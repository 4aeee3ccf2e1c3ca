/*
 * Finds files on the device's storage roots and keeps a database index of them in step with the
 * file system. Roots come from getAllStorage, which pairs the first non-empty sibling of primary
 * storage with primary storage itself. Each of the three search methods replaces mThread with a
 * new worker that walks those roots (by recursive listing or by running find) or queries
 * DbProvider, then posts the list and any caught exception to the callback on the main looper.
 * Synchronization walks primary storage and then the SD card directory on a ThreadBlock task,
 * registering each entry through DbProvider, while the add, move and remove methods update single
 * entries. Free-space readings in MB are saved in SharedPreferences so each check can report the
 * change since the previous one.
 */
package com.telmera.smartleftpage.library.provider.file;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;

import com.telmera.smartleftpage.library.provider.DbProvider;
import com.telmera.utils.MyHandler;
import com.telmera.utils.ThreadBlock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FileSearchProvider {

    /**
     * Also used as the name of the SharedPreferences file that holds the free-space readings.
     */
    public static final String TAG = FileSearchProvider.class.getSimpleName();

    /**
     * Created by the first getInstance call and then reused, so the Context passed on that first
     * call is the one kept and later Contexts are ignored.
     */
    private static FileSearchProvider instance;
    private Context mContext;

    /**
     * Worker of the most recent search; each search call replaces it, so isSearching and
     * interruptSearch act only on the latest one.
     */
    private Thread mThread;
    /**
     * Read only when a search thread is started, so a change through setPriority affects only
     * searches started afterwards.
     */
    private int mThreadPriority = Thread.NORM_PRIORITY;
    private DbProvider mDbProvider;

    /**
     * SharedPreferences keys for the last saved free-space reading in MB, one for primary storage
     * and one for the SD card directory, so the two readings never overwrite each other.
     */
    private static final String AVAILABLE_MB_INTERNAL = "AVAILABLE_MB_INTERNAL";
    private static final String AVAILABLE_MB_EXTERNAL = "AVAILABLE_MB_EXTERNAL";
    /**
     * Set when a synchronization is queued and cleared in its onTerminate; calls made in between
     * are dropped.
     */
    private boolean mSynchroniseInProgress = false;
    /**
     * When true, directories are left out of the results of the recursive searchFiles and
     * getAllFiles and the flag is passed on to the database search; searchFilesCmd does not read
     * it.
     */
    private boolean mExludeDirectory = false;


    /**
     * Told when a run started by synchronizeDatabaseInBackground has finished.
     */
    public interface IFileSynchronize {
        public void onFinish();
    }


    private static final String SYNCFILETHREAD = "file_sync_thread";
    /**
     * Handler returned by ThreadBlock.addSingleTask; it is stored here and passed back in on each
     * later synchronization call.
     */
    private MyHandler syncFileHandler;

    public MyHandler getSyncFileHandler() {
        return syncFileHandler;
    }
    /**
     * Creates the single instance lazily on the first call.
     */
    public static FileSearchProvider getInstance(Context pContext) {
        if (instance == null) {
            instance = new FileSearchProvider(pContext);
        }
        return instance;
    }

    public void setExludeDirectory(boolean pExludeDirectory) {
        mExludeDirectory = pExludeDirectory;
    }


    private FileSearchProvider(Context pContext) {
        mContext = pContext;
        mDbProvider = new DbProvider(mContext);
    }

    /**
     * Returns primary storage only when its directory exists, otherwise null; callers use null to
     * skip it.
     */
    public File getExternalStorage() {
        File result = null;
        result = Environment.getExternalStorageDirectory();
        if (result.exists()) {
            return result;
        }
        return null;
    }


    /**
     * Picks the first existing, non-empty entry of the directory that holds primary storage. If
     * that directory cannot be listed, the level above it is listed instead. For example, if
     * primary storage were /storage/emulated/0, the entries of /storage/emulated would be tried,
     * falling back to those of /storage. Returns null when nothing qualifies or an exception
     * occurs.
     */
    public File getExternalSDCardDirectory() {
        File result = null;

        try {
            File externalStorage = Environment.getExternalStorageDirectory();
            if (externalStorage != null) {
                File extraDirectory = externalStorage.getParentFile();
                File[] sdcardsName;
                if (extraDirectory != null) {
                    sdcardsName = extraDirectory.listFiles();
                    if (sdcardsName == null) {
                        sdcardsName = extraDirectory.getParentFile().listFiles();
                    }
                    if (sdcardsName != null) {
                        for (File file : sdcardsName) {
                            if (file.exists()) {
                                String[] fileChild = file.list();
                                if (fileChild != null && fileChild.length > 0) {
                                    return file;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the root list used by searches. It first adds the same non-empty sibling that
     * getExternalSDCardDirectory finds, with the loop stopping at the first one. It then adds
     * primary storage unless an entry with the same name, compared ignoring case, is already
     * present. On an exception the roots gathered so far are returned.
     */
    public ArrayList<File> getAllStorage() {
        ArrayList<File> result = new ArrayList<>();

        try {
            File externalStorage = Environment.getExternalStorageDirectory();
            if (externalStorage != null) {
                File extraDirectory = externalStorage.getParentFile();
                File[] sdcardsName;
                if (extraDirectory != null) {
                    sdcardsName = extraDirectory.listFiles();
                    if (sdcardsName == null) {
                        sdcardsName = extraDirectory.getParentFile().listFiles();
                    }
                    if (sdcardsName != null) {
                        for (File file : sdcardsName) {
                            if (file.exists()) {
                                String[] fileChild = file.list();
                                if (fileChild != null && fileChild.length > 0) {
                                    result.add(file);
                                    break;
                                }
                            }
                        }
                    }
                }
                File external = getExternalStorage();
                if (external != null) {
                    //Check if the directory is already here
                    boolean alreadyFound = false;
                    // Compares names only, not full paths: a found entry named 0 hides a primary
                    // storage that is also named 0.
                    for (File e : result) {
                        if (external.getName().equalsIgnoreCase(e.getName())) {
                            alreadyFound = true;
                        }
                    }
                    if (!alreadyFound) {
                        result.add(external);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Free space in whole MB: block size times available blocks, divided by 1048576 with
     * truncation. For example, 4096-byte blocks with 262144 available give 1073741824 bytes, which
     * is 1024 MB. Returns 0 when primary storage is missing.
     */
    public long getAvailableStorageExternal() {
        long result = 0;
        File external = getExternalStorage();
        if (external != null) {
            StatFs statFs = new StatFs(external.getPath());
            long Block = statFs.getBlockSizeLong();
            long Available = statFs.getAvailableBlocksLong();
            result = (Block * Available) / 1048576;
        }

        return result;
    }

    /**
     * Same MB computation as getAvailableStorageExternal, applied to the directory from
     * getExternalSDCardDirectory; returns 0 when none is found.
     */
    public long getAvailableStorageExternalSDCard() {

        long result = 0;
        File external = getExternalSDCardDirectory();
        if (external != null) {
            StatFs statFs = new StatFs(external.getPath());
            long Block = statFs.getBlockSizeLong();
            long Available = statFs.getAvailableBlocksLong();
            result = (Block * Available) / 1048576;
        }
        return result;
    }

    /**
     * Checks whether the available space (in MB) of the internal storage, or else of the
     * SD card, grew by at least gapAvailable since the last check.
     */
    public boolean availableDiskStorageHasChanged(long gapAvailable) {
        // Each getStorageInfos call also saves the current reading, so the next call measures from
        // now. When primary storage already shows enough growth, the SD card is not read and its
        // saved reading stays as it was.
        Storage external = getStorageInfosExternal();
        if (external != null) {
            if (external.gapAvailable >= gapAvailable) {
                return true;
            }
        }
        external = getStorageInfosExternalSDCard();
        return external != null && external.gapAvailable >= gapAvailable;
    }

    /**
     * Reads primary storage's free MB, compares it with the reading saved by the previous call,
     * then saves the new one with commit, which writes synchronously. The first call finds no
     * saved value and uses 0, so its gap equals the whole free space. For example, a last reading
     * of 500 and a current one of 800 give a gap of 300. Returns null and saves nothing when
     * primary storage is missing.
     */
    public Storage getStorageInfosExternal() {
        Storage r = null;
        File external = getExternalStorage();
        if (external != null) {
            r = new Storage();
            r.filePath = external;

            SharedPreferences prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            r.lastAvailable = prefs.getLong(AVAILABLE_MB_INTERNAL, 0);
            r.currentAvailable = getAvailableStorageExternal();
            r.gapAvailable = r.currentAvailable - r.lastAvailable;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(AVAILABLE_MB_INTERNAL, r.currentAvailable);
            editor.commit();
        }
        return r;
    }

    /**
     * Same snapshot logic as getStorageInfosExternal, but for the SD card directory and under its
     * own key.
     */
    public Storage getStorageInfosExternalSDCard() {
        Storage r = null;
        File external = getExternalSDCardDirectory();
        if (external != null) {
            r = new Storage();
            r.filePath = external;

            SharedPreferences prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            r.lastAvailable = prefs.getLong(AVAILABLE_MB_EXTERNAL, 0);

            r.currentAvailable = getAvailableStorageExternalSDCard();
            r.gapAvailable = r.currentAvailable - r.lastAvailable;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(AVAILABLE_MB_EXTERNAL, r.currentAvailable);
            editor.commit();
        }
        return r;
    }


    /**
     * True from the moment a search thread is created until it terminates, including the brief NEW
     * state before start.
     */
    public boolean isSearching() {
        if (mThread == null) {
            return false;
        } else {
            return (mThread.getState() != Thread.State.TERMINATED);
        }
    }

    public void setPriority(int priority) {
        mThreadPriority = priority;
    }

    /**
     * Searches the index instead of the file system. Rows whose file no longer exists are deleted
     * as they are met, so a search also prunes the database.
     */
    public void searchFilesInDb(final String keyword, final int limit, final ISearchFiles callback) {
        if (mThread != null) {
            mThread.interrupt();
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<File> finalFiles = new ArrayList<>();
                    Exception e = null;
                    try {
                        // Deleted rows are missing from the returned list. An exception midway
                        // keeps the files collected so far and reports the exception alongside
                        // them.
                        for (FileEntry f : mDbProvider.searchFiles(keyword, mExludeDirectory)) {
                            File file = f.toFile();
                            if (file.exists()) {
                                finalFiles.add(file);
                            } else {
                                //FileNotFound in the fileSystem
                                mDbProvider._deleteRowById("files", f.id);
                            }
                        }
                    } catch (Exception e2) {
                        e = e2;
                    }
                    final Exception finalE = e;
                    // Posted to the main looper, so the callback of every search runs on the main
                    // thread.
                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(finalFiles, finalE);
                            }
                        }
                    });
                } catch (final Exception e1) {
                    e1.printStackTrace();
                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(null, e1);
                            }
                        }
                    });
                }
            }
        });
        mThread.setPriority(mThreadPriority);
        mThread.start();
    }

    public void interruptSearch() {
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * Same threading and callback pattern as searchFilesInDb, but it walks every root from
     * getAllStorage with the find command. Without READ_EXTERNAL_STORAGE the callback gets an
     * empty list and no exception. The limit applies per root, so two roots can yield up to twice
     * the limit.
     */
    public void searchFilesCmd(final String keyword, final int limit, final ISearchFiles callback) {
        interruptSearch();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<File> finalFiles = new ArrayList<>();
                    Exception e = null;
                    try {
                        int check = ContextCompat.checkSelfPermission(mContext,
                                Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (check == PackageManager.PERMISSION_GRANTED) {
                            ArrayList<File> rootFiles = getAllStorage();
                            for (File root : rootFiles) {
                                if (root != null && root.exists()) {
                                    ArrayList<File> files = fileSearchInCommandLine(keyword, limit, root);
                                    if (files != null && files.size() > 0) {
                                        finalFiles.addAll(files);
                                    }
                                }
                            }
                        }
                    } catch (Exception e2) {
                        e = e2;
                    }
                    final Exception finalE = e;
                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(finalFiles, finalE);
                            }
                        }
                    });
                } catch (final Exception e1) {
                    e1.printStackTrace();
                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(null, e1);
                            }
                        }
                    });
                }
            }
        });
        mThread.setPriority(mThreadPriority);
        mThread.start();
    }

    /**
     * Runs find under dir with a case-insensitive wildcard pattern built from the trimmed name,
     * and keeps each output line that names an existing path. Error output is merged into the same
     * stream, so its lines are read too but fail the existence check. Directories match as well as
     * files, whatever mExludeDirectory says. Exceptions are logged, and the paths kept so far are
     * returned.
     */
    private ArrayList<File> fileSearchInCommandLine(String name, int limit, File dir) {


        ArrayList<File> result = new ArrayList<>();
        Process process = null;
        BufferedReader inputBuffer = null;
        try {
            // Each argument is passed separately so that the keyword is never interpreted as a command
            ProcessBuilder processBuilder = new ProcessBuilder("find", dir.getAbsolutePath(), "-iname",
                    "*" + name.trim() + "*");
            File rootDir = new File("/");
            processBuilder.directory(rootDir);
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
            InputStream inputStream = process.getInputStream();
            inputBuffer = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = inputBuffer.readLine()) != null) {
                File file = new File(line);
                if (file.exists()) {
                    result.add(file);
                }
                // Checked after every line, even one that was skipped. A limit of 0 or less
                // therefore ends the loop after the first line.
                if (result.size() >= limit) {
                    break;
                }
            }


            if (inputStream != null) {
                inputStream.close();
            }
            inputBuffer.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputBuffer != null) {
                try {
                    inputBuffer.close();
                } catch (IOException ignored) {
                }
            }
            // Destroying the process ends find when reading stopped early at the limit, and
            // waitFor waits for it to exit. If that wait is interrupted, the flag is set again so
            // the caller can still see it.
            if (process != null) {
                process.destroy();
                try {
                    process.waitFor();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        return result;
    }

    /**
     * Searches the roots from getAllStorage by listing directories in Java, without the database
     * or find. interruptSearch stops the previous walk at its next entry, but that thread still
     * posts its partial result to its own callback. A caller may therefore receive results from a
     * superseded search. As with the other searches, the limit applies per root.
     */
    public void searchFiles(final String keyword, final int limit, final ISearchFiles callback) {
        interruptSearch();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<File> finalFiles = new ArrayList<>();
                    Exception e = null;
                    try {
                        ArrayList<File> rootFiles = getAllStorage();
                        for (File root : rootFiles) {
                            if (root != null && root.exists()) {
                                // Null means nothing matched under this root.
                                ArrayList<File> files = searchFiles(keyword, limit, root, null);
                                if (files != null && files.size() > 0) {
                                    finalFiles.addAll(files);
                                }
                            }
                        }
                    } catch (Exception e2) {
                        e = e2;
                    }
                    final Exception finalE = e;
                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(finalFiles, finalE);
                            }
                        }
                    });
                } catch (final Exception e1) {
                    e1.printStackTrace();
                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(null, e1);
                            }
                        }
                    });
                }
            }
        });
        mThread.setPriority(mThreadPriority);
        mThread.start();
    }

    /**
     * Depth-first walk. pResult is shared across the recursion and is created only at the first
     * match, so null means nothing matched. A null pDirectory falls back to primary storage. An
     * unlistable directory is skipped.
     */
    private ArrayList<File> searchFiles(String pKeyword, int pLimit, File pDirectory,
                                        ArrayList<File> pResult) {
        if (pDirectory == null) {
            pDirectory = Environment.getExternalStorageDirectory();
        }
        try {
            ArrayList<File> result = pResult;
            File[] files = pDirectory.listFiles();
            if (files == null) {
                return result;
            }
            for (File file : files) {
                // Returns early when the running thread is flagged as interrupted.
                if (Thread.currentThread().isInterrupted()) {
                    return result;
                }
                // Checked before each entry, so with a positive limit the list never grows past
                // it. A directory that reaches the limit is still recursed into, but the child
                // call returns at its first entry. With a limit of 0, the first match is still
                // added because the check needs a non-null list.
                if (result != null && result.size() >= pLimit) {
                    return result;
                }
                if (file.isDirectory()) {
                    // An empty keyword matches every name, since every string contains the empty
                    // string. Directories are descended into whether or not they match or are
                    // excluded.
                    if (!mExludeDirectory
                            && file.getName().toLowerCase().contains(pKeyword.toLowerCase())) {
                        if (result == null) {
                            result = new ArrayList<File>();
                        }
                        result.add(file);
                    }
                    // The returned list replaces result because the child call may be the one that
                    // creates it.
                    result = searchFiles(pKeyword, pLimit, file, result);
                } else {
                    if (file.getName().toLowerCase().contains(pKeyword.toLowerCase())) {
                        if (result == null) {
                            result = new ArrayList<File>();
                        }
                        result.add(file);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Only unchecked exceptions can reach here, so the rethrow needs no throws clause. It
            // ends the whole walk, and the public searchFiles reports it along with the files from
            // earlier roots.
            throw e;
        }
    }

    /**
     * Builds index entries for both paths and has DbProvider move the old entry to the new one.
     * Nothing happens if either file is null. Failures are logged and rethrown to the caller.
     */
    public void moveSynchronizeFile(File oldFile, File newFile) {
        if (oldFile != null && newFile != null) {
            try {
                FileEntry oldEntry = new FileEntry(oldFile);
                FileEntry newEntry = new FileEntry(newFile);

                mDbProvider._moveFileOrDirectory(oldEntry, newEntry);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Deletes the entry and then calls _deleteDirectoryChilds for the same entry. Failures are
     * logged and rethrown.
     */
    public void removeSynchronizedFile(File file) {
        try {
            FileEntry entry = new FileEntry(file);
            mDbProvider._deleteFile(entry);
            mDbProvider._deleteDirectoryChilds(entry);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Registers one entry without walking its contents, so a directory added here does not bring
     * its children into the index.
     */
    public void addSynchronizedFile(File file) {
        try {
            FileEntry entry = new FileEntry(file);
            mDbProvider._registerFile(entry);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Queues one pass over primary storage and then one over the SD card directory, on the
     * ThreadBlock task. The in-progress flag is cleared in onTerminate only after the callback
     * runs, so calls made before then return at once and their callbacks never fire.
     */
    public void synchronizeDatabaseInBackground(final IFileSynchronize callback) {
        if (mSynchroniseInProgress == false) {
            mSynchroniseInProgress = true;
            syncFileHandler = ThreadBlock.addSingleTask(syncFileHandler, SYNCFILETHREAD, mContext, new ThreadBlock.OnThread() {
                @Override
                public Object run() {
                    File external = getExternalStorage();
                    if (external != null && external.exists()) {
                        synchronizeDatabaseInBackground(external, external);
                    }

                    File externalSD = getExternalSDCardDirectory();
                    if (externalSD != null && externalSD.exists()) {
                        synchronizeDatabaseInBackground(externalSD, externalSD);
                    }
                    return null;
                }

                @Override
                public void onTerminate(Object pO, Exception pE) {

                    if (callback != null) {
                        callback.onFinish();
                    }
                    mSynchroniseInProgress = false;
                }
            });
        }
    }

    /**
     * Registers every entry recursively, with each directory before its contents. Entries whose
     * name starts with "." and the root's Android folder are skipped along with everything under
     * them. Failures are logged and rethrown.
     */
    private void synchronizeDatabaseInBackground(File root, File directory) {
        if (directory == null) {
            return;
        }
        try {

            File[] list = directory.listFiles();
            if (list != null) {
                for (File file : list) {
                    // The Android check compares against the root's own path, so it matches only
                    // the folder directly under the root; Android folders deeper down are still
                    // walked.
                    if (file.getName().startsWith(".")
                            || file.getPath().equals(root.getPath() + "/Android")) {
                        //Ignoring hidden files and Android files
                    } else {
                        FileEntry entry = new FileEntry(file);
                        mDbProvider._registerFile(entry);
                        if (file.isDirectory()) {
                            synchronizeDatabaseInBackground(root, file);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The rethrow passes up through every level to the ThreadBlock task, so a failure ends
            // the rest of the walk, including the SD card pass that would follow.
            throw e;
        }
    }

    /**
     * Lists every file under all roots, including directories unless they are excluded, with no
     * limit and no interruption check. If one root's walk throws, files from roots already
     * finished are returned and the rest are lost.
     */
    public ArrayList<File> getAllFiles() {
        ArrayList<File> files = new ArrayList<>();
        try {
            ArrayList<File> storage = getAllStorage();
            for (File root : storage) {
                if (root != null && root.exists()) {

                    ArrayList<File> rootfiles = getAllFiles(root, null);
                    if (rootfiles != null && rootfiles.size() > 0) {
                        files.addAll(rootfiles);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    /**
     * Uses the same shared accumulator as the recursive searchFiles. An unlistable directory is
     * skipped.
     */
    private ArrayList<File> getAllFiles(File root, ArrayList<File> callback) {
        if (root == null) {
            root = Environment.getExternalStorageDirectory();
        }
        try {
            ArrayList<File> result = callback;
            File[] files = root.listFiles();
            if (files == null) {
                return result;
            }
            for (File file : files) {
                // Directories are descended into even when they are left out of the list.
                if (file.isDirectory()) {
                    if (!mExludeDirectory) {
                        if (result == null) {
                            result = new ArrayList<File>();
                        }
                        result.add(file);
                    }
                    result = getAllFiles(file, result);
                } else {
                    if (result == null) {
                        result = new ArrayList<File>();
                    }
                    result.add(file);
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


}
