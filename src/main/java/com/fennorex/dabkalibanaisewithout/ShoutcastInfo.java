/*
 * Turns the plain-text status page of a stream server into listener counts, bitrate and song
 * title. parse is the only code that fills an instance from a page, and empty() hands out one
 * shared instance for when nothing is known yet.
 */
package com.fennorex.dabkalibanaisewithout;

/**
 * A stream server's status line, as its 7.html page gives it: current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate and the song playing.
 */
public class ShoutcastInfo
{
    /**
     * All counts 0 and song "", and the same object is returned on every call to empty().
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String currentSong = "";

    /** The shared "nothing known". */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    public String getCurrentSong()
    {
        return currentSong;
    }

    /**
     * Parses a 7.html page such as "<html><body>3,1,10,100,5,128,Artist - Song</body></html>".
     * The song may hold commas. Returns null when the page does not have the six numbers.
     */
    static ShoutcastInfo parse(String page)
    {
        // Tags are stripped first, then the limit of 7 keeps commas in the song:
        // "3,1,10,100,5,128,A, B" splits into six numbers and "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try
        {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        // With exactly six fields the song stays "".
        if (fields.length == 7) info.currentSong = fields[6].trim();
        return info;
    }
}
