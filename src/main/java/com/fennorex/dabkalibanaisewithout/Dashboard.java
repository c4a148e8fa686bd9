/*
 * Builds its list from the dashboard_classes array: each class name is looked up in the manifest
 * for its label and shown through a plain ArrayAdapter, and the tapped row's position indexes the
 * same array to start that screen.
 */
package com.fennorex.dabkalibanaisewithout;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the app's pages by their manifest labels; a tap opens the page.
 */
public class Dashboard extends ActionBarListDashboardActivity
{
    /**
     * Class names in list order; a row's position indexes this array in onItemClick.
     */
    private String[] pages;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pages = getResources().getStringArray(R.array.dashboard_classes);
        List<CharSequence> titles = new ArrayList<>();
        for (String page : pages)
        {
            try
            {
                // loadLabel gives the manifest label, falling back to the application's label when
                // the activity declares none.
                titles.add(getPackageManager().getActivityInfo(new ComponentName(this, page), 0).loadLabel(getPackageManager()));
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // A class missing from the manifest shows its raw name, so the rows stay aligned
                // with pages.
                titles.add(page);
            }
        }
        ListView list = (ListView)findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // setClassName with this context resolves the name within the app's own package.
        startActivity(new Intent().setClassName(this, pages[position]));
    }
}
