/**
 * Fixed-capacity cache of objects by string key, kept in two parallel arrays. put writes to the
 * slot after lastIndex, wrapping to 0 at capacity and overwriting the oldest entry, while size
 * grows up to capacity. get returns the value of the lowest slot with an equal key, or null. clear
 * empties the slots and resets size and lastIndex.
 */
public final class ObjectCache
{

  public ObjectCache(int capacity)
  {
    this.capacity = capacity;
    this.values = new Object[this.capacity];
    this.keys = new String[this.capacity];
    this.size = 0;
    this.lastIndex = -1;
  }

  public final void clear()
  {
    for (int i = 0; i < this.size; i++)
    {
      this.values[i] = null;
      this.keys[i] = null;
    }
    this.size = 0;
    this.lastIndex = -1;
    System.out.println("clearCache");
    System.gc();
  }

  public final void put(Object value, String key)
  {
    this.lastIndex += 1;
    if (this.lastIndex >= this.capacity)
      this.lastIndex = 0;

    this.values[this.lastIndex] = value;
    this.keys[this.lastIndex] = key;

    if (this.size < this.capacity)
      this.size += 1;
  }

  public final Object get(String key)
  {
    for (int i = 0; i < this.size; i++)
      if (this.keys[i].equals(key))
      {
        return this.values[i];
      }
    return null;
  }

  private int capacity;
  private int size;
  private int lastIndex = -1;
  private String[] keys;
  private Object[] values;
}
