/*
 * Answers every configuration query of its AndromoActivity base with a fixed value: analytics type
 * "Dashboard", toolbar on, no custom window color, not a detail screen, and an empty parent list
 * with parent unreachable, so no up-navigation target exists.
 */
package com.fennorex.dabkalibanaisewithout;

/**
 * Base of the app's home screen: it has a toolbar and no screen above it.
 */
public abstract class DashboardActivity extends AndromoActivity
{
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
