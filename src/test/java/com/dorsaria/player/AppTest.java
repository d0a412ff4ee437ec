/*
 * Base for the Robolectric tests of MainActivity. A class hook brings up StubServer, and launch
 * runs the activity through its start-up. Tests then drive it by the views' shown text and by key
 * events, and read dialogs and toasts through Robolectric shadows. Game state is read by
 * reflection from the frame GameOverlayView holds; because the engine runs on its own thread,
 * checks on it go through waitFor. After each test, finish tears the activity down and waits for
 * the Native-Game thread.
 */
package com.dorsaria.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsaria.stubs.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Launches MainActivity as Android does and drives it as a user would; the stand-in server runs on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The port comes from the stub.port system property, which the run has to set; the same number
     * goes to StubServer.start below.
     */
    static final String STUB = "http://127.0.0.1:" + Integer.getInteger("stub.port");
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass public static void server() throws Exception {
        // BeforeClass runs once per test class, but the server lives on in the JVM, so for a later
        // class the bind fails and the server already running is used as it is.
        try { StubServer.start(Integer.getInteger("stub.port")); } catch (BindException alreadyRunning) { }
    }

    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    MainActivity launch() { return launch(new Intent(Intent.ACTION_MAIN)); }

    /** Ends the activity as Android would and waits for the engine's thread to return. */
    void finish() throws InterruptedException {
        // Tests may call finish themselves and the After hook calls it again; clearing controller
        // makes that second call do nothing.
        if (controller == null) return;
        controller.pause().stop().destroy();
        controller = null;
        // Waits up to five seconds for each thread named Native-Game; join simply returns after
        // the timeout, without failing, if the thread still runs.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("Native-Game")) t.join(5000);
    }

    @After public void close() throws InterruptedException { finish(); }

    static String text(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds. The looper is drained before each check, so UI
        // updates posted from the engine's thread are applied first.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Breadth-first walk of the activity window's views from the decor view; views in a
        // dialog's own window are not reached, which is why dialogs are read through dialog().
        List<View> queue = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        while (!queue.isEmpty()) {
            View v = queue.remove(0);
            if (type.isInstance(v)) found.add(type.cast(v));
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) queue.add(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    TextView find(String text) {
        // The whole text must match exactly, and the view must be shown, meaning it and its
        // ancestors are visible and attached; the first such view in breadth-first order wins.
        for (TextView v : all(TextView.class)) if (v.getText().toString().equals(text) && v.isShown()) return v;
        return null;
    }

    boolean shows(String text) { return find(text) != null; }

    void click(String text) {
        TextView v = find(text);
        assertNotNull("no view shows " + text, v);
        v.performClick();
        idle();
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static void confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static File files() { return RuntimeEnvironment.getApplication().getFilesDir(); }

    static File saveFile() { return new File(files(), "game/native-save.bin"); }

    static void installGame() throws Exception {
        File dir = new File(files(), "game");
        dir.mkdirs();
        Files.write(new File(dir, "dorsaria.dat").toPath(), "DORSARIA-DATA 1\n".getBytes(StandardCharsets.UTF_8));
    }

    /** The host's part: the game screen's surface comes into being. */
    void createSurface() {
        // Only the first SurfaceView is used; its callbacks are copied first so a callback that
        // adds or removes callbacks during surfaceCreated does not upset the loop.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(all(SurfaceView.class).get(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
    }

    /** Waits for the game screen, creates its surface and waits until the engine's frames show the given scene. */
    void enterGame(int scene) throws Exception {
        waitFor("the game screen", () -> !all(SurfaceView.class).isEmpty());
        createSurface();
        // hud gives -1 while no overlay exists, so this keeps waiting until both the game screen
        // and a matching frame are there.
        waitFor("scene " + scene, () -> hud("scene") == scene);
    }

    /** Files present, Play, and on into the level. */
    void play() throws Exception {
        installGame();
        launch();
        click(text(R.string.play));
        enterGame(1);
    }

    /** The Save button, and the engine's answer shown as a toast. */
    void quickSave() throws Exception {
        click(text(R.string.save));
        waitFor("the save", () -> text(R.string.save_ok).equals(toast()));
    }

    /** A value of the frame GameOverlayView draws now. */
    long hud(String name) {
        try {
            List<GameOverlayView> overlays = all(GameOverlayView.class);
            if (overlays.isEmpty()) return -1;
            // Reads the private field current of the first overlay, then the named numeric field
            // of that object; renaming either field turns every use into an AssertionError.
            Object state = field(overlays.get(0), "current");
            return ((Number) field(state, name)).longValue();
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
