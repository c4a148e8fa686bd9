package com.fennorex.dabkalibanaisewithout;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

@SuppressWarnings("unused")
public class AndromoAboutActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The toolbar is made the action bar only when the layout has one; otherwise
        // getSupportActionBar below returns whatever bar the theme provides, or null.
        if(toolbar != null)
        {
            setSupportActionBar(this.toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The title is a format string filled with the app name, both read from resources.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView tv = (TextView)findViewById(R.id.app_version);
        if(tv != null)
        {
            // The version string is formatted first and then parsed as HTML, so markup in the
            // resource or the version name is rendered rather than shown literally.
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersion.getVersionName(this))));
        }

        tv = (TextView)findViewById(R.id.app_developer);
        if(tv != null)
        {
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
            // Made visible explicitly, unlike the other text views, which keep the visibility the
            // layout gives them.
            tv.setVisibility(View.VISIBLE);
        }

        tv = (TextView)findViewById(R.id.build_version);
        if(tv != null)
        {
            tv.setText(getString(R.string.about_dialog_build_version, "5.0.4/396"));
        }

        tv = (TextView)findViewById(R.id.copyright);
        if(tv != null)
        {
            tv.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        View view = findViewById(R.id.analytics_notice);
        if(view != null)
        {
            // The notice, the two branding views and the custom text are hidden, while the
            // separator is shown.
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.about_separator);
        if(view != null)
        {
            view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.about_andromo);
        if(view != null)
        {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.andromo_logo);
        if(view != null)
        {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.andromo_banner);
        if(view != null)
        {
            view.setVisibility(View.GONE);
        }

        tv = (TextView)findViewById(R.id.custom_text);
        if(tv != null)
        {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Up finishes this activity rather than opening a parent, returning to whatever
                // started it; the item still goes on to super.
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
