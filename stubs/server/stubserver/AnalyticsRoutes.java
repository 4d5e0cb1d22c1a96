/*
 * Stand-in for the ad SDK's analytics endpoints (part of the stub server): Pinpoint's PutEvents
 * (https://pinpoint.<region>.amazonaws.com/v1/apps/<project>/events, over the stub's TLS port), which
 * checks the request's AWS signature against the keys it knows and accepts each well-formed event,
 * and the Mercury endpoint, which reads the event frame the SDK posts.
 */
package stubserver;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class AnalyticsRoutes {
    /** The access keys Pinpoint knows, with their secrets. */
    static final Map<String, String> ACCESS_KEYS = new HashMap<>();
    /** The event types of each batch Pinpoint accepted, and of each frame Mercury received. */
    public static final List<List<String>> PINPOINT_BATCHES = new ArrayList<>();
    public static final List<List<String>> MERCURY_FRAMES = new ArrayList<>();

    static {
        ACCESS_KEYS.put("AKIDSTUBNRJ", "stub-secret-nrj");
        // The stub runs outside Robolectric's sandbox, where the AWS SDK's Android log has no native side.
        com.amazonaws.logging.LogFactory.setLevel(com.amazonaws.logging.LogFactory.Level.OFF);
    }

    private AnalyticsRoutes() {
    }

    public static void install() {
        StubServer.route("/v1/apps/", (request, exchange) -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (!"POST".equals(request.method) || host == null || !host.matches("pinpoint\\.[a-z0-9-]+\\.amazonaws\\.com(:443)?")
                    || !request.path.matches("/v1/apps/[^/]+/events")) {
                StubServer.sendText(exchange, 404, "application/json", "{\"message\":\"not found\"}");
                return;
            }
            if (!signatureMatches(host.split(":")[0], request, exchange.getRequestHeaders())) {
                StubServer.sendText(exchange, 403, "application/json", "{\"message\":\"The request signature we calculated does not match\"}");
                return;
            }
            JsonObject batch = new Gson().fromJson(request.bodyText(), JsonObject.class).getAsJsonObject("BatchItem");
            JsonObject results = new JsonObject();
            List<String> types = new ArrayList<>();
            for (Map.Entry<String, JsonElement> endpoint : batch.entrySet()) {
                JsonObject events = new JsonObject();
                for (Map.Entry<String, JsonElement> event : endpoint.getValue().getAsJsonObject().getAsJsonObject("Events").entrySet()) {
                    JsonObject fields = event.getValue().getAsJsonObject();
                    // Pinpoint requires only EventType and Timestamp on an event, but this stub
                    // also refuses one without Session and leaves its type out of
                    // PINPOINT_BATCHES.
                    boolean valid = fields.has("EventType") && fields.has("Timestamp") && fields.has("Session");
                    if (valid) types.add(fields.get("EventType").getAsString());
                    events.add(event.getKey(), item(valid ? "Accepted" : "Missing fields", valid ? 202 : 400));
                }
                JsonObject response = new JsonObject();
                response.add("EndpointItemResponse", item("Accepted", 202));
                response.add("EventsItemResponse", events);
                results.add(endpoint.getKey(), response);
            }
            synchronized (PINPOINT_BATCHES) {
                PINPOINT_BATCHES.add(types);
            }
            JsonObject body = new JsonObject();
            body.add("Results", results);
            StubServer.sendText(exchange, 202, "application/json", body.toString());
        });
        StubServer.route("/mercury/events", (request, exchange) -> {
            List<String> types = new ArrayList<>();
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.body))) {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    in.readUTF();
                    types.add(in.readUTF());
                    in.readFully(new byte[in.readInt()]);
                    in.readFully(new byte[in.readInt()]);
                }
                if (in.available() > 0) throw new IOException("trailing bytes");
            } catch (IOException e) {
                StubServer.sendText(exchange, 400, "text/plain", "bad frame: " + e);
                return;
            }
            synchronized (MERCURY_FRAMES) {
                MERCURY_FRAMES.add(types);
            }
            StubServer.sendText(exchange, 200, "text/plain", String.valueOf(types.size()));
        });
    }

    /** Signs the same request again with the secret of its access key, at its own date, and compares. */
    private static boolean signatureMatches(String host, StubServer.Request request, Headers headers) {
        String authorization = headers.getFirst("Authorization");
        String amzDate = headers.getFirst("X-Amz-Date");
        if (authorization == null || amzDate == null) return false;
        java.util.regex.Matcher credential = java.util.regex.Pattern.compile("Credential=([^/]+)/\\d{8}/([^/]+)/mobiletargeting/aws4_request").matcher(authorization);
        if (!credential.find() || !ACCESS_KEYS.containsKey(credential.group(1))) return false;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            final java.util.Date date = format.parse(amzDate);
            DefaultRequest<Object> expected = new DefaultRequest<>("mobiletargeting");
            expected.setEndpoint(URI.create("https://" + host + "/"));
            expected.setHttpMethod(HttpMethodName.POST);
            expected.setResourcePath(request.path.substring(1));
            expected.setContent(new ByteArrayInputStream(request.body));
            // Only these headers, plus the Host and X-Amz-Date the signer adds, enter the expected
            // signature, so a request that signed any other header fails here, whereas AWS uses
            // the list the request names in SignedHeaders.
            for (String name : new String[]{"Content-Type", "Accept", "Content-Length"}) {
                if (headers.getFirst(name) != null) expected.addHeader(name, headers.getFirst(name));
            }
            expected.addHeader("x-amz-content-sha256", "required");
            AWS4Signer signer = new AWS4Signer() {
                {
                    // Signing at the request's own date lets a request of any age pass, whereas
                    // AWS refuses a signature whose date is more than about 15 minutes off its
                    // clock.
                    overriddenDate = date;
                }
            };
            // The region is taken from the credential scope and never checked against the host,
            // whereas AWS refuses a credential scoped to a region other than the endpoint's.
            signer.setRegionName(credential.group(2));
            signer.setServiceName("mobiletargeting");
            signer.sign(expected, new BasicAWSCredentials(credential.group(1), ACCESS_KEYS.get(credential.group(1))));
            return authorization.equals(expected.getHeaders().get("Authorization"));
        } catch (ParseException e) {
            return false;
        }
    }

    private static JsonObject item(String message, int status) {
        JsonObject item = new JsonObject();
        item.addProperty("Message", message);
        item.addProperty("StatusCode", status);
        return item;
    }
}
