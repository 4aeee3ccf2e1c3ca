package com.telmera.slp.file;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A FileObserver over a whole directory tree: one observer per directory, each event reported
 * to onEvent with the absolute path (directory + "/" + name). Directories created while watching
 * are watched too; deleted ones are dropped.
 */
public class RecursiveFileObserver extends FileObserver {

    /** Changes of the tree's content: entries created, deleted, moved, or files written. */
    public static final int CHANGES_ONLY = CREATE | DELETE | DELETE_SELF | MOVED_FROM | MOVED_TO | MOVE_SELF
            | CLOSE_WRITE;

    private final String mRootPath;
    private final int mMask;
    private final Map<String, SingleFileObserver> mObservers = new HashMap<String, SingleFileObserver>();

    public RecursiveFileObserver(String rootPath, int mask) {
        super(rootPath, mask);
        mRootPath = rootPath;
        mMask = mask;
    }

    @Override
    public void startWatching() {
        List<File> directories = new ArrayList<File>();
        collectDirectories(new File(mRootPath), directories);
        for (File directory : directories) {
            watch(directory.getAbsolutePath());
        }
    }

    @Override
    public void stopWatching() {
        synchronized (mObservers) {
            for (SingleFileObserver observer : mObservers.values()) {
                observer.stopWatching();
            }
            mObservers.clear();
        }
    }

    /** Watches directories that appear in the tree; subclasses call it first. */
    @Override
    public void onEvent(int event, String path) {
        watchNewDirectory(event, path);
    }

    private void watchNewDirectory(int event, String path) {
        int type = event & ALL_EVENTS;
        if (path != null && (type == CREATE || type == MOVED_TO) && new File(path).isDirectory()) {
            List<File> directories = new ArrayList<File>();
            collectDirectories(new File(path), directories);
            for (File directory : directories) {
                watch(directory.getAbsolutePath());
            }
        }
    }

    private void watch(String path) {
        synchronized (mObservers) {
            if (mObservers.containsKey(path)) {
                return;
            }
            SingleFileObserver observer = new SingleFileObserver(path, mMask | CREATE | MOVED_TO | DELETE_SELF);
            mObservers.put(path, observer);
            observer.startWatching();
        }
    }

    private void unwatch(String path) {
        synchronized (mObservers) {
            SingleFileObserver observer = mObservers.remove(path);
            if (observer != null) {
                observer.stopWatching();
            }
        }
    }

    private static void collectDirectories(File directory, List<File> out) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        out.add(directory);
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    collectDirectories(child, out);
                }
            }
        }
    }

    private class SingleFileObserver extends FileObserver {
        private final String mPath;

        SingleFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String name) {
            int type = event & ALL_EVENTS;
            if (type == DELETE_SELF || type == MOVE_SELF) {
                unwatch(mPath);
            }
            // An event on the directory itself has no name: the path is then the directory's own.
            String path = name == null ? mPath : mPath + "/" + name;
            if ((event & mMask) != 0) {
                RecursiveFileObserver.this.onEvent(event, path);
            } else {
                watchNewDirectory(event, path);
            }
        }
    }
}
