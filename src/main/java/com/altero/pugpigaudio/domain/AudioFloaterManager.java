package com.altero.pugpigaudio.domain;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.control.FloatingTouchHandler;
import com.altero.pugpigaudio.util.ResourceUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Adds a draggable audio floater to the root view of each started activity while audio is cached.
 * Every per-activity map is keyed by activity.hashCode() and cleared in onActivityDestroyed. The
 * floater rests in one of four corners.
 */
public class AudioFloaterManager implements Application.ActivityLifecycleCallbacks {
    enum Location {
        TopLeft,
        TopRight,
        BottomLeft,
        BottomRight
    }
    /**
     * Supplies the floater's margins from the window's stable insets. The anchors add extra top
     * and bottom padding, plus the action bar height at the top. The activity is held weakly so
     * this object does not keep it alive.
     */
    static class AudioFloatPadding implements FloatingTouchHandler.Padding {
        final WeakReference<Activity> activityReference;
        private int bottom = 0;
        private int top = 0;

        public AudioFloatPadding(WeakReference<Activity> weakReference) {
            activityReference = weakReference;
        }
        /**
         * Returns 0 when the activity is gone or it has no action bar.
         */
        private int getActionBarHeight() {
            final Activity activity = activityReference.get();
            int result = 0;
            if(activity != null) {
                if(activity instanceof AppCompatActivity){
                    AppCompatActivity compatActivity = (AppCompatActivity) activity;
                    androidx.appcompat.app.ActionBar supportActionBar = compatActivity.getSupportActionBar();
                    if(supportActionBar != null){
                        return supportActionBar.getHeight();
                    }
                }
                if(activity.getActionBar() != null) {
                    result = activity.getActionBar().getHeight();
                }
            }
            return result;
        }
        private int getSafeBottom() {
            final Window window = activityReference.get().getWindow();
            return window != null? window.getDecorView().getRootWindowInsets().getStableInsetBottom():0;
        }
        private int getSafeLeft() {
            final Window window = activityReference.get().getWindow();
            return window != null? window.getDecorView().getRootWindowInsets().getStableInsetLeft():0;
        }
        private int getSafeRight() {
            final Window window = activityReference.get().getWindow();
            return window != null? window.getDecorView().getRootWindowInsets().getStableInsetRight():0;
        }
        private int getSafeTop() {
            final Window window = activityReference.get().getWindow();
            return window != null? window.getDecorView().getRootWindowInsets().getStableInsetTop():0;
        }

        @Override
        public int getBottom() {
            return getSafeBottom();
        }
        public int getBottomAnchor() {
            // Distance kept from the bottom edge. For example, padding 100 + inset 48 = 148 px.
            return bottom + getSafeBottom();
        }
        @Override
        public int getEnd() {
            return getSafeRight();
        }
        @Override
        public int getStart() {
            return getSafeLeft();
        }
        @Override
        public int getTop() {
            return getSafeTop();
        }
        public int getTopAnchor() {
            // Distance kept from the top edge. For example, padding 0 + inset 63 + action bar 147
            // = 210 px.
            return top + getSafeTop() + getActionBarHeight();
        }
        /**
         * A null argument keeps the previous value, so callers can change one side only.
         */
        public void setBottom(Integer padding) {
            if (padding != null){
                bottom = padding;
            }
        }
        public void setTop(Integer padding) {
            if (padding != null){
                top = padding;
            }
        }
    }

    private HashSet<Class<? extends Activity>> blacklistedActivities = new HashSet<>();
    private HashMap<Integer, View> floaters = new HashMap<>();
    private HashMap<Integer, FloatingTouchHandler> touchHandlers = new HashMap<>();
    private HashMap<Integer, BottomSheetDialog> dismissViews = new HashMap<>();
    /**
     * Activities whose floater has had its first global layout. Positioning is skipped until then,
     * because view and parent sizes are not yet known.
     */
    private HashSet<Integer> created = new HashSet<>();
    /**
     * Allows some activities to specifically change the visibility without having to remember
     * the location. Useful for switching between full screen and non-full screen modes.
     */
    private HashSet<Integer> invisibleFloaters = new HashSet<>();
    /**
     * One location is shared by all activities, so the corner of the last drop applies everywhere.
     */
    private Location location = Location.BottomRight;
    private boolean allowedToShow(Activity activity) {
        // The floater is shown only when audio is cached and this activity has not hidden it
        // through setFloaterVisibilityForActivity.
        return AudioPlayerCache.hasAudio() && !invisibleFloaters.contains(activity.hashCode());
    }
    private void applyVisibility(boolean visible, Activity activity, View floater) {
        int visibility;
        if (visible) {
            // Set to visible and move into a resting position within the current bounds
            visibility = View.VISIBLE;
            // The floater is repositioned before it becomes visible, so it never appears at a
            // stale spot.
            moveToRestingPosition(activity, false);
        } else {
            visibility = View.INVISIBLE;
        }
        floater.setVisibility(visibility);
    }

