/*
 * Sets up process-wide services when the Android application starts and hands them out through a
 * static instance. onCreate records the instance and creates a fresh AppState. It then starts
 * crash reporting, opens the local SQLite files, builds the job manager and, last, builds the
 * shared OkHttpClient. The client keeps cookies across restarts in shared preferences and adds
 * version and client headers to every call. When the server.url system property is set, it also
 * points every call at that server. Later, openDatabase swaps the per-record database in place,
 * and clearAll resets login state and cookies.
 */
package nl.melsano;

import android.app.Application;
import android.util.Log;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.log.CustomLogger;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import nl.melsano.db.DatabaseManager;
import nl.melsano.db.SharedDatabase;
import nl.melsano.models.AppState;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PrinceApplication extends Application {

    public OkHttpClient httpClient;
    public String contextItemLabel = "contextItem";

    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static PrinceApplication instance;
    private static AppState session;
    private DatabaseManager database;
    private SharedDatabase sharedDatabase;
    private JobManager jobManager;
    private ClearableCookieJar cookieJar;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        session = new AppState();

        Fabric.with(this, new Crashlytics.Builder().core(
                new CrashlyticsCore.Builder().disabled(false).build()).build());

        //choose open database
        switch ("pt") {
            // The switch key is the constant "pt", so only the third case runs. It opens
            // prince_time.db through DatabaseManager, which binds its static DAOs, and
            // pp-shared.db through SharedDatabase.
            case "pa": {
                this.database = new DatabaseManager(this, "prince_attachment.db");
                this.database.open();
                break;
            }
            case "pp": {
                this.sharedDatabase = new SharedDatabase(this);
                try {
                    this.sharedDatabase.open();
                } catch (SQLException ex) {
                }
                break;
            }
            case "pt": {
                this.database = new DatabaseManager(this, "prince_time.db");
                this.database.open();
                // The attachment versions table lives in the shared database.
                this.sharedDatabase = new SharedDatabase(this);
                try {
                    this.sharedDatabase.open();
                } catch (SQLException ex) {
                }
                break;
            }
        }

        // Builds the job manager now rather than on first use; the returned value is not needed
        // here.
        this.getJobManager();

        // Cookies sit in an in-memory cache backed by SharedPreferences, so they survive restarts;
        // clearAll empties both through this same jar.
        cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getApplicationContext()));

        // Application interceptors run in the order they are added: passThrough, then addHeaders,
        // then the optional URL rewrite, so headers are already set when the host changes. Both
        // timeouts come from AppConstants (50000 ms each). Redirects are off, so a 3xx response
        // reaches the caller unchanged.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .addInterceptor(PrinceApplication::passThrough)
                .connectTimeout(AppConstants.connectTimeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(AppConstants.readTimeoutMillis, TimeUnit.MILLISECONDS)
                .followRedirects(false)
                .followSslRedirects(false);
        okHttpClientBuilder.addInterceptor(PrinceApplication::addHeaders);

        // Checked only once here, so without the property at startup no rewrite interceptor is
        // installed, even if the property is set later.
        if (System.getProperty("server.url") != null) {
            okHttpClientBuilder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(toServer(chain.request().url())).build()));
        }

        this.httpClient = okHttpClientBuilder.build();
    }

    /**
     * The setting server.url (a system property), when set, sends a request to its scheme, host
     * and port, keeping the path.
     */
    public static HttpUrl toServer(HttpUrl url) {
        // Read again on every call, so clearing the property later lets URLs through unchanged.
        String serverUrl = System.getProperty("server.url");
        if (serverUrl == null) {
            return url;
        }
        // HttpUrl.get throws IllegalArgumentException if the property is not a valid http or https
        // URL. Path, query and fragment come from url; only scheme, host and port come from
        // server. If the property gives no port, HttpUrl supplies the scheme default, 80 for http
        // or 443 for https. Example: an https request to host a with path /b and port 8080 in the
        // property goes over http to host h on port 8080, still with path /b.
        HttpUrl server = HttpUrl.get(serverUrl);
        return url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
    }

    /**
     * Passes the request on unchanged.
     */
    private static Response passThrough(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();

        return chain.proceed(originalRequest);
    }

    /**
     * Add standard headers for api requests
     */
    private static Response addHeaders(Interceptor.Chain chain) throws IOException {
        String flavorUpper = "pt".toUpperCase();

        Request originalRequest = chain.request();
        // addHeader appends rather than replaces, so a request that already carries one of these
        // names sends both values.
        Request requestWithHeaders = originalRequest.newBuilder()
                .addHeader("X-" + flavorUpper + "-Version", "1.3.6.7")
                .addHeader("X-" + flavorUpper + "-Client", "android")
                .addHeader("Connection", "keep-alive")
                .build();

        return chain.proceed(requestWithHeaders);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Needs some DatabaseManager.open() to have run, because settings is the static DAO it binds.
     * Writes empty credentials and a false logged-in flag, then empties the persistent cookie jar.
     */
    public final void clearAll() {
        DatabaseManager.settings.setCredentials("", "");
        DatabaseManager.settings.setLoggedIn(Boolean.FALSE);
        cookieJar.clear();
    }

    /**
     * Closes the current helper first so the old file is not left open, then opens
     * pp-<recordGuid>.db; for recordGuid abc that is pp-abc.db. open() rebinds every static DAO in
     * DatabaseManager, so the scheduler periods written next land in the new file, and every other
     * caller sees it too.
     */
    public final synchronized void openDatabase(String recordGuid) {
        if (this.database != null) {
            this.database.openHelper.close();
        }

        this.database = new DatabaseManager(this, "pp-"+recordGuid+".db");
        this.database.open();

        DatabaseManager.settings.setSchedulerPeriod(60000L);
        DatabaseManager.settings.setSchedulerCurrentPeriod(60000L);
    }

    public static synchronized PrinceApplication getInstance() {
        return instance;
    }

    public final synchronized AppState getSession() {
        return session;
    }

    /**
     * Synchronized, so only one job manager is built.
     */
    public final synchronized JobManager getJobManager() {
        if (this.jobManager == null) {
            Configuration.Builder builder = new Configuration.Builder(this);
            // Debug and verbose output are dropped; only errors reach Logcat, under the tag JOBS,
            // with the message built by String.format.
            builder.customLogger(new CustomLogger() {
                @Override
                public boolean isDebugEnabled() {
                    return false;
                }

                @Override
                public void d(String format, Object... args) {
                }

                @Override
                public final void e(Throwable throwable, String format, Object... args) {
                    Log.e("JOBS", String.format(format, args), throwable);
                }

                @Override
                public final void e(String format, Object... args) {
                    Log.e("JOBS", String.format(format, args));
                }

                @Override
                public void v(String format, Object... args) {
                }
            });
            // Keeps between 1 and 5 consumers. With load factor 1 the library adds a consumer
            // whenever queued jobs outnumber running consumers, up to the maximum, and lets idle
            // ones go after the keep-alive of 120.
            builder.minConsumerCount(1);
            builder.maxConsumerCount(5);
            builder.loadFactor(1);
            builder.consumerKeepAlive(120);

            this.jobManager = new JobManager(builder.build());
        }

        return this.jobManager;
    }

}
