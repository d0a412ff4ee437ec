/*
 * Covers getting game files onto the device, by download from /game.zip or by import through the
 * document picker, and then the game screen. The engine starts only once the surface exists, and
 * its state is read back through the HUD frame's fields. Input arrives as key events, touches on
 * the two ControlsView instances and toolbar buttons; each effect is awaited with waitFor because
 * the engine works on its own thread. Further tests cover pausing, audio focus, the audio track,
 * the quick-action toasts and the More menu's items, chosen by position.
 */
package com.dorsaria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 6 to 18: game files, the game screen and the engine. */
public class GameTest extends AppTest {
    @Test public void downloadAndPlayFetchesInstallsAndStarts() throws Exception {
        launch();
        click(text(R.string.download_play));
        enterGame(1);
        // After the download, the game folder passes GameFiles.valid.
        assertTrue(GameFiles.valid(new File(files(), "game")));
        assertEquals(1, hud("level"));
    }

    @Test public void downloadFailureLeavesHomeUsable() throws Exception {
        // dorsaria.download picks the archive URL; the server has no /missing.zip route, so the
        // download fails. The finally block restores /game.zip for later tests.
        System.setProperty("dorsaria.download", STUB + "/missing.zip");
        try {
            launch();
            click(text(R.string.download_play));
            // The failure is one view holding the load-failed and retry strings joined by a
            // newline.
            waitFor("the failure", () -> shows(text(R.string.load_failed) + "\n" + text(R.string.retry_note)));
            assertTrue(shows(text(R.string.download_play)));
        } finally { System.setProperty("dorsaria.download", STUB + "/game.zip"); }
    }

