/*
 * A FrameLayout that requests a banner through the mediation manager, shows the returned banner
 * view inside itself, and can refresh it on a schedule. load sends one request per view, and its
 * first display result goes through onDisplayResult to onBannerResult. For the first result,
 * onBannerResult sets up refreshing, then showBanner swaps the wrapper. The view swap and the
 * destruction of the old banner happen on the callback executor. The refresh task is gated by two
 * pause signals plus the activity tracker, combined in a compound signal, and the window and
 * visibility callbacks keep the visibility signal current. Load, click and error events reach
 * bannerListener and reflectively named activity methods, always posted to the callback executor.
 */
package app.banner.host;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.fyber.fairbid.ads.CreativeSize;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.sdk.core.runtime.common.ActivityTracker;
import app.sdk.core.runtime.common.CallbackExecutor;
import app.sdk.core.runtime.common.CompoundPauseSignal;
import app.sdk.core.refresh.RefreshScheduler;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"unused", "java:S1874"})
public class BannerView extends FrameLayout {

    // Set once by destroy through compareAndSet and cleared by load. It is checked before
    // refreshing, before applying sizes, and when a result arrives late.
    public final AtomicBoolean destroyed = new AtomicBoolean(false);
    // Makes load one-shot, even when that first call fails for lack of a placement id.
    public final AtomicBoolean loadCalled = new AtomicBoolean(false);
    // True when the first non-refresh result carried a positive refresh interval.
    public final AtomicBoolean refreshEnabled = new AtomicBoolean(false);
    // Flipped only on real transitions, so each attach or detach triggers at most one visibility
    // check.
    public final AtomicBoolean attachedToWindow = new AtomicBoolean(false);
    public final ScheduledThreadPoolExecutor scheduler;
    public final CallbackExecutor callbackExecutor;

    // Paused whenever the banner cannot be seen. It is one input of compoundSignal, which gates
    // refreshing.
    public final PauseSignal visibilitySignal = new PauseSignal("Banner visibility");
    // Paused when the wrapper reports after a size change that it cannot refresh.
    public final PauseSignal expandedSignal = new PauseSignal("Expanded banner");


    // Any value of zero or below counts as no placement in load.
    public int placementId = -1;

    // Completed by onFirstDisplayEvent for refresh requests. destroyUnusedBanner listens to it to
    // dispose of a fetched banner after destroy.
    public SettableFuture<Pair<DisplayResult, MediationRequest>> firstDisplayResult =
            SettableFuture.create();

    @Nullable
    public BannerListener bannerListener;

    @Nullable
    public BannerOptions internalOptions;

    public final Activity activity;

    // Name of a public activity method taking this view, invoked on load. It is only set by the
    // XML constructor, and when it is null the reflective call is skipped.
    public String onAdLoadedMethod;

    public String onErrorMethod;

    public String onClickMethod;

    @Nullable
    public BannerWrapper bannerWrapper;

    @Nullable
    public BannerWrapper.OnSizeChangeListener sizeChangeListener;

    public MediationRequest mediationRequest;

    public RefreshScheduler refreshScheduler;

    // Created only when refreshing is enabled. destroy unhooks it from its source signals.
    public CompoundPauseSignal compoundSignal;

    public BannerView(final Activity activity, final int placementId) {
        super(activity);
        this.scheduler = ExecutorPool.getInstance();
        this.callbackExecutor = CallbackExecutor.getInstance();

        this.activity = activity;
        this.placementId = placementId;
    }

    public BannerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.scheduler = ExecutorPool.getInstance();
        this.callbackExecutor = CallbackExecutor.getInstance();
        // The inflating context must itself be an Activity; otherwise this cast throws
        // ClassCastException.
        activity = (Activity) context;

