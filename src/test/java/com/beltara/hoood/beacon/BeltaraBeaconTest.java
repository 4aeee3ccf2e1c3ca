package com.beltara.hoood.beacon;

import static com.beltara.hoood.BeltaraTestSupport.await;
import static com.beltara.hoood.BeltaraTestSupport.body;
import static com.beltara.hoood.BeltaraTestSupport.push;
import static com.beltara.hoood.BeltaraTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.BeltaraPrefManager;
import com.beltara.hoood.BeltaraTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeltaraBeaconTest {

    @Test
    public void beaconFromAPushIsReportedOnceInFiveMinutes() throws Exception {
        BeltaraTestSupport.start();
        BeltaraPrefManager.setToken("token-1");
        BeltaraHoood.push().init("key-1");
        BeltaraHoood.notification().onMessageReceived(
                push("{\"bl\":[{\"id\":\"b1\",\"ed\":\"edd1-ns\",\"distance\":5}]}"));
        try (LocalHttpsServer server = LocalHttpsServer.start().answer("/v1/activity", 200, "")) {
            BeltaraBeaconUtils.trackBeacon("other-ns");
            BeltaraBeaconUtils.trackBeacon("edd1-ns");
            BeltaraBeaconUtils.trackBeacon("edd1-ns");
            await(() -> body(server, "/v1/activity", 230) != null);
            JSONObject near = body(server, "/v1/activity", 230);
            assertEquals("b1", near.getString("id"));
            assertEquals("token-1", near.getString("token"));
            Thread.sleep(200);
            assertNull(request(server, "/v1/activity", 1));
        }
    }
}
