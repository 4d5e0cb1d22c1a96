/*
 * Gathers stateless helpers that read app, build and device facts, deep-copy serializable objects,
 * build query strings and make blocking HTTP requests. The object holds no mutable state, so its
 * methods can be called in any order from any caller; the only internal call chain is
 * synchronousApiCall handing its response stream to readStream for decoding. Package and build
 * lookups swallow failures and return null, while the HTTP call lets its exceptions, including the
 * non-2xx one, reach the caller. Device probes query system services at each call rather than
 * caching results.
 */
package com.obleno.common

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap

import androidx.annotation.Keep

import com.obleno.common.exceptions.Not2xxHTTPStatusCodeException

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.PrintWriter
import java.io.Serializable
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

@Keep
object Utils {

    /**
     * The rawValue string is what synchronousApiCall assigns to HttpURLConnection.requestMethod.
     */
    enum class HttpMethodEnum(val rawValue: String) {
        GET("GET"),
        POST("POST");
    }

    const val defaultSDKVersion: String = "7.5.0"

    @Throws(IOException::class)
    private fun readStream(stream: InputStream): String {
        // Always decodes as UTF-8 whatever charset the server declares; the stream is not closed
        // here, so the caller owns closing it.
        val r = InputStreamReader(stream, "UTF-8")
        val buf = CharArray(1024)
        val result = StringBuffer()
        // Appends up to 1024 characters per read until read returns -1 at end of stream, so an
        // empty stream yields "".
        while (true) {
            val n = r.read(buf)
            if (n == -1) {
                return result.toString()
            }
            result.append(buf, 0, n)
        }
    }

    /**
     * Writes the whole object graph to a byte array with Java serialization and reads it back, so
     * the result shares no references with obj; a null obj returns null without serializing.
     */
    fun <T : Serializable?> deepCopy(obj: T?): T? {
        return obj?.let {
            // Any object reachable from obj that is not Serializable makes writeObject throw, and
            // that exception is not caught here.
            ByteArrayOutputStream().use {
                ObjectOutputStream(it).use { out ->
                    out.writeObject(obj)
                }

                return it.toByteArray().inputStream().use { fis ->
                    ObjectInputStream(fis).use { ois ->
                        ois.readObject() as? T
                    }

                }
            }

        }
    }

    val androidSdkVersion: Int
        get() {
            return Build.VERSION.SDK_INT
        }

    fun getAppTitle(context: Context): String {
        return context.packageManager.getApplicationLabel(context.applicationInfo).toString()
    }

