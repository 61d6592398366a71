/*
 * Drives MenuScreen with key codes and checks which item it shows, through bodyText, kind and
 * selected, together with the settings in Robinsons and effects such as the music and platform
 * requests. Most tests open the main menu afresh through mainMenu and reach an entry with select.
 * Since one MIDlet serves every test, the language and quick start tests set those values back at
 * their end.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MenuTest extends MidletHarness {

    /**
     * Moves the main menu's cursor to the entry labelled with text index label.
     */
    static void select(MenuScreen menu, int label) {
        // Labels are compared on the high bits of each entry's value; after ten DOWN presses
        // without a match the assert below fails.
        for (int i = 0; i < 10 && Seeded.highBits(menu.currentItem.values[menu.currentItem.selected]) != label; i++) {
            press(DOWN);
        }
        assertEquals(label, Seeded.highBits(menu.currentItem.values[menu.currentItem.selected]));
        press(FIRE);
    }

    @Test
    public void startPageLeadsToMainMenuWhoseEntriesCycle() throws Exception {
        game.setScreen(new MenuScreen(game, 7, false, 0, 0));
        MenuScreen menu = menu();
        synchronized (game) {
            assertEquals(28, menu.currentItem.bodyText);
            run(menu, 1);
            // The left soft key leaves the start page for the main menu, kind 0.
            press(SOFT_LEFT);
            assertEquals(0, menu.currentItem.kind);
            press(DOWN);
            assertEquals(GameMidlet.texts[3], Seeded.labelOf(menu.currentItem.values[menu.currentItem.selected]));
            press(UP);
            press(UP);
            // Two UP presses from entry 1 wrap past the top to values.length - 3; with eight
            // values that is entry 5.
            assertEquals("the list wraps to its last entry", menu.currentItem.values.length - 3, menu.currentItem.selected);
        }
    }

    @Test
    public void levelSelectBrowsesSkipsLockedLevelsAndStartsAnUnlockedOne() throws Exception {
        // One unlocked level lets level 1 start, while two RIGHT presses reach level 2, which is
        // locked; LEFT then returns to level 1.
        Robinsons.unlockedLevels = 1;
        Robinsons.quickStartEnabled = false;
        Robinsons.setTutorial(false);
        MenuScreen menu = mainMenu();
        synchronized (game) {
            select(menu, 2);
            assertEquals(36, menu.currentItem.bodyText);
            press(RIGHT);
            press(RIGHT);
            assertEquals(2, menu.currentItem.selected);
            press(FIRE);
            run(menu, 2);
            assertNull("a locked level does not start", game.nextScreen);
            press(LEFT);
            press(FIRE);
            run(menu, 2);
        }
        GameScreen screen = (GameScreen) waitFor(GameScreen.class);
        assertEquals(1, screen.levelIndex);
        menu = mainMenu();
        synchronized (game) {
            select(menu, 2);
            press(SOFT_RIGHT);
            assertEquals("back opens the main menu", 0, menu.currentItem.kind);
        }
    }

    @Test
    public void bestScoresShowTheSavedScores() throws Exception {
        // Index 2's score must appear as the third label's text.
        Robinsons.bestScores[2] = 4321;
        MenuScreen menu = mainMenu();
        synchronized (game) {
            select(menu, 3);
            run(menu, 1);
            assertEquals(25, menu.currentItem.bodyText);
            assertEquals("4321", menu.menuLabels[2]);
        }
    }

    @Test
    public void optionsToggleMusicAndQuickStartAndResetProgress() throws Exception {
        Robinsons.musicEnabled = true;
        Robinsons.quickStartEnabled = false;
        Robinsons.unlockedLevels = 3;
        Robinsons.bestScores[1] = 999;
        MenuScreen menu = mainMenu();
        synchronized (game) {
            // Music is playing on the main menu while it is enabled.
            assertTrue(game.musicStarted);
            select(menu, 4);
            run(menu, 1);
            // The first option toggles music off, and a second FIRE turns it back on.
            press(FIRE);
            assertFalse(Robinsons.musicEnabled);
            assertFalse("music stops", game.musicStarted);
            press(FIRE);
            assertTrue("music starts again", game.musicStarted);
            press(DOWN);
            press(FIRE);
            assertTrue(Robinsons.quickStartEnabled);
            press(DOWN);
            // The third option asks for confirmation with text 13; FIRE then resets the progress
            // and returns to the options.
            press(FIRE);
            assertEquals(13, menu.currentItem.bodyText);
            run(menu, 1);
            press(FIRE);
            assertEquals(0, Robinsons.unlockedLevels);
            assertEquals(0, Robinsons.bestScores[1]);
            assertEquals("0", menu.menuLabels[1]);
            assertFalse(menu.toggles[2]);
            assertEquals("back on the options", 27, menu.currentItem.bodyText);
        }
    }

    @Test
    public void quickStartPlaysLevelZeroAtOnce() throws Exception {
        // Set back at the end, as the MIDlet and its statics serve every later test.
        Robinsons.quickStartEnabled = true;
        MenuScreen menu = mainMenu();
        synchronized (game) {
            press(FIRE);
        }
        GameScreen screen = (GameScreen) waitFor(GameScreen.class);
        assertEquals(0, screen.levelIndex);
        Robinsons.quickStartEnabled = false;
    }

    @Test
    public void languageSwitchesTheTextsAndIsKept() throws Exception {
        // Kept to show that the texts reload once language 1 is confirmed.
        String english = GameMidlet.texts[2];
        MenuScreen menu = mainMenu();
        synchronized (game) {
            select(menu, 9);
            run(menu, 1);
            // Each language entry shows its own preview image as the cursor moves.
            assertSame(ImageBank.images[0], menu.previewImage);
            press(DOWN);
            run(menu, 1);
            assertSame(ImageBank.images[1], menu.previewImage);
            press(FIRE);
            assertEquals(14, menu.currentItem.bodyText);
            run(menu, 1);
            press(FIRE);
            // Sixty updates let the language change finish and the main menu come back.
            run(menu, 60);
            assertEquals(0, menu.currentItem.kind);
            assertEquals(1, Robinsons.language);
            assertFalse(english.equals(GameMidlet.texts[2]));
        }
        // Restores language 0 and its texts for later tests.
        game.loadLanguage(0);
        Robinsons.language = 0;
    }

    @Test
    public void helpPagesForwardAndBackThenReturns() throws Exception {
        MenuScreen menu = mainMenu();
        synchronized (game) {
            select(menu, 5);
            run(menu, 1);
            // FIRE turns to the next page and the right soft key goes back; on page 1 it leaves
            // help for the main menu.
            assertTrue(menu.pageCount > 1);
            press(FIRE);
            assertEquals(2, menu.page);
            press(SOFT_RIGHT);
            assertEquals(1, menu.page);
            press(SOFT_RIGHT);
            run(menu, 60);
            assertEquals(0, menu.currentItem.kind);
        }
    }

    @Test
    public void linkPageRequestsTheDescriptorsAddress() throws Exception {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final String[] requested = new String[1];
        // The proxy takes the emulator's place in MIDletBridge: it records platformRequest's
        // argument and answers false, passing every other call to the real emulator, which the
        // finally block puts back.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {MicroEmulator.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("platformRequest")) {
                        requested[0] = (String) args[0];
                        return Boolean.FALSE;
                    }
                    return method.invoke(emulator, args);
                }
            }));
        try {
            MenuScreen menu = mainMenu();
            synchronized (game) {
                select(menu, 74);
                run(menu, 1);
                press(FIRE);
                run(menu, 60);
            }
            // The page must ask for the address given in the descriptor loaded at start.
            assertEquals("http://localhost:8080/", requested[0]);
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
        }
    }

    @Test
    public void hiddenMenuPausesAndSelectResumesItsMusic() throws Exception {
        Robinsons.musicEnabled = true;
        MenuScreen menu = mainMenu();
        // hideNotify pauses the menu and stops its music; while paused DOWN is ignored and FIRE
        // resumes both.
        game.hideNotify();
        synchronized (game) {
            assertTrue(menu.paused);
            assertFalse(game.musicStarted);
            press(DOWN);
            assertEquals("keys wait for the resume", 0, menu.currentItem.selected);
            press(FIRE);
            assertFalse(menu.paused);
            assertTrue(game.musicStarted);
        }
    }
}
