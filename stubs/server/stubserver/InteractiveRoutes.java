/*
 * Stand-in for the ad server's interactive ads: /interactive/vast?id=..&adParameters=.. answers a VAST
 * whose ad carries those interactive ad parameters, percent-encoded as the SDK reads them ('+' as %2B,
 * spaces as %20), and its video click-through and click tracking URLs (the stream's metadata names it
 * as interactiveUrl);
 * the ads' tracking URLs (/interactive/track?evt=<event>...) are recorded by StubServer, and each call
 * must name its event.
 */
package stubserver;

public final class InteractiveRoutes {
    private InteractiveRoutes() {
    }

    public static void install() {
        StubServer.route("/interactive/vast", (request, exchange) -> {
            java.util.Map<String, String> query = AdServerRoutes.query(request);
            String id = query.get("id"), adParameters = query.get("adParameters");
            if (id == null || adParameters == null) {
                StubServer.sendText(exchange, 400, "text/plain", "id and adParameters are required");
                return;
            }
            String ad = id.replaceAll("[^\\w-]", "");
            StubServer.sendText(exchange, 200, "application/xml", "<VAST version=\"4.0\"><Ad id=\"" + ad
                    + "\"><InLine><AdSystem>stub</AdSystem><Creatives><Creative><Linear><AdParameters><![CDATA["
                    + java.net.URLEncoder.encode(adParameters, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20")
                    + "]]></AdParameters><VideoClicks><ClickThrough><![CDATA[" + StubServer.BASE + "/interactive/click?id=" + ad
                    + "]]></ClickThrough><ClickTracking><![CDATA[" + StubServer.BASE + "/interactive/track?evt=click&id=" + ad
                    + "]]></ClickTracking></VideoClicks></Linear></Creative></Creatives></InLine></Ad></VAST>");
        });
        StubServer.route("/interactive/track", (request, exchange) -> {
            boolean named = request.query != null && request.query.matches("(.*&)?evt=[^&]+.*");
            StubServer.send(exchange, named ? 204 : 400, "text/plain", new byte[0]);
        });
    }
}
