package com.bravimex.smartleftpage.cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.PopupWindow;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.host.LauncherHost;
import com.bravimex.smartleftpage.manager.PermissionManager;
import com.bravimex.smartleftpage.ui.MoreNewsActivity;
import com.bravimex.smartleftpage.ui.PermissionActivity;
import com.bravimex.smartleftpage.ui.TransitionActivity;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewCalendarEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs: the app's own screens (permission request, transition, consent popup) and a card's "hide". */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        LauncherHost.endProcess();
    }

    @Test
    public void permissionActivityAsksForThePermissionsAndReportsBack() throws Exception {
        Activity page = Page.start(app, 7);
        final boolean[] reported = {false};
        PermissionActivity.requestPermissionsWithCallback(page, new String[]{Manifest.permission.READ_CALENDAR,
                Manifest.permission.READ_CONTACTS}, new PermissionManager.PermissionCallback() {
            @Override
            public void permissionRequestCompleted() {
                reported[0] = true;
            }
        });
        Intent request = shadowOf(app).getNextStartedActivity();
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();

        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(reported[0]);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void transitionActivityStartsTheComponentOfItsExtra() {
        Intent transition = new Intent("com.bravimex.smartleftpage.Transition")
                .putExtra(TransitionActivity.START_PACKAGE, MoreNewsActivity.class.getName())
                .putExtra("from", "notification");
        assertEquals(TransitionActivity.class.getName(),
                app.getPackageManager().resolveActivity(transition, 0).activityInfo.name);
        Robolectric.buildActivity(TransitionActivity.class, transition).setup();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MoreNewsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("notification", started.getStringExtra("from"));
    }

    @Test
    public void declinedConsentIsStoredAndThePopupCloses() throws Exception {
        Page.start(app, 7);
        PopupWindow consent = shadowOf(app).getLatestPopupWindow();
        consent.getContentView().findViewById(R.id.cancel).performClick();

        assertFalse(consent.isShowing());
        assertEquals(0, app.getSharedPreferences("private", 0).getInt("private_policy", -1));
    }

    @Test
    public void hidingTheLastCardLeavesTheEmptyStateAndItsDisableFooter() throws Exception {
        Activity activity = Page.start(app, 7);
        Page.menu(Page.card(activity, SLPCardviewCalendarEvent.class), app.getString(R.string.slp_cardview_menu_hide));

        assertNull(Page.card(activity, SLPCardviewCalendarEvent.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.slp_layout_empty_states_no_card).getVisibility());
        activity.findViewById(R.id.slp_footer_disable_slp).performClick();
        // the launcher's own settings, where the page can be turned off
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_APPLICATION_PREFERENCES, settings.getAction());
        assertEquals(app.getString(R.string.launcherpackage), settings.getPackage());
    }
}
