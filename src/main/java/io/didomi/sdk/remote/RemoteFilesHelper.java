package io.didomi.sdk.remote;

import android.content.SharedPreferences;
import android.content.res.AssetManager;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.DidomiExecutor;
import io.didomi.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves a RemoteFile from the network, the on-disk cache or a bundled asset. When configured
 * to, it blocks callers on the lock until connectivity returns.
 */
public class RemoteFilesHelper implements ConnectivityListener {

    /**
     * Pause between download retries in milliseconds. A retry also needs more than this much time
     * left.
     */
    private static long retryDelay = 5000;
    /**
     * Monitor shared by the wait in fetchContent and the notify in onBackOnline.
     */
    private final Object lock = new Object();
    private SharedPreferences preferences;
    private AssetManager assets;
    private String cacheDirectory;
    private ConnectivityHelper connectivityHelper;
    private HttpRequestHelper httpRequestHelper;

    public RemoteFilesHelper(SharedPreferences preferences, AssetManager assets, String cacheDirectory, ConnectivityHelper connectivityHelper, HttpRequestHelper httpRequestHelper) {
        this.preferences = preferences;
        this.assets = assets;
        this.cacheDirectory = cacheDirectory;
        this.connectivityHelper = connectivityHelper;
        this.httpRequestHelper = httpRequestHelper;
    }

    private long getRemainingTimeout(RemoteFile remoteFile, long downloadStartTimestamp) {
        // Compute when the timeout for blocking until data is downloaded will occur
        long deltaTimeMillis = System.currentTimeMillis() - downloadStartTimestamp;
        // Becomes negative once the timeout has elapsed. E.g. a timeout of 10000 with 4000 ms gone
        // gives 6000.
        return remoteFile.getUpdateTimeout() - deltaTimeMillis;
    }

    /**
     * The path is used as the file itself; callers in this class pass the full cache file path.
     */
    private static File getCacheFile(String cacheDirectory, RemoteFile remoteFile) {
        // Ignore cache if not allowed to use by the remote file instance
        if (!remoteFile.isCacheEnabled()) {
            return null;
        }

        File cacheFile = new File(cacheDirectory);
        if (cacheFile.exists()) {
            return cacheFile;
        }
        return null;
    }

    private String getCacheFilePath(RemoteFile remoteFile) {
        return cacheDirectory + File.separator + remoteFile.getCacheFileName();
    }

