/*
 * Each refresh opens a fresh HTTP connection, reads only as far as the first metadata block, then
 * disconnects. getTitle keeps the result until refreshMeta is called again.
 */
package fr.synonia.nrj.cast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the title now announced by a radio stream: asks for ICY metadata (Icy-MetaData: 1), skips the
 * first icy-metaint bytes of audio and parses StreamTitle from the metadata block that follows.
 */
public class IcyStreamMeta {
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final URL streamUrl;
    private String title;
    private boolean read;

    public IcyStreamMeta(URL streamUrl) {
        this.streamUrl = streamUrl;
    }

    /** The stream's title, read on first use; null when the stream announces none. */
    public String getTitle() throws IOException {
        if (!read) refreshMeta();
        return title;
    }

    public void refreshMeta() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) streamUrl.openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try (InputStream in = connection.getInputStream()) {
            String metaInt = connection.getHeaderField("icy-metaint");
            // Reset before parsing, so a refresh that finds no title leaves null instead of the
            // previous title. read is set even then, so getTitle does not retry.
            title = null;
            read = true;
            if (metaInt == null) return;
            skipFully(in, Integer.parseInt(metaInt.trim()));
            // The byte after the audio chunk gives the block length in 16-byte units: a byte of 3
            // means 48 bytes. At end of stream read returns -1, giving -16, which is clamped to an
            // empty block.
            int length = in.read() * 16;
            byte[] block = new byte[Math.max(length, 0)];
            int n = 0;
            while (n < block.length) {
                int r = in.read(block, n, block.length - n);
                // If the stream ends early, the bytes read so far are still searched for a title.
                if (r < 0) break;
                n += r;
            }
            Matcher m = STREAM_TITLE.matcher(new String(block, 0, n, StandardCharsets.UTF_8));
            if (m.find()) title = m.group(1);
        } finally {
            connection.disconnect();
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            // skip may return 0 without being at the end, so one byte is read to tell a stall from
            // the end of the stream.
            if (skipped <= 0) {
                if (in.read() < 0) throw new IOException("stream ended before its metadata");
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
