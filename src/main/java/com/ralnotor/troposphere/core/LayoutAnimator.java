/*
 * Drives screen and modal transitions for a LayoutManager by turning a JSON description into
 * ViewPropertyAnimator runs on the views involved. The description holds an animation name, an
 * optional direction and a time in milliseconds. animateTransition, animateModalView and
 * removeModal all go through getAnimator, and each passes its own end listener that updates
 * LayoutManager state and tidies the views. The static helpers getFadeAnimator and
 * getTranslateAnimator apply a view's start values at once and return its animator already
 * configured. The modalAnimator and modalCancelled fields tie removeModal to
 * cancelModalTransition.
 */
package com.ralnotor.troposphere.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

public class LayoutAnimator {
    protected final LayoutManager layoutManager;
    /**
     * Length in milliseconds used when the JSON has no "time", and by the fixed fade and slide
     * helpers.
     */
    public static final int ANIMATION_DURATION = 330;
    /**
     * One linear interpolator shared by every animator that getTranslateAnimator returns.
     */
    private static LinearInterpolator interpolator = new LinearInterpolator();
    private LayoutAnimatorListener layoutAnimatorListener;
    /**
     * Animator started by removeModal, kept so cancelModalTransition can stop it; null when there
     * was no modal view or no animation was built.
     */
    private ViewPropertyAnimator modalAnimator;
    /**
     * Set just before a modal removal is cancelled so its end callback skips clearModal;
     * animateModalView sets it back to false.
     */
    private boolean modalCancelled;

    /**
     * Notified through finishAnimation when an animation run by animateTransition or
     * animateModalView ends.
     */
    public interface LayoutAnimatorListener {
        public void onAnimationEnd();
    }

    /**
     * The listener may be null, in which case finishAnimation notifies nobody.
     */
    public LayoutAnimator (LayoutManager layoutManager, LayoutAnimatorListener layoutAnimatorListener) {
        this.layoutManager = layoutManager;
        this.layoutAnimatorListener = layoutAnimatorListener;
    }

    /**
     * Builds a classic view Animation with both ends raised to at least 0.2, so a fade from 1 to 0
     * really runs from 1 to 0.2 over 330 ms.
     */
    public static Animation getFadeAnimation(float from, float to) {
        from = Math.max(0.2F, from);
        to = Math.max(0.2F, to);
        AlphaAnimation fadeAnimation = new AlphaAnimation(from, to);
        fadeAnimation.setDuration(ANIMATION_DURATION);
        return fadeAnimation;
    }

    /**
     * Values are fractions of the view's own size, so a fromY of -1 starts one full height above;
     * the argument order is fromX, toX, fromY, toY, unlike getTranslateAnimator.
     */
    public static Animation getTranslateAnimation(float fromX, float toX, float fromY, float toY) {
        Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        translateAnimation.setDuration(ANIMATION_DURATION);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        return translateAnimation;
    }

    /**
     * Picks the motion from the "animation" name and "direction" and returns the animator the
     * listener is attached to. It returns null for "none", an unknown name, an unmatched direction
     * or a missing view, and callers read null as "nothing will run". backTransition swaps which
     * view enters and which leaves.
     */
    private ViewPropertyAnimator getAnimator(final View animatedView, View secondView, JSONObject animation, Animator.AnimatorListener listener, final boolean backTransition) {
        String animationName = animation.optString("animation", "none");
        String direction = animation.optString("direction");
        ViewPropertyAnimator animator = null;
        int viewWidth = animatedView.getWidth();
        int viewHeight = animatedView.getHeight();

        // A view not yet laid out reports zero size, and falling back to the content container
        // keeps the slide distances non-zero.
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = layoutManager.contentContainer.getWidth();
            viewHeight = layoutManager.contentContainer.getHeight();
        }

        // View.animate() returns the same animator for a view each time, so without this a
        // listener left from an earlier run would fire again when this one ends.
        animatedView.animate().setListener(null);
        if (secondView != null) {
            secondView.animate().setListener(null);
        }
        int duration = animation.optInt("time", ANIMATION_DURATION);

