package com.raldatix.chatheatwhtsappnobluetick;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written.
public class ChatHeadPolicyActivity extends AppCompatActivity {
}
