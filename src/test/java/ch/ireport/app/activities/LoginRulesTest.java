/*
 * Checks LoginActivity.validateLoginResponse against each server answer: "1" is accepted, while
 * -2, -3, -4, 0 and null are refused, and each shows its own error string as the latest toast.
 */
package ch.ireport.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.ireport.app.AppDriver;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginRulesTest extends AppDriver {
    @Test
    public void eachAnswerHasItsMessage() {
        LoginActivity login = loginForm();
        assertTrue(login.validateLoginResponse("1"));

        String[][] answers = {{"-2", "errorInactiveCompany"}, {"-3", "errorInactiveUser"}, {"-4", "errorInactiveUser"}, {"0", "errorLogin"}, {null, "errorLogin"}};
        for (String[] answer : answers) {
            assertFalse(login.validateLoginResponse(answer[0]));
            // The expected string is looked up by its resource name, and the answer is the
            // assertion message, so a failure names the answer that went wrong.
            assertEquals(answer[0], login.getString(login.getResources().getIdentifier(answer[1], "string", login.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
