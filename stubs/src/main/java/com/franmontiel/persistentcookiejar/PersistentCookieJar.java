// Stand-in for PersistentCookieJar (not served by any registry): an okhttp3 CookieJar whose cookies
// are kept in memory and in SharedPreferences, so a session cookie outlives the process.
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements ClearableCookieJar {

    private final SetCookieCache cache;
    private final SharedPrefsCookiePersistor persistor;

    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
        for (Cookie cookie : persistor.loadAll()) {
            cache.add(cookie);
        }
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            cache.add(cookie);
        }
        persistor.saveAll(cache.cookies.values());
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<>();
        Iterator<Cookie> it = cache.cookies.values().iterator();
        while (it.hasNext()) {
            Cookie cookie = it.next();
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                // An expired cookie is dropped from memory only. The library's jar also removes it
                // from the persistor, whereas here it stays in SharedPreferences until the next
                // save.
                it.remove();
            } else if (cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        return matching;
    }

    @Override
    public synchronized void clear() {
        cache.cookies.clear();
        persistor.saveAll(cache.cookies.values());
    }
}
