import com.nokia.mid.sound.Sound;

/*
 * The music player: one track, played once or looped, and the one the canvas remembers as its
 * current music.
 */
public final class Sprite
{
  private Sound sound;
  private BaseCanvas owner;

  protected Sprite(BaseCanvas owner, String path)
  {
    this.owner = owner;
    sound = new Sound(owner.openData(path).data, 5);
  }

  /** count is how many times the track plays; -1 loops it */
  public final void play(int count)
  {
    if (owner.currentMusic != null) owner.currentMusic.stop();
    sound.play(count < 0 ? 0 : count);
    owner.currentMusic = this;
  }

  public final void stop()
  {
    sound.stop();
    owner.currentMusic = null;
  }
}
