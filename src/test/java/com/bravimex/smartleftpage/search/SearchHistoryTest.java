package com.bravimex.smartleftpage.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewApplication;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewLastSearch;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewSearchOnWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Job: the last searches shown as chips on an empty search; a tap runs one again, one can be removed. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    @Test
    public void chipsOfTheLastSearchesRunAgainAndOneIsRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchPage.installApp(app, "test.map", "Map");
        try (SearchPage page = SearchPage.start(app, "bing")) {
            // an app opened, then a web search
            SLPCardviewApplication apps = page.search("map", SLPCardviewApplication.class);
            SearchPage.await(() -> SearchPage.rows(apps).size() == 1);
            SearchPage.tap(SearchPage.rows(apps).get(0));
            page.type("zq");
            SLPCardviewSearchOnWeb web = page.card(SLPCardviewSearchOnWeb.class);
            SearchPage.await(() -> web.getVisibility() == View.VISIBLE);
            web.findViewById(R.id.slp_cardview_footer_action).performClick();
            shadowOf(app).clearNextStartedActivities();

            page.find(R.id.clear_edit_text).performClick();
            SLPCardviewLastSearch history = page.card(SLPCardviewLastSearch.class);
            SearchPage.await(() -> SearchPage.shown(history).equals(Arrays.asList("zq", "Map")));
            assertEquals(View.VISIBLE, history.getVisibility());

            SearchPage.rows(history).get(1).performClick();
            assertEquals("test.map", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

            // a long press shows the chip's delete icon
            SearchPage.await(() -> SearchPage.shown(history).equals(Arrays.asList("Map", "zq")));
            View chip = SearchPage.rows(history).get(1);
            chip.performLongClick();
            SearchPage.idle(300);
            chip.findViewById(R.id.last_search_item_icon_delete).performClick();
            SearchPage.await(() -> SearchPage.shown(history).equals(Arrays.asList("Map")));
            SearchPage.await(() -> !page.activity.getSharedPreferences("SLPCardviewLastSearch", 0)
                    .getString("com.bravimex.smartleftpage.LAST_SEARCH", "").contains("zq"));
            assertFalse(page.activity.getSharedPreferences("SLPCardviewLastSearch", 0)
                    .getString("com.bravimex.smartleftpage.LAST_SEARCH", "").isEmpty());
        }
    }

    @Test
    public void aStoredEntryWithoutKeywordIsLeftOutAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences stored = app.getSharedPreferences("SLPCardviewLastSearch", 0);
        stored.edit().putString("com.bravimex.smartleftpage.LAST_SEARCH",
                "[{\"type\":6,\"data\":[]},{\"kw\":\"zq\",\"type\":6,\"data\":[]}]").apply();
        try (SearchPage page = SearchPage.start(app, "bing")) {
            SLPCardviewLastSearch history = page.search("", SLPCardviewLastSearch.class);
            SearchPage.await(() -> SearchPage.shown(history).equals(Arrays.asList("zq")));
            // one entry left in storage
            SearchPage.await(() -> stored.getString("com.bravimex.smartleftpage.LAST_SEARCH", "").split("\"type\"").length == 2);
        }
    }
}
