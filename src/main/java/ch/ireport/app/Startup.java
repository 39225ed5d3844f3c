package ch.ireport.app;

import android.app.Application;

import ch.ireport.app.utility.PersistentCookieStore;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class Startup extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Set persistent cookie handler to manage the session cookies even after killing the application.
        CookieManager cookieManager = new CookieManager(
            new PersistentCookieStore(getApplicationContext()),
            CookiePolicy.ACCEPT_ALL
        );
        // Registered before any activity starts, so every request through the default cookie
        // handler shares these cookies.
        CookieHandler.setDefault(cookieManager);
    }
}
