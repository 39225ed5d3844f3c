/*
 * Provides a labelled free-text input whose value follows the edit field only after a pause in
 * typing. Each text change cancels any pending report and schedules a new one 500 ms later on the
 * main thread. That task copies the text into value, notifies the listener and validates.
 * Multi-line mode and line counts come from layout attributes. isValid always returns true, so
 * nothing in this class ever sets an error.
 */
package ch.ireport.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ch.ireport.app.R;

public class TextInput extends TextInputLayout {
    TextInputEditText input;
    /**
     * Starts null and trails the visible text by up to 500 ms, until the delayed task runs.
     */
    String value;
    OnTextChangedListener listener;
    boolean submitted;

    public TextInput(Context context) {
        super(context);
        init(context, null);
    }

    public TextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setValue(String value) {
        // setText fires the text watcher below, so the listener also receives this value about 500
        // ms later.
        this.value = value;
        this.input.setText(this.value);
        this.isValid();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.input.setEnabled(enabled);
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
        if (!submitted)
            this.hideErrors();
    }

    public boolean isValid() {
        // No rule is checked, so the field is always valid.
        return true;
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.listener = listener;
    }

    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater
                .from(context)
                .inflate(R.layout.input_text, this, true);
        this.input = this.findViewById(R.id.input);
        this.setAttributes(context, attrs);
        // Starts disabled, so it is not editable until setEnabled(true).
        this.input.setEnabled(false);
        // Bound to the main looper so the delayed task runs on the UI thread, where views and the
        // listener can be touched.
        final Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous watcher replace the pending task while the local
        // variable stays final.
        final Runnable[] workRunnable = {null};
        this.input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(final Editable editable) {
                // Debounce: only report the text once typing pauses
                handler.removeCallbacks(workRunnable[0]);
                // For example, typing "abc" with gaps under 500 ms leaves only the last task, so
                // the listener gets "abc" once.
                workRunnable[0] = new Runnable() {
                    @Override
                    public void run() {
                        // The editable is read when the task runs, so it yields the latest text,
                        // not the text at the time of the change.
                        TextInput.this.value = editable.toString();
                        if (TextInput.this.listener != null)
                            TextInput.this.listener.onTextChanged(TextInput.this.value);
                        TextInput.this.isValid();
                    }
                };
                handler.postDelayed(workRunnable[0], 500);
            }
        });
    }

    protected void setAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray values = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.TextInput
            );
            try {
                String hint = values.getString(R.styleable.TextInput_hint);
                this.setHint(hint);
                // multiLine, minLines and maxLines control multi-line mode. Without them the
                // defaults are 1 minimum line and 10 maximum lines.
                boolean multiLine = values.getBoolean(R.styleable.TextInput_multiLine, false);
                if (multiLine) {
                    // The multi-line flag together with setSingleLine(false) lets the field wrap
                    // and accept line breaks.
                    this.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    this.input.setSingleLine(false);
                    int minLines = values.getInteger(R.styleable.TextInput_minLines, 1);
                    int maxLines = values.getInteger(R.styleable.TextInput_maxLines, 10);
                    this.input.setMinLines(minLines);
                    this.input.setMaxLines(maxLines);
                }
            }

            finally {
                values.recycle();
            }
        }
    }

    /**
     * Clears the message and also turns off the space the layout keeps for errors.
     */
    protected void hideErrors() {
        this.setError(null);
        this.setErrorEnabled(false);
    }

    public interface OnTextChangedListener {
        void onTextChanged(String value);
    }
}
