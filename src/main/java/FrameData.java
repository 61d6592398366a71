/**
 * Holds one level entry: its position, its type and the x and y arrays of its path, stored as
 * given.
 */
public final class FrameData {
  public int x;
  public int y;
  public short[] pathX;
  public short[] pathY;
  public int type;

  public FrameData(int x, int y, int type, short[] pathX, short[] pathY, byte[] types) {
    this.x = x;
    this.y = y;
    this.type = type;
    this.pathX = pathX;
    this.pathY = pathY;
  }
}
