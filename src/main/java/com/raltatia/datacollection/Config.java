/*
 * Loads, caches and serves the JSON settings used by speed tests and background measurements. A
 * refresh fetches a config over HTTP and saves it to a private file. The request carries operator,
 * device and location query values, plus client headers taken from a native library. Loading reads
 * that file, or a bundled raw resource, and splits it into content, speedtest, test and background
 * branches kept in static fields; a built-in test config stands in when the test branch is absent.
 * Every public getter first calls ensureConfigLoaded, then reads one key with a hardcoded
 * fallback, so a missing or malformed key gives the fallback rather than an exception.
 */
package com.raltatia.datacollection;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.utils.NetworkTypes;
import com.raltatia.datacollection.measurements.device.LocationValues;
import com.raltatia.datacollection.measurements.deviceinfo.DeviceInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {

    static {
        // Runs when the class is first initialized; the client id and secret getters below depend
        // on the native methods this library provides.
        System.loadLibrary("native-lib");
    }

    private static final String logTag = Config.class.getSimpleName();

    // When set, overrides the server selection method read from the config
    private static ServerSelectionMethod serverSelectionMethod = null;

    /**
     * Bundled config read whenever the saved download is missing, too small or fails
     * isConfigInvalid.
     */
    private static int defaultConfigResId = R.raw.default_config;

    /**
     * The last time a fetch of the config file from the internet was started.
     */
    private static long lastFetchTime = 0;

    /**
     * A default test config, used when the loaded config has no test config
     */
    private static JSONObject defaultConfig;

    static {
        try {
            // If this parse throws, the exception is only logged and defaultConfig stays null, so
            // a later fallback in parseContent would set testConfig to null.
            defaultConfig = new JSONObject(""
                    + "{\n"
                    + "    \"download_servers\": [\n"
                    + "      {\n"
                    + "        \"endpoint\": \"http://download-a.example/data.zip\",\n"
                    + "        \"name\": \"google storage\"\n"
                    + "      },\n"
                    + "      {\n"
                    + "        \"endpoint\": \"http://download-b.example/data.zip\",\n"
                    + "        \"name\": \"cloudfront\"\n"
                    + "      },\n"
                    + "      {\n"
                    + "        \"endpoint\": \"http://download-c.example/data.zip\",\n"
                    + "        \"name\": \"akamai\"\n"
                    + "      }\n"
                    + "    ],\n"
                    + "    \"upload_servers\": [\n"
                    + "      {\n"
                    + "        \"endpoint\": \"http://upload.example\",\n"
                    + "        \"name\": \"cloudfront\"\n"
                    + "      }\n"
                    + "    ],\n"
                    + "    \"server_selection_latency_threshold\": 90,\n"
                    + "    \"server_selection_latency_threshold_2gp\": 415,\n"
                    + "    \"server_selection_latency_threshold_3g\": 95,\n"
                    + "    \"server_selection_latency_threshold_3gp\": 80,\n"
                    + "    \"latency_servers\": [\n"
                    + "      {\n"
                    + "        \"id\": 0,\n"
                    + "        \"endpoint\": \"http://google.com\",\n"
                    + "        \"name\": \"google.com\"\n"
                    + "      },\n"
                    + "      {\n"
                    + "        \"id\": 1,\n"
                    + "        \"endpoint\": \"https://www.facebook.com\",\n"
                    + "        \"name\": \"facebook.com\"\n"
                    + "      },\n"
                    + "      {\n"
                    + "        \"id\": 2,\n"
                    + "        \"endpoint\": \"http://download-a.example/data.zip\",\n"
                    + "        \"name\": \"google storage\"\n"
                    + "      },\n"
                    + "      {\n"
                    + "        \"id\": 3,\n"
                    + "        \"endpoint\": \"http://download-b.example/data.zip\",\n"
                    + "        \"name\": \"cloudfront\"\n"
                    + "      },\n"
                    + "      {\n"
                    + "        \"id\": 4,\n"
                    + "        \"endpoint\": \"http://download-c.example/data.zip\",\n"
                    + "        \"name\": \"akamai\"\n"
                    + "      }\n"
                    + "    ],\n"
                    + "    \"server_selection_latency_threshold_4g\": 50,\n"
                    + "    \"server_selection_latency_threshold_2g\": 415,\n"
                    + "    \"server_selection_method\": \"max_latency_threshold\"\n"
                    + "  }}");
        } catch (JSONException e) {
            Logger.logException(logTag, e);
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
    }

    /**
     * The current json config - might be null if there's some issue retrieving the actual config
     */
    private static JSONObject contentConfig;

    /**
     * The current json config for the background tasks - might be null if there's some issue retrieving the actual config
     */
    private static JSONObject backgroundConfig;

    /***
     * The current json config for the speedtest - might be null if there's some issue retrieving the actual config.
     * This config is a branch of the main {@link Config#contentConfig}.
     */
    private static JSONObject speedtestConfig;

    /**
     * The current json test config - might be null if there's some issue retrieving the actual config.
     * This config is a branch of {@link Config#speedtestConfig}.
     */
    private static JSONObject testConfig;

    /**
     * Reloads from storage whenever either branch is null or has fewer than three keys. An empty
     * fallback object from parseContent keeps that check true, so each later getter call reads and
     * parses the file again until a fuller config appears. Failures are only logged; callers then
     * read whatever the static fields hold, which readInt and readBoolean turn into their
     * defaults.
     */
    private static void ensureConfigLoaded() {
        // If we don't have a config and therefore still have null variables, try again

        // If we don't have sufficient config we have to load it
        if (speedtestConfig == null || speedtestConfig.length() < 3 ||
                testConfig == null || testConfig.length() < 3
        ) {

            try {
                loadConfig();
            } catch (IOException e) {
                Logger.logException(logTag, e);
            } catch (JSONException e) {
                Logger.logException(logTag, e);
            } catch (Exception e) {
                Logger.logException(logTag, e);
            }

        } else {
            Logger.log(logTag, "Already has remote config successfully");
            return;
        }

    }

    /**
     * Returns the registered network's operator code, falls back to the SIM operator when that is
     * null or empty, and returns an empty string when no telephony service or value exists, so the
     * query parameter is always a non-null string.
     */
    private static String getNetworkOperator() {
        String networkOperator = "";

        TelephonyManager manager = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            networkOperator = manager.getNetworkOperator();
            if (networkOperator == null || networkOperator.equals("")) {
                networkOperator = manager.getSimOperator();
            }

            if (networkOperator == null) {
                networkOperator = "";
            }
        }

        return networkOperator;
    }

    /**
     * Same null-to-empty handling as getNetworkOperator, but starts from the SIM operator.
     */
    private static String getSimOperator() {
        String simOperator = "";

        TelephonyManager manager = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            simOperator = manager.getSimOperator();
            if (simOperator == null || simOperator.equals("")) {
                simOperator = manager.getSimOperator();
            }

            if (simOperator == null) {
                simOperator = "";
            }
        }

        return simOperator;
    }

    /**
     * Builds the GET URL for the remote config from a fixed base plus operator, SIM operator,
     * device id and model parameters. The device parameter names are the property names
     * lowercased.
     */
    protected static HttpUrl buildConfigRequest() {
        HttpUrl.Builder urlBuilder = HttpUrl
                .parse("https://api.example/config/back/")
                .newBuilder()
                .addQueryParameter("networkId", getNetworkOperator())
                .addQueryParameter("networkSimId", getSimOperator())
                .addQueryParameter(DeviceInfo.DeviceProperty.DEVICE_ID.getName().toLowerCase(), DeviceInfo.getProperty(DeviceInfo.DeviceProperty.DEVICE_ID))
                .addQueryParameter(DeviceInfo.DeviceProperty.MODEL.getName().toLowerCase(), DeviceInfo.getProperty(DeviceInfo.DeviceProperty.MODEL));

        // Location parameters are added only when a last known fix exists; otherwise the request
        // omits lat and lng.
        Location lastLocation = LocationValues.getLastKnownLocation();

        if (lastLocation != null) {
            // Keeps at most four decimals, e.g. a latitude of 51.507351 is sent as "51.5074" and
            // 10.0 as "10".
            DecimalFormat formatter = new DecimalFormat("#.####");
            urlBuilder.
                    addQueryParameter("lat", formatter.format(lastLocation.getLatitude())).
                    addQueryParameter("lng", formatter.format(lastLocation.getLongitude()));
        }

        return urlBuilder.build();
    }

    /**
     * Runs synchronously and is called only from the refresh thread in refreshIfStale. It sends
     * the client id and secret from the native getters as headers.
     */
    private static void fetchRemoteConfig() {
        try {
            HttpUrl request = buildConfigRequest();
            Request apiRequest = new Request.Builder()
                    .url(request)
                    .header("X-CLIENT-ID", Config.getClientId())
                    .header("X-CLIENT-SECRET", Config.getClientSecret())
                    .header("Accept", "application/json; version=1.0")
                    .get()
                    .build();
            Response response = AppContext.getHttpClient().newCall(apiRequest).execute();
            // the saved config is replaced only by a good answer: a failed fetch keeps the last one
            if (!response.isSuccessful()) {
                Logger.log(logTag, "Remote config not fetched: ", response.code());
                response.close();
                return;
            }
            // Writes the whole body to the same file name that loadConfig reads, replacing the
            // earlier file; the content is checked only when loadConfig next reads it.
            byte[] body = response.body().bytes();
            FileOutputStream outputStream = AppContext.context.openFileOutput("default_config.json", Context.MODE_PRIVATE);
            try {
                outputStream.write(body);
            } finally {
                outputStream.close();
            }

            Logger.log(logTag, "Saved remote config successfully");
        } catch (FileNotFoundException e) {
            Logger.logException(logTag, e);
        } catch (IOException e) {
            Logger.logException(logTag, e);
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
    }

    /**
     * Decodes the stream as UTF-8 in 1024-character chunks and always closes the stream. A read
     * error is logged and the text read so far is returned, so callers may get partial or empty
     * text rather than an exception.
     */
    private static String readStream(InputStream stream) throws IOException {
        final Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            final Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (UnsupportedEncodingException e) {
            Logger.logException(logTag, e);
        } catch (IOException e) {
            Logger.logException(logTag, e);
        } catch (Exception e) {
            Logger.logException(logTag, e);
        } finally {
            stream.close();
        }

        return writer.toString();
    }

    /**
     * Treats text as invalid when it is not JSON, has no "content" object, or that object
     * serializes to fewer than ten characters. For example, {"content":{}} gives "{}", of length
     * 2, so it is rejected.
     */
    private static boolean isConfigInvalid(String config) {
        try {
            JSONObject configJsonObject = new JSONObject(config);
            JSONObject contentObject = configJsonObject.getJSONObject("content");
            config = contentObject.toString();
        } catch (JSONException jsonException) {
            return true;
        }

        if (config == null || config.length() < 10) {
            return true;
        }

        return false;
    }

    /**
     * Chooses the source in two stages. A saved file reporting fewer than ten available bytes, or
     * one that cannot be opened, is replaced by the bundled resource before reading. A saved file
     * that reads fine but fails isConfigInvalid is replaced after reading. The bundled resource
     * itself is never validated, and parseContent throws if its text is not JSON.
     */
    private static void loadConfig() throws IOException, JSONException {
        boolean shouldLoadDefault = false;
        String configString;

        InputStream configStream = null;
        try {
            configStream = AppContext.context.openFileInput("default_config.json");
            Logger.log(logTag, "Read remote config successfully");

            if (configStream.available() < 10) {
                Logger.log(logTag, "Downloaded config too small, fall back to default");
                shouldLoadDefault = true;
            }
        } catch (IOException e) {
            Logger.logWithThrowable(logTag, "No file downloaded from remote config, fall back to default", e);
            shouldLoadDefault = true;
        } catch (Exception e) {
            Logger.logWithThrowable(logTag, "Unknown error reading remote config, fallback to default", e);
            shouldLoadDefault = true;
        }

        // readStream closes whichever stream is chosen here.
        InputStream stream = shouldLoadDefault ? AppContext.context.getResources().openRawResource(defaultConfigResId) : configStream;
        boolean shouldEvaluateConfig = !shouldLoadDefault;
        configString = readStream(stream);

        // Only the downloaded file is validated, since the bundled default is the fallback of last
        // resort.
        if (shouldEvaluateConfig && isConfigInvalid(configString)) {
            Logger.log(logTag, "Config retrieved from remote was invalid, use cached");
            configString =  readStream(AppContext.context.getResources().openRawResource(defaultConfigResId));
        }

        parseContent(configString);

    }


    /**
     * Fills the branches in order: content, then speedtest with its test_config child, then
     * background. A missing "content" yields an empty content object, which makes the later
     * lookups fail into their fallbacks. A missing speedtest branch sets speedtestConfig to empty
     * but leaves testConfig as it was before, possibly null. A missing test_config, by contrast,
     * uses the built-in defaultConfig.
     */
    private static void parseContent(String content) throws JSONException {

        JSONObject json = new JSONObject(content);

        try {
            contentConfig = json.getJSONObject("content");
        } catch (JSONException e) {
            Logger.logException(logTag, e);
            contentConfig = new JSONObject();
        } catch (Exception e) {
            Logger.logException(logTag, e);
            contentConfig = new JSONObject();
        }

        try {
            speedtestConfig = contentConfig.getJSONObject("config").getJSONObject("speedtest");

            try {
                testConfig = speedtestConfig.getJSONObject("test_config");
            } catch (JSONException e) {
                Logger.logException(logTag, e);
                testConfig = defaultConfig;
            } catch (Exception e) {
                Logger.logException(logTag, e);
                testConfig = defaultConfig;
            }
        } // If we can't get config we'll continue - most of the library should work regardless
        catch (JSONException e) {
            Logger.logException(logTag, e);
            speedtestConfig = new JSONObject();
        } catch (Exception e) {
            Logger.logException(logTag, e);
            speedtestConfig = new JSONObject();
        }

        try {
            backgroundConfig = contentConfig.getJSONObject("config").getJSONObject("background");
        } // If we can't get config we'll continue - most of the library should work regardless
        catch (JSONException e) {
            Logger.logException(logTag, e);
            backgroundConfig = new JSONObject();
        } catch (Exception e) {
            Logger.logException(logTag, e);
            backgroundConfig = new JSONObject();
        }
    }

    /**
     * Starts at most one fetch per hour. Because lastFetchTime begins at 0, the first call always
     * fetches; after a call at time T, the next fetch is allowed at T + 3,600,000 ms. The
     * timestamp is set before the thread runs, so a failed fetch still waits the full hour. The
     * thread downloads, then reloads, so the new file takes effect without waiting for
     * ensureConfigLoaded.
     */
    public static void refreshIfStale() {
        long now = System.currentTimeMillis();
        // Fetch at most once an hour
        if (lastFetchTime + DateUtils.HOUR_IN_MILLIS <= now) {
            lastFetchTime = now;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchRemoteConfig();
                    try {
                        loadConfig();
                    } catch (IOException e) {
                        Logger.logException(logTag, e);
                    } catch (JSONException e) {
                        Logger.logException(logTag, e);
                    } catch (Exception e) {
                        Logger.logException(logTag, e);
                    }
                }
            }).start();
        }
    }

    /**
     * The upload endpoint for the speedtest. Priorities:
     * 1. Get from config (any other endpoint in there too)
     * 2. Custom one hardcoded here.
     */
    public static String getUploadServerEndpoint() {
        ensureConfigLoaded();
        String uploadServerEndpoint = "http://upload.example";

        // Uses only the first entry of upload_servers. A missing key or empty array keeps the
        // literal default. An entry lacking "name" or "endpoint" produces a ServerInfo with a null
        // endpoint, and that null is returned.
        try {
            JSONArray uploadServers = testConfig.getJSONArray("upload_servers");
            ServerInfo serverInfo = new ServerInfo(uploadServers.getJSONObject(0));
            uploadServerEndpoint = serverInfo.getEndpoint();
        } catch (JSONException e) {
            Logger.logException(logTag, e);
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }

        return uploadServerEndpoint;
    }

    /**
     * Any failure, including a null config object or a missing or non-numeric key, is logged and
     * gives defaultVal.
     */
    private static int readInt(JSONObject config, String key, int defaultVal) {
        int val = defaultVal;

        try {
            val = config.getInt(key);
            Logger.log(logTag, "Val is " + val);
        } catch (Exception e) {
            Logger.logException(logTag,e, "Json was not available for ", key);
        }

        return val;
    }

    /**
     * Same fallback behaviour as readInt, for boolean values.
     */
    private static boolean readBoolean(JSONObject config, String key, boolean defaultVal) {
        boolean val = defaultVal;

        try {
            val = config.getBoolean(key);
            Logger.log(logTag, "Val is " + val);
        } catch (Exception e) {
            Logger.logException(logTag,e, "Json was not available for ", key);
        }

        return val;
    }

    /**
     * Each helper class below triggers a lazy load and then reads from one branch, so the getters
     * never touch the static fields before a load attempt.
     */
    private static class BackgroundConfig {

        private static int getBackgroundInt(String key, int defaultVal) {
            ensureConfigLoaded();
            return readInt(backgroundConfig, key, defaultVal);
        }

        private static boolean getBackgroundBoolean(String key, boolean defaultVal) {
            ensureConfigLoaded();
            return readBoolean(backgroundConfig, key, defaultVal);
        }

    }

    private static class SpeedtestConfig {

        private static int getSpeedtestInt(String key, int defaultVal) {
            ensureConfigLoaded();
            return readInt(speedtestConfig, key, defaultVal);
        }

    }

    private static class TestConfig {

        private static int getTestInt(String key, int defaultVal) {
            ensureConfigLoaded();
            return readInt(testConfig, key, defaultVal);
        }

    }

    private static class ContentConfig {

        private static int getContentInt(String key, int defaultVal) {
            ensureConfigLoaded();
            return readInt(contentConfig, key, defaultVal);
        }

    }

    /**
     * Read from the top level of the content branch, not from its config child.
     */
    public static int getMetaId() {
        return ContentConfig.getContentInt("metaId", 6969);
    }

    public static int getPingTimeout() {
        return SpeedtestConfig.getSpeedtestInt("ping_timeout", 3000);
    }

    public static int getDownloadThreads() {
        return SpeedtestConfig.getSpeedtestInt("download_threads", 4);
    }

    public static int getUploadThreads() {
        return SpeedtestConfig.getSpeedtestInt("upload_threads", 2);
    }

    public static int getDownloadDurationBg() {
        return SpeedtestConfig.getSpeedtestInt("download_duration_bg", 5000);
    }

    public static int getDownloadDurationFg() {
        return SpeedtestConfig.getSpeedtestInt("download_duration_fg", 10000);
    }

    public static int getUploadDurationBg() {
        return SpeedtestConfig.getSpeedtestInt("upload_duration_bg", 5000);
    }

    public static int getUploadDurationFg() {
        return SpeedtestConfig.getSpeedtestInt("upload_duration_fg", 10000);
    }

    public static int getDownloadTimeout() {
        return SpeedtestConfig.getSpeedtestInt("download_timeout", 5000);
    }

    public static int getUploadTimeout() {
        return SpeedtestConfig.getSpeedtestInt("upload_timeout", 5000);
    }

    public static int getTargetDtDeltaInterval() {
        return BackgroundConfig.getBackgroundInt("target_dt_delta_interval", 400);
    }

    public static int getCoreDelayFastest() {
        return BackgroundConfig.getBackgroundInt("core_delay_fastest", 1000);
    }

    public static int getCorePeriodFastest() {
        return BackgroundConfig.getBackgroundInt("core_period_fastest", 3000);
    }

    public static int getCoreDelayFaster() {
        return BackgroundConfig.getBackgroundInt("core_delay_faster", 1000);
    }

    public static int getCorePeriodFaster() {
        return BackgroundConfig.getBackgroundInt("core_period_faster", 7500);
    }

    public static int getCoreDelayStandard() {
        return BackgroundConfig.getBackgroundInt("core_delay_standard", 1000);
    }

    public static int getCorePeriodStandard() {
        return BackgroundConfig.getBackgroundInt("core_period_standard", 15000);
    }

    public static int getCoreDelaySlower() {
        return BackgroundConfig.getBackgroundInt("core_delay_slower", 2000);
    }

    public static int getCorePeriodSlower() {
        return BackgroundConfig.getBackgroundInt("core_period_slower", 40000);
    }

    public static int getSpeedCellDelay() {
        // 24 * 60 * 60000 = 86,400,000 ms, one day.
        return BackgroundConfig.getBackgroundInt("speed_cell_delay", 24 * 60 * 60000);
    }

    public static int getSpeedCellPeriod() {
        // 5 * 24 * 60 * 60000 = 432,000,000 ms, five days, still within int range (the limit is
        // 2,147,483,647).
        return BackgroundConfig.getBackgroundInt("speed_cell_period", 5 * 24 * 60 * 60000);
    }

    public static int getSpeedWifiDelay() {
        return BackgroundConfig.getBackgroundInt("speed_wifi_delay", 5 * 24 * 60 * 60000);
    }

    public static int getSpeedWifiPeriod() {
        return BackgroundConfig.getBackgroundInt("speed_wifi_period", 5 * 24 * 60 * 60000);
    }

    public static boolean isCoreEnabled() {
        return BackgroundConfig.getBackgroundBoolean("core_enabled", true);
    }

    public static boolean isSpeedCellEnabled() {
        return BackgroundConfig.getBackgroundBoolean("speed_cell_enabled", true);
    }

    public static boolean isSpeedWifiEnabled() {
        return BackgroundConfig.getBackgroundBoolean("speed_wifi_enabled", true);
    }

    /**
     * Number of pings to run on ping test.
     */
    public static int getNumPings() {
        return SpeedtestConfig.getSpeedtestInt("num_pings", 5);
    }

    /**
     * Time to wait between pings on ping test.
     */
    public static int getPingWaitTime() {
        return SpeedtestConfig.getSpeedtestInt("ping_wait_time", 50);
    }

    /**
     * Maximum duration of the ping test.
     */
    public static int getPingMaxDuration() {
        return SpeedtestConfig.getSpeedtestInt("ping_max_duration", 10000);
    }

    /**
     * Returns the server selection latency threshold in milliseconds for the given network type.
     */
    public static int getServerSelectionLatencyThreshold(int networkType) {
        // Maps the raw network type to a generation and reads that generation's key from the test
        // branch. Each case has its own fallback, e.g. a 4G network without the key gets 50. Any
        // generation not matched by a case keeps 90 without reading the config.
        ensureConfigLoaded();
        int serverSelectionLatencyThreshold = 90;

        NetworkTypes.NetworkGeneration networkGeneration = NetworkTypes.getNetworkGeneration(networkType);

        switch (networkGeneration) {
            case UNKNOWN:
                serverSelectionLatencyThreshold = TestConfig.getTestInt("server_selection_latency_threshold", serverSelectionLatencyThreshold);
                break;
            case FOUR_G:
                serverSelectionLatencyThreshold = TestConfig.getTestInt("server_selection_latency_threshold_4g", 50);
                break;
            case THREE_G_P:
                serverSelectionLatencyThreshold = TestConfig.getTestInt("server_selection_latency_threshold_3gp", 80);
                break;
            case THREE_G:
                serverSelectionLatencyThreshold = TestConfig.getTestInt("server_selection_latency_threshold_3g", 95);
                break;
            case TWO_G_P:
                serverSelectionLatencyThreshold = TestConfig.getTestInt("server_selection_latency_threshold_2gp", 415);
                break;
            case TWO_G:
                serverSelectionLatencyThreshold = TestConfig.getTestInt("server_selection_latency_threshold_2g", 415);
                break;
        }

        return serverSelectionLatencyThreshold;
    }

    /**
     * Servers that will be in the latency test
     */
    public static List<ServerInfo> getLatencyServers() {
        // Caps the list at five when possible. With MAX_LATENCY_THRESHOLD and three download
        // servers, min(length, 5 - 3) gives two latency servers and then the three download
        // servers, five in all. With any other method the full five latency entries are taken
        // before the download servers are appended. If there are five or more download servers,
        // the count is zero or negative and no latency entries are taken.
        ensureConfigLoaded();

        // With the MAX_LATENCY_THRESHOLD method the download servers count towards the limit of five servers
        final int numSpecificServersToStartWith = getServerSelectionMethod() == ServerSelectionMethod.MAX_LATENCY_THRESHOLD
                ? getDownloadServers().size() : 0;

        List<ServerInfo> servers = new ArrayList<>();

        try {
            JSONArray latencyServers = testConfig.getJSONArray("latency_servers");
            int numberOfServersToGet = Math.min(latencyServers.length(), 5 - numSpecificServersToStartWith);

            for (int i = 0; i < numberOfServersToGet; i++) {
                JSONObject serverJson = latencyServers.getJSONObject(i);
                ServerInfo latencyServer = new ServerInfo(serverJson);
                servers.add(latencyServer);
            }

            // The download servers are always added after the latency servers
            for (ServerInfo serverInfo : getDownloadServers()) {
                servers.add(serverInfo);
            }

        } catch (JSONException e) {
            Logger.logException(logTag, e);
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }

        return servers;
    }

    /**
     * A list of servers to perform downloads against
     */
    public static List<ServerInfo> getDownloadServers() {
        // Converts every download_servers entry in order. A parse failure stops the loop, so the
        // list holds the entries read so far.
        ensureConfigLoaded();

        List<ServerInfo> servers = new ArrayList<>();

        try {
            JSONArray downloadServers = testConfig.getJSONArray("download_servers");
            for (int i = 0; i < downloadServers.length(); i++) {
                JSONObject serverJson = downloadServers.getJSONObject(i);
                ServerInfo downloadServer = new ServerInfo(serverJson);
                servers.add(downloadServer);
            }
        } catch (JSONException e) {
            Logger.logException(logTag, e);
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }

        return servers;
    }

    /***
     * The method used to select the best latency server. Defaults to UNKNOWN.
     */
    public static ServerSelectionMethod getServerSelectionMethod() {
        // The static override, when non-null, wins without reading the config. Otherwise the
        // config string is uppercased to match the enum, e.g. "max_latency_threshold" becomes
        // MAX_LATENCY_THRESHOLD. A missing key or unrecognized name leaves UNKNOWN.
        ensureConfigLoaded();

        ServerSelectionMethod serverSelectionMethod;

        if (Config.serverSelectionMethod != null) {
            serverSelectionMethod = Config.serverSelectionMethod;
        } else {
            serverSelectionMethod = ServerSelectionMethod.UNKNOWN;

            try {
                String serverSelectionMethodStr = testConfig.getString("server_selection_method");
                serverSelectionMethod = ServerSelectionMethod.valueOf(serverSelectionMethodStr.toUpperCase());

            } catch (JSONException e) {
                Logger.logException(logTag, e);
            } catch (IllegalArgumentException e) {
                Logger.logException(logTag,e, "Unknown server selection method");
            } catch (Exception e) {
                Logger.logException(logTag, e);
            }

        }

        return serverSelectionMethod;
    }

    /// JNI support.

    static public String getClientId() {
        // Both comparisons are between equal literals, so the first branch is taken and the value
        // comes from invokeNative9. fetchRemoteConfig sends it as X-CLIENT-ID.
        return "sdk".equals("sdk") ?
                "release".equals("release") ? invokeNative9() : invokeNative10() :
                "release".equals("release") ? invokeNative5(): invokeNative6();

    }

    static public String getClientSecret() {
        // By the same literal comparisons the value comes from invokeNative11; fetchRemoteConfig
        // sends it as X-CLIENT-SECRET.
        return "sdk".equals("sdk") ?
                "release".equals("release") ? invokeNative11() : invokeNative12() :
                "release".equals("release") ? invokeNative7(): invokeNative8();
    }

    /**
     * Implemented in the library loaded by the static block at the top of the class.
     */
    native private static String invokeNative10();

    native private static String invokeNative12();

    native private static String invokeNative9();


    native private static String invokeNative11();

    native private static String invokeNative6();

    native private static String invokeNative8();
 

    native private static String invokeNative5();

    native private static String invokeNative7();

    public enum ServerSelectionMethod {
        MAX_LATENCY_THRESHOLD,
        UNKNOWN
    }

    /**
     * One server entry from a config array, holding its display name and URL.
     */
    public static class ServerInfo {
        private String name;
        private String endpoint;

        /**
         * Reads name before endpoint. If "name" is missing, the exception skips the endpoint read
         * as well, and both fields stay null; callers receive these nulls through the getters.
         */
        ServerInfo(JSONObject server) {
            try {
                this.name = server.getString("name");
                this.endpoint = server.getString("endpoint");
            } catch (JSONException e) {
                Logger.logException(logTag, e);
            } catch (Exception e) {
                Logger.logException(logTag, e);
            }

        }

        public String getEndpoint() {
            return endpoint;
        }

        public String getName() {
            return name;
        }
    }

}
