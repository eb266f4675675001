/*
 * Holds process-wide settings for HTTP and storage: the JSON media type for request bodies, a
 * shared timestamp format with no zone, and the timeouts and schema version that a static
 * initializer sets once.
 */
package nl.melsano;

import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.MediaType;

public final class AppConstants {
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
    public static long connectTimeoutMillis;
    public static long readTimeoutMillis;
    public static int dbVersion;

    static {
        // The switch key is the constant "pt", so only that case runs. Both timeouts become 50000
        // ms and dbVersion becomes 2, which both SQLiteOpenHelper subclasses pass on as their
        // schema version.
        switch ("pt") {
            case "pa": {
                connectTimeoutMillis = 50000L;
                readTimeoutMillis    = 50000L;
                dbVersion = 3;
                break;
            }
            case "pt": {
                connectTimeoutMillis = 50000L;
                readTimeoutMillis    = 50000L;
                dbVersion = 2;
                break;
            }
            case "pp": {
                connectTimeoutMillis = 2000000L;
                readTimeoutMillis    = 2000000L;
                dbVersion = 22;
                break;
            }
        }
    }

}
