package com.bravimex.smartleftpage.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bravimex.smartleftpage.ui.slp.SLPCardviewApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Job: apps matched as the user types (accents ignored, prefix first); a tap launches one and keeps it in the history. */
@RunWith(RobolectricTestRunner.class)
public class SearchAppsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SearchPage.installApp(app, "test.deck", "Deck");
        SearchPage.installApp(app, "test.eclair", "Éclair");
        SearchPage.installApp(app, "test.map", "Map");
    }

    @Test
    public void typingShowsMatchingAppsAndATapLaunchesOneAndKeepsItInTheHistory() throws Exception {
        try (SearchPage page = SearchPage.start(app, "bing")) {
            SLPCardviewApplication card = page.search("ec", SLPCardviewApplication.class);
            SearchPage.await(() -> SearchPage.shown(card).size() == 2);
            assertEquals("Éclair", SearchPage.shown(card).get(0));
            assertEquals("Deck", SearchPage.shown(card).get(1));

            SearchPage.tap(SearchPage.rows(card).get(0));
            Intent launched = shadowOf(app).getNextStartedActivity();
            assertEquals("test.eclair", launched.getComponent().getPackageName());
            SearchPage.await(() -> page.activity.getSharedPreferences("SLPCardviewLastSearch", 0)
                    .getString("com.bravimex.smartleftpage.LAST_SEARCH", "").contains("Éclair"));
        }
    }

    @Test
    public void aCellLeftAfterNarrowingLaunchesItsOwnApp() throws Exception {
        try (SearchPage page = SearchPage.start(app, "bing")) {
            SLPCardviewApplication card = page.search("ec", SLPCardviewApplication.class);
            SearchPage.await(() -> SearchPage.shown(card).size() == 2);
            // "dec" drops Éclair; Deck moves from the second cell to the first
            page.type("dec");
            SearchPage.await(() -> SearchPage.shown(card).size() == 1);
            assertEquals("Deck", SearchPage.shown(card).get(0));
            SearchPage.tap(SearchPage.rows(card).get(0));
            Intent launched = shadowOf(app).getNextStartedActivity();
            assertEquals("test.deck", launched.getComponent().getPackageName());
        }
    }
}
