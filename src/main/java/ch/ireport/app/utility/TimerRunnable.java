package ch.ireport.app.utility;

import android.os.Handler;
import android.widget.TextView;

import ch.ireport.app.models.TimerModel;

/**
 * Updates a text view every second to display the current ticking of the timer.
 */
public class TimerRunnable implements Runnable {

    protected final static int INTERVAL = 1000;

    protected long startTime;
    protected Handler handler;
    protected TextView textView;
    protected volatile boolean isRunning = true;

    /**
     * Updates a text view every second to display the current ticking of the timer.
     *
     * @param textView Where the time goes to displayed.
     * @param timer    The timer to display.
     */
    public TimerRunnable(TextView textView, TimerModel timer) {
        this.textView = textView;
        // Handler() binds to the constructing thread's Looper. Construct on the UI thread so that
        // textView is updated there.
        this.handler = new Handler();
        // startDate in epoch seconds plus the startTime offset gives the epoch-second timestamp
        // that fromNowTime expects.
        this.startTime = (timer.startDate.getTimeInMillis() / 1000) + timer.startTime;
        // Ticking starts immediately on construction.
        this.handler.post(this);
    }

    @Override
    public void run() {
        if (this.isRunning) {
            this.textView.setText(TimeUtility.fromNowTime(this.startTime));
            // Reschedules itself every second. pause() only stops the next tick from rescheduling.
            this.handler.postDelayed(this, TimerRunnable.INTERVAL);
        }
    }

    /**
     * Pauses the ticking timer.
     */
    public void pause() {
        this.isRunning = false;
    }

    /**
     * Resumes the ticking timer.
     */
    public void resume() {
        this.isRunning = true;
        this.handler.post(this);
    }
}
