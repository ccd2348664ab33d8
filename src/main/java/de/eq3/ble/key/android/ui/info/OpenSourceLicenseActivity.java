/*
 * Screen that loads a raw text resource with the licences of bundled open-source libraries into a
 * text view, and offers an up button that closes it. The text is read once, in onCreate, and
 * decoded as UTF-8.
 */
package de.eq3.ble.key.android.ui.info;

import res.R;

import app.ui.base.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows the licences of the open-source libraries the app ships, from a raw text resource.
 */
public class OpenSourceLicenseActivity extends BaseActivity
{
    /**
     * Intent for starting this screen; it carries no extras.
     */
    public static Intent createIntent(Context context)
    {
        return new Intent(context, OpenSourceLicenseActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_license);
        ActionBar acBar = getSupportActionBar();
        // The action bar is missing under a theme without one, so the title and up arrow are set
        // only when it exists.
        if (acBar != null)
        {
            acBar.setTitle(R.string.open_source_title);
            acBar.setDisplayHomeAsUpEnabled(true);
        }
        // try-with-resources closes the resource stream even when reading fails.
        try (InputStream is = getResources().openRawResource(R.raw.open_source_licenses))
        {
            byte[] text = new byte[is.available()];
            is.read(text);
            ((TextView) findViewById(R.id.license_text)).setText(new String(text, StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            // A read failure is only logged; the text view keeps whatever the layout gave it.
            Log.e("Licenses", "Error reading licence file", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The up arrow just finishes, returning to whichever screen started this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
