/*
 * Checks under Robolectric how three presenters place a BannerView: ActivityAttacher in the
 * activity's content frame, BannerContainerPresenter in a given FrameLayout, and
 * PopupBannerPresenter in a popup window. setUp turns on the simulated system bars through
 * reflection so that insets exist, lets the window draw into the short-edge cutout area, and
 * builds a fresh activity and banner for each test. The shared BannerOptions is changed mid-test
 * to show which option changes a presenter picks up, and when.
 */
package app.banner.test;

import static android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fyber.fairbid.ads.CreativeSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.time.Duration;

import app.banner.host.*;

@RunWith(RobolectricTestRunner.class)
public class BannerPlacementTest {
    private TestActivity a;
    private View decor;
    private BannerView b;
    private final BannerOptions o = new BannerOptions();

    @Before
    public void setUp() throws Exception {
        // Robolectric's own system bars, off by default: status bar 24 px (top inset), navigation 48 px.
        Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
        // Every public method named setBehavior is invoked with the standard status bar and
        // three-button navigation, which gives the 24 px top and 48 px bottom insets the
        // assertions rely on.
        Object u = open(ui.getMethod("systemUiForDefaultDisplay")).invoke(null);
        for (Method m : ui.getMethods()) {
            if (m.getName().equals("setBehavior")) {
                open(m).invoke(u, open(ui.getField("STANDARD_STATUS_BAR")).get(null),
                        open(ui.getField("THREE_BUTTON_NAVIGATION")).get(null));
            }
        }
        a = Robolectric.buildActivity(TestActivity.class).setup().get();
        // In short-edge cutout mode the attacher adds the 24 px status bar inset as a top margin;
        // the first test later clears the mode and expects a margin of 0.
        a.getWindow().getAttributes().layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        decor = a.getWindow().getDecorView();
        b = new BannerView(a, 4);
    }

    private static <T extends AccessibleObject> T open(T t) {
        t.setAccessible(true);
        return t;
    }

    @Test
    public void attacherPlacesInContentAndReaddsOnlyOnWidthChange() {
        o.gravity = Gravity.TOP;
        ActivityAttacher at = new ActivityAttacher(b, o);
        at.attach(b, a);
        assertEquals(android.R.id.content, ((View) b.getParent()).getId());
        placed(Gravity.TOP, 24);
        o.gravity = Gravity.BOTTOM;
        // Gravity is read only on a re-add: the same width of 320 keeps TOP with margin 24 even
        // though the options now say BOTTOM, while the change to 300 re-places the banner at
        // BOTTOM with no margin.
        decor.layout(0, 0, 320, 400);
        placed(Gravity.TOP, 24);
        decor.layout(0, 0, 300, 400);
        placed(Gravity.BOTTOM, 0);
        o.gravity = Gravity.TOP;
        // With the cutout mode cleared, the re-add at width 320 drops the status bar margin to 0.
        a.getWindow().getAttributes().layoutInDisplayCutoutMode = 0;
        decor.layout(0, 0, 320, 400);
        placed(Gravity.TOP, 0);
        at.detach(b);
        assertNull(b.getParent());
        // After detach, a further width change must not re-add the view.
        decor.layout(0, 0, 300, 400);
        assertNull(b.getParent());
    }

    private void placed(int gravity, int topMargin) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) b.getLayoutParams();
        // Every placement is centred horizontally, so only the vertical gravity and the top margin
        // vary.
        assertEquals(gravity | Gravity.CENTER_HORIZONTAL, lp.gravity);
        assertEquals(topMargin, lp.topMargin);
    }

    @Test
    public void containerPresenterFillsTheGivenContainer() {
        FrameLayout c = new FrameLayout(a);
        BannerContainerPresenter p = new BannerContainerPresenter(c);
        p.attach(b, a);
        assertSame(c, b.getParent());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) b.getLayoutParams();
        // -1 is MATCH_PARENT for both width and height, and gravity 1 is CENTER_HORIZONTAL.
        assertEquals("-1 -1 1", lp.width + " " + lp.height + " " + lp.gravity);
        p.detach(b);
        assertNull(b.getParent());
        // A second detach of a view that is already detached must not throw.
        p.detach(b);
    }

    @Test
    public void popupShowsAtTheBottomEdgeRecentresAndDismisses() {
        b.addView(new View(a), new FrameLayout.LayoutParams(200, 50));
        PopupBannerPresenter p = new PopupBannerPresenter(b, o);
        // The low-profile flag is set on the decor before attach, so the test can see it copied
        // onto the banner.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        p.attach(b, a);
        p.onReady(b);
        assertTrue(p.popupWindow.isShowing());
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, b.getSystemUiVisibility());
        // idleFor runs delayed main-looper work before the window position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // x is the 200 px child centred in the 320 px width: (320 - 200) / 2 = 60; after the
        // relayout it is (280 - 200) / 2 = 40.
        assertEquals("60 372", window());
        decor.layout(0, 0, 280, 470);
        assertEquals("40 372", window());
        // A height of -1 makes the offset use the full root height of 470 instead of the banner's
        // 50, still pulling back the 48 px navigation bar.
        b.sizeChangeListener.onSizeChange(200, -1);
        assertEquals(-470 - 48, p.calculateYOffset(b));
        b.sizeChangeListener.onSizeChange(200, 50);
        assertEquals(-50 - 48, p.calculateYOffset(b));
        p.detach(b);
        assertFalse(p.popupWindow.isShowing());
        // The same presenter shows its popup again after a detach.
        p.attach(b, a);
        assertTrue(p.popupWindow.isShowing());
        p.detach(b);
        // A presenter detached before onReady never creates its popup window.
        PopupBannerPresenter late = new PopupBannerPresenter(b, o);
        late.attach(b, a);
        late.detach(b);
        late.onReady(b);
        assertNull(late.popupWindow);
    }

    private String window() {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ((View) b.getParent()).getLayoutParams();
        return lp.x + " " + lp.y;
    }

    @Test
    public void popupOffsetPullsBackFromTheRootBottom() {
        PopupBannerPresenter p = new PopupBannerPresenter(b, o);
        p.attach(b, a);
        // The insets are set directly, so the offset formula is checked against known numbers.
        p.bottomInset = 48;
        p.topInset = 80;
        assertEquals(-1, p.notchHeight);
        // notchHeight -1 adds nothing, and with no creative size the banner counts as 50 px high:
        // -50 - 48.
        assertEquals(-50 - 48, p.calculateYOffset(b));
        o.creativeSize = CreativeSize.Builder.newBuilder().withHeight(150).build();
        assertEquals(-150 - 48, p.calculateYOffset(b));
        // A creative height of 0 falls back to the same 50 px.
        o.creativeSize = CreativeSize.Builder.newBuilder().withHeight(0).build();
        assertEquals(-50 - 48, p.calculateYOffset(b));
        // A notch height of 30 is added back to the bottom offset.
        p.notchHeight = 30;
        assertEquals(-50 - 48 + 30, p.calculateYOffset(b));
        o.gravity = Gravity.TOP;
        // With TOP gravity the offset runs from the root bottom up to the top inset, -470 + 80,
        // less the notch height of 30.
        assertEquals(-470 + 80 - 30, p.calculateYOffset(b));
        decor.layout(0, 0, 470, 470);
        // Once the decor is laid out 470 by 470, the notch term drops out of the TOP offset.
        assertEquals(-470 + 80, p.calculateYOffset(b));
    }
}
