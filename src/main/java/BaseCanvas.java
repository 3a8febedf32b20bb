import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * The engine under GameCanvas: the full-screen canvas, its loop of twenty updates a second, the
 * key flags the screens read, the resource loaders, the random numbers and the saved slots kept in
 * a record store. attach runs init, so the first screen is loaded before the first paint.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
  private static final String STORE = "save";
  private static final int FRAME_MILLIS = 50;

  public Thread thread;
  public Sprite currentMusic;
  public SoundClip currentClip;
  public int screenWidth, screenHeight;
  public int state;
  public boolean needsRepaint;
  /** set when the player chose Exit: the loop then closes the MIDlet */
  public boolean exitRequested;
  public String appVersion = "";
  public int[] saveSlots = new int[14];
  public boolean rightSoftKey, leftSoftKey, okKey, upKey, downKey, leftKey, rightKey;
  public boolean keyUpAlt, keyDownAlt, keyLeftAlt, keyRightAlt, keyStart;
  private MIDlet midlet;
  private Random generator = new Random();
  private int[][] highScores = new int[2][8];
  private String[][] highScoreNames = new String[2][8];

  protected BaseCanvas()
  {
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
  }

  public abstract void init();

  public abstract void update();

  public abstract void pauseGame();

  public final void attach(MIDlet midlet)
  {
    this.midlet = midlet;
    String version = midlet.getAppProperty("MIDlet-Version");
    if (version != null) appVersion = version;
    loadState();
    init();
  }

  public void run()
  {
    Thread me = Thread.currentThread();
    while (thread == me)
    {
      long frameStart = System.currentTimeMillis();
      update();
      if (exitRequested)
      {
        thread = null;
        midlet.notifyDestroyed();
        return;
      }
      if (needsRepaint)
      {
        repaint();
        serviceRepaints();
      }
      long wait = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
      try
      {
        if (wait > 0) Thread.sleep(wait);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  protected void hideNotify()
  {
    pauseGame();
  }

  protected void keyPressed(int keyCode)
  {
    setKey(keyCode, true);
  }

  protected void keyReleased(int keyCode)
  {
    setKey(keyCode, false);
  }

  /** soft keys and select come as -6, -7 and -5; digits 5, 2, 8, 4, 6 have flags of their own */
  private void setKey(int keyCode, boolean down)
  {
    switch (keyCode)
    {
      case -6: leftSoftKey = down; return;
      case -7: rightSoftKey = down; return;
      case -5: okKey = down; return;
      case KEY_NUM5: keyStart = down; return;
      case KEY_NUM2: keyUpAlt = down; return;
      case KEY_NUM8: keyDownAlt = down; return;
      case KEY_NUM4: keyLeftAlt = down; return;
      case KEY_NUM6: keyRightAlt = down; return;
    }
    switch (getGameAction(keyCode))
    {
      case UP: upKey = down; break;
      case DOWN: downKey = down; break;
      case LEFT: leftKey = down; break;
      case RIGHT: rightKey = down; break;
      case FIRE: okKey = down; break;
    }
  }

  public final void resetKeys()
  {
    rightSoftKey = leftSoftKey = okKey = upKey = downKey = leftKey = rightKey = false;
    keyUpAlt = keyDownAlt = keyLeftAlt = keyRightAlt = keyStart = false;
  }

  /** a number from 0 to limit - 1, or 0 where the limit is not above 0 */
  public final int random(int limit)
  {
    return limit > 0 ? generator.nextInt(limit) : 0;
  }

  /** the picture NAME.png, or null where there is none */
  public final Image loadImage(String name)
  {
    try
    {
      return Image.createImage("/" + name + ".png");
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /** the second picture of a pair, or the first where the second is missing */
  public final Image loadImagePair(String first, String second)
  {
    Image image = loadImage(second);
    return image != null ? image : loadImage(first);
  }

  public final DataReader openData(String name)
  {
    InputStream in = getClass().getResourceAsStream("/" + name);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    try
    {
      for (int n; (n = in.read(buffer)) > 0;) bytes.write(buffer, 0, n);
      in.close();
    }
    catch (IOException e)
    {
    }
    return new DataReader(bytes.toByteArray());
  }

  public final Sprite loadSprite(String name)
  {
    return new Sprite(this, name);
  }

  public final SoundClip loadSound(String name, int unused)
  {
    return new SoundClip(this, name);
  }

  /** writes the save slots to the record store, four big-endian bytes a slot */
  public final void persistState()
  {
    byte[] record = new byte[saveSlots.length * 4];
    for (int i = 0; i < record.length; i++) record[i] = (byte)(saveSlots[i >> 2] >> (24 - ((i & 3) << 3)));
    try
    {
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      if (store.getNumRecords() == 0) store.addRecord(record, 0, record.length);
      else store.setRecord(1, record, 0, record.length);
      store.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
    }
  }

  private void loadState()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      if (store.getNumRecords() > 0)
      {
        DataReader reader = new DataReader(store.getRecord(1));
        for (int i = 0; i < saveSlots.length && reader.pos < reader.data.length; i++) saveSlots[i] = reader.readInt();
      }
      store.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
    }
  }

  /** puts a score in its rank in one of the tables, dropping the lowest */
  public final void addHighScore(int score, String name, int table)
  {
    int[] scores = highScores[table];
    String[] names = highScoreNames[table];
    int rank = 0;
    while (rank < scores.length && names[rank] != null && scores[rank] >= score) rank++;
    for (int i = scores.length - 1; i > rank; i--)
    {
      scores[i] = scores[i - 1];
      names[i] = names[i - 1];
    }
    if (rank < scores.length)
    {
      scores[rank] = score;
      names[rank] = name;
    }
  }
}
