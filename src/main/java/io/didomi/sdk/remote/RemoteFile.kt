/*
 * Holds the settings for one remote file: its URL, whether to validate it as JSON, the cache file
 * name and expiry in seconds, a fallback path in assets, and how updates wait. Each is…Enabled
 * check treats a null or empty string as off.
 */
package io.didomi.sdk.remote

class RemoteFile @JvmOverloads constructor(
    val remoteFileURL: String?,
    val validateRemoteFileAsJSON: Boolean,
    val cacheFileName: String?,
    val cacheFileExpirationInSeconds: Int,
    val fallbackFilePathInAssets: String?,
    val isUpdateCacheImmediately: Boolean = true,
    var updateTimeout: Long = 0,
    var isBlockUntilUpdated: Boolean = false
) {
    /**
     * A null cache name still gives a key, because the string template writes it as "null".
     */
    val cacheFileDateKey: String = "Didomi_CacheDate_$cacheFileName"
    //TODO must define this field in a better way
    var remoteFileContent: String? = null

    fun isCacheEnabled(): Boolean {
        return !(cacheFileName == null || cacheFileName.isEmpty())
    }

    fun isFallbackEnabled(): Boolean {
        return !(fallbackFilePathInAssets == null || fallbackFilePathInAssets.isEmpty())
    }

    fun isRemoteEnabled(): Boolean {
        return !(remoteFileURL == null || remoteFileURL.isEmpty())
    }

    /**
     * True if the caller blocks until updated or sets a positive timeout; a timeout of 0 with no
     * blocking gives false.
     */
    fun shouldRetryCacheUpdate(): Boolean {
        return isBlockUntilUpdated || updateTimeout > 0
    }
}
