/*
 * Shows the user's current work timer from the server and moves it between three child screens:
 * start, running and stopped-for-saving. getTimer's answer picks the screen. Each show method
 * replaces the child fragment, rewires the shared floating button and rebuilds the options menu.
 * One TimerModel in the timer field is shared by all of them. The child fragments call back once
 * created to receive it, and the save screen writes its edits into it. The stop, save, delete and
 * resume actions send requests and then reload or switch screens based on the answer.
 */
package ch.ireport.app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.ireport.app.R;
import ch.ireport.app.activities.NaviActivity;
import ch.ireport.app.enums.TimerState;
import ch.ireport.app.models.TimerModel;
import ch.ireport.app.requests.DeleteTimerRequest;
import ch.ireport.app.requests.GetTimerRequest;
import ch.ireport.app.requests.ResumeTimerRequest;
import ch.ireport.app.requests.SaveTimerRequest;
import ch.ireport.app.requests.StopTimerRequest;
import ch.ireport.app.utility.DateUtility;
import ch.ireport.app.utility.FormValidationResult;
import ch.ireport.app.utility.SharedPreferencesUtility;
import ch.ireport.app.utility.TimeUtility;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import org.json.JSONArray;

public class TimerFragment extends Fragment
        implements StartTimerFragment.OnStartTimerListener,
        StopTimerFragment.OnFragmentCreatedListener,
        SaveTimerFragment.OnFragmentCreatedListener,
        SaveTimerFragment.OnFragmentChangedListener {
    /**
     * Tag under which the start fragment is added, so onStartTimerCreated can find that instance
     * in the fragment manager.
     */
    protected static final String START_TIMER_IDENTIFIER = "startTimerIdentifier";

    protected NaviActivity activity;
    protected NestedScrollView layoutView;
    protected AppBarLayout appBarLayout;
    protected TextView subtitle;
    protected FloatingActionButton fab;
    protected boolean isLocationEnabled;
    protected TimerModel timer;
    protected StartTimerFragment startTimerFragment;
    protected StopTimerFragment stopTimerFragment;
    protected SaveTimerFragment saveTimerFragment;

    public static TimerFragment newInstance() {
        return new TimerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a NaviActivity, or the cast throws ClassCastException.
        this.activity = (NaviActivity)getActivity();
        this.layoutView = (NestedScrollView)inflater.inflate(R.layout.fragment_timer, container, false);

        // initActionBar and initFab set appBarLayout, subtitle and fab, which the show methods
        // use, so they run before getTimer, whose answer calls those methods. If a view is
        // missing, an error is shown and the field stays null.
        initSharedPreferences();
        initActionBar();
        initFab(inflater);
        setHasOptionsMenu(true);

        getTimer();

        return layoutView;
    }

    protected void initSharedPreferences() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(SharedPreferencesUtility.KEY, Context.MODE_PRIVATE);
        // A missing key reads as false, so location input stays off by default.
        isLocationEnabled = (sharedPref != null && sharedPref.getBoolean(SharedPreferencesUtility.IS_LOCATION_ENABLED, false));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_timer, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Delete is offered only when the timer has server ids, and resume only when it is
        // stopped. The show methods call invalidateOptionsMenu so this check runs again after each
        // state change.
        if (timer == null || timer.ids.size() <= 0) {
            menu.removeItem(R.id.menu_delete);
        }
        if (timer == null || !timer.timerState.equals(TimerState.Stopped)) {
            menu.removeItem(R.id.menu_resume);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                getTimer();
                break;
            case R.id.menu_delete:
                beforeDelete();
                break;
            case R.id.menu_resume:
                resume();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onStopTimerFragmentCreated() {
        // Called from the running screen's onActivityCreated, after its views exist.
        // stopTimerFragment is the instance that showStopLayout created just before.
        stopTimerFragment.startTimer(timer);
    }

    @Override
    public void onSaveTimerFragmentCreated() {
        // Hands over the same model object, so the overtime and description set through the
        // callbacks below are what save() later sends.
        saveTimerFragment.setInformation(timer);
        saveTimerFragment.setOnFragmentChangedListener(this);
    }

    @Override
    public void onOvertimeSet(long overtime) {
        timer.overtime = overtime;
    }

    @Override
    public void onDescriptionSet(String description) {
        timer.description = description;
    }

    protected void initActionBar() {
        appBarLayout = activity.findViewById(R.id.app_bar);
        // Each lookup stops at the first missing view, so later fields such as subtitle stay null.
        if (appBarLayout == null) {
            activity.showError(getString(R.string.errorLayout));
            return;
        }
        appBarLayout.setExpanded(true);

        CollapsingToolbarLayout collapsingToolbarLayout = activity.findViewById(R.id.toolbar_layout);
        if (collapsingToolbarLayout == null) {
            activity.showError(getString(R.string.errorLayout));
            return;
        }
        collapsingToolbarLayout.setTitle(getString(R.string.timer));

        subtitle = activity.findViewById(R.id.subtitle);
        if (subtitle == null) {
            activity.showError(getString(R.string.errorLayout));
            return;
        }
        // Placeholder text that stays until the answer to getTimer calls one of the show methods.
        subtitle.setText("Wird geladen ...");
    }

    protected void initFab(LayoutInflater inflater) {
        RelativeLayout fabContainer = activity.findViewById(R.id.fab_container);
        if (fabContainer == null) {
            activity.showError(getString(R.string.errorLayout));
            return;
        }
        // Clears the previous button so repeated calls do not stack copies.
        fabContainer.removeAllViews();
        View fabWrapper = inflater.inflate(R.layout.fab_timer, null);
        fabContainer.addView(fabWrapper);
        fab = activity.findViewById(R.id.fab);
    }

    protected void showStartLayout() {
        // The start screen always works on a fresh model, dropping any earlier timer, and the
        // start fragment fills it.
        timer = new TimerModel();

        appBarLayout.setExpanded(true);
        subtitle.setText(getString(R.string.newEntry));
        fab.setImageResource(R.drawable.play_white);
        // No click action until onStartTimerCreated sets one, so a tap before the start fragment
        // is ready does nothing.
        fab.setOnClickListener(null);
        getActivity().invalidateOptionsMenu();

        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.timer_content, StartTimerFragment.newInstance(timer, this), START_TIMER_IDENTIFIER).commit();
    }

    protected void showStopLayout() {
        appBarLayout.setExpanded(true);
        subtitle.setText(getString(R.string.stopTimerSubtitle));
        // A new fragment each time; it calls onStopTimerFragmentCreated on this class, which
        // starts its clock with the current model.
        stopTimerFragment = StopTimerFragment.newInstance(this);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.timer_content, stopTimerFragment).commit();
        fab.setImageResource(R.drawable.pause_white);
        fab.setOnClickListener(null);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stop();
            }
        });
        getActivity().invalidateOptionsMenu();
    }

    protected void showSaveLayout() {
        appBarLayout.setExpanded(true);
        subtitle.setText(getString(R.string.saveTimerSubtitle));
        saveTimerFragment = SaveTimerFragment.newInstance(this);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.timer_content, saveTimerFragment).commit();
        fab.setImageResource(R.drawable.check_white);
        fab.setOnClickListener(null);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a form that the save fragment accepts is sent.
                if (validateSaveForm().isValid()) {
                    save();
                }
            }
        });
        getActivity().invalidateOptionsMenu();
    }

    protected void getTimer() {
        // Without a connection nothing is requested and the current screen and subtitle stay as
        // they are.
        if (!activity.hasNetworkConnection()) {
            return;
        }
        GetTimerRequest.execute(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // An answer that comes after the timer was left has no screen to show it on.
                if (!isAdded()) {
                    return;
                }
                if (response == null || response.length() == 0) {
                    showStartLayout();
                } else {
                    // More than two entries is treated as an error. One or two entries are turned
                    // into a single model by fromJson, and a null model shows the load error.
                    if (response.length() > 2) {
                        activity.showError(getString(R.string.errorMultipleTimer));
                    } else {
                        TimerModel timer = new TimerModel().fromJson(response);
                        if (timer == null) {
                            activity.showError(getString(R.string.errorLoadTimer));
                        } else {
                            TimerFragment.this.timer = timer;
                            // A state other than Started or Stopped leaves the current screen
                            // unchanged.
                            if (TimerFragment.this.timer.timerState == TimerState.Started) {
                                showStopLayout();
                            } else if (TimerFragment.this.timer.timerState == TimerState.Stopped) {
                                showSaveLayout();
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                activity.showError(getString(R.string.errorLoadTimer));
            }
        }, this.activity);
    }

    protected void stop() {
        // The clock is paused and the end date and time are set on the model before the request,
        // so the request carries them.
        stopTimerFragment.pauseTimer();
        timer.endDate = DateUtility.today();
        timer.endTime = TimeUtility.now();
        StopTimerRequest.execute(timer, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                // The server answers "-1" when it could not stop the timer; the reload shows the
                // state that the server holds.
                if (response.equals("-1")) {
                    getTimer();
                    activity.showError(getString(R.string.errorStopTimer));
                } else {
                    // On success the ids are replaced by those of the parsed timers. For example,
                    // two parsed timers with ids 5 and 6 give ids [5, 6], which delete and resume
                    // then send.
                    List<TimerModel> timers = StopTimerRequest.parseResponse(response);
                    if (timers == null) {
                        activity.showError(getString(R.string.errorLoadTimer));
                    } else {
                        timer.ids.clear();
                        // The loop variable hides the field, so the field is reached through
                        // TimerFragment.this.
                        for (TimerModel timer : timers) {
                            TimerFragment.this.timer.ids.add(timer.id);
                        }
                        TimerFragment.this.timer.timerState = TimerState.Stopped;
                        // A new save screen is built, now with the stopped state and the server's
                        // ids in the model, and the menu is rebuilt for them.
                        showSaveLayout();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                getTimer();
                activity.showError(getString(R.string.errorStopTimer));
            }
        }, this.activity);
        // The save screen is shown at once, without waiting for the answer; the handlers above
        // later reload or show it again.
        showSaveLayout();
    }

    protected void save() {
        SaveTimerRequest.execute(timer, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only the exact answer "1" counts as success. A null answer is treated as an
                // error. The message comes from the activity, which is there also when the timer
                // was left before the answer came.
                if (response == null || !response.equals("1")) {
                    activity.showError(activity.getString(R.string.errorSaveTimer));
                } else {
                    activity.goToCalendar(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.showError(activity.getString(R.string.errorSaveTimer));
            }
        }, this.activity);
    }

    protected void beforeDelete() {
        // Delete is the negative button and cancel the neutral one; only delete sends a request.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Add the buttons
        builder.setTitle(getString(R.string.deleteEntry))
                .setMessage(getString(R.string.deleteEntryMessage))
                .setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        delete();
                    }
                })
                .setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Create the AlertDialog
        builder.show();
    }

    protected void delete() {
        // Sends every id the timer holds, which are the ids set by getTimer or by the stop answer.
        DeleteTimerRequest.execute(timer.ids, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                // Only "1" counts as success; success reloads, which usually leads back to the
                // start screen. The success message also goes through showError.
                if (response.equals("1")) {
                    getTimer();
                    activity.showError(getString(R.string.successDeleteTimer));
                } else {
                    activity.showError(getString(R.string.errorDeleteTimer));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                activity.showError(getString(R.string.errorDeleteTimer));
            }
        }, this.activity);
    }

    protected void resume() {
        ResumeTimerRequest.execute(timer.ids, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                if (response.equals("1")) {
                    // The local model is set back to running with no end values, so the running
                    // screen built next starts its clock from it.
                    timer.endDate = null;
                    timer.endTime = 0;
                    timer.timerState = TimerState.Started;
                    showStopLayout();
                    activity.showError(getString(R.string.successResumeTimer));
                } else {
                    // On a refused resume the reload shows the state the server holds; a network
                    // error below only shows the message.
                    getTimer();
                    activity.showError(getString(R.string.errorResumeTimer));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                activity.showError(getString(R.string.errorResumeTimer));
            }
        }, this.activity);
    }

    protected FormValidationResult validateSaveForm() {
        FormValidationResult validationResult = new FormValidationResult();
        // The same result object is handed to the save fragment, which fills it. saveTimerFragment
        // is set in showSaveLayout, the only place that wires the button calling this method.
        validationResult = saveTimerFragment.validateForm(validationResult);
        return validationResult;
    }

    // StartTimerFragment.OnStartTimerListener
    @Override
    public void onStartTimerCreated() {
        // Resolved by tag because showStartLayout does not keep the instance it adds. The button
        // then starts the timer through that fragment.
        startTimerFragment = (StartTimerFragment) getActivity().getSupportFragmentManager().findFragmentByTag(START_TIMER_IDENTIFIER);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTimerFragment.start();
            }
        });
    }

    @Override
    public void onStartTimerError(String message) {
        activity.showError(message);
    }

    @Override
    public void onStartTimerSuccess(TimerModel timer) {
        // The model from the start screen, holding the server's answer, replaces the fresh one
        // made in showStartLayout.
        this.timer = timer;

        showStopLayout();

        // startTimerFragment still points to the start fragment that showStopLayout just replaced.
        // Its location input is stopped only when location is enabled in the preferences.
        if (startTimerFragment != null && startTimerFragment.locationInput != null && isLocationEnabled) {
            startTimerFragment.locationInput.stop();
        }

        // Success messages also go through showError.
        activity.showError(getString(R.string.successStartTimer));
    }
}
