/*
 * Launches other apps on the device, either plainly by package name or aimed at a contact or list
 * of contacts, and reports which communication apps fit a set of contacts. Callers get the single
 * shared instance through getInstance, which also sets the activity used to start intents.
 * openCommunicationApp turns a log entry into a Contact, from a provider lookup or by conversion,
 * then picks a branch by package name. Each branch ends in a private action method that builds and
 * starts one intent. Most action methods catch and log their own failures, so a failed launch
 * usually just does nothing visible.
 */
package com.telmera.slp.app;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import app.lanradex.Lanradex;
import app.lanradex.model.LanradexContact;

import com.bravimex.smartleftpage.SLPUIManager;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.smartleftpage.library.provider.application.ApplicationEntry;
import com.telmera.smartleftpage.library.provider.application.ApplicationProvider;
import com.telmera.smartleftpage.library.provider.contact.Contact;
import com.telmera.smartleftpage.library.provider.contact.ContactProvider;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;
import com.telmera.wikotracking.TrackingUtils;

import java.util.ArrayList;

public class ApplicationLauncher {
    public static final String TAG = ApplicationLauncher.class.getName();

    /**
     * Created on the first getInstance call and then reused, so the context, contact provider and
     * package manager always come from the first activity's application context.
     */
    private static ApplicationLauncher instance;
    /**
     * The activity passed on the latest call is the one used to start later launches.
     */
    public static ApplicationLauncher getInstance(Activity activity) {
        // Only the first call runs the constructor; every later call just swaps the activity that
        // the action methods start intents from.
        if(instance == null)
            instance = new ApplicationLauncher(activity);
        else
            instance.mActivity = activity;
        return instance;
    }

    private Activity mActivity;
    private Context mContext;
    private ContactProvider mContactProvider;
    private PackageManager mPackageManager;

    private ApplicationLauncher(Activity activity) {
        mActivity = activity;
        // Taken from the application context, so these fields keep working after getInstance swaps
        // in another activity.
        mContext = activity.getApplicationContext();
        mContactProvider = new ContactProvider(mContext);
        mPackageManager = mContext.getPackageManager();
    }

    public void openApplication(ApplicationEntry entity) {
        if(entity != null) {
            // A null entry does nothing; otherwise the call goes through the package-name
            // overload.
            openApplication(entity.packageName);
        }
    }

