package com.quameto.android.pos;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public class POSActivity extends AppCompatActivity {
}
