package com.altero.pugpigaudio.domain;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * Holds what the host app hands in to the audio player.
 */
public class PugpigAudioPlayer {
    /**
     * The host app's part of the audio user interface.
     */
    public interface UIEventListener {
        /** The floater view to add to the activity. */
        View getAudioFloater(Activity activity);
        /** Dresses the icon of the dismiss sheet. */
        void onDismissAudioFloater(ImageView dismissIcon);
        /** Called when the floater is tapped. */
        void onOpenAudioPlayer(Context context);
    }

    private static UIEventListener uiEventListener;

    public static UIEventListener getUIEventListener() {
        return uiEventListener;
    }

    public static void setUIEventListener(UIEventListener listener) {
        uiEventListener = listener;
    }
}
