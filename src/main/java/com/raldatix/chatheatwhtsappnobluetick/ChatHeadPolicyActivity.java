package com.raldatix.chatheatwhtsappnobluetick;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Privacy policy screen opened from the start screen's drawer. The text is in the layout, from
 * the string resource policy_text.
 */
public class ChatHeadPolicyActivity extends AppCompatActivity {
    ImageView backButton;

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_head_policy);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(view -> onBackClicked(view));
    }
}
