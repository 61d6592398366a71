import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the phone's fonts: font 0 small and plain in white, font 1 medium and bold in yellow.
 * Lines are one font height plus one apart.
 */
public final class Monster {

    /**
     * The used length of the array that the last wrap returned.
     */
    public static int wrappedLength;

    private static Font font(int font) {
        if (font == 0) {
            return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static int fontHeight(int font) {
        return font(font).getHeight();
    }

    /**
     * Breaks the text into lines no wider than width, at spaces where it can; line breaks already
     * in the text stay.
     */
    public static char[] wrap(int font, String text, int width) {
        Font f = font(font);
        char[] out = new char[text.length() * 2 + 1];
        int length = 0;
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            out[length++] = c;
            if (c == '\n') {
                lineStart = length;
                lastSpace = -1;
                continue;
            }
            if (c == ' ') {
                lastSpace = length - 1;
            }
            if (f.charsWidth(out, lineStart, length - lineStart) > width && length - lineStart > 1) {
                if (lastSpace >= lineStart) {
                    out[lastSpace] = '\n';
                    lineStart = lastSpace + 1;
                } else {
                    out[length - 1] = '\n';
                    out[length++] = c;
                    lineStart = length - 1;
                }
                lastSpace = -1;
            }
        }
        wrappedLength = length;
        return out;
    }

    /**
     * The height of the text's lines.
     */
    public static int textHeight(int font, char[] text) {
        int lines = 1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '\n') {
                lines++;
            }
        }
        return lines * (fontHeight(font) + 1);
    }

    /**
     * Draws each line of the text; a VCENTER anchor centres the whole text on y.
     */
    public static void drawString(int font, Graphics g, String text, int x, int y, int anchor) {
        Font f = font(font);
        g.setFont(f);
        g.setColor(font == 0 ? 0xFFFFFF : 0xFFE040);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight(font, text.toCharArray()) / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            g.drawSubstring(text, start, end - start, x, y, anchor);
            y += f.getHeight() + 1;
            start = end + 1;
        }
    }
}
