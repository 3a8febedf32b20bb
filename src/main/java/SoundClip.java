/*
 * Holds one sound read from a data path; play stops the owner's current clip before registering
 * itself, so at most one clip plays at a time, and stop clears the registration.
 */
import com.nokia.mid.sound.Sound;

public final class SoundClip
{
  private Sound sound;
  private byte[] data;
  private BaseCanvas owner;

  protected SoundClip(BaseCanvas owner, String path)
  {
    this.owner = owner;
    DataReader reader = owner.openData(path);
    data = reader.data;
    sound = new Sound(data, 5);
  }

  public final void play()
  {
    if (owner.currentClip != null) owner.currentClip.stop();
    sound.play(1);
    owner.currentClip = this;
  }

  public final void stop()
  {
    sound.stop();
    owner.currentClip = null;
  }
}
