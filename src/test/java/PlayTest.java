/*
 * Drives level 0 of the game through its harness and checks the play rules: movement limits,
 * filling lanes by weapon mode, pickups, drawing, weapon lifetimes, walker contact, the lane
 * deadline, and the end of a run at zero energy. Each test starts from an arena with no walkers
 * and no boss. It holds game's lock while it sends keys and steps the screen, then reads back
 * fields of the screen, player, level and the Assets lists. The asserted numbers pin the rules
 * down: 650 starting energy, 234 per filled cell, 117 per walker and 216 per missed deadline.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class PlayTest extends MidletHarness {

    /**
     * Level 0 in play, with no walkers and no boss.
     */
    @Before
    public void playAlone() throws Exception {
        // The later asserts rely on level 0's fixed layout, in which lane 1 wants mode 1 and lane
        // 2 wants mode 0.
        play(0, false);
        clearArena();
    }

    @Test
    public void movingStaysWithinTheBoundsBelowTheMachine() {
        // Holding game's monitor keeps the key events and the steps in one sequence for the whole
        // test.
        synchronized (game) {
            game.keyPressed(LEFT);
            game.keyPressed(UP);
            // A hundred steps with left and up held reach the limits: the player stops at minX and
            // at groundY, the top of its walking area.
            run(screen, 100);
            assertEquals(GameMidlet.minX, screen.player.position.getPosX());
            assertEquals(screen.player.groundY, screen.player.position.getPosY());
            // Each pair of keys is released before the opposite pair is pressed, so two opposite
            // directions are never held at once.
            game.keyReleased(LEFT);
            game.keyReleased(UP);
            game.keyPressed(RIGHT);
            game.keyPressed(DOWN);
            run(screen, 100);
            assertEquals(GameMidlet.maxX, screen.player.position.getPosX());
            assertEquals(GameMidlet.bottomLimit, screen.player.position.getPosY());
            game.keyReleased(RIGHT);
            game.keyReleased(DOWN);
        }
    }

    @Test
    public void aShotOfTheWantedModeFillsTheLaneAndScoresAWrongOneDoesNot() {
        synchronized (game) {
            Level level = (Level) Assets.lists[0].get(0);
            assertEquals(1, Level.slots[1].variant);
            // The trio fires mode 0, so a shot under lane 1, which wants mode 1, leaves the level
            // state and the score at zero.
            fireUnder(1);
            assertEquals("the trio is mode 0, lane 1 wants 1", 0, level.state);
            assertEquals(0, screen.score);
            assertEquals(0, Level.slots[2].variant);
            // Lane 2 wants mode 0, so one cell fills: the state goes to 1 and the score to 234,
            // and the lane then asks for mode 1 for its next cell.
            fireUnder(2);
            assertEquals(1, level.state);
            assertEquals(1, screen.filledCells);
            assertEquals(234, screen.score);
            assertEquals("the lane wants its next cell's mode", 1, Level.slots[2].variant);
            // Pickup kind 4 selects mode 1 (see aPickupChangesTheSelectedMove), which matches the
            // lane's next request.
            give(4);
            fireUnder(2);
            assertEquals(2, level.state);
            give(6);
            fireUnder(2);
            assertEquals(3, level.state);
            // Three filled cells make 3 × 234 = 702 points and leave lane 2 in state 4, which the
            // message calls open.
            assertEquals("a full lane opens", 4, Level.slots[2].state);
            assertEquals(3 * 234, screen.score);
        }
    }

    @Test
    public void aPickupChangesTheSelectedMove() {
        synchronized (game) {
            assertEquals(0, screen.pickMove(screen.inventory));
            Pickup pickup = null;
            // If list 1 holds several pickups of kind 4, the last one wins; with none, pickup
            // stays null and standAt's argument throws.
            for (int i = 0; i < Assets.lists[1].size; i++) {
                Pickup candidate = (Pickup) Assets.lists[1].get(i);
                if (candidate.kind == 4) {
                    pickup = candidate;
                }
            }
            standAt(pickup.position.getPosX(), pickup.position.getPosY());
            run(screen, 2);
            assertTrue(pickup.collected);
            // Collecting kind 4 moves the selected move from 0 to 1 and shows weapon icon frame 2,
            // and the next shot fires mode 1.
            assertEquals(1, screen.pickMove(screen.inventory));
            assertEquals(2, screen.weaponIcon.frame);
            press(FIRE);
            assertEquals(1, screen.player.weapon.mode);
        }
    }

    @Test
    public void energyAndExtrasPickupsAreTaken() {
        synchronized (game) {
            // Both pickups lie under the player: kind 3 adds energy and kind 8 goes onto the
            // extras stack.
            Pickup energy = new Pickup(GameScreen.pickupImages[5], 80, GameMidlet.bottomLimit, 0, 3, null);
            Pickup extra = new Pickup(GameScreen.pickupImages[5], 80, GameMidlet.bottomLimit, 0, 8, null);
            Assets.lists[1].add(energy);
            Assets.lists[1].add(extra);
            standAt(80, GameMidlet.bottomLimit);
            screen.player.energy = 300;
            run(screen, 1);
            // 300 + 130 = 430, so one energy pickup is worth 130.
            assertEquals(430, screen.player.energy);
            assertSame(extra, screen.extras.peek());
        }
    }

    @Test
    public void everyMachineInTheListIsDrawn() {
        synchronized (game) {
            Level level = (Level) Assets.lists[0].get(0);
            // The killed Level is appended to the machine list again, and the paint must then draw
            // keys for two machines: 2 × 3 open lanes = 6.
            level.kill();
            Assets.lists[0].add(level);
            final int[] keys = {0};
            // The Graphics subclass overrides only drawImage and counts draws of the key image;
            // every other call goes to Graphics itself.
            game.paint(new Graphics() {
                public void drawImage(Image image, int x, int y, int anchor) {
                    if (image == GameScreen.keyImage) {
                        keys[0]++;
                    }
                }
            });
            assertEquals("each machine draws a key over its three open lanes", 6, keys[0]);
        }
    }

    @Test
    public void aWalkerHitByTheBeamScores117() {
        synchronized (game) {
            give(6);
            // The walker at (10, groundY + 10) is within the beam's reach of a player at (16,
            // groundY + 40): within 12 steps it leaves list 3 and 117 points are scored.
            standAt(16, screen.player.groundY + 40);
            Bullet bullet = walker(10, screen.player.groundY + 10);
            press(FIRE);
            run(screen, 12);
            assertEquals(117, screen.score);
            assertEquals(0, Assets.lists[3].size);
        }
    }

    @Test
    public void eachWeaponIsFiredAndEnds() {
        synchronized (game) {
            // Each pickup kind selects a weapon, which is fired from the same spot and stepped
            // until isReady turns false.
            int[] pickups = {5, 4, 51, 52, 6};
            for (int i = 0; i < pickups.length; i++) {
                give(pickups[i]);
                standAt(16, GameMidlet.bottomLimit);
                press(FIRE);
                assertTrue(screen.player.weapon.isReady());
                // The 300-step cap ends the loop if a weapon never finishes, so the assertion
                // below fails and reports the mode instead of hanging.
                for (int j = 0; j < 300 && screen.player.weapon.isReady(); j++) {
                    run(screen, 1);
                }
                assertFalse("mode " + screen.player.weapon.mode + " ends", screen.player.weapon.isReady());
            }
        }
    }

    @Test
    public void contactWithAWalkerCostsEnergy() {
        synchronized (game) {
            standAt(80, GameMidlet.bottomLimit);
            walker(80, GameMidlet.bottomLimit);
            run(screen, 7);
            // Seven steps in contact with a walker take energy below the starting 650.
            assertTrue(screen.player.energy < 650);
        }
    }

    @Test
    public void aMissedDeadlineCosts216AndStartsAgain() {
        synchronized (game) {
            Level level = (Level) Assets.lists[0].get(0);
            // A deadline 1 ms in the past makes the next step charge 216 energy (650 → 434) and
            // move the deadline into the future, so the second step charges nothing more.
            level.timer = System.currentTimeMillis() - 1;
            run(screen, 1);
            assertEquals(650 - 216, screen.player.energy);
            assertTrue(level.timer > System.currentTimeMillis());
            run(screen, 1);
            assertEquals(650 - 216, screen.player.energy);
        }
    }

    @Test
    public void energyZeroScattersTheWalkersAndLeadsToTheExitPrompt() throws Exception {
        Bullet bullet;
        synchronized (game) {
            standAt(80, GameMidlet.bottomLimit);
            bullet = walker(80, GameMidlet.bottomLimit);
            screen.player.energy = 50;
            run(screen, 7);
            // With only 50 energy, the contact empties it and sets the walker to status 6; after
            // 70 more steps the player reaches phase 2, but the exit prompt is not shown yet.
            assertEquals(6, bullet.status);
            run(screen, 70);
            assertEquals(2, screen.player.phase);
            assertFalse(screen.hud.showExit);
        }
        // The prompt appears only after real time passes, so the test sleeps 2.1 s outside the
        // lock and then takes one step before expecting it; fire then leads to MenuScreen.
        Thread.sleep(2100);
        synchronized (game) {
            run(screen, 1);
            assertTrue(screen.hud.showExit);
            press(FIRE);
            run(screen, 15);
        }
        waitFor(MenuScreen.class);
    }
}
