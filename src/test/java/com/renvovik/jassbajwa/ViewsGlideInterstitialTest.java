/*
 * Checks custom views and helpers of the app one by one under Robolectric. The list of a screen
 * loses its adapter once the screen is destroyed, the root of audio_main records a hardware
 * canvas's texture limits into BitmapLimits on its first draw and then stops drawing, and
 * AspectRatioImageView sizes itself from its drawable within a share of a named ancestor. A
 * RequestManager built by hand checks the bitmap format the app's Glide setup decodes to. A
 * tracing InterstitialHelperBase subclass shows at which point the action runs for each state, and
 * the last test drives playback to check the static currentItem that the helper's receiver fills;
 * tests reset the static fields they touch.
 */
package com.renvovik.jassbajwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The custom views of audio_main, the app's Glide module and the interstitial helper's rules. */
@RunWith(RobolectricTestRunner.class)
public class ViewsGlideInterstitialTest {

    @Test
    public void screenListDropsItsAdapterWhenTheScreenCloses() throws Exception {
        AppHost host = new AppHost().withServices();
        ActivityController<Activity> screen = host.launch("Audio308089");
        RecyclerView list = (RecyclerView) host.listed(screen.get()).findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        // Runs the full teardown; the list is checked after destroy, when the adapter must be
        // gone.
        screen.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    /** A canvas that reports itself hardware-accelerated, with fixed texture limits. */
    static class HardwareCanvas extends Canvas {
        /**
         * Backed by a small bitmap only so that the Canvas has a target; the limits come from the
         * overrides.
         */
        HardwareCanvas() {
            super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        }

        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 2048;
        }
    }

    @Test
    public void layoutRootRecordsHardwareLimitsOnFirstDraw() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Reset because the limits are static and could keep values from an earlier draw.
        BitmapLimits.maxWidth = 0;
        BitmapLimits.maxHeight = 0;
        View root = LayoutInflater.from(activity).inflate(R.layout.audio_main, null);
        assertTrue(root instanceof MaxTextureSizeLinearLayout);
        assertFalse(root.willNotDraw());
        root.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // A software canvas records nothing, yet the root still turns drawing off, so only its
        // first draw counts.
        assertEquals(0, BitmapLimits.maxWidth);
        assertTrue(root.willNotDraw());

