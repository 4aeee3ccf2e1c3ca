package com.telmera.slp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.telmera.slp.web.GoogleChromeProvider;
import com.telmera.smartleftpage.library.SlpLibTestSupport;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LaunchingAndWebTest {

    @Test
    public void anAppAndAWhatsAppChatAreOpenedWithTheirIntents() {
        SlpLibTestSupport.start();
        SlpLibTestSupport.set(ApplicationLauncher.class, "instance", null);
        SlpLibTestSupport.installApp("org.sample.notes", "Notes");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationLauncher launcher = ApplicationLauncher.getInstance(activity);

        launcher.openApplication("org.sample.notes");
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.sample.notes", app.getComponent().getPackageName());

        LogContactEntity chat = new LogContactEntity(LogContactEntity.LOG_TYPE_RECIEVED);
        chat.packageName = "com.whatsapp";
        chat.identifier = "33612345678@s.whatsapp.net";
        launcher.openCommunicationApp(chat, ApplicationLauncher.CommunicationType.Chat);
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, whatsApp.getAction());
        assertEquals("sms:33612345678", whatsApp.getDataString());
        assertEquals("com.whatsapp", whatsApp.getPackage());
    }

    @Test
    public void webSearchOpensTheSearchPageForTheEncodedQueryAndUrlsOpenAsGiven() {
        Application app = SlpLibTestSupport.start();
        GoogleChromeProvider web = new GoogleChromeProvider(app);
        web.openSearch(app, "weather lyon");
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("http://www.google.com/#q=weather+lyon", search.getDataString());
        assertTrue((search.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        web.openUrl(app, "https://news.example/today");
        assertEquals("https://news.example/today", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
