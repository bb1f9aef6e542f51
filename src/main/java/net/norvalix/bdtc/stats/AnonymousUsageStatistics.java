/*
 * Keeps a persisted record of launches, last session length, framerate samples and a
 * server-assigned client id, and reports it as an HTTP GET query at most once per seven days. load
 * reads the serialized object from an app-private file or creates a fresh one, then counts a
 * launch and starts the session clock. save computes the session length and writes the object back
 * to the same file. submit checks the opt-in option and the interval, then runs run on a new
 * thread. run builds the query, clears the framerate samples and stores the trimmed response body
 * as the client id.
 */
package net.norvalix.bdtc.stats;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URI;
import java.net.URLEncoder;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.model.ControlType;
import net.norvalix.bdtc.model.Options;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class AnonymousUsageStatistics implements Serializable, Runnable {

    private static final long serialVersionUID = -6810164362773279702L;

    /**
     * Any failure other than a missing file is logged and handled like a missing file, so a file
     * that cannot be read or cast gives a fresh object with zero launches and no client id.
     */
    public static AnonymousUsageStatistics load(final Context context) {
        AnonymousUsageStatistics load = null;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context
                    .openFileInput("bdme2aus"));
            load = (AnonymousUsageStatistics) in.readObject();
            Log.d("BDTC", "anonymous usage statistics loaded");
        } catch (final FileNotFoundException e) {
            // No actions required
        } catch (final Exception e) {
            Log.e("BDTC", "error loading anonymous usage statistics", e);
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (final IOException e) {
                    Log.e("BDTC", "error closing loaded anonymous usage statistics");
                }
            }
        }
        if (null == load) {
            Log.d("BDTC", "anonymous usage statistics created");
            load = new AnonymousUsageStatistics();
        }

        // Each call to load counts as one launch. sessionStartTime must be set here because it is
        // transient and reads back as 0 after deserialization.
        load.numLaunched++;
        load.sessionStartTime = SystemClock.elapsedRealtime();

        return load;
    }

    /**
     * @return true if successfully saved, false otherwise
     */
    public static boolean save(final Context context,
            final AnonymousUsageStatistics stats) {
        // elapsedRealtime counts from boot, so the difference is only meaningful within one boot;
        // e.g. load at 1,000,000 and save at 1,600,000 stores 600,000 ms.
        stats.lastSessionTime = SystemClock.elapsedRealtime() - stats.sessionStartTime;

        boolean success = false;
        ObjectOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any earlier content of the file, so only the latest object is
            // kept.
            out = new ObjectOutputStream(context.openFileOutput(
                    "bdme2aus", Context.MODE_PRIVATE));
            out.writeObject(stats);
            out.flush();
            success = true;
            Log.d("BDTC", "anonymous usage statistics saved");
        } catch (final Exception e) {
            Log.e("BDTC", "error saving anonymous usage statistics", e);
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (final IOException e) {
                    Log.e("BDTC", "error closing saved anonymous usage statistics", e);
                }
            }
        }
        return success;
    }

    /**
     * Null until a submit gets a 200 response; run leaves the parameter out while it is null.
     */
    private String clientId;

    /**
     * Integer.MAX_VALUE means no sample has been set; run omits minimumFramerate in that case.
     */
    private int minimumFramerate;
    private int averageFramerate;

    private int numLaunched;
    private long lastSessionTime;

    /**
     * Not serialized; only load and the constructor give it a value for the current process.
     */
    private transient long sessionStartTime;

    /**
     * Wall-clock milliseconds, unlike the session fields, because the interval has to survive
     * reboots.
     */
    private long lastSubmitTime;

    public AnonymousUsageStatistics() {
        this.sessionStartTime = SystemClock.elapsedRealtime();
        // 604800000 ms is seven days and 600000 ms is ten minutes, so submit's check now -
        // lastSubmitTime >= 604800000 first passes ten minutes after a fresh object is created.
        this.lastSubmitTime = System.currentTimeMillis() - 604800000L
                + 600000L;
        this.minimumFramerate = Integer.MAX_VALUE;
        this.averageFramerate = 0;
    }

    public int getAverageFramerate() {
        return this.averageFramerate;
    }

    public int getMinimumFramerate() {
        return this.minimumFramerate;
    }

    @Override
    public void run() {
        final long now = System.currentTimeMillis();
        final Options options = Options.getInstance();

        final StringBuilder sb = new StringBuilder();
        // The system property bdtc.stats.url points the submit at another server, e.g. a local one.
        sb.append(System.getProperty("bdtc.stats.url", "http://stats.example/gamestats/submit"));
        sb.append('?');
        sb.append("gameId=");
        sb.append("BDME2");
        if (null != this.clientId) {
            sb.append("&clientId=");
            sb.append(URLEncoder.encode(this.clientId));
        }
        sb.append("&manufacturer=");
        sb.append(URLEncoder.encode(android.os.Build.MANUFACTURER));
        sb.append("&model=");
        sb.append(URLEncoder.encode(Build.MODEL));
        sb.append("&osVersion=");
        sb.append(URLEncoder.encode(Build.VERSION.RELEASE));
        // osVersion joins release and incremental with a dot, e.g. release 4.0 and incremental 123
        // give "4.0.123".
        sb.append('.');
        sb.append(URLEncoder.encode(Build.VERSION.INCREMENTAL));
        sb.append("&osCodename=");
        sb.append(URLEncoder.encode(Build.VERSION.CODENAME));
        sb.append("&osTags=");
        sb.append(URLEncoder.encode(Build.TAGS));
        if (null != BDTC.versionName) {
            sb.append("&gameVersion=");
            sb.append(URLEncoder.encode(BDTC.versionName));
        }
        sb.append("&clientTime=");
        sb.append(now);
        sb.append("&numLaunched=");
        sb.append(this.numLaunched);
        sb.append("&lastSessionTime=");
        sb.append(this.lastSessionTime);
        sb.append("&settingMusic=");
        sb.append(options.isMusicEnabled());
        sb.append("&settingSound=");
        sb.append(options.isSfxEnabled());
        sb.append("&settingVibra=");
        sb.append(options.isVibraEnabled());
        sb.append("&settingControl=");
        final ControlType controlType = options.getControlType();
        // The control type is sent as a fixed code from 0 to 4; any other value, including null,
        // is sent as -1.
        if (ControlType.TOUCH_DRAG.equals(controlType)) {
            sb.append(0);
        } else if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(controlType)) {
            sb.append(1);
        } else if (ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(controlType)) {
            sb.append(2);
        } else if (ControlType.DPAD_RIGHT_HANDED.equals(controlType)) {
            sb.append(3);
        } else if (ControlType.DPAD_LEFT_HANDED.equals(controlType)) {
            sb.append(4);
        } else {
            sb.append(-1);
        }
        sb.append("&settingFrameSkip=");
        sb.append("false");
        sb.append("&settingZoom=");
        sb.append(options.getZoomFactor());
        if (Integer.MAX_VALUE != this.minimumFramerate) {
            sb.append("&minimumFramerate=");
            sb.append(this.minimumFramerate);
        }
        sb.append("&averageFramerate=");
        sb.append(this.averageFramerate);
        // The samples are cleared as soon as the URL is built, before the request, so they are
        // cleared whether or not the request succeeds.
        this.minimumFramerate = Integer.MAX_VALUE;
        this.averageFramerate = 0;
        final String url = sb.toString();
        Log.d("BDTC", "submitting anonymous usage statistics: " + url);

        HttpResponse response;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            URI uri = new URI(url);
            HttpUriRequest request = new HttpGet(uri);
            response = httpClient.execute(request);
            final int statusCode = response.getStatusLine().getStatusCode();
            // On 200 the whole body is read in 256-char chunks and trimmed. It replaces any
            // earlier clientId, even when empty.
            if (HttpStatus.SC_OK == statusCode) {
                Reader reader = null;
                try {
                    reader = new InputStreamReader(response.getEntity().getContent());
                    StringBuilder clientIdLoaded = new StringBuilder();
                    char[] buffer = new char[256];
                    for (;;) {
                        int n = reader.read(buffer);
                        if (n == -1) {
                            break;
                        }
                        clientIdLoaded.append(buffer, 0, n);
                    }
                    this.clientId = clientIdLoaded.toString().trim();
                    Log.d("BDTC", "submit successful: clientId=\"" + this.clientId + "\"");
                } finally {
                    if (null != reader) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e("BDTC", "error closing reader", e);
                        }
                    }
                }
            } else {
                // A non-200 status leaves clientId unchanged.
                Log.w("BDTC", "got unexpected response code: " + statusCode);
            }
        } catch (Exception e) {
            // Any exception, including a URISyntaxException from building the URI, is logged and
            // not rethrown.
            Log.e("BDTC", "error", e);
        } finally {
            // Runs on every path, so the client's connections are released even after an
            // exception.
            httpClient.getConnectionManager().shutdown();
        }
    }

    public void setAverageFramerate(final int averageFramerate) {
        this.averageFramerate = averageFramerate;
    }

    public void setMinimumFramerate(final int minimumFramerate) {
        this.minimumFramerate = minimumFramerate;
    }

    /**
     * lastSubmitTime is updated before the thread starts, so a request that fails still waits
     * another seven days. Neither submit nor run saves the object; save has to be called for
     * lastSubmitTime and clientId to persist.
     */
    public void submit() {
        final Options options = Options.getInstance();
        if (!options.isSendAnonymousUsageStatistics()) {
            return;
        }
        final long now = System.currentTimeMillis();
        final long timeSinceLastSubmit = now - this.lastSubmitTime;
        if (timeSinceLastSubmit < 604800000L /* 7 days */) {
            return;
        }
        this.lastSubmitTime = now;
        new Thread(this).start();
    }

}
