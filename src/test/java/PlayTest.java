/*
 * Plays the board directly: paddle limits, brick hits, each bonus type, lost lives, level
 * patterns, pausing and the sounds of each mode. Tests set ball or bonus fields on GameBoard by
 * hand, then step one frame so the board's own update reacts to them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest
{
  /**
   * Bonus type numbers as catchBonus writes them into bonusType.
   */
  private static final int SMALLER = 0, BIGGER = 1, CATCH = 2, SPEED = 3, LIFE = 4;

  /** a new game from the menu, with sound answered by the given soft key */
  static Game newGame(int soundAnswer) throws Exception
  {
    return Game.firstStart().toMainMenu(soundAnswer).choose(0).until(Game.PLAY);
  }

  private static int liveBricks(GameBoard board)
  {
    int live = 0;
    // A broken brick has state 0, so only states above 0 are counted.
    for (int state : board.brickState) if (state > 0) live++;
    return live;
  }

  /** a bonus of this type dropping onto the paddle in the next frame */
  private static void catchBonus(Game game, int type) throws Exception
  {
    GameBoard board = game.board();
    board.bonusActive = true;
    board.bonusType = type;
    // The bonus sits at the paddle's left edge with bonusY bonusWidth - 1 above the paddle top:
    // with the paddle at 200 and a bonus 10 tall, it spans 191 to 200 and overlaps by one pixel,
    // so one update must catch it.
    board.bonusX = board.platformX;
    board.bonusY = board.platformY - board.bonusWidth + 1;
    game.frame();
    assertFalse(board.bonusActive);
  }

  @Test
  public void paddleStopsAtTheWallsAndTheBallBreaksBricks() throws Exception
  {
    Game game = newGame(Game.LEFT_SOFT);
    GameBoard board = game.board();
    // Holding left for 60 frames stops the paddle at x 0; digit 6 held as long stops it at the
    // right wall, fieldWidth - platformWidth.
    game.canvas.keyPressed(Game.LEFT);
    game.frames(60);
    assertEquals(0, board.platformX);
    game.canvas.keyPressed(GameCanvas.KEY_NUM6);
    game.frames(60);
    assertEquals(board.fieldWidth - board.platformWidth, board.platformX);
    game.canvas.keyReleased(GameCanvas.KEY_NUM6);
    int bricks = liveBricks(board);
    // Up launches the ball, then up to 400 frames are allowed to break two bricks.
    game.press(Game.UP);
    assertFalse(board.ballReady);
    for (int i = 0; i < 400 && board.score < 2; i++) game.frame();
    assertTrue(board.score >= 2);
    // Each broken brick adds one point here, so the live count and remainingBricks both fall by
    // the score.
    assertEquals(bricks - board.score, liveBricks(board));
    assertEquals(bricks - board.score, board.remainingBricks);
    // viewY above 0 shows the picture behind the bricks has started to be uncovered.
    assertTrue("picture revealed", game.canvas.menuPanel.viewY > 0);
  }

  @Test
  public void aHitRemovesOneBrickAndAnEmptyBoardIsSeen() throws Exception
  {
    GameBoard board = newGame(Game.LEFT_SOFT).board();
    assertTrue(board.hitBrick(board.brickX[0], board.brickY[0]));
    assertEquals(0, board.brickState[0]);
    assertFalse(board.hitBrick(board.brickX[0] + 1, board.brickY[0] - 1));
    assertFalse(board.boardEmpty);
    // A hit one pixel inside each remaining brick breaks it; a further hit where a brick is
    // already gone returns false, boardEmpty turns true and the score equals the brick count.
    for (int i = 1; i < board.brickCount; i++) assertTrue(board.hitBrick(board.brickX[i] + 1, board.brickY[i] + 1));
    assertFalse(board.hitBrick(board.brickX[5], board.brickY[5]));
    assertTrue(board.boardEmpty);
    assertEquals(board.brickCount, board.score);
  }

  @Test
  public void paddleBonusesStepThroughTheSizes() throws Exception
  {
    Game game = newGame(Game.LEFT_SOFT);
    GameBoard board = game.board();
    // From normal, smaller gives the small paddle; a second smaller leaves it there with size 1.
    catchBonus(game, SMALLER);
    assertSame(board.platformSmall, board.platformImage);
    catchBonus(game, SMALLER);
    assertEquals(1, board.platformSize);
    catchBonus(game, BIGGER);
    assertSame(board.platformNormal, board.platformImage);
    // Two biggers from normal pass medium and reach the big paddle, whose image width becomes the
    // paddle width.
    catchBonus(game, BIGGER);
    catchBonus(game, BIGGER);
    assertSame(board.platformBig, board.platformImage);
    assertEquals(board.platformBig.getWidth(), board.platformWidth);
    // A bigger at the big size gives 10 points instead; smaller from big steps back to medium,
    // size 2, and starts the flash timer.
    catchBonus(game, BIGGER);
    assertEquals(10, board.score);
    catchBonus(game, SMALLER);
    assertSame(board.platformMedium, board.platformImage);
    assertEquals(2, board.platformSize);
    assertTrue(board.bonusFlashTime > 0);
  }

  @Test
  public void lifeSpeedAndCatchBonuses() throws Exception
  {
    Game game = newGame(Game.LEFT_SOFT);
    GameBoard board = game.board();
    // A life bonus adds one life up to five; at five it gives 10 points instead.
    catchBonus(game, LIFE);
    assertEquals(4, board.lives);
    board.lives = 5;
    catchBonus(game, LIFE);
    assertEquals(5, board.lives);
    assertEquals(10, board.score);

    catchBonus(game, SPEED);
    assertEquals(2, board.speedBonus);
    // Two hundred frames are ten seconds at the canvas's 50 ms frame, by which time speedBonus has
    // run back to 0.
    game.frames(20 * 10);
    assertEquals(0, board.speedBonus);

    catchBonus(game, CATCH);
    game.press(Game.UP);
    // Ball positions are kept shifted left three bits, eight units a pixel: the ball starts one
    // pixel above the paddle falling 8 units a frame, so the next frame lands it and the catch
    // bonus holds it, being used up.
    board.ballY = (board.platformY - board.ballHeight - 1) << 3;
    board.ballVelocityY = 8;
    game.frame();
    assertTrue(board.ballReady);
    assertFalse(board.catchActive);
  }

  @Test
  public void aBallPastThePaddleCostsALifeAndTheLastEndsTheGame() throws Exception
  {
    Game game = newGame(Game.LEFT_SOFT);
    GameBoard board = game.board();
    // The bigger bonus is taken first so the lost life can be seen to reset the paddle to normal,
    // size 0.
    catchBonus(game, BIGGER);
    game.press(Game.UP);
    // Ten pixels below the paddle top, in shifted units, is past the paddle, so one frame drops
    // lives from 3 to 2 and readies a new ball.
    board.ballY = (board.platformY + 10) << 3;
    game.frame();
    assertEquals(2, board.lives);
    assertTrue(board.ballReady);
    assertSame(board.platformNormal, board.platformImage);
    assertEquals(0, board.platformSize);

    // With one life left the same miss ends the game.
    board.lives = 1;
    game.press(Game.UP);
    board.ballY = (board.platformY + 10) << 3;
    game.frame();
    assertEquals(Game.GAME_OVER, game.canvas.state);
  }

  @Test
  public void eachLevelBuildsItsOwnPatternAndHigherLevelsWrap() throws Exception
  {
    GameBoard board = newGame(Game.LEFT_SOFT).board();
    java.util.Set<String> patterns = new java.util.HashSet<String>();
    String[] built = new String[10];
    for (int id = 0; id < 10; id++)
    {
      // applyPattern builds the bricks for a level id; ids 0 to 9 give nine layouts, with id 9
      // repeating id 2.
      board.applyPattern(id);
      built[id] = java.util.Arrays.toString(board.brickState);
      patterns.add(built[id]);
    }
    assertEquals(9, patterns.size());
    assertEquals(built[2], built[9]);
  }

  @Test
  public void pauseAsksToQuitAndHidingPauses() throws Exception
  {
    Game game = newGame(Game.LEFT_SOFT);
    GameBoard board = game.board();
    // The ball is launched and moved a few frames so that an unchanged ballY during the pause
    // means something.
    game.press(Game.UP).frames(3);
    // The right soft key pauses and puts Yes on the left soft key; a second press resumes and the
    // ball moves again.
    game.press(Game.RIGHT_SOFT);
    assertTrue((Boolean) game.get("paused"));
    assertEquals("Yes", game.canvas.leftLabel);
    int y = board.ballY;
    game.frames(10);
    assertEquals(y, board.ballY);
    game.press(Game.RIGHT_SOFT);
    assertFalse((Boolean) game.get("paused"));
    game.frames(2);
    assertTrue(y != board.ballY);

    // hideNotify calls pauseGame, as when the canvas is hidden; Yes on the left soft key then
    // leaves for the main menu.
    game.canvas.hideNotify();
    assertTrue((Boolean) game.get("paused"));
    game.press(Game.LEFT_SOFT).until(Game.MAIN_MENU);
  }

  @Test
  public void musicModePlaysTheGameMusicAndEffectsModeTheEffects() throws Exception
  {
    Game game = newGame(Game.LEFT_SOFT);
    // Music mode plays the fourth game track in play and sets no clip.
    assertSame(((Sprite[]) game.get("musicTracks"))[3], game.canvas.currentMusic);
    assertNull(game.canvas.currentClip);

    game = Game.firstStart().toMainMenu(Game.LEFT_SOFT);
    // One Sound choice from music mode gives effects, which plays the select clip; in play no
    // music runs and hits and caught bonuses each leave their own clip as current.
    game.choose(4);
    assertSame(game.get("selectSound"), game.canvas.currentClip);
    game.choose(0).until(Game.PLAY);
    assertNull(game.canvas.currentMusic);
    GameBoard board = game.board();
    // hitBrick is called directly, so the brick sound comes from the hit itself, not from the
    // ball's update.
    board.hitBrick(board.brickX[0], board.brickY[0]);
    assertSame(game.canvas.brickSound, game.canvas.currentClip);
    catchBonus(game, LIFE);
    assertSame(game.canvas.bonusSound, game.canvas.currentClip);
  }
}
