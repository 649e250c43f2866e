/**
 * Shared values built with GameCanvas.toFixed; HALF_TILE is toFixed(3) halved by a right shift.
 */
interface Constants
{
  public static final int FRAME_WIDTH = GameCanvas.toFixed(1);
  public static final int HALF_TILE = GameCanvas.toFixed(3) >> 1;
  public static final int FRAME_COUNT = GameCanvas.toFixed(2);
}
