/**
 * Holds one animation's size, delay and offset arrays, stored as given.
 */
public final class FrameData {
  public int width;
  public int height;
  public short[] xOffsets;
  public short[] yOffsets;
  public int delay;

  public FrameData(int width, int height, int delay, short[] xOffsets, short[] yOffsets, byte[] frameBytes) {
    this.width = width;
    this.height = height;
    this.delay = delay;
    this.xOffsets = xOffsets;
    this.yOffsets = yOffsets;
  }
}
