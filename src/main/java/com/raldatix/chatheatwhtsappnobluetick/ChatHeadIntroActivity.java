/*
 * Splash screen that waits three seconds, then opens the how-to guide on first launch or the start
 * screen after that. isFirstRun reads and sets a flag in this activity's private preferences, so
 * it answers true once. onDestroy removes the delayed Runnable.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;

import androidx.appcompat.app.AppCompatActivity;

public class ChatHeadIntroActivity extends AppCompatActivity {
    private final Handler handler = new Handler();
    /**
     * Kept as one instance so the same object can be both posted and removed.
     */
    private final Runnable openNextScreen = () -> openNextScreen();

    /**
     * Stores the flag as soon as it is found missing, so two calls return true and then false.
     */
    private boolean isFirstRun() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        boolean ranBefore = pref.getBoolean("RanBefore111", false);
        if (!ranBefore) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("RanBefore111", true);
            editor.apply();
        }
        return !ranBefore;
    }

    public void openNextScreen() {
        Intent intent;
        if (!isFirstRun()) {
            intent = new Intent(this, ChatHeadStartActivity.class);
        } else {
            intent = new Intent(this, ChatHeadHowToUseActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_chat_head_intro);

        // Lets this thread do disk and network work without StrictMode flagging it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Open the next screen after three seconds
        handler.postDelayed(openNextScreen, 3000);
    }

    // A splash left before the three seconds pass opens nothing
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(openNextScreen);
        super.onDestroy();
    }
}
