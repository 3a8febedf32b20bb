/*
 * Drives the main menu by stepping the canvas frame by frame: instructions and Exit, moving the
 * selection, the items that need saved progress, the sound cycle, scrolling long text, New Game,
 * Continue and the level browser. Menu state is read by reflection through private fields of the
 * canvas, and progress is arranged beforehand through Game.withProgress.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
  /**
   * These are action codes looked up in menuActions, not positions: without progress Levels is
   * left out, so the shown index of later items shifts while the action stays the same.
   */
  private static final int NEW_GAME = 0, CONTINUE = 1, LEVELS = 2, SOUND = 4, INSTRUCTIONS = 5, CREDITS = 6, EXIT = 7;

  private static String[] items(Game game) throws Exception
  {
    return (String[]) game.get("menuItems");
  }

  @Test
  public void instructionsOpenAndReturnThenExitClosesTheMidlet() throws Exception
  {
    // Uses the host's own MIDlet with its loop stopped, because Exit must close the MIDlet the
    // bridge reports, not one built by restart.
    Game game = Game.stopped();
    game.toMainMenu(Game.LEFT_SOFT).choose(INSTRUCTIONS).until(Game.INSTRUCTIONS);
    assertTrue(((String[]) game.get("textLines")).length > 1);
    game.press(Game.RIGHT_SOFT).until(Game.MAIN_MENU).choose(EXIT);
    assertTrue(game.canvas.exitRequested);
    // exitRequested only acts inside run, so a new thread is stored as the canvas thread to pass
    // run's thread == me check; run then calls notifyDestroyed and returns.
    Thread loop = new Thread(game.canvas);
    game.canvas.thread = loop;
    loop.start();
    loop.join(5000);
    assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void selectionStopsAtBothEndsAndTheDigitKeysMoveIt() throws Exception
  {
    Game game = Game.firstStart().toMainMenu(Game.LEFT_SOFT);
    // Up on the first item leaves the selection at 0 rather than wrapping to the end.
    game.press(Game.UP);
    assertEquals(0, game.get("menuSelectionAbs"));
    // Eight presses of digit 8 would pass the end; with six items the selection stops at index 5.
    for (int i = 0; i < 8; i++) game.press(GameCanvas.KEY_NUM8);
    assertEquals(5, game.get("menuSelectionAbs"));
    game.press(GameCanvas.KEY_NUM2);
    assertEquals(4, game.get("menuSelectionAbs"));
  }

  @Test
  public void continueAndLevelsNeedProgress() throws Exception
  {
    Game game = Game.firstStart().toMainMenu(Game.LEFT_SOFT);
    assertEquals(6, items(game).length);
    assertFalse(java.util.Arrays.asList(items(game)).contains("Levels"));
    // Down lands on Continue, which without progress is inert: the left label stays empty and ten
    // frames later the state is still the main menu.
    game.press(Game.DOWN).choose(CONTINUE);
    assertEquals("", game.canvas.leftLabel);
    assertEquals(Game.MAIN_MENU, game.frames(10).canvas.state);

    game = Game.withProgress(1, 5, 3).toMainMenu(Game.LEFT_SOFT);
    assertEquals("Levels", items(game)[2]);
    // With progress, resting on Continue gives the left soft key a Select label, which the extra
    // frame paints.
    game.press(Game.DOWN).frame();
    assertEquals("Select", game.canvas.leftLabel);
  }

  @Test
  public void soundCyclesMusicEffectsOffAndIsSaved() throws Exception
  {
    // Answering no starts the cycle at Off; each choice then steps Off, Music, Effects and back to
    // Off.
    Game game = Game.firstStart().toMainMenu(Game.RIGHT_SOFT);
    assertEquals("Sound Off", items(game)[3]);
    game.choose(SOUND);
    assertEquals("Sound Music", items(game)[3]);
    assertNotNull(game.canvas.currentMusic);
    game.choose(SOUND);
    assertEquals("Sound Effects", items(game)[3]);
    assertNull(game.canvas.currentMusic);
    // A restart reads the record store into a new canvas, so slot 3 holding 2 shows the Effects
    // mode was saved; game still steps the old canvas afterwards.
    assertEquals(2, Game.restart().canvas.saveSlots[3]);
    game.choose(SOUND);
    assertEquals("Sound Off", items(game)[3]);
  }

  @Test
  public void longTextScrollsWithinItsLines() throws Exception
  {
    Game game = Game.firstStart().toMainMenu(Game.LEFT_SOFT).choose(INSTRUCTIONS).until(Game.INSTRUCTIONS);
    int lines = ((String[]) game.get("textLines")).length;
    // The key is held, not pressed once, so each frame scrolls a line; lines + 5 frames would pass
    // the end if nothing stopped it, so the top must end above 0 and below the line count.
    game.canvas.keyPressed(Game.DOWN);
    game.frames(lines + 5);
    int top = (Integer) game.get("selectedOption");
    assertTrue(top > 0 && top < lines);
    game.canvas.keyReleased(Game.DOWN);
    game.canvas.keyPressed(Game.UP);
    game.frames(lines + 5);
    // Holding up just as long brings the top back to 0 and no lower.
    assertEquals(0, game.get("selectedOption"));
  }

  @Test
  public void newGameStartsLevelOneOrAsksFirstWithProgress() throws Exception
  {
    Game game = Game.firstStart().toMainMenu(Game.LEFT_SOFT).choose(NEW_GAME).until(Game.PLAY);
    assertEquals(1, game.board().level);

    game = Game.withProgress(2, 40, 2).toMainMenu(Game.LEFT_SOFT).choose(NEW_GAME).until(Game.NEW_GAME_QUESTION);
    Object question = game.get("textLines");
    // The box is painted once with the question and once with no lines; differing pixels show the
    // text is drawn on top of the box.
    int[] withText = boxMiddle(game);
    game.set("textLines", new String[0]);
    game.frame();
    assertFalse("the question is written on its box", java.util.Arrays.equals(withText, boxMiddle(game)));
    game.set("textLines", question);
    // Answering no keeps the two unlocked levels; answering yes later clears slot 5 and starts
    // level 1 with score 0 and 3 lives.
    game.press(Game.RIGHT_SOFT).until(Game.MAIN_MENU);
    assertEquals(2, game.canvas.saveSlots[5]);
    game.choose(NEW_GAME).until(Game.NEW_GAME_QUESTION).press(Game.LEFT_SOFT).until(Game.PLAY);
    assertEquals(0, game.canvas.saveSlots[5]);
    assertEquals("1 0 3", game.levelScoreLives());
  }

  /** the middle half of the small box, as the last frame painted it */
  private static int[] boxMiddle(Game game)
  {
    MenuRenderer box = game.canvas.menuPanel;
    // Half the box width, read from a quarter in, keeps the box edges out of the comparison; a
    // 100-pixel box gives columns 25 to 74.
    int width = box.smallMenuWidth / 2;
    int[] pixels = new int[width * box.smallMenuHeight];
    game.screen.getRGB(pixels, 0, width, box.smallMenuX + width / 2, box.smallMenuY, width, box.smallMenuHeight);
    return pixels;
  }

  @Test
  public void continueStartsTheNextLevelWithTheSavedScoreAndLives() throws Exception
  {
    // Two levels unlocked, score 40 and two lives are saved, so Continue starts level 3 with that
    // score and those lives.
    Game game = Game.withProgress(2, 40, 2).toMainMenu(Game.LEFT_SOFT).choose(CONTINUE).until(Game.PLAY);
    assertEquals("3 40 2", game.levelScoreLives());
  }

  @Test
  public void levelsShowsUnlockedPicturesAndWrapsAround() throws Exception
  {
    // With three levels unlocked the browser starts at 0, left wraps to the last unlocked level,
    // 2, and right wraps back to 0.
    Game game = Game.withProgress(3, 0, 3).toMainMenu(Game.LEFT_SOFT).choose(LEVELS).until(Game.LEVELS);
    assertEquals(0, game.get("currentLevel"));
    game.press(Game.LEFT).until(Game.LEVELS);
    assertEquals(2, game.get("currentLevel"));
    game.press(Game.RIGHT).until(Game.LEVELS);
    assertEquals(0, game.get("currentLevel"));
    assertNotNull(game.get("background"));
    game.press(Game.RIGHT_SOFT).until(Game.MAIN_MENU);
  }
}
