/*
 * MIDlet entry point: builds and attaches the game canvas, then shows it and runs it on a new
 * thread on each start. On destroy it drops the thread reference and stops any playing music and
 * sound clip.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet
{
  private GameCanvas engine;

  public start()
  {
    engine = new GameCanvas();
    engine.attach(this);
  }

  public void startApp()
  {
    Display display = Display.getDisplay(this);
    display.setCurrent(engine);
    engine.thread = new Thread(engine);
    engine.thread.start();
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    BaseCanvas canvas = engine;
    canvas.thread = null;
    if (canvas.currentMusic != null) canvas.currentMusic.stop();
    if (canvas.currentClip != null) canvas.currentClip.stop();
  }
}
