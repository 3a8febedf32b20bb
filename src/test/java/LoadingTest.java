/*
 * Checks what the canvas reads at start: the answer to the sound question, the font and string
 * tables, a missing picture and the save slots after a restart. Each test starts from firstStart,
 * which clears the record store, so no test depends on slots left by another.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LoadingTest
{
  @Test
  public void yesTurnsSoundOnAndNoTurnsItOff() throws Exception
  {
    Game game = Game.firstStart().toMainMenu(Game.LEFT_SOFT);
    assertTrue(game.canvas.soundEnabled);
    // restart keeps the record store, so answering with the right soft key must turn sound off
    // even though the run before answered yes.
    game = Game.restart().toMainMenu(Game.RIGHT_SOFT);
    assertFalse(game.canvas.soundEnabled);
  }

  @Test
  public void fontAndStringTablesAreReadAsShipped() throws Exception
  {
    GameCanvas canvas = Game.firstStart().toMainMenu(Game.LEFT_SOFT).canvas;
    assertEquals(8 + 8 + 6 + 8, canvas.measureText("A~ {", 0, true));
    assertEquals(6 + 4 + 6, canvas.measureText("! }", 0, false));
    int[] ids = {0, 1, 2, 3, 4, 5, 6, 10, 11, 15, 16, 17, 18, 19, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
        33, 34, 35, 36, 37, 38, 120, 130, 140, 150, 200, 208};
    for (int id : ids) assertTrue("string " + id, canvas.getString(id).length() > 0);
    assertEquals("Yes", canvas.getString(1));
    assertTrue(canvas.getString(203).endsWith("(v1.0.0)"));
  }

  @Test
  public void aMissingPictureIsNull() throws Exception
  {
    GameCanvas canvas = Game.firstStart().canvas;
    assertNotNull(canvas.loadImage("G09"));
    // loadImage catches the IOException for a missing file and returns null rather than throwing.
    assertNull(canvas.loadImage("G010"));
  }

  @Test
  public void savedSlotsAreReadBackAfterARestart() throws Exception
  {
    GameCanvas canvas = Game.firstStart().canvas;
    canvas.saveSlots[5] = 4;
    // A negative value checks that all four big-endian bytes, sign bits included, come back
    // through readInt.
    canvas.saveSlots[6] = -70000;
    canvas.persistState();
    canvas = Game.restart().canvas;
    assertEquals(4, canvas.saveSlots[5]);
    assertEquals(-70000, canvas.saveSlots[6]);
  }
}
