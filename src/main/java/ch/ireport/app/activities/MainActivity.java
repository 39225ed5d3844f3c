/*
 * Shows a splash layout for two seconds and then routes the user according to the stored session.
 * After the delay it looks for the authentication cookie in the default cookie store. An unexpired
 * cookie leads to NaviActivity. Anything else clears the stored preferences and internal storage
 * and leads to LoginActivity. Both routes start their target as a new task that replaces the old
 * one, then finish this screen.
 */
package ch.ireport.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import ch.ireport.app.R;
import ch.ireport.app.utility.InternalStorageUtility;
import ch.ireport.app.utility.SharedPreferencesUtility;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.List;

/**
 * activity that displays on application start
 */
public class MainActivity extends AppCompatActivity {
  /**
   * Splash delay in milliseconds, as postDelayed expects: 2000 means two seconds.
   */
  protected static final int DELAY = 2000;

  /**
   * Runs the routing after the splash; what it still holds is dropped when the splash is left.
   */
  protected final Handler handler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!isAuthenticated()) {
          redirectToLogin();
        } else {
          redirectToNavi();
        }
      }
    }, DELAY);
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  /**
   * is session authenticated
   */
  protected boolean isAuthenticated() {
    boolean authenticated = false;

    // Reads the process-wide default cookie handler, which must be a CookieManager for this cast
    // to work.
    CookieManager cookieManager = (CookieManager) CookieManager.getDefault();
    CookieStore cookieStore = cookieManager.getCookieStore();
    List<HttpCookie> cookies = cookieStore.getCookies();

    // Stops at the first cookie with the auth name. If it has expired, the whole store is emptied
    // and the result stays false; otherwise the session counts as signed in. When no cookie
    // matches, the result is also false.
    for (HttpCookie cookie : cookies) {
      // if cookie is auth cookie
      if (cookie.getName().equals(SharedPreferencesUtility.AUTH_COOKIE)) {
        // if cookie has expired
        if (cookie.hasExpired()) {
          cookieStore.removeAll();
          break;
        } else {
          authenticated = true;
          break;
        }
      }
    }

    return authenticated;
  }

  /**
   * redirect to navi activity
   */
  protected void redirectToNavi() {
    Intent intent = new Intent(this.getApplicationContext(), NaviActivity.class);
    // NEW_TASK together with CLEAR_TASK drops every activity of the old task, so back cannot
    // return to the splash screen.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    startActivity(intent);
    finish();
  }

  /**
   * redirect to login activity
   */
  protected void redirectToLogin() {
    // clear shared preferences and cache
    clearSharedPreferences();
    InternalStorageUtility.clear(this.getApplicationContext());

    Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    startActivity(intent);
    finish();
  }

  /**
   * clear shared preferences
   */
  protected void clearSharedPreferences() {
    // Removes every key in the shared file, including the user info that LoginActivity writes.
    SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesUtility.KEY, MODE_PRIVATE);

    SharedPreferences.Editor editor = sharedPref.edit();
    editor.clear();
    editor.apply();
  }

}
