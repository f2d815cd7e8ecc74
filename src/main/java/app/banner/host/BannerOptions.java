/*
 * Holds a banner's placement settings: an optional container, a creative size, and a gravity that
 * defaults to BOTTOM. Equality ignores creative size.
 */
package app.banner.host;

import android.view.Gravity;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.CreativeSize;

public class BannerOptions {
    @Nullable
    public ViewGroup container;
    public CreativeSize creativeSize;
    public int gravity = Gravity.BOTTOM;


    @Nullable
    public ViewGroup getContainer() {
        return container;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || BannerOptions.class != o.getClass()) return false;

        BannerOptions that = (BannerOptions) o;
        return (container != null ? container.equals(that.container) : that.container == null) &&
                gravity == that.gravity;
    }

    @Override
    public int hashCode() {
        // Example: a null container with BOTTOM (80) hashes to 31*0+80 = 80.
        return 31 * (container != null ? container.hashCode() : 0) + gravity;
    }
}
