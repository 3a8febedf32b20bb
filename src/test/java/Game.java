import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet under MicroEmulator's headless host, once a test JVM, and drives its canvas. */
class Game
{
  static final int LOADING = 1, LOGO = 3, TITLE = 4, SOUND_QUESTION = 6, MAIN_MENU = 8, NEW_GAME_QUESTION = 9,
      PLAY = 13, INSTRUCTIONS = 14, LEVELS = 16, LEVEL_COMPLETE = 19, GAME_OVER = 20, LEVEL_SCREEN = 21,
      GAME_COMPLETE = 22;
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  static start midlet;
  private static Game host;
  final GameCanvas canvas;
  final Image screen = Image.createImage(176, 220);
  private final Graphics graphics = screen.getGraphics();

  Game(GameCanvas canvas)
  {
    this.canvas = canvas;
  }

  /** the MIDlet as the host starts it, with its own loop still running */
  static Game launch() throws Exception
  {
    if (host == null)
    {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
          "src/main/resources/start.jad", "start"});
      for (int i = 0; i < 500 && (midlet == null || Display.getDisplay(midlet).getCurrent() == null); i++)
      {
        Thread.sleep(20);
        midlet = (start) MIDletBridge.getCurrentMIDlet();
      }
      host = new Game((GameCanvas) Display.getDisplay(midlet).getCurrent());
    }
    return host;
  }

  /** the host's MIDlet with its loop stopped, for the test to step */
  static Game stopped() throws Exception
  {
    launch().canvas.thread = null;
    Thread.sleep(300);
    return host;
  }

  /**
   * A new MIDlet in the running host, as a restart makes it, whose canvas the test steps frame by
   * frame; the record store stays. The host's own MIDlet is stopped first.
   */
  static Game restart() throws Exception
  {
    stopped();
    start fresh = new start();
    Field engine = start.class.getDeclaredField("engine");
    engine.setAccessible(true);
    return new Game((GameCanvas) engine.get(fresh));
  }

  /** a start after levels were unlocked, with the score and lives saved with them */
  static Game withProgress(int levels, int score, int lives) throws Exception
  {
    Game game = firstStart();
    int[] slots = game.canvas.saveSlots;
    slots[0] = 1;
    slots[5] = levels;
    slots[6] = score;
    slots[7] = lives;
    game.canvas.persistState();
    return restart();
  }

  /** a first start: nothing saved yet */
  static Game firstStart() throws Exception
  {
    Game game = restart();
    java.util.Arrays.fill(game.canvas.saveSlots, 0);
    game.canvas.persistState();
    return restart();
  }

  /** runs frames until the state is reached, painting each one; fails after a bound */
  Game until(int state) throws Exception
  {
    for (int i = 0; i < 2000 && canvas.state != state; i++) frame();
    if (canvas.state != state) throw new AssertionError("state " + canvas.state + ", not " + state);
    return this;
  }

  Game frames(int count) throws Exception
  {
    for (int i = 0; i < count; i++) frame();
    return this;
  }

  void frame() throws Exception
  {
    canvas.update();
    canvas.paint(graphics);
  }

  /** a key held for one frame, then let go */
  Game press(int keyCode) throws Exception
  {
    canvas.keyPressed(keyCode);
    frame();
    canvas.keyReleased(keyCode);
    return this;
  }

  /** from the logo to the main menu, answering the sound question with the given soft key */
  Game toMainMenu(int answer) throws Exception
  {
    until(SOUND_QUESTION);
    press(answer);
    return until(MAIN_MENU);
  }

  /** moves the selection to the item with this action with up and down, then selects it */
  Game choose(int action) throws Exception
  {
    int[] actions = (int[]) get("menuActions");
    int index = 0;
    while (actions[index] != action) index++;
    while ((Integer) get("menuSelectionAbs") < index) press(DOWN);
    while ((Integer) get("menuSelectionAbs") > index) press(UP);
    return press(SELECT);
  }

  /** the board's level, score and lives, as the HUD shows them */
  String levelScoreLives() throws Exception
  {
    GameBoard board = board();
    return board.level + " " + board.score + " " + board.lives;
  }

  Object get(String name) throws Exception
  {
    return field(name).get(canvas);
  }

  void set(String name, Object value) throws Exception
  {
    field(name).set(canvas, value);
  }

  GameBoard board() throws Exception
  {
    return (GameBoard) get("gameBoard");
  }

  private Field field(String name) throws NoSuchFieldException
  {
    for (Class<?> type = canvas.getClass();; type = type.getSuperclass())
    {
      try
      {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      }
      catch (NoSuchFieldException e)
      {
        if (type.getSuperclass() == null) throw e;
      }
    }
  }
}
