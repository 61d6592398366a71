/*
 * Checks rules that need no played level first: key code translation, text wrapping and height,
 * and how a level's lanes fill, open, expire and reopen over time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest extends MidletHarness {

    @Test
    public void keysReachTheScreensAsTheCodesTheyRead() {
        // The directions and fire match the MIDP Canvas game actions UP 1, LEFT 2, RIGHT 5, DOWN 6
        // and FIRE 8. The soft keys become 21 and 22, and 56, the code of key '8', passes through
        // unchanged.
        assertEquals(21, game.translate(SOFT_LEFT));
        assertEquals(22, game.translate(SOFT_RIGHT));
        assertEquals(2, game.translate(LEFT));
        assertEquals(5, game.translate(RIGHT));
        assertEquals(1, game.translate(UP));
        assertEquals(6, game.translate(DOWN));
        assertEquals(8, game.translate(FIRE));
        assertEquals("number keys keep their codes", 56, game.translate(56));
    }

    @Test
    public void wrappedTextBreaksAtSpacesAndKeepsItsLineBreaks() {
        String text = "one two three four five six seven eight nine ten\nend";
        // wrap returns a buffer whose valid length is wrappedLength. At width 60 it may only turn
        // spaces into line breaks, it keeps the break before "end", and it must add at least one
        // break of its own.
        String wrapped = new String(Monster.wrap(0, text, 60), 0, Monster.wrappedLength);
        assertEquals(text.replace('\n', ' '), wrapped.replace('\n', ' '));
        assertTrue(wrapped.indexOf('\n') < wrapped.lastIndexOf('\n'));
        assertTrue(wrapped.endsWith("\nend"));
        // Each line takes the font height plus one pixel.
        assertEquals(wrapped.split("\n").length * (Monster.fontHeight(0) + 1), Monster.textHeight(0, wrapped.toCharArray()));
    }

    @Test
    public void anOpenLaneIsSpentAfterADeadlinesTimeAndTheNinthFillOpensThemAll() throws Exception {
        play(0, false);
        clearArena();
        synchronized (game) {
            Level level = (Level) Assets.lists[0].get(0);
            long now = System.currentTimeMillis();
            // At y 1000 the shot is below the lane's mouth, so findSlot returns -1.
            assertEquals("a shot below the mouth does not land", -1, level.findSlot(Level.slots[1].position.getPosX() + 1, 1000, 1));
            // Three hits with lane 0's wanted mode, each followed by an update, fill the lane and
            // open it (state 4); one more hit of mode 0 leaves level.state at 3.
            for (int cell = 0; cell < 3; cell++) {
                level.findSlot(Level.slots[0].position.getPosX() + 1, 0, Level.slots[0].variant);
                level.update(now, false);
            }
            assertEquals(4, Level.slots[0].state);
            level.findSlot(Level.slots[0].position.getPosX() + 1, 0, 0);
            assertEquals("an open lane takes no more", 3, level.state);
            // Sixty seconds later the open lane drops back to state 3 and timeUp is set.
            level.update(now + 60000, false);
            assertEquals(3, Level.slots[0].state);
            assertTrue("the missed deadline is flagged", level.timeUp);
            // After kill, with the flag cleared, an update leaves all three lanes open and timeUp
            // false.
            level.kill();
            level.timeUp = false;
            level.update(now + 120000, false);
            for (int i = 0; i < 3; i++) {
                assertEquals(4, Level.slots[i].state);
            }
            assertFalse(level.timeUp);
        }
    }
}