        // A fresh root is needed because the first one no longer draws.
        root = LayoutInflater.from(activity).inflate(R.layout.audio_main, null);
        root.draw(new HardwareCanvas());
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(2048, BitmapLimits.maxHeight);
        assertTrue(root.willNotDraw());
    }

    private static AspectRatioImageView imageView(Activity activity, String fit, int width, int height) {
        // The image may take a quarter of the ancestor's width and half its height; fit says which
        // sides follow the drawable.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.widthRatio, "0.25")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.parentViewId, "@id/contentAdLayout")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void imageViewFollowsItsDrawableWithinItsAncestorShare() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Both sides fit: the ancestor (800x800) allows 200 wide (0.25) and 400 high (0.5).
        AspectRatioImageView view = imageView(activity, "width|height", 100, 50);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.contentAdLayout);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(800, 800));
        ancestor.addView(view);
        // The 1000 given by the spec gives way to the ancestor share: 800 x 0.25 = 200 wide, 800 x
        // 0.5 = 400 high, and the 100x50 drawable at 200 wide is 100 high, within 400.
        int exactly1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        view.measure(exactly1000, exactly1000);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // Width only, with no such ancestor: the height follows the given width.
        view = imageView(activity, "width", 200, 100);
        // Width fixed at 300 and height open: the 200x100 drawable gives 300 x 100 / 200 = 150.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void appGlideDecodesOpaqueImagesAsArgb8888() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A JPEG has no alpha: Glide's default (PREFER_RGB_565) would decode it as RGB_565.
        File jpeg = new File(app.getCacheDir(), "opaque.jpg");
        // An 8x4 RGB image written as JPEG, so the decoder sees a source with no alpha.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        final Bitmap[] decoded = new Bitmap[1];
        // Requests on Glide built for the app (Glide.get(app)), made as Glide.with(appContext)
        // makes them: Glide.with itself needs the support library, which the app does not ship.
        RequestManager glide = new RequestManager(app, new Lifecycle() {
            @Override
            public void addListener(LifecycleListener listener) {
                listener.onStart();
            }
        }, new RequestManagerTreeNode() {
            @Override
            public Set<RequestManager> getDescendants() {
                return Collections.emptySet();
            }
        });
        glide.load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        // Lets the app run until the target has received the bitmap.
        new AppHost().await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return decoded[0] != null;
            }
        });
        // ARGB_8888 here means the app's Glide setup overrides the default decode format.
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }

    /** Shows nothing but records when the show and the action happen. */
    static class TraceHelper extends InterstitialHelperBase {
        /**
         * Each event appends a word, so the word order shows when the action ran.
         */
        final StringBuilder trace = new StringBuilder();
        final int state;
        final boolean shows;

        TraceHelper(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        String run() {
            // The action is handed over once; its place in the trace among show, destroy and stop
            // is what the tests compare.
            show(null, new Runnable() {
                @Override
                public void run() {
                    trace.append("action ");
                }
            });
            trace.append("destroy ");
            onDestroy();
            trace.append("stop ");
            onStop();
            // trim drops the space left after the last word.
            return trace.toString().trim();
        }

        @Override
        protected boolean tryShow(Activity activity) {
            trace.append("show ");
            return shows;
        }

        @Override
        protected boolean isLoaded() {
            return shows;
        }

        @Override
        protected void load() {
        }

        @Override
        protected boolean canShow(Activity activity) {
            return shows;
        }

        @Override
        protected int getState() {
            return state;
        }
    }

    @Test
    public void interstitialActionRunsOnceWhenItsStateSays() {
        // BEFORE_SHOW runs the action before tryShow, AFTER_SHOW right after it, ON_STOP only at
        // onStop, and ON_STOP_OR_DESTROY at onDestroy, the first of the two; each trace has
        // "action" once.
        assertEquals("action show destroy stop", new TraceHelper(InterstitialState.BEFORE_SHOW, true).run());
        assertEquals("show action destroy stop", new TraceHelper(InterstitialState.AFTER_SHOW, true).run());
        assertEquals("show destroy stop action", new TraceHelper(InterstitialState.ON_STOP, true).run());
        assertEquals("show destroy action stop", new TraceHelper(InterstitialState.ON_STOP_OR_DESTROY, true).run());
        // Nothing shown: the action runs at once whatever the state.
        assertEquals("show action destroy stop", new TraceHelper(InterstitialState.ON_STOP, false).run());
    }

    /** Clicks the view, then lets the app run until the playback service is in the state. */
    private static void clickUntil(AppHost host, View view, final AudioService service,
            final AudioService.PlaybackState state) throws Exception {
        view.performClick();
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getPlaybackState() == state;
            }
        });
    }

    @Test
    public void interstitialReceiverTakesTheItemOfAPausedBroadcastWhenAwaited() throws Exception {
        // Every media source reports a 60000 ms duration and no preparation delay, so playback can
        // reach Playing.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        AppHost host = new AppHost().withServices();
        Activity screen = host.launch("Audio308089").get();
        AudioService service = host.service(AudioService.class);
        RecyclerView list = (RecyclerView) host.listed(screen).findViewById(R.id.recycler);
        Application app = RuntimeEnvironment.getApplication();
        // Unregistered in the finally block along with the static fields reset, so neither leaks
        // into other tests.
        InterstitialHelperBase.registerReceiver(app);
        try {
            // Clicking the first row starts its track.
            clickUntil(host, ((ViewGroup) list.getChildAt(0)).getChildAt(0), service, AudioService.PlaybackState.Playing);
            clickUntil(host, screen.findViewById(R.id.pause), service, AudioService.PlaybackState.Paused);
            // Paused while nothing is awaiting, so the receiver stores nothing.
            assertNull(InterstitialHelperBase.currentItem); // not awaited
            InterstitialHelperBase.awaitingCurrentItem = true;
            clickUntil(host, screen.findViewById(R.id.play), service, AudioService.PlaybackState.Playing);
            // Awaiting, but a Playing broadcast is ignored.
            assertNull(InterstitialHelperBase.currentItem); // not Paused
            clickUntil(host, screen.findViewById(R.id.pause), service, AudioService.PlaybackState.Paused);
            // A Paused broadcast while awaiting clears the flag and stores the item, which must be
            // the same track the service is playing.
            assertFalse(InterstitialHelperBase.awaitingCurrentItem);
            assertTrue(service.getCurrentItem().isSameTrack(InterstitialHelperBase.currentItem));
        } finally {
            InterstitialHelperBase.unregisterReceiver(app);
            InterstitialHelperBase.currentItem = null;
            InterstitialHelperBase.awaitingCurrentItem = false;
        }
    }
}
