// Stand-in (device): the phone the app runs on. It replaces the device's display, GL driver and
// touch screen: it hosts MainActivity under Robolectric, gives libGDX real GL through a GLFW window
// (LWJGL3, Mesa, an X display it starts itself if needed), runs the renderer on its own GL thread as
// GLSurfaceView would, turns taps and the Back key into Android input events, and lets Apps answer
// the intents the activity starts.
package com.drabelia.aigreenscreen.device;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.drabelia.aigreenscreen.ExtractVideoFramesToTexture;
import com.drabelia.aigreenscreen.MainActivity;
import com.drabelia.aigreenscreen.MainApp;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts MainActivity with real GL. Use from a test run with {@link DeviceRunner}, on the test
 * thread (Robolectric's main thread): start, then frame/tap/drag/back/screenshot, then close.
 * Coordinates are window pixels with a top-left origin, as Android view coordinates are.
 */
public class Device {
    private final boolean interactive;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AndroidGraphics graphics;
    private View view;
    private GL10 gl10;
    private long window;
    private int width, height;
    private ExecutorService glThread;
    private long lastIdle;
    private long downTime;
    private boolean pressed;
    private float lastX, lastY;

    /** A hidden window, for tests. */
    public Device() {
        this(false);
    }

    /**
     * @param interactive true shows the window and turns its mouse buttons into touches and the
     *                    Escape key into Back
     */
    public Device(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Builds and resumes MainActivity with the given launch intent (null for a plain launch), then
     * creates the w x h GL surface; the app's create() and resize() have run when this returns.
     */
    public MainActivity start(Intent intent, int w, int h) throws Exception {
        width = w;
        height = h;
        ensureDisplay();
        // A new app process: FileProvider's static cache would keep an earlier activity's folders,
        // and the trimmer engine the last video an earlier one opened.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Field lastPath = ExtractVideoFramesToTexture.class.getDeclaredField("lastPath");
        lastPath.setAccessible(true);
        lastPath.set(null, null);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        graphics = (AndroidGraphics) activity.getGraphics();
        view = graphics.getView();
        // Robolectric never gives GLSurfaceView a surface, so its own GL thread would wait forever.
        Field f = GLSurfaceView.class.getDeclaredField("mGLThread");
        f.setAccessible(true);
        Object thread = f.get(view);
        thread.getClass().getMethod("requestExitAndWait").invoke(thread);

        GLFWErrorCallback.createPrint(System.err).set();
        synchronized (ShadowEGL14.GLFW_LOCK) {
            if (!GLFW.glfwInit()) throw new IllegalStateException("glfwInit failed");
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, interactive ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_RED_BITS, 8);
            GLFW.glfwWindowHint(GLFW.GLFW_GREEN_BITS, 8);
            GLFW.glfwWindowHint(GLFW.GLFW_BLUE_BITS, 8);
            GLFW.glfwWindowHint(GLFW.GLFW_ALPHA_BITS, 8);
            GLFW.glfwWindowHint(GLFW.GLFW_DEPTH_BITS, 16);
            GLFW.glfwWindowHint(GLFW.GLFW_STENCIL_BITS, 8);
            window = GLFW.glfwCreateWindow(w, h, String.valueOf(activity.getTitle()), 0, 0);
        }
        if (window == 0) throw new IllegalStateException("glfwCreateWindow failed");
        if (interactive) {
            GLFW.glfwSetMouseButtonCallback(window, (win, button, action, mods) -> {
                if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;
                pressed = action == GLFW.GLFW_PRESS;
                double[] x = new double[1], y = new double[1];
                GLFW.glfwGetCursorPos(win, x, y);
                touch(pressed ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, (float) x[0], (float) y[0]);
            });
            GLFW.glfwSetCursorPosCallback(window, (win, x, y) -> {
                if (pressed) touch(MotionEvent.ACTION_MOVE, (float) x, (float) y);
            });
            GLFW.glfwSetKeyCallback(window, (win, key, scancode, action, mods) -> {
                if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS) {
                    key(KeyEvent.ACTION_DOWN);
                    key(KeyEvent.ACTION_UP);
                }
            });
        }
        gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "glGetString": return GL11.glGetString((Integer) args[0]);
                        case "glViewport": GL11.glViewport((Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3]); return null;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "GL10";
                        default: return null;
                    }
                });
        glThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "test-GLThread"));
        lastIdle = System.nanoTime();
        onGl(() -> {
            GLFW.glfwMakeContextCurrent(window);
            GL.createCapabilities();
            GLFW.glfwSwapInterval(0);
            // Must come before onSurfaceCreated, else libGDX installs AndroidGL20 over the fake GLES.
            Constructor<?> c = Class.forName("com.badlogic.gdx.backends.lwjgl3.Lwjgl3GL20").getDeclaredConstructor();
            c.setAccessible(true);
            graphics.setGL20((GL20) c.newInstance());
            graphics.onSurfaceCreated(gl10, null);
            graphics.onSurfaceChanged(gl10, w, h);
            return null;
        });
        idle();
        return activity;
    }

    /** The activity start() built. */
    public MainActivity activity() {
        return activity;
    }

    /** False once the window was closed or the activity is finishing. */
    public boolean isOpen() {
        return !GLFW.glfwWindowShouldClose(window) && !activity.isFinishing();
    }

    /**
     * Renders one frame on the GL thread, then runs the main looper (the UI thread's posts, with
     * its clock advanced by the real time that passed) and lets Apps answer started intents.
     */
    public void frame() throws Exception {
        drawFrame(null);
    }

    /** Renders n frames. */
    public void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) frame();
    }

    /** Renders frames until the condition holds; false if it did not within timeoutMs. */
    public boolean frameUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            frame();
        }
        return true;
    }

    /** Runs GL work on the GL thread (the one holding the context) and returns its result. */
    public <T> T onGl(Callable<T> work) throws Exception {
        return await(glThread.submit(work));
    }

    /** Touches down and up at (x, y), a frame after each. */
    public void tap(float x, float y) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frame();
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    /** Drags a finger from (x1, y1) to (x2, y2) in the given number of moves, a frame after each. */
    public void drag(float x1, float y1, float x2, float y2, int steps) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frame();
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
            frame();
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frame();
    }

    /** Presses and releases the Back key, then renders a frame. */
    public void back() throws Exception {
        key(KeyEvent.ACTION_DOWN);
        key(KeyEvent.ACTION_UP);
        frame();
    }

    /**
     * The window position of the centre of the first visible actor on MainApp's stage that matches,
     * or null when none does.
     */
    public Vector2 locate(Predicate<Actor> match) throws Exception {
        return onGl(() -> {
            Stage stage = ((MainApp) activity.getApplicationListener()).stage;
            Actor a = find(stage.getRoot(), match);
            return a == null ? null : stage.stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2)));
        });
    }

    /** Taps the centre of the first visible matching actor; false when there is none. */
    public boolean tapActor(Predicate<Actor> match) throws Exception {
        Vector2 p = locate(match);
        if (p != null) tap(p.x, p.y);
        return p != null;
    }

    /** The first visible actor in the tree under a that matches, or null. */
    public static Actor find(Actor a, Predicate<Actor> match) {
        if (!a.isVisible()) return null;
        if (match.test(a)) return a;
        if (a instanceof Group) {
            for (Actor c : ((Group) a).getChildren()) {
                Actor found = find(c, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Renders a frame and writes it to a PNG file, top row first. */
    public void screenshot(File file) throws Exception {
        drawFrame(() -> {
            Pixmap p = new Pixmap(width, height, Pixmap.Format.RGBA8888);
            byte[] px = ScreenUtils.getFrameBufferPixels(0, 0, width, height, true);
            BufferUtils.copy(px, 0, p.getPixels(), px.length);
            PixmapIO.writePNG(new FileHandle(file), p);
            p.dispose();
        });
    }

    /**
     * Finishes and destroys the activity while the GL thread keeps rendering (the app's pause and
     * dispose run there, as on a device), then releases the context and the window.
     */
    public void close() throws Exception {
        if (activity != null && !controller.get().isDestroyed()) {
            if (pressed) {
                // The finger leaves with the window, before the closing frames read the touch.
                pressed = false;
                touch(MotionEvent.ACTION_UP, lastX, lastY);
            }
            activity.finish();
            Future<?> rendering = glThread.submit(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                    graphics.onDrawFrame(gl10);
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            controller.pause().stop().destroy();
            rendering.cancel(true);
        }
        if (glThread != null) {
            glThread.submit(() -> {
                GL.setCapabilities(null);
                GLFW.glfwMakeContextCurrent(0);
            });
            glThread.shutdown();
            glThread.awaitTermination(30, TimeUnit.SECONDS);
            glThread = null;
        }
        if (window != 0) {
            // GLFW stays initialised: app threads of this start (a trimmer, a player) may still
            // hold EGL14 contexts, which glfwTerminate would destroy under them.
            synchronized (ShadowEGL14.GLFW_LOCK) {
                GLFW.glfwDestroyWindow(window);
            }
            ShadowEGL14.reset();
            GLFW.glfwSetErrorCallback(null).free();
            window = 0;
        }
        Apps.started.clear();
    }

    private void drawFrame(Runnable beforeSwap) throws Exception {
        onGl(() -> {
            graphics.onDrawFrame(gl10);
            if (beforeSwap != null) beforeSwap.run();
            synchronized (ShadowEGL14.GLFW_LOCK) {
                GLFW.glfwSwapBuffers(window);
            }
            return null;
        });
        synchronized (ShadowEGL14.GLFW_LOCK) {
            GLFW.glfwPollEvents();
        }
        idle();
        Apps.answer(activity);
        idle();
    }

    /** Waits for GL work while the UI thread keeps running its posts, as on a device. */
    private <T> T await(Future<T> f) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!f.isDone()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("GL thread timed out");
            idle();
            Thread.sleep(1);
        }
        return f.get();
    }

    /** Runs the main looper's due posts, its clock moved on by the real time since the last run. */
    private void idle() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor((now - lastIdle) / 1000000, TimeUnit.MILLISECONDS);
        lastIdle = now;
    }

    /** Delivers a one-finger touch event to the GL view; libGDX reads it at the next frame. */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        lastX = x;
        lastY = y;
        MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Delivers a Back key event to the activity's window, which hands it to the focused GL view. */
    private void key(int action) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0));
    }

    /**
     * Makes sure the display named by DISPLAY (":N") accepts clients; if nothing listens there, an
     * Xvfb is started on it for the rest of the JVM.
     */
    private static synchronized void ensureDisplay() throws Exception {
        String display = System.getenv("DISPLAY");
        if (display == null || !display.matches(":\\d+(\\.\\d+)?")) {
            throw new IllegalStateException("DISPLAY must be set to :N (the pom's xvfb.display), not " + display);
        }
        String n = display.substring(1).replaceAll("\\..*", "");
        File socket = new File("/tmp/.X11-unix/X" + n);
        if (socket.exists()) {
            try (SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX)) {
                ch.connect(UnixDomainSocketAddress.of(socket.toPath()));
                return;
            } catch (Exception e) {
                // Stale socket of a server that is gone.
            }
        }
        socket.delete();
        new File("/tmp/.X" + n + "-lock").delete();
        File log = new File("target/xvfb.log");
        log.getAbsoluteFile().getParentFile().mkdirs();
        Process xvfb = new ProcessBuilder("Xvfb", ":" + n, "-screen", "0", "1280x1024x24", "-nolisten", "tcp", "-noreset", "-displayfd", "1")
                .redirectError(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(xvfb::destroy));
        // Xvfb writes the display number once it accepts clients.
        BufferedReader out = new BufferedReader(new InputStreamReader(xvfb.getInputStream()));
        ExecutorService reader = Executors.newSingleThreadExecutor();
        Future<String> ready = reader.submit(out::readLine);
        reader.shutdown();
        if (ready.get(20, TimeUnit.SECONDS) == null) throw new IllegalStateException("Xvfb did not start, see " + log);
    }
}
