/*
 * Signs the user in with email and password, then loads the user's profile and settings and opens
 * the navigation screen. A tap on the login button reads both fields and checks them locally with
 * validateForm. Only when both are filled and a network connection exists is the login request
 * sent. validateLoginResponse turns the plain-text reply into field errors or messages, and only a
 * success reply triggers the user-info request. That second reply is written to the shared
 * preferences file before NaviActivity starts and this screen finishes.
 */
package ch.ireport.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;

import ch.ireport.app.R;
import ch.ireport.app.models.UserInfoModel;
import ch.ireport.app.requests.GetUserInfoRequest;
import ch.ireport.app.requests.LoginRequest;
import ch.ireport.app.utility.FormValidationResult;
import ch.ireport.app.utility.SharedPreferencesUtility;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * activity to login user and get user info after successful login
 */
public class LoginActivity extends BaseAppCompatActivity {
  /**
   * Each layout shows the error message for its field, and each edit text holds the input.
   * initForm looks them up, and any of them may be null if the layout lacks it, which validateForm
   * checks.
   */
  protected TextInputLayout emailTextInputLayout;
  protected TextInputEditText emailTextInputEditText;
  protected TextInputLayout passwordTextInputLayout;
  protected TextInputEditText passwordTextInputEditText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_login);

    initForm();
    initButton();
  }

  /**
   * init login form
   */
  protected void initForm() {
    // A plain lookup with no error here; a missing view only shows up later, when validateForm
    // runs.
    emailTextInputLayout = findViewById(R.id.email_layout);
    emailTextInputEditText = findViewById(R.id.email_edit_text);
    passwordTextInputLayout = findViewById(R.id.password_layout);
    passwordTextInputEditText = findViewById(R.id.password_edit_text);
  }

  /**
   * init login button
   */
  protected void initButton() {
    Button loginButton = findViewById(R.id.login_button);

    // If the button is missing, no listener is set and login can never start from this screen.
    if (loginButton != null) {
      loginButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          login();
        }
      });
    }
  }

  /**
   * login user
   */
  protected void login() {
    // get email and password input values
    String email = emailTextInputEditText.getText().toString();
    // Both values are read as they stand, so a field holding only spaces counts as filled for the
    // emptiness check below.
    String password = passwordTextInputEditText.getText().toString();
    // validate form
    FormValidationResult formValidationResult = validateForm(email, password);

    // if form is valid and we have a network connection
    if (formValidationResult.isValid() && hasNetworkConnection()) {
      // The request receives both listeners and this activity. A transport failure shows the
      // generic login error, while a delivered reply still goes through validateLoginResponse
      // before the user-info step.
      LoginRequest.execute(
          email,
          password,
          new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
              // validate login response
              if (validateLoginResponse(response)) {
                // get user info
                getUserInfo();
              }
            }
          },
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              showError(getString(R.string.errorLogin));
            }
          },
          this
      );
    }
  }

  /**
   * get user info
   */
  protected void getUserInfo() {
    // Kept as a named reference because inside the anonymous listener "this" is the listener, and
    // the intent needs the activity as its context.
    final LoginActivity activity = this;

    GetUserInfoRequest.execute(
      new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          // create user info from json
          UserInfoModel userInfo = new UserInfoModel().fromJson(response);

          // get the app shared preferences
          SharedPreferences sp = getApplicationContext().getSharedPreferences(SharedPreferencesUtility.KEY, MODE_PRIVATE);
          // These keys are read back by NaviActivity (EMAIL to LASTNAME) for the drawer header.
          // MainActivity and NaviActivity clear the whole file when returning to login.
          SharedPreferences.Editor editor = sp.edit();

          // set values in sharedpreferences
          editor.putString(SharedPreferencesUtility.EMAIL, userInfo.email);
          editor.putString(SharedPreferencesUtility.FIRSTNAME, userInfo.firstname);
          editor.putString(SharedPreferencesUtility.LASTNAME, userInfo.lastname);
          editor.putBoolean(SharedPreferencesUtility.IS_LOCATION_ENABLED, userInfo.isLocationEnabled);
          editor.putBoolean(SharedPreferencesUtility.IS_CREATE_TIME_ENABLED, userInfo.isCreateTimeEnabled);
          editor.putBoolean(SharedPreferencesUtility.IS_EDIT_TIME_ENABLED, userInfo.isEditTimeEnabled);
          editor.putBoolean(SharedPreferencesUtility.IS_DELETE_TIME_ENABLED, userInfo.isDeleteTimeEnabled);
          // The two record types are stored as their int values from getValue, so code reading
          // them must map each int back to the type.
          editor.putInt(SharedPreferencesUtility.ABSENCE_RECORD_TYPE, userInfo.absenceRecordType.getValue());
          editor.putInt(SharedPreferencesUtility.VACATION_RECORD_TYPE, userInfo.vacationRecordType.getValue());

          // save values
          editor.apply();

          // The intent goes to the navigation screen. Calling finish afterwards removes the login
          // screen, so back from there does not return to it.
          Intent intent = new Intent(activity, NaviActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          finish();
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          showError(getString(R.string.errorLoadUserInfo));
        }
      },
            this
    );
  }

  /**
   * validate login form
   * @param email email as string
   * @param password password as string
   * @return FormValidationResult
   */
  protected FormValidationResult validateForm(String email, String password) {
    // Both fields are checked even when the first one fails, so each can show its own message in
    // the same pass.
    FormValidationResult result = new FormValidationResult();

    // A missing view means the layout is wrong. In that case the form is marked invalid without
    // looking at the entered values.
    if ((emailTextInputLayout == null) ||
        (emailTextInputEditText == null) ||
        (passwordTextInputLayout == null) ||
        (passwordTextInputEditText == null)) {
      showError(getString(R.string.errorLayout));
      result.setInvalid();
    } else {
      // email must not be empty
      if ((email == null) || (email.equals(""))) {
        result.setError(
          emailTextInputLayout,
          emailTextInputEditText,
          getString(R.string.errorInvalidEmail)
        );
      } else {
        // A filled field clears any error left from an earlier attempt, including one set by
        // validateLoginResponse.
        emailTextInputLayout.setError(null);
        emailTextInputLayout.setErrorEnabled(false);
      }
      // password must not be empty
      if ((password == null) || (password.equals(""))) {
        result.setError(
                passwordTextInputLayout,
                passwordTextInputEditText,
                getString(R.string.errorInvalidPassword)
        );
      } else {
        passwordTextInputLayout.setError(null);
        passwordTextInputLayout.setErrorEnabled(false);
      }
    }

    return result;
  }

  /**
   * validate login response
   * @param response response as string
   * @return boolean
   */
  protected boolean validateLoginResponse(String response) {
    // Stays false for every reply except the exact string "1". For example, "-3" and "-4" both
    // show the same inactive-user message and return false.
    boolean result = false;

    if (response != null) {
      if (response.equals("-1")) {
        /**
         |---------------------------------------------------------------------
         | email is invalid
         |---------------------------------------------------------------------
         |
         */
        emailTextInputLayout.setError(getString(R.string.errorInvalidEmail));
        // Focus moves to the email field, and both fields are flagged for this single reply.
        emailTextInputEditText.requestFocus();

        passwordTextInputLayout.setError(getString(R.string.errorInvalidPassword));
      } else if (response.equals("-2")) {
        /**
         |---------------------------------------------------------------------
         | company is inactive
         |---------------------------------------------------------------------
         |
         */
        showError(getString(R.string.errorInactiveCompany));
      } else if ((response.equals("-3")) || (response.equals("-4"))) {
        /**
         |---------------------------------------------------------------------
         | user is inactive
         |---------------------------------------------------------------------
         |
         */
        showError(getString(R.string.errorInactiveUser));
      } else if (response.equals("1")) {
        /**
         |---------------------------------------------------------------------
         | valid login
         |---------------------------------------------------------------------
         |
         */
        result = true;
      } else {
        /**
         |---------------------------------------------------------------------
         | unknown error
         |---------------------------------------------------------------------
         |
         */
        showError(getString(R.string.errorLogin));
      }
    } else {
      /**
       |---------------------------------------------------------------------
       | unknown error
       |---------------------------------------------------------------------
       |
       */
      showError(getString(R.string.errorLogin));
    }

    // Only a true result lets the caller go on to load the user info.
    return result;
  }
}
