/*
 * Runs the app's launch and login flow through its real activities under Robolectric against the
 * local servers, and provides the helpers the other tests reuse. waitFor polls a condition while
 * advancing the main looper. start launches the entry activity and returns the login screen once
 * the panel's bootstrap has saved DNS entries. signIn fills in and submits the form, and signedIn
 * also waits for the intent that a granted login starts. openHome replays that intent through the
 * entry activity to reach home. Callers use start before signIn or signedIn, and pass openHome
 * only the intent that signedIn returns.
 */
package com.renbelio.ottpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.renbelio.ottpro.data.SessionPrefs;
import com.renbelio.ottpro.stubs.StandInServers;
import com.renbelio.ottpro.ui.login.RenbeLioLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** The start and login jobs, through the real activities against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    @Before public void servers() throws Exception { StandInServers.start(); }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The 20-second deadline is measured in wall-clock time because the background HTTP work
        // runs on real threads, so real time must pass.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // Runs the main-looper tasks due within 50 ms of simulated time, delivering callbacks
            // posted by background work before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            // The real sleep gives background threads time to progress between checks; without it
            // the loop would spin and could miss slow answers.
            Thread.sleep(50);
        }
        // Throws rather than returning false, so the calling test fails; StartApp catches this
        // error to carry on and print instead.
        throw new AssertionError("timed out");
    }

    /**
     * tv_state is the login screen's status line, and the tests read its text to learn each
     * outcome.
     */
    static String state(Activity a) { return ((TextView) a.findViewById(R.id.tv_state)).getText().toString(); }

    /** Launches the app as Android does and returns the login screen it opens, once the panel answered. */
    static RenbeLioLoginActivity start() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER intent without the checked flag makes the entry activity forward to
        // login, which the assertion below confirms.
        Activity main = Robolectric.buildActivity(TonnyStudioSlcMainActivity.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RenbeLioLoginActivity.class.getName(), next.getComponent().getClassName());
        RenbeLioLoginActivity login = Robolectric.buildActivity(RenbeLioLoginActivity.class, next).setup().get();
        // The device-refused status shows the panel's activation check has answered (the local
        // panel answers it with 403). The non-empty DNS list shows the bootstrap answer was saved
        // to session preferences.
        waitFor(() -> state(login).startsWith("Dispositivo não autorizado") && !new SessionPrefs(login).getDnsList().isEmpty());
        return login;
    }

    static void signIn(Activity login, String user, String pass) {
        ((EditText) login.findViewById(R.id.edt_auth_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.edt_auth_password)).setText(pass);
        login.findViewById(R.id.btn_active).performClick();
    }

    /** From the checked start that a granted login opens, on to the home it starts. */
    static Activity openHome(Intent checkedStart) throws Exception {
        // The intent a granted login produces carries mr_remote_checked, and with it the entry
        // activity goes on to home instead of back to login.
        Activity main = Robolectric.buildActivity(TonnyStudioSlcMainActivity.class, checkedStart).setup().get();
        Intent home = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(home.getComponent().getClassName())
                .asSubclass(Activity.class), home).setup().get();
    }

    /** Signs in and waits for the login screen to open the checked start. */
    static Intent signedIn(Activity login, String user, String pass) throws InterruptedException {
        signIn(login, user, pass);
        Intent[] opened = new Intent[1];
        // The one-cell array lets the lambda keep the intent it polled, because a lambda may only
        // capture effectively final locals.
        waitFor(() -> (opened[0] = shadowOf(login).getNextStartedActivity()) != null);
        return opened[0];
    }

    @Test public void activationAndTrialAreRefusedAndTheDeviceIdShown() throws Exception {
        RenbeLioLoginActivity login = start();
        // A refused activation asks the user to consult the administrator, and the device id is
        // still shown so it can be passed on.
        assertTrue(state(login).contains("Consulte o administrador"));
        assertTrue(((TextView) login.findViewById(R.id.tv_mac_hash_id)).getText().toString().startsWith("ID: "));
        login.findViewById(R.id.btn_trial).performClick();
        waitFor(() -> state(login).startsWith("Teste não autorizado"));
        assertTrue(!new SessionPrefs(login).isLoggedIn());
    }

    @Test public void goodAccountOpensHomeAndASecondStartSkipsLogin() throws Exception {
        RenbeLioLoginActivity login = start();
        Intent opened = signedIn(login, "demo", "demo123");
        assertEquals(TonnyStudioSlcMainActivity.class.getName(), opened.getComponent().getClassName());
        // The flag checked here is the one openHome relies on to skip the login screen on the
        // second start.
        assertTrue(opened.getBooleanExtra("mr_remote_checked", false));
        Activity main = Robolectric.buildActivity(TonnyStudioSlcMainActivity.class, opened).setup().get();
        assertEquals("com.renbelio.ottpro.ui.home.HomeActivityTonnySlc",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void refusedExpiredAndEmptyLoginsShowTheirMessages() throws Exception {
        RenbeLioLoginActivity login = start();
        signIn(login, "demo", "errada");
        waitFor(() -> state(login).startsWith("A lista está inválida, inativa ou bloqueada"));
        // The expired case also opens the support dialog, whose panel check may rewrite the line.
        java.util.List<String> shown = new java.util.ArrayList<>();
        ((TextView) login.findViewById(R.id.tv_state)).addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence t, int a, int b, int c) {}
            // Each text the status line takes is kept, so a later rewrite cannot hide the expected
            // message from the poll.
            public void onTextChanged(CharSequence t, int a, int b, int c) { shown.add(t.toString()); }
            public void afterTextChanged(android.text.Editable e) {}
        });
        signIn(login, "vencido", "demo123");
        // Checks the recorded history of texts rather than the current text, for the reason noted
        // above.
        waitFor(() -> shown.contains("A lista está vencida. Fale com o administrador."));
        // An empty user name is rejected locally, with its own message.
        signIn(login, "", "demo123");
        waitFor(() -> state(login).equals("Informe usuário e senha."));
        // None of the three attempts may leave a logged-in session behind.
        assertTrue(!new SessionPrefs(login).isLoggedIn());
    }
}
