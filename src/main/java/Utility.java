import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * Utility provides several functions from the processing API
 */
public class Utility {

  /**
   * A reference to the PApplet object that provide the processing drawing context.
   */
  protected static PApplet processing;

  /**
   * A reference to the Random number generation for processing
   */
  protected static Random randGen;

  /**
   * Runs the processing application.
   */
  public static void runApplication() {
    PApplet.main(Driver.class);
  }

  /**
   * Sets the background to the color specified.
   * 
   * @param color
   *          A processing color object.
   */
  public static void background(int color) {
    // processing is assigned only in Driver.setup, so every call made before the applet's setup
    // has run throws here.
    if (processing == null)
      throw new IllegalStateException("Utility.runApplication() must be called before another other Utility methods.");
    processing.background(color);
  }

  /**
   * Loads an image file from a folder named data in the same folder as the sketch.
   * 
   * @param filename
   *          Name of the image file in the data folder.
   * @return An object of class PImage that can be drawn to the screen.
   */
  public static PImage loadImage(String filename) {
    if (processing == null)
      throw new IllegalStateException("Utility.runApplication() must be called before another other Utility methods.");
    return processing.loadImage(filename);
  }

  /**
   * Draws a processing PImage the screen.
   * 
   * @param image
   *          The processing image object to draw.
   * @param x
   *          The x-coordinate where the center of the image is placed on the screen.
   * @param y
   *          The y-coordinate where the center of the image is placed on the screen.
   */
  public static void image(PImage image, float x, float y) {
    if (processing == null)
      throw new IllegalStateException("Utility.runApplication() must be called before another other Utility methods.");
    processing.image(image, x, y);
  }

  /**
   * Draws a processing PImage the screen.
   * 
   * @param image
   *          The processing image object to draw.
   * @param x
   *          The x-coordinate where the center of the image is placed on the screen.
   * @param y
   *          The y-coordinate where the center of the image is placed on the screen.
   * @param mirror
   *          If true, the image is flipped horizontally.
   */
  public static void drawImage(PImage image, float x, float y, boolean mirror) {
    if (processing == null)
      throw new IllegalStateException("Utility.runApplication() must be called before another other Utility methods.");

    drawImage(image, x, y, 0, mirror);

  }

  /**
   * Draws a processing PImage the screen.
   * 
   * @param image
   *          The processing image object to draw.
   * @param x
   *          The x-coordinate where the center of the image is placed on the screen.
   * @param y
   *          The y-coordinate where the center of the image is placed on the screen.
   * @param rotation
   *          The angle to rotate the image in radians.
   * @param mirror
   *          If true, the image is flipped horizontally.
   */
  private static void drawImage(PImage image, float x, float y, float rotation, boolean mirror) {
    // pushMatrix and popMatrix keep the rotate, translate and scale from affecting anything drawn
    // later.
    processing.pushMatrix();
    // drawImage(image, x, y, mirror) passes a rotation of 0, which makes this rotate a no-op.
    processing.rotate(rotation);
    processing.translate(x, y);
    if (mirror) {
      // Because the origin is already at the image center, the flip mirrors the image in place
      // instead of moving it to -x.
      processing.scale(-1f, 1);
    }
    // The translate above already moved the origin to x, y. With imageMode CENTER, the image is
    // centered there.
    processing.image(image, 0, 0);
    processing.popMatrix();
  }

  /**
   * The current x-coordinate of the mouse.
   */
  public static int mouseX() {
    if (processing == null)
      throw new IllegalStateException("Utility.runApplication() must be called before another other Utility methods.");
    return processing.mouseX;
  }

  /**
   * The current y-coordinate of the mouse.
   */
  public static int mouseY() {
    if (processing == null)
      throw new IllegalStateException("Utility.runApplication() must be called before another other Utility methods.");
    return processing.mouseY;
  }

  /**
   * The width of the drawing area created when the driver was created.
   */
  public static int width() {
    if (processing == null)
      throw new IllegalStateException("Utility.runApplication() must be called before another other Utility methods.");
    return processing.width;
  }

  /**
   * The height of the drawing area created when the driver was created.
   */
  public static int height() {
    if (processing == null)
      throw new IllegalStateException("Utility.runApplication() must be called before another other Utility methods.");
    return processing.height;
  }

  /**
   * The system variable that stores the last key pressed by the user.
   */
  public static char key() {
    if (processing == null)
      throw new IllegalStateException("Utility.runApplication() must be called before another other Utility methods.");
    return processing.key;
  }

