package app.lanradex;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import app.lanradex.model.LanradexContact;
import app.lanradex.model.LanradexStatus;
import app.lanradex.provider.contract.LanradexContract;

import java.util.List;

/**
 * Lanradex pseudo-client
 * <p>
 * Usage:<br>
 * <code><pre>
 * Lanradex lanradex = Lanradex.with(context);
 * lanradex.queryContacts(callback).setLimit(100).run();
 * lanradex.openContactOnMap(contact);
 * </pre></code>
 *
 */
public final class Lanradex {
    private static final String TAG = "lanradex";

    private static final String ACTION = "app.lanradex.locator.SHOW_FRIEND";
    private static final String EXTRA_KEY_USER_UUID = "USER_UUID";

    private static final String INTENT_START = "app.lanradex.locator.START";
    private static final String INTENT_STOP = "app.lanradex.locator.STOP";

    /**
     * Held for the lifetime of this session and used by every query and intent. A registered
     * contacts observer keeps it reachable until its execution is cancelled.
     */
    private final Context context;

    private Lanradex(Context context) {
        this.context = context;
    }

    /**
     * Constructs a session to start querying with the given context
     *
     * @param context the context to use for this new session
     * @return the new session
     */
    @NonNull
    public static Lanradex with(@NonNull final Context context) {
        // Each call returns a new, independent session; the context is the only state.
        return new Lanradex(context);
    }

    /**
     * Open a contact on the map
     *
     * @param contact the contact to open on the Lanradex map.
     * @return <code>true</code> if Lanradex is installed
     * and the query has succeeded, <code>false</code> otherwise.
     */
    public boolean openContactOnMap(@NonNull final LanradexContact contact) {
        // Any failure, including ActivityNotFoundException when no installed app handles the
        // action, is logged and reported as false rather than thrown.
        try {
            // Implicit intent: only the action and the contact's uuid are set, so the target is
            // whichever activity handles that action.
            final Intent intent = new Intent();
            intent.setAction(ACTION);
            intent.putExtra(EXTRA_KEY_USER_UUID, contact.getUuid());
            context.startActivity(intent);
            return true;
        } catch (final Exception e) {
            Log.w(TAG, "failed to open Lanradex app", e);
            return false;
        }
    }

   /**
    * Fire-and-forget broadcast: there is no result, and nothing happens if no receiver handles the
    * action.
    */
   public void activateLanradex() {
       Log.i(TAG, "activating background Lanradex service");
       final Intent intent = new Intent(INTENT_START);
       context.sendBroadcast(intent);
    }

    /**
     * Counterpart of activateLanradex(), with the same delivery rules.
     */
    public void deactivateLanradex() {
        Log.i(TAG, "deactivating background Lanradex service");
        final Intent intent = new Intent(INTENT_STOP);
        context.sendBroadcast(intent);
    }


    @NonNull
    public ContactsQuery queryContacts(@NonNull final LanradexContactsListener listener) {
        return new ContactsQuery(listener);
    }

    @NonNull
    public StatusQuery queryStatus(@NonNull final LanradexStatusListener listener) {
        return new StatusQuery(listener);
    }

    /**
     * The interface for a listener callback to get results
     * from {@link #queryContacts}
     */
    public interface LanradexContactsListener {

        /**
         * Invoked when the contacts reachable through Lanradex have changed on the device.
         *
         * @param contacts the latest contacts
         */
        void onContactsChanged(final List<LanradexContact> contacts);

    }

    /**
     * The interface for a listener callback to get results
     * from {@link #queryStatus}
     */
    public interface LanradexStatusListener {

        /**
         * Invoked when the status reachable through Lanradex have changed on the device.
         *
         * @param status the latest status
         */
        void onStatusChanged(final LanradexStatus status);

    }

    /**
     * A base class for {@link Lanradex} queries
     */
    private interface RunnableQuery {

        /**
         * Launches the query (on the calling thread)
         *
         * @return an operation that can be later on {@link QueryExecution#cancel() cancelled}.
         * @throws InvalidQueryException if the query was illegal, e.g. missing a mandatory listener
         */
        @NonNull
        QueryExecution run() throws InvalidQueryException;
    }

    /**
     * Some executing {@link Lanradex} operation
     */
    public interface QueryExecution {

        /**
         * Cancels the operation, if it were actually running.
         * Safe to call in any situation, does nothing if already {@link #cancel() cancelled}.
         */
        void cancel();
    }

    /**
     * Unchecked, so callers of run() need not catch it. It is thrown only when the listener is
     * null.
     */
    @SuppressWarnings("WeakerAccess")
    public static class InvalidQueryException extends RuntimeException {

