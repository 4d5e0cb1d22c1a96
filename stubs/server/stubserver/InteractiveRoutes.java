/*
 * Stand-in for the ad server's interactive tracking endpoint: the tracking URLs of interactive ads
 * (http://127.0.0.1:8765/interactive/track?evt=<event>...) are recorded by StubServer; each call
 * names its event, else it is refused.
 */
package stubserver;

public final class InteractiveRoutes {
    private InteractiveRoutes() {
    }

    public static void install() {
        StubServer.route("/interactive/track", (request, exchange) -> {
            boolean named = request.query != null && request.query.matches("(.*&)?evt=[^&]+.*");
            StubServer.send(exchange, named ? 204 : 400, "text/plain", new byte[0]);
        });
    }
}
