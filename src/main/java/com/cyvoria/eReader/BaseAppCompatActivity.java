package com.cyvoria.eReader;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities with an action bar.
 */
public class BaseAppCompatActivity extends AppCompatActivity {
}
