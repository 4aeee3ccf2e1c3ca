/*
 * Shows a sync screen while contacts and then installed apps are synchronized on background tasks,
 * then closes itself one second later. onResume starts the contact step. That step's completion
 * callback starts the app step, whose own callback marks the sync finished and schedules finish().
 * The app step is skipped when ApplicationContentProvider is not initialized, and the screen then
 * closes after contacts alone. Each step runs through ThreadBlock.addSingleTask with its own named
 * handler field.
 */
package com.telmera.smartleftpage.library.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.telmera.smartleftpage.library.R;
import com.telmera.smartleftpage.library.manager.ApplicationManager;
import com.telmera.smartleftpage.library.provider.application.ApplicationContentProvider;
import com.telmera.smartleftpage.library.provider.application.ApplicationProvider;
import com.telmera.smartleftpage.library.provider.contact.ContactProvider;
import com.telmera.utils.LogUtil;
import com.telmera.utils.MyHandler;
import com.telmera.utils.ThreadBlock;

public class SyncActivitySLPLib extends BaseAppActivitySLPLib {

    public static final String TAG = SyncActivitySLPLib.class.getSimpleName();

    private TextView mSyncSubtitle;

    private Context mContext;
    private ContactProvider mContactProvider;
    private ApplicationProvider mApplicationProvider;

    private MyHandler synchronizeContactHandler;
    private MyHandler synchronizeAppHandler;


    private static final String SYNCHRONIZE_CONTACT = "Thread-synchronize-contact-slpLib";
    private static final String SYNCHRONIZE_APP = "Thread-synchronize-app-slpLib";

    /**
     * This becomes true only when the sync chain ends. close() does nothing while it is false.
     */
    private boolean mSyncFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        mSyncSubtitle = (TextView) findViewById(R.id.sync_subtitle);
        mContext = getApplicationContext();
        mContactProvider = new ContactProvider(mContext);
        mApplicationProvider = new ApplicationProvider(mContext);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flags are reapplied on each resume because the system can restore the bars when the
        // activity comes back to the front.
        removeNavigationBar();

        // This runs on every resume, not only after onCreate.
        synchronizeContacts();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(synchronizeContactHandler != null){
            synchronizeContactHandler.quit();
        }
    }

    private void synchronizeContacts() {

        mSyncSubtitle.setText(getString(R.string.wizard_sync_contacts));

        synchronizeContactHandler = ThreadBlock.addSingleTask(synchronizeContactHandler, SYNCHRONIZE_CONTACT, getApplicationContext(), false, new ThreadBlock.OnThread() {
            @Override
            public Object run() {
                // When there is no contacts log yet, this does a full initialize. Otherwise it
                // synchronizes against the existing log.
                if (!mContactProvider.hasContactsLog()) {
                    mContactProvider.initializeContactsSync();
                } else {
                    mContactProvider.synchronizeContactsSync();
                }
                return null;
            }

            @Override
            public void onTerminate(Object result, Exception exception) {
                LogUtil.i(TAG, "Thread result: " + result);
                // The app step follows whether or not the contact step failed, because the
                // exception is never checked.
                synchronizeApps();
            }
        });
    }

    private void synchronizeApps() {

        // mSyncFinish is set before close() so that close schedules the delayed finish.
        if (!ApplicationContentProvider.isInitialized()) {
            mSyncFinish = true;
            close();
            return;
        }

        mSyncSubtitle.setText(getString(R.string.wizard_sync_apps));

        synchronizeAppHandler = ThreadBlock.addSingleTask(synchronizeAppHandler, SYNCHRONIZE_APP, getApplicationContext(), false, new ThreadBlock.OnThread() {
            @Override
            public Object run() {
                // The provider initializes first, then the manager re-initializes, one after the
                // other on the same background task.
                mApplicationProvider.initializeAppsSync();
                ApplicationManager.getInstance(mContext).reInitializeAppsSync(mContext);
                return null;
            }

            @Override
            public void onTerminate(Object result, Exception exception) {
                LogUtil.i(TAG, "Thread result: " + result);
                mSyncFinish = true;
                close();
            }
        });
    }

    private void close(){
        if(mSyncFinish){
            // Posting to the main looper makes finish run on the UI thread, 1000 ms after the last
            // step ends, whatever thread calls close.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        }
    }
}
