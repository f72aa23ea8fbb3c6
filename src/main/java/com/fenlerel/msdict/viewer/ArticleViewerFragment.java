/*
 * Shows a swipeable pager of articles built from a list of urls, and drives the toolbar, title,
 * audio button, floating share button, text-size popup and word-count strip around whichever page
 * is current. ArticlePagerAdapter.setPrimaryItem is the hub: when a new page becomes primary it
 * updates url and position through onPageSelected, records the page with the PageUrlListener and
 * refreshes the counts. It also wires the page back to this fragment as progress, lookup, url,
 * action and article listener, so later callbacks such as onLookupResult and updateAudioButton
 * land here. urls, position and url come from the arguments on a fresh create and from saved state
 * on a restore. Several views belong to the host activity rather than this layout, so they are
 * shown again on resume and hidden in onStop.
 */
package com.fenlerel.msdict.viewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import app.popup.PopupManager;
import app.config.SettingsFacade;
import com.fenlerel.monetization.PromoCardView;
import com.fenlerel.msdict.TaskHelper;
import com.fenlerel.msdict.helpers.DisplayUtils;
import com.fenlerel.msdict.helpers.NetworkUtils;
import com.fenlerel.msdict.helpers.WordCounter;
import com.fenlerel.msdict.viewer.text.TextStyler;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;

public class ArticleViewerFragment extends BaseViewerFragment implements ViewPager.OnPageChangeListener, ArticleFragment.PopupListener, View.OnClickListener, ArticleFragment.PageChangeListener.PageChangeCallback, ProgressListener, ArticleFragment.ArticleListener {
    /**
     * Static, so every instance shares it: it is set true in onPopupRequested and set back to
     * false only by the popup's dismiss listener.
     */
    public static boolean popupShown = false;

    protected Toolbar toolbar;

    protected TextView titleText;
    protected ProgressBar loadingProgress;

    protected ImageView audioButton;
    protected PromoCardView promoCard;

    protected ProgressBar audioProgress;
    protected Button cardButton;

    protected FloatingActionButton shareButton;
    /**
     * Must be set through setHistory before the first page becomes primary, because setPrimaryItem
     * calls recordPage on it while countWords is true.
     */
    protected PageUrlListener urlListener;

    protected SwipeDisabledViewPager viewPager;
    /**
     * Taken from the current page in setPrimaryItem when that page implements the seek-bar
     * listener, and kept from an earlier page otherwise; showPopup attaches whatever is held here.
     */
    private SeekBar.OnSeekBarChangeListener textSizeListener;

    protected ArticlePagerAdapter pagerAdapter;
    /**
     * Stays -1 until onPageScrolled reports its first page.
     */
    protected int lastScrolledPage = -1;
    protected ArrayList<String> urls;
    /**
     * Index of the shown page in urls; it is -1 when the arguments give none.
     */
    protected int position;
    /**
     * True only after a fresh onCreate, so the next onCreateView does its first-time setup once
     * and then clears the flag.
     */
    protected boolean firstCreate;
    /**
     * While true, each newly primary page is recorded and the word counts are refreshed.
     */
    protected boolean countWords = true;

    protected PopupWindow popupWindow;
    protected TextView wordLimitText;
    protected TextView wordCountText;
    protected ConstraintLayout countsLayout;
    protected String url;
    protected TextView swipeHintText;

    public interface PageUrlListener {
        void recordPage(String url, long duration);
    }

    /**
     * Lets the floating share button be dragged around; a fling throws it away
     * and dragging it off screen hides it.
     */
    private final class SwipeShareTouchListener implements View.OnTouchListener {

        /**
         * Five density-independent pixels converted to pixels; moving past this in either axis
         * stops a release from counting as a tap.
         */
        private final float touchSlop;

        private boolean moved;

        private float downX;

        private float downY;

        private float startX;

        private float startY;

