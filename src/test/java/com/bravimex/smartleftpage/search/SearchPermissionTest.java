package com.bravimex.smartleftpage.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.view.View;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.host.LauncherHost;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewFileSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** Job: without the storage permission the search shows its request footer; granting it fills the files card. */
@RunWith(RobolectricTestRunner.class)
public class SearchPermissionTest {

    @Test
    public void theFooterAsksForTheStoragePermissionAndGrantingItBringsTheFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "report.pdf").createNewFile());
        try (SearchPage page = SearchPage.start(app, "bing")) {
            SLPCardviewFileSearch files = page.search("repo", SLPCardviewFileSearch.class);
            View footer = page.find(R.id.slp_search_view).findViewById(R.id.slp_footer_update_layout);
            assertEquals(View.VISIBLE, footer.getVisibility());
            assertEquals(View.GONE, files.getVisibility());

            footer.performClick();
            assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    Arrays.asList(shadowOf(page.activity).getLastRequestedPermission().requestedPermissions));
            // the user allows it; the launcher comes back from the permission dialog
            LauncherHost.grant(app, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            page.hostPausesAndResumes();
            assertEquals(View.GONE, footer.getVisibility());
            // the card lists the storage in the background on that show; then the user types on
            Thread.sleep(300);
            SearchPage.idle();
            page.type("repor");
            SearchPage.await(() -> SearchPage.shown(files).equals(Collections.singletonList("report.pdf")));
            assertEquals(View.VISIBLE, files.getVisibility());
        }
    }
}