  /**
   * Creates a color stored inside an int data type from RGB values passed as three parameters between 0 and 255.
   *
   * @param red
   *          Red component.
   * @param green
   *          Green component.
   * @param blue
   *          Blue component.
   * @return The color as a single int that can be passed to fill(), stroke(), and lerpColor() methods.
   */
  public static int color(int red, int green, int blue) {
    if (processing == null)
      throw new IllegalStateException("Utility.runApplication() must be called before another other Utility methods.");
    return processing.color(red, green, blue);
  }

  /**
   * Calculates a interpolating between two colors based on the third argument.
   * 
   * @param colorA
   *          Color to blend between.
   * @param colorB
   *          Color to blend between.
   * @param amount
   *          Amount between [0.0, 1.0] used to determine how much to move from the first colour to the second.
   * @return An interpolated colour.
   */
  public static int lerpColor(int colorA, int colorB, float amount) {
    if (processing == null)
      throw new IllegalStateException("Utility.runApplication() must be called before another other Utility methods.");
    return processing.lerpColor(colorA, colorB, amount);
  }

  /**
   * Fill for drawing shapes in the processing coordinate system.
   */
  public static void fill(int color) {
    if (processing == null)
      throw new IllegalStateException("Utility.runApplication() must be called before another other Utility methods.");
    processing.fill(color);
  }

  /**
   * Fill for drawing shapes in the processing coordinate system.
   */
  public static void fill(int color, int transparency) {
    if (processing == null)
      throw new IllegalStateException("Utility.runApplication() must be called before another other Utility methods.");
    processing.fill(color, transparency);
  }

  /**
   * Draws a circle on the screen.
   * 
   * @param x
   *          x-coordinate of the center of the circle.
   * @param y
   *          y-coordinate of the center of the circle.
   * @param size
   *          Size of the circle, interpreted as a radius since ellipses are drawn in RADIUS mode.
   */
  public static void circle(float x, float y, float size) {
    if (processing == null)
      throw new IllegalStateException("Utility.runApplication() must be called before another other Utility methods.");
    // ellipseMode is RADIUS, so a size of 10 draws a circle 20 pixels across.
    processing.ellipse(x, y, size, size);
  }

  /**
   * Private constructor prevents anyone from creating this class.
   */
  private Utility() {}

  /**
   * Helper method if a student tries to run this instead of driver
   * 
   * @param args
   *          Command line arguments (unused).
   */
  public static void main(String[] args) {
    // This only throws when the applet has not been started through runApplication, which sets
    // processing during setup.
    if (Utility.processing == null)
      throw new IllegalStateException("This p3core.jar file is not meant to be executed directly.\n"
          + "Ensure that the Run Configuration in Eclipse references main in your main DancingBadgers class.");
  }

  /**
   * Driver for processing API that runs the program.
   */
  protected static class Driver extends PApplet {

    /**
     * A public no-argument constructor lets PApplet.main create this nested class by reflection.
     */
    public Driver() {}

    /**
     * Configure the program with settings.
     */
    @Override
    public void settings() {
      // These are the values width() and height() return, 800 and 600.
      size(800, 600);
    }

    /**
     * Initial setup to prepare the drawing canvas for the program. It also creates a reference to itself for other classes to
     * use, initializes any graphical properties, and calls the setup method in DancingBadgers.
     */
    @Override
    public void setup() {
      getSurface().setTitle("P3 Dancing Badgers");
      textAlign(CENTER, CENTER); // center text horizontally and vertically on its drawing point
      imageMode(CENTER); // set drawing point for images to center of image
      rectMode(CORNERS); // rectangles are given by two opposite corners
      ellipseMode(RADIUS); // ellipse sizes are radii around the center point
      noStroke(); // remove any outlines on shapes & text

      focused = true; // allow application to process mouse and keyboard
      // events.
      Utility.processing = this; // make Utility class aware of this object
      Badger.setProcessing(this);
      // randGen stays null until this setup runs.
      Utility.randGen = new Random();

      // This call comes last so that processing and randGen are already set. Utility calls made
      // inside the called setup then pass the null guard.
      callMethod("DancingBadgers", "setup"); // call your setup method
    }

    private boolean lastKeyPressed = false;
    private static boolean reportedFirstMissingMethodMessage = false;