        /**
         * Offset of the latest move from the down point. Both are in the view's own coordinates,
         * which travel with the view, and a fling uses the negated last offset as its direction.
         */
        private float deltaX;
        private float deltaY;
        /**
         * True between a down and an up; move events outside that span are ignored.
         */
        private boolean tracking;

        /**
         * Obtained on a down and recycled on an up, so it is null between gestures.
         */
        private VelocityTracker velocityTracker;
        /**
         * Time of the down event, used to limit a tap to under 175 ms.
         */
        private long downTime;
        private View target;

        private SwipeShareTouchListener(View view) {
            this.touchSlop = DisplayUtils.dpToPx(5.0f);
            this.target = view;
        }

        /**
         * True when the button's horizontal center is left of 0 or past the screen width, its
         * vertical center is above 0, or its bottom edge is below the screen height. For example,
         * on a 1080 by 1920 screen a 168 px button at y 1800 ends at 1968 and counts as off
         * screen.
         */
        private boolean isOutOfScreen() {
            Point screenSize = DisplayUtils.getScreenSize(ArticleViewerFragment.this.getActivity());
            int screenWidth = screenSize.x;
            int screenHeight = screenSize.y;
            int centerX = (int) this.target.getX() + this.target.getWidth() / 2;
            int centerY = (int) this.target.getY() + this.target.getHeight() / 2;
            return centerX < 0 || centerX > screenWidth || centerY < 0 || this.target.getY() + this.target.getHeight() > screenHeight;
        }

        /**
         * onTouch computes velocities over 1000 ms, so they are pixels per second. Either axis
         * above 2000 is enough, so 2500 px/s sideways with no vertical speed is a fling.
         */
        private boolean isFling(float xVelocity, float yVelocity) {
            return Math.abs(xVelocity) > 2000.0f || Math.abs(yVelocity) > 2000.0f;
        }

