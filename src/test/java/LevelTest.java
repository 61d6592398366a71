/*
 * Starts each of the four levels with the tutorial off and checks what its sprite lists hold at
 * the opening message and again after 300 updates without input; count tallies the sprites of one
 * kind in a list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest extends MidletHarness {

    static int count(int list, int kind) {
        int n = 0;
        for (int i = 0; i < Assets.lists[list].size; i++) {
            if (((AnimatedSprite) Assets.lists[list].get(i)).kind == kind) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void eachLevelOpensWithItsMachineBossWalkersAndPickups() throws Exception {
        // Boss kinds by level index: level 0 expects 13, level 3 expects 14.
        int[] bosses = {13, 11, 12, 14};
        for (int level = 0; level < 4; level++) {
            Robinsons.setTutorial(false);
            game.setScreen(new GameScreen(game, level, 1));
            GameScreen screen = (GameScreen) waitFor(GameScreen.class);
            synchronized (game) {
                assertEquals("the opening message", 0, screen.hud.stage);
                assertEquals(1, count(0, 9));
                assertEquals(bosses[level], ((Enemy) Assets.lists[4].get(0)).kind);
                assertTrue(count(3, 1) >= 2);
                assertTrue(count(1, 4) + count(1, 5) + count(1, 6) >= 4);
                assertEquals(3, Level.slots.length);
                press(FIRE);
                assertEquals(-1, screen.hud.stage);
                // Running this long must not end the level: the screen, the boss and the single
                // kind 9 sprite remain.
                run(screen, 300);
                assertSame(screen, game.screen);
                assertEquals(bosses[level], ((Enemy) Assets.lists[4].get(0)).kind);
                assertEquals(1, count(0, 9));
            }
        }
    }
}
