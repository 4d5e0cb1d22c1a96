/*
 * Stand-in for the app's servers (part of the stub server): the app's API (app infos, live video,
 * playlists, podcasts), its update and push server, its videos, and the radio streams. A stream is a
 * short generated tone (src/test/resources/stubserver/tone.mp3, made with sox and lame) looped, with
 * ICY metadata (icy-metaint, StreamTitle) naming the song on air; the playlists name the same songs.
 * Like a stream from an ad-insertion server, each connection has ad breaks on a schedule, each marked
 * once in the metadata (StreamUrl) as the ad SDK's MetadataDecoder reads it: its length, ad id and
 * companion context (the zone is the one the app configures), and on the stations of INTERACTIVE_ADS
 * an interactive ad served by InteractiveRoutes.
 */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppRoutes {
    /** Bytes of audio between two ICY metadata blocks. */
    public static final int META_INT = 4096;
    /** How long a song stays on air, in seconds. */
    public static final int SONG_SECONDS = 30;
    /** A stream connection ends after this long. */
    private static final long STREAM_LIMIT_MS = 10 * 60 * 1000;
    /** A connection's first ad break comes this far into its stream, the next ones each AD_PERIOD_MS. */
    public static final long AD_FIRST_MS = 6_000, AD_PERIOD_MS = 120_000;
    /** How long an ad break lasts, in seconds. */
    public static final int AD_SECONDS = 20;

    /** The songs of each station, in the order they are played. */
    static final Map<String, List<String[]>> STATIONS = new HashMap<>();
    /** The station of each radio id ("" key) and of its "next" slots (slot number as key). */
    static final Map<Integer, Map<String, String>> RADIO_STATIONS = new HashMap<>();
    /** The finite files (podcast episodes, mixtapes): how many times the tone is repeated. */
    static final Map<String, Integer> MEDIA = new HashMap<>();
    static final List<String> LANGS = Arrays.asList("fr", "en");
    static final List<String> RADIO_IDS = Arrays.asList("1", "2", "3", "4");
    static final Map<String, String[]> UPDATE_VERSIONS = new HashMap<>();
    /** The radios whose live video is on air now; the others' are promoted, starting in an hour. */
    static final Set<String> LIVES_ON_AIR = new HashSet<>(List.of("2"));
    /** The interactive ad parameters of the ad breaks of a station. */
    static final Map<String, String> INTERACTIVE_ADS = new HashMap<>();

    private static final Gson GSON = new Gson();
    private static byte[] tone;

    static {
        station("nrj", "Dua Lipa", "Houdini", "Calvin Harris", "Desire", "David Guetta", "I'm Good");
        station("nrj_hd", "Dua Lipa", "Houdini", "Calvin Harris", "Desire", "David Guetta", "I'm Good");
        station("nrj_mp3", "Dua Lipa", "Houdini", "Calvin Harris", "Desire", "David Guetta", "I'm Good");
        station("nrj_hits", "Tiesto", "The Business", "Ofenbach", "Overdrive");
        station("nrj_hits_mp3", "Tiesto", "The Business", "Ofenbach", "Overdrive");
        station("nrj_new", "Aya Nakamura", "Djadja", "Angele", "Balance ton quoi");
        station("cherie", "Adele", "Easy On Me", "Sia", "Unstoppable");
        station("cherie_mp3", "Adele", "Easy On Me", "Sia", "Unstoppable");
        station("rire_mp3", "Les Vamps", "Le jambon", "Anne Roumanoff", "Radio bistrot");
        station("nostalgie", "Michel Berger", "Quelques mots d'amour", "France Gall", "Ella elle l'a");
        radio(1, "", "nrj", "2", "nrj_hits", "1", "nrj_new");
        radio(2, "", "cherie");
        radio(3, "", "rire_mp3");
        radio(4, "", "nostalgie");
        MEDIA.put("episode1", 15);
        MEDIA.put("episode2", 8);
        MEDIA.put("mixtape1", 15);
        UPDATE_VERSIONS.put("nrj", new String[]{"7.0.2", "7.0.0"});
        UPDATE_VERSIONS.put("cherie", new String[]{"7.1.0", "7.0.0"});
        UPDATE_VERSIONS.put("rireetchansons", new String[]{"7.0.2", "7.1.0"});
        UPDATE_VERSIONS.put("nostalgie", new String[]{"7.0.2", "7.0.0"});
        // Shaking the phone during the ad opens the advertiser's page.
        INTERACTIVE_ADS.put("nostalgie", "{\"events\":[{\"method\":{\"id\":\"shake\",\"params\":{\"shakesCount\":1},"
                + "\"trackingEvents\":[{\"detect\":\"" + StubServer.BASE + "/interactive/track?evt=detect\"}]},"
                + "\"actionType\":{\"id\":\"browse\",\"params\":{\"url\":\"" + StubServer.BASE + "/interactive/click?id=nostalgie\"}}}]}");
    }

    private AppRoutes() {
    }

    private static void station(String name, String... artistTitles) {
        List<String[]> songs = new ArrayList<>();
        for (int i = 0; i < artistTitles.length; i += 2) songs.add(new String[]{artistTitles[i], artistTitles[i + 1]});
        STATIONS.put(name, songs);
    }

    private static void radio(int id, String... slotStations) {
        Map<String, String> slots = new HashMap<>();
        for (int i = 0; i < slotStations.length; i += 2) slots.put(slotStations[i], slotStations[i + 1]);
        RADIO_STATIONS.put(id, slots);
    }

    public static void install() {
        StubServer.route("/mts/", AppRoutes::api);
        StubServer.route("/update/", AppRoutes::update);
        StubServer.route("/videos/", AppRoutes::videos);
        StubServer.route("/streams/", AppRoutes::stream);
        StubServer.route("/media/", AppRoutes::media);
    }

    /** The index of the song on air on a station at a time, songs following each other every SONG_SECONDS. */
    static int songIndex(String station, long timeMs) {
        return (int) ((timeMs / 1000 / SONG_SECONDS) % STATIONS.get(station).size());
    }

    /** The StreamTitle of the song on air now: "Artist - Title". */
    public static String currentTitle(String station) {
        String[] song = STATIONS.get(station).get(songIndex(station, System.currentTimeMillis()));
        return song[0] + " - " + song[1];
    }

    // ---- The app's API ----

    private static final Pattern APP_INFOS = Pattern.compile("/mts/(\\w+)/app_infos/(\\d+)/(\\w+)\\.json");
    private static final Pattern LIVE_VIDEO = Pattern.compile("/mts/(\\w+)/live_video\\.json");
    private static final Pattern PLAYLIST = Pattern.compile("/mts/playlist/(\\d+)\\.json");
    private static final Pattern PODCAST = Pattern.compile("/mts/podcasts/(\\w+)\\.json");

    private static void api(StubServer.Request request, HttpExchange exchange) throws IOException {
        Matcher m;
        if ((m = APP_INFOS.matcher(request.path)).matches() && LANGS.contains(m.group(1)) && RADIO_IDS.contains(m.group(3))) {
            json(exchange, appInfos(m.group(1), Integer.parseInt(m.group(2)), m.group(3)));
        } else if ((m = LIVE_VIDEO.matcher(request.path)).matches() && LANGS.contains(m.group(1))
                && RADIO_IDS.contains(query(request.query).get("radio"))) {
            json(exchange, liveVideos(query(request.query).get("radio")));
        } else if ((m = PLAYLIST.matcher(request.path)).matches() && RADIO_STATIONS.containsKey(Integer.parseInt(m.group(1)))) {
            String slot = query(request.query).getOrDefault("slot", "");
            String station = RADIO_STATIONS.get(Integer.parseInt(m.group(1))).get(slot);
            if (station == null) notFound(exchange);
            else json(exchange, playlist(Integer.parseInt(m.group(1)), station));
        } else if ((m = PODCAST.matcher(request.path)).matches()) {
            json(exchange, podcast(m.group(1)));
        } else {
            notFound(exchange);
        }
    }

    private static Map<String, Object> appInfos(String lang, int version, String radioId) {
        Map<String, Object> infos = new LinkedHashMap<>();
        boolean fr = lang.equals("fr");
        infos.put("hasHd", true);
        infos.put("marketingMenu", version >= 6);
        infos.put("thematicRestrictedMenu", false);
        infos.put("mixtapeMenu", version >= 6);
        infos.put("genreSelectionLabel", fr ? "Choisissez un genre" : "Pick a genre");
        infos.put("mixtapeLabel", "Mixtapes");
        infos.put("mixtapeLabelColor", "FFFFFF");
        infos.put("mixtapeImageUrl", StubServer.BASE + "/mts/pics/mixtapes.png");
        infos.put("marketingLabel", fr ? "Jeu concours" : "Contest");
        infos.put("resultGenreLabel", fr ? "Tout sur la radio" : "All about the radio");
        infos.put("marketingBannerUrl", StubServer.BASE + "/mts/" + lang + "/marketing/" + radioId + ".html");
        infos.put("backgroundHomeUrl", StubServer.BASE + "/mts/pics/background_" + radioId + ".png");
        List<Map<String, Object>> cards = new ArrayList<>();
        cards.add(card("radios", "", fr ? "Les radios" : "Radios", "E4003A"));
        cards.add(card("favorites", "", fr ? "Mes favoris" : "My favorites", "202020"));
        cards.add(card("suggestions", "", "Suggestions", "0050A0"));
        cards.add(card("podcasts_morning", "", "Podcasts", "6A1B9A"));
        cards.add(card("one_video_12", "", fr ? "La vidéo" : "The video", "00897B"));
        cards.add(card("alarm", "", fr ? "Réveil" : "Alarm", "F9A825"));
        infos.put("cards", cards);
        return infos;
    }

    private static Map<String, Object> card(String type, String url, String title, String color) {
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("type", type);
        card.put("url", url);
        card.put("title", title);
        card.put("image", StubServer.BASE + "/mts/pics/cards/" + type + ".png");
        card.put("fullscreenImage", StubServer.BASE + "/mts/pics/cards/" + type + "_full.png");
        card.put("live", false);
        card.put("color", color);
        return card;
    }

    /** One live video of two hours, promoted from two hours before it: on air since an hour ago, or in an hour. */
    private static Map<String, Object> liveVideos(String radioId) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long hour = 3600_000L;
        long start = System.currentTimeMillis() + (LIVES_ON_AIR.contains(radioId) ? -hour : hour);
        Map<String, Object> video = new LinkedHashMap<>();
        video.put("name", "Live " + radioId);
        video.put("claim", "En direct du studio");
        video.put("promoStartDateString", format.format(new Date(start - 2 * hour)));
        video.put("startDateString", format.format(new Date(start)));
        video.put("endDateString", format.format(new Date(start + 2 * hour)));
        video.put("logoURLString", StubServer.BASE + "/mts/pics/live_" + radioId + ".png");
        video.put("foregroundColorString", "FFFFFF");
        video.put("urlString", StubServer.BASE + "/videos/live_" + radioId + ".m3u8");
        video.put("dmp", "live" + radioId);
        Map<String, Object> videos = new LinkedHashMap<>();
        videos.put("videos", List.of(video));
        return videos;
    }

    /** The song on air on the station (entry 0), then the four to come (entries 1 to 4). */
    private static Map<String, Object> playlist(int radioId, String station) {
        List<String[]> songs = STATIONS.get(station);
        int current = songIndex(station, System.currentTimeMillis());
        List<Map<String, Object>> metadatas = new ArrayList<>();
        for (int i = 0; i < Math.min(5, songs.size()); i++) {
            int index = (current + i) % songs.size();
            String[] song = songs.get(index);
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("id", i);
            metadata.put("artistName", song[0]);
            metadata.put("title", song[1]);
            metadata.put("sg", song[0] + " - " + song[1]);
            metadata.put("coverImage", station + "_" + (index + 1) + ".jpg");
            metadatas.add(metadata);
        }
        Map<String, Object> playlist = new LinkedHashMap<>();
        playlist.put("id", radioId);
        playlist.put("metadatas", metadatas);
        playlist.put("reactUrl", StubServer.BASE + "/mts/react/" + radioId);
        return playlist;
    }

    /** A show whose episodes are the finite media files. */
    private static Map<String, Object> podcast(String name) {
        List<Map<String, Object>> episodes = new ArrayList<>();
        int id = 1;
        for (String media : new String[]{"episode1", "episode2"}) {
            Map<String, Object> episode = new LinkedHashMap<>();
            episode.put("id", name.hashCode() % 1000 * 10 + id);
            episode.put("title", name + " #" + id);
            episode.put("url", StubServer.BASE + "/media/" + media + ".mp3");
            episode.put("duration", MEDIA.get(media) * 4);
            episodes.add(episode);
            id++;
        }
        Map<String, Object> podcast = new LinkedHashMap<>();
        podcast.put("title", name);
        podcast.put("link", StubServer.BASE + "/mts/podcasts/" + name + ".json");
        podcast.put("episodes", episodes);
        return podcast;
    }

    // ---- Update and push server ----

    private static final Pattern UPDATE = Pattern.compile("/update/update/(\\w+)/(\\w*)/(prod|preprod)\\.json");
    private static final Pattern WAZE = Pattern.compile("/update/waze_groups/(prod|preprod)\\.json");

    private static void update(StubServer.Request request, HttpExchange exchange) throws IOException {
        Matcher m;
        if ((m = UPDATE.matcher(request.path)).matches() && UPDATE_VERSIONS.containsKey(m.group(2))) {
            String[] versions = UPDATE_VERSIONS.get(m.group(2));
            Map<String, Object> android = new LinkedHashMap<>();
            android.put("latest", versions[0]);
            android.put("minimum", versions[1]);
            android.put("enabled", "true");
            Map<String, Object> push = new LinkedHashMap<>();
            push.put("url_push", StubServer.BASE + "/update/push");
            push.put("is_enable", m.group(3).equals("prod"));
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("android", android);
            body.put("push", push);
            json(exchange, body);
        } else if ((m = WAZE.matcher(request.path)).matches()) {
            List<Map<String, Object>> groups = new ArrayList<>();
            for (String name : new String[]{"NRJ", "Cherie FM", "Rire et Chansons", "Nostalgie"}) {
                Map<String, Object> group = new LinkedHashMap<>();
                group.put("name", name);
                groups.add(group);
            }
            json(exchange, groups);
        } else if (request.path.equals("/update/push") && request.method.equals("POST")) {
            Map<String, String> form = query(request.bodyText());
            if (form.getOrDefault("app_id", "").isEmpty() || !form.containsKey("device_tokenid")) {
                StubServer.sendText(exchange, 400, "application/json", "\"missing app_id or device_tokenid\"");
            } else {
                json(exchange, "registered " + form.get("app_id") + " " + form.get("device_model"));
            }
        } else {
            notFound(exchange);
        }
    }

    // ---- Videos ----

    private static final Pattern VIDEO = Pattern.compile("/videos/api/videos_(\\d+)\\.json");

    private static void videos(StubServer.Request request, HttpExchange exchange) throws IOException {
        Matcher m = VIDEO.matcher(request.path);
        if (!m.matches()) {
            notFound(exchange);
            return;
        }
        int id = Integer.parseInt(m.group(1));
        Map<String, Object> video = new LinkedHashMap<>();
        video.put("id", id);
        video.put("title", "Video " + id);
        video.put("url", StubServer.BASE + "/videos/video_" + id + ".m3u8");
        json(exchange, video);
    }

    // ---- Streams and media files ----

    /** A live station: the tone looped, with ICY metadata when the player asks for it (Icy-MetaData: 1). */
    private static void stream(StubServer.Request request, HttpExchange exchange) throws IOException {
        String station = request.path.substring("/streams/".length()).replaceAll("\\.\\w+$", "");
        if (!STATIONS.containsKey(station)) {
            notFound(exchange);
            return;
        }
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        icyHeader(exchange, "icy-name", station);
        if (icy) icyHeader(exchange, "icy-metaint", String.valueOf(META_INT));
        exchange.sendResponseHeaders(200, 0);
        byte[] audio = tone();
        long start = System.currentTimeMillis();
        long sentMs = 0;
        int toMeta = META_INT;
        // Twelve seconds are sent at once to fill the player's buffer, then the tone at its own pace.
        long burstMs = 12_000, toneMs = 4_000;
        int breaks = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() - start < STREAM_LIMIT_MS) {
                int offset = 0;
                while (offset < audio.length) {
                    int n = icy ? Math.min(toMeta, audio.length - offset) : audio.length - offset;
                    out.write(audio, offset, n);
                    offset += n;
                    toMeta -= n;
                    if (icy && toMeta == 0) {
                        boolean adBreak = sentMs + offset * toneMs / audio.length >= AD_FIRST_MS + breaks * AD_PERIOD_MS;
                        out.write(icyBlock(currentTitle(station), adBreak ? adBreak(station, ++breaks) : null));
                        toMeta = META_INT;
                    }
                }
                out.flush();
                sentMs += toneMs;
                long wait = sentMs - burstMs - (System.currentTimeMillis() - start);
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (IOException | InterruptedException e) {
            // The player closed the connection.
        }
    }

    /**
     * Sets an icy-* header in lower case, as radio servers send them: players match these names
     * exactly, and the JDK server would otherwise capitalise them (the pom opens its Headers map).
     */
    @SuppressWarnings("unchecked")
    private static void icyHeader(HttpExchange exchange, String name, String value) throws IOException {
        try {
            java.lang.reflect.Field map = com.sun.net.httpserver.Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(exchange.getResponseHeaders())).put(name, new ArrayList<>(List.of(value)));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /** The StreamUrl marking a station's ad break: "duration=..&adId=..&companion=1&context=..[&interactiveUrl=..]". */
    static String adBreak(String station, int number) {
        String adId = station + "-" + number;
        String marker = "duration=" + AD_SECONDS + "&adId=" + adId + "&companion=1&context=" + station;
        String adParameters = INTERACTIVE_ADS.get(station);
        if (adParameters == null) return marker;
        return marker + "&interactiveUrl=" + URLEncoder.encode(StubServer.BASE + "/interactive/vast?id=" + adId
                + "&adParameters=" + URLEncoder.encode(adParameters, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    /**
     * An ICY metadata block: its length in 16-byte units, then "StreamTitle='...';", and "StreamUrl='...';"
     * when an ad break starts, padded with zeros.
     */
    static byte[] icyBlock(String title, String adBreak) {
        byte[] text = ("StreamTitle='" + title + "';" + (adBreak == null ? "" : "StreamUrl='" + adBreak + "';"))
                .getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** A finite file (podcast episode, mixtape): the tone repeated, with byte ranges for seeking. */
    private static void media(StubServer.Request request, HttpExchange exchange) throws IOException {
        String name = request.path.substring("/media/".length()).replaceAll("\\.mp3$", "");
        if (!MEDIA.containsKey(name)) {
            notFound(exchange);
            return;
        }
        byte[] audio = tone();
        long length = (long) audio.length * MEDIA.get(name);
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m != null && m.lookingAt()) {
            from = Long.parseLong(m.group(1));
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
            exchange.sendResponseHeaders(206, length - from);
        } else {
            exchange.sendResponseHeaders(200, length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            for (long pos = from; pos < length; ) {
                int offset = (int) (pos % audio.length);
                out.write(audio, offset, audio.length - offset);
                pos += audio.length - offset;
            }
        } catch (IOException e) {
            // The player closed the connection.
        }
    }

    static synchronized byte[] tone() throws IOException {
        if (tone == null) {
            try (InputStream in = AppRoutes.class.getResourceAsStream("/stubserver/tone.mp3")) {
                tone = StubServer.readAll(in);
            }
        }
        return tone;
    }

    // ---- Helpers ----

    static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null || query.isEmpty()) return values;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void json(HttpExchange exchange, Object body) throws IOException {
        StubServer.sendText(exchange, 200, "application/json", GSON.toJson(body));
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        StubServer.sendText(exchange, 404, "text/plain", "not found");
    }
}
