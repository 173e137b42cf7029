package trial;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Runs trial.Trial in MicroEmulator without a window, with the Siemens key profile, the way
 * Headless.main does; the record store may be filled first, as an earlier session would have left
 * it. The MIDlet's classes live in the emulator's MIDlet class loader: they are read by reflection.
 * One run per JVM (the build forks one per test class).
 */
public class Host {

  public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61,
      RIGHT = -62, SELECT = -26;

  /** Starts the MIDlet; records, if given, are the store's records 1 (sound), 2 (max level), 3 (last level). */
  public static void start(String... records) throws Exception {
    Headless headless = new Headless();
    Common emulator = (Common) get(headless, "emulator");
    List<String> args = new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory", "--device",
        "org/microemu/device/default/siemens.xml", "trial.Trial"));
    emulator.initParams(args, new DeviceEntry("Default device", null,
        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    if (records.length > 0) {
      RecordStore store = emulator.getRecordStoreManager().openRecordStore("Trial Challenge", true);
      for (String record : records)
        store.addRecord(record.getBytes(), 0, record.length());
      store.closeRecordStore();
    }
    emulator.initMIDlet(true);
  }

  /** From the start to the menu: waits for the title picture, presses a key, waits for the menu. */
  public static Object toMenu() throws Exception {
    Object canvas = awaitState("unnamed.GameCanvas", 1);
    await("the title picture", 5000, () -> !(Boolean) get(canvas, "imagePending"));
    tap(SELECT);
    return awaitState("unnamed.GameCanvas", 5);
  }

  /** Starts the MIDlet and chooses New Game: the race level on the screen, in play. */
  public static Object newGame(String... records) throws Exception {
    start(records);
    toMenu();
    choose(0);
    return awaitState("unnamed.GameLevel", 1);
  }

  /** The rider's place in a level, in pixels. */
  public static int x(Object level) throws Exception {
    return (int) ((Long) get(level, "riderDistance") >> 16);
  }

  public static int y(Object level) throws Exception {
    return (int) ((Long) get(level, "riderHeight") >> 16);
  }

  /** Waits for the rider's crash, lets go of the keys and returns the crash message. */
  public static Object crash(Object level) throws Exception {
    Object rider = get(level, "rider");
    await("a crash", 10000, () -> (Long) get(rider, "crashTime") != 0);
    hold(0);
    return get(level, "message");
  }

  /** Taps the keys one by one, checking the field after each. */
  public static void tapAndCheck(Object target, String field, int[] keys, int[] expected) throws Exception {
    for (int i = 0; i < keys.length; i++) {
      tap(keys[i]);
      assertEquals(field + " after key " + i, expected[i], num(target, field));
    }
  }

  /** Moves the menu highlight down to the item and selects it. */
  public static void choose(int item) throws Exception {
    for (int i = 0; i < item; i++)
      tap(DOWN);
    tap(SELECT);
  }

  private static int held;

  /** Holds one key at a time, as the game reads them: releases the one held first. */
  public static void hold(int key) {
    if (key == held)
      return;
    if (held != 0)
      release(held);
    held = key;
    if (key != 0)
      press(key);
  }

  /**
   * Rides the level on the screen to LEVEL CLEAR as a player would: throttle; lean forward up a 45
   * degree rise and back down a drop (the tilt the game reads under the wheels); at a step that
   * stops the bike, lean back, then throttle; in the air, lean back a little to land on the rear wheel.
   */
  public static void ride(Object level) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    int lastX = -1, still = 0;
    boolean leaning = false;
    long throttleUntil = 0;
    while (num(level, "state") != 4) {
      if (System.currentTimeMillis() > end)
        fail("the level was not cleared");
      Thread.sleep(28);
      Object rider = get(level, "rider");
      if (num(level, "state") != 1 || (Long) get(rider, "crashTime") != 0) {
        hold(0);
        continue;
      }
      int x = x(level);
      int pose = num(rider, "pose");
      int rear = tilt(level, x + (Integer) call(rider, "getRearWheelCenterX"));
      int front = (Integer) call(rider, "getFrontWheelCenterX");
      int under = tilt(level, x + front), ahead = tilt(level, x + front + 8);
      still = x == lastX ? still + 1 : 0;
      lastX = x;
      if (still > 10)
        leaning = true;
      if (leaning && pose <= 1) {
        leaning = false;
        throttleUntil = System.currentTimeMillis() + 600;
      }
      if (!(Boolean) call(level, "isRearWheelGrounded") && !(Boolean) call(level, "isFrontWheelGrounded"))
        hold(pose >= 4 ? LEFT : 0);
      else if (System.currentTimeMillis() < throttleUntil)
        hold(UP);
      else if (leaning)
        hold(LEFT);
      else if (rear == -3 || under == -3 || ahead == -3)
        hold(RIGHT);
      else if (rear == 3 || under == 3 || ahead == 3)
        hold(LEFT);
      else
        hold(UP);
    }
    hold(0);
  }

  private static int tilt(Object level, int x) throws Exception {
    return (Integer) call(level, "getSurfaceTilt", x);
  }

  public static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  public static Object screen() {
    return display().getCurrent();
  }

  public static void press(int key) {
    display().keyPressed(key);
  }

  public static void release(int key) {
    display().keyReleased(key);
  }

  /** Presses and releases a key, with a frame between, as a finger would. */
  public static void tap(int key) throws InterruptedException {
    press(key);
    Thread.sleep(60);
    release(key);
    Thread.sleep(60);
  }

  /** Waits until the condition holds, failing after the deadline. */
  public static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!Boolean.TRUE.equals(condition.call())) {
      if (System.currentTimeMillis() > end)
        fail("timed out waiting for " + what);
      Thread.sleep(10);
    }
  }

  /** Waits for the screen of the given class name with the given byte state. */
  public static Object awaitState(String screenClass, int state) throws Exception {
    await(screenClass + " in state " + state, 20000, () -> screen() != null
        && screen().getClass().getName().equals(screenClass) && num(screen(), "state") == state);
    return screen();
  }

  /** A whole-number field, such as a state, index or counter. */
  public static int num(Object target, String name) throws Exception {
    return ((Number) get(target, name)).intValue();
  }

  /** Whether the game's player for a sound (intro, crash, win, go, wingame) has been started. */
  public static boolean playing(String sound) throws Exception {
    Object player = get(get(getStatic("unnamed.Game", "instance"), "soundPlayer"), sound + "Player");
    return (Integer) call(player, "getState") == 400;
  }

  public static Object get(Object target, String name) throws Exception {
    return field(target.getClass(), name).get(target);
  }

  /** A static field of one of the MIDlet's classes, such as Game.instance. */
  public static Object getStatic(String className, String name) throws Exception {
    return field(midletClass(className), name).get(null);
  }

  public static void set(Object target, String name, Object value) throws Exception {
    field(target.getClass(), name).set(target, value);
  }

  /** Calls a method of the MIDlet's object, private ones too. */
  public static Object call(Object target, String name, Object... args) throws Exception {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
      for (Method m : c.getDeclaredMethods())
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          return m.invoke(target, args);
        }
    throw new NoSuchMethodException(name);
  }

  /** A new instance of one of the MIDlet's classes, built in its own class loader. */
  public static Object create(String className, Object... args) throws Exception {
    for (java.lang.reflect.Constructor<?> c : midletClass(className).getConstructors())
      if (c.getParameterTypes().length == args.length)
        return c.newInstance(args);
    throw new NoSuchMethodException(className);
  }

  private static Class<?> midletClass(String className) throws Exception {
    return Class.forName(className, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
  }

  private static Field field(Class<?> c, String name) throws Exception {
    for (; c != null; c = c.getSuperclass())
      for (Field f : c.getDeclaredFields())
        if (f.getName().equals(name)) {
          f.setAccessible(true);
          return f;
        }
    throw new NoSuchFieldException(name);
  }
}