    /**
     * Waits for connectivity, then downloads once if time remains. Returns the content, or null;
     * on null, non-blocking files also get an asynchronous cache refresh.
     */
    private String fetchContent(RemoteFile remoteFile, long lastModifiedTimestamp, long downloadStartTimestamp) {

        long updateTimeout = remoteFile.getUpdateTimeout();

        // Try downloading the file once, if blocking status and timeout allows it
        long maxWaitTime = 0L;
        // maxWaitTime 0 means wait without limit. A negative remaining time skips waiting
        // altogether.
        if (remoteFile.isBlockUntilUpdated() || updateTimeout <= 0) {
            // If updateTimeout is 0 or blockUntilUpdated is true, block forever until the file can
            // be downloaded (network avail)
        } else {
            maxWaitTime = getRemainingTimeout(remoteFile, downloadStartTimestamp);
        }

        if (maxWaitTime >= 0) {
            synchronized (lock) {
                try {
                    // Sync block to lock until the manager is back online
                    connectivityHelper.addListener(this);
                    if (!connectivityHelper.isConnected()) {
                        if (maxWaitTime > 0) {
                            lock.wait(maxWaitTime);
                        } else {
                            lock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // On interrupt the listener is removed here; otherwise onBackOnline removes
                    // it.
                    connectivityHelper.removeListener(this);
                }
            }
        }

        String cacheFilePath = getCacheFilePath(remoteFile);

        // Update the cache if it's forced or if the update timeout is not over
        if (updateTimeout <= 0 || isUpdateNeeded(remoteFile, downloadStartTimestamp, false)) {
            Log.d("Connection retrieved, trying to update cache after " + (System.currentTimeMillis() - downloadStartTimestamp) + "ms");
            // With updateTimeout 0 or an elapsed timeout, retries are off.
            boolean isRetryUpdateEnabled = updateTimeout > System.currentTimeMillis() - downloadStartTimestamp;
            downloadRemoteContent(remoteFile, lastModifiedTimestamp, downloadStartTimestamp, isRetryUpdateEnabled);
        }

        // If it has been updated, return the downloaded content
        if (remoteFile.getRemoteFileContent() != null && remoteFile.getRemoteFileContent().length() > 0) {
            return remoteFile.getRemoteFileContent();
        } else {
            // Otherwise request a cache refresh for next time if the current call is not blocking
            if (!remoteFile.isBlockUntilUpdated()) {
                requestCacheRefresh(cacheFilePath, remoteFile, lastModifiedTimestamp);
            }

            // At this stage, since it's not possible to process the API call anymore,
            // ignore the call and return an empty object.
            return null;
        }
    }

    /**
     * Issues one GET and returns the content the callback stored on remoteFile, or null. When
     * offline with retries on, it delegates to fetchContent, which calls back here.
     */
    private String downloadRemoteContent(RemoteFile remoteFile, long lastModifiedTimestamp, long downloadStartTimestamp, boolean retryUpdateOnFailure) {

        // If remote file content is disabled
        if (!remoteFile.isRemoteEnabled()) {
            return null;
        }

        // Zero marks a first attempt. Retries pass the original start, so the timeout covers all
        // attempts.
        if (downloadStartTimestamp <= 0) {
            downloadStartTimestamp = System.currentTimeMillis();
        }

        // If it's not connected
        if (!connectivityHelper.isConnected()) {
            // Then if wait for it, and return the result at the end of the function
            if (retryUpdateOnFailure) {
                return fetchContent(remoteFile, lastModifiedTimestamp, downloadStartTimestamp);
            } else {
                // Or return an error
                return null;
            }
        }

        // Perform the call
        int timeout = HttpRequestHelper.DEFAULT_TIMEOUT;
        if (remoteFile.isBlockUntilUpdated() || remoteFile.getUpdateTimeout() == 0) {
            // Timeout is infinite or the call is blocking, do not override the timeout
        } else {
            // Caps the HTTP timeout at the remaining budget. E.g. 12000 ms left gives 12000, and
            // 45000 left gives 30000. Exactly 0 left passes 0, which HttpURLConnection treats as
            // no timeout.
            timeout = Math.min((int) getRemainingTimeout(remoteFile, downloadStartTimestamp), HttpRequestHelper.DEFAULT_TIMEOUT);
        }

        // If timeout has been reached, stop any attempt
        if (timeout < 0) {
            return null;
        }

        final long requestStartTimestamp = downloadStartTimestamp;
        httpRequestHelper.doGetCall(remoteFile.getRemoteFileURL(), new HttpResponseStringListener() {
            @Override
            public void onFailure(String response) {
                Log.e("Unable to download the remote file " + remoteFile.getRemoteFileURL());
                if (retryUpdateOnFailure) {
                    // Runs inside doGetCall, so retries finish before this method reads the
                    // content below.
                    retryCacheUpdate(remoteFile, lastModifiedTimestamp, requestStartTimestamp);
                }
            }

            @Override
            public void onSuccess(String response) {
                // Empty bodies leave the stored content unchanged.
                if (response == null || response.length() == 0) {
                    return;
                }

                // If the remote file is expected as JSON, validate the retrieved remote content
                if (remoteFile.getValidateRemoteFileAsJSON()) {
                    try {
                        new JSONObject(response);
                    } catch (JSONException e) {
                        Log.e("Unable to parse the remote file " + remoteFile.getRemoteFileURL() + " as valid JSON", e);
                        return;
                    }
                }

                remoteFile.setRemoteFileContent(response);
            }
        }, timeout, lastModifiedTimestamp);

        // If it has been updated, return the downloaded content
        if (remoteFile.getRemoteFileContent() != null && remoteFile.getRemoteFileContent().length() > 0) {
            return remoteFile.getRemoteFileContent();
        } else {
            // At this stage, return an empty object since no content can be retrieved.
            return null;
        }
    }

    /**
     * Blocking mode is set on the RemoteFile instance and stays set for its later calls.
     */
    private void updateCacheBlocking(RemoteFile remoteFile, String cacheFilePath, long lastModifiedTimestamp) {
        // Do a blocking cache refresh from remote
        remoteFile.setBlockUntilUpdated(true);
        updateCacheFromRemote(cacheFilePath, remoteFile, lastModifiedTimestamp);
    }

    /**
     * Returns null when the cache is disabled, or the file is absent or unreadable. Lines are
     * joined without separators.
     */
    public static String getContentFromCache(String cacheDirectory, RemoteFile remoteFile) {
        // If cache file can be used
        File cacheFile = getCacheFile(cacheDirectory, remoteFile);
        if (cacheFile == null) {
            return null;
        }

        // Read the file in one go
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(cacheFile));
            StringBuilder cachedContent = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                cachedContent.append(line);
            }
            reader.close();
            return cachedContent.toString();
        } catch (IOException e) {
            Log.e("Error reading file " + cacheDirectory + " from cache", e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("Unable to close the reader for the file " + cacheDirectory, e);
                }
            }
        }
    }

    /**
     * Returns null when no asset is configured or it cannot be opened.
     */
    public static String getContentFromFallback(AssetManager assets, RemoteFile remoteFile) {
        // Check if a fallback exists in assets
        String fileName = remoteFile.getFallbackFilePathInAssets();
        String fallbackContent;
        if (fileName == null) {
            Log.d("No fallback available");
            return null;
        }

        // Read content of fallback
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(assets.open(fileName)));
            fallbackContent = "";
            String line;
            while ((line = reader.readLine()) != null) {
                fallbackContent += line;
            }
            return fallbackContent;
        } catch (IOException e) {
            Log.e("Unable to read the content of the file assets/" + fileName, e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("Unable to close the stream reader for the file assets/" + fileName, e);
                }
            }
        }
    }

    /**
     * Only non-empty downloads are written, so a failed download keeps the existing file and its
     * date.
     */
    private void updateCacheFromRemote(String cacheFilePath, RemoteFile remoteFile, long lastModifiedTimestamp) {
        String remoteContent = getContentFromRemoteFile(remoteFile, lastModifiedTimestamp);

        if (remoteContent == null || remoteContent.length() == 0) {
            Log.d("No remote content to update for " + remoteFile.getRemoteFileURL());
            return;
        }

        // Store the updated cache file
        setContentToCache(preferences.edit(), cacheFilePath, remoteFile, remoteContent);
    }

    private boolean isUpdateNeeded(RemoteFile remoteFile, long downloadStartTimestamp, boolean usesRetryDelay) {
        // With usesRetryDelay, more than retryDelay must be left, because the sleep uses it up
        // first.
        return remoteFile.isBlockUntilUpdated() || getRemainingTimeout(remoteFile, downloadStartTimestamp) > (usesRetryDelay ? retryDelay : 0);
    }

    private boolean isCacheMissing(RemoteFile remoteFile, String cacheFilePath) {
        return remoteFile.isCacheEnabled() && getCacheFile(cacheFilePath, remoteFile) == null;
    }

    /**
     * At most 5 attempts, retryDelay apart. Each attempt runs with retries off, so the calls do
     * not nest further.
     */
    private void retryCacheUpdate(RemoteFile remoteFile, long lastModifiedTimestamp, long downloadStartTimestamp) {
        int attempts = 0;
        boolean hasContent = remoteFile.getRemoteFileContent() != null;
        while (attempts < 5 && !hasContent && isUpdateNeeded(remoteFile, downloadStartTimestamp, true)) {
            try {
                Thread.sleep(retryDelay);
            } catch (InterruptedException e) {
                Log.e("Error while waiting to update cache", e);
            }
            Log.d("Retrying to update cache after " + (System.currentTimeMillis() - downloadStartTimestamp) + "ms");

            downloadRemoteContent(remoteFile, lastModifiedTimestamp, downloadStartTimestamp, false);

            hasContent = remoteFile.getRemoteFileContent() != null;
            attempts++;
        }

        // If the cache has not already been updated and if it's entitled to, refresh it asynchronously
        String cacheFilePath = getCacheFilePath(remoteFile);
        if ((remoteFile.getRemoteFileContent() == null || remoteFile.getRemoteFileContent().isEmpty()) && !remoteFile.isBlockUntilUpdated()) {
            requestCacheRefresh(cacheFilePath, remoteFile, lastModifiedTimestamp);
        }
    }

    /**
     * Runs the blocking update on the SDK executor rather than inside the onReady callback.
     */
    private void scheduleBlockingUpdate(RemoteFile remoteFile, String cacheFilePath, long lastModifiedTimestamp) throws Exception {
        DidomiExecutor.getInstance().execute(() -> updateCacheBlocking(remoteFile, cacheFilePath, lastModifiedTimestamp));
    }

    private void requestCacheRefresh(String cacheFilePath, RemoteFile remoteFile, long lastModifiedTimestamp) {
        // On a background thread, when the manager has initialized
        try {
            // Deferred until the SDK is ready, then run in blocking mode.
            Didomi.getInstance().onReady(() -> scheduleBlockingUpdate(remoteFile, cacheFilePath, lastModifiedTimestamp));
        } catch (Exception e) {
            Log.e("Error while requesting cache refresh : ", e);
        }
    }

    /**
     * Synchronous when forced, or when a timeout or blocking mode applies and no cache file exists
     * yet. With updateTimeout 0 and no blocking mode, it is always asynchronous.
     */
    private boolean shouldRefreshSynchronously(RemoteFile remoteFile, String cacheFilePath) {
        boolean needed = remoteFile.isUpdateCacheImmediately();
        if (needed) {
            return true;
        }

        needed = remoteFile.getUpdateTimeout() != 0 || remoteFile.isBlockUntilUpdated();
        if (needed) {
            return isCacheMissing(remoteFile, cacheFilePath);
        } else {
            return false;
        }
    }

    /**
     * cacheDirectory is the full file path. The date is stored only after a successful write, so a
     * failed write leaves the old date and the cache stays due for refresh.
     */
    public static void setContentToCache(SharedPreferences.Editor editor, String cacheDirectory, RemoteFile remoteFile, String remoteContent) {
        if (!remoteFile.isCacheEnabled()) {
            return;
        }

        try {
            // Replaces any existing content and writes with the default charset.
            FileWriter fw = new FileWriter(cacheDirectory);
            BufferedWriter writer = new BufferedWriter(fw);
            try {
                writer.write(remoteContent);
            } finally {
                writer.close();
            }

            editor.putLong(remoteFile.getCacheFileDateKey(), System.currentTimeMillis());
            editor.apply();
        } catch (IOException e) {
            Log.e("Error writing cache file " + cacheDirectory, e);
        }
    }

    /**
     * No URL goes straight to the fallback. Otherwise it refreshes an expired cache or downloads
     * directly when caching is off, then falls back to the cache and finally the asset.
     */
    public String getContent(RemoteFile remoteFile) {
        // There is no remote URL configured
        if (remoteFile.getRemoteFileURL() == null || remoteFile.getRemoteFileURL().length() == 0) {
            return getContentFromFallback(assets, remoteFile);
        }

        String cacheFilePath = getCacheFilePath(remoteFile);
        if (remoteFile.isCacheEnabled()) {
            refreshCacheIfNeeded(cacheFilePath, remoteFile);
        } else {
            // If cache is disabled, download asap
            String content = downloadRemoteContent(remoteFile, 0, 0, false);

            if (content != null) {
                return content;
            }
        }

        // Otherwise return the current cache
        String content = getContentFromCache(cacheFilePath, remoteFile);
        if (content != null) {
            return content;
        }

        // If cache is not used, not available or empty, use the fallback
        return getContentFromFallback(assets, remoteFile);
    }

    public String getContentFromRemoteFile(RemoteFile remoteFile, long lastModifiedTimestamp) {
        // A start of 0 makes the timeout budget begin now.
        return downloadRemoteContent(remoteFile, lastModifiedTimestamp, 0, remoteFile.shouldRetryCacheUpdate());
    }

    @Override
    public void onBackOnline() {
        synchronized (lock) {
            connectivityHelper.removeListener(this);
            lock.notifyAll();
        }
    }

    public void refreshCacheIfNeeded(String cacheFilePath, RemoteFile remoteFile) {
        if (!remoteFile.isRemoteEnabled() || !remoteFile.isCacheEnabled()) {
            return;
        }

        // 0 when never cached, which makes the refresh below always due and sends no
        // If-Modified-Since.
        long lastModifiedTimestamp = preferences.getLong(remoteFile.getCacheFileDateKey(), 0);

        // Check if we do need refresh
        long timeSinceLastUpdateInSecond = (System.currentTimeMillis() - lastModifiedTimestamp) / 1000;
        if (timeSinceLastUpdateInSecond < remoteFile.getCacheFileExpirationInSeconds()) {
            return;
        }

        if (shouldRefreshSynchronously(remoteFile, cacheFilePath)) {
            // Force refresh the cache in this thread and wait for result
            updateCacheFromRemote(cacheFilePath, remoteFile, lastModifiedTimestamp);
        } else {
            // Otherwise request refresh, without blocking the current thread
            requestCacheRefresh(cacheFilePath, remoteFile, lastModifiedTimestamp);
        }
    }
}
