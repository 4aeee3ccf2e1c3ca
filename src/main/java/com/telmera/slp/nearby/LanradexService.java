/*
 * start() picks one of two paths: it activates the library and runs the status and contact
 * queries, or in demo mode it fills a cached list on a background thread and posts it to the main
 * thread. Both paths end in onContactsChanged, which converts each contact to a LogContactEntity
 * before calling the listener set by with(). The query objects are built once in the constructor
 * and reused, while the executions returned by each start() are kept in fields so that stop() can
 * cancel them.
 */
package com.telmera.slp.nearby;

import android.content.Context;
import android.os.Handler;

import app.lanradex.Lanradex;
import app.lanradex.model.LanradexContact;
import app.lanradex.model.LanradexStatus;

import com.telmera.slp.Constants;
import com.telmera.utils.Utils;
import com.telmera.smartleftpage.library.provider.AbstractEntity;
import com.telmera.smartleftpage.library.provider.contact.Contact;
import com.telmera.smartleftpage.library.provider.contact.ContactProvider;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that sends the Lanradex status and contact queries to one LanradexInterface listener. In
 * demo mode it builds contacts from the device address book instead.
 */
public class LanradexService implements Lanradex.LanradexStatusListener, Lanradex.LanradexContactsListener {

    /**
     * Named status codes that callers can compare with the raw state value forwarded by
     * onStatusChanged.
     */
    public static final int UNKNOWN = -1;
    public static final int NOT_ON_LANRADEX = 0;
    public static final int LOCATION_DISABLED = 10;
    public static final int OK = 15;

    private static LanradexService instance;

    private Context mContext;
    private Lanradex.QueryExecution mContactsQueryExecution;
    private Lanradex.QueryExecution mStatusQueryExecution;
    private Lanradex.ContactsQuery mContactsQuery;
    private Lanradex.StatusQuery mStatusQuery;
    private ContactProvider mContactProvider;
    private LanradexInterface mCallback;

    private ArrayList<LanradexContact> mContactsDemo;

    /**
     * Lazily creates the one shared instance; only the context from the first call is kept, and
     * contexts passed later are ignored.
     */
    public static LanradexService getInstance(Context context) {
        if (instance == null) {
            instance = new LanradexService(context);
        }
        return instance;
    }

    private LanradexService(Context context) {
        mContext = context;
        initQueries();
    }

    /**
     * Both queries name this service as their listener, and the contact query is capped at 20
     * results.
     */
    private void initQueries() {

        mContactsQuery = Lanradex.with(mContext)
                .queryContacts(this)
                .setLimit(20);
        mStatusQuery = Lanradex.with(mContext)
                .queryStatus(this);
    }

    /**
     * Only one listener is held, so a later call replaces it; until one is set, every result is
     * dropped.
     */
    public void with(LanradexInterface callback) {
        mCallback = callback;
    }

    /**
     * Executions are stored so stop() can cancel them; the null checks guard against queries that
     * were never built.
     */
    public void start() {
        if (Constants.demoMode.isEnabled()) {
            getDemoContacts();
        } else {
            Lanradex.with(mContext).activateLanradex();

            if (mStatusQuery != null) {
                mStatusQueryExecution = mStatusQuery.run();
            }

            if (mContactsQuery != null) {
                mContactsQueryExecution = mContactsQuery.run();
            }
        }
    }

    /**
     * Only executions stored by a live start() are cancelled; if start() never ran the live path
     * they are null and only deactivation happens.
     */
    public void stop() {
        if (mContactsQueryExecution != null) {
            mContactsQueryExecution.cancel();
        }

        if (mStatusQueryExecution != null) {
            mStatusQueryExecution.cancel();
        }

        Lanradex.with(mContext).deactivateLanradex();
    }

