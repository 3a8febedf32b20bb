/*
 * Follows progress across levels and restarts: clearing a board unlocks the next level, saved
 * score and lives return through Continue, the ninth level completes the game and losing the last
 * life resets score and lives. Each scenario is set up through Game's saved slots, then checked
 * both in play and in the slots.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ProgressTest
{
  private static final int NEW_GAME = 0, CONTINUE = 1;

  /** breaks every brick but through the ball's own checks, then lets the ball fly until the level ends */
  private static Game clearBoard(Game game) throws Exception
  {
    GameBoard board = game.board();
    for (int i = 0; i < board.brickCount; i++)
      if (board.brickState[i] > 0) board.hitBrick(board.brickX[i] + 1, board.brickY[i] + 1);
    game.press(Game.UP);
    return game.until(Game.LEVEL_COMPLETE);
  }

  private static Game continueGame() throws Exception
  {
    return Game.restart().toMainMenu(Game.LEFT_SOFT).choose(CONTINUE).until(Game.PLAY);
  }

  @Test
  public void clearingTheBoardUnlocksTheNextLevelShownAfterItsPicture() throws Exception
  {
    Game game = PlayTest.newGame(Game.LEFT_SOFT);
    int bricks = game.board().brickCount;
    clearBoard(game);
    assertEquals(0, game.board().remainingBricks);
    game.until(Game.LEVEL_SCREEN);
    // Slot 5, the unlocked count, is 1 by the time the level picture shows; digit 5 then starts
    // level 2 with one point per brick and three lives.
    assertEquals(1, game.canvas.saveSlots[5]);
    assertNotNull(game.get("background"));
    game.press(GameCanvas.KEY_NUM5).until(Game.PLAY);
    assertEquals("2 " + bricks + " 3", game.levelScoreLives());
  }

  @Test
  public void progressScoreAndLivesSurviveARestart() throws Exception
  {
    Game game = PlayTest.newGame(Game.LEFT_SOFT);
    game.board().lives = 2;
    clearBoard(game).until(Game.LEVEL_SCREEN);
    int score = game.board().score;
    game = Game.restart().toMainMenu(Game.LEFT_SOFT);
    assertTrue(Arrays.asList((String[]) game.get("menuItems")).contains("Levels"));
    game.choose(CONTINUE).until(Game.PLAY);
    // After a restart Continue gives level 2 with the score reached at the clear and the two lives
    // set before it.
    assertEquals("2 " + score + " 2", game.levelScoreLives());
  }

  @Test
  public void theLastPictureCompletesTheGameThenLevelsComeAtRandom() throws Exception
  {
    // Eight levels unlocked, so Continue opens level 9; clearing it completes the game, leaves
    // slot 5 at 9 and sets slot 8 to 1.
    Game.withProgress(8, 100, 3);
    Game game = continueGame();
    assertEquals(9, game.board().level);
    clearBoard(game).until(Game.GAME_COMPLETE);
    assertEquals(9, game.canvas.saveSlots[5]);
    assertEquals(1, game.canvas.saveSlots[8]);
    game.press(GameCanvas.KEY_NUM5).until(Game.MAIN_MENU);

    game = continueGame();
    assertEquals(1, game.canvas.saveSlots[8]);
    // Once complete, Continue picks a level below 9 at random, and clearing it leaves the unlocked
    // count at 9.
    assertTrue((Integer) game.get("currentLevel") < 9);
    clearBoard(game).until(Game.LEVEL_SCREEN);
    assertEquals(9, game.canvas.saveSlots[5]);
  }

  @Test
  public void losingTheLastLifeEndsTheGameAndResetsScoreAndLives() throws Exception
  {
    Game.withProgress(2, 50, 1);
    Game game = continueGame();
    game.press(Game.UP);
    // Losing the one saved life leads through game over to the menu; Continue then starts level 3
    // with score 0 and 3 lives.
    game.board().ballY = (game.board().platformY + 10) << 3;
    game.until(Game.GAME_OVER).until(Game.MAIN_MENU);
    game.choose(CONTINUE).until(Game.PLAY);
    assertEquals("3 0 3", game.levelScoreLives());
  }
}
