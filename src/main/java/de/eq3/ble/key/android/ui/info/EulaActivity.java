package de.eq3.ble.key.android.ui.info;

import res.R;

import app.ui.base.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import de.eq3.ble.key.android.BluetoothLowEnergyApplication;
import de.eq3.ble.key.android.ui.HomeActivity;
import de.eq3.ble.key.android.view.ListenableScrollView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

/**
 * Shows the EULA from a raw resource in a WebView. The accept button is enabled from here only
 * after the scroll view reports that its bottom was reached.
 */
public class EulaActivity extends BaseActivity
{
    private static final String EXTRA_EULA_VERSION          = "EULA_VERSION";
    private static final String EXTRA_EULA_ACCEPT_VISIBLE   = "EULA_ACCEPT_VISIBLE";
    public WebView webView;

    ListenableScrollView scrollView;
    Button               acceptButton;

    /**
     * The current EULA version, which will be stored in case the user agrees
     * with it.
     */
    private String eulaVersion = null;

    /**
     * Create an Intent, which can be used to launch this activity.
     *
     * @param context      Application context.
     * @param eulaVersion  The current EULA version, which will be stored in
     * case the user agrees with it.
     * @param acceptVisible Whether to show the "Accept" button or not.
     * @return The Intent.
     */
    public static Intent createIntent(Context context, String eulaVersion, boolean acceptVisible)
    {
        Intent i = new Intent(context, EulaActivity.class);
        i.putExtra(EXTRA_EULA_VERSION, eulaVersion);
        i.putExtra(EXTRA_EULA_ACCEPT_VISIBLE, acceptVisible);
        return i;
    }

    //region Callbacks
    private void onAcceptClicked(View view)
    {
        acceptEula();
    }
    //endregion

    /**
     * Accept the EULA.
     */
    public void acceptEula()
    {
        // Without a version, for example when started without the extra, nothing is stored, but
        // the user still moves on to the home screen.
        if (eulaVersion != null)
            ((BluetoothLowEnergyApplication)getApp()).getPreferences().setAcceptedEulaVersion(eulaVersion);
        Intent i = new Intent(this, HomeActivity.class);
        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(i);
    }

    //region Life Cycle

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

        // query members
        webView = this.findViewById(R.id.eula_web_view);
        scrollView = this.findViewById(R.id.eula_scroll_view);
        acceptButton = this.findViewById(R.id.accept_button);

        // attach event handlers
        final EulaActivity acceptWnd = this;
        acceptButton.setOnClickListener(view -> acceptWnd.onAcceptClicked(view));


        eulaVersion = getIntent().getStringExtra(EXTRA_EULA_VERSION);

        ActionBar acBar = getSupportActionBar();

        if (acBar != null)
            acBar.setTitle(R.string.eula_title);

        // A missing extra counts as true, so the button is shown. When the button is hidden, up
        // navigation is enabled instead, and onOptionsItemSelected handles it.
        if (!getIntent().getBooleanExtra(EXTRA_EULA_ACCEPT_VISIBLE, true))
        {
            acceptButton.setVisibility(View.GONE);
            if (acBar != null)
                acBar.setDisplayHomeAsUpEnabled(true);
        }

        // load content of webpage
        try
        {
            InputStream is = this.getResources().openRawResource(R.raw.eula);
            byte[] utf8Html = new byte[is.available()];
            is.read(utf8Html);
            is.close();

            // spaces are sent as %20 instead of the "+" produced by URLEncoder

            String encData = URLEncoder.encode(
                    new String(utf8Html, "UTF-8"),"utf-8");
            encData = encData.replaceAll("\\+", "%20");
            // The whole page is percent-encoded so that characters such as '#' or '%' in the HTML
            // are not read as URL syntax by loadData.
            webView.loadData(encData, "text/html", "utf-8");

            // open rel links in web view
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Any link whose URL contains "open_source", in any letter case, opens the
                    // license screen. All other links get the default WebViewClient handling.
                    if (url.toLowerCase().contains("open_source"))
                    {
                        Intent intent = OpenSourceLicenseActivity.createIntent(EulaActivity.this);
                        startActivity(intent);
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, url);
                }

            });
        }
        catch (IOException e)
        {
            // If reading fails, the page stays empty and the link handler above is never
            // installed, because both happen inside the try block. The activity remains usable.
            Log.e("EULA", "Error reading EULA file", e);
        }

        scrollView.setBottomReachedListener(new ListenableScrollView.OnBottomReachedListener()
        {
            @Override
            public void onBottomReached()
            {
                acceptButton.setEnabled(true);
            }
        });
    }
    //endregion

    //region Events
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // This is reached only when up navigation was enabled, that is, when the accept button
            // is hidden.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //endregion

}