        switch(animationName) {
            case "activity_in":
                // Forward, the animated view slides in; on a back transition the second view does.
                // bringToFront makes the sliding view draw above the other one.
                final View finishedView = (backTransition ? secondView : animatedView);
                if (finishedView != null) {
                    finishedView.bringToFront();
                }

                final View startingView = (backTransition ? animatedView : secondView);
                // Starts one view height below and slides up to rest. Only Y moves, because fromX
                // equals toX. With no view to slide there is no animator. The listener reports the
                // end.
                animator = finishedView == null ? null : getTranslateAnimator(finishedView, 0, viewHeight, 0, 0, duration).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // withEndAction runs only when the slide completes normally. It then
                        // detaches the covered view.
                        LayoutManager.clearParentView(startingView);
                    }
                });
                // The view left behind shrinks to 90% width and 85% height and sinks by 15% of the
                // height, in less time (330 / 1.3 gives about 253 ms), over a black background
                // that the transition's end listener turns white again.
                if (startingView != null) {
                    layoutManager.contentContainer.setBackgroundColor(Color.BLACK);
                    startingView.animate().setDuration((long) (duration / 1.3F)).scaleX(0.9F).scaleY(0.85F).translationY(viewHeight * 0.15F).setInterpolator(new DecelerateInterpolator());
                }
                break;
            case "activity_out":
                final View leavingView = (backTransition ? animatedView : secondView);
                if (leavingView != null) {
                    leavingView.bringToFront();
                }
                final View returningView = (backTransition ? secondView : animatedView);

                // The leaving view drops by one view height in the shorter time, while the view
                // behind grows back over the full duration. With no leaving view there is no
                // slide. The listener reports the end.
                animator = leavingView == null ? null : getTranslateAnimator(leavingView, 0, 0, 0, viewHeight, (long) (duration / 1.3F)).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        LayoutManager.clearParentView(leavingView);
                    }
                });
                // When a returning view exists, its scale animator replaces the slide as the
                // returned animator, so the end listener follows this longer full-duration run
                // while the slide proceeds unlistened.
                if (returningView != null) {
                    // These start values match where activity_in left the covered view, so it
                    // grows back from that state.
                    returningView.setScaleX(0.9F);
                    returningView.setScaleY(0.85F);
                    returningView.setTranslationY(viewHeight * 0.15F);
                    layoutManager.contentContainer.setBackgroundColor(Color.BLACK);
                    animator = returningView.animate().setDuration(duration).scaleX(1F).scaleY(1F).translationY(0).setInterpolator(new DecelerateInterpolator());
                }
                break;
            case "fade_in":
                // Because of the clamp the view fades from 0.2 to full, and the second view is
                // detached at once rather than at the end.
                animator = getFadeAnimator(animatedView, 0, 1, duration);
                LayoutManager.clearParentView(secondView);
                break;
            case "fade_out":
                // Ends at alpha 0.2, not 0, because getFadeAnimator clamps both ends.
                animator = getFadeAnimator(animatedView, 1, 0, duration);
                break;
            case "zoom_in":
                animatedView.setScaleX(0);
                animatedView.setScaleY(0);
                // Starts shrunk to nothing and centred on the last touch point; for example, a
                // last X of 900 in a main frame 1080 wide gives an offset of 900 - 540 = 360
                // before it grows back to 0.
                animatedView.setTranslationX(layoutManager.getLastXPos() - layoutManager.mainFrame.getWidth() / 2);
                animatedView.setTranslationY(layoutManager.getLastYPos() - layoutManager.mainFrame.getHeight() / 2);
                animatedView.setAlpha(0.2F);
                animator = animatedView.animate().setDuration(duration).scaleX(1).scaleY(1).translationX(0).translationY(0).alpha(1);
                break;
            case "zoom_out":
                // Shrinks from full size to nothing, while alpha only falls to 0.2.
                animatedView.setScaleX(1);
                animatedView.setScaleY(1);
                animator = animatedView.animate().setDuration(duration).scaleX(0).scaleY(0).alpha(0.2F);
                break;
            case "uncover":
                // The view slides from rest off screen toward the named side, e.g. "left" moves X
                // from 0 to minus one width.
                switch (direction) {
                    case "bottom":
                        animator = getTranslateAnimator(animatedView, 0, 0, 0, viewHeight, duration);
                        break;
                    case "top":
                        animator = getTranslateAnimator(animatedView, 0, 0, 0, -viewHeight, duration);
                        break;
                    case "left":
                        animator = getTranslateAnimator(animatedView, 0, 0, -viewWidth, 0, duration);
                        break;
                    case "right":
                        animator = getTranslateAnimator(animatedView, 0, 0, viewWidth, 0, duration);
                        break;
                }
                break;
            case "push":
                // Forward, the second view is pushed off toward the named side. Backward, it
                // returns from the opposite side: "left" starts it one width to the right and
                // slides it to 0.
                if (secondView != null) {
                    if (backTransition) {
                        switch (direction) {
                            case "bottom":
                                animator = getTranslateAnimator(secondView, 0, -viewHeight, 0, 0, duration);
                                break;
                            case "top":
                                animator = getTranslateAnimator(secondView, 0, viewHeight, 0, 0, duration);
                                break;
                            case "left":
                                animator = getTranslateAnimator(secondView, viewWidth, 0, 0, 0, duration);
                                break;
                            case "right":
                                animator = getTranslateAnimator(secondView, -viewWidth, 0, 0, 0, duration);
                                break;
                        }
                    }
                    else {
                        switch (direction) {
                            case "bottom":
                                animator = getTranslateAnimator(secondView, 0, 0, 0, viewHeight, duration);
                                break;
                            case "top":
                                animator = getTranslateAnimator(secondView, 0, 0, 0, -viewHeight, duration);
                                break;
                            case "left":
                                animator = getTranslateAnimator(secondView, 0, 0, -viewWidth, 0, duration);
                                break;
                            case "right":
                                animator = getTranslateAnimator(secondView, 0, 0, viewWidth, 0, duration);
                                break;
                        }
                    }
                }
                // falls through: the animated view then moves as in "cover"
            case "cover":
                // Backward, the animated view leaves toward the named side. Forward, it enters
                // from the opposite side: "bottom" starts it one height above and moves it down to
                // 0. After a push, this animator replaces the second view's as the returned one.
                if (backTransition) {
                    switch (direction) {
                        case "bottom":
                            animator = getTranslateAnimator(animatedView, 0, 0, 0, viewHeight, duration);
                            break;
                        case "top":
                            animator = getTranslateAnimator(animatedView, 0, 0, 0, -viewHeight, duration);
                            break;
                        case "left":
                            animator = getTranslateAnimator(animatedView, 0, 0, -viewWidth, 0, duration);
                            break;
                        case "right":
                            animator = getTranslateAnimator(animatedView, 0, 0, viewWidth, 0, duration);
                            break;
                    }
                }
                else {
                    switch (direction) {
                        case "bottom":
                            animator = getTranslateAnimator(animatedView, 0, -viewHeight, 0, 0, duration);
                            break;
                        case "top":
                            animator = getTranslateAnimator(animatedView, 0, viewHeight, 0, 0, duration);
                            break;
                        case "left":
                            animator = getTranslateAnimator(animatedView, viewWidth, 0, 0, 0, duration);
                            break;
                        case "right":
                            animator = getTranslateAnimator(animatedView, -viewWidth, 0, 0, 0, duration);
                            break;
                    }
                }
                break;
            case "none":
                break;
        }
        // Only the returned animator gets the listener, so other animators started in a case
        // finish silently.
        if (listener != null && animator != null) {
            animator.setListener(listener);
        }
        return animator;
    }

    /**
     * Runs the modal view's entry animation and does nothing for a null description. When no
     * animator results and hideContent is set, content is hidden at once, because no end callback
     * will come.
     */
    public void animateModalView(JSONObject animation) {
        if (animation == null) return;

        final View animatedView = layoutManager.modalView;

        ViewPropertyAnimator animator = getAnimator(animatedView, null, animation, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layoutManager.animating = false;
                finishAnimation();
            }
        }, false);
        if (animator == null && layoutManager.hideContent) {
            layoutManager.hideContent();
        }
        // Clears a cancel left by an earlier removal so the next removeModal end callback reaches
        // clearModal.
        modalCancelled = false;
    }

    private void finishAnimation() {
        if (layoutAnimatorListener != null) {
            layoutAnimatorListener.onAnimationEnd();
        }
    }

    /**
     * Callers pass the incoming and outgoing views. animating stays true until the end listener
     * clears it.
     */
    public void animateTransition(JSONObject animation, final View animatedView, final View secondView, final boolean backTransition) {
        // Stops any run still going on either view so its old target values don't fight the new
        // start values.
        animatedView.animate().cancel();
        if (secondView != null) {
            secondView.animate().cancel();
        }
        ViewPropertyAnimator animator = getAnimator(animatedView, secondView, animation, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layoutManager.animating = false;

                // Docked views are removed only after the transition, and the flag is reset so
                // this happens once per request.
                if (layoutManager.clearAds) {
                    layoutManager.clearDockableViews();
                    layoutManager.clearAds = false;
                }
                // Detaches whichever view ended up off screen: the animated view when going back,
                // the second view otherwise.
                if (backTransition) {
                    LayoutManager.clearParentView(animatedView);
                }
                else {
                    LayoutManager.clearParentView(secondView);
                }
                // Undoes transforms left on the container and restores the white background that
                // the activity cases replaced with black.
                resetView(layoutManager.contentContainer);
                layoutManager.setMainView(layoutManager.content);
                layoutManager.contentContainer.setBackgroundColor(Color.WHITE);

                finishAnimation();
            }
        }, backTransition);

        // True only when an animation actually started; otherwise no end callback will clear it.
        layoutManager.animating = animator != null;
    }

    /**
     * Applies the clamped start alpha right away and returns an animator aimed at the clamped end,
     * e.g. (0, 1) runs 0.2 to 1.
     */
    public static ViewPropertyAnimator getFadeAnimator(View v, float from, float to, long duration) {
        from = Math.max(0.2F, from);
        to = Math.max(0.2F, to);
        v.setAlpha(from);
        return v.animate().alpha(to).setDuration(duration);
    }

    /**
     * Places the view at the start offset at once but animates a single axis: X when fromX differs
     * from toX, otherwise Y. When neither differs, the animator carries only interpolator and
     * duration.
     */
    public static ViewPropertyAnimator getTranslateAnimator(View v, int fromX, int fromY, int toX, int toY, long duration) {
        v.setTranslationX(fromX);
        v.setTranslationY(fromY);
        ViewPropertyAnimator animator = v.animate();
        if (fromX != toX) {
            animator.translationX(toX);
        }
        else if (fromY != toY) {
            animator.translationY(toY);
        }
        animator.setInterpolator(interpolator);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * Fades the modal content from 0.2 to full in 330 ms.
     */
    public void startModalTransition() {
        final AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // On non-tablets the touch listener returns true for every event, so touches on
                // the modal content are consumed there and never reach views behind it.
                if (!Utils.isTablet()) {
                    layoutManager.modalContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }
            }
        };
        getFadeAnimator(layoutManager.modalContent, 0.2F, 1, ANIMATION_DURATION).setListener(listener);
    }

    /**
     * Plays the modal's exit animation and clears the modal when it ends.
     */
    public void removeModal(final JSONObject animation) {
        final View modalView = layoutManager.modalView;
        modalAnimator = modalView == null ? null : getAnimator(modalView, null, animation, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restores alpha and translation before the cancel check, so the modal view is
                // reset whether or not it gets cleared.
                modalView.setAlpha(1.0F);
                modalView.setTranslationX(0.0F);
                modalView.setTranslationY(0.0F);
                if (modalCancelled) return;

                layoutManager.clearModal();
            }
        }, false);
        if (modalAnimator != null) {
            // Dims the modal content to 0.2 over the same time as the exit animation, and
            // removingModal records that a removal is in progress.
            layoutManager.modalContent.animate().alpha(0.2F).setDuration(animation.optInt("time", ANIMATION_DURATION));
            layoutManager.removingModal = true;
        }
        else {
            // With no modal view or no animation ("none" or an unknown name) there is nothing to
            // animate, so the modal is cleared at once.
            layoutManager.clearModal();
        }
    }

    /**
     * The flag is set before cancel because a cancelled animator still delivers its end callback,
     * which must then skip clearModal.
     */
    public void cancelModalTransition() {
        if (modalAnimator != null) {
            modalCancelled = true;
            modalAnimator.cancel();
        }
    }

    /**
     * Slides the view down from one own height above to rest, with acceleration, over 330 ms.
     */
    public void animateOverlay(final View animatedView) {
        animatedView.startAnimation(LayoutAnimator.getTranslateAnimation(0, 0, -1, 0));
    }

    /**
     * Restores the identity transform, writing only the properties that differ; alpha is raised
     * only when below 1.
     */
    public void resetView(View view) {
        if (view == null) return;
        if (view.getAlpha() < 1) {
            view.setAlpha(1);
        }
        if (view.getTranslationX() != 0) {
            view.setTranslationX(0);
        }
        if (view.getTranslationY() != 0) {
            view.setTranslationY(0);
        }
        if (view.getScaleX() != 1) {
            view.setScaleX(1);
        }
        if (view.getScaleY() != 1) {
            view.setScaleY(1);
        }
    }

    /**
     * Empty implementations let callers override only the Animation callbacks they need.
     */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
}
