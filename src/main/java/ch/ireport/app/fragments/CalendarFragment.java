/*
 * Shows one chosen day's calendar entries in a list and lets the user open, create and reload
 * them. onCreateView builds the list, the pull-to-refresh layout and the action menu in the
 * activity's shared container; onResume sets up the shared toolbar and starts a load. A load
 * fetches the day's entries and, only for today, the timer, then updateCalendarEntries sorts and
 * shows them. The forceReload field is shared by every load path. New days arrive from the
 * toolbar's DatePickerFragment via onDateSet; editor activities report back via onActivityResult.
 */
package ch.ireport.app.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.ireport.app.R;
import ch.ireport.app.activities.AbsenceActivity;
import ch.ireport.app.activities.CalendarEntryActivity;
import ch.ireport.app.activities.NaviActivity;
import ch.ireport.app.activities.TimeActivity;
import ch.ireport.app.activities.VacationActivity;
import ch.ireport.app.adapters.CalendarRecyclerViewAdapter;
import ch.ireport.app.adapters.EmptyCalendarRecyclerViewAdapter;
import ch.ireport.app.enums.CalendarEntryType;
import ch.ireport.app.models.AbsenceModel;
import ch.ireport.app.models.CalendarEntryModel;
import ch.ireport.app.models.TimeModel;
import ch.ireport.app.models.TimerModel;
import ch.ireport.app.models.VacationModel;
import ch.ireport.app.requests.GetCalendarEntriesRequest;
import ch.ireport.app.requests.GetTimerRequest;
import ch.ireport.app.utility.DateUtility;
import ch.ireport.app.utility.SharedPreferencesUtility;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;

/*
 * Fragment providing an overview over the selected day. The overview lists the day's vacations, absences, times and, for today, an existing timer.
 */
