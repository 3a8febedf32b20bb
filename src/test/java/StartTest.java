/*
 * Watches the host's own running loop from launch to the sound question, polling every 5 ms for at
 * most 40 seconds and recording each state change.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
  @Test
  public void logoTitleAndLoadingLeadToTheSoundQuestion() throws Exception
  {
    Game game = Game.launch();
    StringBuilder seen = new StringBuilder();
    int last = -1;
    for (long end = System.currentTimeMillis() + 40000; game.canvas.state != Game.SOUND_QUESTION && System.currentTimeMillis() < end;)
    {
      // Only changes are recorded, so the string holds each state once, in order.
      if (game.canvas.state != last) seen.append(last = game.canvas.state).append(' ');
      Thread.sleep(5);
    }
    assertEquals(Game.LOGO + " " + Game.TITLE + " " + Game.LOADING + " ", seen.toString());
    assertEquals(Game.SOUND_QUESTION, game.canvas.state);
  }
}
