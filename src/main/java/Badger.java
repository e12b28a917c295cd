/*
 * Moves one badger each frame. While dragged, its centre copies the mouse; otherwise it steps one
 * pixel sideways and reverses every STEPS_PER_TURN steps, and it is drawn flipped while heading
 * left. All badgers share one static PApplet, so setProcessing must run before any badger is
 * built. Callers switch dragging with startDragging and stopDragging, and use isMouseOver to pick
 * the badger.
 */
import processing.core.PApplet;
import processing.core.PImage;

/**
 * A badger that dances sideways about where it was put, and can be dragged with the mouse.
 */
public class Badger {

  /**
   * The PApplet that badgers load their image with and read the mouse from.
   */
  private static PApplet processing;

  /**
   * How many steps a badger takes one way before it turns back.
   */
  private static final int STEPS_PER_TURN = 30;

  /**
   * The image this badger is drawn with.
   */
  protected PImage image;

  /**
   * The x-coordinate of this badger's center.
   */
  protected float x;

  /**
   * The y-coordinate of this badger's center.
   */
  protected float y;

  /**
   * The way this badger moves: 1 to the right, -1 to the left.
   */
  private int direction = 1;

  /**
   * Steps taken since the last turn. Starting halfway makes the badger dance about its place.
   */
  private int steps = STEPS_PER_TURN / 2;

  /**
   * Whether this badger is being dragged with the mouse.
   */
  private boolean dragging;

  /**
   * Keeps the PApplet that badgers load their image with and read the mouse from.
   * 
   * @param processing
   *          The PApplet of the running program.
   */
  public static void setProcessing(PApplet processing) {
    Badger.processing = processing;
  }

  /**
   * Creates a badger centred at a position.
   * 
   * @param x
   *          The x-coordinate of the badger's center.
   * @param y
   *          The y-coordinate of the badger's center.
   */
  public Badger(float x, float y) {
    this.x = x;
    this.y = y;
    // This needs setProcessing to have run first, since processing is a static field that starts
    // out null.
    image = processing.loadImage("badger.png");
  }

  /**
   * Moves this badger one frame, following the mouse while dragged and dancing otherwise, and draws it
   * facing the way it moves.
   */
  public void draw() {
    if (dragging) {
      x = processing.mouseX;
      y = processing.mouseY;
    } else {
      // With steps starting at 15, a badger placed at x0 walks 15 pixels right, then 30 left, then
      // 30 right, and so on, so it swings between x0-15 and x0+15. For example, the 16th frame
      // sees steps == 30, resets it to 0, turns, and moves to x0+14.
      if (steps == STEPS_PER_TURN) {
        steps = 0;
        direction = -direction;
      }
      steps++;
      x += direction;
    }
    Utility.drawImage(image, x, y, direction < 0);
  }

  /**
   * Tells whether the mouse is inside this badger's image as drawn.
   * 
   * @return true if the mouse is over this badger
   */
  public boolean isMouseOver() {
    // This is an inclusive box of half the image size around the centre: a 20-pixel-wide image at
    // x=400 catches mouseX from 390 to 410.
    return Math.abs(processing.mouseX - x) <= image.width / 2f && Math.abs(processing.mouseY - y) <= image.height / 2f;
  }

  /**
   * Tells whether this badger is being dragged.
   * 
   * @return true while the badger is dragged
   */
  public boolean isDragging() {
    return dragging;
  }

  /**
   * Starts dragging this badger with the mouse.
   */
  public void startDragging() {
    dragging = true;
  }

  /**
   * Lets go of this badger, which then dances about the place where it was let go.
   */
  public void stopDragging() {
    // stopDragging is called for every badger on each release, so only a badger that was really
    // dragged is re-centred. Resetting resting badgers on every call would keep them from ever
    // reaching a turn.
    if (dragging) {
      steps = STEPS_PER_TURN / 2;
    }
    dragging = false;
  }
}
