package com.ralnotor.troposphere.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import androidx.annotation.IdRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.CancellableAsyncRequester;
import com.ralnotor.troposphere.models.DrawerMenu;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.IndicatorContainer;
import com.ralnotor.troposphere.views.ModalLayout;

import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * Layout manager handles the transitions as well as providing other actions to
 * manipulate the view such as setDockableView, setOverlay, showHud, isModalMode
 * etc. All the actions that affect the UI needs to go through the layout
 * manager.
 */
public class LayoutManager implements ActionHandler {

    public static final String TAG = "layout";
    final ExtendedCoordinatorLayout mainFrame;
    private final View focusFixer;
    final FrameLayout contentContainer;
    private final RelativeLayout modalPlaceholder;
    private final InputMethodManager inputMethodManager;
    final ModalLayout modalContent;
    private final LayoutAnimator layoutAnimator;
    protected IndicatorContainer indicator;
    private final LinearLayout dockableBottomModal;
    private final LinearLayout dockableTopModal;
    private final LinearLayout dockableTop;
    private final LinearLayout dockableBottom;
    private final FrameLayout mDockableBottom0;
    protected View content;
    private LinearLayout overlay;
    private Dialog modalDialog;
    View modalView;
    private View overlayView;
    private long token;
    private TroposphereActivity context;
    boolean clearAds;
    private FrameLayout toolbar;
    private LayoutInflater inflater;
    boolean removingModal;
    boolean animating;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private HashMap<String, Object> modalState;
    private ActionBarDrawerToggle drawerToggle;
    private boolean blockTouch;
    private boolean modalMode;
    boolean hideContent;
    private CancellableAsyncRequester cancellableAsyncRequester;
    private JSONObject transitionMap;
    private Integer modalBackgroundColor;
    private View mBackView;
    private boolean firstJump = true;

