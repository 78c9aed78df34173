/*
 * Drives the app's single floater manager through real activity starts under Robolectric, with a
 * listener that builds a 50 px floater and records each request to open the player. Tracks are
 * cached before each test; start() builds a new activity and idles the main looper, and touch()
 * sends one event at a screen point. The manager lives on the app, so a position left by one
 * activity is checked again in the next.
 */
package com.altero.pugpigaudio.domain;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.altero.pugpig.R;
import com.altero.pugpig.app.Application;
import com.altero.pugpigaudio.io.AudioPlayerCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioFloaterManagerTest {
    /**
     * Side of the square drawable, so the floater is 50 by 50 px and its bottom-right resting
     * place is the parent's size minus 50.
     */
    private static final int SIZE = 50;
    private View floater;
    /**
     * Each context the listener was asked to open the player from, in order.
     */
    private final List<Context> openedFrom = new ArrayList<>();

    @Before
    public void setUp() {
        PugpigAudioPlayer.setUIEventListener(new PugpigAudioPlayer.UIEventListener() {
            @Override
            public View getAudioFloater(Activity activity) {
                GradientDrawable shape = new GradientDrawable();
                shape.setSize(SIZE, SIZE);
                ImageView view = new ImageView(activity);
                view.setImageDrawable(shape);
                return floater = view;
            }

            @Override
            public void onDismissAudioFloater(ImageView dismissIcon) {
            }

            @Override
            public void onOpenAudioPlayer(Context context) {
                openedFrom.add(context);
            }
        });
        AudioPlayerCache.setTracks(Arrays.asList("one.mp3", "two.mp3"));
    }

    private AppCompatActivity start() {
        // Cleared so that a test can see whether the new activity asked for a floater at all.
        floater = null;
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static void touch(View view, int action, int[] point) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point[0], point[1], 0));
        // The 300 ms pause runs work that the handling queued on the main looper with a delay of
        // up to that long.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Presses the floater's centre, moves it to the point and lets go there. */
    private void drag(int[] to) {
        touch(floater, MotionEvent.ACTION_DOWN, centreOnScreen(floater));
        touch(floater, MotionEvent.ACTION_MOVE, to);
        touch(floater, MotionEvent.ACTION_UP, to);
    }

    private static int[] centreOnScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[] { at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 };
    }

    private void assertRestsAt(float x, float y) {
        assertEquals(View.VISIBLE, floater.getVisibility());
        assertEquals(x, floater.getX(), 0);
        assertEquals(y, floater.getY(), 0);
    }

    private void assertRestsBottomRight() {
        View parent = (View) floater.getParent();
        // No padding on those sides: in a 320 by 480 parent this is (270, 430).
        assertRestsAt(parent.getWidth() - SIZE, parent.getHeight() - SIZE);
    }

    @Test
    public void floaterShowsBottomRightWhileAudioIsCachedAndNotWhenBlacklisted() {
        AppCompatActivity activity = start();
        // The floater goes on the window's top view, over the whole activity.
        assertSame(activity.getWindow().getDecorView(), floater.getParent());
        assertRestsBottomRight();

        // A bottom padding of 20 raises the resting y by 20; the second argument is left null.
        Application.audioFloaterManager().updateFloaterPaddingActivity(activity, null, 20);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(((View) floater.getParent()).getHeight() - SIZE - 20, floater.getY(), 0);

        AudioPlayerCache.setTracks(new ArrayList<>());
        start();
        assertNull(floater);

        AudioPlayerCache.setTracks(Arrays.asList("one.mp3"));
        // Tracks are cached again, so only the blacklist keeps the floater off.
        Application.audioFloaterManager().setBlacklistedActivities(new HashSet<>(Arrays.asList(AppCompatActivity.class)));
        start();
        assertNull(floater);
    }

    @Test
    public void dragRestsInTheNearestCornerForEveryActivity() {
        AppCompatActivity activity = start();
        touch(floater, MotionEvent.ACTION_DOWN, centreOnScreen(floater));
        touch(floater, MotionEvent.ACTION_MOVE, new int[] { 40, 120 });
        // The dismiss dialog is shown while the drag lasts, and the release hides it.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().getWindow().getDecorView().getVisibility());
        touch(floater, MotionEvent.ACTION_UP, new int[] { 40, 120 });
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().getWindow().getDecorView().getVisibility());
        int actionBarHeight = activity.getSupportActionBar().getHeight();
        // Dropped near the top left, the floater rests in that corner, just under the action bar.
        assertRestsAt(0, actionBarHeight);

        // A new activity reuses the corner that the last drag chose.
        start();
        assertRestsAt(0, actionBarHeight);
    }

    @Test
    public void dropOnTheDismissIconRemovesTheTracks() {
        start();
        // A first drag opens the dismiss dialog, so that its icon can be found and aimed at.
        drag(new int[] { 40, 120 });
        drag(centreOnScreen(ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_icon_container)));
        assertFalse(AudioPlayerCache.hasAudio());
        assertEquals(View.INVISIBLE, floater.getVisibility());

        // After a dismissal, a new track and a new activity bring the floater back to its default
        // corner.
        AudioPlayerCache.setTracks(Arrays.asList("three.mp3"));
        start();
        assertRestsBottomRight();
    }

    @Test
    public void tapOpensThePlayer() {
        AppCompatActivity activity = start();
        int[] centre = centreOnScreen(floater);
        // A press and release at one point never pass the touch slop, so this counts as a tap.
        touch(floater, MotionEvent.ACTION_DOWN, centre);
        touch(floater, MotionEvent.ACTION_UP, centre);
        assertEquals(Arrays.asList(activity), openedFrom);
    }

    @Test
    public void visibilityForActivityHidesAndShowsTheFloater() {
        AppCompatActivity activity = start();
        AudioFloaterManager manager = Application.audioFloaterManager();
        manager.setFloaterVisibilityForActivity(activity, false);
        assertEquals(View.INVISIBLE, floater.getVisibility());
        manager.setFloaterVisibilityForActivity(activity, true);
        assertRestsBottomRight();
    }
}
