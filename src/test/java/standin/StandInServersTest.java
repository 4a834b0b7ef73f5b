package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.ByteString;

import org.junit.Test;

/** The stand-in servers answer the code's host names over the build's hosts file and trust store. */
public class StandInServersTest {

    private final OkHttpClient client = new OkHttpClient();

    @Test
    public void servesConfigAndChecksUploads() throws Exception {
        StandInServers.start();
        Request config = new Request.Builder().url("https://api.example/config/back/?networkId=00101")
                .header("X-CLIENT-ID", System.getenv("METEOR_CLIENT_ID"))
                .header("X-CLIENT-SECRET", System.getenv("METEOR_CLIENT_SECRET")).build();
        try (Response response = client.newCall(config).execute()) {
            assertEquals(200, response.code());
            assertTrue(response.body().string().contains("\"latency_servers\""));
        }
        try (Response response = client.newCall(config.newBuilder().removeHeader("X-CLIENT-SECRET").build()).execute()) {
            assertEquals(401, response.code());
        }

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("{\"installation\":{},\"reports\":[{\"_id\":1}]}".getBytes("UTF-8"));
        }
        byte[] body = zipped.toByteArray();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(System.getenv("METEOR_HMAC_KEY")), "HmacSHA256"));
        String hmac = ByteString.of(mac.doFinal(body)).hex().toUpperCase();

        StandInServers.clearUploads();
        assertEquals(200, upload(body, hmac));
        assertEquals(401, upload(body, hmac.substring(1) + "0"));
        StandInServers.setUploadStatus(503);
        assertEquals(503, upload(body, hmac));
        StandInServers.setUploadStatus(200);
        assertEquals(2, StandInServers.uploads("core").size());
        assertEquals("{\"installation\":{},\"reports\":[{\"_id\":1}]}", StandInServers.uploads("core").get(0));
    }

    private int upload(byte[] body, String hmac) throws Exception {
        Request request = new Request.Builder().url("https://data-api.example/android/v3/core")
                .header("Content-Encoding", "gzip")
                .header("X-CLIENT-ID", System.getenv("METEOR_CLIENT_ID"))
                .header("X-hmac-version", "2").header("X-hmac", hmac)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body)).build();
        try (Response response = client.newCall(request).execute()) {
            return response.code();
        }
    }
}