    /**
     * @param navigationManager Instance of current NavigationManager
     */
    LayoutManager(NavigationManager navigationManager) {
        context = (TroposphereActivity) navigationManager.getContext();
        navigationManager.addActionHandler("layoutmanager", this);

        JSONObject drawerMenuMap = Config.getAsMap().optJSONObject("basement_menu");
        inflater = LayoutInflater.from(getContext());
        //initialize the view containers
        mainFrame = context.findViewById(R.id.main_frame);
        context.findViewById(R.id.main_container).setVisibility(View.VISIBLE);
        layoutAnimator = new LayoutAnimator(this, navigationManager);

        focusFixer = mainFrame.findViewById(R.id.modalFocusFixer);
        contentContainer = mainFrame.findViewById(R.id.content);
        modalPlaceholder = (RelativeLayout) inflater.inflate(R.layout.modal, null);
        modalDialog = new Dialog(context, R.style.ModalView);
        modalContent = modalPlaceholder.findViewById(R.id.modal_content);
        modalDialog.setContentView(modalPlaceholder);
        modalDialog.setCancelable(false);
        modalDialog.getWindow().getAttributes().windowAnimations = 0;
        modalDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                LayoutManager.this.context.onBackPressed();
                return true;
            }
            return false;
        });
        modalDialog.setCanceledOnTouchOutside(false);

        dockableBottomModal = modalPlaceholder.findViewById(R.id.modal_ad_bottom);
        dockableTopModal = modalPlaceholder.findViewById(R.id.modal_ad_top);
        dockableTop = mainFrame.findViewById(R.id.dockable_top);
        dockableBottom = mainFrame.findViewById(R.id.dockable_bottom);
        mDockableBottom0 = mainFrame.findViewById(R.id.dockable_bottom0);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        drawerLayout = context.findViewById(R.id.drawer_layout);
        if (drawerMenuMap != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            navigationView = drawerLayout.findViewById(R.id.navigation_view);
            NavigationView.OnNavigationItemSelectedListener drawerMenu = new DrawerMenu(drawerMenuMap,
                    navigationManager, drawerLayout, navigationView);
            navigationView.setNavigationItemSelectedListener(drawerMenu);

            drawerToggle = new ActionBarDrawerToggle(context, drawerLayout,
                    R.string.abc_action_bar_home_description,
                    R.string.abc_action_bar_up_description) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    NotificationCenter.postNotification("basement_menu.cancel");
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    NotificationCenter.postNotification("basement_menu.view");
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.syncState();
            context.setDrawerToggle(drawerToggle);
        } else {
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                drawerLayout = null;
            }
        }
    }

    public ViewGroup getMainFrame() {
        return mainFrame;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Sets the right model state according to transition map passed in and
     * starts the transition
     *
     * @param modalState The map with transition map and other information
     *                   necessary for the transition to occur
     * @throws IllegalModalStateException If the layout manager fails to open the new modal
     */
    synchronized void startMainTransition(JSONObject modalState) throws IllegalModalStateException {
        // The transition map is kept for later steps (startModalTransition, setMainView, fade
        // views), so it must be set before anything below reads it; a missing "type" key makes
        // getString throw before any state changes.
        transitionMap = (JSONObject) modalState.get("transition");
        String type = transitionMap.getString("type");
        // Going from one modal to another keeps the dialog open and only empties its content and
        // cancels the old requester's downloads; any other type tears the modal down first.
        if (modalMode) {
            if ("modal".equals(type)) {
                modalContent.removeAllViews();
                if (cancellableAsyncRequester != null) {
                    cancellableAsyncRequester.cancelDownloadingResources();
                }
            } else {
                removeModal();
            }
        }
        modalMode = "modal".equals(type);
        boolean isBackJump = transitionMap.optBoolean("is_back_jump");
        if (modalMode) {
            layoutAnimator.cancelModalTransition();
            NotificationCenter.postNotification("app.modal_show");
        }
        // Moving focus to the fixer view and hiding the keyboard before the new screen arrives
        // keeps an input field on the outgoing screen from holding focus or the soft keyboard
        // across the transition.
        focusFixer.requestFocus();
        inputMethodManager.hideSoftInputFromWindow(mainFrame.getWindowToken(), 0);

        clearAds = modalMode;
        // In modal mode only the modal dockable containers are emptied, so top and bottom views
        // docked on the main screen survive while a modal is shown over it.
        clearDockableViews(modalMode);
        if (modalMode) {
            modalBackgroundColor = null;
            modalView = null;
            this.modalState = modalState;
            modalPlaceholder.setVisibility(View.VISIBLE);
            try {
                // Resize mode lets the modal content shrink above the keyboard instead of being
                // covered by it.
                modalDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                modalDialog.show();
            } catch (Throwable throwable) {
                throw new IllegalModalStateException();
            }
            modalContent.setOnTouchListener(null);
            setBackgroundForTransition(transitionMap, modalContent);
            layoutAnimator.startModalTransition();
        } else {
            JSONObject transition = transitionMap.optJSONObject(type);
            String animation;
            // The first non-modal jump only paints the container background and returns without an
            // indicator or animation, since there is no earlier content to animate away from.
            if (firstJump) {
                firstJump = false;
                setBackgroundForTransition(transitionMap, contentContainer);
                return;
            }
            indicator = new IndicatorContainer(getContext());
            indicator.showIndicator();
            animation = (transition == null ? null : (String) transition.get("animation"));
            // A transition counts as animated only when it has an "animation" entry other than
            // "none"; a missing transition object or animation value falls through to the
            // immediate swap below.
            boolean animated = transition != null && animation != null && !animation
                    .equals("none");
            if (animated) {
                setBlockTouchForAnimation();
                setBackgroundForTransition(transitionMap, contentContainer);
                setBackgroundForTransition(transitionMap, indicator);
                // On a back jump the saved back view goes underneath at index 0 and is animated in
                // while the current content leaves; without a back view the indicator takes its
                // place underneath.
                if (isBackJump) {
                    final View backView = (View) modalState.get("back_view");
                    if (backView != null) {
                        setBackViewForTransition(backView);
                        layoutAnimator.resetView(backView);
                    } else {
                        contentContainer.addView(indicator, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    // mBackView was set just above when a back view exists, so the indicator is
                    // used only when there is none.
                    layoutAnimator.animateTransition(transition, content, (mBackView == null ? indicator : mBackView), true);
                    content = backView;
                } else {
                    contentContainer.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    layoutAnimator.animateTransition(transition, indicator, content, false);
                    // Content is cleared because the indicator now stands in for it until
                    // setMainView supplies the real view.
                    content = null;
                }
            } else {
                // Without animation the container is emptied at once, and a back jump restores the
                // saved view directly instead of showing the indicator.
                contentContainer.removeAllViews();
                final View backView = (View) modalState.get("back_view");
                if (isBackJump && backView != null) {
                    setBackViewForTransition(backView);
                    content = backView;
                } else {
                    setBackgroundForTransition(transitionMap, contentContainer);
                    contentContainer.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        }
    }

    /**
     * Makes the main frame visible and clears the padding of it and its parent
     */
    private void show() {
        // Padding is cleared only on the first call that makes the frame visible; later calls
        // leave both paddings as they are.
        if (mainFrame.getVisibility() != View.VISIBLE) {
            View v = (View) mainFrame.getParent();
            mainFrame.setVisibility(View.VISIBLE);
            v.setPadding(0, 0, 0, 0);
            mainFrame.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Sets the main view for the transition
     *
     * @param view The view to be set as main view
     */
    public synchronized void setMainView(View view) {
        setBackgroundForTransition(transitionMap, view);
        show();
        mainFrame.setBackground(null);
        content = view;
        // A null view still paints the background and shows the frame, but leaves the container
        // untouched.
        if (content == null) {
            return;
        }
        mBackView = null;
        // While a non-modal animation runs, the animator owns the container's children, so the
        // view is only recorded here and not attached.
        if (!animating || modalMode) {
            if (indicator != null)
                clearParentView(indicator);
            layoutAnimator.resetView(contentContainer);
            layoutAnimator.resetView(content);
            // A view already in the container is left in place after its animation state is reset,
            // avoiding a remove-and-add that would reset it again.
            if (view.getParent() == contentContainer) {
                return;
            }
            // The view is detached from any other parent first because addView throws if the child
            // already has one.
            clearParentView(view);
            contentContainer.removeAllViews();
            contentContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Safely removes the view from its parent if any
     *
     * @param view The view to be cleared from its parent
     */
    public static void clearParentView(View view) {
        if (view == null)
            return;
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * Safely clears all the dockable views
     */
    public void clearDockableViews() {
        clearDockableViews(modalMode);
    }

    /**
     * Safely remove all the dockable views, top and bottom immediatley by
     * giving the option of modal dockable views or non-modal dockable views
     *
     * @param isModalMode A boolean whether to be for modal view or not
     */
    private void clearDockableViews(boolean isModalMode) {
        dockableBottomModal.removeAllViews();
        dockableTopModal.removeAllViews();
        dockableBottomModal.setVisibility(View.GONE);
        dockableTopModal.setVisibility(View.GONE);
        if (!isModalMode) {
            dockableBottom.removeAllViews();
            dockableTop.removeAllViews();
            dockableBottom.setVisibility(View.GONE);
            dockableTop.setVisibility(View.GONE);
            mDockableBottom0.removeAllViews();
        }
        // Requesting layout lets the frame reclaim the space of containers that just became GONE.
        mainFrame.requestLayout();
    }

    /**
     * This method is called when the modal transition should start. This should
     * be called after startMainTransition is called for the current transition
     * to be achieved This method initially sets the size of the modal with
     * layout parameters then adds the contents to the modal view after which
     * the transition starts
     *
     * @param halfwayThrough Boolean whether the modal is halfway through
     *                       initiation of transition or not
     */
    public synchronized void startModalTransition(boolean halfwayThrough) {
        // Returns quietly until setModal has supplied a view.
        if (modalView == null)
            return;
        JSONObject map = transitionMap.optJSONObject("modal");
        // Halfway through, the configured modal animation is swapped for a fade-in on a copy, so
        // the shared transition map keeps its original animation.
        if (halfwayThrough) {
            map = new JSONObject(map);
            map.put("animation", "fade_in");
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        modalContent.addView(modalView, layoutParams);
        layoutAnimator.animateModalView(map);
    }

    /**
     * Sets a new modal view to replace the current one
     *
     * @param view The view to replace current modal view
     */
    public void replaceModal(View view) {
        // The replacement view is attached without starting any animation.
        modalContent.removeAllViews();
        clearParentView(view);
        modalContent.addView(view);
    }

    /**
     * Sets the modal view and starts the transition
     *
     * @param view                    View to be set as modal view
     * @param cancellableAsyncRequester Requester to be set as nullifier of the modal set
     */
    public void setModal(View view, CancellableAsyncRequester cancellableAsyncRequester) {
        setModal(view, cancellableAsyncRequester, false, true);
    }

    /**
     * Sets the modal view and starts the transition
     *
     * @param view                    View to be set as modal view
     * @param cancellableAsyncRequester Requester to be set as nullifier of the modal set
     * @param hideContent             Boolean whether to hide to content behind or not
     */
    public void setModal(View view, CancellableAsyncRequester cancellableAsyncRequester, boolean hideContent) {
        setModal(view, cancellableAsyncRequester, hideContent, true);
    }

    /**
     * Sets the color for modal background that contains the main content.
     *
     * @param color The color for modal background
     */
    public void setModalBackgroundColor(int color) {
        modalBackgroundColor = color;
        // During an animation the color is only stored; it is not applied to the modal content
        // until a later call.
        if (!animating) {
            modalContent.setBackgroundColor(modalBackgroundColor);
        }
    }

    /**
     * Sets the modal view and hide the outer view and start the transition
     *
     * @param view                    View to be set as modal view
     * @param cancellableAsyncRequester Requester to be set as nullifier of the modal set
     * @param hideContent             Boolean whether to hide to content behind or not
     * @param callTransition          Boolean whether to add the view and animate it now
     */
    public synchronized void setModal(final View view, CancellableAsyncRequester cancellableAsyncRequester,
                                      boolean hideContent, boolean callTransition) {
        // A modal view is accepted only after startMainTransition stored a modal state; otherwise
        // the call is ignored.
        if (modalState == null) {
            return;
        }
        this.hideContent = hideContent;
        this.cancellableAsyncRequester = cancellableAsyncRequester;
        modalMode = true;
        modalView = view;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.alignWithParent = true;
        // With callTransition false the view is only recorded, and startModalTransition attaches
        // and animates it later.
        if (callTransition) {
            clearParentView(view);
            modalContent.addView(view, layoutParams);
            layoutAnimator.animateModalView(transitionMap.optJSONObject("modal"));
        }
        if (hideContent) {
            hideContent();
        }
    }

    /**
     * Hides the content behind the modal view
     */
    void hideContent() {
        if (contentContainer.getVisibility() == View.VISIBLE) {
            contentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Safely removes modal views. If the modal view is missing or not visible
     * then it removes it immediately, else it uses the dismiss transition if any.
     */
    public synchronized void removeModal() {
        // Guards against a second dismissal while a dismiss animation is still running; the flag
        // is cleared by clearModal.
        if (removingModal)
            return;
        // Content hidden by setModal(..., true) is made visible again before the modal goes away,
        // so the screen behind is never left blank.
        if (contentContainer.getVisibility() == View.GONE)
            restoreContent();
        focusFixer.requestFocus();
        if (modalMode) {
            // A modal with no view yet, or a hidden one, is cleared at once since there is nothing
            // visible to animate out.
            if (modalView == null || modalView.getVisibility() != View.VISIBLE) {
                clearModal();
                removingModal = false;
            } else {
                removingModal = true;
                // use dismiss transition from modal state if any, else no transition
                JSONObject map;
                JSONObject transition = null;
                if (modalState != null) {
                    transition = (JSONObject) modalState.get("transition");
                }
                if (transition != null) {
                    map = (JSONObject) transition.get("dismiss");
                } else {
                    map = null;
                }
                // The dismiss animation runs only when both "animation" and "direction" are
                // present; otherwise the modal is cleared immediately and removingModal is reset
                // by clearModal.
                if (map == null || map.get("animation") == null || map.get("direction") == null) {
                    clearModal();
                    return;
                }
                layoutAnimator.removeModal(map);
            }
        } else {
            // Outside modal mode the saved state is only dropped.
            modalState = null;
        }
        modalMode = false;
    }

    /**
     * Restore the hidden ({@link View#GONE}) content
     */
    public void restoreContent() {
        contentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * @return The current state for modal transition
     */
    public boolean isModalMode() {
        return modalMode;
    }

    /**
     * Clears all the modal views from the view hierarchy
     */
    public synchronized void clearModal() {
        // Failures while tearing down the dialog are swallowed so the state fields below are
        // always reset, leaving the manager ready for the next modal.
        try {
            modalPlaceholder.setVisibility(View.GONE);
            modalDialog.dismiss();
            if (cancellableAsyncRequester != null) {
                cancellableAsyncRequester.cancelDownloadingResources();
                cancellableAsyncRequester = null;
            }
            modalPlaceholder.clearAnimation();
            modalContent.removeAllViews();
            animating = false;
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mainFrame.getWindowToken(), 0);
            NotificationCenter.postNotification("app.modal_hide");
        } catch (Exception e) {
            // no-op
        }
        modalView = null;
        modalState = null;
        modalMode = false;
        removingModal = false;
    }

    /**
     * @return true if the animation is still in progress, else false. This
     * method can be used to simply check if the current transition is
     * finished or not
     */
    boolean isAnimating() {
        return animating;
    }

    /**
     * Blocks touch while the animation runs. A background thread clears the
     * flag after 250 ms unless a newer animation has started in the meantime.
     */
    private void setBlockTouchForAnimation() {
        blockTouch = true;
        // Each call stamps a new token; an older thread sees a different token and leaves the flag
        // alone, so only the latest animation unblocks touch.
        final long token = this.token = System.currentTimeMillis();
        new Thread() {
            @Override
            public void run() {
                try {
                    // 250 ms of blocked touch per animation.
                    sleep(250);
                } catch (InterruptedException e) {
                    if (token == LayoutManager.this.token)
                        LayoutManager.this.blockTouch = false;
                } finally {
                    if (token == LayoutManager.this.token)
                        LayoutManager.this.blockTouch = false;
                }
            }
        }.start();
    }

    public synchronized void setOverlay(final View v, final OVERLAY_POSITION
            position, boolean animateOverlay) {
        setOverlay(v, position, animateOverlay, 0);
    }

    /**
     * For a given view and its overlay position, add the view to the overlay
     * with correct layout params as well as animate the overlay if per the
     * argument
     *
     * @param v                The view to set as overlay
     * @param position         The position as defined by enum
     * @param animateOverlay   Boolean whether to animate the overlay or not
     * @param overLayMarginTop The top margin size of the view from the main frame
     */
    public synchronized void setOverlay(final View v, final OVERLAY_POSITION
            position, boolean animateOverlay, int overLayMarginTop) {
        setOverlay(v, position, animateOverlay, overLayMarginTop, mainFrame);
    }

    /**
     * Helper method to safely clear the overlay before adding a new one
     */
    private synchronized void setOverlay(final View v, final OVERLAY_POSITION
            position, boolean animateOverlay, int overLayMarginTop, CoordinatorLayout parentView) {
        LinearLayout overlay = getOverlayLayout();
        // Setting the same view again is a no-op; a different one replaces the current overlay
        // view.
        if (overlayView != null) {
            if (overlayView == v) {
                return;
            }
            overlay.removeView(overlayView);
        }
        overlay.setOnClickListener(null);
        overlay.setBackgroundColor(Color.TRANSPARENT);
        overlayView = v;
        CoordinatorLayout.LayoutParams backgroundLayoutParams =
                new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // TOP_RIGHT wraps its content at the top end corner; BELOW_NAVBAR fills the parent below
        // the given top margin; TOP_LEFT keeps wrap-content with default gravity.
        if (position == OVERLAY_POSITION.TOP_RIGHT) {
            backgroundLayoutParams.gravity = Gravity.END | Gravity.TOP;
            backgroundLayoutParams.topMargin = 0;
        } else if (position == OVERLAY_POSITION.BELOW_NAVBAR) {
            backgroundLayoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            backgroundLayoutParams.topMargin = overLayMarginTop;
        }
        overlay.setLayoutParams(backgroundLayoutParams);

        overlay.addView(v);

        if (animateOverlay) {
            layoutAnimator.animateOverlay(v);
        }

        overlay.setVisibility(View.VISIBLE);
        // The overlay is reparented only when it is not already in the target parent, and is then
        // brought to the front so it draws above the content.
        if (overlay.getParent() != parentView) {
            clearParentView(overlay);
            parentView.addView(overlay, backgroundLayoutParams);
        }
        parentView.bringChildToFront(overlay);
    }

    public LinearLayout getOverlayLayout() {
        if (overlay == null) {
            // Inflated once with mainFrame for layout params but not attached; setOverlay attaches
            // it.
            overlay = (LinearLayout) inflater.inflate(R.layout.overlay, mainFrame, false);
        }
        return overlay;
    }

    /**
     * Clears the overlay
     */
    public void clearOverlay() {
        overlayView = null;
        LinearLayout overlay = getOverlayLayout();
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
        mainFrame.removeView(overlay);
    }

    public void setDockableView(View view, DOCKABLE_POSITION direction, boolean isModalMode) {
        // Any docking call marks that views were supplied for this screen, even when the arguments
        // are null and nothing is docked.
        clearAds = false;
        if (view == null || direction == null)
            return;
        switch (direction) {
            case BOTTOM:
                if (isModalMode) {
                    dockableBottomModal.removeAllViews();
                    dockableBottomModal.addView(view);
                    dockableBottomModal.setVisibility(View.VISIBLE);
                } else {
                    dockableBottom.removeAllViews();
                    dockableBottom.addView(view);
                    dockableBottom.setVisibility(View.VISIBLE);
                }
                break;
            case TOP:
                if (isModalMode) {
                    dockableTopModal.removeAllViews();
                    dockableTopModal.addView(view);
                    dockableTopModal.setVisibility(View.VISIBLE);
                } else {
                    dockableTop.removeAllViews();
                    dockableTop.addView(view);
                    dockableTop.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    public void setSearchBar(View view) {
        // The search bar is appended without clearing; this container is emptied only by a
        // non-modal clearDockableViews.
        mDockableBottom0.addView(view);
    }

    /**
     * Gets the dockable view on the top or bottom depending on the direction
     * and isModalMode argument
     *
     * @param direction   The direction to get the dockable view from
     * @param isModalMode boolean whether the rigging should be on modal of
     *                    non-modal dockable view
     * @return The view found for dockable view at direction
     */
    public View getDockableView(DOCKABLE_POSITION direction, boolean isModalMode) {
        if (direction == null)
            return null;
        View dockableView;
        switch (direction) {
            case TOP:
                if (isModalMode) {
                    dockableView = dockableTopModal;
                } else {
                    dockableView = dockableTop;
                }
                break;
            case BOTTOM:
                if (isModalMode) {
                    dockableView = dockableBottomModal;
                } else {
                    dockableView = dockableBottom;
                }
                break;
            default:
                dockableView = null;
                break;
        }
        // Only the first child of the container is returned; an empty container yields null.
        if (dockableView == null || dockableView instanceof LinearLayout &&
                ((LinearLayout) dockableView).getChildCount() == 0)
            return null;
        else
            return ((LinearLayout) dockableView).getChildAt(0);
    }

    /**
     * Sets the background for main frame
     *
     * @param transitionMap The map with the information regarding the
     *                      background transition
     * @param target        The view to set the background image
     */
    static private void setBackgroundForTransition(JSONObject transitionMap, View target) {
        if (target == null || transitionMap == null)
            return;
        // A cached Drawable is used directly; a JSON image description is resolved once and the
        // resulting Drawable written back into the map, so later calls reuse it.
        Object image = transitionMap.get("image");
        if (image != null) {
            if (image instanceof Drawable) {
                Utils.setBackground(target, (Drawable) image);
                return;
            }
            final Drawable drawable = Utils.getAlternativeBitmap(
                    (JSONObject) image, "url", null);
            if (drawable != null) {
                Utils.setBackground(target, drawable);
                transitionMap.put("image", drawable);
                return;
            }
        }
        // Falls back to the "color" entry when there is no image or it cannot be resolved; the
        // cast fails if "color" is absent.
        target.setBackgroundColor((int) transitionMap.get("color"));
    }

    /**
     * fetches the transition color that is set for the view when attempting
     * the transition
     *
     * @return The color for the transition animation
     */
    public int getTransitionColor() {
        // Returns 0 whenever an image is set or no transition has started.
        if (transitionMap != null && transitionMap.get("image") == null)
            return (int) transitionMap.get("color");
        else
            return 0;
    }

    /**
     * overloads showHudMessage(String, String) without a title
     *
     * @param message The message to be set on the snack bar
     */
    @SuppressWarnings("unused")
    public void showHudMessage(final String message) {
        // Snackbars must be created on the main thread, so calls from other threads are posted to
        // the activity handler.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showHud(message, null);
        } else {
            TroposphereActivity.handler.post(() -> LayoutManager.this.showHud(message, null));
        }
    }


    /**
     * Shows the snack bar to the user with the message
     *
     * @param message The message to be set on the snack bar
     * @param title   The title, currently not shown
     */
    @SuppressWarnings("unused")
    public void showHudMessage(final String message, final String title) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showHud(message, title);
        } else {
            TroposphereActivity.handler.post(() -> LayoutManager.this.showHud(message, title));
        }
    }

    /**
     * private, non-threadsafe call to show snackbar. See usages of this method
     * at {@link LayoutManager#showHudMessage(String)} and
     * {@link LayoutManager#showHudMessage(String, String)}
     *
     * @param message The message to show on snackbar
     * @param title   The title, currently not shown
     */
    private void showHud(String message, String title) {
        // Empty or null messages are ignored.
        if (TextUtils.isEmpty(message))
            return;
        Snackbar snackbar = Snackbar
                .make(mainFrame, message, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Get the current modal dialog
     *
     * @return The current modal
     */
    public Dialog getModalDialog() {
        return modalDialog;
    }

    /**
     * Sync the drawer toggle state and hand it to the activity again
     */
    @SuppressWarnings("unused")
    public void syncDrawer() {
        if (drawerToggle != null) {
            drawerToggle.syncState();
            context.setDrawerToggle(drawerToggle);
        }
    }

    public static boolean isTransitionModal(JSONObject result) {
        // Reads the nested "transition.type" path of the result.
        return "modal".equals(result.search("transition.type"));
    }

    /**
     * Safely release the dialog
     */
    @SuppressWarnings("unused")
    public void release() {
        try {
            modalDialog.dismiss();
        } catch (Exception e) {
            // no-op
        }
    }

    public void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(mainFrame.getWindowToken(), 0);
    }

    public void hideModalKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(
                modalDialog.getWindow().getDecorView().getWindowToken(), 0);
        modalPlaceholder.requestFocus();
    }

    public boolean isRemovingModal() {
        return removingModal;
    }

    public FrameLayout getToolbarLayout() {
        if (toolbar == null) {
            toolbar = context.findViewById(R.id.toolbar_parent);
            toolbar.setVisibility(View.VISIBLE);
        }
        return toolbar;
    }

    @Override
    public void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener listener) {
        if ("cancel_modal".equals(action)) {
            removeModal();
        }
    }

    /**
     * The overlay positions for overlay to be placed acc to
     */
    public enum OVERLAY_POSITION {
        /**
         * position the overlay at top left
         */
        TOP_LEFT,
        /**
         * position the overlay at top right
         */
        TOP_RIGHT,
        /**
         * position the overlay below navigation bar, handy for full screen
         * overlay
         */
        BELOW_NAVBAR,
    }

    /**
     * The dockable positions for the views to be set at
     */
    public enum DOCKABLE_POSITION {
        TOP,
        BOTTOM
    }

    /**
     * Sets the soft input mode of the activity window
     */
    public void setSoftInputMode(int softInputMode) {
        context.getWindow().setSoftInputMode(softInputMode);
    }

    /**
     * Exception thrown when the modal dialog cannot be shown
     */
    static class IllegalModalStateException extends Exception {
        private static final long serialVersionUID = 8700160252963868914L;

    }

    public View prepareFadeView() {
        // The fade view is painted like the transition background and added on top of the
        // container; the caller owns its removal.
        View target = new View(context);
        setBackgroundForTransition(transitionMap, target);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentContainer.addView(target, layoutParams);
        return target;
    }

    private void setBackViewForTransition(View backView) {
        clearParentView(backView);
        // The back view goes at index 0 so it sits beneath whatever is currently shown during the
        // transition.
        contentContainer.addView(backView, 0);
        mBackView = backView;
    }


    public void fadeInContent() {
        final View target = new View(context);
        setBackgroundForTransition(transitionMap, target);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentContainer.addView(target, layoutParams);
        // The covering view fades to 20% opacity over 150 ms and is then removed from the
        // container.
        target.animate()
                .alpha(0.2f)
                .setDuration(150)
                .withEndAction(() -> {
                    contentContainer.removeView(target);
                });
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    public Context getContext() {
        return context;
    }

    public View findViewById(@IdRes int id) {
        return context.findViewById(id);
    }

    public int getLastXPos() {
        return mainFrame.getLastXPos();
    }

    public int getLastYPos() {
        return mainFrame.getLastYPos();
    }

    public static class ExtendedCoordinatorLayout extends CoordinatorLayout {
        private int lastXPos;
        private int lastYPos;

        public ExtendedCoordinatorLayout(Context context) {
            super(context);
        }

        public ExtendedCoordinatorLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ExtendedCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Coordinates of every dispatched touch are recorded before normal dispatch so callers
            // can read where the last touch happened.
            lastXPos = (int) ev.getX();
            lastYPos = (int) ev.getY();
            return super.dispatchTouchEvent(ev);
        }

        public int getLastXPos() {
            return lastXPos;
        }

        public int getLastYPos() {
            return lastYPos;
        }
    }
}
