package com.telmera.smartleftpage.library.manager;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;

import com.telmera.smartleftpage.library.observer.DialContentObserver;
import com.telmera.smartleftpage.library.observer.MmsContenObserver;
import com.telmera.smartleftpage.library.observer.SmsContentObserver;
import com.telmera.smartleftpage.library.provider.application.ApplicationContentProvider;
import com.telmera.smartleftpage.library.provider.application.ApplicationProvider;
import com.telmera.smartleftpage.library.provider.contact.ContactProvider;
import com.telmera.smartleftpage.library.provider.file.FileSearchProvider;
import com.telmera.utils.MyHandler;
import com.telmera.utils.ThreadBlock;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton that runs contact and app synchronisation on named single-task threads
 * and counts the jobs in flight.
 */
public class SyncManager {
    
    private static final String THREADNAME = "syncAppThread";
    
    private static final String THREADCONTACT = "syncContactThread";
    
    private static final String TAG = "SyncManager";
    
    public static final String ACTION_SYNC_CONTACT_DONE = "com.telmera.smartleftpage.library.sync.contact.done";
    
    public static final String ACTION_SYNC_APP_DONE = "com.telmera.smartleftpage.library.sync.app.done";
    
    private MyHandler threadContactsHandler;
    
    private MyHandler threadAppsHandler;
    
    private ApplicationProvider mApplicationProvider;
    
    private ContactProvider mContactProvider;
    
    private SmsContentObserver mSmsObserver;
    
    private static Context mContext;
    
    private static SyncManager instance = null;
    
    /**
     * Jobs started but not finished. isSyncInProgress and the completion checks in synchronize
     * read it.
     */
    private volatile int mSyncThreadCounter;
    
    public interface ISimpleSynchronize {
        
        void onStart();
        
        void onFinish();
    }
    
    public interface ISynchronize {
        
        void onStart();
        
        void onStartContacts();
        
        void onFinishContacts();
        
        void onStartApps();
        
        void onFinishApps();
        
        void onError();
        
        void onFinish();
    }
    
    /**
     * True only in the app whose package name equals the configured provider authority. Throws
     * IllegalStateException if the library was not initialised.
     */
    private boolean isConcerned(Context context) {
        String packageName = context.getPackageName();
        String packageAuthority = SLPLibraryManager.getConfigSLPLibrary().getPackageProviderAuthority();
        return (packageName.equals(packageAuthority));
    }

