package com.bravimex.smartleftpage.cards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.host.LauncherHost;
import com.bravimex.smartleftpage.ui.PermissionActivity;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewLanradex;
import com.telmera.slp.nearby.LanradexService;
import com.telmera.smartleftpage.library.RowsProvider;
import com.telmera.smartleftpage.library.SlpLibTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Job: the nearby contacts card (Lanradex). Nothing in the code puts it in the card list, so the
 * test stores a list that has it (type 5), as one written by the launcher could.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyCardTest {

    private static final String LANRADEX = "app.lanradex.locator";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Page.end();
    }

    @Test
    public void withoutLanradexTheCardOffersItsInstall() throws Exception {
        SLPCardviewLanradex card = Page.card(Page.start(app, 5), SLPCardviewLanradex.class);

        assertEquals(app.getString(R.string.lanradex_not_installed), Page.text(card, R.id.slp_text_info));
        card.findViewById(R.id.slp_cardview_footer_action).performClick();
        assertEquals("market://details?id=" + LANRADEX, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutTheLocationPermissionTheCardAsksForIt() throws Exception {
        SlpLibTestSupport.installApp(LANRADEX, "Lanradex");
        SLPCardviewLanradex card = Page.card(Page.start(app, 5), SLPCardviewLanradex.class);

        assertEquals(app.getString(R.string.permission_location), Page.text(card, R.id.slp_text_info));
        card.findViewById(R.id.slp_cardview_footer_action).performClick();
        // the page's own permission screen (the system's request for the launcher comes too)
        Intent ask = shadowOf(app).getNextStartedActivity();
        while (ask.getComponent() == null) {
            ask = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION + ";" + Manifest.permission.ACCESS_FINE_LOCATION,
                ask.getStringExtra("PERMISSIONS_LIST"));
    }

    @Test
    public void theNearbyContactsOfLanradexShowAndSeeMoreOpensIt() throws Exception {
        SlpLibTestSupport.installApp(LANRADEX, "Lanradex");
        LauncherHost.grant(app, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SlpLibTestSupport.set(LanradexService.class, "instance", null);
        ContentValues lea = new ContentValues();
        lea.put("_id", 3);
        lea.put("uuid", "uuid-3");
        lea.put("display_name", "Lea");
        lea.put("is_in_ghost_mode", "OFF");
        lea.put("distance", "120m");
        lea.put("freshness", "REAL");
        lea.put("avatar_uri", "content://avatars/3");
        lea.putNull("device_contact_id");
        RowsProvider.put(LANRADEX + ".provider.contacts", lea);
        ContentValues session = new ContentValues();
        session.put("state", LanradexService.OK);
        RowsProvider.put(LANRADEX + ".provider.session", session);
        Robolectric.setupContentProvider(RowsProvider.class, LANRADEX + ".provider.contacts");
        Robolectric.setupContentProvider(RowsProvider.class, LANRADEX + ".provider.session");
        Activity activity = Page.start(app, 5);
        Page.showAgain();
        final SLPCardviewLanradex card = Page.card(activity, SLPCardviewLanradex.class);

        // the contacts come from the service after the show (the card then builds its list anew)
        Page.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((RecyclerView) card.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1;
            }
        });
        RecyclerView list = (RecyclerView) card.findViewById(R.id.recyclerView);
        Page.layout(list);
        assertEquals("Lea", Page.text(list.getChildAt(0), R.id.label));
        card.findViewById(R.id.slp_cardview_footer_see_more_action).performClick();
        assertEquals(LANRADEX, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }
}
