// Stand-in for PersistentCookieJar's cache (not served by any registry): the cookies in memory,
// one per name, domain and path; a newer cookie replaces an older one.
package com.franmontiel.persistentcookiejar.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache {

    public final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public void add(Cookie cookie) {
        // Does not key on secure or host-only, which the library's cache also compares.
        cookies.put(cookie.name() + "|" + cookie.domain() + "|" + cookie.path(), cookie);
    }
}