    @Test public void importInstallsChosenArchiveOrShowsLoadFailed() throws Exception {
        launch();
        File wrong = new File(files(), "notes.txt");
        Files.write(wrong.toPath(), "not an archive".getBytes());
        // A text file is not an archive: load failed is shown and the game folder stays invalid.
        choose(wrong);
        waitFor("load failed", () -> shows(text(R.string.load_failed) + "\n" + text(R.string.retry_note)));
        assertFalse(GameFiles.valid(new File(files(), "game")));
        File archive = new File(files(), "game.zip");
        // One dorsaria.dat entry with the header that installGame writes is enough for the game to
        // start.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("dorsaria.dat"));
            zip.write("DORSARIA-DATA 1\n".getBytes());
        }
        choose(archive);
        enterGame(1);
    }

    @Test public void importRefusesArchiveOverTenMegabytes() throws Exception {
        launch();
        File big = new File(files(), "big.zip");
        // 10 MiB plus one byte; afterwards no file starting with game-import- may be left in the
        // files folder.
        try (FileOutputStream out = new FileOutputStream(big)) { out.write(new byte[10 * 1024 * 1024 + 1]); }
        choose(big);
        waitFor("load failed", () -> shows(text(R.string.load_failed) + "\n" + text(R.string.retry_note)));
        assertEquals(0, files().list((d, n) -> n.startsWith("game-import-")).length);
    }

    private void choose(File file) {
        click(text(R.string.import_files));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(17, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // Answers the picker's request with RESULT_OK and a file URI, as the document picker
        // would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test public void playStartsEngineOnceSurfaceExists() throws Exception {
        installGame();
        launch();
        click(text(R.string.play));
        waitFor("the game screen", () -> !all(SurfaceView.class).isEmpty());
        // The 300 ms pause gives an early engine start time to show up; no Native-Game thread may
        // exist before createSurface.
        Thread.sleep(300);
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Native-Game")));
        createSurface();
        // The first frames show scene 1 with banner 1, and play begins with 3 lives.
        waitFor("the get-ready banner", () -> hud("scene") == 1 && hud("banner") == 1);
        assertEquals(3, hud("lives"));
    }

    @Test public void continueResumesFromTheSave() throws Exception {
        play();
        key(KeyEvent.KEYCODE_SPACE);
        quickSave();
        goHome();
        // The save was taken after one attack, so Continue must bring back a score of 100.
        click(text(R.string.continue_save));
        enterGame(1);
        assertEquals(100, hud("score"));
    }

    @Test public void startLevelExtraIsClamped() throws Exception {
        installGame();
        // start_level 12 is held down to level 7, shown as scene 6 with boss 317.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("start_level", 12));
        click(text(R.string.play));
        enterGame(6);
        assertEquals(7, hud("level"));
        assertEquals(317, hud("boss"));
    }

    @Test public void hudDrawsTheEnginesFrames() throws Exception {
        play();
        GameOverlayView overlay = all(GameOverlayView.class).get(0);
        Bitmap picture = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        // layout gives the view its 320 by 200 size before draw; the pixel near the top must be
        // the given opaque colour, and the one near the bottom stays fully transparent.
        overlay.layout(0, 0, 320, 200);
        overlay.draw(new Canvas(picture));
        assertEquals(0xFF0D1918, picture.getPixel(300, 2));
        assertEquals(0, picture.getPixel(300, 190));
    }

    @Test public void touchControlsPressReleaseAndCount() throws Exception {
        play();
        // In traversal order the first ControlsView is the stick and the second the buttons; a
        // touch at mid-width, 60% down the buttons, attacks.
        ControlsView buttons = all(ControlsView.class).get(1);
        float x = buttons.getWidth() / 2f, y = buttons.getHeight() * .60f;
        long t = SystemClock.uptimeMillis();
        buttons.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor("the attack", () -> hud("score") == 100);
        buttons.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        ControlsView stick = all(ControlsView.class).get(0);
        // The stick touch sits above the stick's 60% line by reach, which is 80% of the smaller of
        // 47% of its width and 24% of its height. For a 200 by 400 stick: min(94, 96) is 94, so
        // reach is 75.2 and the touch lands at y 164.8 against 240. That push is a jump, which
        // raises banner 2.
        float reach = Math.min(stick.getWidth() * .47f, stick.getHeight() * .24f) * .8f;
        stick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight() * .60f - reach, 0));
        waitFor("the jump", () -> hud("banner") == 2);
        stick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test public void hardwareKeysReachTheEngine() throws Exception {
        play();
        // BUTTON_A and SPACE both attack, so two presses give 200; DPAD_UP tries a jump, and ENTER
        // dismisses the banner it raises.
        key(KeyEvent.KEYCODE_BUTTON_A);
        key(KeyEvent.KEYCODE_SPACE);
        waitFor("two attacks", () -> hud("score") == 200);
        key(KeyEvent.KEYCODE_DPAD_UP);
        waitFor("the not-enough-food banner", () -> hud("banner") == 2);
        key(KeyEvent.KEYCODE_ENTER);
        waitFor("the banner to go", () -> hud("banner") == 0);
    }

    @Test public void pauseResumeFocusAndBackgroundHoldTheGame() throws Exception {
        play();
        click(text(R.string.pause));
        assertTrue(shows(text(R.string.resume)));
        // The 100 ms wait lets the pause take hold before time and energy are read. 1.2 s later,
        // even with an attack pressed, neither they nor the score may have moved.
        Thread.sleep(100);
        long time = hud("time"), energy = hud("energy");
        key(KeyEvent.KEYCODE_SPACE);
        Thread.sleep(1200);
        idle();
        assertEquals(0, hud("score"));
        assertEquals(time, hud("time"));
        assertEquals(energy, hud("energy"));
        click(text(R.string.resume));
        // time counts down once play goes on.
        waitFor("the game to go on", () -> hud("time") < time);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Losing audio focus pauses the game just as the Pause button does.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertTrue(shows(text(R.string.resume)));
        click(text(R.string.resume));
        controller.pause();
        idle();
        assertTrue(shows(text(R.string.resume)));
        click(text(R.string.resume));
        // While the activity is paused, Resume does nothing; only after controller.resume does it
        // bring back the Pause button.
        assertTrue(shows(text(R.string.resume)));
        controller.resume();
        click(text(R.string.resume));
        assertTrue(shows(text(R.string.pause)));
    }

    @Test public void soundPlaysAndIsDroppedWhenPaused() throws Exception {
        play();
        // The engine and its track are private fields, read by reflection.
        NativeEngine engine = (NativeEngine) field(activity, "engine");
        waitFor("the audio track", () -> audio(engine) != null);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, audio(engine).getPlayState());
        click(text(R.string.pause));
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, audio(engine).getPlayState());
        // A write while paused: afterwards the track still reports 22050 Hz, not the 44100 passed
        // in.
        engine.writeAudio(new short[64], 44100);
        assertEquals(22050, audio(engine).getSampleRate());
    }

    private static AudioTrack audio(NativeEngine engine) {
        try { return (AudioTrack) field(engine, "audio"); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    @Test public void quickActionsAnswerWithToasts() throws Exception {
        play();
        click(text(R.string.load));
        confirm();
        assertEquals(text(R.string.no_save), toast());
        // The load dialog leaves the game paused, and Save while paused only answers resume_first,
        // so Resume comes first.
        click(text(R.string.resume));
        quickSave();
        assertTrue(saveFile().isFile());
        // Each quick save also leaves one file in cloud-inbox for the cloud panel.
        assertEquals(1, new File(files(), "cloud-inbox").list().length);
        key(KeyEvent.KEYCODE_SPACE);
        waitFor("the attack", () -> hud("score") == 100);
        click(text(R.string.load));
        confirm();
        waitFor("the load", () -> text(R.string.load_ok).equals(toast()));
        // The save was made before the attack, so loading it brings the score back to 0.
        waitFor("the saved score", () -> hud("score") == 0);
        click(text(R.string.heal));
        waitFor("the heal", () -> text(R.string.heal_ok).equals(toast()));
        click(text(R.string.extra_life));
        waitFor("the life", () -> text(R.string.life_added).equals(toast()));
        waitFor("four lives", () -> hud("lives") == 4);
        click(text(R.string.pause));
        click(text(R.string.save));
        assertEquals(text(R.string.resume_first), toast());
    }

    @Test public void moreMenuSwitchesModeAndRelaunches() throws Exception {
        play();
        click(text(R.string.more) + " ···");
        // The More dialog lists 7 items; item 0 switches mode and, once confirmed, relaunches the
        // game.
        assertEquals(7, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        confirm();
        // After the relaunch there is a SurfaceView but no GameOverlayView, and the original mode
        // hides Save.
        waitFor("the relaunch", () -> !all(SurfaceView.class).isEmpty() && all(GameOverlayView.class).isEmpty());
        createSurface();
        assertTrue(shows(text(R.string.original)));
        assertFalse(shows(text(R.string.save)));
    }

    @Test public void restartAndHomeReturnToHome() throws Exception {
        play();
        click(text(R.string.more) + " ···");
        // Item 4 is restart and item 5, used by goHome, is home; both end on the home screen once
        // confirmed.
        shadowOf(dialog()).clickOnItem(4);
        idle();
        assertEquals(text(R.string.restart_title), shadowOf(dialog()).getTitle().toString());
        confirm();
        waitFor("the home screen", () -> shows(text(R.string.finished)));
        click(text(R.string.play));
        enterGame(1);
        // Back in the game asks first, with the home dialog.
        activity.onBackPressed();
        idle();
        assertEquals(text(R.string.home_title), shadowOf(dialog()).getTitle().toString());
        confirm();
        waitFor("the home screen", () -> shows(text(R.string.finished)));
    }

    /** Home from the More menu, confirmed. */
    private void goHome() throws Exception {
        click(text(R.string.more) + " ···");
        shadowOf(dialog()).clickOnItem(5);
        idle();
        confirm();
        waitFor("the home screen", () -> shows(text(R.string.finished)));
    }
}