    /**
     * Draw loop event that calls your draw method. It also calls the mousePressed, mouseReleased, and keyPressed.
     */
    @Override
    public void draw() {
      // The draw method runs before the input handlers, so input seen in this frame affects
      // drawing only on the next frame.
      callMethod("DancingBadgers", "draw"); // call your draw method

      // call your mousePressed or mouseReleased methods
      if (mousePressed) {
        callMethod("DancingBadgers", "mousePressed");
      } else {
        // This runs on every frame the button is up, not once per release.
        callMethod("DancingBadgers", "mouseReleased");
      }
      // call your keyPressed method once per new key press
      if (keyPressed && !lastKeyPressed) {
        callMethod("DancingBadgers", "keyPressed");
      }
      // Remembering the previous frame's state makes keyPressed fire on the press edge only. A key
      // held for 30 frames triggers one call, not 30.
      lastKeyPressed = keyPressed;
    }

    // ===================================================
    // ===================================================
    // ============ STUDENTS DON'T EDIT BELOW ============
    // ===================================================
    // ===================================================

    /**
     * Use reflection to call named method for the student program
     * 
     * @param className
     *          Name of the class that declares the method.
     * @param methodName
     *          Name of the static method to call.
     * @param args
     *          Arguments passed to the method.
     * @return The value returned by the method, or null if the method could not be found.
     */
    private static Object callMethod(String className, String methodName, Object... args) {

      try {
        // get student class object and method
        Class<?> studentClass = null;
        Method studentMethod = null;
        // This starts as an empty array so the catch blocks below can still print it when
        // loadClass fails before getArgClasses runs.
        Class<?>[] argTypes = new Class<?>[] {
        };
        try {
          // The class is loaded by name through the system class loader, so the class named here
          // must be on the classpath under exactly that name, with no package prefix.
          studentClass = ClassLoader.getSystemClassLoader().loadClass(className);
          argTypes = getArgClasses(args);
          studentMethod = findMethod(studentClass, methodName, argTypes);
          // setAccessible allows methods that are not public to be invoked as well.
          studentMethod.setAccessible(true);

          // call method with provided arguments -- null since calling a static
          // method without an instance object -- so null and no cast needed
          return studentMethod.invoke(null, args);
        } catch (ClassNotFoundException e) {
          System.err.println("Utility Error: Could not find class named " + className + ".\n");
          throw new RuntimeException(
              "Encountered trouble running " + className + "." + methodName + " with arguments: " + Arrays.toString(argTypes) + ".", e);
        } catch (InvocationTargetException e) {
          System.err.println("Utility Error: Encountered trouble running the static method " + className + "." + methodName
              + " with arguments: " + Arrays.toString(argTypes) + ".");

          // rethrow the student's runtime exception directly, wrap anything else
          if (e.getCause() instanceof RuntimeException) {
            // The method's own RuntimeException is rethrown unwrapped so its stack trace points
            // into that method. Checked causes must be wrapped because this method declares none.
            throw (RuntimeException) e.getCause();
          } else {
            throw new RuntimeException(e.getCause());
          }
        } catch (IllegalAccessException e) {
          String msg = "Encountered trouble running " + className + "." + methodName + " with arguments: "
              + Arrays.toString(argTypes) + ".";
          System.err.println("Utility Error: Could not access static method " + methodName + " in " + className
              + ", make sure this method is public.");
          throw new RuntimeException(msg);
        }
      } catch (MissingMethodException missingMethod) {
        // The flag is static and shared by every method name, so only the first missing method is
        // ever reported. Later misses, even of different methods, return null silently.
        if (!reportedFirstMissingMethodMessage) {
          System.err.println("ERROR: " + missingMethod.getMessage());
          reportedFirstMissingMethodMessage = true;
        }
        // Returning null lets the draw loop keep running when an optional handler such as
        // keyPressed or mouseReleased is not declared.
        return null;
      } catch (RuntimeException runtimeError) {
        // The RuntimeExceptions thrown by the inner catch blocks also land here. If the cause of
        // the caught exception itself has a RuntimeException cause, that innermost one is thrown.
        // Otherwise the exception passes through unchanged.
        if (runtimeError.getCause() != null && runtimeError.getCause().getCause() != null
            && runtimeError.getCause().getCause() instanceof RuntimeException) {
          throw (RuntimeException) runtimeError.getCause().getCause(); // get student's actual cause
        } else {
          throw runtimeError; // pass the error along since it is likely a Utility error
        }
      }
    }

    private static Object callMethod(String className, String methodName) {
      // The cast passes a null array rather than an array holding one null. getArgClasses then
      // yields no types, and invoke accepts a null args array for a zero-parameter method.
      return callMethod(className, methodName, (Object[]) null);
    }

