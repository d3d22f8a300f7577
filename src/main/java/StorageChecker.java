public final class StorageChecker
{
  byte[] buffer;
  com.a.a.d.f storage = null;
  GameState game;

  public StorageChecker(GameState game)
  {
    this.game = game;
  }

  /**
   * Returns true only when the check on the store named "temp" succeeds; a com.a.a.d.g failure
   * yields false.
   */
  public final boolean canPersist()
  {
    boolean canStore = false;
    try
    {
      this.storage = com.a.a.d.f.b("temp", true);
      if (this.storage.a(null, null, false).aT())
      {
        canStore = true;
      }
      close();
    }
    catch (com.a.a.d.g e)
    {
      System.out.println("re");
    }
    return canStore;
  }

  /**
   * Close failures are ignored.
   */
  public final void close()
  {
    try
    {
      if (this.storage != null)
      {
        this.storage.aZ();
      }
    }
    catch (com.a.a.d.g e)
    {
    }
  }
}
