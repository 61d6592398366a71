/*
 * Checks that exit asks for confirmation first, and that settings and progress saved before
 * quitting are read back by a fresh MIDlet start. The in-memory fields are overwritten with other
 * values before the restart, so the asserts pass only if startMidlet restores them from storage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RestartTest extends MidletHarness {

    @Test
    public void exitAsksFirstAndARestartReadsBackWhatWasSaved() throws Exception {
        MenuScreen menu = mainMenu();
        synchronized (game) {
            // The first right soft key shows the item with body text 12; the second declines, and
            // after 60 steps the main menu (kind 0) is current again.
            press(SOFT_RIGHT);
            assertEquals(12, menu.currentItem.bodyText);
            run(menu, 1);
            press(SOFT_RIGHT);
            run(menu, 60);
            assertEquals("declining returns to the main menu", 0, menu.currentItem.kind);
            // Settings are stored through saveSettings and progress through commit, so both stores
            // are tested.
            Robinsons.musicEnabled = false;
            Robinsons.quickStartEnabled = true;
            Robinsons.language = 1;
            Robinsons.saveSettings();
            Robinsons.unlockedLevels = 2;
            Robinsons.bestScores[3] = 777;
            Robinsons.setTutorial(false);
            Robinsons.commit();
            press(SOFT_RIGHT);
            run(menu, 1);
            press(FIRE);
            run(menu, 60);
        }
        // Polls for up to 200 × 25 ms = 5 s for the MIDlet to end.
        for (int i = 0; i < 200 && Robinsons.game != null; i++) {
            Thread.sleep(25);
        }
        assertNull("confirming ends the MIDlet", Robinsons.game);
        Robinsons.musicEnabled = true;
        Robinsons.quickStartEnabled = false;
        Robinsons.language = 0;
        Robinsons.unlockedLevels = 0;
        Robinsons.bestScores[3] = 0;
        Robinsons.setTutorial(true);
        startMidlet();
        assertFalse(Robinsons.musicEnabled);
        assertTrue(Robinsons.quickStartEnabled);
        assertEquals(1, Robinsons.language);
        assertEquals(2, Robinsons.unlockedLevels);
        assertEquals(777, Robinsons.bestScores[3]);
        assertFalse(Robinsons.tutorial);
        assertEquals("the saved language's texts", "Deutsch", GameMidlet.texts[0]);
        // Puts music, quick start, and language 0 with its texts back in memory.
        Robinsons.musicEnabled = true;
        Robinsons.quickStartEnabled = false;
        game.loadLanguage(0);
        Robinsons.language = 0;
    }
}
