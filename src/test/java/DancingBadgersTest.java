/*
 * Starts the real program once and steers it frame by frame. After the first frame the loop is
 * stopped, each check asks for frames explicitly, and mouse and key input goes in through
 * postEvent as a user's would. All tests share the same running app and badger list, so changes
 * made by one carry into the next. Order(1) makes the start-up test run before any test has added
 * or moved badgers.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the program once as a user does and drives it with the PApplet's own input events.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DancingBadgersTest {

  /**
   * The running sketch, shared by every test once start has found it.
   */
  private static PApplet app;

  @BeforeAll
  static void start() throws InterruptedException {
    DancingBadgers.main(new String[0]);
    // Waiting for one drawn frame means setup has run and the badger list exists.
    while (Utility.processing == null || Utility.processing.frameCount < 1) {
      Thread.sleep(10);
    }
    app = Utility.processing;
    // From here on a frame is drawn only when frames() asks for one.
    app.noLoop();
    Thread.sleep(300);
  }

  /** Draws n frames, one at a time, and waits for each to finish. */
  private static void frames(int n) throws InterruptedException {
    for (int i = 0; i < n; i++) {
      // Polling frameCount until it reaches next makes each redraw finish before the assertions
      // read badger state.
      int next = app.frameCount + 1;
      app.redraw();
      while (app.frameCount < next) {
        Thread.sleep(1);
      }
    }
  }

  private static void mouse(int action, int x, int y) {
    // This is a left-button event with click count 1 and no modifiers. The PApplet handles posted
    // events as it draws later frames, which is why each action here is followed by frames.
    app.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
  }

  private static void key(int action, char key) {
    app.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, Character.toUpperCase(key), false));
  }

  @Test
  @Order(1)
  void startShowsBadgersOnThePaintedFloor() throws InterruptedException {
    assertEquals(800, Utility.width());
    assertEquals(600, Utility.height());
    assertEquals(5, DancingBadgers.badgers.size());
    for (Badger badger : DancingBadgers.badgers) {
      // a badger moves at most one pixel a frame
      assertTrue(badger.x >= -app.frameCount && badger.x < 800 + app.frameCount, "x " + badger.x);
      assertTrue(badger.y >= 0 && badger.y < 600, "y " + badger.y);
    }
    frames(1);
    app.loadPixels();
    int floor = 0;
    for (int pixel : app.pixels) {
      floor += pixel == DancingBadgers.backgroundColor ? 1 : 0;
    }
    assertTrue(floor > app.pixels.length / 2);
  }

  @Test
  void badgerLeftAloneDancesFacingTheWayItMoves() throws InterruptedException {
    // The last badger is drawn on top; its image here has a red left half and a blue right half.
    Badger badger = DancingBadgers.badgers.get(DancingBadgers.badgers.size() - 1);
    int red = app.color(255, 0, 0);
    int blue = app.color(0, 0, 255);
    badger.image = app.createImage(20, 10, PApplet.RGB);
    for (int i = 0; i < badger.image.pixels.length; i++) {
      // i % 20 is the column in a 20-wide image, so columns 0 to 9 are red and columns 10 to 19
      // are blue.
      badger.image.pixels[i] = i % 20 < 10 ? red : blue;
    }
    badger.image.updatePixels();
    badger.x = 400;
    badger.y = 300;
    float start = badger.x;
    float last = start;
    int turns = 0;
    float lastStep = 0;
    for (int i = 0; i < 70; i++) {
      frames(1);
      // step is measured after the frame is drawn, and Badger updates x before drawing, so its
      // sign matches the direction the image was drawn with. Five pixels either side of the centre
      // falls inside the 10-pixel halves.
      float step = badger.x - last;
      last = badger.x;
      assertEquals(1, Math.abs(step));
      assertEquals(300, badger.y);
      assertTrue(Math.abs(badger.x - start) <= 20);
      turns += lastStep != 0 && step != lastStep ? 1 : 0;
      lastStep = step;
      // drawImage mirrors the image in place about its centre while the badger moves left
      assertEquals(step > 0 ? red : blue, app.get((int) badger.x - 5, 300));
      assertEquals(step > 0 ? blue : red, app.get((int) badger.x + 5, 300));
    }
    assertEquals(2, turns);
  }

  @Test
  void pressingOnABadgerDragsItAndPressingOnTheFloorDragsNone() throws InterruptedException {
    Badger badger = DancingBadgers.badgers.get(0);
    mouse(MouseEvent.PRESS, (int) badger.x, (int) badger.y);
    frames(2);
    mouse(MouseEvent.DRAG, 150, 450);
    frames(2);
    mouse(MouseEvent.RELEASE, 150, 450);
    frames(2);
    // A released badger goes back to dancing, so x may be a pixel off; y stays exact because
    // dancing never moves it.
    assertEquals(150, badger.x, 1);
    assertEquals(450, badger.y);

    // moves the badgers away from the top left corner
    float[] ys = new float[DancingBadgers.badgers.size()];
    for (int i = 0; i < ys.length; i++) {
      // The chained assignment stores the raised y both in the badger and in ys for the comparison
      // below.
      ys[i] = DancingBadgers.badgers.get(i).y = Math.max(DancingBadgers.badgers.get(i).y, 100);
    }
    mouse(MouseEvent.PRESS, 5, 5);
    frames(2);
    mouse(MouseEvent.RELEASE, 5, 5);
    frames(1);
    for (int i = 0; i < ys.length; i++) {
      assertEquals(ys[i], DancingBadgers.badgers.get(i).y);
    }
  }

  @Test
  void bAddsOneBadgerAtTheMouseAndOtherKeysNone() throws InterruptedException {
    int count = DancingBadgers.badgers.size();
    mouse(MouseEvent.MOVE, 250, 150);
    key(KeyEvent.PRESS, 'b');
    frames(10);
    key(KeyEvent.RELEASE, 'b');
    // Ten frames with b held still add exactly one badger.
    assertEquals(count + 1, DancingBadgers.badgers.size());
    Badger added = DancingBadgers.badgers.get(count);
    // New badgers are appended, so this one is at index count. Its x may drift up to one pixel per
    // frame over the ten frames.
    assertEquals(250, added.x, 10);
    assertEquals(150, added.y);
    key(KeyEvent.PRESS, 'x');
    frames(2);
    key(KeyEvent.RELEASE, 'x');
    assertEquals(count + 1, DancingBadgers.badgers.size());
  }

  @Test
  void utilityRefusesCallsBeforeTheProgramRuns() {
    Utility.processing = null;
    try {
      assertThrows(IllegalStateException.class, () -> Utility.width());
      assertThrows(IllegalStateException.class, () -> Utility.main(new String[0]));
    } finally {
      // Restoring the app in finally keeps later tests working even when an assertion fails.
      Utility.processing = app;
    }
  }

  /** Handlers for the dispatch test. */
  static class Handlers {
    static void fails() {
      throw new IllegalArgumentException("handler failed");
    }
  }

  @Test
  void dispatchReportsAMissingHandlerOnceAndPassesAHandlersErrorOn() throws Exception {
    Method call = Utility.Driver.class.getDeclaredMethod("callMethod", String.class, String.class);
    call.setAccessible(true);
    Field reported = Utility.Driver.class.getDeclaredField("reportedFirstMissingMethodMessage");
    reported.setAccessible(true);
    // Clearing the flag lets the one-time missing-handler message print again during this test.
    reported.set(null, false);
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setErr(new PrintStream(printed, true));
    try {
      // The nested class is named by its binary name, and a missing handler raises nothing.
      assertNull(call.invoke(null, "DancingBadgersTest$Handlers", "missing"));
      assertNull(call.invoke(null, "DancingBadgersTest$Handlers", "missing"));
      InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
          () -> call.invoke(null, "DancingBadgersTest$Handlers", "fails"));
      // Method.invoke wraps whatever callMethod threw. A cause that is the handler's own
      // IllegalArgumentException shows that callMethod passes it on unwrapped.
      assertEquals(IllegalArgumentException.class, thrown.getCause().getClass());
      assertEquals("handler failed", thrown.getCause().getMessage());
    } finally {
      System.setErr(err);
    }
    // Splitting with limit -1 keeps trailing parts, so the part count minus one counts the "ERROR:
    // " occurrences. Two calls for the missing handler must print it only once.
    assertEquals(1, printed.toString().split("ERROR: ", -1).length - 1, printed.toString());
  }
}
