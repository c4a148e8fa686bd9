/*
 * Abstract base pairing DashboardActivity with list item click handling; declares no members.
 */
package com.fennorex.dabkalibanaisewithout;

import android.widget.AdapterView;

@SuppressWarnings("unused")
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
