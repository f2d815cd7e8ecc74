/*
 * Stand-in for an ad network's SDK, which can't be had here: a programmatic network that fills a
 * fetch when its configuration names the instance for the ad type, and shows a plain solid-colour
 * banner. It is not part of the library.
 */
package standin;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.fyber.fairbid.ads.CreativeSize;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.mediation.fetch.CacheKey;

public class StandInAdNetwork extends ProgrammaticNetworkAdapter {

    private final String name;
    private final int color;
    // Fills fetched and not yet shown.
    private final Set<CacheKey> fills = ConcurrentHashMap.newKeySet();

    public StandInAdNetwork(String name, int color) {
        this.name = name;
        this.color = color;
    }

    @Override
    public String getMarketingName() {
        return name;
    }

    @Override
    public String getMarketingVersion() {
        return "1.0";
    }

    @Override
    public boolean isReady(Constants.AdType adType, String instanceId) {
        return fills.contains(new CacheKey(adType, instanceId));
    }

    @Override
    protected SettableFuture<FetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        SettableFuture<FetchResult> result = SettableFuture.create();
        AdapterConfiguration adapterConfiguration = configuration;
        if (adapterConfiguration != null
                && adapterConfiguration.adTypeNames.namesFor(fetchOptions.getAdType()).contains(fetchOptions.getNetworkInstanceId())) {
            fills.add(new CacheKey(fetchOptions.getAdType(), fetchOptions.getNetworkInstanceId()));
            result.set(FetchResult.SUCCESS);
        } else {
            result.set(new FetchResult(RequestFailure.NO_FILL));
        }
        return result;
    }

    /**
     * Uses up the fill and shows a banner of the requested size (320 x 50 when none) on the main
     * thread; a click on it reaches the display's clicks.
     */
    @Override
    public AdDisplay show(MediationRequest request, Constants.AdType adType, String instanceId) {
        fills.remove(new CacheKey(adType, instanceId));
        AdDisplay adDisplay = new AdDisplay();
        CreativeSize size = request.getInternalBannerOptions() != null ? request.getInternalBannerOptions().creativeSize : null;
        int width = size != null && size.getWidth() > 0 ? size.getWidth() : 320;
        int height = size != null && size.getHeight() > 0 ? size.getHeight() : 50;
        new Handler(Looper.getMainLooper()).post(() -> {
            View view = new View(MediationManager.getInstance().contextRef.getApp());
            view.setBackgroundColor(color);
            view.setClickable(true);
            view.setOnClickListener(v -> adDisplay.clickEventStream.sendEvent(true));
            adDisplay.displayEventStream.sendEvent(new DisplayResult(new Banner(view, width, height)));
        });
        return adDisplay;
    }

    /**
     * The shown banner; resize plays a creative that changes its own size.
     */
    public static class Banner implements BannerWrapper {
        private View view;
        private int width;
        private int height;
        private OnSizeChangeListener sizeChangeListener;

        Banner(View view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
        }

        @Override
        public View getRealBannerView() {
            return view;
        }

        @Override
        public int getAdWidth() {
            return width;
        }

        @Override
        public int getAdHeight() {
            return height;
        }

        @Override
        public boolean destroyBanner(boolean removeView) {
            if (view == null) {
                return false;
            }
            if (removeView && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view = null;
            return true;
        }

        @Override
        public void setSizeChangeListener(OnSizeChangeListener listener) {
            sizeChangeListener = listener;
        }

        @Override
        public boolean canRefresh() {
            return true;
        }

        public void resize(int newWidth, int newHeight) {
            width = newWidth;
            height = newHeight;
            if (sizeChangeListener != null) {
                sizeChangeListener.onSizeChange(newWidth, newHeight);
            }
        }
    }
}
