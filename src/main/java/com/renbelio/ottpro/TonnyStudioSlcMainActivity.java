/*
 * The launcher entry. A start that login has not checked yet goes to the login screen
 * (RemoteActivation.begin); a checked one opens home.
 */
package com.renbelio.ottpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renbelio.ottpro.ui.home.HomeActivityTonnySlc;
import com.renbelio.ottpro.ui.login.RemoteActivation;

public class TonnyStudioSlcMainActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RemoteActivation.begin(this)) return;
        startActivity(new Intent(this, HomeActivityTonnySlc.class));
        finish();
    }
}
