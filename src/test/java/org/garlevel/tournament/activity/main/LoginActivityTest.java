/*
 * Drives the login screen under Robolectric through AppHost, which launches a fresh LoginActivity
 * before each test and is stopped after it. The helpers type into fields and click buttons.
 * requestCode reads the code from the latest toast, which is where the SMS text shows up, and
 * logIn submits a code. The tests check three paths. A right code reaches MainActivity with its
 * two tabs. A wrong code shows the server's message on the code field, and a retry with the right
 * code then succeeds. An empty or malformed phone is refused on the field before anything is
 * requested.
 */
package org.garlevel.tournament.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import org.garlevel.tournament.AppHost;
import org.garlevel.tournament.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Both are replaced for each test by launch, so no state carries from one test to the next.
     */
    private AppHost host;
    private LoginActivity login;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        login = host.launch(LoginActivity.class);
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Asks for a code for the phone and reads it from the SMS that arrives. */
    private String requestCode(String phone) throws Exception {
        ((EditText) login.findViewById(R.id.editPhone)).setText(phone);
        login.findViewById(R.id.btnCode).performClick();
        // The SMS text is taken from the latest toast, since that is where the code is shown.
        String sms = host.await(() -> ShadowToast.getTextOfLatestToast());
        // The first run of four digits is the code; if the text holds none, the assertion fails
        // and uses the text as its message.
        Matcher matcher = Pattern.compile("\\d{4}").matcher(sms);
        assertTrue(sms, matcher.find());
        return matcher.group();
    }

    private void logIn(String code) {
        ((EditText) login.findViewById(R.id.editCode)).setText(code);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * layout is the id of a TextInputLayout, not of its EditText; the result is null when no error
     * is set.
     */
    private CharSequence error(int layout) {
        return ((TextInputLayout) login.findViewById(layout)).getError();
    }

    @Test
    public void theSmsCodeLogsInToTheMainScreen() throws Exception {
        String code = requestCode("13800000002");
        logIn(code);
        // A retry after the waiting dialog was cancelled is not cut short by the first timer.
        ShadowDialog.getLatestDialog().cancel();
        // After nine seconds the first attempt's ten-second timer is one second from firing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        logIn(code);
        // The clock is now 11 seconds past the first attempt, so its timer has passed; the dialog
        // still showing means that timer did not end the retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        MainActivity main = host.await(() -> host.find(MainActivity.class));
        TabLayout tabs = (TabLayout) main.findViewById(R.id.mainTabs);
        // The tab order is checked too: the event tab first, then the club tab.
        assertEquals(2, tabs.getTabCount());
        assertEquals(main.getString(R.string.tab_event), tabs.getTabAt(0).getText());
        assertEquals(main.getString(R.string.tab_club), tabs.getTabAt(1).getText());
        // The login screen finishes itself once the main screen is open.
        assertTrue(login.isFinishing());
        // The game model's user whose key ends in this phone number must have uid 2.
        assertEquals(2, host.stubs.game.model().users.values().stream().filter(u -> u.key.endsWith("13800000002")).findFirst().get().uid);
    }

    @Test
    public void aWrongCodeShowsTheServersErrorAndARetryLogsIn() throws Exception {
        String code = requestCode("13912345678");
        // The submitted code always differs from the real one: 2222 when the real code is 1111,
        // otherwise 1111.
        logIn(code.equals("1111") ? "2222" : "1111");
        host.await(() -> error(R.id.layCode) != null && error(R.id.layCode).length() > 0);
        // The literal text is compared, because the message comes from the server and not from a
        // string resource.
        assertEquals("验证码错误", error(R.id.layCode).toString());
        assertNull(host.find(MainActivity.class));
        // A retry late in the failed attempt's ten seconds is not cut short by its timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // The retry uses the real code nine seconds into the failed attempt's ten-second window.
        logIn(code);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.await(() -> host.find(MainActivity.class));
    }

    @Test
    public void anEmptyOrMalformedPhoneIsRefusedOnTheField() throws Exception {
        ((EditText) login.findViewById(R.id.editPhone)).setText("");
        // With an empty phone, even pressing login is refused on the phone field.
        logIn("1234");
        host.pump();
        assertEquals(login.getString(R.string.error_phone_empty), error(R.id.layPhone).toString());
        ((EditText) login.findViewById(R.id.editPhone)).setText("1234567");
        login.findViewById(R.id.btnCode).performClick();
        host.pump();
        assertEquals(login.getString(R.string.error_phone_rule), error(R.id.layPhone).toString());
        // No service was started and no toast was shown, so no code was requested and nothing was
        // sent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }
}