        /**
         * Consumes every event by returning true, so the button's click listener runs only through
         * performClick on a short tap.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            // On a down, the button's start position is saved so a drag that ends
            // off screen can be put back.
            if (action == MotionEvent.ACTION_DOWN) {
                this.downTime = System.currentTimeMillis();
                this.tracking = true;
                this.moved = false;
                this.downX = motionEvent.getX();
                this.downY = motionEvent.getY();
                this.startX = ArticleViewerFragment.this.shareButton.getX();
                this.startY = ArticleViewerFragment.this.shareButton.getY();
                if (this.velocityTracker == null) {
                    this.velocityTracker = VelocityTracker.obtain();
                } else {
                    this.velocityTracker.clear();
                }
                // The down event seeds the tracker, so the release velocity covers the whole
                // gesture.
                this.velocityTracker.addMovement(motionEvent);
            } else if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE && this.tracking && this.velocityTracker != null) {
                    this.velocityTracker.addMovement(motionEvent);
                    this.deltaX = motionEvent.getX() - this.downX;
                    this.deltaY = motionEvent.getY() - this.downY;
                    // The event coordinates are relative to the view and the view moves by the
                    // same offset, so the button follows the finger; a down at x 50 and a move to
                    // x 70 shifts it 20 px right.
                    view.setX(view.getX() + this.deltaX);
                    view.setY(view.getY() + this.deltaY);
                    if (Math.abs(this.deltaX) > this.touchSlop || Math.abs(this.deltaY) > this.touchSlop) {
                        this.moved = true;
                    }
                }
            } else {
                this.tracking = false;
                if (this.velocityTracker != null) {
                    long elapsed = System.currentTimeMillis() - this.downTime;
                    this.velocityTracker.addMovement(motionEvent);
                    // 1000 gives pixels per second, the unit isFling expects.
                    this.velocityTracker.computeCurrentVelocity(1000);
                    float xVelocity = this.velocityTracker.getXVelocity();
                    float yVelocity = this.velocityTracker.getYVelocity();
                    // The tracker is released before an outcome is chosen, so every branch leaves
                    // it null.
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                    // Outcomes are tried in order. A fling stores circle_share false and throws
                    // the button away. Failing that, a release off screen puts the button back,
                    // stores the same false and hides it. Failing both, a release within 175 ms
                    // that never passed the slop counts as a tap.
                    if (isFling(xVelocity, yVelocity)) {
                        // commit writes at once, so the stored false is in place before
                        // refreshShareButton reads it when the animation ends.
                        PreferenceManager.getDefaultSharedPreferences(ArticleViewerFragment.this.getActivity()).edit().putBoolean("circle_share", false).commit();
                        ArticleViewerFragment.this.animateFlyAway(view, -this.deltaX, -this.deltaY);
                    } else if (isOutOfScreen()) {
                        this.target.setX(this.startX);
                        this.target.setY(this.startY);
                        PreferenceManager.getDefaultSharedPreferences(ArticleViewerFragment.this.getActivity()).edit().putBoolean("circle_share", false).commit();
                        // With circle_share now false, refreshShareButton hides the button.
                        ArticleViewerFragment.this.refreshShareButton();
                        ArticleViewerFragment.this.getActivity().invalidateOptionsMenu();
                    } else if (elapsed < 175 && !this.moved) {
                        view.performClick();
                    }
                }
            }
            return true;
        }
    }

    /**
     * Moves the view 5000 px along the line given by dx and dy over 1.5 s, opposite to their
     * signs; the caller passes the negated drag offset, so the view keeps going in the drag
     * direction. Example: dx -30 and dy -40 give atan(1.333), about 0.927, so absX is 3000 and
     * absY 4000, and the target is 3000 px right and 4000 px down.
     */
    private void animateFlyAway(final View view, final float dx, final float dy) {
        final float screenX = view.getX();
        final float screenY = view.getY();
        // When dx is 0 the float division gives an infinity and atan returns plus or minus pi/2,
        // so the motion is purely vertical.
        double angle = Math.atan(dy / dx);
        double absX = Math.abs(Math.cos(angle) * 5000.0d);
        double absY = Math.abs(Math.sin(angle) * 5000.0d);
        float targetY = dy > 0.0f ? (float) (screenY - absY) : (float) (screenY + absY);
        float targetX = dx > 0.0f ? (float) (screenX - absX) : (float) (screenX + absX);
        ObjectAnimator moveX = ObjectAnimator.ofFloat(view, "x", targetX);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(view, "y", targetY);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(moveX).with(moveY);
        animatorSet.setDuration(1500L);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The view returns to its start before the visibility check. With circle_share
                // stored false by the fling, refreshShareButton hides it, so it sits at its old
                // spot if shown again. isAdded guards the calls because the fragment may be
                // detached during the 1.5 s run.
                view.setX(screenX);
                view.setY(screenY);
                if (ArticleViewerFragment.this.isAdded()) {
                    ArticleViewerFragment.this.refreshShareButton();
                    ArticleViewerFragment.this.getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }
        });
    }

    /**
     * Packs urls, position and a showSwipe flag into the arguments that onCreate and onResume
     * read. showSwipe is true only when the caller is a SwipeCapableFragment, and onResume then
     * skips the swipe hint.
     */
    public static ArticleViewerFragment newInstanceForUrls(Fragment fragment, ArrayList<String> urls, int position) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("urls", urls);
        bundle.putInt("position", position);
        bundle.putBoolean("showSwipe", fragment instanceof SwipeCapableFragment);
        ArticleViewerFragment articleViewerFragment = new ArticleViewerFragment();
        articleViewerFragment.setArguments(bundle);
        return articleViewerFragment;
    }

    public static ArticleViewerFragment newInstanceForUrls(ArrayList<String> urls, int position) {
        // A null fragment fails the instanceof check, so instances made here have showSwipe false.
        return newInstanceForUrls(null, urls, position);
    }

    /**
     * Builds a new text-size popup on each call, sized to the anchor's width and the content's
     * natural height, and drops it below the anchor.
     */
    private void showPopup() {
        LinearLayout linearLayout = (LinearLayout) getActivity().findViewById(R.id.C2);
        View popupView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.i, linearLayout, false);
        View anchorView = getAnchorView();
        int width = anchorView.getWidth();
        // Measuring with 0 for both specs asks for the content's unconstrained size, which then
        // sets the popup height.
        popupView.measure(0, 0);
        int measuredHeight = popupView.getMeasuredHeight();
        this.popupWindow = new PopupWindow(getActivity());
        this.popupWindow.setContentView(popupView);
        this.popupWindow.setWidth(width);
        this.popupWindow.setHeight(measuredHeight);
        // Being focusable with a background drawable lets a touch outside close the popup, which
        // then runs the dismiss listener.
        this.popupWindow.setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.popupWindow.setElevation(0.0f);
        }
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ArticleViewerFragment.popupShown = false;
                ArticleViewerFragment.this.getActivity().invalidateOptionsMenu();
            }
        });
        SeekBar seekBar = (SeekBar) popupView.findViewById(R.id.J0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // TextSize is read as a number string; the default "normal" and any other non-number fail
        // to parse, which leaves progress at 3.
        String textSize = prefs.getString("TextSize", "normal");
        int progress = 3;
        try {
            progress = Integer.valueOf(textSize);
        } catch (Exception unused) {
        }
        seekBar.setProgress(progress);
        seekBar.getProgressDrawable().setColorFilter(ThemeHelper.getAccentColor(getActivity()), PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(ThemeHelper.getAccentColor(getActivity()), PorterDuff.Mode.SRC_IN);
        // The listener belongs to the current page, so moving the thumb reaches that page
        // directly.
        seekBar.setOnSeekBarChangeListener(this.textSizeListener);
        this.popupWindow.showAsDropDown(anchorView, 0, 0);
    }

    /**
     * Two preference flags give three stages. The first call only clears before-ad, the next call
     * shows the hint and sets swipe-shown, and every later call does nothing, so the hint appears
     * at most once while these preferences are kept. The text fades over 2 s after a 2 s delay and
     * is set GONE by a runnable posted for 2 s after showing.
     */
    private void showSwipeHint() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs.getBoolean("before-ad", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("before-ad", false);
            editor.apply();
        } else if (prefs.getBoolean("swipe-shown", false)) {
        } else {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setInterpolator(new AccelerateInterpolator());
            alphaAnimation.setStartOffset(2000L);
            alphaAnimation.setDuration(2000L);
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(alphaAnimation);
            if (this.swipeHintText != null) {
                this.swipeHintText.setVisibility(View.VISIBLE);
                this.swipeHintText.setAnimation(animationSet);
                this.swipeHintText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ArticleViewerFragment.this.swipeHintText.setVisibility(View.GONE);
                    }
                }, 2000L);
            }
            // swipe-shown is stored even when the hint view is absent, so the hint is not tried
            // again.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("swipe-shown", true);
            editor.apply();
        }
    }

    /**
     * On a tablet layout the popup hangs from the activity's search container, otherwise from this
     * fragment's toolbar; showPopup also takes its width from this view.
     */
    protected View getAnchorView() {
        if (DisplayUtils.isTabletLayout(getActivity())) {
            return ((MainActivity) getActivity()).getSearchContainer();
        }
        return this.toolbar;
    }

    @Override
    public void onLoadFinished() {
        if (this.loadingProgress != null) {
            this.loadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The counts show only when ads are enabled and an upgrade is
     * needed, but their texts are filled whenever ads are enabled.
     */
    protected void updateCounts() {
        // Needs the three count views bound, so it can run only after onCreateView. With ads
        // disabled the layout is hidden and the texts are left as they were.
        int visibility = View.GONE;
        if (SettingsFacade.isAdsEnabled()) {
            if (MSDictApp.isUpgradeNeeded(getActivity())) {
                visibility = View.VISIBLE;
            }
            this.wordLimitText.setText(getString(R.string.t0, Integer.valueOf(WordCounter.getTotalWordLimit(requireActivity()))));
            this.wordCountText.setText(getString(R.string.p2, Integer.valueOf(WordCounter.getCurrentPeriodCount(requireActivity()))));
        }
        this.countsLayout.setVisibility(visibility);
    }

    /**
     * The share button gets both a touch listener and a click listener; the touch listener
     * consumes events and calls performClick on a tap, which reaches onClick.
     */
    protected void bindClickListeners() {
        if (this.audioButton != null) {
            this.audioButton.setOnClickListener(this);
        }
        if (this.shareButton != null) {
            this.shareButton.setOnTouchListener(new SwipeShareTouchListener(this.shareButton));
            this.shareButton.setOnClickListener(this);
        }
    }

    public void setHistory(PageUrlListener pageUrlListener) {
        this.urlListener = pageUrlListener;
    }

    /**
     * A null title clears the text; otherwise TextStyler shows it at its smaller size.
     */
    public void showSearchText(String title) {
        if (title != null) {
            TextStyler.apply(this.titleText, title, TextStyler.Size.Smaller);
        } else {
            this.titleText.setText("");
        }
    }

    /**
     * Hides the host's search and content views while an article is open and brings back this
     * fragment's title and audio button. The audio button returns only if updateAudioButton last
     * tagged it show, so a page without sound keeps it hidden. On tablets the fragment's own
     * toolbar is hidden because activity views stand in for it; on phones the activity's toolbar
     * right margin is reset to 0.
     */
    protected void hideMainViews() {
        ((MainActivity) getActivity()).hideOfferBar();
        ((MainActivity) getActivity()).setDrawerIndicator(false);
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getSearchBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getContentView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setTitleVisible(false);
        if (this.titleText != null) {
            this.titleText.setVisibility(View.VISIBLE);
        }
        if (this.audioButton != null && "show".equals(this.audioButton.getTag())) {
            this.audioButton.setVisibility(View.VISIBLE);
        }
        if (DisplayUtils.isTabletLayout(getActivity())) {
            if (this.toolbar != null) {
                this.toolbar.setVisibility(View.GONE);
                return;
            }
            return;
        }
        ((MainActivity) getActivity()).setToolbarRightMargin(0);
    }

    @Override
    public void onPopupRequested() {
        // Set before showPopup, so the menu rebuilt just after sees it true.
        popupShown = true;
        showPopup();
        if (isAdded()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onLoadStarted() {
        if (this.loadingProgress != null) {
            this.loadingProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called back by a page that setPrimaryItem registered while its title was still empty. It
     * shows the title, passes it and the current url to a host that handles lookups, and lets the
     * share button show only for a non-empty title.
     */
    @Override
    public void onLookupResult(String title) {
        showSearchText(title);
        if (getActivity() instanceof ArticleFragment.LookupHandler) {
            ((ArticleFragment.LookupHandler) getActivity()).onTextSelected(title, this.url, false);
        }
        setShareButtonVisible(TextUtils.isEmpty(title));
    }

    private void refreshShareButton() {
        // Passing false leaves visibility to the circle_share preference alone.
        setShareButtonVisible(false);
    }

    public void setPagerHackListener() {
    }

    // The share button is hidden when requested or after the user has thrown it away.
    private void setShareButtonVisible(boolean hidden) {
        // circle_share defaults to true, so the button shows until a fling or an off-screen drop
        // stores false.
        if (!hidden && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("circle_share", true)) {
            this.shareButton.setVisibility(View.VISIBLE);
        } else {
            this.shareButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateAudioButton(String soundUrl) {
        if (this.audioButton != null) {
            // An empty or null sound url hides the button. The tag records the last state so
            // hideMainViews can bring the button back after the host hid it.
            if (TextUtils.isEmpty(soundUrl)) {
                this.audioButton.setVisibility(View.GONE);
                this.audioButton.setTag("hide");
                return;
            }
            this.audioButton.setVisibility(View.VISIBLE);
            this.audioButton.setTag("show");
        }
    }

    @Override
    public void refreshInfo() {
        super.refreshInfo();
        updateCounts();
    }

    /** After a purchase the host refreshes the page; the word counts go once paid. */
    public void onArticleUnloaded() {
        refreshInfo();
    }

    @Override
    public void setSelectionMode(boolean selecting) {
        // While text is being selected, paging, the navigation drawer and the audio button are all
        // locked, and passing false unlocks each again.
        this.viewPager.setSwipeEnabled(!selecting);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).drawerLayout.setDrawerLockMode(selecting ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        this.audioButton.setEnabled(!selecting);
    }

    @Override
    public void onClick(View view) {
        // Actions go to the page the adapter last made primary; this is null before any page is
        // set.
        Fragment currentFragment = this.pagerAdapter.getCurrentFragment();
        if (view == this.audioButton) {
            // When offline, the dictionary is not reported missing and the host is MainActivity,
            // the tap opens the promo action PopupManager picks, with source Article_Audio,
            // instead of playing. Otherwise the current page plays its sound, given what
            // TaskHelper.startProgressLoading returns for this view and audioProgress.
            if (!NetworkUtils.isOnline(getActivity()) && !MainActivity.isDictionaryMissing(getActivity()) && (getActivity() instanceof MainActivity)) {
                PopupManager.PopupType startupAction = PopupManager.getStartupAction(getActivity());
                ((MainActivity) getActivity()).handlePromoAction(startupAction, "Article_Audio");
            } else if (currentFragment instanceof ArticleFragment) {
                ((ArticleFragment) currentFragment).playSound(TaskHelper.startProgressLoading(getActivity(), view, this.audioProgress));
            }
        } else if (view == this.shareButton) {
            if (currentFragment instanceof ArticleFragment) {
                ((ArticleFragment) currentFragment).shareArticle();
                getActivity();
            }
        } else {
            // Clicks from cardButton and any other view land here; only the promo card's content
            // view acts, and it asks the host for its premium prompt with source Article_Card.
            if (this.promoCard != null && this.promoCard.isContentView(view)) {
                getActivity();
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showPremiumPrompt("Article_Card");
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            final ViewTreeObserver viewTreeObserver = this.toolbar.getViewTreeObserver();
            // Re-create the popup once the new layout is known so it matches the anchor size.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ArticleViewerFragment.this.popupWindow.dismiss();
                    ArticleViewerFragment.this.showPopup();
                    // The listener removes itself, so the popup is rebuilt once per configuration
                    // change.
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A fresh create reads urls and position from the arguments and picks url only when
        // position lies within 0 to size minus 1; a restore reads the keys written by
        // onSaveInstanceState. position starts at -1, so a missing position leaves url null.
        if (bundle == null) {
            this.position = -1;
            Bundle arguments = getArguments();
            if (arguments != null) {
                if (arguments.containsKey("urls")) {
                    this.urls = arguments.getStringArrayList("urls");
                }
                if (arguments.containsKey("position")) {
                    this.position = arguments.getInt("position");
                }
                if (this.urls != null && this.position < this.urls.size()) {
                    if (this.position >= 0) {
                        this.url = this.urls.get(this.position);
                    }
                }
            }
            // Only a fresh create sets this, so first-time setup in onCreateView runs once.
            this.firstCreate = true;
        } else {
            if (bundle.containsKey("position")) {
                this.position = bundle.getInt("position");
            }
            if (bundle.containsKey("url")) {
                this.url = bundle.getString("url");
            }
            if (bundle.containsKey("urls")) {
                this.urls = bundle.getStringArrayList("urls");
            }
        }
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.o0, container, false);
        this.toolbar = (Toolbar) view.findViewById(R.id.t4);
        // On a tablet layout the title, audio button and audio progress are the activity's views.
        // The share button is always taken from the activity, which is why onStop hides these
        // views rather than leaving them to this layout.
        if (DisplayUtils.isTabletLayout(getActivity())) {
            this.titleText = ((MainActivity) getActivity()).getTitleText();
            this.audioButton = ((MainActivity) getActivity()).getLogoImage();
            this.audioProgress = ((MainActivity) getActivity()).getProgressBar();
        } else {
            this.titleText = (TextView) this.toolbar.findViewById(R.id.q4);
            this.audioButton = (ImageView) view.findViewById(R.id.V0);
            this.audioProgress = (ProgressBar) view.findViewById(R.id.d1);
        }
        this.shareButton = (FloatingActionButton) getActivity().findViewById(R.id.G0);
        this.viewPager = (SwipeDisabledViewPager) view.findViewById(R.id.B2);
        this.swipeHintText = (TextView) view.findViewById(R.id.Z3);
        this.loadingProgress = (ProgressBar) view.findViewById(R.id.Q2);
        this.wordLimitText = (TextView) view.findViewById(R.id.P3);
        this.wordCountText = (TextView) view.findViewById(R.id.b4);
        this.countsLayout = (ConstraintLayout) view.findViewById(R.id.w0);
        // The count views above must be bound before this call.
        updateCounts();
        this.cardButton = (Button) view.findViewById(R.id.Y);
        this.cardButton.setOnClickListener(this);
        ((MainActivity) getActivity()).clearToolbarMenu();
        bindClickListeners();
        this.pagerAdapter = new ArticlePagerAdapter(getChildFragmentManager());
        // Paired with the removal in onDestroyView.
        this.viewPager.addOnPageChangeListener(this);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(this.position);
        if (this.firstCreate) {
            // On the first view after a fresh create, url is picked again from urls and position
            // before the page is reported selected.
            if (this.urls != null && this.position < this.urls.size()) {
                if (this.position >= 0) {
                    this.url = this.urls.get(this.position);
                }
            }
            onPageSelected(this.position);
            this.firstCreate = false;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The first callback only records the page; later ones update it when the page under the
        // scroll changes.
        int lastPage = this.lastScrolledPage;
        if (lastPage == -1) {
            this.lastScrolledPage = position;
        } else if (lastPage != position) {
            this.lastScrolledPage = position;
            getActivity();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // urls.get throws if position is outside urls. url and position change only when the page
        // actually changes.
        if (this.position != position) {
            // When urls is null, url keeps its old value while position still moves.
            if (this.urls != null) {
                this.url = this.urls.get(position);
            }
            this.position = position;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // hideMainViews and updateCounts run on every resume, so the host views and counts are set
        // again each time the fragment returns.
        hideMainViews();
        // Needs the arguments set by newInstanceForUrls.
        if (!getArguments().getBoolean("showSwipe")) {
            showSwipeHint();
        }
        updateCounts();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys match the restore branch of onCreate.
        bundle.putString("url", this.url);
        bundle.putInt("position", this.position);
        bundle.putStringArrayList("urls", this.urls);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the share button again, as circle_share allows, after onStop hid it.
        refreshShareButton();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing runs the popup's dismiss listener, which clears popupShown.
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
        this.shareButton.setVisibility(View.GONE);
        // On tablets the audio button and title are activity views, so they are hidden here and
        // shown again by hideMainViews on resume.
        if (DisplayUtils.isTabletLayout(getActivity())) {
            if (this.audioButton != null) {
                this.audioButton.setVisibility(View.GONE);
            }
            if (this.titleText != null) {
                this.titleText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pages are created on demand through getItem, one ArticleFragment per url, and
     * currentFragment holds the page the pager last made primary.
     */
    protected class ArticlePagerAdapter extends FragmentStatePagerAdapter {
        private Fragment currentFragment;

        protected ArticlePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public Fragment getCurrentFragment() {
            return this.currentFragment;
        }

        @Override
        public int getCount() {
            // A null or empty list gives no pages.
            if (ArticleViewerFragment.this.urls == null || ArticleViewerFragment.this.urls.size() <= 0) {
                return 0;
            }
            return ArticleViewerFragment.this.urls.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ArticleFragment.newInstance(ArticleViewerFragment.this.urls.get(position));
        }

        /**
         * The pager calls this often for the same page, so everything after the identity check
         * runs once per change of primary page; only the progress listener is set on every call.
         * Order matters: url is updated before recordPage reads it, and currentFragment is
         * replaced before the title and listener wiring that read it.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (object instanceof ArticleFragment) {
                ((ArticleFragment) object).setProgressListener(ArticleViewerFragment.this);
            }
            if (getCurrentFragment() != object) {
                // The pager makes a page primary before it reports the page selected, so the url
                // of this page is taken here.
                ArticleViewerFragment.this.onPageSelected(position);
                ArticleViewerFragment articleViewerFragment = ArticleViewerFragment.this;
                if (articleViewerFragment.countWords) {
                    // Clears the word counter's ignore flag, records the page url with a duration
                    // of -1, then refreshes the counts.
                    WordCounter.setIgnoreCountWord(articleViewerFragment.getActivity(), false);
                    ArticleViewerFragment articleViewerFragment2 = ArticleViewerFragment.this;
                    articleViewerFragment2.urlListener.recordPage(articleViewerFragment2.url, -1L);
                    ArticleViewerFragment.this.updateCounts();
                }
                this.currentFragment = (Fragment) object;
                // The title is cleared first, so an old page's title is not left showing while the
                // new one is pending.
                ArticleViewerFragment.this.showSearchText(null);
                if (ArticleViewerFragment.this.getActivity() instanceof ArticleFragment.LookupHandler) {
                    String title = this.currentFragment != null ? ((ArticleFragment) this.currentFragment).getTitle() : "";
                    // With no title yet, the page gets this fragment as lookup listener so
                    // onLookupResult fills the title later; with a title, it is shown and passed
                    // to the host at once and the listener is removed.
                    if (TextUtils.isEmpty(title)) {
                        ((ArticleFragment) this.currentFragment).setLookupListener(ArticleViewerFragment.this);
                    } else {
                        ArticleViewerFragment.this.showSearchText(title);
                        if (ArticleViewerFragment.this.getActivity() instanceof ArticleFragment.LookupHandler) {
                            ((ArticleFragment.LookupHandler) ArticleViewerFragment.this.getActivity()).onTextSelected(title, ArticleViewerFragment.this.url, false);
                        }
                        ((ArticleFragment) this.currentFragment).setLookupListener(null);
                    }
                }
                // Only a page that implements the seek-bar listener replaces textSizeListener;
                // otherwise the previous page's listener stays.
                if (this.currentFragment instanceof SeekBar.OnSeekBarChangeListener) {
                    ArticleViewerFragment.this.textSizeListener = (SeekBar.OnSeekBarChangeListener) this.currentFragment;
                }
                if (this.currentFragment instanceof ArticleFragment) {
                    ArticleFragment articleFragment = (ArticleFragment) this.currentFragment;
                    articleFragment.persistArticle();
                    String soundUrl = articleFragment.getSoundUrl();
                    ArticleViewerFragment.this.updateAudioButton(soundUrl);
                    // If the page has no sound url yet, this fragment is set as its url listener
                    // so the page can report one later through updateAudioButton; with a url
                    // present, the listener is cleared.
                    if (TextUtils.isEmpty(soundUrl)) {
                        articleFragment.setUrlListener(ArticleViewerFragment.this);
                    } else {
                        articleFragment.setUrlListener(null);
                    }
                    articleFragment.setActionListener(ArticleViewerFragment.this);
                    articleFragment.setArticleListener(ArticleViewerFragment.this);
                    // Share shows only when the page has a title and circle_share allows it.
                    ArticleViewerFragment.this.setShareButtonVisible(!articleFragment.hasTitle());
                }
            }
            super.setPrimaryItem(container, position, object);
        }
    }
}
