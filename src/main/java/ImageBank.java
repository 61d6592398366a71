import javax.microedition.lcdui.Image;

/**
 * The preview images of the language options, loaded when first shown.
 */
public final class ImageBank {

    public static Image[] images = new Image[GameMidlet.languageCount];

    public static Image current;

    /**
     * The preview of option n, image 1010 + n.
     */
    public static Image getImage(int n) {
        if (images[n] == null) {
            images[n] = Assets.loadImage((short) (1010 + n));
        }
        current = images[n];
        return current;
    }
}
