/*
 * Robolectric tests of the splash screen's timed hand-off and of the tutorial's paging. The splash
 * helper advances the main looper to just before and then exactly to three seconds, which checks
 * the timing and returns the screen the splash opened. The tutorial tests press the left, right,
 * skip and back controls and read the activity's public dotsText, leftButton, skipButton and
 * rightButton fields. Because the first launch is remembered, one test calls the splash helper
 * several times to see both the first-run case and later runs.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class SplashTutorialTest {

    /** Launches the splash, lets its 3 s pass and returns the screen it opened. */
    private static Intent splash() {
        // setup runs create, start and resume, and the timer starts from there.
        Activity splash = Robolectric.buildActivity(ChatHeadIntroActivity.class).setup().get();
        // At 2900 ms nothing has started yet, which shows the delay is not shorter than three
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The last 100 ms reach 3000 ms, by which time the splash must have opened its next screen
        // and be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        // Returns the started intent, so callers can check its target or launch it.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensTutorialOnFirstRunThenStartScreen() {
        // The first call is a first run and opens the tutorial; the second and third see that it
        // was recorded and open the start screen.
        assertEquals(ChatHeadHowToUseActivity.class.getName(), splash().getComponent().getClassName());
        assertEquals(ChatHeadStartActivity.class.getName(), splash().getComponent().getClassName());
        assertEquals(ChatHeadStartActivity.class.getName(), splash().getComponent().getClassName());
    }

    private static void assertPage(ChatHeadHowToUseActivity tutorial, int page) {
        // The page counter reads like 3/8.
        assertEquals(page + "/8", tutorial.dotsText.getText().toString());
        // The back arrow is INVISIBLE, so it keeps its space, only on page 1.
        assertEquals(page == 1 ? View.INVISIBLE : View.VISIBLE, tutorial.leftButton.getVisibility());
        // Skip is GONE, taken out of the layout, only on page 8.
        assertEquals(page == 8 ? View.GONE : View.VISIBLE, tutorial.skipButton.getVisibility());
        // The right button's image is checked by the resource id it was loaded from: finish on
        // page 8, next on every other page.
        assertEquals(page == 8 ? R.drawable.finish_btn : R.drawable.next_btn,
                shadowOf(tutorial.rightButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tutorialPagesThroughGifsAndFinishesToStartScreen() {
        // The tutorial is built from the intent the splash started on first run, so it opens as it
        // would after launch.
        ChatHeadHowToUseActivity tutorial = Robolectric.buildActivity(ChatHeadHowToUseActivity.class, splash()).setup().get();
        ViewGroup pager = tutorial.findViewById(R.id.viewPage);
        assertTrue(((ImageView) pager.getChildAt(0)).getDrawable() instanceof GifDrawable);
        assertPage(tutorial, 1);
        tutorial.rightButton.performClick();
        assertPage(tutorial, 2);
        tutorial.leftButton.performClick();
        assertPage(tutorial, 1);
        // Seven more taps reach page 8, checking each page on the way.
        for (int page = 2; page <= 8; page++) {
            tutorial.rightButton.performClick();
            assertPage(tutorial, page);
        }
        // A tap on the last page finishes the tutorial and opens the start screen.
        tutorial.rightButton.performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(ChatHeadStartActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipAndBackOpenStartScreenUnlessOpenedFromDrawer() {
        ChatHeadHowToUseActivity tutorial = Robolectric.buildActivity(ChatHeadHowToUseActivity.class).setup().get();
        tutorial.skipButton.performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(ChatHeadStartActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());

        // From the start screen's drawer, skip, finish and back only close the tutorial.
        ChatHeadStartActivity start = Robolectric.buildActivity(ChatHeadStartActivity.class).setup().get();
        // Three ways out: way 0 taps skip, way 1 taps right eight times (seven to reach page 8 and
        // one to finish), and way 2 presses back.
        for (int way = 0; way < 3; way++) {
            start.findViewById(R.id.information_ly).performClick();
            // The tutorial is built from the very intent the drawer item started.
            tutorial = Robolectric.buildActivity(ChatHeadHowToUseActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
            if (way == 0) {
                tutorial.skipButton.performClick();
            } else if (way == 1) {
                for (int click = 0; click < 8; click++) {
                    tutorial.rightButton.performClick();
                }
            } else {
                tutorial.onBackPressed();
            }
            assertTrue(tutorial.isFinishing());
            // No way out starts another screen, and each must leave the static howToUseOpened flag
            // false.
            assertNull(shadowOf(tutorial).getNextStartedActivity());
            assertFalse(ChatHeadStartActivity.howToUseOpened);
        }
    }
}