public class CalendarFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    // extras:
    protected static final String CALENDAR_DATE = "CalendarDate";
    /**
     * Argument key for the flag that newInstance stores and onCreateView reads back into
     * forceReload.
     */
    protected static final String EXTRA_FORCE_RELOAD = "ExtraForceReload";

    /**
     * Used for every editor activity started here; onActivityResult ignores results that carry any
     * other code.
     */
    protected static final int ACTIVITY_REQUEST_CODE = 0;

    /**
     * Day on display. The today checks compare its millisecond value with DateUtility.today(), so
     * on the current day it must hold exactly that value for the timer to be fetched and the empty
     * list's timer card to be shown.
     */
    protected GregorianCalendar date;

    protected View content;
    protected NaviActivity activity;
    /**
     * This fragment, kept for the anonymous listeners, where "this" would mean the listener; the
     * toolbar listener passes it to DatePickerFragment.
     */
    protected CalendarFragment fragment;
    protected CollapsingToolbarLayout toolbarLayout;
    protected TextView subtitle;
    protected FloatingActionMenu fam;
    protected SwipeRefreshLayout calendarSwipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected EmptyCalendarRecyclerViewAdapter emptyRecyclerViewAdapter;
    protected CalendarRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Handed to GetCalendarEntriesRequest on each load. It is set from the arguments, set to true
     * by a RESULT_OK from an editor or by a pull-to-refresh, and set by refresh's parameter; every
     * refresh call here passes this field's own value, so once true it stays true.
     */
    protected boolean forceReload;
    /**
     * Read from shared preferences in initFam; decides whether the time button gets a listener or
     * is hidden.
     */
    protected Boolean isCreateTimeEnabled;

    /**
     * The flag goes into the arguments Bundle so it is still there when the system re-creates the
     * fragment.
     */
    public static CalendarFragment newInstance(boolean forceReload) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_FORCE_RELOAD, forceReload);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires a NaviActivity host; its showError and goToTimer are used throughout
        // the fragment.
        activity = (NaviActivity) getActivity();
        fragment = this;
        content = inflater.inflate(R.layout.fragment_calendar, container, false);

        // Requires creation through newInstance, which is what sets the arguments.
        forceReload = getArguments().getBoolean(EXTRA_FORCE_RELOAD);

        // The menu's container belongs to the activity layout, not to this fragment's view, so it
        // is looked up on the activity.
        RelativeLayout fabContainer = activity.findViewById(R.id.fab_container);
        if(fabContainer == null) {
            activity.showError(getString(R.string.errorLayout));
            return content;
        }
        // Drops whatever menu an earlier fragment put in the shared container before adding this
        // one.
        fabContainer.removeAllViews();
        View famWrapper = inflater.inflate(R.layout.fam_calendar, null);
        fabContainer.addView(famWrapper);
        // Found only after addView, once the inflated menu is part of the activity's view
        // hierarchy.
        fam = activity.findViewById(R.id.fam);

        date = DateUtility.today();

        // All three must run before onResume, whose refresh uses the swipe layout and, through the
        // load, both adapters.
        initRecyclerView();
        initSwipeRefresh();
        initFam();

        return content;
    }

    /**
     * onActivityResult is delivered before onResume, so an editor's RESULT_OK has already set
     * forceReload when this load starts. The toolbar is set up again on each resume because
     * onPause removes its listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        initActionBar();
        refresh(forceReload);
    }

    /**
     * The toolbar is shared with other screens; clearing the listener stops it from opening this
     * fragment's picker while another fragment is shown.
     */
    @Override
    public void onPause() {
        super.onPause();
        toolbarLayout.setOnClickListener(null);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DatePickerFragment copies its fragment tag onto the picker, so only the picker shown
        // with CALENDAR_DATE from the toolbar passes; isShown further requires the picker to be
        // visible.
        if (view.getTag().equals(CALENDAR_DATE) && view.isShown()) {
            // DatePicker and GregorianCalendar both count months from 0, so the values pass
            // through unchanged; e.g. monthOfYear 0 is January.
            this.date = DateUtility.crop(new GregorianCalendar(year, monthOfYear, dayOfMonth));
            setSubtitle();
            // Reloads with the current forceReload value and leaves the flag as it was.
            refresh(forceReload);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == ACTIVITY_REQUEST_CODE) {
            // Only marks the next load as forced; the reload itself starts in the onResume that
            // follows.
            if(resultCode == Activity.RESULT_OK) {
                forceReload = true;
            }
            // An empty "msg" extra, or no result intent at all, shows no snackbar.
            if(data != null && data.hasExtra("msg") && !data.getStringExtra("msg").equals("")) {
                String msg = data.getStringExtra("msg");
                // Anchored on this fragment's content view.
                Snackbar.make(content, msg, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Each missing view shows a layout error and stops, leaving the later steps undone; e.g.
     * without the toolbar layout, neither the title, the click listener nor the subtitle is set.
     */
    public void initActionBar() {
        // expand appbar in case it was not expanded
        AppBarLayout appBarLayout = activity.findViewById(R.id.app_bar);
        if(appBarLayout == null) {
            activity.showError(getString(R.string.errorLayout));
            return;
        }
        appBarLayout.setExpanded(true);

        toolbarLayout = activity.findViewById(R.id.toolbar_layout);
        if(toolbarLayout == null) {
            activity.showError(getString(R.string.errorLayout));
            return;
        }
        toolbarLayout.setTitle(getString(R.string.calendar));
        toolbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No min or max is given, so the picker falls back to DateUtility's limits.
                // Passing this fragment as listener routes the chosen day to onDateSet, and the
                // CALENDAR_DATE tag is what onDateSet checks.
                DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(date, fragment, null, null);
                datePickerFragment.show(activity.getSupportFragmentManager(), CALENDAR_DATE);
            }
        });

        subtitle = activity.findViewById(R.id.subtitle);
        if(subtitle == null) {
            activity.showError(getString(R.string.errorLayout));
            return;
        }
        setSubtitle();
    }

    /**
     * Builds both adapters once; updateCalendarEntries swaps the list between them depending on
     * whether the day has any entry.
     */
    protected void initRecyclerView() {
        recyclerView = content.findViewById(R.id.recycler_view);

        emptyRecyclerViewAdapter = new EmptyCalendarRecyclerViewAdapter();
        emptyRecyclerViewAdapter.setOnItemClickListener(new EmptyCalendarRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onTimerCardClick() {
                // The empty list's timer card leads to the timer screen.
                activity.goToTimer();
            }
        });

        recyclerViewAdapter = new CalendarRecyclerViewAdapter();
        recyclerViewAdapter.setOnItemClickListener(new CalendarRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(CalendarEntryModel entry) {
                Intent intent;

                // Absence, vacation and time entries open their own editor with the entry
                // attached; a timer entry switches to the timer screen, and Holiday falls to
                // default and does nothing.
                switch (entry.type) {
                    case Absence:
                        intent = new Intent(activity, AbsenceActivity.class);
                        break;
                    case Vacation:
                        intent = new Intent(activity, VacationActivity.class);
                        break;
                    case Time:
                        intent = new Intent(activity, TimeActivity.class);
                        break;
                    case Timer:
                        activity.goToTimer();
                        return;
                    default:
                        return;
                }

                intent.putExtra(CalendarEntryActivity.EXTRA_ENTRY, entry);
                // Started for a result, so the editor's outcome reaches onActivityResult with
                // ACTIVITY_REQUEST_CODE.
                startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
            }
        });
        // Starts on the full adapter, which stays empty until the first load fills it.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    protected void initSwipeRefresh() {
        calendarSwipeRefreshLayout = content.findViewById(R.id.swipe_refresh_layout);
        calendarSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A user pull always forces the reload. SwipeRefreshLayout shows its own spinner
                // for a pull, so unlike refresh this does not call setRefreshing(true), and it
                // does not check whether a load is already running.
                forceReload = true;
                getCalendarEntries();
            }
        });
    }

    /**
     * Returns early when there is no menu, leaving isCreateTimeEnabled unset; otherwise each
     * button opens a new entry of its type for the shown day.
     */
    protected void initFam() {
        if(fam == null) {
            return;
        }

        fam.setClosedOnTouchOutside(true);

        // Check if TimeModel are enabled:
        SharedPreferences sharedPref = activity.getSharedPreferences(SharedPreferencesUtility.KEY, Context.MODE_PRIVATE);
        // False when the key is missing, so the time button is hidden unless the preference was
        // stored as true.
        isCreateTimeEnabled = sharedPref != null && sharedPref.getBoolean(SharedPreferencesUtility.IS_CREATE_TIME_ENABLED, false);

        // vacation fab:
        FloatingActionButton fabVacation = activity.findViewById(R.id.fab_vacation);
        if (fabVacation != null) {
            fabVacation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fam.close(true);

                    VacationModel entry = new VacationModel();
                    // Start and end both reference the fragment's date object, giving a single-day
                    // entry on the shown day.
                    entry.startDate = date;
                    entry.endDate = date;

                    Intent intent = new Intent(activity, VacationActivity.class);
                    intent.putExtra(CalendarEntryActivity.EXTRA_ENTRY, entry);
                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
                }
            });
        }

        // absence fab:
        FloatingActionButton fabAbsence = activity.findViewById(R.id.fab_absence);
        if (fabAbsence != null) {
            fabAbsence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fam.close(true);

                    AbsenceModel entry = new AbsenceModel();
                    entry.startDate = date;
                    entry.endDate = date;

                    Intent intent = new Intent(activity, AbsenceActivity.class);
                    intent.putExtra(CalendarEntryActivity.EXTRA_ENTRY, entry);
                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
                }
            });
        }

        // time fab:
        FloatingActionButton fabTime = activity.findViewById(R.id.fab_time);
        // Unlike the vacation and absence buttons, which are simply skipped when absent, a missing
        // time button is reported as a layout error.
        if(fabTime == null) {
            activity.showError(getString(R.string.errorLayout));
        } else if (isCreateTimeEnabled) {
            fabTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fam.close(true);

                    TimeModel entry = new TimeModel();
                    entry.startDate = date;
                    entry.endDate = date;

                    Intent intent = new Intent(activity, TimeActivity.class);
                    intent.putExtra(CalendarEntryActivity.EXTRA_ENTRY, entry);

                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
                }
            });
        } else {
            // Hidden rather than left without a listener when creating times is off.
            fabTime.setVisibility(View.GONE);
        }
    }

    protected void setSubtitle() {
        // Requires subtitle, which initActionBar sets.
        subtitle.setText(DateUtility.toDisplayString(date));
    }

    /*
    * Queries the server for calendar entries (GetCalendarEntriesRequest) and updates the view afterwards.
    */
    protected void getCalendarEntries() {
        // Emptied up front so the previous day's entries are not shown while this day loads.
        recyclerViewAdapter.clear();

        GetCalendarEntriesRequest.execute(date, new Response.Listener<List<CalendarEntryModel>>() {
            @Override
            public void onResponse(final List<CalendarEntryModel> entries) {

                // The timer exists only for today: for any other day the entries go straight to
                // the view, while for today a second request adds the timer first; e.g. yesterday
                // skips GetTimerRequest.
                if (date.getTimeInMillis() != DateUtility.today().getTimeInMillis()) {
                    updateCalendarEntries(entries);
                } else {
                    GetTimerRequest.execute(new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            // Only a response of one or two elements is turned into a timer; an
                            // empty array, more than two elements, or a null from fromJson adds
                            // nothing.
                            if (response != null && response.length() >= 1 && response.length() <= 2) {
                                TimerModel timer = new TimerModel().fromJson(response);
                                if (timer != null) {
                                    // Appended to the same list; the sort in updateCalendarEntries
                                    // moves it to the top.
                                    entries.add(timer);
                                }
                            }
                            updateCalendarEntries(entries);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed timer lookup still shows the day's entries, only without
                            // the timer.
                            activity.showError(getString(R.string.errorLoadTimer));
                            calendarSwipeRefreshLayout.setRefreshing(false);
                            updateCalendarEntries(entries);
                        }
                    }, activity);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The entries stay cleared and neither adapter is refilled; only the spinner
                // stops.
                activity.showError(getString(R.string.errorLoadCalendarEntries));
                calendarSwipeRefreshLayout.setRefreshing(false);
            }
        }, activity, forceReload);

    }

    /*
    * Sorts the given List with the timer first, then by start time descending, longest durations first.
    * Updates the view; the adapter keeps its click listener depending on the type of the entry.
    */
    protected void updateCalendarEntries(List<CalendarEntryModel> entries) {

        // With no entries, the empty adapter replaces the list, and its timer card shows only when
        // the day is today, so browsing a past day shows no card.
        if (entries.size() == 0) {
            recyclerView.setAdapter(emptyRecyclerViewAdapter);
            boolean isToday = (date.getTimeInMillis() == DateUtility.today().getTimeInMillis());
            emptyRecyclerViewAdapter.showTimer(isToday);
            calendarSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Example: a timer plus entries with start/duration (9,2), (9,4) and (7,8) sort to timer,
        // (9,4), (9,2), (7,8). Two timers, or two non-timers, go on to the start time and duration
        // checks. Collections.sort is stable, so entries that compare as 0 keep the server's
        // order.
        Collections.sort(entries, new Comparator<CalendarEntryModel>() {
            @Override
            public int compare(CalendarEntryModel entry1, CalendarEntryModel entry2) {
                if (entry1.type.equals(CalendarEntryType.Timer) && !entry2.type.equals(CalendarEntryType.Timer)) {
                    // timer first
                    return -1;
                } else if (!entry1.type.equals(CalendarEntryType.Timer) && entry2.type.equals(CalendarEntryType.Timer)) {
                    // timer first
                    return 1;
                } else if (entry1.startTime == entry2.startTime) {
                    // longest duration first
                    if (entry1.duration == entry2.duration) {
                        return 0;
                    } else if (entry1.duration > entry2.duration) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else if (entry1.startTime > entry2.startTime) {
                    // late start time first
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        // Switches back from the empty adapter in case it was showing, then fills the list that
        // getCalendarEntries cleared.
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.addAll(entries);
        calendarSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * While the spinner shows, the call is dropped rather than queued, so a resume or date change
     * during a load starts no second request. The work is posted to the layout's message queue and
     * runs on the main thread after the current callback.
     */
    protected void refresh(final boolean force) {
        if (!calendarSwipeRefreshLayout.isRefreshing()) {
            calendarSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    calendarSwipeRefreshLayout.setRefreshing(true);
                    // Stored in the field because getCalendarEntries reads forceReload, not a
                    // parameter.
                    forceReload = force;
                    getCalendarEntries();
                }
            });
        }
    }
}
