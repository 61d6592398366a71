/**
 * Marks the classes that take part in the frame loop; it declares no members.
 */
public interface FrameListener {
}
