/*
 * Turns an incoming status bar notification into a LogContactEntity for a received message,
 * choosing one builder per messaging app from the posting package name. Each builder creates a
 * received-type entity and copies the title, text and subtext from the notification extras. It
 * then resolves a stored Contact through the shared ContactProvider, using the notification tag or
 * the title read as a phone number, email address or name. The matched contact supplies the
 * service identifier and fills the entity. A final per-service check on that identifier decides
 * whether the entity or null is returned, and contactFromNotification then stamps the uid and the
 * current time on any non-null result.
 */
package com.telmera.smartleftpage.library.provider.contact;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.telmera.utils.FormatUtils;
import com.telmera.utils.LogUtil;
import com.telmera.utils.SocialUtils;
import com.telmera.utils.Utils;

import java.util.ArrayList;

public class LogContactBuilder {


    public static final String TAG = LogContactBuilder.class.getCanonicalName();


    /**
     * Built once in the constructor and shared by every per-service builder for its contact
     * lookups.
     */
    private ContactProvider mContentProvicer;

    private final boolean PRINT_EXTRAS_ENABLED = false ;

    public LogContactBuilder(Context context) {
        mContentProvicer = new ContactProvider(context);
    }

    /**
     * From a new notification, build a Contact and his identifier for a specific partner (WhatsApp, Mail, Facebook, ...)
     */
    public LogContactEntity contactFromNotification(StatusBarNotification sbn) {
        // Stays null for every package without a builder: the dialer, the default dialer and SMS
        // apps, mms, Google messaging and any unlisted package all yield null.
        LogContactEntity contact = null;
        String packageName = sbn.getPackageName();
        int idNotification = sbn.getId();
        Log.i(TAG ,"Notification ID:" + idNotification);
        // Package names are compared exactly, and the first matching branch wins, so a package
        // listed earlier is never compared with the default dialer or default SMS app returned by
        // ContactProvider.
        if (packageName.equals("com.whatsapp")) {
              contact = contactFromWhatsApp(sbn);
        } else if(packageName.equals("com.viber.voip")){
            contact = contactFromViber(sbn);
        } else if (packageName.equals("com.facebook.orca")) {
            contact = contactFromFbMessenger(sbn);
        } else if(packageName.equals("com.skype.raider")){
            contact = contactFromSkype(sbn);
        } else if(packageName.equals("com.google.android.gm")){
            contact = contactFromGmail(sbn);
        } else if(packageName.equals("com.tencent.mm")){
            contact = contactFromWeChat(sbn);
        }else if(packageName.equals("com.android.dialer")){
            // phone and SMS notifications are not logged
        } else if (packageName.equals(ContactProvider.getDefaultDialer())) {
        } else if (packageName.equals("com.android.email")){
            contact = contactFromMail(sbn);
        } else if (packageName.equals("com.android.mms")) {
        } else if (packageName.equals(ContactProvider.getDefaultAppSms())) {
        } else if (packageName.equals("com.google.android.apps.messaging")) {
        }
        // Runs only for non-null results, after the builder has set the identifier and contact
        // fields, so every returned entity carries a uid and a creation timestamp.
        if (contact != null) {
            contact.updateContactUid();
            contact.datetime = Utils.getTimestampNow();
        }
        return contact;
    }

    /*** LogContactBuilder from NOTIFICATION  ***/

