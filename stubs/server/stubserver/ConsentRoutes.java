/*
 * Stand-in for the consent SDK's servers (part of the stub server), at the hosts ContextHelper fixes, mapped
 * to this machine by stubs/server/hosts and served on the stub's TLS port:
 * - the events API: the SDK posts one event, or its queue of events as an array, to
 *   https://api.consent-sdk.example/events. Each event must name its type and its user; a well-formed post
 *   is accepted with the count of events it carried.
 * - the configuration server, https://sdk.consent-sdk.example/: the SDK's configuration of the app's API key
 *   (/<key>/didomi_config.json) and the TCF v1 vendor list (/tcf/1/vendor-list.json), the same data the app
 *   ships in src/main/assets (the build copies them to the test class path, stubserver/consent/).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public final class ConsentRoutes {
    /** The API key of the app's configuration (the app's didomi_api_key); other keys have none. */
    static final String APP_API_KEY = "6a1e3c2d-5b7f-4e8a-9c0d-1f2e3a4b5c6d";

    private ConsentRoutes() {
    }

    public static void install() {
        StubServer.route("/" + APP_API_KEY + "/didomi_config.json", (request, exchange) -> sendFile(exchange, "didomi_config.json"));
        StubServer.route("/tcf/1/vendor-list.json", (request, exchange) -> sendFile(exchange, "didomi_iab_config_v1.json"));
        StubServer.route("/events", (request, exchange) -> {
            JsonArray events = null;
            try {
                JsonElement body = JsonParser.parseString(request.bodyText());
                if (body.isJsonArray()) events = body.getAsJsonArray();
                else if (body.isJsonObject()) (events = new JsonArray()).add(body);
            } catch (JsonSyntaxException e) {
                // Not JSON: refused below.
            }
            boolean valid = "POST".equals(request.method) && events != null && events.size() > 0;
            for (int i = 0; valid && i < events.size(); i++) {
                JsonElement event = events.get(i);
                valid = event.isJsonObject() && event.getAsJsonObject().has("type") && event.getAsJsonObject().has("user");
            }
            if (valid) StubServer.sendText(exchange, 200, "application/json", "{\"received\":" + events.size() + "}");
            else StubServer.sendText(exchange, 400, "application/json", "{\"error\":\"a POST of events, each with its type and user\"}");
        });
    }

    private static void sendFile(com.sun.net.httpserver.HttpExchange exchange, String name) throws java.io.IOException {
        try (java.io.InputStream in = ConsentRoutes.class.getResourceAsStream("/stubserver/consent/" + name)) {
            StubServer.send(exchange, 200, "application/json", StubServer.readAll(in));
        }
    }
}
