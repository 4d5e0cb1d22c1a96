package fr.synonia.nrj.utils;

import android.net.Uri;

import fr.synonia.nrj.models.Card;

/**
 * Maps a deep link "deeplink://&lt;card type&gt;[?url=&lt;url&gt;]" to the card it opens, e.g.
 * "deeplink://podcasts_show/episodeId/4", "deeplink://one_video_12" or
 * "deeplink://webview?url=https://...". A link with no type gives an ERROR card.
 */
public final class DeepLinkManager {
    private static final String SCHEME = "deeplink://";

    private DeepLinkManager() {
    }

    public static Card redirectByDeepLink(String deeplink) {
        String link = deeplink == null ? "" : deeplink.trim();
        if (link.startsWith(SCHEME)) link = link.substring(SCHEME.length());
        String url = "";
        int query = link.indexOf('?');
        if (query >= 0) {
            String value = Uri.parse(SCHEME + "x" + link.substring(query)).getQueryParameter("url");
            url = value != null ? value : "";
            link = link.substring(0, query);
        }
        if (link.endsWith("/")) link = link.substring(0, link.length() - 1);
        String type = link.isEmpty() ? "error" : link;
        return new Card(type, url, "", "", "", type.equals("live"), "");
    }
}
