/*
 * Base activity whose getApp returns this activity's Application object.
 */
package app.ui.base;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    public Application getApp() {
        return getApplication();
    }
}
