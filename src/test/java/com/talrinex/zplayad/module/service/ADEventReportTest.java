/*
 * Checks that AdReporter posts an event's fields to the stub server's report endpoint and hits a
 * third-party tracker according to type. Type 0 hits the display URL, type 1 the click URL, and
 * type 4 hits none. A failed post is logged once and not retried, and ADEventReport.encodeUrl
 * percent-encodes each query value. Each test gets a fresh server and stores an initBackData value
 * before reporting.
 */
package com.talrinex.zplayad.module.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adserver.StubAdServer;

import com.talrinex.zplayad.api.Endpoints;
import com.talrinex.zplayad.core.config.ConfigStore;
import com.talrinex.zplayad.core.net.AdReporter;
import com.talrinex.zplayad.entity.AdEvent;
import com.talrinex.zplayad.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Event reports to the ad server and to the third-party trackers. */
@RunWith(RobolectricTestRunner.class)
public class ADEventReportTest {
    StubAdServer server;

    @Before
    public void start() throws Exception {
        server = Host.start(Host.DEFAULT_INVENTORY, "wifi");
        // Same initBackData value that report passes in every event.
        ConfigStore.putString(Host.app(), "initBackData", "init-7");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Only the type varies. The display tracker URL carries an unencoded space in slot, which the
     * first test expects the server to decode back to "top banner".
     */
    void report(int type) {
        AdReporter.report(Host.app(), new AdEvent("demo-app-key", "uuid-1", "req-2", "ad-3", type, 1, 9999, 1, "init-7",
                "back-2", server.baseUrl() + "track/display?ad=ad-3&slot=top banner", server.baseUrl() + "track/click?ad=ad-3"));
    }

    long logged(String prefix) {
        return server.log().stream().filter(l -> l.startsWith(prefix)).count();
    }

    @Test
    public void showIsPostedWithItsFieldsAndHitsTheDisplayTracker() throws Exception {
        report(0);
        Host.await(() -> server.reports().size() == 1 && logged("tracker") == 1);
        assertEquals("{\"appKey\":\"demo-app-key\",\"uuid\":\"uuid-1\",\"requestId\":\"req-2\",\"adId\":\"ad-3\",\"type\":0,"
                + "\"screenStatus\":1,\"dispTime\":9999,\"dispStatus\":1,\"initBackData\":\"init-7\",\"requestBackData\":\"back-2\"}",
                server.reports().get(0).toString());
        assertEquals(1, logged("tracker display {ad=ad-3, slot=top banner}"));
    }

    @Test
    public void clickHitsOnlyTheClickTrackerAndOtherTypesNone() throws Exception {
        report(1);
        report(4);
        // Type 4 adds a second report but no tracker hit, so two reports and one hit are awaited.
        Host.await(() -> server.reports().size() == 2 && logged("tracker") == 1);
        // Extra settle so that a late tracker hit would still show up in the exact counts below.
        Host.settle(300);
        assertEquals(1, logged("tracker click {ad=ad-3}"));
        assertEquals(1, logged("tracker"));
    }

    @Test
    public void failedPostIsLoggedAndNotRetried() throws Exception {
        // Reports now go to /missing/report, which the stub server answers with 404.
        Endpoints.Urls.trackerUrl = server.baseUrl() + "missing/";
        report(2);
        Host.await(() -> logged("not found /missing/report") == 1);
        Host.settle(300);
        // A single log line proves there was neither a retry nor a tracker hit for type 2.
        assertEquals(1, server.log().size());
        assertTrue(ShadowLog.getLogsForTag("ADEventReport").stream().anyMatch(l -> l.msg.endsWith("上报失败")));
    }

    @Test
    public void encodeUrlEncodesEachParameterValue() throws Exception {
        ADEventReport service = new ADEventReport();
        // A space becomes +, 中 becomes its three UTF-8 bytes percent-encoded, and c, which has no
        // =, gets an empty value.
        assertEquals("http://h/t?a=x+y&b=%E4%B8%AD&c=", service.encodeUrl("http://h/t?a=x y&b=中&c"));
        // Input without ? is still split into parameters, and + in a value is encoded as %2B.
        assertEquals("a=1%2B1", service.encodeUrl("a=1+1"));
    }
}