    fun getAppVersion(context: Context): String? {
        return try {
            // longVersionCode only exists from API 28 (P), so older devices fall back to the int
            // versionCode.
            val appVersion: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                ).longVersionCode.toString()
            } else {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                ).versionCode.toString()
            }
            appVersion
        } catch (e: Exception) {
            null
        }
    }

    fun getBuildType(buildConfigString: String): String? {
        return try {
            // buildConfigString must be a fully qualified class name; the static field is read by
            // reflection, get(null) works because it is static, and a missing class, a missing
            // field or a value of another type all end in null.
            val bc = Class.forName(buildConfigString)
            bc.getDeclaredField("BUILD_TYPE").get(null) as? String
        } catch (e: Exception) {
            null
        }
    }

    fun getBuildVersionCode(buildConfigString: String): Int? {
        return try {
            val bc = Class.forName(buildConfigString)
            bc.getDeclaredField("VERSION_CODE").get(null) as? Int
        } catch (e: Exception) {

            null
        }
    }

    fun getBuildVersionName(buildConfigString: String): String? {
        return try {
            val bc = Class.forName(buildConfigString)
            bc.getDeclaredField("VERSION_NAME").get(null) as? String
        } catch (e: Exception) {

            null
        }
    }

    val defaultUserAgent: String
        get() {
            val defaultValue = "AdSDK"
            var userAgent = defaultValue
            try {
                // A null property falls back to the default here, and an empty one is replaced by
                // the check on the return line.
                val httpAgent = System.getProperty("http.agent") ?: defaultValue
                userAgent = httpAgent
            } catch (e: Exception) {
                userAgent = defaultValue
            }
            return if (userAgent.isNotEmpty()) userAgent else defaultValue
        }

    fun getMimeType(context: Context, uri: Uri): String? {
        // content: URIs ask the ContentResolver; every other scheme guesses from the file
        // extension in the URI text.
        return if ("content" == uri.scheme) {
            context.contentResolver.getType(uri)
        } else {
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            // Locale.ROOT keeps the lowercase conversion independent of the device language before
            // the map lookup.
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.ROOT))
        }
    }

    fun getPackageName(context: Context): String? {
        return try {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            ).packageName
        } catch (e: Exception) {
            null
        }
    }

    fun getPackageVersionCode(context: Context): Int? {
        return try {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            ).versionCode
        } catch (e: Exception) {
            null
        }
    }

    fun getPackageVersionName(context: Context): String? {
        return try {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            ).versionName
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns true as soon as any running service visible to this app is in the foreground; a
     * missing ActivityManager gives false.
     */
    fun hasAForegroundService(context: Context): Boolean {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.getRunningServices(Integer.MAX_VALUE)
            ?.forEach { service ->
                if (service.foreground) {
                    return true
                }
            }
        return false
    }

    fun hasAForegroundServiceOfTypeMicrophone(context: Context): Boolean? {
        // Below API 29 (Q) there is no foreground service type to inspect, so null signals
        // "unknown" rather than false.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) null else {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                ?.getRunningServices(Integer.MAX_VALUE)
                ?.let { runningServices ->
                    runningServices.forEach { service ->
                        if (service.foreground) {
                            // A failed lookup for one service is ignored so the scan continues
                            // with the next running service.
                            try {
                                context.packageManager.getServiceInfo(service.service, 0)
                                    ?.let { serviceInfo ->
                                        if (serviceInfo.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE > 0) {
                                            return true
                                        }
                                    }
                            } catch (e: Exception) {
                            }
                        }
                    }
                }

            return false
        }
    }

    /**
     * Return true if device is "tap tap" capable. False otherwise.
     */
    fun isTapTapCapable(context: Context): Boolean {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        var capable = false
        if (sensorManager != null) {
            val acc: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            if (acc == null) {
                return false
            }
            // A minDelay of 0 marks a sensor that only reports on change, and returning here also
            // avoids dividing by zero below.
            if (acc.minDelay == 0) {
                return false
            }
            // minDelay is in microseconds: require a sampling rate of at least 180 Hz
            if (1000000 / acc.minDelay >= 180) {
                capable = true
            }
        }
        return capable
    }

    /**
     * Return the String of a given StackTrace.
     *
     * @param e the Exception to be converted
     */
    fun printStackTraceInString(e: Exception?): String {
        // The return inside both use blocks still closes the writers; a null exception gives an
        // empty string.
        StringWriter().use { writer ->
            PrintWriter(writer).use { out ->
                e?.printStackTrace(out)
                return writer.toString()
            }
        }
    }

    fun random8Digits(): Int {
        // Math.random() is in [0, 1), so the product is 0..89999999 and the sum always has eight
        // digits, from 10000000 to 99999999.
        return (Math.random() * 90000000).toInt() + 10000000
    }

    /**
     * Performs a synchronous api call
     * @param urlString: called url
     * @param httpMethod call method
     * @param headers: custom headers to add to request
     * @param body: eventual body content
     * @param timeout: eventual timeout
     * @return optional string (response may be null) and header fields, or null if the connection is not HTTP
     * @throws: Not2xxHTTPStatusCodeException when status code is != 2xx
     */
    fun synchronousApiCall(
        urlString: String,
        httpMethod: HttpMethodEnum,
        headers: Map<String, String>?,
        body: ByteArray?,
        timeout: Int?
    ): Pair<String?, Map<String, List<String?>>>? {

        // Create a URL for the desired page
        val connection = URL(urlString).openConnection() as? HttpURLConnection ?: return null
        // A connection that is not HTTP returns null before any request is sent.
        var response: String?
        var input: InputStream? = null
        return try {
            headers?.forEach {
                connection.setRequestProperty(it.key, it.value)
            }
            // The same value, in milliseconds, bounds both connecting and each read.
            timeout?.let {
                connection.setReadTimeout(it)
                connection.setConnectTimeout(it)
            }
            connection.requestMethod = httpMethod.rawValue
            connection.setDoInput(true)
            // Fixed-length mode sends a Content-Length of body.size, so exactly that many bytes
            // must be written; headers and method are set before this because writing the body
            // opens the connection.
            body?.let {
                connection.setDoOutput(true)
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream?.write(body)
            }
            connection.connect()
            val responseCode = connection.responseCode
            // Any status outside 200 to 299 throws with the code attached, and the body is not
            // read.
            if (responseCode < 200 || responseCode >= 300) {
                throw (Not2xxHTTPStatusCodeException(
                    "HTTP error code is $responseCode",
                    responseCode
                ))
            }
            response = null
            input = connection.inputStream
            input?.let {
                response = readStream(it)
            }
            // Returns the decoded body together with every response header, keyed by field name.
            Pair(response, connection.headerFields as Map<String, List<String?>>)
        } finally {
            try {
                connection.outputStream?.close()
            } catch (e: Exception) {
            }
            try {
                input?.close()
            } catch (e: Exception) {
            }
            connection.disconnect()
        }
    }

    /**
     * Each pair is URL-encoded as UTF-8: {"a": "1", "b": "x y"} builds "&a=1&b=x+y" and becomes
     * "?a=1&b=x+y".
     */
    fun urlQueryStringFor(queryParams: Map<String, String>): String {
        var result = ""
        queryParams.forEach{
            result += "&" +  URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        // An empty map leaves result empty, so the method returns "" with no question mark.
        if (result.length > 1) {
            result = "?" + result.substring(1)
        }
        return result
    }



}
