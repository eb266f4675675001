// Stand-in for PersistentCookieJar's persistor (not served by any registry): keeps the cookies in
// SharedPreferences as Set-Cookie lines, with the host each belongs to.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {

    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String host = entry.getKey().substring(0, entry.getKey().indexOf('|'));
            HttpUrl url = HttpUrl.parse("http://" + host + "/");
            Cookie cookie = url == null ? null : Cookie.parse(url, String.valueOf(entry.getValue()));
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        // Clearing first drops every stored cookie not in the given collection, unlike the
        // library's saveAll, which only adds or overwrites the cookies it is given.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Cookie cookie : cookies) {
            editor.putString(cookie.domain() + "|" + cookie.name() + "|" + cookie.path(), cookie.toString());
        }
        editor.commit();
    }
}
