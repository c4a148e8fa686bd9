/*
 * Robolectric tests for the app's smaller parts: the application class, the about screen,
 * texture-limit recording, banner sizing, the image loader module, interstitial callback timing
 * and the pause receiver. Several of these parts keep static state, so tests that change it put it
 * back at the end.
 */
package com.fennorex.dabkalibanaisewithout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest
{
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAppStartsWithItsApplicationClass()
    {
        // The running application is the app's own class, and its static appContext holds that
        // same instance.
        assertTrue(app instanceof AndromoApplication);
        assertSame(app, AndromoApplication.appContext);
    }

    @Test
    public void theAboutScreenShowsItsLinesAndHidesTheOthers()
    {
        Activity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
        assertEquals("Build 5.0.4/396", text(about, R.id.build_version));
        assertEquals("Copyright 2017", text(about, R.id.copyright));
        // The separator stays visible while the four optional blocks listed below are hidden.
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());
        for (int id : new int[]{R.id.analytics_notice, R.id.about_andromo, R.id.andromo_logo, R.id.custom_text})
        {
            assertEquals(View.GONE, about.findViewById(id).getVisibility());
        }
    }

    private static String text(Activity activity, int id)
    {
        return ((android.widget.TextView)activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theLayoutRecordsTheTextureLimitsOnItsFirstAcceleratedDrawOnly()
    {
        // A plain bitmap canvas is not hardware accelerated, so nothing is recorded and the limits
        // stay at 2048, yet the layout still stops drawing.
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(app, null);
        software.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(2048, TextureLimits.maxWidth);
        assertTrue(software.willNotDraw());

        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
        assertFalse(layout.willNotDraw());
        // This canvas claims acceleration and limits of 4096 by 8192, which the first draw copies
        // into TextureLimits before turning drawing off.
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        {
            @Override
            public boolean isHardwareAccelerated()
            {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth()
            {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight()
            {
                return 8192;
            }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(8192, TextureLimits.maxHeight);
        assertTrue(layout.willNotDraw());
        // The limits are static, so they are reset for the tests that follow.
        TextureLimits.maxWidth = TextureLimits.maxHeight = 2048;
    }

    private AspectRatioImageView banner(String fix, String ratio)
    {
        // fixDimension takes a flag string such as "width|height"; the parent attributes are added
        // only when a ratio is given.
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.fixDimension, fix);
        if (ratio != null) attributes.addAttribute(R.attr.parentId, "@id/about_root").addAttribute(R.attr.parentWidthRatio, ratio);
        AttributeSet set = attributes.build();
        AspectRatioImageView view = new AspectRatioImageView(app, set);
        BitmapDrawable picture = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888));
        // Matching the target density to the bitmap's keeps the intrinsic size at 600 by 200, a
        // 3:1 picture.
        picture.setTargetDensity(picture.getBitmap().getDensity());
        view.setImageDrawable(picture);
        return view;
    }

    private static void measure(View view, int width, int height)
    {
        // AT_MOST gives an upper bound, letting the view choose a smaller size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void theBannerSizesItselfFromItsPictureAndItsAncestor()
    {
        AspectRatioImageView both = banner("width|height", null);
        // Width is 300 at most, so height is 300 × 200 / 600 = 100.
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        AspectRatioImageView width = banner("width", null);
        // Only width is fixed; the tall 1000 limit does not change the 100 height.
        measure(width, 300, 1000);
        assertEquals(100, width.getMeasuredHeight());

        FrameLayout root = new FrameLayout(app);
        root.setId(R.id.about_root);
        AspectRatioImageView half = banner("width|height", "0.5");
        half.setPadding(10, 0, 10, 0);
        root.addView(half, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The ancestor found by about_root declares a 400 px width; 400 × 0.5 = 200 wide, less 20
        // padding leaves 180 for the picture, so height is 180 × 200 / 600 = 60.
        root.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        measure(half, 1000, 1000);
        assertEquals(180 + 20, half.getMeasuredWidth());
        assertEquals(60, half.getMeasuredHeight());
    }

    @Test
    public void theImageLoaderModuleIsRegisteredAndPrefersFullColour()
    {
        List<DecodeFormat> formats = new ArrayList<>();
        // An anonymous subclass records every decode format set, so the test sees each call made
        // through applyOptions.
        GlideBuilder builder = new GlideBuilder(app)
        {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format)
            {
                formats.add(format);
                return super.setDecodeFormat(format);
            }
        };
        List<GlideModule> modules = new ManifestParser(app).parse();
        // Exactly one module is declared in the manifest, and its options set full-colour decoding
        // once.
        assertEquals(1, modules.size());
        modules.get(0).applyOptions(app, builder);
        assertEquals(List.of(DecodeFormat.PREFER_ARGB_8888), formats);
    }

    /**
     * Test interstitial whose ad is always loaded; show logs "show" and reports success or failure
     * from the shows flag.
     */
    private static class Interstitial extends InterstitialHelperBase
    {
        final int timing;
        final boolean shows;
        final List<String> events;

        Interstitial(int timing, boolean shows, List<String> events)
        {
            this.timing = timing;
            this.shows = shows;
            this.events = events;
        }

        @Override
        protected int getCallbackTiming()
        {
            return timing;
        }

        @Override
        protected boolean load(Activity activity)
        {
            return true;
        }

        @Override
        protected boolean isLoaded()
        {
            return true;
        }

        @Override
        protected boolean show(Activity activity)
        {
            events.add("show");
            return shows;
        }
    }

    @Test
    public void eachCallbackTimingRunsTheCallbackOnceAtItsMoment()
    {
        // For each timing, "done" marks where the callback ran: "opened" and "closed" are logged
        // just before the matching hook, so "done" after one of them means that hook ran the
        // callback.
        int[] timings = {CallbackTiming.BEFORE_SHOW, CallbackTiming.AFTER_SHOW, CallbackTiming.ON_OPEN, CallbackTiming.ON_CLOSE};
        String[] expected = {"[done, show, opened, closed]", "[show, done, opened, closed]", "[show, opened, done, closed]", "[show, opened, closed, done]"};
        for (int i = 0; i < timings.length; i++)
        {
            List<String> events = new ArrayList<>();
            Interstitial ad = new Interstitial(timings[i], true, events);
            // The activity may be null here because this class's show ignores it.
            assertTrue(ad.showInterstitial(null, () -> events.add("done")));
            events.add("opened");
            ad.onAdOpened();
            events.add("closed");
            ad.onAdClosed();
            assertEquals(expected[i], events.toString());
        }

        List<String> events = new ArrayList<>();
        // When show fails the callback runs at once even with ON_CLOSE timing, and
        // showInterstitial returns false.
        assertFalse(new Interstitial(CallbackTiming.ON_CLOSE, false, events).showInterstitial(null, () -> events.add("done")));
        assertEquals(List.of("show", "done"), events);
    }

    @Test
    public void thePausedItemIsKeptOnceWhenAPauseIsAwaited()
    {
        InterstitialHelperBase.registerStateReceiver(app);
        AudioItem first = new AudioItem("First", "", "first.wav", StreamType.FILE);
        // With a pause awaited, only the first Paused broadcast is taken: it clears the flag, so
        // the second one is ignored.
        InterstitialHelperBase.awaitingPause = true;
        app.sendBroadcast(paused(first));
        app.sendBroadcast(paused(new AudioItem("Second", "", "second.wav", StreamType.FILE)));
        // The main looper is idled so the queued broadcasts reach the receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first.wav", InterstitialHelperBase.pendingItem.source);
        assertFalse(InterstitialHelperBase.awaitingPause);
        // The receiver and pendingItem are static, so both are cleared for later tests.
        InterstitialHelperBase.unregisterStateReceiver(app);
        InterstitialHelperBase.pendingItem = null;
    }

    /**
     * A state-change broadcast in the form the receiver reads: the state string plus the item as
     * an extra.
     */
    private static Intent paused(AudioItem item)
    {
        return new Intent("com.fennorex.dabkalibanaisewithout.broadcast.STATE_CHANGED")
            .putExtra("com.fennorex.dabkalibanaisewithout.extra.STATE", "Paused")
            .putExtra("com.fennorex.dabkalibanaisewithout.extra.CURRENT_ITEM", item);
    }
}
