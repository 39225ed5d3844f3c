/*
 * Shows the running timer's clock and the customer, project and work type it belongs to. The
 * parent supplies a listener through newInstance and is told once this fragment's activity is
 * created. It then calls startTimer with a timer model. A TimerRunnable drives the clock text: it
 * is paused when the fragment pauses and resumed when it resumes. The three labels hide their rows
 * when given an empty string.
 */
package ch.ireport.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.ireport.app.R;
import ch.ireport.app.models.TimerModel;
import ch.ireport.app.utility.TimerRunnable;

public class StopTimerFragment extends Fragment {
    protected TextView timerTextView;
    protected TextView customerTextView;
    protected LinearLayout customerLayout;
    protected TextView projectTextView;
    protected LinearLayout projectLayout;
    protected TextView workTypeTextView;
    protected LinearLayout workTypeLayout;
    protected TimerRunnable timer;
    /**
     * Kept only in this field, not in the arguments Bundle, so a copy the system rebuilds through
     * the no-argument constructor has a null listener, which onActivityCreated checks.
     */
    StopTimerFragment.OnFragmentCreatedListener onFragmentCreatedListener;

    public static StopTimerFragment newInstance(StopTimerFragment.OnFragmentCreatedListener onFragmentCreatedListener) {
        StopTimerFragment fragment = new StopTimerFragment();
        fragment.onFragmentCreatedListener = onFragmentCreatedListener;

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views found below are needed by startTimer, so startTimer must not run before this
        // method has returned.
        View layoutView = inflater.inflate(R.layout.fragment_stop_timer, container, false);

        timerTextView = layoutView.findViewById(R.id.timer_text_view);
        customerTextView = layoutView.findViewById(R.id.customer_text_view);
        customerLayout = layoutView.findViewById(R.id.customer_layout);
        projectTextView = layoutView.findViewById(R.id.project_text_view);
        projectLayout = layoutView.findViewById(R.id.project_layout);
        workTypeTextView = layoutView.findViewById(R.id.work_type_text_view);
        workTypeLayout = layoutView.findViewById(R.id.work_type_layout);

        return layoutView;
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until startTimer has been called, so an early resume does nothing.
        if (timer != null) {
            timer.resume();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (onFragmentCreatedListener != null) {
            // Fires after onCreateView, so a listener that calls startTimer here finds all views
            // already bound.
            onFragmentCreatedListener.onStopTimerFragmentCreated();
        }
    }

    public void startTimer(TimerModel timer) {
        // Replaces any earlier runnable, so later pause and resume calls act on this timer only.
        // The setters run in order customer, project, work type, because each non-empty level
        // hides the next row until its own setter runs.
        this.timer = new TimerRunnable(timerTextView, timer);
        setCustomer(timer.customer);
        setProject(timer.project);
        setWorkType(timer.workType);
    }

    public void pauseTimer() {
        if (timer != null) {
            timer.pause();
        }
    }

    protected void setCustomer(String customer) {
        // The value must not be null, since equals is called on it. For customer "A" with project
        // "", the project row is hidden here and hidden again by setProject("").
        if (customer.equals("")) {
            customerLayout.setVisibility(View.GONE);
        } else {
            customerLayout.setVisibility(View.VISIBLE);
            customerTextView.setText(customer);
            setProject("");
        }
    }

    protected void setProject(String project) {
        if (project.equals("")) {
            projectLayout.setVisibility(View.GONE);
        } else {
            projectLayout.setVisibility(View.VISIBLE);
            projectTextView.setText(project);
            // Hides the work type row until startTimer calls setWorkType with the model's value.
            setWorkType("");
        }
    }

    protected void setWorkType(String workType) {
        if (workType.equals("")) {
            workTypeLayout.setVisibility(View.GONE);
        } else {
            workTypeLayout.setVisibility(View.VISIBLE);
            workTypeTextView.setText(workType);
        }
    }

    public interface OnFragmentCreatedListener {
        void onStopTimerFragmentCreated();
    }
}
