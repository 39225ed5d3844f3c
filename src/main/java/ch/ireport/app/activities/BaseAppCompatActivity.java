package ch.ireport.app.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * base for the activities that talk to the server: shows messages and tells whether the device is
 * online
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {

  /**
   * show a message to the user (errors and, from the timer, success texts)
   * @param message the text to show
   */
  public void showError(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  /**
   * is a network connection available
   */
  public boolean hasNetworkConnection() {
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;

    return networkInfo != null && networkInfo.isConnected();
  }
}