        onAdLoadedMethod = attrs.getAttributeValue(null, "onAdLoaded");
        onErrorMethod = attrs.getAttributeValue(null, "onError");
        onClickMethod = attrs.getAttributeValue(null, "onClick");
        String loadAdOnCreate = attrs.getAttributeValue(null, "loadAdOnCreate");
        // Example: "TRUE" lowercases to "true" and counts, while "yes" does not, leaving
        // placementId at -1 until load supplies one.
        if (loadAdOnCreate != null && loadAdOnCreate.toLowerCase(Locale.US).equals("true")) {
            String placement = attrs.getAttributeValue(null, "placementId");

            // isDigitsOnly rejects "-5". Digit strings beyond int range, such as "99999999999",
            // make parseInt throw, and the catch leaves -1.
            if (!TextUtils.isEmpty(placement) &&
                    TextUtils.isDigitsOnly(placement)) {
                try {
                    placementId = Integer.parseInt(placement);
                } catch (Exception e) {
                    // silently fail
                }
            }
        }
    }

    /**
     * Call this to destroy a banner that was previously loaded.
     *
     * @return the result of destroying the wrapped banner, or true if this view was already
     * destroyed.
     */
    public boolean destroy() {

        // Later calls return true and change nothing.
        if (!destroyed.compareAndSet(false, true)) {
            return true;
        }

        boolean success = false;

        // Cleared first so that no size callback reaches the caller during teardown.
        setOnSizeChangeListener(null);

        if (bannerWrapper != null) {
            bannerWrapper.setSizeChangeListener(null);
            // success reflects only the wrapper's own destroy, so it stays false when no banner
            // was ever shown.
            success = bannerWrapper.destroyBanner(true);
            bannerWrapper = null;
        }
        if (mediationRequest != null) {
            // A cancelled request makes attachBanner refuse any banner delivered for it later.
            mediationRequest.setCancelled(true);
        }
        if (compoundSignal != null) {
            // unregister the compound signal from each of its source signals
            for (PauseSignal signal : compoundSignal.signals) {
                // After this, changes in the source signals no longer reach the compound signal.
                signal.listeners.remove(compoundSignal);
            }
        }
        if (refreshScheduler != null) {
            refreshScheduler.stop();
            // With refreshing on, a refresh fetch may still complete. Its banner is destroyed when
            // it succeeds.
            if (refreshEnabled.get()) {
                destroyUnusedBanner();
            }
        }

        setVisibility(View.INVISIBLE);

        return success;
    }

    public final void destroyUnusedBanner() {
        // The listener runs on the callback executor once the future completes. A failed future
        // passes a null pair and is ignored.
        firstDisplayResult.addListener(
                (displayResultAndRequest, throwable) -> {
                    if (displayResultAndRequest != null) {
                        DisplayResult displayResult = displayResultAndRequest.first;
                        // Only a successful display carries a banner that needs destroying.
                        if (displayResult.isSuccess()) {
                            Logger.debug(
                                    "BannerView - The auction is finished but the banner should not be"
                                            + " refreshed - destroying it.");
                            BannerWrapper bannerWrapper = displayResult.getBannerWrapper();
                            if (bannerWrapper != null) {
                                bannerWrapper.destroyBanner(true);
                            }
                        }
                    }
                },
                callbackExecutor);
    }

    /**
     * Marks the banner as not visible and checks its visibility again once the given delay in
     * milliseconds has passed.
     */
    public void updateVisibility(final int inMilli) {
        // Pauses at once, and the delayed check may resume the signal. Example:
        // updateVisibility(500) runs checkVisibility on the callback executor about 500 ms later.
        visibilitySignal.pause();
        scheduler.schedule(this::postVisibilityCheck, inMilli, TimeUnit.MILLISECONDS);
    }

    public void setOnSizeChangeListener(final BannerWrapper.OnSizeChangeListener listener) {
        sizeChangeListener = listener;
    }

    public void setInternalBannerOptions(final BannerOptions options) {
        internalOptions = options;
    }

    /**
     * Call this to load a new Banner. Only the first call per BannerView has an effect.
     *
     * @param placementId The placement id to request, used when this view has no valid
     * placement id yet.
     * @param attachBannerToView Use this field to indicate if a Banner should be added to the view
     * hierarchy upon arrival.
     */
    public void load(final int placementId, final boolean attachBannerToView) {

        if (!loadCalled.compareAndSet(false, true)) {
            return;
        }

        // An id from the constructor or XML wins. Example: constructed with 5, load(7, …) still
        // requests 5; constructed with 0, it requests 7.
        if (this.placementId <= 0) {
            this.placementId = placementId;
        }

        if (this.placementId <= 0) {
            Logger.error("BannerView - There was no proper placement id to request");
            notifyError(
                    createBannerError("There was no proper placement id to request",
                            RequestFailure.CONFIGURATION_ERROR));
            return;
        }
        // Lets a view that was destroyed before its first load still show its banner.
        destroyed.set(false);

        mediationRequest = new MediationRequest(Constants.AdType.BANNER, this.placementId);
        mediationRequest.setExecutorService(scheduler);

        // A 10-second timeout, which refreshBanner copies into each refresh request.
        mediationRequest.setTimeoutMilli(10000);

        // The defaults give BOTTOM gravity and no container.
        if (internalOptions == null) {
            internalOptions = new BannerOptions();
        }

        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) getLayoutParams();

        // Params exist once the view sits in a layout. Width and height may be MATCH_PARENT (-1)
        // or WRAP_CONTENT (-2) and are passed on unchanged.
        if (layoutParams != null) {
            layoutParams.gravity = Gravity.CENTER;
            internalOptions.creativeSize =
                    CreativeSize.Builder.newBuilder()
                            .withWidth(layoutParams.width)
                            .withHeight(layoutParams.height)
                            .build();
        }

        mediationRequest.setInternalBannerOptions(internalOptions);
        MediationManager.getInstance().requestAndShow(mediationRequest);

        // The attach flag is captured here for whenever the first display event, success or
        // failure, arrives.
        mediationRequest.addFirstDisplayEventListener(
                (displayResult, throwable) ->
                        onDisplayResult(attachBannerToView, displayResult, throwable));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Logger.verbose("BannerView - onAttachedToWindow()");

        if (attachedToWindow.compareAndSet(false, true)) {
            checkVisibility();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Logger.verbose("BannerView - onDetachedFromWindow()");

        if (attachedToWindow.compareAndSet(true, false)) {
            checkVisibility();
        }
    }

    @Override
    public void onVisibilityChanged(@NonNull final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        Logger.verbose("BannerView - onVisibilityChanged()");

        // Only VISIBLE triggers a full check. INVISIBLE and GONE go straight to
        // visibilitySignal.pause().
        if (visibility == View.VISIBLE) {
            checkVisibility();
        } else {
            // Pausing needs no window checks, because a hidden view cannot be visible.
            visibilitySignal.pause();
        }
    }

    public int getAdWidth() {
        // Falls back to 320 by 50 when there is no live banner view.
        if (destroyed.get()
                || bannerWrapper == null
                || bannerWrapper.getRealBannerView() == null) {
            return 320;
        }

        return bannerWrapper.getAdWidth();
    }

    public int getAdHeight() {
        if (destroyed.get()
                || bannerWrapper == null
                || bannerWrapper.getRealBannerView() == null) {
            return 50;
        }

        return bannerWrapper.getAdHeight();
    }

    private void onDisplayResult(
            boolean attachBannerToView, DisplayResult displayResult, Throwable throwable) {
        // A null result means the failure is carried by the throwable, and it is reported as
        // UNKNOWN with that message.
        if (displayResult != null) {
            if (displayResult.isSuccess()) {
                onBannerResult(displayResult, mediationRequest, attachBannerToView);
            } else {
                notifyError(
                        createBannerError(
                                displayResult.getErrorMessage(),
                                displayResult.getFetchFailure()));
            }
        } else {
            notifyError(createBannerError(throwable.getMessage(), RequestFailure.UNKNOWN));
        }
    }

    public final void checkVisibility() {
        Logger.verbose(
                "BannerView - updateVisibility() - isShown = "
                        + isShown()
                        + ", attachedToWindow = "
                        + attachedToWindow.get()
                        + ", getWindowVisibility = "
                        + getWindowVisibility()
                        + ", getWindowToken - "
                        + getWindowToken()
                        + ", getApplicationWindowToken - "
                        + getApplicationWindowToken());

        // Differing tokens mean this view sits in a window other than the activity's own, so
        // window visibility is required as well.
        boolean verifyAllParents = getWindowToken() != getApplicationWindowToken();

        if (verifyAllParents) {
            updateKnownVisibility(
                    getWindowVisibility() == View.VISIBLE && isShown() && attachedToWindow.get());
        } else {
            // Inside the activity window, isShown already covers every ancestor.
            updateKnownVisibility(isShown() && attachedToWindow.get());
        }
    }

    // A false couldBeVisible, or no parent, always ends in visibilitySignal.pause(). Inside the
    // activity window with a ViewGroup parent, the decision rests on whether any part of this view
    // is on screen. Otherwise the accessibility node's isVisibleToUser decides.
    public final void updateKnownVisibility(final boolean couldBeVisible) {
        if (couldBeVisible) {
            if (getParent() != null) {
                boolean verifyAllParents = getWindowToken() != getApplicationWindowToken();

                if (!verifyAllParents && getParent() instanceof ViewGroup) {
                    ViewGroup container = (ViewGroup) getParent();
                    final Rect rect = new Rect();
                    container.getHitRect(rect);
                    // Returns false when no part of this view is unclipped on screen, for example
                    // when it is scrolled fully out of its parent.
                    final boolean visibleRectFound = getLocalVisibleRect(rect);
                    if (visibleRectFound) {
                        Logger.verbose(
                                "BannerView - updateKnownVisibility() - Banner is visible");
                        visibilitySignal.resume();
                    } else {
                        Logger.verbose(
                                "BannerView - updateKnownVisibility() - Cannot find local visible"
                                    + " rect - Banner is maybe scrolled outside the screen?");
                        visibilitySignal.pause();
                    }
                } else {
                    // Filling a fresh node lets isVisibleToUser judge visibility for views outside
                    // the activity window. The node is recycled afterwards.
                    final AccessibilityNodeInfo accessibilityNodeInfo =
                            AccessibilityNodeInfo.obtain();
                    onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
                    if (accessibilityNodeInfo.isVisibleToUser()) {
                        Logger.verbose(
                                "BannerView - updateKnownVisibility() - Banner is visible");
                        visibilitySignal.resume();
                    } else {
                        Logger.verbose(
                                "BannerView - updateKnownVisibility() - Banner is not visible");
                        visibilitySignal.pause();
                    }
                    accessibilityNodeInfo.recycle();
                }
            } else {
                Logger.verbose(
                        "BannerView - updateKnownVisibility() - No parent available - Banner is"
                                    + " not visible");
                visibilitySignal.pause();
            }
        } else {
            Logger.verbose(
                    "BannerView - updateKnownVisibility() - Banner is not visible");
            visibilitySignal.pause();
        }
    }

    public final void showBanner(@Nullable BannerWrapper bannerWrapper,
                            MediationRequest cachedMediationRequest,
                            boolean attachBannerToView) {
        // A null wrapper changes nothing; it is only logged.
        if (bannerWrapper != null) {

            cachedMediationRequest.addClickEventListener(
                    (wasClicked) -> onClickEvent(wasClicked));

            if (refreshScheduler != null) {
                refreshScheduler.reset();
            }

            // The field swaps at once on the caller's thread, while the views swap later on the
            // callback executor. getAdWidth therefore reports the new banner before it is on
            // screen.
            BannerWrapper oldBanner = this.bannerWrapper;
            this.bannerWrapper = bannerWrapper;

            mediationRequest = cachedMediationRequest;

            callbackExecutor.execute(
                    () -> swapBanner(
                            attachBannerToView,
                            bannerWrapper,
                            cachedMediationRequest,
                            oldBanner));

            // Each impression-store update of the request just stored starts refreshBanner on the
            // scheduler.
            if (refreshEnabled.get()) {
                listenImpressions();
            }
        } else {
            Logger.error("BannerView - There's an unknown issue with the banner....");
        }
    }

    private void swapBanner(boolean addBannerToView,
                            BannerWrapper bannerWrapper,
                            MediationRequest cachedMediationRequest,
                            BannerWrapper oldWrapper) {
        // The new view goes in first; attachBanner's removeAllViews drops the old view before its
        // wrapper is destroyed below.
        if (addBannerToView) {
            attachBanner(bannerWrapper, cachedMediationRequest);
        }

        // A wrapper delivered again is neither destroyed nor resized.
        if (oldWrapper != null && bannerWrapper != oldWrapper) {
            // destroy the old banner if the old one is different from the new one that is about to
            // be displayed
            oldWrapper.destroyBanner(true);

            // Reads the new wrapper handed in, as destroy() may have cleared the field since. The
            // new size is reported only while not destroyed.
            View bannerView = bannerWrapper.getRealBannerView();
            if (sizeChangeListener != null && bannerView != null && !destroyed.get()) {
                final int width = bannerWrapper.getAdWidth();
                final int height = bannerWrapper.getAdHeight();
                bannerView.setLayoutParams(
                        new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
                bannerView.requestLayout();
                sizeChangeListener.onSizeChange(width, height);
            }
        }
    }

    @UiThread
    public final void attachBanner(@NonNull final BannerWrapper bannerWrapper,
                              @NonNull final MediationRequest cachedMediationRequest) {

        // We shouldn't show any banner for a request that was cancelled.
        if (cachedMediationRequest.isCancelled()) {
            cachedMediationRequest.setAdDisplayed(false);
            return;
        }

        View bannerView = bannerWrapper.getRealBannerView();
        if (bannerView == null) {
            return;
        }

        Logger.debug("BannerView - Attaching the banner to the UI hierarchy");

        // A view can have only one parent, so addView would throw IllegalStateException if the
        // view were still inside another parent.
        final ViewParent possibleParent = bannerView.getParent();
        if (possibleParent != null) {
            ((ViewManager) possibleParent).removeView(bannerView);
        }

        // Drops the previous banner view and any other children.
        removeAllViews();
        final FrameLayout.LayoutParams bannerContainerLayoutParams =
                new FrameLayout.LayoutParams(
                        bannerWrapper.getAdWidth(),
                        bannerWrapper.getAdHeight(),
                        Gravity.CENTER);
        addView(bannerView, bannerContainerLayoutParams);
        // Size reports from the wrapper are applied later on the callback executor.
        bannerWrapper.setSizeChangeListener(
                (width, height) ->
                        onBannerSizeChanged(
                                bannerView,
                                bannerWrapper,
                                width,
                                height));

        // This undoes the INVISIBLE state that destroy sets.
        setVisibility(View.VISIBLE);

        // At this point, the UI would have been ready to show the banner
        visibilitySignal.resume();

        cachedMediationRequest.setAdDisplayed(true);
    }

    private void onBannerSizeChanged(View bannerView, BannerWrapper bannerWrapper, int width,
                                     int height) {
        callbackExecutor.execute(
                () -> applyBannerSize(bannerView, width, height, bannerWrapper));
    }

    private void applyBannerSize(View bannerView, int width, int height,
                                 BannerWrapper bannerWrapper) {
        // Size reports that arrive after destroy are ignored.
        if (destroyed.get()) {
            return;
        }
        bannerView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        if (sizeChangeListener != null) {
            sizeChangeListener.onSizeChange(width, height);
        }

        // A wrapper that cannot refresh pauses the compound signal, and refreshing stops until a
        // later size change allows it.
        if (bannerWrapper.canRefresh()) {
            expandedSignal.resume();
        } else {
            expandedSignal.pause();
        }
    }

    private void onFirstDisplayEvent(MediationRequest mediationRequest, DisplayResult displayResult,
                                     Throwable throwable) {
        // Failures are stored too, so whoever reads the future sees why the refresh failed.
        if (throwable != null) {
            Logger.debug(
                    "BannerView - Banner request finished with an error -"
                            + throwable.getMessage()
                            + "\nSetting its result to be used on the next time interval");
            firstDisplayResult.setException(throwable);
        } else {
            Logger.debug(
                    "BannerView - Banner request finished. Setting its result to be used on the"
                            + " next time interval");
            firstDisplayResult.set(new Pair<>(displayResult, mediationRequest));
        }
    }

    public final void listenImpressions() {
        mediationRequest.addImpressionStoreUpdatedListener(
                this::onImpressionStoreUpdated,
                scheduler);
    }

    @SuppressWarnings("unused")
    private void onImpressionStoreUpdated(Boolean adUpdated, Throwable throwable) {
        // The arguments are ignored; every update starts a new fetch.
        refreshBanner();
    }

    public final void refreshBanner() {
        Logger.debug("BannerView - About to perform a new banner fetch refresh");
        if (destroyed.get()) {
            Logger.debug(
                    "BannerView - The banner has already been destroyed, not proceeding with the"
                            + " refresh...");
            return;
        }
        // A separate request. The field keeps the shown request until showBanner replaces it, and
        // this copies its timeout.
        final MediationRequest mediationRequest = new MediationRequest(Constants.AdType.BANNER, placementId);
        mediationRequest.setTimeoutMilli(this.mediationRequest.getTimeoutMilli());
        mediationRequest.setInternalBannerOptions(internalOptions);
        // Marked as a refresh so that onBannerResult neither rebuilds the scheduler nor fires
        // onLoad again.
        mediationRequest.setRefresh();
        MediationManager.getInstance().requestAndShow(mediationRequest);
        mediationRequest.addFirstDisplayEventListener(
                (displayResult, throwable) ->
                        onFirstDisplayEvent(mediationRequest, displayResult, throwable));
    }

    public final void onBannerResult(
            @NonNull DisplayResult displayResult,
            MediationRequest cachedMediationRequest,
            boolean attachBannerToView) {

        BannerWrapper bannerWrapper = displayResult.getBannerWrapper();

        // A result arriving after destroy is disposed of on the callback executor and never shown.
        if (destroyed.get() && bannerWrapper != null) {
            callbackExecutor.execute(() -> bannerWrapper.destroyBanner(true));
            return;
        }

        if (!cachedMediationRequest.isRefresh()) {
            // Example: an interval of 30 enables refreshing and starts the scheduler at 30
            // seconds. An interval of 0 leaves it off, and no scheduler is made.
            refreshEnabled.set(cachedMediationRequest.getBannerRefreshInterval() > 0);

            if (refreshEnabled.get()) {
                int bannerRefreshInterval = cachedMediationRequest.getBannerRefreshInterval();
                int bannerRefreshLimit = cachedMediationRequest.getBannerRefreshLimit();
                ActivityTracker activityTracker =
                        MediationManager.getInstance().contextRef.activityTracker;
                compoundSignal =
                        new CompoundPauseSignal(
                                "BannerView compound signal",
                                activityTracker,
                                visibilitySignal,
                                expandedSignal);
                RefreshListener refreshListener = new RefreshListener(this, bannerRefreshInterval,
                        bannerRefreshLimit);
                RefreshTask refreshTask =
                        new RefreshTask(this, compoundSignal, scheduler, bannerRefreshInterval,
                                refreshListener,
                                bannerRefreshLimit);
                refreshScheduler = new RefreshScheduler(refreshTask, refreshListener, scheduler);
                refreshScheduler.start(bannerRefreshInterval, TimeUnit.SECONDS);
            }

            // onLoad fires only for the first non-refresh result, just before showBanner.
            postLoad();
        }

        showBanner(bannerWrapper, cachedMediationRequest, attachBannerToView);
    }

    private void onClickEvent(Boolean hasRecordedEvent) {
        postClick();
    }

    private void dispatchLoad() {
        if (bannerListener != null) {
            bannerListener.onLoad(Integer.toString(placementId));
            // When the listener is the activity itself, the reflective call is skipped so the
            // activity is not notified twice.
            if (bannerListener == activity) return;
        }

        // use reflection
        if (onAdLoadedMethod != null) {
            try {
                // getMethod finds only public methods, inherited ones included. Lookup or
                // invocation failures are logged and dropped.
                activity.getClass().getMethod(onAdLoadedMethod, BannerView.class)
                        .invoke(activity, this);
            } catch (NoSuchMethodException
                    | IllegalArgumentException
                    | InvocationTargetException
                    | IllegalAccessException e) {
                Logger.trace(e);
            }
        }
    }

    private void dispatchClick() {
        if (bannerListener != null) {
            bannerListener.onClick(Integer.toString(placementId));
            if (bannerListener == activity) return;
        }

        if (onClickMethod != null) {
            try {
                activity.getClass().getMethod(onClickMethod, BannerView.class)
                        .invoke(activity, this);
            } catch (NoSuchMethodException
                    | IllegalArgumentException
                    | InvocationTargetException
                    | IllegalAccessException e) {
                Logger.trace(e);
            }
        }
    }

    private void dispatchError(BannerError error) {
        if (bannerListener != null) {
            bannerListener.onError(Integer.toString(placementId), error);
            if (bannerListener == activity) return;
        }

        if (onErrorMethod != null) {
            try {
                // The method must take a BannerView and a BannerError, in that order.
                activity.getClass().getMethod(onErrorMethod, BannerView.class, BannerError.class)
                        .invoke(activity, this, error);
            } catch (NoSuchMethodException
                    | IllegalArgumentException
                    | IllegalAccessException
                    | InvocationTargetException e) {
                Logger.trace(e);
            }
        }
    }

    public final void notifyError(BannerError error) {
        // Posted, so the listener is called on the callback executor whichever thread reports the
        // error.
        callbackExecutor.execute(() -> dispatchError(error));
    }

    public final void postLoad() {
        callbackExecutor.execute(this::dispatchLoad);
    }

    public final void postClick() {
        callbackExecutor.execute(this::dispatchClick);
    }

    private void postVisibilityCheck() {
        callbackExecutor.execute(this::checkVisibility);
    }

    // Wraps the message and failure as given; the message may be null, as with a throwable that
    // has none.
    @NonNull
    public static BannerError createBannerError(final String message,
                                                 final RequestFailure failure) {
        return new BannerError() {
            @Override
            public String getErrorMessage() {
                return message;
            }

            @Override
            public RequestFailure getFailure() {
                return failure;
            }
        };
    }
}
