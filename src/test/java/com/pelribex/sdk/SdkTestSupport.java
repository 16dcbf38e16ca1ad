package com.pelribex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelribex.sdk.Api.ShftApi;
import com.pelribex.sdk.Callbacks.ShftApiCallback;
import com.pelribex.sdk.Data.ShftData;
import com.pelribex.ui.ShftFragment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import stubs.ShftApiServer;

/**
 * Base of the tests: the API stand-in for the test class, the SDK's singletons reset before each
 * test, a callback that records its JSON, and waiting on the main looper.
 */
public abstract class SdkTestSupport {

    public static final String APP_ID = "app-1";
    public static final String API_KEY = "key-1";

    private static ShftApiServer server;
    protected static String baseUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ShftApiServer(0, Paths.get("stubs/files"), Map.of(APP_ID, API_KEY));
        baseUrl = "http://127.0.0.1:" + server.getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test starts with the SDK's singletons as a new process has them. */
    @Before
    public void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {ShftApi.class, ShftSdk.class, ShftData.class, ShftFragment.class}) {
            Field instance = type.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper, where AsyncTask results arrive, until done or ten seconds pass. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static class Result implements ShftApiCallback {
        public volatile String json;

        @Override
        public void onComplete(String json) {
            this.json = json;
        }

        public JSONObject await() throws Exception {
            waitFor(() -> json != null);
            return new JSONObject(json);
        }
    }
}
