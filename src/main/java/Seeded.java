/*
 * Seeded holds an array of packed ints built by one of three constructors, which set kind to the
 * given value, to 1 or to 3. Each constructor ends by calling loadKeys, which copies the last two
 * values into leftKey and rightKey. The kind 1 constructor can also load an icon image. The static
 * helpers unpack a value again: labelOf and highBits read the top half, and lowBits reads the
 * bottom.
 */
import javax.microedition.lcdui.Image;

/**
 * Each value packs two numbers: the high 16 bits come from pairs[i][0] and the low bits from
 * pairs[i][1]. The last two values become leftKey and rightKey.
 */
public final class Seeded implements FrameListener {

    public int[] values;

    public String text;

    public int bodyText;

    public int kind;

    public static int lastOpen;

    public int variant;

    public Image icon;

    public short imageIndex;

    public int checkboxes;

    public int titleText;

    public int leftKey;

    public int rightKey;

    public String label;

    public int selected;

    public Seeded(int[][] pairs, int count, int kind, int bodyText,
                  int titleText) {
        this.kind = kind;
        this.titleText = titleText;
        this.values = new int[count];
        for (int i = 0; i < this.values.length; i++) {
            // pairs[i][1] is ORed in unmasked, so it must lie in 0..0xFFFF to stay in the low
            // half. For example, {3, 7} packs to 196615.
            this.values[i] =
                    (pairs[i][0] << 16 | pairs[i][1]);
        }
        this.bodyText = bodyText;
        loadKeys();
    }

    public Seeded(int[][] pairs, int count, int variant,
                  int bodyText, int titleText, short imageIndex, int checkboxes) {
        this.kind = 1;
        this.variant = variant;
        this.imageIndex = imageIndex;
        // An imageIndex of -1 or lower leaves icon null.
        if (this.imageIndex > -1) {
            this.icon = Assets.loadImage(this.imageIndex);
        }
        this.checkboxes = checkboxes;
        this.titleText = titleText;
        this.values = new int[count];
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] =
                    (pairs[i][0] << 16 | pairs[i][1]);
        }
        this.bodyText = bodyText;
        loadKeys();
    }

    public Seeded(int count) {
        this.kind = 3;
        // Fills count placeholder values counting up from 300, then overwrites the last two slots
        // with fixed keys. Count 2 gives {300, 301, key, key}.
        this.values = new int[count + 2];
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = 300 + i;
        }
        this.values[(this.values.length - 2)] = 24182785;
        this.values[(this.values.length - 1)] = 24051714;
        loadKeys();
    }

    /**
     * Needs at least two values; a count below 2 in the first two constructors throws
     * ArrayIndexOutOfBoundsException here.
     */
    public final void loadKeys() {
        this.leftKey = this.values[this.values.length - 2];
        this.rightKey = this.values[this.values.length - 1];
    }

    public static final String labelOf(int packed) {
        // The mask drops the sign bit, so the text index is 0..32767. 196615 selects texts[3].
        return GameMidlet.texts[(packed & 0x7FFF0000) >> 16];
    }

    public static final int highBits(int packed) {
        return (packed & 0x7FFF0000) >> 16;
    }

    public static final int lowBits(int packed) {
        // Keeps bits 0..14 only, so 7 comes back from 196615.
        return packed & 0x7FFF;
    }
}
