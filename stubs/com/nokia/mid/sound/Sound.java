/*
 * Stand-in for the Nokia UI API's Sound class, which no package registry serves. It keeps only
 * the members the game calls and hands the bytes on to MMAPI, which does the playing. Where MMAPI
 * can make no player (a machine with no audio line), the sound stays silent and the game runs on.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound
{
  private Player player;

  /** the game's sounds are all WAV clips, type 5 as the Nokia API numbers its formats */
  public Sound(byte[] data, int type)
  {
    try
    {
      player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
    }
    catch (Exception e)
    {
      player = null;
    }
  }

  /** loop 0 plays without end, any other count plays that many times */
  public void play(int loop)
  {
    if (player == null) return;
    try
    {
      player.stop();
      player.setMediaTime(0);
      player.setLoopCount(loop == 0 ? -1 : loop);
      player.start();
    }
    catch (Exception e)
    {
    }
  }

  public void stop()
  {
    if (player == null) return;
    try
    {
      player.stop();
    }
    catch (Exception e)
    {
    }
  }
}