    @Override
    public void onContactsChanged(List<LanradexContact> list) {

        // Loop over contacts from query list
        ArrayList<LogContactEntity> logs = new ArrayList<>();

        // One try wraps the whole loop, so an exception ends conversion early, and the contacts
        // converted before it are still delivered.
        try {
            for (LanradexContact zc : list) {
                LogContactEntity contactLog = new LogContactEntity(LogContactEntity.LOG_TYPE_RECIEVED);
                contactLog.id = zc.getId().intValue();
                contactLog.uid = zc.getUuid();
                if (zc.getDeviceContactId() != null) {
                    contactLog.contactId = zc.getDeviceContactId().toString();
                }
                contactLog.isGroup = false;
                // Every converted entry gets the same fixed package name and the time of
                // conversion as its timestamp.
                contactLog.packageName = "app.lanradex.locator";
                contactLog.datetime = Utils.getTimestampNow();
                contactLog.firstName = zc.getDisplayName();
                contactLog.lastName = null;
                // The UUID serves as both uid and identifier; only a display name is available, so
                // lastName stays null.
                contactLog.identifier = zc.getUuid();
                contactLog.avatarURL = zc.getAvatarUri();
                contactLog.distanceValue = zc.getDistance();
                // Library enums are mapped value by value; any other value, including null, falls
                // through to UNKNOWN, and ghost mode below follows the same rule.
                if (zc.getFreshness() == LanradexContact.Freshness.REAL) contactLog.freshness = AbstractEntity.Freshness.REAL;
                else if (zc.getFreshness() == LanradexContact.Freshness.FETCHING) contactLog.freshness = AbstractEntity.Freshness.FETCHING;
                else if (zc.getFreshness() == LanradexContact.Freshness.OUTDATED) contactLog.freshness = AbstractEntity.Freshness.OUTDATED;
                else contactLog.freshness = AbstractEntity.Freshness.UNKNOWN;
                if (zc.getGhostMode() == LanradexContact.GhostMode.ON) contactLog.ghostMode = AbstractEntity.GhostMode.ON;
                else if (zc.getGhostMode() == LanradexContact.GhostMode.OFF) contactLog.ghostMode = AbstractEntity.GhostMode.OFF;
                else if (zc.getGhostMode() == LanradexContact.GhostMode.CITY) contactLog.ghostMode = AbstractEntity.GhostMode.CITY;
                else contactLog.ghostMode = AbstractEntity.GhostMode.UNKNOWN;

                logs.add(contactLog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty result, including one where the first conversion failed, never reaches the
        // listener.
        if (mCallback != null && logs.size() > 0) {
            mCallback.onContactsChanged(logs);
        }
    }

    @Override
    public void onStatusChanged(LanradexStatus lanradexStatus) {
        // Only the integer state is forwarded, and a null status is skipped.
        if (mCallback != null && lanradexStatus != null) {
            mCallback.onStatusChanged(lanradexStatus.getState());
        }
    }

    /**
     *
     * Demo mode stuff
     *
     */
    private void getDemoContacts() {

        // The address-book query runs off the calling thread.
        Thread thread=new Thread(new Runnable() {
            public void run(){

                // Locking on the service means two overlapping demo starts cannot both build the
                // list; later starts reuse the cached list.
                synchronized (LanradexService.this) {
                if (mContactsDemo == null) {

                    mContactsDemo = new ArrayList<>();

                    if (mContactProvider == null) {
                        mContactProvider = new ContactProvider(mContext);
                    }

                    // Distances add up from contact to contact, so the list comes out in rising
                    // order; with random steps of 3 and 5, the first two contacts get "3m" and
                    // "8m".
                    int distance = 0;
                    // Takes at most 20 address-book contacts, sorted by the time each was last
                    // used.
                    List<Contact> contacts = mContactProvider.getAllContacts(20, ContactProvider.ContactsSortOrder.LAST_TIME_USED);
                    for (Contact c : contacts) {

                        distance += Utils.randomNumber(10);
                        LanradexContact zenContact;
                        // A null contact id becomes 0 for both numeric ids, while a non-numeric id
                        // makes the parse calls throw.
                        zenContact = new LanradexContact(
                                (c.id != null ? Integer.parseInt(c.id) : 0),
                                com.telmera.utils.Utils.md5(c.id),
                                c.name,
                                LanradexContact.GhostMode.OFF,
                                distance + "m",
                                null,
                                LanradexContact.Freshness.REAL,
                                (c.id != null ? Long.parseLong(c.id) : 0)
                        );

                        mContactsDemo.add(zenContact);
                    }
                }
                }

                // Create a Handler running on the main thread
                Handler handler = new Handler(mContext.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The demo list goes through the same conversion as live results, and the
                        // listener is called on the main thread.
                        onContactsChanged(mContactsDemo);
                    }
                });

            }
        });
        thread.start();
    }
}
