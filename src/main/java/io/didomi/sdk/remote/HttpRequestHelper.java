/*
 * Sends blocking HTTPS GET and POST requests and reports the outcome to a listener on the calling
 * thread. Each public call goes through executeRequest, which sets up the connection, writes any
 * POST body, picks the success or error stream by status code, reads it into one string and passes
 * it to notifySuccess or notifyFailure. Those two choose string or JSON delivery by the listener's
 * runtime type. Between calls the only state kept is the agent source and the last POST body.
 */
package io.didomi.sdk.remote;

import io.didomi.sdk.ContextHelper;
import io.didomi.sdk.DateHelper;
import io.didomi.sdk.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HttpRequestHelper {

    /**
     * Milliseconds, used for both the connect and read timeouts; 30000 is 30 seconds.
     */
    public static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Overwritten by every POST before it is sent, so it holds the body even when that request
     * fails; null until the first POST.
     */
    private String lastPostBody;

    private ContextHelper contextHelper;

    public HttpRequestHelper(ContextHelper contextHelper) {
        this.contextHelper = contextHelper;
    }

    /**
     * Returns null when no stream can be opened, which executeRequest reports as a failure with no
     * body.
     */
    private BufferedReader getResponseReader(HttpsURLConnection connection) {
        BufferedReader reader;
        try {
            int errorCode = connection.getResponseCode();
            // Statuses 200 to 399 are read from the input stream; any other status is read from
            // the error stream, which may be absent.
            if (errorCode < 400 && errorCode >= 200) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            } else {
                InputStream errorStream = connection.getErrorStream();
                if (errorStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(errorStream));
            }
        } catch (IOException e) {
            Log.e("Error opening HTTP connection", e);
            return null;
        }
        return reader;
    }

    private StringBuffer readResponse(BufferedReader reader) {
        StringBuffer response;
        try {
            String inputLine;
            response = new StringBuffer();
            try {
                // Lines are joined without their breaks, so a body "a\nb" becomes "ab"; the reader
                // is closed even if reading fails, and a null result means the read failed.
                while ((inputLine = reader.readLine()) != null) {
                    response.append(inputLine);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.e("Error opening HTTP connection", e);
            return null;
        }
        return response;
    }

    private void notifyJSONFailure(HttpResponseJSONListener listener, StringBuffer response) {
        if (listener == null) {
            return;
        }
        try {
            JSONObject jsonObject;
            // A missing or empty body yields an empty JSONObject; a body that is not a JSON
            // object, such as "[1,2]", is logged and still reported through onFailure with an
            // empty object.
            if (response != null && response.toString().length() > 0) {
                jsonObject = new JSONObject(response.toString());
            } else {
                jsonObject = new JSONObject();
            }
            listener.onFailure(jsonObject);
        } catch (Exception e) {
            Log.e("Cannot parse JSON error response", e);
            listener.onFailure(new JSONObject());
        }
    }

    private void notifyFailure(HttpResponseListener listener, StringBuffer response) {
        if (listener == null) {
            return;
        }
        // A listener that is neither a string nor a JSON listener gets no callback.
        if (listener instanceof HttpResponseStringListener) {
            notifyStringFailure((HttpResponseStringListener) listener, response);
        } else if (listener instanceof HttpResponseJSONListener) {
            notifyJSONFailure((HttpResponseJSONListener) listener, response);
        }
    }

    private void notifyStringFailure(HttpResponseStringListener listener, StringBuffer response) {
        if (listener == null) {
            return;
        }
        listener.onFailure((response != null) ? response.toString() : "");
    }

    /**
     * Runs on the caller's thread and can block up to the timeout while connecting and again while
     * reading.
     */
    private void executeRequest(String method, String url, byte[] body, HttpResponseListener listener, int timeout, long lastModifiedTimestamp) {
        try {
            HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setRequestMethod(method);
            con.setRequestProperty("User-agent", contextHelper.getAgentName());
            con.setRequestProperty("Content-Type", "application/json");
            // A positive timestamp adds a conditional header; 0 sends an unconditional request.
            if (lastModifiedTimestamp > 0) {
                con.setRequestProperty("If-Modified-Since", DateHelper.getGMTTimestamp(lastModifiedTimestamp));
            }

            // The body has to be written before getResponseReader asks for the status, since that
            // call sends the request; GET calls never carry a body.
            if (method.equals("POST") && body != null) {
                writeRequestBody(con, body);
            }

            BufferedReader reader = getResponseReader(con);
            if (reader == null) {
                notifyFailure(listener, null);
            } else {
                final StringBuffer response = readResponse(reader);

                // Success also needs a readable body; a 304 reply falls in the 200 to 399 range,
                // so it takes the success path with whatever body it has, possibly empty.
                if (response == null || con.getResponseCode() >= 400 || con.getResponseCode() < 200) {
                    notifyFailure(listener, response);
                } else {
                    notifySuccess(listener, response);
                }
            }
        } catch (MalformedURLException e) {
            // A malformed URL reaches the caller as an unchecked exception.
            throw new IllegalStateException("URL is malformed");
        } catch (IOException e) {
            // Other I/O errors are only logged, and the listener is never called.
            Log.e("Error opening HTTP connection", e);
        }
    }

    private void writeRequestBody(HttpsURLConnection con, byte[] body) {
        try {
            // setDoOutput must come before getOutputStream; a write failure is only logged, and
            // executeRequest still goes on to read the response.
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            os.write(body);
            os.flush();
            os.close();
        } catch (IOException e) {
            Log.e("Error opening HTTP connection", e);
        }
    }

    private void notifyJSONSuccess(HttpResponseJSONListener listener, StringBuffer response) {
        if (listener == null) {
            return;
        }

        try {
            JSONObject jsonObject;
            // Same rules as the failure path: an empty body gives an empty object, and an
            // unparseable one is logged and still reported as success with an empty object.
            if (response != null && response.toString().length() > 0) {
                jsonObject = new JSONObject(response.toString());
            } else {
                jsonObject = new JSONObject();
            }
            listener.onSuccess(jsonObject);
        } catch (Exception e) {
            Log.e("Cannot parse JSON response", e);
            listener.onSuccess(new JSONObject());
        }
    }

    private void notifySuccess(HttpResponseListener listener, StringBuffer response) {
        if (listener == null) {
            return;
        }
        if (listener instanceof HttpResponseStringListener) {
            notifyStringSuccess((HttpResponseStringListener) listener, response);
        } else if (listener instanceof HttpResponseJSONListener) {
            notifyJSONSuccess((HttpResponseJSONListener) listener, response);
        }
    }

    private void notifyStringSuccess(HttpResponseStringListener listener, StringBuffer response) {
        if (listener == null) {
            return;
        }
        listener.onSuccess((response != null) ? response.toString() : "");
    }

    /**
     * Timeout is in milliseconds; a lastModifiedTimestamp of 0 or less skips the If-Modified-Since
     * header.
     */
    public void doGetCall(String url, HttpResponseStringListener listener, int timeout, long lastModifiedTimestamp) {
        executeRequest("GET", url, null, listener, timeout, lastModifiedTimestamp);
    }

    public void doPostCall(String url, String body, HttpResponseStringListener listener) {
        this.lastPostBody = body;
        // Body must not be null; getBytes encodes it with the platform default charset.
        executeRequest("POST", url, body.getBytes(), listener, DEFAULT_TIMEOUT, 0L);
    }

    public String getLastPOSTBody() {
        return lastPostBody;
    }

    /**
     * Uses the 30-second default timeout and no conditional header.
     */
    public void doGetCall(String url, HttpResponseJSONListener listener) {
        executeRequest("GET", url, null, listener, DEFAULT_TIMEOUT, 0L);
    }

    public void doPostCall(String url, String body, HttpResponseJSONListener listener) {
        this.lastPostBody = body;
        executeRequest("POST", url, body.getBytes(), listener, DEFAULT_TIMEOUT, 0L);
    }
}
