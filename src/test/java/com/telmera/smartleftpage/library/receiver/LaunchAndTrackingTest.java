package com.telmera.smartleftpage.library.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.telmera.smartleftpage.library.SlpLibTestSupport;
import com.telmera.smartleftpage.library.activity.OpenFileActivitySLPLib;
import com.telmera.wikotracking.TrackingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import testsupport.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LaunchAndTrackingTest {

    private static Intent action(String action) {
        return new Intent(action).putExtra(SLPLibraryProviderBroadcastReceiver.ARG_SLP_LIBRARY_PACKAGE_NAME,
                SlpLibTestSupport.PKG);
    }

    @Test
    public void launchFileOpensAViewerOnAFileProviderUri() throws Exception {
        Application app = SlpLibTestSupport.start();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File doc = new File(Environment.getExternalStorageDirectory(), "Documents/Report.PDF");
        doc.getParentFile().mkdirs();
        new FileOutputStream(doc).close();

        new SLPLibraryProviderBroadcastReceiver().onReceive(app,
                action(SLPLibraryProviderBroadcastReceiver.ACTION_LAUNCH_FILE)
                        .putExtra(SLPLibraryProviderBroadcastReceiver.ARG_LAUNCH_FILE_PATH, doc.getAbsolutePath()));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenFileActivitySLPLib.class.getName(), open.getComponent().getClassName());

        OpenFileActivitySLPLib activity = Robolectric.buildActivity(OpenFileActivitySLPLib.class, open).create().get();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        Uri uri = viewer.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.bravimex.smartleftpage.provider.openfile", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Documents/Report.PDF"));
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trackingActionRelaysTheEventWithoutItsNameParameter() {
        Application app = SlpLibTestSupport.start();
        // the user accepted the tracking services (an earlier app start in this JVM may have read no consent)
        TrackingUtils.getInstance().setFabricHasEnabled(true);
        Bundle event = new Bundle();
        event.putString(SLPLibraryProviderBroadcastReceiver.EVENT_NAME, "card_opened");
        event.putString("card", "weather");
        new SLPLibraryProviderBroadcastReceiver().onReceive(app,
                action(SLPLibraryProviderBroadcastReceiver.ACTION_TRACKING)
                        .putExtra(SLPLibraryProviderBroadcastReceiver.ARG_CUSTOM_EVENT, event));
        assertEquals("event card_opened {card=weather}",
                ShadowLog.getLogsForTag(TrackingUtils.TAG).get(0).msg);
    }

    @Test
    public void trackingOfferFollowsTheRedirectsThenOpensTheLastUrl() throws Exception {
        Application app = SlpLibTestSupport.start();
        try (LocalHttpsServer server = LocalHttpsServer.start()) {
            server.answer("/click", 302, "", "Location", "https://t.tracking.example/landing?transaction_id=tx42");
            server.answer("/landing", 200, "{}");
            new SLPLibraryProviderBroadcastReceiver().onReceive(app,
                    action(SLPLibraryProviderBroadcastReceiver.ACTION_TRACKING_OFFER)
                            .putExtra(SLPLibraryProviderBroadcastReceiver.ARG_TRACKING_OFFER_URL,
                                    "https://t.tracking.example/click?offer=7&gaid={SYSTEM_GAID}")
                            .putExtra(SLPLibraryProviderBroadcastReceiver.ARG_TRACKING_OFFER_LAUNCH_URL, true));
            final AtomicReference<Intent> opened = new AtomicReference<Intent>();
            SlpLibTestSupport.waitFor(() -> {
                opened.compareAndSet(null, shadowOf(app).getNextStartedActivity());
                return opened.get() != null;
            });
            assertEquals(Intent.ACTION_VIEW, opened.get().getAction());
            assertEquals("https://t.tracking.example/landing?transaction_id=tx42", opened.get().getDataString());
            assertTrue((opened.get().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertEquals("/click?offer=7&gaid=", server.requests().get(0).pathAndQuery);
            assertNotNull(server.requests().get(1));
        }
    }
}