    private LogContactEntity contactFromWhatsApp(StatusBarNotification sbn) {
        // The catch only prints the stack trace and rethrows, so any exception from the lookups
        // still reaches the caller.
        try {
            // For WhatsApp the tag is both the first identifier and the key for the direct contact
            // lookup.
            String tagIdentifier = sbn.getTag();
            Contact existingContact = mContentProvicer.getContactByIdentifierWhatsApp(tagIdentifier);
            LogContactEntity contact = new LogContactEntity(LogContactEntity.LOG_TYPE_RECIEVED);
            contact.packageName = sbn.getPackageName();
            contact.identifier = tagIdentifier;
            // Filled from the tag lookup first; when that lookup finds nothing, the title lookup
            // below can fill it again.
            contact.completeWithContact(existingContact);
            // A tag ending in "@g.us" marks a group chat, and a null tag is treated as a
            // one-to-one chat.
            if (null != tagIdentifier && tagIdentifier.endsWith("@g.us")) {
                contact.isGroup = true;
            } else {
                contact.isGroup = false;
            }
            LogUtil.d(TAG, " Is Group  : " + String.valueOf(contact.isGroup));
            Notification notification = sbn.getNotification();
            if (notification != null) {
                Bundle extras = notification.extras;
                if (null != extras) {
                    printExtras(extras);
                    contact.notificationTitle = extras.getString("android.title");
                    contact.notificationText = extras.getString("android.text");
                    contact.notificationSubText = extras.getString("android.subText");
                    contact.selfDisplayName = extras.getString("android.selfDisplayName");
                    // The participant list is only logged and not stored on the entity.
                    Object participants = extras.get("android.people");
                    if (participants != null) {
                        Log.i(TAG, participants.toString());
                    }
                }
                // Fallback when the tag matched no stored contact. A title accepted by FormatUtils
                // as a phone number is looked up by number, and any other title by name among
                // WhatsApp contacts.
                if (existingContact == null ) { // contact not in database yet
                    if (null != contact.notificationTitle) {
                        Contact contactFromNotificationTitle;
                        // Contact already exists with this phone number
                        if (FormatUtils.isValidPhoneNumber(contact.notificationTitle)) {
                            String phoneNumber = contact.notificationTitle;
                            contactFromNotificationTitle = mContentProvicer.getContactByPhoneNumber(phoneNumber);
                        } else { // we search this title in database
                            String contactNameNotificationTitle = contact.notificationTitle;
                            contactFromNotificationTitle = mContentProvicer.getContactByName(contactNameNotificationTitle, ContactProvider.IdentifierType.WhatsApp);
                        }
                        // A found contact without WhatsApp makes the title the identifier, and one
                        // with WhatsApp supplies its stored WhatsApp identifier. When nothing is
                        // found, the identifier stays the tag.
                        if (contactFromNotificationTitle != null && !contactFromNotificationTitle.hasWhatsApp()) { // the contact has no WhatsApp account
                            contact.identifier = contact.notificationTitle;
                        } else if (contactFromNotificationTitle != null) {
                            contact.identifier = contactFromNotificationTitle.getServiceIdentifier("com.whatsapp");
                        }
                        contact.completeWithContact(contactFromNotificationTitle);
                    }
                }
            }
            // For groups the first name is overwritten with selfDisplayName, which is still null
            // when the notification had no extras.
            if(contact.isGroup){
                contact.firstName = contact.selfDisplayName;
                LogUtil.d(TAG, "FIRST NAME :"+ contact.firstName);
            }
            // The entity is kept only if SocialUtils accepts the final identifier, so a title
            // copied in for a contact without WhatsApp must also pass this check.
            if (!SocialUtils.isWhatsAppIdentifier(contact.identifier)) {
                return null;
            }else{
                return contact;
            }
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Viber has no tag lookup: only the title is matched, either as a phone number or as a name
     * among phone-number contacts.
     */
    private LogContactEntity contactFromViber(StatusBarNotification sbn) {
        LogContactEntity contact = new LogContactEntity(LogContactEntity.LOG_TYPE_RECIEVED);
        contact.packageName = sbn.getPackageName();

        Notification notification = sbn.getNotification();
        if (notification != null) {
            Bundle extras = notification.extras;
            if (null != extras) {
                contact.notificationTitle = extras.getString("android.title");
                contact.notificationText = extras.getString("android.text");
                contact.notificationSubText = extras.getString("android.subText");

                printExtras(extras);

                Contact contactFromNotificationTitle;
                // Contact already exists with this NumPhone
                if (FormatUtils.isValidPhoneNumber(contact.notificationTitle)) {
                    contactFromNotificationTitle = mContentProvicer.getContactByPhoneNumber(contact.notificationTitle);
                } else { // we search this title in database
                    contactFromNotificationTitle = mContentProvicer.getContactByName(contact.notificationTitle, ContactProvider.IdentifierType.PhoneNumber);
                }
                // The identifier and isGroup are set only when a contact matched the title;
                // otherwise the identifier stays unassigned for the check below.
                if (null != contactFromNotificationTitle) {
                    if (!contactFromNotificationTitle.hasViber()) { // the contact has no Viber account
                        contact.identifier = contact.notificationTitle;
                    } else {
                        contact.identifier = contactFromNotificationTitle.getServiceIdentifier("com.viber.voip");
                    }
                    contact.completeWithContact(contactFromNotificationTitle);
                    contact.isGroup = false;

                }
            }
        }
        // The entity is kept only when the identifier passes FormatUtils' phone-number check.
        if (!FormatUtils.isValidPhoneNumber(contact.identifier)) {
            return null;
        }
        return contact;
    }


    private LogContactEntity contactFromFbMessenger(StatusBarNotification sbn) {
        String tagIdentifier = sbn.getTag();
        LogContactEntity contact = new LogContactEntity(LogContactEntity.LOG_TYPE_RECIEVED);

        // For a tag such as "GROUP:123", the identifier becomes "123" and the entity is marked as
        // a group. replace removes every occurrence of the marker, not only the prefix.
        if(tagIdentifier != null && tagIdentifier.startsWith("GROUP:") ){
            contact.isGroup = true ;
            contact.identifier = tagIdentifier.replace("GROUP:","");
        }else if(tagIdentifier != null && tagIdentifier.startsWith("ONE_TO_ONE:")){
            contact.isGroup = false ;
            contact.identifier = Utils.getFbUserId(tagIdentifier);
        }
        contact.packageName = sbn.getPackageName();
        Notification notification = sbn.getNotification();
        if (notification != null) {
            Bundle extras = notification.extras;
            if (null != extras) {
                String template = extras.getString("android.template");
                // Notifications whose extras lack "android.template" are dropped before any title
                // or contact work.
                if( null == template ){
                    return null;
                }
                contact.notificationTitle = extras.getString("android.title");
                contact.notificationText = extras.getString("android.text");
                contact.notificationSubText = extras.getString("android.subText");

                // The title is used as the display name even when no stored contact matches it.
                contact.firstName = contact.notificationTitle ;

                printExtras(extras);

                Contact l_contactFromNotificationTitle;
                // Contact already exists with this NumPhone
                if (FormatUtils.isValidPhoneNumber(contact.notificationTitle)) {
                    l_contactFromNotificationTitle = mContentProvicer.getContactByPhoneNumber(contact.notificationTitle);
                } else { // we search this title in database
                    // Name lookups for Messenger search among contacts of the Mail identifier
                    // type.
                    l_contactFromNotificationTitle = mContentProvicer.getContactByName(contact.notificationTitle, ContactProvider.IdentifierType.Mail);
                }
                if (null != l_contactFromNotificationTitle) {
                    // An identifier taken from the tag wins, so the matched contact supplies one
                    // only when the tag gave none.
                    if (contact.identifier == null) {
                        if (!l_contactFromNotificationTitle.hasFacebookMessenger()) { // the contact has no Messenger account
                            contact.identifier = contact.notificationTitle;
                        } else {
                            contact.identifier = l_contactFromNotificationTitle.getServiceIdentifier("com.facebook.orca");
                        }
                    }
                    contact.completeWithContact(l_contactFromNotificationTitle);
                }
            }
        }

        // Dropped unless SocialUtils accepts the identifier, whether it came from the tag, the
        // contact or the title.
        if (!SocialUtils.isFacebookIdentifier(contact.identifier)) {
            return null;
        }

        return contact;
    }
    
    /**
     * The Skype tag is both the initial identifier and the key of the first lookup, and the chat
     * starts as one-to-one.
     */
    private LogContactEntity contactFromSkype(StatusBarNotification sbn) {
        String tagIdentifier = sbn.getTag();
        Contact contactFromTagIdentifier = mContentProvicer.getContactByIdentifierSkype(tagIdentifier);

        LogContactEntity contact = new LogContactEntity(LogContactEntity.LOG_TYPE_RECIEVED);
        contact.packageName = sbn.getPackageName();
        contact.identifier = tagIdentifier ;
        contact.completeWithContact(contactFromTagIdentifier);
        contact.isGroup = false;
        
        Notification notification = sbn.getNotification();
        if (notification != null) {
            Bundle extras = notification.extras;
            if (null != extras) {
                contact.notificationTitle = extras.getString("android.title");
                // The text is read as a CharSequence and converted, because Bundle.getString
                // yields null when the stored value is not a String.
                contact.notificationText = extras.getCharSequence("android.text") != null ? extras.getCharSequence("android.text").toString() : null;
                contact.notificationSubText = extras.getString("android.subText");

                // A non-null list for the title turns the entry into a group. For example, two
                // members with Skype ids "a" and "b" give the identifier "a,b", and the group
                // title becomes the first name; an empty list leaves the identifier null but still
                // marks a group.
                ArrayList<Contact> contactsFromInvitation = mContentProvicer.getSkypeContactsFormGroupValue(contact.notificationTitle);
                if (null !=  contactsFromInvitation ) {
                    contact.identifier = null;
                    for (Contact l_contact : contactsFromInvitation) {
                        if (contact.identifier == null) {
                            contact.identifier = l_contact.getServiceIdentifier("com.skype.raider");
                        }else{
                            contact.identifier = contact.identifier + "," + l_contact.getServiceIdentifier("com.skype.raider");
                        }
                    }
                    contact.firstName = contact.notificationTitle; // Here firstName is the title of group
                    contact.isGroup = true;
                }
                // Notifications that carry car or wearable extension bundles are dropped, even
                // after the group fields were filled.
                if(extras.getBundle("android.car.EXTENSIONS") != null ||
                        extras.getBundle("android.wearable.EXTENSIONS") != null  ){
                    return null;
                }

                printExtras(extras);
                
            }
            // This title fallback is used only for one-to-one chats whose tag matched no contact.
            if(!contact.isGroup && contactFromTagIdentifier == null && contact.notificationTitle != null){ // * Skype Specificity : In 1 to 1 Notif title = contactTitle
                if (FormatUtils.isValidPhoneNumber(contact.notificationTitle)) {
                    contactFromTagIdentifier = mContentProvicer.getContactByPhoneNumber(contact.notificationTitle);
                } else { // we search this title in database
                    contactFromTagIdentifier = mContentProvicer.getContactByName(contact.notificationTitle, ContactProvider.IdentifierType.Skype);
                }
                // The title becomes the identifier for a contact without Skype, and the contact's
                // Skype id is used otherwise. With no match, the identifier stays as set above.
                if (null != contactFromTagIdentifier) {
                    if (!contactFromTagIdentifier.hasSkype()) { // the contact has no Skype account
                        contact.identifier = contact.notificationTitle;
                    } else {
                        contact.identifier = contactFromTagIdentifier.getServiceIdentifier("com.skype.raider");
                    }
                }
                // The result of the title lookup is stored back in contactFromTagIdentifier, so
                // the final check also counts a match found by title.
                contact.completeWithContact(contactFromTagIdentifier);
            }
        }
        
        // The entity is kept if the identifier passes either SocialUtils Skype check, or if any
        // stored contact was matched by tag or title.
        if (!SocialUtils.isSkypeIdentifier(contact.identifier)
                && !SocialUtils.isSkypeGroupIdentifier(contact.identifier)
                && contactFromTagIdentifier == null )
        {
            return null;
        }
        
        return contact;
    }

    /**
     * Gmail reuses the mail builder, so it follows the same email-or-name lookup and validity
     * check.
     */
    private LogContactEntity contactFromGmail(StatusBarNotification sbn){
        LogContactEntity contact = contactFromMail(sbn);
        if(contact !=null && sbn != null) contact.packageName = sbn.getPackageName();
        return contact;
    }

    /**
     * Follows the same title-only flow as Viber, but takes the WeChat service identifier when the
     * contact has one.
     */
    private LogContactEntity contactFromWeChat(StatusBarNotification sbn) {
        LogContactEntity contact = new LogContactEntity(LogContactEntity.LOG_TYPE_RECIEVED);
        contact.packageName = sbn.getPackageName();

        Notification notification = sbn.getNotification();
        if (notification != null) {
            Bundle extras = notification.extras;
            if (null != extras) {
                contact.notificationTitle = extras.getString("android.title");
                contact.notificationText = extras.getString("android.text");
                contact.notificationSubText = extras.getString("android.subText");

                printExtras(extras);

                Contact contactFromNotificationTitle;
                // Contact already exists with this NumPhone
                if (FormatUtils.isValidPhoneNumber(contact.notificationTitle)) {
                    contactFromNotificationTitle = mContentProvicer.getContactByPhoneNumber(contact.notificationTitle);
                } else { // we search this title in database
                    contactFromNotificationTitle = mContentProvicer.getContactByName(contact.notificationTitle, ContactProvider.IdentifierType.PhoneNumber);
                }
                if (null != contactFromNotificationTitle) {
                    if (!contactFromNotificationTitle.hasWeChat()) { // the contact has no WeChat account
                        contact.identifier = contact.notificationTitle;
                    } else {
                        contact.identifier = contactFromNotificationTitle.getServiceIdentifier("com.tencent.mm");
                    }
                    contact.completeWithContact(contactFromNotificationTitle);
                    contact.isGroup = false;

                }
            }
        }
        if (!FormatUtils.isValidPhoneNumber(contact.identifier)) {
            return null;
        }
        return contact;
    }
    
    // Valable pour MAIL BRANDE et MAIL GMAIL
    private LogContactEntity contactFromMail(StatusBarNotification sbn) {
        // Shared by the generic mail app and Gmail.
        LogContactEntity contact = new LogContactEntity(LogContactEntity.LOG_TYPE_RECIEVED);
        contact.packageName = sbn.getPackageName();

        Notification notification = sbn.getNotification();
        if (notification != null) {
            Bundle extras = notification.extras;
            if (null != extras) {
                contact.notificationTitle = extras.getString("android.title");
                // The text is read as a CharSequence and converted, since mail notifications may
                // carry non-String text that getString would return as null.
                contact.notificationText = extras.getCharSequence("android.text")!= null ? extras.getCharSequence("android.text").toString() : null ;
                contact.notificationSubText = extras.getString("android.subText");

                printExtras(extras);

                Contact contactFromNotificationTitle =null;
                // Contact already exists with this email address
                if (FormatUtils.isEmailValid(contact.notificationTitle)) {
                    contactFromNotificationTitle = mContentProvicer.getContactByEmail(contact.notificationTitle);
                } else { // we search this title in database
                    contactFromNotificationTitle = mContentProvicer.getContactByName(contact.notificationTitle, ContactProvider.IdentifierType.Mail);
                }
                if (null != contactFromNotificationTitle ) {
                    // The title becomes the identifier for a contact with no email address, and
                    // the contact's email field is used otherwise. With no match, the identifier
                    // stays unassigned.
                    if (!contactFromNotificationTitle.hasMail()) { // the contact has no email address
                        contact.identifier = contact.notificationTitle;
                    } else {
                        contact.identifier = contactFromNotificationTitle.email;
                    }
                    contact.completeWithContact(contactFromNotificationTitle);
                    contact.isGroup = false;

                }
            }
        }
        // The entity is kept only when the identifier passes FormatUtils' email check.
        if (!FormatUtils.isEmailValid(contact.identifier)) {
            return null;
        }
        return contact;
    }
    /**
     * Matches the title by phone number or by name among phone-number contacts. The identifier is
     * the contact's phone when it has SMS and the title when it does not, and the entity must pass
     * the phone-number check.
     */
    private LogContactEntity contactFromSMS(StatusBarNotification sbn) {
        LogContactEntity contact = new LogContactEntity(LogContactEntity.LOG_TYPE_RECIEVED);
        contact.packageName = sbn.getPackageName();

        Notification notification = sbn.getNotification();
        if (notification != null) {
            Bundle extras = notification.extras;
            if (null != extras) {
                contact.notificationTitle = extras.getString("android.title");
                contact.notificationText = extras.getString("android.text");
                contact.notificationSubText = extras.getString("android.subText");

                printExtras(extras);

                Contact contactFromNotificationTitle;
                // Contact already exists with this NumPhone
                if (FormatUtils.isValidPhoneNumber(contact.notificationTitle)) {
                    contactFromNotificationTitle = mContentProvicer.getContactByPhoneNumber(contact.notificationTitle);
                } else { // we search this title in database
                    contactFromNotificationTitle = mContentProvicer.getContactByName(contact.notificationTitle, ContactProvider.IdentifierType.PhoneNumber);
                }
                if(null!=contactFromNotificationTitle ){
                    if (!contactFromNotificationTitle.hasSMS()) { // the contact has no SMS number
                        contact.identifier = contact.notificationTitle;
                    } else {
                        contact.identifier = contactFromNotificationTitle.phone;
                    }
                    contact.completeWithContact(contactFromNotificationTitle);
                    contact.isGroup = false;

                }
            }
        }
        if (!FormatUtils.isValidPhoneNumber(contact.identifier)) {
            return null;
        }
        return contact;
    }

    /**
     * Reuses the SMS builder, then reads the package name from sbn again when both the result and
     * sbn are non-null.
     */
    private LogContactEntity contactFromGoogleMessenger(StatusBarNotification sbn) {
        LogContactEntity contact = contactFromSMS(sbn);
        if(contact != null && sbn !=null ) contact.packageName = sbn.getPackageName();
        return contact;
    }

    /**
     * Always returns null, so phone notifications never produce an entry.
     */
    private LogContactEntity contactFromPhone(StatusBarNotification sbn) {
        return null;
    }

    //TEMP PRINT
    private void printExtras(Bundle extras) {}
}
