/*
 * Stand-in for the consent SDK's events API (part of the stub server): the SDK posts one event, or its
 * queue of events as an array, to https://api.consent-sdk.example/events (the host ContextHelper fixes,
 * mapped to this machine by stubs/server/hosts and served on the stub's TLS port). Each event must name
 * its type and its user; a well-formed post is accepted with the count of events it carried.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public final class ConsentRoutes {
    private ConsentRoutes() {
    }

    public static void install() {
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
}