        public InvalidQueryException(@NonNull final String message) {
            super(message);
        }
    }

    /**
     * A {@link Lanradex} query being built and ready to be executed.
     *
     * Instances are mutable and can decide on their validity on the fly,
     * see {@link #run()} for its verification happens.
     */
    @SuppressWarnings("WeakerAccess, unused")
    public final class ContactsQuery implements RunnableQuery {
        /**
         * Integer.MAX_VALUE means no limit; see listContacts().
         */
        private int mLimit = Integer.MAX_VALUE;
        private LanradexContactsListener mListener;
        private final ContentObserver mObserver;

        private ContactsQuery(@NonNull final LanradexContactsListener listener) {
            this.mListener = listener;
            // new Handler() binds to the Looper of the thread creating the query. queryContacts()
            // must therefore be called on a thread with a Looper, and change callbacks arrive on
            // that thread.
            this.mObserver = new ContentObserver(new Handler()) {
                // Both overloads lead to the same reload, so it does not matter which one the
                // platform invokes.
                @Override
                public void onChange(final boolean selfChange) {
                    onChange(selfChange, null);
                }

                @Override
                public void onChange(final boolean selfChange, final Uri uri) {
                    // mListener is read at notification time, so a later setListener() redirects
                    // further updates. Failures are printed and swallowed so that the observer
                    // stays registered.
                    try {
                        mListener.onContactsChanged(listContacts());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        /**
         * Sets the callback to receive the query updates
         *
         * @param listener the callback interface to get the latest contacts
         * @return this instance, now listening with the new callback
         */
        @NonNull
        public ContactsQuery setListener(@NonNull final LanradexContactsListener listener) {
            this.mListener = listener;
            return this;
        }

        /**
         * Sets the maximum amount of results to retrieve
         *
         * @param limit the maximum amount of contacts to return in the query
         * @return this instance, now limiting the query to the new size
         */
        @NonNull
        public ContactsQuery setLimit(final int limit) {
            // No validation here; see listContacts() for how 0 and negative values behave.
            this.mLimit = limit;
            return this;
        }

        @Override
        @NonNull
        public QueryExecution run() throws InvalidQueryException {
            if (mListener == null) {
                throw new InvalidQueryException("no listener for query");
            }
            // The first result is delivered synchronously before observing starts. A failure here
            // is swallowed and the observer is still registered.
            try {
                mListener.onContactsChanged(listContacts());
            } catch (Throwable e) {
                e.printStackTrace();
            }
            registerObserver();
            return new QueryExecution() {
                @Override
                public void cancel() {
                    // Unregistering is the only way to stop updates and drop the resolver's
                    // reference to this observer and query.
                    unregisterObserver();
                }
            };
        }

        private List<LanradexContact> listContacts() {
            // The MAX_VALUE sentinel uses the unlimited overload. Other values pass through
            // unchanged: any negative limit also returns everything, and 0 returns an empty list
            // without querying.
            return mLimit == Integer.MAX_VALUE ?
                    LanradexUtils.getContactsAroundMe(context) :
                    LanradexUtils.getContactsAroundMe(context, mLimit);
        }

        private void registerObserver() {
            // true also reports changes on URIs below CONTENT_URI, so any contact row update
            // triggers a full reload.
            context.getContentResolver().registerContentObserver(LanradexContract.Contacts.CONTENT_URI, true, mObserver);
        }

        private void unregisterObserver() {
            context.getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    /**
     * A {@link Lanradex} query being built and ready to be executed.
     *
     * Instances are mutable and can decide on their validity on the fly,
     * see {@link #run()} for its verification happens.
     */
    @SuppressWarnings("WeakerAccess, unused")
    public final class StatusQuery implements RunnableQuery {
        private LanradexStatusListener mListener;

        private StatusQuery(@NonNull final LanradexStatusListener listener) {
            this.mListener = listener;
        }

        @NonNull
        public StatusQuery setListener(@NonNull final LanradexStatusListener listener) {
            this.mListener = listener;
            return this;
        }

        @Override
        @NonNull
        public QueryExecution run() throws InvalidQueryException {
            if (mListener == null) {
                throw new InvalidQueryException("no listener for query");
            }
            try {
                // One-shot read: the listener may receive null when no session row is available.
                // No observer is registered, so the returned execution has nothing to cancel.
                mListener.onStatusChanged(LanradexUtils.getStatus(context));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return new QueryExecution() {
                @Override
                public void cancel() {
                    // do nothing
                }
            };
        }
    }

}
