/*
 * Builds DefaultHttpDataSource instances for ExoPlayer that send the given user agent, report
 * transfers to the given listener and add a fixed custom request header. Both the connect and read
 * timeouts come from HttpDefaults.DEFAULT_TIMEOUT_MILLIS, and redirects between HTTP and HTTPS are
 * allowed. ExoPlayer's BaseFactory calls createDataSourceInternal with its shared default request
 * properties each time a source is needed.
 */
package com.obleno.sdk.player.playback.exoplayer.http;

import com.obleno.sdk.player.http.HttpDefaults;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public final class UserAgentHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    private final String userAgent;
    private final TransferListener transferListener;

    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    /**
     * Holds only the most recently created source; each call to createDataSourceInternal
     * overwrites it.
     */
    private DefaultHttpDataSource dataSource;

    public UserAgentHttpDataSourceFactory(String userAgent, TransferListener listener) {
        this(userAgent, listener, HttpDefaults.DEFAULT_TIMEOUT_MILLIS, HttpDefaults.DEFAULT_TIMEOUT_MILLIS);
    }

    private UserAgentHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis) {
        this.userAgent = userAgent;
        this.transferListener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = true;
    }

    @Override
    protected final HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        // The null argument sets no content-type predicate, so responses are not rejected by their
        // type.
        dataSource = new DefaultHttpDataSource(userAgent, null, transferListener, connectTimeoutMillis,
                readTimeoutMillis, allowCrossProtocolRedirects, defaultRequestProperties);
        dataSource.setRequestProperty("X-ObleNo-Player", "6.9.2");
        return dataSource;
    }
}
