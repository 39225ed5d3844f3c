/*
 * Hosts the main screen: a navigation drawer whose header shows the signed-in user, and a fragment
 * container that switches between the calendar and the timer. onCreate sets up the toolbar and
 * drawer first, because initNaviHeader reads navView, which initNavi assigns. The calendar is
 * added only at first creation. Switching to the timer pops the back stack and adds the timer as
 * its single entry. Switching to the calendar pops the stack and adds nothing, so back from the
 * timer leads to a newly built calendar. Logout asks the server first, and on success it clears
 * local data and replaces the task with the login screen.
 */
package ch.ireport.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.ireport.app.R;
import ch.ireport.app.fragments.CalendarFragment;
import ch.ireport.app.fragments.TimerFragment;
import ch.ireport.app.requests.LogoutRequest;
import ch.ireport.app.utility.InternalStorageUtility;
import ch.ireport.app.utility.SharedPreferencesUtility;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Navi / Activity
 */
public class NaviActivity extends BaseAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
  /**
   * Assigned in initNavi. goToCalendar and goToTimer mark their item in it so the drawer matches
   * the shown content.
   */
  public NavigationView navView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_navi);

    initNavi();
    initNaviHeader();
    initToolbar();
    initContent(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);

    if (drawer == null) {
      showError(getString(R.string.errorLayout));
    } else {
      // Back first closes an open drawer, then leaves the timer for the calendar. Only when the
      // calendar is shown with an empty back stack does it fall through to the default, which
      // leaves the activity.
      if (drawer.isDrawerOpen(GravityCompat.START)) {
        // close drawer
        drawer.closeDrawer(GravityCompat.START);
      } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
        // show calendar
        showCalendar(false);
      } else {
        super.onBackPressed();
      }
    }
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    boolean result = true;
    int id = item.getItemId();

    switch (id) {
      case R.id.nav_calendar:
        showCalendar(false);
        break;
      case R.id.nav_timer:
        showTimer();
        break;
      case R.id.nav_logout:
        logout();
        // Returns before the drawer-closing step below, so the drawer stays open while the logout
        // request runs.
        return result;
      default:
        break;
    }

    DrawerLayout drawer = findViewById(R.id.drawer_layout);

    if (drawer == null) {
      showError(getString(R.string.errorLayout));
      result = false;
    } else {
      drawer.closeDrawer(GravityCompat.START);
    }

    return result;
  }

  /**
   * init toolbar, navigation drawer and navigation view
   */
  protected void initNavi() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer == null) {
      showError(getString(R.string.errorLayout));
    } else {
      ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
              this,
              drawer,
              toolbar,
              R.string.open,
              R.string.close
      );

      // Registering the toggle and calling syncState lets the toolbar's menu icon open and close
      // the drawer and show its current state.
      drawer.setDrawerListener(toggle);
      toggle.syncState();

      navView = findViewById(R.id.nav_view);
      if (navView == null) {
        showError(getString(R.string.errorLayout));
      } else {
        navView.setNavigationItemSelectedListener(this);
      }
    }
  }

  /**
   * init navi header
   */
  protected void initNaviHeader() {
    SharedPreferences sharedPref = this.getSharedPreferences(SharedPreferencesUtility.KEY, MODE_PRIVATE);

    // Uses the NULL_STRING constant for any key that is missing, for example when login has not
    // written the user info.
    String firstname = sharedPref.getString(SharedPreferencesUtility.FIRSTNAME, SharedPreferencesUtility.NULL_STRING);
    String lastname = sharedPref.getString(SharedPreferencesUtility.LASTNAME, SharedPreferencesUtility.NULL_STRING);
    String email = sharedPref.getString(SharedPreferencesUtility.EMAIL, SharedPreferencesUtility.NULL_STRING);

    // Index 0 is the first header view of the navigation view, which holds the name and email text
    // views.
    View naviHeader = navView.getHeaderView(0);

    TextView nameTextView = naviHeader.findViewById(R.id.name_text_view);
    TextView emailTextView = naviHeader.findViewById(R.id.email_text_view);

    if ((nameTextView == null) || (emailTextView == null)) {
      showError(getString(R.string.errorLayout));
    } else {
      // First and last name are joined with a single space, so a missing value still leaves the
      // other name plus the separator.
      String name = firstname + " " + lastname;

      nameTextView.setText(name);
      emailTextView.setText(email);
    }
  }

  /**
   * add on offset change listener to hide / show fab
   */
  protected void initToolbar() {
    // initialize fab animation on collapse / expand
    AppBarLayout appBarLayout = findViewById(R.id.app_bar);

    if (appBarLayout == null) {
      showError(getString(R.string.errorLayout));
    } else {
      final RelativeLayout fabContainer = findViewById(R.id.fab_container);

      if (fabContainer == null) {
        showError(getString(R.string.errorLayout));
      } else {
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
          private boolean _isVisible = true;

          @Override
          public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
            // collapses. The fab container fades out once the offset passes -150 pixels and fades
            // back in above that: -200 hides it, -100 shows it. _isVisible ensures each fade runs
            // once per crossing and not on every scroll step.
            if (!_isVisible && verticalOffset >= -150) {
              _isVisible = true;

              AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
              fadeIn.setDuration(200);
              // setFillAfter keeps the final alpha once the 200 ms animation ends; without it the
              // view would jump back to its old alpha.
              fadeIn.setFillAfter(true);
              fabContainer.startAnimation(fadeIn);

            } else if (_isVisible && verticalOffset < -150) {
              _isVisible = false;

              AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
              fadeOut.setDuration(200);
              fadeOut.setFillAfter(true);
              fabContainer.startAnimation(fadeOut);

            }
          }
        });
      }
    }
  }

  /**
   * show calendar content
   */
  public void goToCalendar(boolean forceReload) {
    navView.setCheckedItem(R.id.nav_calendar); // set checked item
    showCalendar(forceReload);
  }

  /**
   * show timer content
   */
  public void goToTimer() {
    navView.setCheckedItem(R.id.nav_timer); // set checked item
    showTimer();
  }

  /**
   * init default content
   * @param savedInstanceState saved state, null on first creation
   */
  protected void initContent(Bundle savedInstanceState) {
    // default fragment is calendar
    if (findViewById(R.id.fragment_container) != null && savedInstanceState == null) {
      // Runs only on first creation. After a recreation the fragment manager restores the previous
      // fragment itself, so adding one here would place a second fragment in the container.
      CalendarFragment defaultFragment = CalendarFragment.newInstance(false);

      getSupportFragmentManager().beginTransaction()
              .add(R.id.fragment_container, defaultFragment)
              .commit();

    }
  }

  /**
   * show timer instance
   */
  protected void showTimer() {
    // pop backstack if has entries to avoid timer on top of calendar
    getSupportFragmentManager().popBackStackImmediate(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
    );

    TimerFragment timerFragment = TimerFragment.newInstance();

    // navigate to fragment
    FragmentTransaction timerTransaction = getSupportFragmentManager().beginTransaction();
    timerTransaction.replace(R.id.fragment_container, timerFragment);
    // The timer goes onto the back stack, so a later back press sees a count above zero and
    // onBackPressed switches to the calendar.
    timerTransaction.addToBackStack(null);
    timerTransaction.commit();
  }

  /**
   * show calendar instance
   * @param forceReload should the calendar data be reloaded
   */
  protected void showCalendar(boolean forceReload) {
    // pop backstack, so that no timer entry is left to bring back an old calendar
    getSupportFragmentManager().popBackStackImmediate(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
    );

    CalendarFragment calendarFragment = CalendarFragment.newInstance(forceReload);

    // navigate to fragment
    FragmentTransaction calendarTransaction = getSupportFragmentManager().beginTransaction();
    calendarTransaction.replace(R.id.fragment_container, calendarFragment);
    // Not added to the back stack, so while the calendar is shown the count is zero and back
    // leaves the activity.
    calendarTransaction.commit();
  }

  /**
   * logout user
   */
  protected void logout() {
    // Without a network connection no logout request is sent, and the local session data stays in
    // place.
    if (hasNetworkConnection()) {
      LogoutRequest.execute(
          new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
              // Local data is cleared only after the server replies successfully. On an error the
              // stored data stays and the logout error is shown.
              redirectToLogin();
            }
          },
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              showError(getString(R.string.errorLogout));
            }
          },
          this
      );
    }
  }

  /**
   * redirect to login activity
   */
  protected void redirectToLogin() {
    // clear shared preferences and cache
    clearSharedPreferences();
    InternalStorageUtility.clear(this.getApplicationContext());

    Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
    // As in MainActivity, this replaces the whole task, so back from the login screen cannot reach
    // this screen.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    startActivity(intent);
    finish();
  }

  /**
   * clear shared preferences
   */
  protected void clearSharedPreferences() {
    SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesUtility.KEY, MODE_PRIVATE);

    SharedPreferences.Editor editor = sharedPref.edit();
    editor.clear();
    editor.apply();
  }
}
