/*
 * A resource read whole into memory, with a read position for the byte and big-endian int
 * readers the loaders use.
 */
public final class DataReader
{
  public byte[] data;
  public int pos;

  public DataReader(byte[] data)
  {
    this.data = data;
  }

  public final byte readByte()
  {
    return data[pos++];
  }

  public final int readInt()
  {
    int value = 0;
    for (int i = 0; i < 4; i++) value = (value << 8) | (data[pos++] & 0xff);
    return value;
  }
}
