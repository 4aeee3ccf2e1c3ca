/*
 * Holds one contact together with a map from app package names to the identifier the contact has
 * in each app, and answers which calling or messaging apps can reach the contact. toContact builds
 * a contact from a LogContactEntity and passes its identifier through addService. addService
 * records the identifier in the map and fills phone or email the first time a phone or mail app
 * supplies a valid value. The has... checks then consult the map or those two fields. As a
 * Parcelable, the contact carries only its scalar fields across a parcel.
 */
package com.telmera.smartleftpage.library.provider.contact;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmera.utils.FormatUtils;

import java.util.HashMap;

public class Contact implements Parcelable {
    
    public long timesUsed;
    
    public long lastTimeUsed;
    
    public String id;
    
    public String name;
    
    public String firstName;
    
    public String lastName;
    
    public String email;
    
    public String phone;
    
    public boolean isGroup;
    
    public boolean starred;
    
    public String accountType;

    /**
     * Created lazily by addService or getAllServices; while it is null, lookups return null or
     * false.
     */
    private HashMap<String, String> mServices;
    
    public Contact() {
    }
    
    /**
     * Returns null for null input. For the SMS, Messages, dialer and phone packages, the same
     * identifier is also registered under the default SMS app, Google Messages and the default
     * dialer. For example, a row from com.android.dialer ends up with up to four map entries
     * pointing at one number. If a default app is null, addService skips that entry because of its
     * null check.
     */
    public static Contact toContact(LogContactEntity data) {
        Contact contact = null;
        if (data != null) {
            contact = new Contact();
            if (data.packageName != null) {
                if (data.packageName.equalsIgnoreCase("com.android.mms")
                        || data.packageName.equalsIgnoreCase("com.google.android.apps.messaging")
                        || data.packageName.equalsIgnoreCase("com.android.dialer")
                        || data.packageName.equalsIgnoreCase("com.google.android.dialer")
                        || data.packageName.equalsIgnoreCase("com.android.phone")) {
                    contact.addService(ContactProvider.getDefaultAppSms(), data.identifier);
                    contact.addService("com.google.android.apps.messaging", data.identifier);
                    contact.addService(ContactProvider.getDefaultDialer(),
                            data.identifier);
                    contact.addService(data.packageName, data.identifier);
                } else {
                    contact.addService(data.packageName, data.identifier);
                }
            }
            contact.id = data.contactId;
            contact.name = data.displayName();
            contact.firstName = data.firstName;
            contact.lastName = data.lastName;
            contact.starred = data.starred;
            contact.isGroup = data.isGroup;
        }
        return contact;
    }

    /**
     * Stores the given map itself rather than a copy, so later changes made through either
     * reference are shared.
     */
    public void setServices(HashMap<String, String> services) {
        mServices = services;
    }

    /**
     * A null package or identifier is ignored. A second call for the same package replaces its
     * earlier identifier.
     */
    public void addService(String packageName, String identifier) {
        if (packageName == null || identifier == null)
            return;

        if (mServices == null) {
            mServices = new HashMap<>();
        }
        mServices.put(packageName, identifier);

        // phone is set only while it is still null, from the first phone-like package whose
        // identifier passes FormatUtils.isValidPhoneNumber. An invalid identifier leaves phone
        // null, so a later call can still fill it. A null default SMS app simply fails its
        // equalsIgnoreCase test.
        if (phone == null && (packageName.equalsIgnoreCase("com.android.dialer")
            || packageName.equalsIgnoreCase("com.google.android.dialer")
                || packageName.equalsIgnoreCase("com.android.phone")
            || packageName.equalsIgnoreCase("com.whatsapp")
            || packageName.equalsIgnoreCase("com.viber.voip")
            || packageName.equalsIgnoreCase("com.tencent.mm")
            || packageName.equalsIgnoreCase("com.android.mms")
                || packageName.equalsIgnoreCase(ContactProvider.getDefaultAppSms())
            || packageName.equalsIgnoreCase("com.google.android.apps.messaging"))) {
            phone = FormatUtils.isValidPhoneNumber(identifier) ? identifier : null;
        }
        // email is filled the same way, from Gmail or the stock email app, when the identifier
        // passes FormatUtils.isEmailValid.
        if (email == null && (packageName.equalsIgnoreCase("com.google.android.gm")
                || packageName.equalsIgnoreCase("com.android.email"))) {
            email = FormatUtils.isEmailValid(identifier) ? identifier : null;
        }

    }

    public void removeService(String packageName) {
        if (mServices != null) {
            mServices.remove(packageName);
        }
    }

    public String getServiceIdentifier(String packageName) {
        if (mServices == null) {
            return null;
        }
        return mServices.get(packageName);
    }

    /**
     * Never returns null, and it returns the internal map itself, so a caller that adds or removes
     * entries changes this contact.
     */
    public HashMap<String, String> getAllServices() {
        if (mServices == null) {
            mServices = new HashMap<>();
        }
        return mServices;
    }

    /**
     * True only when the package maps to a non-null identifier. Since addService rejects null
     * identifiers, this matches the key being present unless a map passed to setServices holds
     * null values.
     */
    public boolean hasApplication(String packageName) {
        if (mServices == null) {
            return false;
        }
        if (mServices.get(packageName) != null) {
            return true;
        }
        return false;
    }

    /**
     * WhatsApp, Viber and WeChat count as available either from an explicit map entry or from any
     * known phone number. Messenger and Skype need an explicit entry.
     */
    public boolean hasWhatsApp() {
        return hasApplication("com.whatsapp") || phone != null;
    }
    
    public boolean hasViber() {
        return hasApplication("com.viber.voip") || phone != null;
    }
    
    public boolean hasFacebookMessenger() {
        return hasApplication("com.facebook.orca");
    }
    
    public boolean hasSkype() {
        return hasApplication("com.skype.raider");
    }
    
    public boolean hasGmail() {
        return hasApplication("com.google.android.gm") || email != null;
    }
    
    public boolean hasWeChat() {
        return hasApplication("com.tencent.mm") || phone != null;
    }
    
    /**
     * Dialer, SMS and Google Messages availability depend only on phone, and mail only on email,
     * whatever the service map holds.
     */
    public boolean hasDialer() {
        return phone != null;
    }
    
    public boolean hasMail() {
        return email != null;
    }
    
    public boolean hasSMS() {
        return phone != null;
    }
    
    public boolean hasGoogleMessenger() {
        return phone != null;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * The write order must match the reading constructor below exactly, and each boolean takes one
     * byte. timesUsed, lastTimeUsed and the service map are not written, so an unparceled copy has
     * zero usage counts and no services.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeByte((byte) (this.isGroup ? 1 : 0));
        dest.writeByte((byte) (this.starred ? 1 : 0));
        dest.writeString(this.accountType);
    }
    
    /**
     * Reads the fields in the same order writeToParcel wrote them; any nonzero byte becomes true.
     */
    protected Contact(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.isGroup = in.readByte() != 0;
        this.starred = in.readByte() != 0;
        this.accountType = in.readString();
    }
    
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }
        
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
