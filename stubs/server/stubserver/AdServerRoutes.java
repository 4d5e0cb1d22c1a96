/*
 * Stand-in for the ad SDK's servers (part of the stub server): the ad server's companion ("AFR")
 * requests answered with VAST, its tracking pixels and creatives, the DVR session and metadata of a
 * stream host, and the zero-config files (src/test/resources/stubserver/zc/<installation id>.json).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

public final class AdServerRoutes {
    /** The companion zones the ad server serves: zone id to width x height. */
    static final Map<String, int[]> COMPANION_ZONES = new HashMap<>();
    /** DVR sessions handed out: session id to the time it started. */
    static final Map<String, Long> DVR_SESSIONS = new HashMap<>();
    /** How far back a DVR session can go, in milliseconds. */
    static final long DVR_WINDOW_MS = 2 * 60 * 60 * 1000;

    static {
        COMPANION_ZONES.put("1001", new int[]{300, 250});
        COMPANION_ZONES.put("1002", new int[]{320, 50});
    }

    private AdServerRoutes() {
    }

    public static void install() {
        StubServer.route("/adserver/afr", (request, exchange) -> afr(request, exchange));
        // Tracking pixels are answered 204 with an empty body whatever event they name, and
        // nothing is recorded, so the stub cannot tell which events the app reported.
        StubServer.route("/adserver/track", (request, exchange) -> StubServer.send(exchange, 204, "image/gif", new byte[0]));
        StubServer.route("/adserver/click", (request, exchange) -> StubServer.sendText(exchange, 200, "text/html",
                "<html><body>" + query(request).getOrDefault("zone", "") + "</body></html>"));
        StubServer.route("/adserver/assets/", (request, exchange) -> asset(request, exchange));
        StubServer.route("/generateSDKSessionId", (request, exchange) -> {
            String id = UUID.randomUUID().toString();
            synchronized (DVR_SESSIONS) {
                DVR_SESSIONS.put(id, System.currentTimeMillis());
            }
            StubServer.sendText(exchange, 200, "application/json", "{\"queryParams\":{\"dvr_playback_session_id\":\"" + id + "\"}}");
        });
        StubServer.route("/metadata", (request, exchange) -> {
            Long start;
            synchronized (DVR_SESSIONS) {
                start = DVR_SESSIONS.get(query(request).get("dvr_playback_session_id"));
            }
            if (start == null) {
                StubServer.sendText(exchange, 404, "application/json", "{}");
                return;
            }
            long now = System.currentTimeMillis();
            // The buffer start is clamped to the DVR window: a session begun 3 hours ago reports
            // startTimestamp now minus 2 hours, while one begun 10 minutes ago reports its own
            // start; sessions stay in the map for the server's lifetime and never expire.
            StubServer.sendText(exchange, 200, "application/json", "{\"bufferInfo\":{\"startTimestamp\":"
                    + Math.max(start, now - DVR_WINDOW_MS) + ",\"endTimestamp\":" + now + "}}");
        });
        StubServer.route("/adsdk/", (request, exchange) -> {
            String name = request.path.substring("/adsdk/".length());
            InputStream in = name.matches("[A-Za-z0-9_-]+\\.json")
                    ? AdServerRoutes.class.getResourceAsStream("/stubserver/zc/" + name) : null;
            if (in == null) {
                StubServer.sendText(exchange, 404, "text/plain", "no zero-config for " + name);
                return;
            }
            try (InputStream data = in) {
                StubServer.send(exchange, 200, "application/json", StubServer.readAll(data));
            }
        });
    }

    /** A VAST with one ad whose creative is a companion of the zone asked for, or no ad for an unknown zone. */
    private static void afr(StubServer.Request request, HttpExchange exchange) throws IOException {
        Map<String, String> query = query(request);
        String zone = query.get("aw_0_1st.zoneId");
        String context = query.get("aw_0_1st.context");
        if (zone == null || context == null) {
            StubServer.sendText(exchange, 400, "text/plain", "zoneId and context are required");
            return;
        }
        // Only zones 1001 (300x250) and 1002 (320x50) get an ad; any other zone gets an empty
        // VAST, which means no ad.
        int[] size = COMPANION_ZONES.get(zone);
        if (size == null) {
            StubServer.sendText(exchange, 200, "application/xml", "<VAST version=\"4.0\"></VAST>");
            return;
        }
        String track = StubServer.BASE + "/adserver/track?zone=" + zone + "&amp;context=" + xml(context) + "&amp;event=";
        String vast = "<VAST version=\"4.0\"><Ad id=\"afr-" + zone + "-" + xml(context) + "\"><InLine>"
                + "<AdSystem>stub</AdSystem><Impression><![CDATA[" + track.replace("&amp;", "&") + "impression]]></Impression>"
                + "<Creatives><Creative id=\"companion-" + zone + "\"><CompanionAds>"
                + "<Companion id=\"" + zone + "\" width=\"" + size[0] + "\" height=\"" + size[1] + "\">"
                + "<StaticResource creativeType=\"image/png\"><![CDATA[" + StubServer.BASE + "/adserver/assets/companion-"
                + size[0] + "x" + size[1] + ".png]]></StaticResource>"
                + "<TrackingEvents><Tracking event=\"creativeView\"><![CDATA[" + track.replace("&amp;", "&") + "creativeView]]></Tracking></TrackingEvents>"
                + "<CompanionClickThrough><![CDATA[" + StubServer.BASE + "/adserver/click?zone=" + zone + "]]></CompanionClickThrough>"
                + "<CompanionClickTracking><![CDATA[" + track.replace("&amp;", "&") + "click]]></CompanionClickTracking>"
                + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
        StubServer.sendText(exchange, 200, "application/xml", vast);
    }

    /** A creative: "companion-WxH.png" is a solid image of that size; "<name>-<n>.bin" is n bytes of data. */
    private static void asset(StubServer.Request request, HttpExchange exchange) throws IOException {
        String name = request.path.substring("/adserver/assets/".length());
        java.util.regex.Matcher png = java.util.regex.Pattern.compile("companion-(\\d{1,4})x(\\d{1,4})\\.png").matcher(name);
        java.util.regex.Matcher bin = java.util.regex.Pattern.compile("[a-z]+-(\\d{1,7})\\.bin").matcher(name);
        if (png.matches()) {
            BufferedImage image = new BufferedImage(Integer.parseInt(png.group(1)), Integer.parseInt(png.group(2)), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D graphics = image.createGraphics();
            // Each creative is one flat colour at the requested size, not ad artwork.
            graphics.setColor(new Color(0xE5, 0x00, 0x7D));
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            StubServer.send(exchange, 200, "image/png", out.toByteArray());
        } else if (bin.matches()) {
            byte[] data = new byte[Integer.parseInt(bin.group(1))];
            for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + name.length());
            StubServer.send(exchange, 200, "application/octet-stream", data);
        } else {
            StubServer.sendText(exchange, 404, "text/plain", "no asset " + name);
        }
    }

    static Map<String, String> query(StubServer.Request request) {
        Map<String, String> params = new LinkedHashMap<>();
        if (request.query == null) return params;
        for (String pair : request.query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
