/*
 * Reads the Android contacts provider to build Contact objects, find contact ids from a name,
 * phone number, email or messaging identifier, and look up a contact's phone, email, photo and
 * messaging identifiers. It also seeds or re-links a contact log kept through DbProvider. Most
 * lookups first resolve an id and then call getContactByID, which goes through the private
 * getAllContacts query; that query attaches a service package and identifier for each app the
 * contact can be reached through. The constructor fills static default dialer, SMS and contacts
 * package names, which every instance and static caller shares. Every provider read is gated by
 * hasContactPermission, and initializeContacts runs seeding or re-linking on a background thread
 * that ends with a sync-done broadcast.
 */
package com.telmera.smartleftpage.library.provider.contact;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.util.Log;

import com.telmera.smartleftpage.library.Constants;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.smartleftpage.library.provider.AbstractEntity;
import com.telmera.smartleftpage.library.provider.DbProvider;
import com.telmera.utils.CursorHelper;
import com.telmera.utils.FormatUtils;
import com.telmera.utils.SocialUtils;
import com.telmera.utils.Utils;
import com.telmera.wikotracking.TrackingUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ContactProvider extends AbstractContactProvider {

	private static final String TAG = ContactProvider.class.getName();

	/**
	 * These cached package names are static, so all instances share them. Each setter fills its
	 * field only while it is still null, so the first successful lookup in the process is kept.
	 */
	private static String mdefaultDialer;

	private static String mdefaultAppSms;
    private static String mdefaultContact;
    /**
     * Context used for every content-resolver query, permission check, package lookup and
     * broadcast in this class.
     */
    private Context mContext;
	/**
	 * Storage for the log_contact table, which hasContactsLog, the seeding pass, the sync pass and
	 * addLogContact read and write.
	 */
	private DbProvider mDbProvider;

    /**
     * Returns null until setDefaultDialer has obtained a TelecomManager; getAllContacts passes the
     * value straight to addService.
     */
    public static String getDefaultDialer() {
		return mdefaultDialer;
	}
    public static String getDefaultAppSms() {
        return mdefaultAppSms;
    }

    public static String getDefaultContact() {
        return mdefaultContact;
    }
    /**
     * Picks the descending sort column used by getAllContacts when no single contact id is
     * requested.
     */
    public enum ContactsSortOrder {
        LAST_TIME_USED,
        TIMES_USED
    }

    /** Which service a contact found by name should have (getContactByName). */
    public enum IdentifierType {
        PhoneNumber,
        Mail,
        Skype,
        WhatsApp
    }

	/**
	 * The shared default packages are filled here, before any query, so the very first
	 * getAllContacts call can already attach dialer, SMS and contacts-app services.
	 */
	public ContactProvider(Context context){
        mContext = context;
        mDbProvider = new DbProvider(context);
		setDefaultAppSMS(context);
        setDefaultContact(context);
        setDefaultDialer(context);
	}

	/**
	 * Resolves the name to at most one id through getContactID, an exact case-insensitive match,
	 * then loads that contact in full; returns null when nothing matches.
	 */
	public Contact getContactByName(String name){
		String contactId = getContactID(name);
		return contactId != null ? getContactByID(contactId) : null;
	}

	/**
	 * Splits a comma-separated list of names and resolves each trimmed name to a contact,
	 * preferring one that has a Skype identifier. The result is all-or-nothing: "a, b" with only
	 * "a" found gives null, and a value without any comma also gives null.
	 */
	public ArrayList<Contact> getSkypeContactsFormGroupValue(String group){
		
		if(group != null && group.contains(",")){
			
			String skypeNames[] = group.split(",");
			ArrayList<Contact> skypeContacts = new ArrayList<Contact>();
			
			for(int i=0 ; i<skypeNames.length ; i++){
				Contact contact = getContactByName(skypeNames[i].trim(), IdentifierType.Skype);
				if(contact != null){
					skypeContacts.add(contact);
				}
			}
			
			// The counts are compared rather than the names, so a list is returned only when no
			// single lookup came back null.
			if(skypeContacts.size() == skypeNames.length){
				return skypeContacts;
			}else{
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Loads every contact whose name matches exactly and returns the first one reachable through
	 * the requested service; PhoneNumber accepts either a dialer or an SMS service. If none
	 * qualifies, it returns the last non-null contact loaded, so a name match without that service
	 * still yields a contact. HashSet iteration order decides which contact counts as first or
	 * last.
	 */
	public Contact getContactByName(String name, IdentifierType policy){	
		HashSet<String> contactIds = getContactIDs(name);
		if(contactIds != null){
			Contact foundContact = null;
			for (String id : contactIds) {
				Contact contact = getContactByID(id);
				if(contact != null){
					if(
							policy == IdentifierType.PhoneNumber && (contact.hasDialer() || contact.hasSMS())
							|| policy == IdentifierType.Mail && contact.hasMail()
							|| policy == IdentifierType.Skype && contact.hasSkype()
							|| policy == IdentifierType.WhatsApp && contact.hasWhatsApp()
							){
						return contact;
					}
					// Kept as the fallback result; each later loaded contact overwrites it.
					foundContact = contact;
	            }
			}		
			return  foundContact;
		}		
		return null;
	}

	
	/**
	 * Public entry point with no id filter: returns up to limit distinct contacts, with 0 meaning
	 * no limit, sorted by the chosen usage column.
	 */
	public ArrayList<Contact> getAllContacts(int limit, ContactsSortOrder order){
        return getAllContacts(null, limit, order);
	}
	
	/**
	 * Queries the Data table, where a contact has one row per data item, and turns rows into
	 * Contact objects with their service map. When contactFilterid is set, only that contact's
	 * structured-name row is selected and the loop stops after the first row. Otherwise rows come
	 * sorted by usage and are deduplicated by contact id. Each row triggers several further
	 * per-contact queries. Returns an empty list without permission.
	 */
	private ArrayList<Contact> getAllContacts(String contactFilterid, int limit,
                                              ContactsSortOrder order){		
		
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		
		if(hasContactPermission(mContext)){
			ArrayList<String> contactsList = new ArrayList<String>();
	
			// last_time_used and times_used are raw usage-statistics column names. They are read
			// below with 0 passed as the fallback value.
			String[] projection = new String[] {
				CommonDataKinds.Phone.CONTACT_ID,
				CommonDataKinds.Phone.NUMBER,
				ContactsContract.Contacts.DISPLAY_NAME,
				StructuredName.GIVEN_NAME,
				StructuredName.FAMILY_NAME,
				ContactsContract.Contacts.STARRED,
				CommonDataKinds.Phone.HAS_PHONE_NUMBER,
				RawContacts.ACCOUNT_TYPE,
				ContactsContract.Data.MIMETYPE,
				"last_time_used",
				"times_used"
			};
	
			String selection = "";
			String sortOrder = "";
	
			String [] selectionArgs = null;
	
			// Selecting only the StructuredName row gives a single row that carries given and
			// family names for a single-contact lookup.
			if(contactFilterid != null){
				selection = ContactsContract.Data.MIMETYPE + " = ? AND "+ CommonDataKinds.Phone.CONTACT_ID +" = ?";
				selectionArgs = new String[] {
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactFilterid
				};
			}else{
				if(order == ContactsSortOrder.LAST_TIME_USED){
					sortOrder = "last_time_used DESC";
				}else{
					sortOrder = "times_used DESC";
				}
			}

			Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
			
			while (cursor.moveToNext()) {
				
				Contact contact = new Contact();
				
				// When filtering, the requested id is passed as the fallback value for the id
				// column.
				contact.id = CursorHelper.getCursorString(cursor, CommonDataKinds.Phone.CONTACT_ID, contactFilterid);
				contact.name = CursorHelper.getCursorString(cursor, ContactsContract.Contacts.DISPLAY_NAME, null);
				// Data rows reuse the generic DATA columns for every MIME type, so given and
				// family names mean something only on the structured-name row. On any other row
				// they are left null instead of picking up unrelated data.
				boolean isNameRow = StructuredName.CONTENT_ITEM_TYPE.equals(CursorHelper.getCursorString(cursor, ContactsContract.Data.MIMETYPE, null));
				contact.firstName = isNameRow ? CursorHelper.getCursorString(cursor, StructuredName.GIVEN_NAME, null) : null;
				contact.lastName = isNameRow ? CursorHelper.getCursorString(cursor, StructuredName.FAMILY_NAME, null) : null;
				contact.starred = CursorHelper.getCursorBoolean(cursor, ContactsContract.Contacts.STARRED, false);
				contact.accountType = CursorHelper.getCursorString(cursor, RawContacts.ACCOUNT_TYPE, null);
				contact.lastTimeUsed = CursorHelper.getCursorLong(cursor, "last_time_used", 0);
				contact.timesUsed = CursorHelper.getCursorLong(cursor, "times_used", 0);
				
				int hasPhone = CursorHelper.getCursorInteger(cursor, CommonDataKinds.Phone.HAS_PHONE_NUMBER, 0);
				
				if(hasPhone > 0){
					// The number comes from a separate query that prefers a mobile entry and
					// otherwise takes the last other number found; see getPhoneNumberByContactId.
					contact.phone = getPhoneNumberByContactId(contact.id, PhoneReturnType.MobilePreferred);
				}
				

				// OS default apps
				if(contact.id != null){
					// The contacts app is keyed by the contact id rather than by a phone number or
					// email.
					contact.addService(getDefaultContact(), contact.id);
				}

				// Only the first email row of the contact is used, and it is offered to both mail
				// packages below.
				contact.email = getEmailForContactId(contact.id);
				
				if(contact.email != null){
					contact.addService("com.google.android.gm", contact.email);
					contact.addService("com.android.email", contact.email);
				}
				
				if(contact.phone != null){


                    // In demo mode the messaging package is not attached.
                    if(!Constants.demoMode.isEnabled()){
                        contact.addService("com.google.android.apps.messaging", contact.phone);
                    }

                    contact.addService(getDefaultDialer(), contact.phone);
                    contact.addService(getDefaultAppSms(), contact.phone);
				}



				// For each messaging app, the identifier that app stored in the contact's data
				// rows wins. The Viber and WhatsApp lookups, and the WeChat lookup outside demo
				// mode, fall back to the contact's phone number when no identifier is found. Skype
				// is added only from its own rows.
				String identifierSkype = getIdentifierSkypeByContactId(contact.id);
				if(identifierSkype != null){
					contact.addService("com.skype.raider", identifierSkype);
				}
				
				String identifierViber = getIdentifierViberByContactId(contact.id);
				if(identifierViber != null){
					contact.addService("com.viber.voip", identifierViber);
				}else if(contact.phone != null){
					contact.addService("com.viber.voip", contact.phone);
				}



                if(!Constants.demoMode.isEnabled()) {
                    // The WeChat value is the contact's mobile number with spaces removed, so the
                    // phone fallback applies only when the contact has no mobile number.
                    String identifierWeChat = getIdentifierWeChatByContactId(contact.id);
                    if(identifierWeChat != null){
                        contact.addService("com.tencent.mm", identifierWeChat);
                    }else if (contact.phone != null) {
                        contact.addService("com.tencent.mm", contact.phone);
                    }
                }
				
				String identifierWhatsApp = getIdentifierWhatsAppByContactId(contact.id);
				if(identifierWhatsApp != null){
					contact.addService("com.whatsapp", identifierWhatsApp);
				}else if(contact.phone != null){
					contact.addService("com.whatsapp", contact.phone);
				}


				
				// In the unfiltered query, a contact with several data rows appears several times;
				// only its first row in usage order is kept. The Contact built for later rows,
				// along with its extra queries, is discarded.
				if(!contactsList.contains(contact.id)){
					contactsList.add(contact.id);
					contacts.add(contact);
				}
				
				// A filtered lookup needs just one row. Otherwise the scan stops once limit
				// distinct contacts are collected, so limit 20 ends it at the 20th new id, and
				// limit 0 never stops early.
				if(contactFilterid != null || (limit > 0 && contacts.size() >= limit)){
					break;
				}
			} 
	
			cursor.close();
		}
		
		return contacts;
	}

    /**
     * Chooses com.google.android.contacts when getPackageInfo finds it installed. getPackageInfo
     * throws NameNotFoundException otherwise, and com.android.contacts is used instead.
     */
    public static void setDefaultContact(Context context){
        if(mdefaultContact == null) {
            PackageManager packageManager = context.getPackageManager();

            try {
                packageManager.getPackageInfo("com.google.android.contacts", PackageManager.GET_META_DATA);
                mdefaultContact = "com.google.android.contacts";
            } catch (PackageManager.NameNotFoundException e) {
                mdefaultContact = "com.android.contacts";
            }
        }

    }
	/**
	 * Asks TelecomManager for the default dialer package. The field stays null when the service is
	 * unavailable, and a later call tries again.
	 */
	public static void setDefaultDialer(Context context){
		if(mdefaultDialer == null && ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)) != null){
            mdefaultDialer = ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).getDefaultDialerPackage();
        }
	}
	
	/**
	 * Reads the default SMS app from secure settings. A missing value or any exception falls back
	 * to com.android.mms, and the exception is reported to tracking.
	 */
	public static void setDefaultAppSMS(Context context){

		try {
			if (mdefaultAppSms == null) {
				mdefaultAppSms = Settings.Secure.getString(context.getContentResolver(), "sms_default_application");
				if (mdefaultAppSms == null){
                    mdefaultAppSms = "com.android.mms";
                }
			}
		} catch (Exception e) {
			mdefaultAppSms = "com.android.mms";
            TrackingUtils.getInstance().logException(e);
		}
	}

	/**
	 * Loads one contact through the filtered getAllContacts path, which reads the structured-name
	 * row for that id. Returns null for a null id, an unknown id or missing permission.
	 */
	public Contact getContactByID(String id){
		
		if(id == null){
			return null;
		}
		
		ArrayList<Contact> contacts = getAllContacts(id, 0, ContactsSortOrder.LAST_TIME_USED);
		return contacts != null && contacts.size() > 0  ? contacts.get(0) : null;
	}
	
	/**
	 * Same two-step pattern as getContactByName: resolve an id from the identifier, then load that
	 * contact in full; the three methods below work the same way.
	 */
	public Contact getContactByIdentifierWhatsApp(String identifier){
		String contactId = getContactIdByWhatsAppIdentifier(identifier);
		return contactId != null ? getContactByID(contactId) : null;
	}

	public Contact getContactByIdentifierSkype(String identifier){
		String contactId = getContactIdBySkypeIdentifier(identifier);
		return contactId != null ? getContactByID(contactId) : null;
	}
	
	public Contact getContactByPhoneNumber(String phone){
		String contactId = getContactIdByPhoneNumber(phone);
		return contactId != null ? getContactByID(contactId) : null;
	}
	
	public Contact getContactByEmail(String email){
		String contactId = getContactIdByEmail(email);
		return contactId != null ? getContactByID(contactId) : null;
	}

    /**
     * Equal compares lowercased columns with =; Like wraps each term in % for a substring LIKE
     * match.
     */
    public enum SearchType {
        Equal,
        Like
    }

	/**
	 * Finds contact ids whose structured-name row matches the name case-insensitively. It matches
	 * on display name, or, when the input splits into exactly two words, on given and family name
	 * in either order. For "Foo Bar" this matches display name "foo bar", given foo with family
	 * bar, or given bar with family foo. Returns null for a null name only when permission is
	 * granted; without permission it returns an empty set.
	 */
	private HashSet<String> getContactIDs(String name, int limit, SearchType searchType){
		
		HashSet<String> contactIds = new HashSet<String>();

		if(hasContactPermission(mContext)) {
			
			if(name == null){
				return null;
			}
			
			String displayNamePart = name.toLowerCase().trim();
			
			// The split uses the untrimmed input and a single-space delimiter, so any other word
			// count, such as three names, leaves only the display-name test.
			String[] naemParts = name.split(" ");
			
			String fNamePart = "";
			String lNamePart = "";
			
			if(naemParts.length == 2){
				fNamePart = naemParts[0].toLowerCase().trim();
				lNamePart = naemParts[1].toLowerCase().trim();
			}

			// The name tests are wrapped in parentheses, closed further down, so their OR branches
			// stay inside the MIME-type AND.
			String selection = ContactsContract.Data.MIMETYPE + " = ? AND (";

			String displayNamePartId = displayNamePart;
            if(searchType == SearchType.Like){
                displayNamePartId = "%" + displayNamePartId+ "%";
                selection += "( LOWER(" + StructuredName.DISPLAY_NAME + ") LIKE ? ) ";
            }else{
                selection += "( LOWER(" + StructuredName.DISPLAY_NAME + ") = ? ) ";
            }
			String [] selectionArgs = null;
			
			if(fNamePart.length() > 0 || lNamePart.length() > 0){

                if(searchType == SearchType.Like){
                    fNamePart = "%" + fNamePart+ "%";
                    lNamePart = "%" + lNamePart+ "%";
                    selection += " OR ( LOWER(" + StructuredName.GIVEN_NAME + ") LIKE ? AND LOWER(" + StructuredName.FAMILY_NAME + ") LIKE ? ) OR ";
                    selection += "( LOWER(" + StructuredName.GIVEN_NAME + ") LIKE ? AND LOWER(" + StructuredName.FAMILY_NAME + ") LIKE ? ) ";
                }else{
                    selection += " OR ( LOWER(" + StructuredName.GIVEN_NAME + ") = ? AND LOWER(" + StructuredName.FAMILY_NAME + ") = ? ) OR ";
                    selection += "( LOWER(" + StructuredName.GIVEN_NAME + ") = ? AND LOWER(" + StructuredName.FAMILY_NAME + ") = ? ) ";
                }

				// Argument order must follow the placeholders: MIME type, display name, then first
				// word as given and second as family, then the swapped pair.
				selectionArgs = new String[] {
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, 
						displayNamePartId, 
						fNamePart, 
						lNamePart, 
						lNamePart, 
						fNamePart 
				};
			}else{
				selectionArgs = new String[] {
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, 
						displayNamePartId
				};
			}
			
			selection += ")";
			
			// Rows are sorted by given name, so a caller that collects only one id gets the first
			// match in that order.
			Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, StructuredName.GIVEN_NAME);

			String id;
			int count = 0;
			
			if(cursor != null){
				while (cursor.moveToNext()) {

					// Rows without a contact id column are skipped. The set ignores duplicate ids,
					// so each contact is counted once.
					if (cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID) >= 0){
					
						id =  cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
						
						if (id != null && !contactIds.contains(id)){
							contactIds.add(id);
							
							count++;
							if(limit > 0 && limit >= count){
								break;
							}				   
						}
					}
				}
				cursor.close();
			}
		}
        return contactIds;
	}
	
	public HashSet<String> getContactIDs(String name){
		return getContactIDs(name, 0, SearchType.Equal);
	}
    public HashSet<String> getContactIDs(String name, SearchType searchType){
        return getContactIDs(name, 0, searchType);
    }

	
	/**
	 * Limit 1 ends the scan after the first id is found, so the set holds at most one entry and
	 * toArray()[0] is that id.
	 */
	public String getContactID(String name){
		HashSet<String> ids = getContactIDs(name, 1, SearchType.Equal);
		return ids != null && ids.size() > 0 ? (String)ids.toArray()[0] : null;
	}
	
	// Get Viber identifier
	
	public String getIdentifierViber(String name){
		return getIdentifierViberByContactId(getContactID(name));
	}

	/**
	 * Scans every data row of the contact and returns DATA1 of the first row whose MIME type is
	 * one of the four Viber types, compared case-insensitively. Returns null when none matches,
	 * when the id or permission is missing, or after an exception, which is only printed.
	 */
	public String getIdentifierViberByContactId(String contactId){
		
		if(hasContactPermission(mContext) && contactId != null){
		
			try {
				
				Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ?", new String[]{contactId}, null);
				String viberId = null;
				
				if(cursor != null){
					while (cursor.moveToNext()) {
						
						String type = CursorHelper.getCursorString(cursor, ContactsContract.Data.MIMETYPE, "");
						String id = CursorHelper.getCursorString(cursor, ContactsContract.Data.DATA1, "");
	
						if(type.equalsIgnoreCase("vnd.android.cursor.item/vnd.com.viber.voip.viber_number_call") || type.equalsIgnoreCase("vnd.android.cursor.item/vnd.com.viber.voip.viber_number_message") || type.equalsIgnoreCase("vnd.android.cursor.item/vnd.com.viber.voip.viber_out_call_viber") || type.equalsIgnoreCase("vnd.android.cursor.item/vnd.com.viber.voip.google_voice_message")){
							viberId = id;
							break;
						}
					}
					cursor.close();
					
					return viberId;
					
				}else{
					return null;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	// Get Skype identifier
	
	public String getIdentifierSkype(String name){
		return getIdentifierSkypeByContactId(getContactID(name));
	}
	
	/**
	 * Same scan as the Viber lookup, here over the three Skype action MIME types; returns DATA1 of
	 * the first matching row, or null.
	 */
	public String getIdentifierSkypeByContactId(String contactId){
		
		String skypeId = null;
		
		if(hasContactPermission(mContext) && contactId != null){
		
			try {
				Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ?", new String[]{contactId}, null);
				
				if(cursor != null){

					while (cursor.moveToNext()) {
						
						String type = CursorHelper.getCursorString(cursor, ContactsContract.Data.MIMETYPE, "");
						String id = CursorHelper.getCursorString(cursor, ContactsContract.Data.DATA1, "");
	
						if (type.equalsIgnoreCase("vnd.android.cursor.item/com.skype.android.chat.action") || type.equalsIgnoreCase("vnd.android.cursor.item/com.skype.android.skypecall.action") || type.equalsIgnoreCase("vnd.android.cursor.item/com.skype.android.videocall.action")) {
							skypeId = id;
							break;
						}	
					}
		
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return skypeId;
	}

	// Get WhatsApp identifier
	
	public String getIdentifierWhatsApp(String name){
		return getIdentifierWhatsAppByContactId(getContactID(name));
	}

	/**
	 * Same scan over the two WhatsApp MIME types; returns DATA1 of the first matching row, or
	 * null, including after a printed exception.
	 */
	public String getIdentifierWhatsAppByContactId(String contactId){
		
		String whatsappId = null;
		
		if(hasContactPermission(mContext) && contactId != null){
		
			try {
				
				Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ?", new String[]{contactId}, null);
				
				if(cursor != null){
					while (cursor.moveToNext()) {
						
						String type = CursorHelper.getCursorString(cursor, ContactsContract.Data.MIMETYPE, "");
						String id = CursorHelper.getCursorString(cursor, ContactsContract.Data.DATA1, "");

						if(type.equalsIgnoreCase("vnd.android.cursor.item/vnd.com.whatsapp.profile") || type.equalsIgnoreCase("vnd.android.cursor.item/vnd.com.whatsapp.voip.call")) {
							whatsappId = id;
							break;
						}
					}
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return whatsappId;
	}
	
	// Get WeChat identifier
	
	public String getIdentifierWeChat(String name){		
		// Resolves by name with MobilePreferred, so unlike getIdentifierWeChatByContactId it can
		// return a non-mobile number. Spaces are removed from whichever number is found.
		String number = getPhoneNumber(name);	
		if(number != null){
			number = number.replace(" ", "");
		}
		return number;
	}
	
	public String getIdentifierWeChatByContactId(String contactId){
		// Mobile only: a contact without a mobile number yields null.
		String number = getPhoneNumberByContactId(contactId, PhoneReturnType.Mobile);
		if(number != null){
			number = number.replace(" ", "");
		}
		return number;
	}
	


	/****** Phone ******/

	public enum PhoneReturnType {
		/**
		 * Mobile returns only a mobile number, Other only a non-mobile one, and MobilePreferred a
		 * mobile number with any other number as fallback.
		 */
		Mobile,
		MobilePreferred,
		Other
	}

	public String getPhoneNumber(String name){
		// Resolves the name through getContactID and returns the cleaned mobile-preferred number,
		// or null.
		return getPhoneNumberByContactId(getContactID(name), PhoneReturnType.MobilePreferred);
	}

	/****** End Phone ******/
	
	/****** Email ******/

	public String getEmail(String name){
		return getEmailByContactId(getContactID(name));
	}
	
	/**
	 * Walks the contact's data rows and returns DATA1 of the first email_v2 row, the standard
	 * email MIME type.
	 */
	public String getEmailByContactId(String contactId){
		String email = null;

		if(hasContactPermission(mContext) && contactId != null){
		
			try {
				
				Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ?", new String[]{contactId}, null);
				
				if(cursor != null){
					while (cursor.moveToNext()) {
						
						String type = CursorHelper.getCursorString(cursor, ContactsContract.Data.MIMETYPE, "");
						String id = CursorHelper.getCursorString(cursor, ContactsContract.Data.DATA1, "");

						if(type.equalsIgnoreCase("vnd.android.cursor.item/email_v2")) {
							email = id;
							break;
						}
					}
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		
		return email;
	}
	
	/**
	 * Used by getAllContacts. It reads the first row of the dedicated email table for the contact
	 * instead of scanning every data row, in whatever order the provider returns rows.
	 */
	private String getEmailForContactId(String contactId){
		String returnValue = null;

		if(hasContactPermission(mContext)) {

			Cursor cursor = mContext.getContentResolver().query(CommonDataKinds.Email.CONTENT_URI, null, CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);

			if(cursor != null){
				if(cursor.moveToNext()){
					returnValue = CursorHelper.getCursorString(cursor, CommonDataKinds.Email.ADDRESS, null);
				}

				cursor.close();
			}
		}
		return returnValue;
	}


	/**
	 * Returns every number stored for the contact as written in the provider, without cleaning, so
	 * a number saved twice appears twice. The list is empty without permission or id.
	 */
	public ArrayList<String> getPhoneNumbersForContactId(String contactId){
		ArrayList<String> phones = new ArrayList<>();

		if(hasContactPermission(mContext)  && contactId != null){

			Cursor cursor = mContext.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);

			while (cursor.moveToNext()){

				String phone = CursorHelper.getCursorString(cursor, CommonDataKinds.Phone.NUMBER, null);

				if(phone != null){
					phones.add(phone);
				}
			}
			cursor.close();
		}

		return phones;
	}

	/**
	 * Maps each number to its contact id for a batch of ids in one query. Because the number is
	 * the key, a number shared by two contacts keeps the id from the row read last.
	 */
	public HashMap<String, String> getPhoneNumbersForContactIds(ArrayList<String> contactIds){
		HashMap<String, String> phones = new HashMap<>();

		if(hasContactPermission(mContext) && contactIds != null){

            StringBuilder select = new StringBuilder();
            select.append(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " IN (");
            for (int i=0; i<contactIds.size(); i++) {
                if(i>0){
                    select.append(",");
                }
                select.append(contactIds.get(i));
            }
            select.append(")");

			Cursor cursor = mContext.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, select.toString(), null, null);

		    if(cursor != null){
				while (cursor.moveToNext()) {

					String phone = CursorHelper.getCursorString(cursor, CommonDataKinds.Phone.NUMBER, null);

					if(phone != null){
						phones.put(phone, CursorHelper.getCursorString(cursor, CommonDataKinds.Phone.CONTACT_ID, null));
					}
				}
				cursor.close();
			}

		}

		return phones;
	}



	/**
	 * Scans the contact's phone rows once, keeping the latest mobile and the latest other number,
	 * and stops early once the requested kind is found. With MobilePreferred, rows home A then
	 * work B give B: no mobile row ends the loop, so the last other number wins. Rows home A then
	 * mobile C give C. Both candidates go through FormatUtils.cleanPhoneNumber, and exceptions are
	 * logged and yield null.
	 */
	public String getPhoneNumberByContactId(String contactId, PhoneReturnType returnType){

		String phone = null;
		try {

			String phoneOther = null;
			String phoneMobile = null;

			if(hasContactPermission(mContext) && contactId != null){

				Cursor cursor = mContext.getContentResolver().query(
					CommonDataKinds.Phone.CONTENT_URI, null,
					CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId},
						null);

				if(cursor != null){

					while (cursor.moveToNext()) {
	
						// A type read as the fallback 0 is not TYPE_MOBILE, so such a row lands in
						// the other bucket.
						int type = CursorHelper.getCursorInteger(cursor, CommonDataKinds.Phone.TYPE, 0);
						String number = CursorHelper.getCursorString(cursor, CommonDataKinds.Phone.NUMBER, null);
	
						if(type == CommonDataKinds.Phone.TYPE_MOBILE){
							phoneMobile = number;
							if(returnType == PhoneReturnType.Mobile || returnType == PhoneReturnType.MobilePreferred){
								break;
							}
						}else{
							phoneOther = number;
							if(returnType == PhoneReturnType.Other){
								break;
							}
	
						}
					}
					cursor.close();
	
					if (phoneMobile != null) {
						phoneMobile = FormatUtils.cleanPhoneNumber(phoneMobile);
					}
					if(phoneOther != null){
						phoneOther = FormatUtils.cleanPhoneNumber(phoneOther);
					}
				}
			}
			
			// Other never returns a mobile number, and Mobile never returns an other number.
			if(phoneMobile != null && (returnType == PhoneReturnType.Mobile || returnType == PhoneReturnType.MobilePreferred)){
				phone = phoneMobile;
			}else if(phoneOther != null && (returnType == PhoneReturnType.Other || returnType == PhoneReturnType.MobilePreferred)){
				phone = phoneOther;
			}

		}catch (Exception e){
            TrackingUtils.getInstance().logException(e);
		}
		return phone;
	}
	
	
	/**
	 * Exact DATA1 comparison on email rows, so case and spacing must match what is stored.
	 */
	public String getContactIdByEmail(String searchedEmail){
		
		String mimeType[] = {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
		return getContactIdByMimeType(mimeType, searchedEmail, false);
	}
	
	public String getContactIdByPhoneNumber(String searchedPhoneNumber){

		// Expands the number into the variants FormatUtils.getPhonesPossibilities produces and
		// matches any of them against stored numbers with their spaces removed.
		ArrayList<String> possibilities = FormatUtils.getPhonesPossibilities(searchedPhoneNumber, mContext);

		String mimeType[] = {CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
		return getContactIdByMimeType(mimeType, possibilities.toArray(new String[possibilities.size()]), true);
	}

	public String getContactIdByWhatsAppIdentifier(String searchedIdentifier){
		String mimeType[] = {"vnd.android.cursor.item/vnd.com.whatsapp.profile", "vnd.android.cursor.item/vnd.com.whatsapp.voip.call"};
		return getContactIdByMimeType(mimeType, searchedIdentifier, false);
	}
	
	public String getContactIdBySkypeIdentifier(String searchedIdentifier){
		String mimeType[] = {"vnd.android.cursor.item/com.skype.android.skypecall.action", "vnd.android.cursor.item/com.skype.android.chat.action", "vnd.android.cursor.item/com.skype.android.videocall.action"};
		return getContactIdByMimeType(mimeType, searchedIdentifier, false);
	}

	private String getContactIdByMimeType(String mimeType[], String searchedIdentifier, boolean phoneNumberSearch){
		// Wraps a single identifier in a one-element array for the general query below.
		return getContactIdByMimeType(mimeType,new String[]{searchedIdentifier}, phoneNumberSearch);
	}

	public String getContactIdByFacebookIdentifier(String searchedIdentifier){
		String mimeType[] = {"vnd.android.cursor.item/vnd.facebook.profile"};
		return getContactIdByMimeType(mimeType, searchedIdentifier, false);
	}

	/**
	 * Builds "(MIMETYPE = ? OR ...) AND (DATA1 = ? OR ...)" with one placeholder per MIME type and
	 * per identifier, and returns the contact id of the first matching data row. Two MIME types
	 * and three phone variants give five placeholders. With phoneNumberSearch, spaces are stripped
	 * from the stored value in SQL, so a stored "06 12 34" matches the argument "061234". Returns
	 * null on no match, without permission, or after a query exception.
	 */
	private String getContactIdByMimeType(String mimeType[], String searchedIdentifier[], boolean phoneNumberSearch){
		
		String contactId = null;

		if(hasContactPermission(mContext) && mimeType != null && searchedIdentifier != null){
			String selection = null;

			for (String s : mimeType) {
				if(selection == null){
					selection = "(" + ContactsContract.Data.MIMETYPE + " = ?";
				}else{
					selection += " OR " +ContactsContract.Data.MIMETYPE + " = ?";
				}
			}

			selection += ") AND (";

			String data_column = ContactsContract.Data.DATA1;
			String identifierSelection = null;

			if(phoneNumberSearch){
                for (String search : searchedIdentifier) {
                    if(identifierSelection == null){
                        identifierSelection = "REPLACE(" + data_column + ", \" \", \"\")" + " = ?";
                    }else{
                        identifierSelection += " OR " +  "REPLACE(" + data_column + ", \" \", \"\")" + " = ?";
                    }
                }
			}else{
                for (String search : searchedIdentifier) {
                    if(identifierSelection == null){
                        identifierSelection = data_column + " = ?";
                    }else{
                        identifierSelection += " OR " +  data_column + " = ?";
                    }
                }
			}

            selection += identifierSelection + ")";

			// Arguments follow the placeholder order: mime types first, then searched identifiers
			String[] selectionArgs = new String[mimeType.length + searchedIdentifier.length];
			System.arraycopy(mimeType, 0, selectionArgs, 0, mimeType.length);
			System.arraycopy(searchedIdentifier, 0, selectionArgs, mimeType.length, searchedIdentifier.length);

			ContentResolver cr = mContext.getContentResolver();
				
			try {
				Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, null); 
			
				if (cursor != null) {
					while (cursor.moveToNext()) {

						// Only the first row matters, so the loop exits at once.
						contactId = CursorHelper.getCursorString(cursor, ContactsContract.Data.CONTACT_ID, null);
						break;
					}
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return contactId;
	}

	/**
	 * Inserts one data row of the given MIME type, with the value in DATA1, under the raw contact.
	 * Returns the new row's URI, or null if the insert throws; no permission check is made here.
	 */
	public Uri setMimeTypeForContact(String rawContactId, String mimeType, String value){
		ContentValues values = new ContentValues();
		Uri returnValue = null;

		try {
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			values.put(ContactsContract.Data.MIMETYPE, mimeType);
			values.put(ContactsContract.Data.DATA1, value);

			returnValue = mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnValue;
	}
	
	
	
	private static boolean hasContactPermission(Context context){
		// Before Android M, permissions are granted at install, so only M and later need the
		// runtime READ_CONTACTS check.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

    /**
     * Loads the photo blob from the contact's photo subdirectory and decodes it into a drawable.
     * The id must parse as a long; a non-numeric id throws NumberFormatException, which is caught
     * and logged, giving null. The result is also null with no permission, no id or no photo data.
     */
    public static Drawable getContactPhoto(Context context, String cId){
		BitmapDrawable bmpdrawable = null;

		if(hasContactPermission(context)) {


			if (cId == null) {
				return null;
			}

			try {

				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(cId));
				uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
				Cursor cur = context.getContentResolver().query(uri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
				if (cur == null) {
					return null;
				}
				if (cur.moveToFirst()) {
					byte[] data = cur.getBlob(0);
					if (data != null) {
						bmpdrawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(new ByteArrayInputStream(data)));
					}
				}
				cur.close();
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}

		}
		
		return bmpdrawable;
	}
	
	/**
	 * Reads the contact's data rows and derives a name per row: display name first, then "first
	 * last", then whichever part exists. Each row that yields a name overwrites the previous
	 * result, so the last such row wins. Returns null without permission or when no row yields a
	 * name.
	 */
	public static String getContactDisplayName(Context context, String id){
		String finalName = null;

		if(hasContactPermission(context)) {
			Cursor cursor;

			String[] projection = new String[]{
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
					StructuredName.FAMILY_NAME
			};

			String[] selectionArgs = new String[] {id};
			
			cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", selectionArgs, null);

			while (cursor.moveToNext()) {

				Contact contact = new Contact();

				contact.name = CursorHelper.getCursorString(cursor, ContactsContract.Contacts.DISPLAY_NAME, null);
				contact.firstName = CursorHelper.getCursorString(cursor, StructuredName.GIVEN_NAME, null);
				contact.lastName = CursorHelper.getCursorString(cursor, StructuredName.FAMILY_NAME, null);

				if (contact.name != null) {

					finalName = contact.name;
				} else {
					if (contact.firstName != null && contact.lastName != null) {
						finalName = contact.firstName + " " + contact.lastName;
					} else {
						if (contact.firstName != null && contact.lastName == null) {
							finalName = contact.firstName;
						} else if (contact.firstName == null && contact.lastName != null) {

							finalName = contact.lastName;
						}
					}
				}

			}
			cursor.close();
		}
		
		return finalName;
	}

	/**
	 * True once the log_contact table has at least one entry; a failing count is reported to
	 * tracking and treated as empty.
	 */
	public boolean hasContactsLog(){
		try {
			return mDbProvider.numberEntries("log_contact") > 0;
		}catch (Exception e){
            TrackingUtils.getInstance().logException(e);
		}
		return false;
	}

	public void initializeContacts() {

		// Runs off the calling thread. No handle to the thread is kept, so callers learn it has
		// finished only from the sync-done broadcast.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(!hasContactsLog()) {
                    initializeContactsSync();
                }else{
                    synchronizeContactsSync();
                }
			}
		});
		thread.start();
	}
	
	/**
	 * Seeds an empty contact log from the address book in two passes, and always ends by
	 * broadcasting the sync-done intent, even after an exception.
	 */
	public void initializeContactsSync(){		

		try{

			// Checked again because this method is public and may be called directly while the log
			// already has entries.
			if(!hasContactsLog()) {

				// First pass: outside demo mode, up to 20 recently used contacts get one entry
				// each. The entry is tagged with the dialer when the contact has one, else mail,
				// else the default contacts app.
				ArrayList<Contact> contactRecent = getAllContacts(20, ContactsSortOrder.LAST_TIME_USED);

				for (Contact contact : contactRecent) {

					if (contact.id != null) {


						if(!Constants.demoMode.isEnabled()){
							// last_time_used is in milliseconds, so dividing by 1000 gives
							// seconds.
							long datetime = contact.lastTimeUsed/1000;
							if (contact.hasDialer()) {
								addLogContact(contact, getDefaultDialer(), contact.phone, datetime);
							} else if (contact.hasMail()) {
								addLogContact(contact, "com.android.email", contact.email, datetime);
							} else {
								addLogContact(contact, getDefaultContact(), contact.phone, datetime);
							}
						}

					}
				}

				// Second-pass weighting: the first most-used contact gets 21 identical entries,
				// the next 20, and so on, one fewer for each contact with an id.
				int limitFrequent = 21;

				ArrayList<Contact> contactMostUsed = getAllContacts(20, ContactsSortOrder.TIMES_USED);

				for (Contact contact : contactMostUsed) {
					if (contact.id != null) {
						
						// Demo mode writes one entry per service of the contact, in shuffled
						// order. Each is dated now minus a random offset bounded by
						// maxOffsetDateNews, plus a duplicate when Utils.randomNumber(1) returns
						// 1.
						if(Constants.demoMode.isEnabled()) {
	
							HashMap<String, String> services = contact.getAllServices();
							String[] servicesArray = services.keySet().toArray(new String[services.size()]);	
							Utils.shuffleArray(servicesArray);
							
							long timestampOrig = Utils.getTimestampNow();
						
							for (String service : servicesArray) {
	
								long diffTime = Utils.randomNumber(Constants.demoMode.maxOffsetDateNews);
								long timestamp =  timestampOrig - diffTime;
		
								addLogContact(contact, service, services.get(service), timestamp);
		
								if (Utils.randomNumber(1) == 1) {
									addLogContact(contact, service, services.get(service), timestamp);
								}
							}
						}else {

							long datetime = contact.lastTimeUsed/1000;
							
							for (int i = limitFrequent; i > 0; i--) {

								if (contact.hasDialer()) {
									addLogContact(contact, getDefaultDialer(), contact.phone, datetime);
								} else if (contact.hasMail()) {
									addLogContact(contact, "com.android.email", contact.email, datetime);
								} else {
									// The fallback package in this pass is com.android.contacts,
									// not getDefaultContact().
									addLogContact(contact, "com.android.contacts", contact.phone, datetime);
								}
							}
							
							limitFrequent--;
						}
					}
				}		
			}

		}catch (Exception e){
			e.printStackTrace();
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
		
		System.out.println("######## END initializeContactsSync() send local broadcast : com.telmera.smartleftpage.library.sync.contact.done");
		System.out.println("######## mContext = "+mContext);
		// Sent after both success and failure, so listeners always receive it.
		mContext.sendBroadcast(new Intent("com.telmera.smartleftpage.library.sync.contact.done"));
	}
	
	/**
	 * Re-links the log entries returned by getContactsWithoutRawId to address-book contacts. The
	 * identifier is tried as an email, then as a phone number, then as a Skype and a WhatsApp
	 * identifier, and the first lookup that finds an id wins. Matched entries get the id and a
	 * recomputed uid and are written back; unmatched ones are left as they are.
	 */
	public void synchronizeContactsSync(){

		try{

            ArrayList<LogContactEntity> logs = mDbProvider.getContactsWithoutRawId(0);

            for (LogContactEntity log : logs) {

                String contactId = null;

                if(FormatUtils.isEmailValid(log.identifier)){
					contactId = getContactIdByEmail(log.identifier);
				}

                if(contactId == null && FormatUtils.isValidPhoneNumber(log.identifier)){
					contactId = getContactIdByPhoneNumber(log.identifier);
                }

                if(contactId == null && SocialUtils.isSkypeIdentifier(log.identifier)){
                    contactId = getContactIdBySkypeIdentifier(log.identifier);
                }

                if(contactId == null && SocialUtils.isWhatsAppIdentifier(log.identifier)){
                    contactId = getContactIdByWhatsAppIdentifier(log.identifier);
                }

                if(contactId != null){
                    log.contactId = contactId;
                    log.updateContactUid();
                    mDbProvider.updateLogContact(log);
                }
            }

		}catch (Exception e){
			e.printStackTrace();
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
		
		System.out.println("######## END synchronizeContactsSync() send local broadcast : com.telmera.smartleftpage.library.sync.contact.done");
		System.out.println("######## mContext = "+mContext);
		mContext.sendBroadcast(new Intent("com.telmera.smartleftpage.library.sync.contact.done"));
	}

	/**
	 * Writes one received-type log entry for the contact through registerNotification, with no
	 * notification text and the contact's display name stored as firstName.
	 */
	private void addLogContact(Contact contact, String packageName, String identifier, long date){
        LogContactEntity logContact = new LogContactEntity(LogContactEntity.LOG_TYPE_RECIEVED);
		logContact.packageName = packageName;
		logContact.datetime = date;
		logContact.identifier = identifier;
		logContact.notificationTitle = null;
		logContact.notificationSubText = null;
		logContact.notificationText = null;
		logContact.isGroup = false;
        logContact.contactId = contact.id;
        logContact.firstName = contact.name;
		logContact.starred = contact.starred;
        logContact.updateContactUid();

		mDbProvider.registerNotification(logContact);
	}
	
	////////////////////////////////////////////////////////
	////				Contact - Log 					////
	////////////////////////////////////////////////////////

	public ArrayList<Contact> logsToContacts(ArrayList<LogContactEntity> logContacts){
		// Converts each entry with logToContact and drops nulls; null input gives an empty list.
		ArrayList<Contact> contacts = new ArrayList<>();
		
		if(logContacts != null){
			for (LogContactEntity logContact : logContacts) {
				Contact contact = logToContact(logContact);

				if(contact != null) {
					contacts.add(contact);
				}
			}
		}
		
		return contacts;
	}

	/**
	 * Resolves a log entry to a contact: by stored contact id, else by the identifier when it is a
	 * valid phone number, else by the stored first name. A resolved contact gets the log's package
	 * and identifier added as a service and takes the log's group flag. When nothing resolves,
	 * Contact.toContact builds a contact from the log.
	 */
	public Contact logToContact(LogContactEntity logContact){

		Contact contact = null;
		
		if(logContact != null){

			if (logContact.contactId != null) {
				contact = getContactByID(logContact.contactId);
			} else {

				if(FormatUtils.isValidPhoneNumber(logContact.identifier)){
					contact = getContactByPhoneNumber(logContact.identifier);
				}else{
					if(logContact.firstName!= null){
						contact = getContactByName(logContact.firstName);
					}
				}
			}
    		// Demo mode discards any contact found above and builds one from log fields. Because
    		// this always produces a contact, the toContact fallback below is never reached in
    		// demo mode.
    		if(DemoMode.getInstance().isEnabled()){

				contact = new Contact();
				contact.firstName = logContact.firstName;
				contact.email = logContact.uid;
				contact.name = logContact.lastName;
				contact.phone = logContact.notificationText;


				// The id is the service's MIME type followed by the identifier, so identifier
				// "skype" gives the skype-call MIME type with "skype" appended. Any other
				// identifier becomes the id unchanged.
				switch (logContact.identifier){
					case "whatsapp":
                        contact.id = "vnd.android.cursor.item/vnd.com.whatsapp.profile" + logContact.identifier;
						break;
					case "skype":
                        contact.id = "vnd.android.cursor.item/com.skype.android.skypecall.action" + logContact.identifier;
						break;
					case "viber":
                        contact.id = "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_call" + logContact.identifier;
						break;
					case "messenger":
						contact.id = "vnd.android.cursor.item/vnd.facebook.profile" + logContact.identifier;
						break;
					case "standard":
                        contact.id = "vnd.android.cursor.item/phone_v2" + logContact.identifier;
                        break;
					default:
						contact.id = logContact.identifier;
						break;
				}
			}
			if(contact == null){
				contact = Contact.toContact(logContact);
			}else{
				contact.addService(logContact.packageName, logContact.identifier);
				contact.isGroup = logContact.isGroup;
			}
		}
		
		return contact;
	}
	
	public ArrayList<LogContactEntity> contactsToLogs(ArrayList<Contact> contacts){
		
		// Converts each contact with contactToLog and skips nulls; null input gives an empty list.
		ArrayList<LogContactEntity> logs = new ArrayList<>();

		if( contacts != null){
			
			for (Contact contact : contacts) {
				LogContactEntity log = contactToLog(contact);
				if(log != null){
					logs.add(log);
				}
			}
		}
		
		return logs;
	}
	
	/**
	 * Builds a received-type log entry dated now and tagged with com.android.contacts. The
	 * identifier is the email when present, else the phone, and firstName falls back to the
	 * display name. The id is set to 0, and freshness and ghost mode are set to UNKNOWN.
	 */
	public LogContactEntity contactToLog(Contact contact){

		LogContactEntity log = null;
		
		if(contact != null){
			
			log = new LogContactEntity(LogContactEntity.LOG_TYPE_RECIEVED);
			log.id = 0;
			log.notificationTitle = null;
			log.notificationSubText = null;
			log.notificationText = null;
			log.isGroup = contact.isGroup;
			log.packageName = "com.android.contacts";
			log.datetime = Utils.getTimestampNow();
			log.contactId = contact.id;
			log.firstName = contact.firstName;
			log.lastName = contact.lastName;

			if(log.firstName == null) {
				log.firstName = contact.name;
			}

			if(contact.email != null){
				log.identifier = contact.email;
			} else{
				log.identifier = contact.phone;
			}
			
			log.starred = contact.starred;
			log.avatarURL = null;
			log.distanceValue = null;
			log.freshness = AbstractEntity.Freshness.UNKNOWN;
			log.ghostMode = AbstractEntity.GhostMode.UNKNOWN;
			log.updateContactUid();
		}
		
		return log;
	}

}
