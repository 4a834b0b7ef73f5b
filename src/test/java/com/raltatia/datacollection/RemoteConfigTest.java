package com.raltatia.datacollection;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServers;

/** Config against the stand-in config server (stubs/servers/config.json) and its raw default. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteConfigTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppContext.init(context);
        StandInServers.start();
        forget("lastFetchTime", 0L);
        forget("speedtestConfig", null);
    }

    @Test
    public void fetchesTheRemoteConfigAndReadsItsValues() throws Exception {
        Config.refreshIfStale();
        for (int i = 0; i < 100 && Config.getNumPings() != 4; i++) {
            Thread.sleep(100);
            forget("speedtestConfig", null);
        }

        assertEquals(4, Config.getNumPings());
        assertEquals(2000, Config.getPingTimeout());
        assertEquals(7001, Config.getMetaId());
        assertEquals(8000, Config.getDownloadDurationFg());
        assertEquals("stand-in latency a", Config.getLatencyServers().get(0).getName());
        assertEquals("http://cdn-one.example/data.zip", Config.getDownloadServers().get(1).getEndpoint());
    }

    @Test
    public void fallsBackToTheRawDefaultWhenTheCacheIsMissingTooSmallOrInvalid() throws Exception {
        for (String cache : new String[] {null, "{}", "{\"error\":\"unknown client\"}"}) {
            if (cache != null) {
                try (FileOutputStream out = context.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
                    out.write(cache.getBytes("UTF-8"));
                }
            }
            forget("speedtestConfig", null);
            assertEquals(String.valueOf(cache), 5, Config.getNumPings());
            assertEquals(6969, Config.getMetaId());
            assertEquals("http://download-b.example/data.zip", Config.getDownloadServers().get(1).getEndpoint());
        }
    }

    @Test
    public void aFailedFetchKeepsTheLastGoodConfig() throws Exception {
        fetch();
        StandInServers.stop();
        try {
            fetch();
        } finally {
            StandInServers.start();
        }
        forget("speedtestConfig", null);
        assertEquals(4, Config.getNumPings());
    }

    private static void fetch() throws Exception {
        Method fetch = Config.class.getDeclaredMethod("fetchRemoteConfig");
        fetch.setAccessible(true);
        fetch.invoke(null);
    }

    /** Clears what Config keeps between loads, as a new run of the app starts. */
    private static void forget(String name, Object value) throws Exception {
        Field field = Config.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