    /**
     * Creates a floating touch handler for the given activity. While the floater is dragged a
     * dismiss view is shown; dropping the floater over the dismiss icon removes the tracks,
     * otherwise the floater moves to the resting position of the nearest corner. Overlap is
     * tracked around the center of the floater.
     **/
    @SuppressLint("ClickableViewAccessibility")
    private FloatingTouchHandler getTouchHandler(Activity activity) {
        // Each activity gets one touch handler and one dismiss sheet. Both are created on first
        // use and reused after that.
        if (!touchHandlers.containsKey(activity.hashCode())) {
            View dismissContainerView = activity.getLayoutInflater().inflate(ResourceUtil.getLayoutId("view_audio_dismiss_floater"), null);
            dismissContainerView.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { 0x66000000, 0 }));
            PugpigAudioPlayer.getUIEventListener().onDismissAudioFloater(dismissContainerView.findViewById(ResourceUtil.getId("dismiss_icon")));
            CardView dismissIconContainer = dismissContainerView.findViewById(ResourceUtil.getId("dismiss_icon_container"));
            //Display container but still keeping initial space transparent.
            BottomSheetDialog dismissView = new BottomSheetDialog(activity, ResourceUtil.getStyleId("TransparentBottomSheetTheme"));
            dismissView.setContentView(dismissContainerView);
            // The sheet is not cancelable, so back or an outside touch cannot close it in the
            // middle of a drag.
            dismissView.setCancelable(false);
            dismissViews.put(activity.hashCode(), dismissView);

            FloatingTouchHandler audioFloatTouchHandler = new FloatingTouchHandler(new AudioFloatPadding(new WeakReference<>(activity)));
            audioFloatTouchHandler.setMoveListener(new FloatingTouchHandler.MoveListener() {
                //Prevent redundant calls of animator when the user drags it outside/inside the over lap area.
                private boolean overlapping = false;
                @Override
                public void onMoveStart() {
                    //display the dismiss action view while the player view is being dragged.
                    dismissView.show();
                }
                @Override
                public void onMoving(View movingView) {
                    //Detect overlap between ViewContainer for dismiss an player view.
                    boolean currentState = isViewOverlapping(dismissIconContainer, movingView);
                    // Views are updated only when the overlap state flips, not on every move
                    // event.
                    if(currentState != overlapping) {
                        if (currentState) {
                            //Make the floating view invisible as there is no need to display it twice
                            movingView.setVisibility(View.INVISIBLE);
                            // A duration of 0 applies the scale at once.
                            dismissIconContainer.animate().scaleX(1.1f).scaleY(1.1f).setDuration(0).start();
                        } else {
                            movingView.setVisibility(View.VISIBLE);
                            dismissIconContainer.animate().scaleX(1f).scaleY(1f).setDuration(0).start();
                        }
                        overlapping = currentState;
                    }
                }
                @Override
                public void onMoveEnd(View movedView) {
                    dismissView.hide();
                    if(overlapping){
                        // Remove tracks and reset the resting location
                        AudioPlayerService.removeTracks(activity);
                        // After the tracks are removed, the next floater shown starts in the
                        // bottom-right corner.
                        location = Location.BottomRight;

                    } else {
                        // Set the floater to the nearest resting position
                        View parentView = (View) movedView.getParent();
                        // The floater's centre is compared with the parent's midlines; a centre
                        // exactly on a midline counts as left or top. Example: parent 1080x1920,
                        // view x=300 w=200 gives centre 400 < 540, so left; y=1500 h=200 gives
                        // centre 1600 > 960, so bottom. Result: BottomLeft.
                        int centerX = (int) movedView.getX() + (movedView.getWidth() / 2);
                        boolean rightHalf = centerX > (parentView.getWidth() / 2);

                        int centerY = (int) movedView.getY() + (movedView.getHeight() / 2);
                        boolean bottomHalf = centerY > (parentView.getHeight() / 2);

                        if (!rightHalf && !bottomHalf) {
                            location = Location.TopLeft;
                        } else if (rightHalf && !bottomHalf) {
                            location = Location.TopRight;
                        } else if (!rightHalf) {
                            location = Location.BottomLeft;
                        } else {
                            location = Location.BottomRight;
                        }
                        moveToRestingPosition(activity, true);

                    }
                }
            });