    /**
     * Registers the SMS, MMS and call-log observers once, so that each sent or received message
     * and each call is written to the contact log.
     */
    public void listenDialAndSms(Context ctx) {
        if (!isConcerned(ctx)) return;
        if (mSmsObserver != null) return;
        ContentResolver resolver = mContext.getContentResolver();
        mSmsObserver = new SmsContentObserver(mContext, null);
        resolver.registerContentObserver(Uri.parse("content://sms"), true, mSmsObserver);
        resolver.registerContentObserver(Uri.parse("content://mms"), true, new MmsContenObserver(mContext, null));
        resolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, new DialContentObserver(mContext, null));
    }
    
    public static SyncManager getInstance(Context pcontext) {
        // Creates a new instance when called with a different application context. The null check
        // comes first so mContext is never read before it is set. Handlers of the replaced
        // instance are not quit.
        if (instance == null || pcontext.getApplicationContext() != mContext.getApplicationContext()) {
            instance = new SyncManager(pcontext);
        }
        return instance;
    }
    
    private SyncManager(Context pcontext) {
        mContext = pcontext.getApplicationContext();
        mContactProvider = new ContactProvider(mContext);
        mApplicationProvider = new ApplicationProvider(mContext);
    }
    
    public void synchronize() {
        synchronize(null, false);
    }
    
    /**
     * Reports onError while any counted job is still running. In serial mode, apps start only
     * after contacts finish. Otherwise both start together, and onFinish is sent by whichever job
     * ends with the counter at zero.
     */
    public void synchronize(final ISynchronize callback, final boolean isSerial) {
        if (isSyncInProgress() == false) {
            if (callback != null) callback.onStart();
            final AtomicBoolean finishSent = new AtomicBoolean(false);
            synchronizeContacts(new ISimpleSynchronize() {                
                @Override
                public void onStart() {
                    if (callback != null) callback.onStartContacts();
                }
                
                @Override
                public void onFinish() {
                    if (callback != null) callback.onFinishContacts();
                    if (isSerial) {
                        synchronizeApps(new ISimpleSynchronize() {
                            @Override
                            public void onStart() {
                                if (callback != null) callback.onStartApps();
                            }
                            
                            @Override
                            public void onFinish() {
                                if (callback != null) callback.onFinishApps();
                                if (callback != null) callback.onFinish();
                            }
                        });
                    } else if (mSyncThreadCounter == 0 && callback != null && finishSent.compareAndSet(false, true)) {
                        callback.onFinish();
                    }
                }
            });
            
            if (isSerial == false) {
                synchronizeApps(new ISimpleSynchronize() {
                    @Override
                    public void onStart() {
                        if (callback != null) callback.onStartApps();
                    }
                    
                    @Override
                    public void onFinish() {
                        if (callback != null) callback.onFinishApps();
                        if (isSerial == false && mSyncThreadCounter == 0 && callback != null && finishSent.compareAndSet(false, true)) callback.onFinish();
                    }
                });
            }
        } else {
            if (callback != null) {
                callback.onError();
            }
        }
    }
    
    public void synchronizeContacts(final ISimpleSynchronize callback) {
        if (callback != null) {
            callback.onStart();
        }
        // Counted before the task is queued, so isSyncInProgress is true as soon as this returns.
        synchronized (this) {
            mSyncThreadCounter++;
        }
        threadContactsHandler = ThreadBlock.addSingleTask(threadContactsHandler, THREADCONTACT, mContext,
                new ThreadBlock.OnThread() {
                    @Override
                    public Object run() {
                        // Runs the contacts sync on this worker, as SyncActivitySLPLib does, so
                        // the count drops and onFinish comes once it is done.
                        try {
                            if (!mContactProvider.hasContactsLog()) {
                                mContactProvider.initializeContactsSync();
                            } else {
                                mContactProvider.synchronizeContactsSync();
                            }
                        } finally {
                            // The count drops whether the sync returns normally or throws.
                            synchronized (SyncManager.this) {
                                mSyncThreadCounter--;
                            }
                        }
                        return null;
                    }
                    
                    @Override
                    public void onTerminate(Object response, Exception exception) {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                });
    }
    
    public void synchronizeApps(final ISimpleSynchronize callback) {
        
        if (callback != null) {
            callback.onStart();
        }
        
        // When the application content provider is not initialised, the job is skipped and
        // reported finished at once, without touching the counter.
        if(ApplicationContentProvider.isInitialized() == false) {
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }
        
        synchronized (this) {
            mSyncThreadCounter++;
        }
        threadAppsHandler = ThreadBlock.addSingleTask(threadAppsHandler, THREADNAME, mContext,
                new ThreadBlock.OnThread() {
            @Override
            public Object run() {
                try {
                    mApplicationProvider.initializeAppsSync();
                    ApplicationManager.getInstance(mContext).reInitializeAppsSync(mContext);
                } finally {
                    synchronized (SyncManager.this) {
                        mSyncThreadCounter--;
                    }
                }
                // Sent after the counter drops, so receivers already see no apps job in progress.
                mContext.sendBroadcast(new Intent(ACTION_SYNC_APP_DONE));
                return null;
            }
            
            @Override
            public void onTerminate(Object response, Exception exception) {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }
    
    /**
     * Acts only in that app; stops the file, app and contact worker threads.
     */
    public void endSyncObserver(Context context) {
        if (!isConcerned(context)) return;
        if (FileSearchProvider.getInstance(mContext).getSyncFileHandler() != null) {
            FileSearchProvider.getInstance(mContext).getSyncFileHandler().quit();
        }
        
        if (threadAppsHandler != null) {
            threadAppsHandler.quit();
        }
        
        if (threadContactsHandler != null) {
            threadContactsHandler.quit();
        }
    }
    
    /**
     * Starts a service in another package through an explicit component. Failures such as a
     * missing package are only printed.
     */
    @Deprecated
    public void startService() {
        Intent intent;
        String packageName = "com.telmera.services";
        String className = packageName + ".SyncService";
        
        try {
            intent = new Intent();
            intent.setComponent(new ComponentName(packageName, className));
            mContext.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public boolean isSyncInProgress() {
        return mSyncThreadCounter > 0;
    }
    
    public void synchronizeFiles() {
        synchronizeFiles(null);
    }
    
    /**
     * File synchronisation is not counted, so isSyncInProgress ignores it.
     */
    public void synchronizeFiles(final FileSearchProvider.IFileSynchronize callback) {
        FileSearchProvider.getInstance(mContext).synchronizeDatabaseInBackground(new FileSearchProvider.IFileSynchronize() {
            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }
}
