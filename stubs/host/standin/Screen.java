// Stand-in for the device's screen and touch panel (a device: plain stand-in): finds the windows the
// app added through WindowManager, delivers finger touches to them as MotionEvents and draws them
// into PNG files.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import obverix.util.ResUtil;

public final class Screen {
    private static long sDownTime;

    private Screen() {}

    /**
     * Switches the display on: frames are drawn as the clock passes (every 16 ms), not at once, so
     * endless animations (the overlay's tutorial) do not keep an idle looper busy for ever.
     */
    public static void on() {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Every window's root view, bottom to top: activity windows below the windows added over them,
     * each group in the order they were added.
     */
    public static List<View> windows() {
        List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        windows.sort(Comparator.comparing(root -> !(root.getLayoutParams() instanceof WindowManager.LayoutParams)
                || ((WindowManager.LayoutParams) root.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION));
        return windows;
    }

    /** The topmost window holding a view of this id name, or null. */
    public static View window(String idName) {
        View found = null;
        int id = ResUtil.getId(RuntimeEnvironment.getApplication(), idName);
        for (View root : windows()) {
            if (root.findViewById(id) != null) {
                found = root;
            }
        }
        return found;
    }

    /** A view of this id name in the topmost window holding one. */
    public static View view(String idName) {
        View root = window(idName);
        return root == null ? null : root.findViewById(ResUtil.getId(RuntimeEnvironment.getApplication(), idName));
    }

    /** The centre of a view on the screen. */
    public static int[] centre(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return new int[] {loc[0] + view.getWidth() / 2, loc[1] + view.getHeight() / 2};
    }

    /** A finger going down, moving or up at screen point x, y on a window. */
    public static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            sDownTime = now;
        }
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        MotionEvent event = MotionEvent.obtain(sDownTime, now, action, x, y, 0);
        // getRawX/Y stay the screen point; getX/Y become relative to the window.
        event.offsetLocation(-loc[0], -loc[1]);
        root.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** A quick tap at the centre of a view, and a frame for what it started (broadcasts, answers). */
    public static void tap(View view) {
        int[] c = centre(view);
        touch(view.getRootView(), MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(view.getRootView(), MotionEvent.ACTION_UP, c[0], c[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger held down on a window for real and looper time, as a long press. */
    public static void hold(View root, float x, float y, long ms) {
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Slides a finger that is down on a window onto a view of another window and lifts it there.
     * The finger follows the view when that window is laid out again under it.
     */
    public static void slideTo(View root, String idName) {
        int[] to = centre(view(idName));
        touch(root, MotionEvent.ACTION_MOVE, to[0], to[1]);
        to = centre(view(idName));
        touch(root, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(root, MotionEvent.ACTION_UP, to[0], to[1]);
    }

    /** Runs what is due and draws the next frame. */
    public static void idle() {
        frame(17);
    }

    /** Runs the main looper for this long, then every window and the video output get a frame. */
    private static void frame(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        vsyncOtherThreads();
        VideoOutput.frame();
    }

    /**
     * The display's vsync for windows shown from other threads' loopers (a dialog opened on a
     * worker thread): Robolectric hands the vsync to one thread's choreographer only, so such a
     * window is never laid out and its pending traversal holds back that thread's other messages.
     */
    private static void vsyncOtherThreads() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Object viewRoot = root.getParent();
            Handler handler = viewRoot == null ? null : ReflectionHelpers.getField(viewRoot, "mHandler");
            if (handler != null && handler.getLooper() != Looper.getMainLooper()) {
                Message traversal = Message.obtain(handler, () -> ReflectionHelpers.callInstanceMethod(viewRoot, "doTraversal"));
                traversal.setAsynchronous(true);
                handler.sendMessage(traversal);
            }
        }
    }

    /** Lets real time and looper time pass together (timers use both). */
    public static void pass(long ms) {
        for (long t = 0; t < ms; t += 100) {
            sleep(100);
            frame(100);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Draws every visible window at its place, bottom to top, as the screen shows them. */
    public static Bitmap drawScreen() {
        Point size = new Point();
        ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealSize(size);
        Bitmap screen = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        for (View root : windows()) {
            if (root.getVisibility() == View.VISIBLE && root.getWidth() > 0) {
                int[] loc = new int[2];
                root.getLocationOnScreen(loc);
                canvas.save();
                canvas.translate(loc[0], loc[1]);
                root.draw(canvas);
                canvas.restore();
            }
        }
        return screen;
    }

    public static File save(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
