/*
 * Plays the host app's role from end to end: it installs a UI listener, caches two tracks so that
 * a floater is wanted, starts one activity, prints where the floater settled, then writes a log
 * line and reads the exported log back through a content resolver.
 */
package com.altero.pugpig.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.altero.pugpig.util.Log;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.io.AudioPlayerCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The README's start example, run with `mvn -q test -Dtest=StartExample`: it does the host app's
 * part under Robolectric, with the app started from its manifest. The default test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Set by the listener when the activity asks for a floater; it stays null if none was asked
     * for.
     */
    private View floater;

    @Test
    public void run() throws Exception {
        PugpigAudioPlayer.setUIEventListener(new PugpigAudioPlayer.UIEventListener() {
            @Override
            public View getAudioFloater(Activity activity) {
                // A placeholder floater: one solid 64 px circle.
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(0xFF1565C0);
                circle.setSize(64, 64);
                floater = new ImageView(activity);
                ((ImageView) floater).setImageDrawable(circle);
                return floater;
            }

            @Override
            public void onDismissAudioFloater(ImageView dismissIcon) {
                dismissIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            }

            @Override
            public void onOpenAudioPlayer(Context context) {
                System.out.println("The audio player is asked to open from " + context);
            }
        });
        // Without cached tracks no floater would be asked for, and the field would stay null for
        // the lookup below.
        AudioPlayerCache.setTracks(Arrays.asList("https://example.com/audio/episode-1.mp3",
                                                 "https://example.com/audio/episode-2.mp3"));

        Robolectric.buildActivity(AppCompatActivity.class).setup();
        // Lets posted work on the main thread run, so the floater is added and laid out before its
        // position and size are read.
        shadowOf(getMainLooper()).idle();
        // The floater's parent, the top view of the activity's window, gives the area the floater
        // moves in and a context for the content resolver.
        View window = (View) floater.getParent();
        System.out.printf("Floater rests at (%.0f, %.0f), size %dx%d, in a %dx%d window%n", floater.getX(),
                floater.getY(), floater.getWidth(), floater.getHeight(), window.getWidth(), window.getHeight());

        Log.log("Example cached %d tracks", 2);
        Thread.sleep(500); // the log is written on its own thread
        // The export's first Uri is a content Uri that the resolver below can open, and its bytes
        // are read as UTF-8 log text.
        Uri uri = Log.FileURIs().get(0);
        System.out.println("Exported log: " + uri);
        try (InputStream in = window.getContext().getContentResolver().openInputStream(uri)) {
            System.out.print(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
