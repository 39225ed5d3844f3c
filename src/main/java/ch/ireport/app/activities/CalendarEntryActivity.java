/*
 * Provides the shared screen logic for showing, creating and editing a calendar entry of model
 * type T, and leaves delete, save and validation to subclasses. onCreate loads the layout and
 * wires the toolbar. It then takes the entry from the launching intent, or builds a new one
 * through the factory, and derives the view mode from the entry's state and id. Only after that
 * does it set the subtitle and the save button, because both of these read viewMode. The view mode
 * then decides which menu items appear and whether the save button is shown. resolve and reject
 * end the screen: each puts a message into the launching intent and returns that intent as the
 * activity result.
 */
package ch.ireport.app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ch.ireport.app.R;
import ch.ireport.app.enums.RecordType;
import ch.ireport.app.enums.ViewMode;
import ch.ireport.app.factories.ModelFactory;
import ch.ireport.app.models.CalendarEntryModel;
import ch.ireport.app.utility.SharedPreferencesUtility;
import ch.ireport.app.views.TextInput;

/**
 * base for all calendar entry activities
 */
public abstract class CalendarEntryActivity<T extends CalendarEntryModel> extends BaseAppCompatActivity {
  /**
   * Intent extra key under which a caller may pass an existing serialized entry. setModel reads
   * it, and when it is absent a new entry is created instead.
   */
  public static final String EXTRA_ENTRY = "entry";

  /**
   * Builds new entries when no entry comes with the intent. It is set once, through the
   * constructor, by the concrete subclass.
   */
  protected ModelFactory<T> factory;
  /**
   * The entry being shown. initInputs writes description edits straight into this object, so the
   * subclass save and delete work on the current user input.
   */
  protected T entry;
  /**
   * Holds this activity instance. beforeDelete passes it to the dialog builder as its context.
   */
  protected CalendarEntryActivity<T> activity;
  protected CollapsingToolbarLayout toolbarLayout;
  protected TextView subtitle;
  protected FloatingActionButton fab;
  protected TextInput descriptionInput;
  protected RecordType recordType;
  /**
   * Set by setViewMode from the entry state to New, Edit or ReadOnly. The menu, the subtitle, the
   * save button and setEnabled all read it.
   */
  protected ViewMode viewMode;
  protected SharedPreferences sharedPref;
  /**
   * When true, onPrepareOptionsMenu also removes the delete item for Edit and ReadOnly entries.
   */
  protected boolean disableDelete;

  /**
   * Subclasses pass the factory for their own model type here, because a generic T cannot be
   * instantiated directly.
   */
  public CalendarEntryActivity(ModelFactory<T> factory) {
    this.factory = factory;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_calendar_entry);

    activity = this;

