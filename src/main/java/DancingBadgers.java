/*
 * Keeps the floor colour and the badger list as static state, while main hands control to Utility.
 * setup must fill the list before draw and the input handlers read it. Badgers are painted in list
 * order, so later ones sit on top, yet a press grabs the earliest one under the mouse.
 */
import java.util.ArrayList;

/**
 * Badgers dance on the floor; drag one with the mouse, or press b to add one at the mouse.
 */
public class DancingBadgers {

  /**
   * The colour of the floor.
   */
  protected static int backgroundColor;

  /**
   * The badgers on the floor.
   */
  protected static ArrayList<Badger> badgers;

  /**
   * Starts the program.
   * 
   * @param args
   *          Command line arguments (unused).
   */
  public static void main(String[] args) {
    Utility.runApplication();
  }

  /**
   * Picks the floor colour and places a few badgers at random spots inside the window.
   */
  public static void setup() {
    backgroundColor = Utility.color(255, 218, 185);
    badgers = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      // nextInt(bound) returns 0 to bound-1, so in an 800 by 600 window every centre lands within
      // 0..799 and 0..599.
      badgers.add(new Badger(Utility.randGen.nextInt(Utility.width()), Utility.randGen.nextInt(Utility.height())));
    }
  }

  /**
   * Paints the floor and draws every badger.
   */
  public static void draw() {
    Utility.background(backgroundColor);
    for (Badger badger : badgers) {
      badger.draw();
    }
  }

  /**
   * Runs every frame while the mouse button is down: if no badger is dragged, the first one under the
   * mouse starts being dragged.
   */
  public static void mousePressed() {
    // Because this runs every frame the button is held, returning while any badger is dragged
    // keeps the grab on that one as the mouse passes over others.
    for (Badger badger : badgers) {
      if (badger.isDragging()) {
        return;
      }
    }
    for (Badger badger : badgers) {
      if (badger.isMouseOver()) {
        badger.startDragging();
        return;
      }
    }
  }

  /**
   * Runs every frame while the mouse button is up: no badger is dragged any more.
   */
  public static void mouseReleased() {
    for (Badger badger : badgers) {
      badger.stopDragging();
    }
  }

  /**
   * Adds a badger centred at the mouse when b is pressed.
   */
  public static void keyPressed() {
    if (Utility.key() == 'b' || Utility.key() == 'B') {
      badgers.add(new Badger(Utility.mouseX(), Utility.mouseY()));
    }
  }
}
