package com.bravimex.smartleftpage.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs: the search opened by a tap on the bar or a drag on the cards, closed by back, a tap or a swipe up. */
@RunWith(RobolectricTestRunner.class)
public class SearchOpenCloseTest {
    private static final int IN_PAGE = 1;
    private static final int NONE = 0;
    private static final int GOOGLE = 3;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static int display() {
        return SLPUIManager.getInstance().getCurrentSearchDisplay();
    }

    @Test
    public void tapOpensTheInPageSearchAndBackTapAndSwipeUpCloseIt() throws Exception {
        try (SearchPage page = SearchPage.start(app, "bing")) {
            page.tapSearchBar();
            assertTrue(page.searchShown());
            assertEquals(IN_PAGE, display());
            // the page's back (what the launcher's back reaches through MainViewProxy.onBackPress)
            assertTrue(SLPUIManager.getInstance().onBackPressed());
            SearchPage.idle(1000);
            assertEquals(NONE, display());
            assertFalse(page.searchShown());

            // a tap on the results area closes it, then a one-finger swipe up does
            page.tapSearchBar();
            View screen = page.find(R.id.slp_search_view_layout);
            SearchPage.touch(screen, MotionEvent.ACTION_DOWN, 200, 900);
            SearchPage.touch(screen, MotionEvent.ACTION_UP, 200, 900);
            SearchPage.idle(1000);
            assertEquals(NONE, display());
            page.tapSearchBar();
            screen = page.find(R.id.slp_search_view_layout);
            SearchPage.touch(screen, MotionEvent.ACTION_DOWN, 200, 900);
            SearchPage.touch(screen, MotionEvent.ACTION_MOVE, 205, 600);
            SearchPage.touch(screen, MotionEvent.ACTION_UP, 205, 300);
            SearchPage.idle(1000);
            assertEquals(NONE, display());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void dragDownOnTheCardsOpensTheInPageSearch() throws Exception {
        try (SearchPage page = SearchPage.start(app, "bing")) {
            View cards = page.find(R.id.slp_scrollview);
            SearchPage.touch(cards, MotionEvent.ACTION_DOWN, 300, 200);
            for (int y = 250; y <= 1400; y += 50) {
                SearchPage.touch(cards, MotionEvent.ACTION_MOVE, 300, y);
            }
            SearchPage.touch(cards, MotionEvent.ACTION_UP, 300, 1400);
            SearchPage.idle(1000);
            assertEquals(IN_PAGE, display());
            assertTrue(page.searchShown());
        }
    }

    @Test
    public void whenTheConfigNamesGoogleTheSystemSearchOpensInstead() throws Exception {
        try (SearchPage page = SearchPage.start(app, "Google")) {
            page.tapSearchBar();
            assertEquals(GOOGLE, display());
            SearchPage.idle(300);
            Intent search = shadowOf(app).getNextStartedActivity();
            assertEquals("android.search.action.GLOBAL_SEARCH", search.getAction());
            assertFalse(page.searchShown());
            // the page comes back by itself behind the system search
            SearchPage.idle(1000);
            assertEquals(NONE, display());
        }
    }
}