    // The order matters. initActionBar looks up the subtitle view that setSubtitle writes to,
    // setViewMode reads the entry that setModel provides, and both setSubtitle and initFab read
    // viewMode.
    initActionBar();
    setModel();
    setViewMode();
    setSubtitle();
    initFab();
  }

  @Override
  public void onBackPressed() {
    // A back press counts as a cancel: the caller receives RESULT_CANCELED with an empty message.
    reject("");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_calendar_entry, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // A new entry has nothing stored to delete, so the item is removed in New mode. For Edit and
    // ReadOnly entries it stays unless disableDelete is set.
    switch (viewMode) {
      case New:
        menu.removeItem(R.id.menu_delete);
        break;
      case Edit:
      case ReadOnly:
        if (disableDelete) {
          menu.removeItem(R.id.menu_delete);
        }
        break;
      default:
        break;
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();

    switch (id) {
      case R.id.menu_delete:
        // Delete is not called directly; beforeDelete first asks for confirmation.
        beforeDelete();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * set the submitted flag
   * @param submitted the state
   */
  protected void setSubmitted(boolean submitted) {
    // The save button calls this before isValid, so the description input knows the form has been
    // submitted.
    descriptionInput.setSubmitted(submitted);
  }

  /**
   * delete entry
   */
  protected abstract void delete();

  /**
   * save entry
   */
  protected abstract void save();

  /**
   * validate entry
   * @return true if valid, else false
   */
  protected abstract boolean isValid();

  /**
   * init shared preferences
   */
  protected void initSharedPreferences() {
    // Opens the app's private preferences file under the same key that LoginActivity fills with
    // the user settings.
    sharedPref = this.getSharedPreferences(SharedPreferencesUtility.KEY, MODE_PRIVATE);
    if (sharedPref == null) {
      reject(getString(R.string.errorTempData));
    }
  }

  /**
   * set title
   * @param title title
   */
  protected void setTitle(String title) {
    toolbarLayout.setTitle(title);
  }

  /**
   * resolve activity
   * @param msg info message
   */
  protected void resolve(String msg) {
    // The message goes into the launching intent itself, so the caller reads it under "msg" from
    // the intent returned with RESULT_OK.
    Bundle bundle = new Bundle();
    bundle.putString("msg", msg);

    Intent intent = getIntent();
    intent.putExtras(bundle);

    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  /**
   * reject activity
   * @param msg info message
   */
  protected void reject(String msg) {
    // Mirrors resolve, but returns RESULT_CANCELED; the message, possibly empty, is again stored
    // under "msg".
    Bundle bundle = new Bundle();
    bundle.putString("msg", msg);

    Intent intent = getIntent();
    intent.putExtras(bundle);

    setResult(Activity.RESULT_CANCELED, intent);
    finish();
  }

  /**
   * init action bar
   */
  protected void initActionBar() {
    toolbarLayout = findViewById(R.id.toolbar_layout);
    subtitle = findViewById(R.id.subtitle);
    Toolbar toolbar = findViewById(R.id.toolbar);

    // All three views are required. If any is missing, the activity is rejected with the layout
    // error message.
    if ((toolbarLayout != null) && (subtitle != null) && (toolbar != null)) {
      setSupportActionBar(toolbar);
    } else {
      reject(getString(R.string.errorLayout));
    }
  }

  /**
   * init the fab
   */
  protected void initFab() {
    fab = findViewById(R.id.fab);

    if (fab == null) {
      reject(getString(R.string.errorLayout));
    } else if (viewMode.equals(ViewMode.ReadOnly)) {
      fab.setVisibility(View.GONE);
    } else {
      fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Disabling the button first blocks a second tap while saving. It is enabled again here
          // only when validation fails; on the valid path it stays disabled and is left to save.
          fab.setEnabled(false);
          setSubmitted(true);

          if (isValid()) {
            save();
          } else {
          // invalid
            fab.setEnabled(true);
            showError(getString(R.string.errorValidation));
          }
        }
      });
    }
  }

  /**
   * init inputs
   */
  protected void initInputs() {
    descriptionInput = findViewById(R.id.description_input);

    if (descriptionInput == null) {
      reject(getString(R.string.errorLayout));
    } else {
      // Shows the entry's current description and then copies every edit back into
      // entry.description. This needs setModel to have run first.
      descriptionInput.setValue(entry.description);
      descriptionInput.setOnTextChangedListener(new TextInput.OnTextChangedListener() {
        @Override
        public void onTextChanged(String value) {
          entry.description = value;
        }
      });
    }
  }

  /**
   * set subtitle by view mode
   */
  protected void setSubtitle() {
    switch (viewMode) {
      case New:
        subtitle.setText(getString(R.string.newEntry));
        break;
      case Edit:
        subtitle.setText(getString(R.string.editEntry));
        break;
      case ReadOnly:
        subtitle.setText(getString(R.string.approvedEntry));
        break;
      default:
        break;
    }
  }

  /**
   * set model
   */
  protected void setModel() {
    Intent intent = getIntent();
    if (intent != null) {
      // try to get model from extra
      T existingEntry = (T) intent.getSerializableExtra(EXTRA_ENTRY);
      if (existingEntry != null) {
        entry = existingEntry;
      } else {
        // create new instance
        entry = factory.newInstance();
      }
    } else {
      // create new instance
      entry = factory.newInstance();
    }
  }

  /**
   * set view mode
   */
  protected void setViewMode() {
    // set the view mode by the provisional state
    switch (entry.state) {
      case Provisorisch:
        // Provisional entries stay editable. An id of zero or below marks an entry that was never
        // stored: id 0 gives New, while id 42 gives Edit.
        viewMode = (entry.id <= 0) ? ViewMode.New : ViewMode.Edit;
        break;
      default:
        // if state is not provisional set to read only mode
        viewMode = ViewMode.ReadOnly;
        break;
    }
  }

  protected void beforeDelete() {
    // Delete is the negative button and cancel the neutral one. Only the delete button calls
    // delete; cancel just closes the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(getString(R.string.deleteEntry))
            .setMessage(getString(R.string.deleteEntryMessage))
            .setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                delete();
              }
            })
            .setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            })
            .show();
  }

  /**
   * enable all inputs at once
   * @param enabled the state
   */
  protected void setEnabled(boolean enabled) {
    // determine if ui is enabled
    boolean editable = viewMode.equals(ViewMode.ReadOnly) ? false : true;

    // save button
    fab.setEnabled((enabled && editable));

    // description
    descriptionInput.setEnabled((enabled && editable));
  }
}