    public void openApplication(String packageName) {
        if(packageName != null) {
            try {
                // getLaunchIntentForPackage returns null for a package without a launcher entry;
                // whatever startActivity then throws is caught and printed, so nothing opens.
                Intent launcherIntent = mPackageManager.getLaunchIntentForPackage(packageName);
                mActivity.startActivity(launcherIntent);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void openCommunicationApp(LogContactEntity entity, CommunicationType type) {
        // Uses the package stored on the entity itself; an entity without one is ignored.
        if(entity != null && entity.packageName != null) {
            openCommunicationApp(entity, type, entity.packageName);
        }
    }

    public void openCommunicationApp(LogContactEntity entity, CommunicationType type, String packageName) {
        if(entity != null && packageName != null) {

            // Lanradex is opened through its SDK using entity.uid, without any contact lookup.
            if(packageName.equalsIgnoreCase("app.lanradex.locator")) {
                actionLanradex(entity);
            } else {
                // A contact found by id gets the entity's identifier recorded under packageName
                // and its group flag copied, so the dispatch sees this log entry's data. If no
                // contact is found, the entity is converted into a Contact instead.
                Contact contact = mContactProvider.getContactByID(entity.contactId);
                if(contact == null) {
                    contact = Contact.toContact(entity);
                } else {
                    contact.addService(packageName, entity.identifier);
                    contact.isGroup = entity.isGroup;
                }

                openCommunicationApp(contact, type, packageName);
            }
        }
    }

    /**
     * The identifier from the default app's entry, or from packageName's entry when the default
     * one is missing.
     */
    private static String getServiceIdentifier(Contact contact, String defaultPackageName, String packageName) {
        String identifier = contact.getServiceIdentifier(defaultPackageName);
        // If neither entry has an identifier the result is null, and actionDialer then starts
        // nothing.
        if(identifier == null) {
            identifier = contact.getServiceIdentifier(packageName);
        }
        return identifier;
    }

    /**
     * Branches are tested in order and the first match wins. Comparisons ignore case, and each
     * default package is read from ContactProvider on every call. A package matching no branch
     * does nothing. The contacts branch passes the contact id rather than a service identifier.
     */
    public void openCommunicationApp(Contact contact, CommunicationType type, String packageName) {
        if(contact != null && packageName != null) {
            if(packageName.equalsIgnoreCase("com.android.contacts") || packageName.equalsIgnoreCase(ContactProvider.getDefaultContact())) {
                actionContact(contact.id);
            } else if(packageName.equalsIgnoreCase("com.google.android.apps.messaging") || packageName.equalsIgnoreCase("com.android.mms") || packageName.equalsIgnoreCase(ContactProvider.getDefaultAppSms())) {
                // The intent is aimed at packageName whatever entry the identifier comes from.
                actionSMS(getServiceIdentifier(contact, ContactProvider.getDefaultAppSms(), packageName), packageName);
            } else if(packageName.equalsIgnoreCase("com.android.dialer") || packageName.equalsIgnoreCase("com.android.phone") || packageName.equalsIgnoreCase(ContactProvider.getDefaultDialer())) {
                // The call intent is not aimed at any package, so the system resolves ACTION_CALL
                // itself.
                actionDialer(getServiceIdentifier(contact, ContactProvider.getDefaultDialer(), packageName));
            } else if(packageName.equalsIgnoreCase("com.whatsapp")) {
                actionWhatsApp(contact.getServiceIdentifier("com.whatsapp"));
            } else if(packageName.equalsIgnoreCase("com.viber.voip")) {
                actionViber(contact.getServiceIdentifier("com.viber.voip"));
            } else if(packageName.equalsIgnoreCase("com.facebook.orca")) {
                // The group flag chooses between the group-thread URI and the user URI in
                // actionFbMessenger.
                actionFbMessenger(contact.getServiceIdentifier("com.facebook.orca"), contact.isGroup);
            } else if(packageName.equalsIgnoreCase("com.skype.raider")) {
                // type is passed on so the Skype URI can ask for chat, an audio call or a video
                // call.
                actionSkype(contact.getServiceIdentifier("com.skype.raider"), type);
            } else if(packageName.equalsIgnoreCase("com.google.android.gm")) {
                actionGmail(contact.getServiceIdentifier("com.google.android.gm"));
            } else if(packageName.equalsIgnoreCase("com.android.email")) {
                actionMail(contact.getServiceIdentifier("com.android.email"));
            } else if(packageName.equalsIgnoreCase("com.tencent.mm")) {
                actionWeChat(contact.getServiceIdentifier("com.tencent.mm"));
            }
        }
    }

    /**
     * With more than one contact, only the SMS, Skype, Gmail and email branches run, and any other
     * package does nothing. Exactly one contact goes through the single-contact dispatch. An empty
     * list does nothing.
     */
    public void openCommunicationApp(ArrayList<Contact> contacts, CommunicationType type, String packageName) {
        if(contacts != null && packageName != null) {
            if(contacts.size() > 1) {
                // Identifiers are looked up under packageName only. Unlike the single-contact SMS
                // path, the default SMS app's entry is not tried first.
                ArrayList<String> emails = getIdentifierFromContacts(contacts, packageName);
                if(packageName.equalsIgnoreCase("com.google.android.apps.messaging") || packageName.equalsIgnoreCase("com.android.mms") || packageName.equalsIgnoreCase(ContactProvider.getDefaultAppSms())) {
                    actionSMS(emails, packageName);
                } else if(packageName.equalsIgnoreCase("com.skype.raider")) {
                    actionSkype(emails, type);
                } else if(packageName.equalsIgnoreCase("com.google.android.gm")) {
                    actionGmail(emails);
                } else if(packageName.equalsIgnoreCase("com.android.email")) {
                    actionMail(emails);
                }
            } else if(contacts.size() == 1) {
                openCommunicationApp(contacts.get(0), type, packageName);
            }
        }
    }

    /**
     * Keeps contact order and drops contacts without an identifier for packageName. For example,
     * three contacts where the second has none give a two-element list.
     */
    private ArrayList<String> getIdentifierFromContacts(ArrayList<Contact> contacts, String packageName) {
        ArrayList<String> list = new ArrayList<>();

        for(Contact contact : contacts) {
            String id = contact.getServiceIdentifier(packageName);
            if(id != null) {
                list.add(id);
            }
        }
        return list;
    }

    /**
     * The contact id is appended as a path segment. An id of 42 gives the Contacts CONTENT_URI
     * followed by /42, and the view intent opens in a new task.
     */
    private void actionContact(String contactId) {
        try {
            if(contactId != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri lookupUri = ContactsContract.Contacts.CONTENT_URI;
                lookupUri = Uri.withAppendedPath(lookupUri, contactId);
                intent.setData(lookupUri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    private void actionSMS(String number, String packageName) {
        ArrayList<String> list = new ArrayList<>();
        // A null number is added as-is and is joined into the URI text by the list overload.
        list.add(number);
        actionSMS(list, packageName);
    }
    /**
     * Each number is followed by a semicolon, then the last character is cut off. For example, 111
     * and 222 give "111;222;", which becomes smsto:111;222. With an empty list, substring(0, -1)
     * throws, the catch logs it and nothing starts.
     */
    private void actionSMS(ArrayList<String> numbers, String packageName) {
        try {
            String numbersStr = "";
            for(String n : numbers) {
                numbersStr += n + ";";
            }

            Uri sms_uri = Uri.parse("smsto:" + numbersStr.substring(0, numbersStr.length()-1));
            Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
            if(packageName != null) {
                // setPackage limits resolution to that package, so no chooser of other SMS apps
                // appears.
                sms_intent.setPackage(packageName);
            }
            mActivity.startActivity(sms_intent);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    private void actionDialer(String number) {
        try {
            // From Android M on, CALL_PHONE is a runtime permission that ACTION_CALL needs.
            // Without it the method returns silently rather than starting the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(mContext.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

            }
            if (number != null) {
                Uri uri = Uri.parse("tel:" + number);
                Intent intent = new Intent(Intent.ACTION_CALL, uri);
                mActivity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        }
    }

    private void actionGmail(String email) {
        ArrayList<String> emails = new ArrayList<>();
        emails.add(email);
        actionGmail(emails);
    }
    /**
     * If the app is not installed, its store page opens and the method returns without composing
     * anything.
     */
    private void actionGmail(ArrayList<String> emails) {
        try {
            if(!ApplicationProvider.isAppInstalled("com.google.android.gm", mContext)) {
                ApplicationProvider.goToMarket("com.google.android.gm", mContext);
                return;
            }

            // EXTRA_EMAIL expects a String array, so the list is copied element by element.
            String[] list = new String[emails.size()];
            for(int i = 0; i < emails.size(); i++) {
                list[i] = emails.get(i);
            }

            Intent newEmail = new Intent(android.content.Intent.ACTION_VIEW);
            // The explicit class name means only that activity can receive the intent. If it does
            // not exist, startActivity throws and the catch logs it.
            newEmail.setClassName("com.google.android.gm","com.google.android.gm.ComposeActivityGmailExternal");
            newEmail.putExtra(android.content.Intent.EXTRA_EMAIL, list);
            newEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(newEmail);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    private void actionMail(String email) {
        try {
            ArrayList<String> emails = new ArrayList<>();
            emails.add(email);
            actionMail(emails);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }
    /**
     * Unlike actionGmail, there is no install check and no new-task flag. A missing component
     * surfaces as a caught, logged exception.
     */
    private void actionMail(ArrayList<String> emails) {
        try {
            String[] list = new String[emails.size()];
            for(int i = 0; i < emails.size(); i++) {
                list[i] = emails.get(i);
            }

            Intent newEmail = new Intent(android.content.Intent.ACTION_VIEW);
            newEmail.setClassName("com.android.email","com.android.email.activity.ComposeActivityEmail");
            newEmail.putExtra(android.content.Intent.EXTRA_EMAIL, list);
            mActivity.startActivity(newEmail);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    private void actionFbMessenger(String id, boolean isGroup) {
        try {
            // A null or non-numeric id throws here before any intent is built, and the outer catch
            // logs it.
            long _id =  Long.parseLong(id);

            Uri uri = isGroup ? Uri.parse("fb-messenger://groupthreadfbid/") : Uri.parse("fb-messenger://user/");
            try{
                // The id is appended as a path segment under the user or group-thread URI. For
                // example, 12345 with isGroup false targets the user path with 12345 added.
                uri = ContentUris.withAppendedId(uri, _id);

                // opens the conversation with the given facebook id
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (Exception e) {
                Intent intent = mPackageManager.getLaunchIntentForPackage("com.facebook.orca");
                mActivity.startActivity(intent);
                // After falling back to the app's launcher, the exception is rethrown so the outer
                // block still logs why the direct link failed. If the fallback start itself
                // throws, that exception is logged instead.
                throw e;
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        }
    }

    private void actionLanradex(LogContactEntity entity) {
        try {
            // Only entity.uid reaches the Lanradex SDK, which opens that contact on its map.
            LanradexContact contact = new LanradexContact(entity.uid);
            Lanradex.with(mActivity).openContactOnMap(contact);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        }
    }

    private void actionWeChat(String id) {
        try {
            // Opens the package's launcher activity in a new task. When the package is not
            // installed, the launch intent is null and the resulting exception is caught and
            // logged.
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        }
    }

    private void actionWhatsApp(String id) {
        try {
            if(id.endsWith("@g.us")) {
                Intent intent = mPackageManager.getLaunchIntentForPackage("com.whatsapp");
                mActivity.startActivity(intent);
            } else {
                Uri uri = Uri.parse("sms:" + id.replace("@s.whatsapp.net", ""));
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                sendIntent.setPackage("com.whatsapp");
                mActivity.startActivity(sendIntent);
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        }
    }

    private void openWhatsApp(String id) {
        try {
            Cursor c = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                            ContactsContract.Data._ID },
                    ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
                    new String[]{ id }, null);
            c.moveToFirst();
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/" + c.getString(0)));
            mActivity.startActivity(sendIntent);
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        }
    }

    private void actionViber(String id) {
        try {
            // If the app is missing, the store page opens and the method returns without building
            // an intent.
            if(!ApplicationProvider.isAppInstalled("com.viber.voip", mContext)) {
                ApplicationProvider.goToMarket("com.viber.voip", mContext);
                return;
            }

            // Uri.encode escapes characters such as + and spaces, so +331 becomes tel:%2B331
            // before being handed to the explicit activity.
            Uri uri = Uri.parse("tel:" + Uri.encode(id));
            Intent viberIntent = new Intent(Intent.ACTION_VIEW);
            viberIntent.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
            viberIntent.setData(uri);
            mActivity.startActivity(viberIntent);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        }
    }

    /**
     * In the shown code, only the Skype path reads this value, to choose the URI suffix.
     */
    public enum CommunicationType {
        Chat,
        Video,
        Audio
    }
    private void actionSkype(String id, CommunicationType type) {
        ArrayList<String> ids = new ArrayList<>();
        // A comma-separated id is split into separate ids, so "a,b" becomes two entries. This
        // sends the list overload to its plain-launch branch. A null id throws here, outside any
        // try block, to the caller.
        if(id.contains(",")) {
            String[] list = id.split(",");
            for(int i = 0; i < list.length; i++) {
                ids.add(list[i]);
            }
        } else {
            ids.add(id);
        }
        actionSkype(ids, type);
    }
    private void actionSkype(ArrayList<String> id, CommunicationType type) {
        try {
            if(!ApplicationProvider.isAppInstalled("com.skype.raider", mContext)) {
                ApplicationProvider.goToMarket("com.skype.raider", mContext);
                return;
            }

            // The deep link is built only for exactly one id, so the join loop yields that id
            // unchanged. A null list, an empty list or several ids all fall back to the app's
            // launcher.
            if(id != null && id.size() == 1) {
                String idStr = null;
                for(String str : id) {
                    if(idStr == null) {
                        idStr = str;
                    } else {
                        idStr = idStr + ";" + str;
                    }
                }
                // Video gives skype:abc?call&video=true, Audio gives skype:abc?call, and Chat or a
                // null type gives skype:abc?chat.
                String url = "skype:" + (type == CommunicationType.Video ? idStr + "?call&video=true" : type == CommunicationType.Audio ? idStr + "?call" : idStr + "?chat");
                Uri uri = Uri.parse(url);
                Intent skypeIntent = new Intent(Intent.ACTION_VIEW, uri);
                skypeIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
                skypeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(skypeIntent);
            } else {
                Intent intent = mPackageManager.getLaunchIntentForPackage("com.skype.raider");
                mActivity.startActivity(intent);
            }
        } catch(Exception e) {
            // Failures here go to TrackingUtils instead of being printed and logged like the other
            // actions.
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
    }

    /**
     * Get list of compatible applications install on the device for the given log contacts list
     *
     * @param contacts LogContactEntity list
     * @return List of package names
     */
    public ArrayList<String> getAvailablePackageForLogContact(ArrayList<LogContactEntity> contacts) {
        ArrayList<String> list = new ArrayList<>();
        if(contacts != null) {
            // A null list returns an empty list. Otherwise the log entries are converted by the
            // provider and filtered the same way as Contact lists.
            ArrayList<Contact> listContact = mContactProvider.logsToContacts(contacts);
            list = getAvailablePackageForContacts(listContact);
        }
        return list;
    }

    /**
     * Get list of compatible applications install on the device for the given contacts list
     *
     * @param contacts Contact list
     * @return List of package names
     */
    public ArrayList<String> getAvailablePackageForContacts(ArrayList<Contact> contacts) {
        ArrayList<String> packageList = new ArrayList<>();
        if(contacts != null) {
            // More than one contact asks the provider for the apps usable with several recipients
            // at once.
            boolean isMultiple = contacts.size() > 1;
            ArrayList<ApplicationEntry> list = SLPUIManager.getInstance().getApplicationProvider().getCommunicationApps(isMultiple);
            for(ApplicationEntry entry : list) {
                boolean available = false;
                // A package is kept only if every contact has it; the loop stops at the first
                // contact without it. An empty contact list leaves available false, so the result
                // is empty.
                for(Contact contact : contacts) {
                    available = contact.hasApplication(entry.packageName);
                    if(!available) {
                        break;
                    }
                }

                if(available) {
                    packageList.add(entry.packageName);
                }
            }
        }
        return packageList;
    }

    /**
     * Get list of compatible applications install on the device for the given contact
     *
     * @param contact Contact
     * @return List of package names
     */
    public ArrayList<String> getAvailablePackageForContact(Contact contact, boolean excludeContacts) {
        ArrayList<String> packageList = new ArrayList<>();


        ArrayList<ApplicationEntry> list = SLPUIManager.getInstance().getApplicationProvider().getCommunicationApps(false);
        for(ApplicationEntry entry : list) {
            Log.d(TAG, "DEMO MODE tested: "+entry.packageName+" "+contact.name);
            // When demo mode is enabled, every communication app is added whether or not the
            // contact has it.
            if(contact.hasApplication(entry.packageName) || DemoMode.getInstance().isEnabled()) {
                Log.d(TAG, "DEMO MODE result: true");
                packageList.add(entry.packageName);
            }
        }

        if(excludeContacts) {
            // Removes only the literal com.android.contacts entry; a different default contacts
            // package stays in the list.
            packageList.remove("com.android.contacts");
        }

        return packageList;
    }
}
