/*
 * Checks a record store for saved data. hasSave opens the store named "temp", creating it if
 * needed, reports whether it holds any record and closes it. close does nothing when no store was
 * opened, and it ignores errors on closing.
 */
import com.game.sdk.rms.RecordStore;
import com.game.sdk.rms.RecordStoreException;

public final class StorageChecker
{
  byte[] buffer;
  RecordStore storage = null;
  GameState game;

  public StorageChecker(GameState game)
  {
    this.game = game;
  }

  /**
   * Returns true only when the check on the store named "temp" succeeds; a RecordStoreException failure
   * yields false.
   */
  public final boolean hasSave()
  {
    boolean canStore = false;
    try
    {
      this.storage = RecordStore.open("temp", true);
      // Any single record in the store is enough to make the result true.
      if (this.storage.enumerateRecords(null, null, false).hasNextElement())
      {
        canStore = true;
      }
      close();
    }
    catch (RecordStoreException e)
    {
      System.out.println("re");
    }
    return canStore;
  }

  public final void close()
  {
    try
    {
      if (this.storage != null)
      {
        this.storage.close();
      }
    }
    catch (RecordStoreException e)
    {
    }
  }
}
