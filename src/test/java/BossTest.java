/*
 * Tests the level 0 boss fight on the running MIDlet. playWithBoss starts the level, keeps the
 * first enemy in list 4 as the boss, clears the arena and puts the boss back alone. The helpers
 * then equip a pickup type and fire from under a lane slot, with the boss moved above the player
 * for the beam. The tests check the win, pause and quit, and the tutorial's stages, each inside
 * the same lock that run and waitFor take.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest extends MidletHarness {

    Enemy boss;

    /**
     * Level 0 in play with its boss but no walkers.
     */
    void playWithBoss(boolean tutorial) throws Exception {
        // Not play(), which presses FIRE past the first message; the tutorial test expects to
        // still see stage 2.
        if (tutorial) {
            // The tutorial's first message takes the place of the opening message.
            Robinsons.setTutorial(true);
            game.setScreen(new GameScreen(game, 0, 1));
            screen = (GameScreen) waitFor(GameScreen.class);
        } else {
            play(0, false);
        }
        synchronized (game) {
            // Read before clearArena, which empties list 4.
            boss = (Enemy) Assets.lists[4].get(0);
            clearArena();
            Assets.lists[4].add(boss);
        }
    }

    /**
     * Fires the beam from under the lane with the boss above the player, once.
     */
    void beamAtBossOver(int lane) {
        // Type 6 gives weapon mode 5.
        give(6);
        standAt(Level.slots[lane].position.getPosX() + 10, screen.player.groundY);
        boss.position.setPosX(screen.player.position.getPosX());
        press(FIRE);
        run(screen, 1);
    }

    void openLaneTwo() {
        fireUnder(2);
        finishLaneTwo();
    }

    /**
     * After the currently selected move, types 4 and 6 are fired under the lane until slot 2
     * reaches state 4.
     */
    void finishLaneTwo() {
        give(4);
        fireUnder(2);
        give(6);
        fireUnder(2);
        assertEquals(4, Level.slots[2].state);
    }

    @Test
    public void aBossBroughtToZeroUnlocksTheNextLevelAndSavesTheBestScore() throws Exception {
        Robinsons.unlockedLevels = 0;
        Robinsons.bestScores[0] = 0;
        playWithBoss(false);
        synchronized (game) {
            openLaneTwo();
            // With health 1 a single beam is enough to bring it to zero.
            boss.health = 1;
            beamAtBossOver(2);
            assertTrue(boss.health <= 0);
            run(screen, 3);
            assertTrue(screen.player.frozen);
            assertEquals(1, screen.hud.stage);
            assertEquals(1, Robinsons.unlockedLevels);
            assertTrue(screen.score > 0);
            assertEquals(screen.score, Robinsons.bestScores[0]);
            assertTrue(screen.hud.newBest);
            // FIRE leaves the result; the menu is then awaited outside the lock, since waitFor
            // polls the loop.
            press(FIRE);
            run(screen, 2);
        }
        MenuScreen menu = menu();
        assertEquals("the level select", 36, menu.currentItem.bodyText);
        assertEquals("on the next level", 1, menu.currentItem.selected);
        assertTrue("with its rating message", menu.showingDetail);
    }

    @Test
    public void pauseStopsTheDeadlineAndQuitLeavesForTheMenu() throws Exception {
        playWithBoss(false);
        synchronized (game) {
            Level level = (Level) Assets.lists[0].get(0);
            long deadline = level.timer;
            press(SOFT_RIGHT);
            assertTrue(screen.hud.finished);
            int x = screen.player.position.getPosX();
            game.keyPressed(LEFT);
            run(screen, 10);
            game.keyReleased(LEFT);
            assertEquals("play stands still", x, screen.player.position.getPosX());
            // The wait lies between pause and resume, so the deadline must move back by at least
            // these 300 ms.
            Thread.sleep(300);
            press(FIRE);
            run(screen, 1);
            assertFalse(screen.hud.finished);
            assertTrue(level.timer >= deadline + 300);
        }
        // Losing visibility pauses play again without any key press.
        game.hideNotify();
        synchronized (game) {
            assertTrue(screen.hud.finished);
            press(SOFT_RIGHT);
            run(screen, 15);
        }
        assertEquals(0, menu().currentItem.kind);
    }

    @Test
    public void theTutorialAdvancesItsStagesAndIsNotShownAfterItEnds() throws Exception {
        playWithBoss(true);
        synchronized (game) {
            assertEquals(2, screen.hud.stage);
            press(FIRE);
            Pickup pickup = null;
            // Finds a lying pickup of type 5, which gives mode 0; standing on it collects it and
            // moves the tutorial to stage 3.
            for (int i = 0; i < Assets.lists[1].size; i++) {
                if (((Pickup) Assets.lists[1].get(i)).kind == 5) {
                    pickup = (Pickup) Assets.lists[1].get(i);
                }
            }
            standAt(pickup.position.getPosX(), pickup.position.getPosY());
            run(screen, 2);
            assertEquals(3, screen.hud.stage);
            press(FIRE);
            fireUnder(2);
            assertEquals(4, screen.hud.stage);
            press(FIRE);
            finishLaneTwo();
            // The boss's health is left as the level sets it, so up to five beams are fired until
            // the end stage appears.
            for (int i = 0; i < 5 && screen.hud.stage != 5; i++) {
                beamAtBossOver(2);
            }
            assertEquals(5, screen.hud.stage);
            press(FIRE);
            run(screen, 2);
        }
        menu();
        assertFalse(Robinsons.tutorial);
        // After FIRE this later game's hud is at stage -1 rather than a tutorial stage, and the
        // level asked for is played.
        game.setScreen(new GameScreen(game, 1, 1));
        GameScreen later = (GameScreen) waitFor(GameScreen.class);
        synchronized (game) {
            press(FIRE);
            run(later, 3);
            assertEquals(-1, later.hud.stage);
            assertEquals("the level asked for, not the tutorial's", 1, later.levelIndex);
        }
    }
}
