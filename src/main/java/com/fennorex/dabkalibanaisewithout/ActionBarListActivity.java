/*
 * Abstract activity base pairing AndromoActivity with list item click handling, with no members.
 */
package com.fennorex.dabkalibanaisewithout;

import android.widget.AdapterView;

@SuppressWarnings("unused")
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}