    /**
     * Creates an array containing the classes for a list of object arguments
     * 
     * @param args
     *          Arguments whose classes are collected.
     * @return The classes of the arguments, with null entries for null arguments.
     */
    private static Class<?>[] getArgClasses(Object[] args) {
      // A null array and an empty array both produce no types, which matches only zero-parameter
      // methods.
      if (args == null || args.length == 0) {
        return new Class<?>[] {
        };
      } else {
        Class<?>[] classes = new Class<?>[args.length];
        for (int i = 0; i < classes.length; i++) {
          if (args[i] != null) {
            // A null argument leaves a null slot. compatibleTypes treats that slot as matching any
            // non-primitive parameter.
            classes[i] = args[i].getClass();
          } // TODO: determine primitives from null object
        }
        return classes;
      }
    }

    /**
     * Used by reflection to find methods without the name of their matching parameters
     * 
     * @param theClass
     *          Class to search.
     * @param methodName
     *          Name of the method.
     * @param argTypes
     *          Types of the arguments to be passed.
     * @return The matching method.
     */
    private static Method findMethod(Class<?> theClass, String methodName, Class<?>[] argTypes) {
      // The starting class name is kept so the error message names the class that was asked for,
      // not the last superclass searched.
      return findMethodHelper(theClass, methodName, argTypes, theClass.getSimpleName());
    }

    /**
     * Use reflection API to find a matching method that can be called
     * 
     * @param theClass
     *          Class to search, followed by its superclasses.
     * @param methodName
     *          Name of the method.
     * @param argTypes
     *          Types of the arguments to be passed.
     * @param originalClassName
     *          Name of the class where the search started, used in the error message.
     * @return The matching method.
     */
    private static Method findMethodHelper(Class<?> theClass, String methodName, Class<?>[] argTypes, String originalClassName) {

      // getDeclaredMethods includes non-public methods, and the first match wins. The order is
      // unspecified, so when two overloads both accept the arguments, which one is chosen is not
      // defined.
      for (Method m : theClass.getDeclaredMethods()) {
        if (m.getName().equals(methodName)) {
          Class<?>[] paramTypes = m.getParameterTypes();
          if (argTypes.length == paramTypes.length) {
            boolean parametersMatch = true;
            // The loop stops at the first incompatible parameter.
            for (int i = 0; i < argTypes.length && parametersMatch; i++) {
              parametersMatch &= compatibleTypes(paramTypes[i], argTypes[i]);
            }
            if (parametersMatch) {
              return m;
            }
          }
        }
      }
      // method not found in this class, check any superclasses
      theClass = theClass.getSuperclass();
      // The search stops below Object, so methods declared only on Object are never matched.
      if (theClass != Object.class) {
        return findMethodHelper(theClass, methodName, argTypes, originalClassName);
      }

      // we have navigated up the entire class hierarchy and did not find a
      // matching method --> notify the student of this blunder
      throw new MissingMethodException(
          "Could not find method named " + methodName + " that can take arguments " + Arrays.toString(argTypes) + " in class " + originalClassName + ".");
    }

    /**
     * Compare the method's types with the actual types to see if this is the method to call
     * 
     * @param paramType
     *          Declared parameter type.
     * @param argType
     *          Type of the actual argument, or null for a null argument.
     * @return true if the argument can be assigned to the parameter
     */
    private static boolean compatibleTypes(Class<?> paramType, Class<?> argType) {
      if (argType == null) {
        // A null argument can only go to a reference parameter, since null cannot be unboxed into
        // a primitive.
        return !paramType.isPrimitive();
      } else {
        if (paramType.isPrimitive()) {
          // getClass always returns a wrapper type, such as Integer for an int argument, so
          // without this unboxing a primitive parameter could never match. There is no widening:
          // an Integer argument does not match a long parameter.
          if (argType == Boolean.class)
            argType = boolean.class;
          else if (argType == Byte.class)
            argType = byte.class;
          else if (argType == Character.class)
            argType = char.class;
          else if (argType == Short.class)
            argType = short.class;
          else if (argType == Integer.class)
            argType = int.class;
          else if (argType == Long.class)
            argType = long.class;
          else if (argType == Float.class)
            argType = float.class;
          else if (argType == Double.class)
            argType = double.class;
        }
        return paramType.isAssignableFrom(argType);
      }
    }

    /**
     * Special exception that is thrown when no method matching the requested name and argument types can be found.
     */
    @SuppressWarnings("serial")
    public static class MissingMethodException extends RuntimeException {
      public MissingMethodException(String s) {
        super(s);
      }
    }
  }
}
