/*
 * Keeps two in-memory maps keyed by a log entry's uid: one of Contact objects resolved through
 * ContactProvider and one of SLPContact views. A resolved Contact is kept as first built and never
 * refreshed. A cached SLPContact is updated from the incoming entry on every
 * getSLPContactFromCache call. Both maps live in a process-wide singleton and are never cleared.
 */
package com.bravimex.smartleftpage.manager;

import android.content.Context;

import com.bravimex.smartleftpage.ui.slp.SLPContact;
import com.telmera.smartleftpage.library.provider.contact.Contact;
import com.telmera.smartleftpage.library.provider.contact.ContactProvider;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class SLPCacheContact {

    // Singleton
    private static SLPCacheContact instance;

    /**
     * The Context from the first call is kept for the life of the singleton, and later contexts
     * are ignored.
     */
    public static final SLPCacheContact getInstance(Context context) {
        if (SLPCacheContact.instance == null) {
            SLPCacheContact.instance = new SLPCacheContact(context);
        }
        return instance;
    }

    private Context mContext;
    private ContactProvider mContactProvider;
    private HashMap<String, Contact> mCache;

    // SLP specific
    private HashMap<String, SLPContact> mCacheSLPContact;

    private SLPCacheContact (Context context) {
        mContext = context;

        //  Init Contact Provider
        mContactProvider = new ContactProvider(mContext);
        mCache = new HashMap<>();

        // Init SLP Contacts Cache
        mCacheSLPContact = new HashMap<>();
    }

    /**
     * A null result from logToContact is stored, but it then reads as a miss, so that uid is
     * resolved again on the next call.
     */
    public final Contact getContactFromLogContactEntity(LogContactEntity logContactEntity) {
        Contact contact = mCache.get(logContactEntity.uid);
        if (null == contact) {
            contact = mContactProvider.logToContact(logContactEntity);
            mCache.put(logContactEntity.uid, contact);
        }
        return contact;
    }

    /**
     * Adds entries only for new uids and leaves existing ones as they are, unlike
     * getSLPContactFromCache, which refreshes them.
     */
    public final void fillCacheSLPContact(ArrayList<LogContactEntity> alLogContactEntities) {
        for (LogContactEntity logContactEntity : alLogContactEntities) {
            if (mCacheSLPContact.get(logContactEntity.uid) == null) {
                mCacheSLPContact.put(logContactEntity.uid,
                        new SLPContact(mContext, logContactEntity));
            }
        }
    }

    public final SLPContact getSLPContactFromCache(LogContactEntity logContactEntity) {
        SLPContact slpContact = mCacheSLPContact.get(logContactEntity.uid);
        if (null == slpContact) {
            slpContact = new SLPContact(mContext, logContactEntity);
            mCacheSLPContact.put(logContactEntity.uid, slpContact);
        } else {
            slpContact.updateSLPContactFromCache(logContactEntity);
        }
        return slpContact;
    }
}
