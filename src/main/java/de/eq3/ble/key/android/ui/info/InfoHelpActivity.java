/*
 * Shows an info and help screen with the app's version name, a website button and a contact
 * button. onCreate binds versionText, wires both buttons to private callbacks and then calls
 * showVersion, so the view must be found before the version is written into it. The website button
 * hands the URL from string resources to another app through a view intent, and the contact button
 * shows a message dialog. The action bar's up arrow closes the screen.
 */
package de.eq3.ble.key.android.ui.info;

import res.R;

import app.ui.base.MessageDialogFragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class InfoHelpActivity extends AppCompatActivity
{
    /**
     * Bound in onCreate; showVersion either writes the version into it or hides it.
     */
    TextView versionText;

    /**
     * Creates an Intent, which can be used to launch this Activity..
     *
     * @param context Application Context.
     * @return The Intent.
     */
    public static Intent createIntent(Context context)
    {
        return new Intent(context, InfoHelpActivity.class);
    }

    //region Callbacks
    private void onWebsiteClicked(View view)
    {
        openWebsite();
    }

    private void onContactClicked(View view)
    {
        showContactDialog();
    }
    //endregion

    private void showVersion()
    {
        try
        {
            // Looks up this app's own package with flags 0, since only versionName is read.
            PackageInfo manager = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // For example, a label "Version" and a versionName "1.2.3" give "Version: 1.2.3".
            String versionString = getString(R.string.version_label) + ": " + manager.versionName;
            versionText.setText(versionString);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // With no package info, the label is hidden rather than left blank.
            versionText.setVisibility(View.GONE);
        }
    }

    public void showContactDialog()
    {
        // The dialog is shown with a null tag, so it cannot be found again by tag later.
        MessageDialogFragment.newInstance(
                getString(R.string.contact_title),
                getString(R.string.contact_message)).show(getSupportFragmentManager(), null);
    }

    public void openWebsite()
    {
        // Implicit view intent. If no installed app can handle the URL, nothing opens.
        Intent intent = new Intent( Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString( R.string.website_url ) ) );
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    //region Life Cycle

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_help);

        // query members
        versionText = this.findViewById(R.id.version_text);

        // attach event handlers
        final InfoHelpActivity helpWnd = this;
        // Both lambdas call through the captured activity, and the callbacks ignore the clicked
        // view.
        findViewById(R.id.website_button).setOnClickListener(view -> helpWnd.onWebsiteClicked(view));
        findViewById(R.id.contact_button).setOnClickListener(view -> helpWnd.onContactClicked(view));

        ActionBar acBar = getSupportActionBar();
        if (acBar != null)
        {
            acBar.setTitle(R.string.info_help_title);
            // Shows the up arrow, whose android.R.id.home click is handled in
            // onOptionsItemSelected.
            acBar.setDisplayHomeAsUpEnabled(true);
        }

        showVersion();
    }
    //endregion

    //region Events
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The screen is closed directly, and true marks the item as handled.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //endregion
}