            touchHandlers.put(activity.hashCode(), audioFloatTouchHandler);
            return audioFloatTouchHandler;
        } else {
            return touchHandlers.get(activity.hashCode());
        }
    }
    private boolean isViewOverlapping(View firstView, View secondView) {
        int[] firstPosition = new int[2];
        int[] secondPosition = new int[2];

        firstView.getLocationOnScreen(firstPosition);
        secondView.getLocationOnScreen(secondPosition);

        Rect rect1 = new Rect(firstPosition[0], firstPosition[1], firstPosition[0] + firstView.getMeasuredWidth(), firstPosition[1] + firstView.getMeasuredHeight());
        // The second rect has zero width: it is a vertical line at the floater's horizontal
        // centre, from half its top padding down to half its height. Rect.intersect returns true
        // only when that line lies strictly inside the dismiss container.
        Rect rect2 = new Rect(secondPosition[0] + (secondView.getMeasuredWidth() / 2), secondPosition[1] + (secondView.getPaddingTop() / 2), secondPosition[0] + (secondView.getMeasuredWidth() / 2), secondPosition[1] + (secondView.getMeasuredHeight() / 2));
        return rect1.intersect(rect2);
    }
    /**
     * Moves the floater to the corner given by location, inset by the padding. Example,
     * BottomRight: parent 1080x1920, floater 200x200, end inset 0, bottom anchor 148 gives x =
     * 880, y = 1572. With smooth set, the move is animated over 250 ms.
     */
    private void moveToRestingPosition(Activity activity, boolean smooth) {
        // Do nothing if a correct layout has not yet occurred
        if (!created.contains(activity.hashCode())) return;

        View floater = floaters.get(activity.hashCode());
        if (floater == null) return;

        int x = (int)floater.getX();
        int y = (int)floater.getY();
        int width = floater.getWidth();
        int height = floater.getMeasuredHeight();

        View parentView = (View) floater.getParent();
        int parentWidth = parentView.getWidth();
        int parentHeight = parentView.getHeight();
        FloatingTouchHandler handler = getTouchHandler(activity);
        AudioFloatPadding pad = (AudioFloatPadding)handler.getPadding();

        switch (location) {
            case TopLeft:
                x = pad.getStart();
                y = pad.getTopAnchor();
                break;
            case TopRight:
                x = parentWidth - width - pad.getEnd();
                y = pad.getTopAnchor();
                break;
            case BottomLeft:
                x = pad.getStart();
                y = parentHeight - height - pad.getBottomAnchor();
                break;
            case BottomRight:
                x = parentWidth - width - pad.getEnd();
                y = parentHeight - height - pad.getBottomAnchor();
                break;
        }

        if (!smooth) {
            floater.setX(x);
            floater.setY(y);
        } else {
            floater.animate().x(x).y(y).setDuration(250).start();
        }
    }
    
    /**
     * Blacklisted activity classes never get a floater. With alwaysCreate set, the floater is
     * created even without cached audio and is shown regardless of allowedToShow.
     */
    protected void createFloaterForActivity(final Activity activity, boolean alwaysCreate){
        // Do nothing if the activity is backlisted
        if (blacklistedActivities.contains(activity.getClass())) { return; }

        // If the floater already exists, just ensure the visibility is up to date
        View floater = floaters.get(activity.hashCode());
        if (floater == null) {
        	// Create the floater for the first time if we have audio or if we are forcing it to show
            if (!alwaysCreate && !AudioPlayerCache.hasAudio()) { return; }

            // Create the floater
            floater = PugpigAudioPlayer.getUIEventListener().getAudioFloater(activity);
            floater.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            floater.setOnTouchListener(getTouchHandler(activity));
            floater.setOnClickListener((view) -> PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(view.getContext()));

            // Listen for layout (size) changes for screen rotation handling
            floater.setVisibility(View.INVISIBLE);
            floater.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                // A value of -1 means no layout has happened yet. The first layout only records
                // the parent size; later size changes, such as rotation, snap the floater back to
                // its corner without animation.
                int parentWidth = -1;
                int parentHeight = -1;

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // When the parent size changes move the floater back to a resting position
                	View parentView = (View)v.getParent();
                    int width = parentView.getWidth();
                    int height = parentView.getHeight();
                    if ((parentWidth != -1 && parentWidth != width) || (parentHeight != -1 && parentHeight != height)) {
                        moveToRestingPosition(activity, false);
                    }
                    parentWidth = width;
                    parentHeight = height;
                }
            });
            // Add the floater view to the root view of the activity
            ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView().getRootView();
            // Adding the floater to the decor root view makes it overlay the activity's content.
            viewGroup.addView(floater);
            floaters.put(activity.hashCode(), floater);
        }
        updateFloaterStateForActivity(activity, alwaysCreate);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Drops every per-activity entry. The dismiss sheet is dismissed so its window is not left
        // open.
        floaters.remove(activity.hashCode());
        touchHandlers.remove(activity.hashCode());
        invisibleFloaters.remove(activity.hashCode());
        created.remove(activity.hashCode());
        AppCompatDialog visibleDialog = dismissViews.remove(activity.hashCode());
        if(visibleDialog != null){
            visibleDialog.dismiss();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // If the floater has already been created, there is not much to do here
        if (floaters.containsKey(activity.hashCode())) {
            // The layout listener will handle a resting position when it changes
            // If there is no layout change, we need to ensure it is in the correct state
            if(created.contains(activity.hashCode())){
                updateFloaterStateForActivity(activity, false);
            }
            return;

        } else if (!AudioPlayerCache.hasAudio()) {
        	// If there is no audio to show, return before creating
            return;
        }
        
        createFloaterForActivity(activity, false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    	// Creation happens on start as well as resume. On resume the floater already exists, so
    	// only its state is refreshed.
    	createFloaterForActivity(activity, false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * The set is checked only when a floater is created; floaters that already exist are not
     * affected.
     */
    public void setBlacklistedActivities(HashSet<Class<? extends Activity>> blacklistedActivities) {
        this.blacklistedActivities = blacklistedActivities;
    }

    /**
     * Forces a particular floater to show or hide, without changing the global player visibility.
     * This is useful to hide the floater within an activity which expands the audio player view.
     * @param activity The activity to target
     * @param visible Set to true to show, false to hide.
     */
    public void setFloaterVisibilityForActivity(final Activity activity, final boolean visible) {
        if (visible) {
            invisibleFloaters.remove(activity.hashCode());
        } else {
            invisibleFloaters.add(activity.hashCode());
        }

        // Update the floaters
        View floater = floaters.get(activity.hashCode());
        if (floater == null) return;

        if (allowedToShow(activity)){
            // The floater is repositioned only when it goes from hidden to shown, so a floater
            // that is already visible keeps its place.
            if (floater.getVisibility() != View.VISIBLE) {
                moveToRestingPosition(activity, false);
                floater.setVisibility(View.VISIBLE);
            }
        }
        else {
            floater.setVisibility(View.INVISIBLE);
        }
    }

    /** Updates the top and bottom padding of the floater for the given activity
     * and animates it to its resting position.
     * **/
    public void updateFloaterPaddingActivity(Activity activity, Integer top, Integer bottom){
        // A null activity is ignored. The new padding is stored even before the first layout, but
        // the move itself waits until the floater has been laid out.
        if(activity != null){
            FloatingTouchHandler handler = getTouchHandler(activity);
            AudioFloatPadding padding = (AudioFloatPadding) handler.getPadding();
            padding.setTop(top);
            padding.setBottom(bottom);
            moveToRestingPosition(activity, true);
        }
    }
    /**
     * With displayAnyway set, the floater is shown regardless of cached audio and the per-activity
     * hidden flag. Before the first global layout, applying the state is deferred to that layout,
     * which also marks the activity as created.
     */
    public void updateFloaterStateForActivity(final Activity activity, final boolean displayAnyway){
        //Appling visibility for desired activity.
        final View floater = floaters.get(activity.hashCode());
        if(floater != null){
            //Condition for desired state.
            final boolean state = displayAnyway || allowedToShow(activity);
            Runnable newStateRunnable = () -> applyVisibility(state, activity, floater);
            //Awaiting for global layout
            if(!created.contains(activity.hashCode())){
                floater.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Each waiting listener removes itself and applies its state in the order
                        // the calls came, so the newest state is the one that stays.
                        floater.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        created.add(activity.hashCode());
                        newStateRunnable.run();
                    }
                });
            } else {
                newStateRunnable.run();
            }
        }
    }
}
