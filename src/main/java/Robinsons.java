/*
 * Holds the game's settings and progress in static fields and stores each group as one record of
 * the "progress" RecordStore, encoded with DataOutputStream and decoded by read in the same field
 * order. Record 1 holds music, vibration and quick start as booleans and the language as an int.
 * Record 2 holds the saved tutorial flag, the unlocked level count and the four best scores.
 * startApp reads both records before it builds the canvas, and destroyApp stops the canvas loop
 * and writes record 2.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It keeps the settings (record 1) and the progress (record 2) in a RecordStore, reads
 * them back at start and starts the game's canvas.
 */
public class Robinsons extends MIDlet {

    /**
     * The tutorial runs while this is set, as on a fresh install.
     */
    public static boolean tutorial = true;

    /**
     * The tutorial value that commit writes; setTutorial keeps it equal to tutorial, while
     * assigning tutorial alone changes nothing that is saved.
     */
    public static boolean savedTutorial = true;

    public static int unlockedLevels;

    /**
     * Written and read in index order, so its length fixes record 2 at 1 + 4 + 4 × 4 = 21 bytes.
     */
    public static int[] bestScores = new int[4];

    public static boolean musicEnabled = true;

    public static boolean vibrationEnabled = true;

    public static boolean quickStartEnabled;

    public static int language;

    public static GameMidlet game;

    protected void startApp() {
        // startApp runs again when the MIDlet resumes from a pause; the check keeps a second
        // canvas and thread from being made.
        if (game == null) {
            read();
            game = new GameMidlet(this);
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Only record 2 is written here; settings reach the store through saveSettings alone.
        game.running = false;
        commit();
    }

    /**
     * Sets the tutorial flag; commit writes it.
     */
    public static void setTutorial(boolean tutorial) {
        Robinsons.tutorial = tutorial;
        savedTutorial = tutorial;
    }

    public static void commit() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The write order must match the read order in read: flag, level count, then the
            // scores.
            out.writeBoolean(savedTutorial);
            out.writeInt(unlockedLevels);
            for (int i = 0; i < bestScores.length; i++) {
                out.writeInt(bestScores[i]);
            }
            write(2, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(musicEnabled);
            out.writeBoolean(vibrationEnabled);
            out.writeBoolean(quickStartEnabled);
            // Three one-byte booleans and a four-byte int make record 1 seven bytes long.
            out.writeInt(language);
            write(1, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Clears the scores and the unlocked levels, brings the tutorial back and turns quick start
     * off.
     */
    public static void resetProgress() {
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        unlockedLevels = 0;
        setTutorial(true);
        quickStartEnabled = false;
        // Both records are written because quick start lives in record 1 and the rest in record 2.
        commit();
        saveSettings();
    }

    public static void setQuickStartEnabled(boolean enabled) {
        quickStartEnabled = enabled;
    }

    private static void write(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            // Record ids start at 1 and setRecord needs an existing id, so empty records are added
            // first: writing record 2 into an empty store adds ids 1 and 2 before setting 2.
            while (store.getNumRecords() < id) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads back what saveSettings and commit wrote; a missing record keeps the defaults.
     */
    public static void read() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            // The size check skips the empty records that write adds as padding, so those fields
            // keep their defaults.
            if (store.getNumRecords() >= 1 && store.getRecordSize(1) > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                musicEnabled = in.readBoolean();
                vibrationEnabled = in.readBoolean();
                quickStartEnabled = in.readBoolean();
                language = in.readInt();
            }
            if (store.getNumRecords() >= 2 && store.getRecordSize(2) > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
                // Goes through setTutorial so the live flag and the saved one both take the stored
                // value.
                setTutorial(in.readBoolean());
                unlockedLevels = in.readInt();
                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
