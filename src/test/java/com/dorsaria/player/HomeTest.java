/*
 * Checks the home screen without entering the game: the file status before and after installGame,
 * the language kept in the ui preferences, the original and optimized modes, the pixels/HD choice
 * kept as the hd flag, and the help dialog.
 */
package com.dorsaria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;

/** Jobs 1 to 5: the home screen. */
public class HomeTest extends AppTest {
    @Test public void startShowsHomeWithFileStatus() throws Exception {
        launch();
        assertTrue(shows("DORSARIA"));
        assertTrue(shows(text(R.string.needs_download)));
        assertTrue(shows(text(R.string.download_play)));
        finish();
        installGame();
        launch();
        assertTrue(shows(text(R.string.ready)));
        assertTrue(shows(text(R.string.play)));
    }

    @Test public void languageSwitchesEveryTextAndIsReadBack() throws Exception {
        launch();
        click(text(R.string.language));
        // Item 0 of the language dialog switches the shown texts to Chinese; item 1 switches back
        // to English, stored as en.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertTrue(shows("设置"));
        assertTrue(shows("需要游戏文件：请下载或导入压缩包。"));
        assertFalse(shows(text(R.string.settings)));
        // Relaunching shows the choice is read back from the ui preferences.
        finish();
        launch();
        assertTrue(shows("导入文件"));
        click("语言");
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertTrue(shows(text(R.string.import_files)));
        assertEquals("en", activity.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("language", null));
    }

    @Test public void originalModeHidesContinueAndQuality() throws Exception {
        installGame();
        // An empty save file is enough for Continue to show.
        saveFile().createNewFile();
        launch();
        assertTrue(shows(text(R.string.continue_save)));
        assertTrue(shows(text(R.string.pixels)));
        click(text(R.string.original));
        // Original mode hides Continue and the picture quality choice, showing the classic picture
        // label instead.
        assertFalse(shows(text(R.string.continue_save)));
        assertFalse(shows(text(R.string.pixels)));
        assertTrue(shows(text(R.string.classic_picture)));
        click(text(R.string.optimized));
        assertTrue(shows(text(R.string.continue_save)));
    }

    @Test public void pixelsIsKeptAsHdFalse() throws Exception {
        launch();
        click(text(R.string.pixels));
        assertFalse(activity.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("hd", true));
        finish();
        launch();
        // After the relaunch, Pixels is selected again from hd being false.
        assertTrue(find(text(R.string.pixels)).isSelected());
        assertFalse(find(text(R.string.hd)).isSelected());
    }

    @Test public void helpOpens() throws Exception {
        launch();
        click(text(R.string.help));
        assertTrue(dialog().isShowing());
        assertEquals(text(R.string.help_body), shadowOf(dialog()).getMessage().toString());
    }
}
