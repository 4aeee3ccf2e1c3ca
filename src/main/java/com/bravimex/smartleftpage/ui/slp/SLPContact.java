/*
 * Wraps a LogContactEntity together with the phone number looked up through SLPCacheContact at
 * construction. It also holds a photo state starting at Unknown, an avatar drawable, and a flag
 * for whether the communication apps are open.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bravimex.smartleftpage.manager.SLPCacheContact;
import com.telmera.smartleftpage.library.provider.contact.Contact;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;

public class SLPContact {
	public enum PhotoState{
	    Unknown,
	    Available,
	    NotAvailable,
	    InProgress,
	};
	public LogContactEntity mLogContactEntity;	
    
	public Drawable mAvatar;
	
	public String mPhoneNumber;
	
	public PhotoState mPhotoState;
	
	public boolean mSearchCommunicationAppsOpen;

	
	
	public SLPContact(Context ctx,LogContactEntity e) {		
		
		mLogContactEntity  = e;

        mPhotoState = PhotoState.Unknown;	
        
        Contact dbEntity =  SLPCacheContact.getInstance(ctx).getContactFromLogContactEntity(mLogContactEntity);
        mPhoneNumber = dbEntity.phone;
        
        // A null or empty phone number becomes "Unknown", so mPhoneNumber is never null or empty
        // after construction.
        if((mPhoneNumber == null) || (mPhoneNumber.length() == 0)){
            mPhoneNumber = "Unknown";
        }
        
        initCommunicationApps();
        
	}
	
	


	public final void updateCommunicationApps() {	
		// Flips the flag on each call; initCommunicationApps resets it to false.
		mSearchCommunicationAppsOpen = mSearchCommunicationAppsOpen?false:true;	
	}
	
	
	/**
	 * Only the entity is replaced; mPhoneNumber keeps the value looked up at construction.
	 */
	public void updateSLPContactFromCache(LogContactEntity e) {
		mLogContactEntity = e;
	}

	public final void initCommunicationApps() {		
		mSearchCommunicationAppsOpen = false;
	}

}
