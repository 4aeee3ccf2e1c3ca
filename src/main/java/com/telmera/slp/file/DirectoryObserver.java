/*
 * Keeps the file search index in step with a watched directory tree. Each event path is cleaned
 * and passed to the parent observer, then dispatched on its event type to add, remove or move a
 * file in the shared FileSearchProvider. A move arrives as two separate calls, MOVED_FROM then
 * MOVED_TO, so the source file is held in a field between them and paired with the destination
 * when the second call comes.
 */
package com.telmera.slp.file;

import android.content.Context;
import android.os.FileObserver;

import com.telmera.smartleftpage.library.provider.file.FileSearchProvider;

import java.io.File;

public class DirectoryObserver extends RecursiveFileObserver {

    private FileSearchProvider mFileSearchProvider;
    /**
     * Source of a pending move, set by MOVED_FROM and consumed by the next MOVED_TO.
     */
    private File mFileMoveFrom;
    private File mFileMoveTo;
    private Context mContext;

    public DirectoryObserver(Context context, String directory) {
        super(directory, CHANGES_ONLY);
        mContext = context;
        mFileSearchProvider = FileSearchProvider.getInstance(mContext);
    }

    @Override
    public void onEvent(int event, String path) {

        // Only a path ending in "/null" is changed, and only that trailing "/null" is removed, e.g.
        // "/a/null" becomes "/a".
        if (path != null && path.endsWith("/null"))
            path = path.substring(0, path.length() - "/null".length());
        // The parent observer sees the same cleaned path that the index updates below use.
        super.onEvent(event, path);

        // Mask out flag bits so only the event type is compared
        switch (event & FileObserver.ALL_EVENTS) {
            case FileObserver.CREATE: {
                File file = new File(path);
                mFileSearchProvider.addSynchronizedFile(file);
                break;
            }
            case FileObserver.DELETE: {
                File file = new File(path);
                mFileSearchProvider.removeSynchronizedFile(file);
                break;
            }
            case FileObserver.MOVED_FROM: {
                mFileMoveFrom = new File(path);
                break;
            }
            case FileObserver.MOVED_TO: {
                mFileMoveTo = new File(path);
                // A MOVED_TO with no recorded source has nothing to move from, so the destination
                // is indexed as a new file.
                if (mFileMoveFrom != null)
                    mFileSearchProvider.moveSynchronizeFile(mFileMoveFrom, mFileMoveTo);
                else
                    mFileSearchProvider.addSynchronizedFile(mFileMoveTo);
                // Clearing the source stops a later MOVED_TO from being paired with this already
                // handled MOVED_FROM.
                mFileMoveFrom = null;
                break;
            }
        }
    }
}
