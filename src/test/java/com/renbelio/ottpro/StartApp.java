package com.renbelio.ottpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbelio.ottpro.smart.CatalogRefresh;
import com.renbelio.ottpro.stubs.StandInServers;
import com.renbelio.ottpro.ui.login.RenbeLioLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (mvn -q test -Pstart): starts the stand-in servers, launches the app as the
 * launcher does under Robolectric, types the login given by -Duser/-Dpass (demo/demo123 by
 * default) and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static void print(String screen, View v) {
        StringBuilder b = new StringBuilder();
        texts(v, b);
        System.out.println("== " + screen + b);
    }

    static void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append("\n  ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    @Test public void run() throws Exception {
        StandInServers.start();
        RenbeLioLoginActivity login = LoginFlowTest.start();
        print("Login", login.getWindow().getDecorView());
        Intent checked;
        try {
            checked = LoginFlowTest.signedIn(login, System.getProperty("user", "demo"), System.getProperty("pass", "demo123"));
        } catch (AssertionError timeout) {
            print("Login after sign-in", login.getWindow().getDecorView());
            return;
        }
        Activity homeScreen = LoginFlowTest.openHome(checked);
        LoginFlowTest.waitFor(() -> CatalogRefresh.completed > 0);
        print("Home", homeScreen.getWindow().getDecorView());
        System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
