package ch.ireport.app.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * Cookie store that keeps its cookies in the app's private storage, so that the session survives
 * a restart of the app. A cookie is kept with its expiry; one that the server expires is removed.
 */
public class PersistentCookieStore implements CookieStore {

    /**
     * Own preferences file: the app's preferences are cleared on every way to the login.
     */
    protected static final String PREFERENCES = "cookies";

    /**
     * The JDK's store matches cookies to URIs; this class only saves and restores it.
     */
    protected final CookieStore store = new CookieManager().getCookieStore();
    protected final SharedPreferences preferences;
    protected final Gson gson = new Gson();

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        for (Object json : preferences.getAll().values()) {
            StoredCookie stored = gson.fromJson((String) json, StoredCookie.class);
            HttpCookie cookie = new HttpCookie(stored.name, stored.value);
            cookie.setDomain(stored.domain);
            cookie.setPath(stored.path);
            cookie.setSecure(stored.secure);
            cookie.setHttpOnly(stored.httpOnly);
            long maxAge = (stored.expires - System.currentTimeMillis()) / 1000;
            // An expired cookie is left out; a session cookie (-1) stays one.
            if (stored.expires < 0 || maxAge > 0) {
                cookie.setMaxAge(stored.expires < 0 ? -1 : maxAge);
                store.add(URI.create(stored.uri), cookie);
            }
        }
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);

        SharedPreferences.Editor editor = preferences.edit();
        // A max age of 0 is the server expiring the cookie: the store drops it, and so is it here.
        if (cookie.getMaxAge() == 0) {
            editor.remove(key(cookie));
        } else {
            editor.putString(key(cookie), gson.toJson(new StoredCookie(uri, cookie)));
        }
        editor.apply();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        preferences.edit().remove(key(cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        preferences.edit().clear().apply();
        return store.removeAll();
    }

    protected static String key(HttpCookie cookie) {
        return cookie.getName() + ";" + cookie.getDomain() + ";" + cookie.getPath();
    }

    /**
     * A cookie as it is saved: its expiry as a moment in epoch milliseconds, -1 for a session
     * cookie.
     */
    protected static class StoredCookie {
        String uri;
        String name;
        String value;
        String domain;
        String path;
        boolean secure;
        boolean httpOnly;
        long expires;

        StoredCookie(URI uri, HttpCookie cookie) {
            this.uri = uri.toString();
            name = cookie.getName();
            value = cookie.getValue();
            domain = cookie.getDomain();
            path = cookie.getPath();
            secure = cookie.getSecure();
            httpOnly = cookie.isHttpOnly();
            expires = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
        }
    }
}
