/*
 * Loads a packed resource file named by a single character at the resource root and keeps all
 * entry bytes in one array. It serves entries by name as Images or DataInputStreams and remembers
 * created objects in a 30-slot ObjectCache. The constructor reads the entry sizes, derives each
 * entry's offset from them, then reads the names and finally the data block. Lookups find an
 * entry's index by a linear scan of the names.
 */
import com.calrero.api.ui.Image;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public final class ResourceArchive
{
  private int cacheSize;
  private int entryCount;
  private int[] entrySizes;
  private int[] entryOffsets;
  private String[] entryNames;
  private String header;
  private byte[] entryData;
  private ObjectCache cache;
  private char prefix;

  public ResourceArchive(char file, int reserved)
  {
    this.prefix= file;
    DataInputStream params = null;
    try
    {
      // The resource path is a slash followed by the character, so 'm' opens "/m".
      String filePath = new StringBuffer("/").append(file).toString();
      InputStream is = MIDPHelper.getResourceAsStream(filePath);
      params = new DataInputStream(is);
    } catch (Exception e)
    {
      e.printStackTrace();
      params = null;
    }
    this.cacheSize = 30;
    this.cache = new ObjectCache(this.cacheSize);
    // If the stream could not be opened, the first read throws and the exception is only printed.
    // entryCount then stays 0, so every lookup finds nothing.
    try
    {
      // layout: 3-byte header, entry count, entry sizes, entry names, then all entry data
      byte[] headerBytes = new byte[3];
      params.readFully(headerBytes);
      this.header = new String(headerBytes);
      System.out.println(new StringBuffer("bin FileHead : ").append(this.header).toString());

      // The entry count is read as a signed short, and each name length below as a signed byte.
      this.entryCount = params.readShort();
      this.entrySizes = new int[this.entryCount];
      this.entryOffsets = new int[this.entryCount];
      this.entryNames = new String[this.entryCount];

      int totalDataSize = 0;
      int i = 0;
      while (i < this.entryCount)
      {
        this.entrySizes[i] = params.readInt();
        totalDataSize += this.entrySizes[i];
        // Offsets are running sums of the earlier sizes: sizes 10, 20 and 5 give offsets 0, 10 and
        // 30, and a 35-byte data block.
        this.entryOffsets[i] = (totalDataSize - this.entrySizes[i]);
        i++;
      }
      i = 0;
      while (i < this.entryCount)
      {
        int nameLength = params.readByte();
        byte[] nameBytes = new byte[nameLength];
        params.readFully(nameBytes);
        this.entryNames[i] = new String(nameBytes);
        i++;
      }
      this.entryData = new byte[totalDataSize];
      params.readFully(this.entryData);
      params.close();

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private int indexOf(String t)
  {
    int r;

    for (r = 0; r < this.entryCount; r++)
    {
      if (this.entryNames[r].equals(t))
      {
        return r;
      }
    }
    // -1 means no entry has that name.
    r = -1;
    return r;
  }

  public final void clear()
  {
    this.cache.clear();
  }

  public final Image loadImage(String path)
  {
    Image image = (Image)this.cache.get(path);

    if (image == null)
    {
      int t = indexOf(path);
      if (t >= 0)
      {
        // Decodes only this entry's slice of the shared data array; an unknown name returns null.
        image = Image.createFromBytes(this.entryData, this.entryOffsets[t], this.entrySizes[t]);
        // New objects are cached under the prefix character followed by the path, so 'm' and
        // "1.png" give the key "m1.png".
        this.cache.put(image, new StringBuffer(String.valueOf(this.prefix)).append(path).toString());
      }
    }
    return image;
  }

  public final DataInputStream openStream(String path)
  {
    DataInputStream iis =(DataInputStream ) this.cache.get(path);
    if (iis == null)
    {
      int t = indexOf(path);
      if (t >= 0)
      {
        // The stream is bounded to this entry's bytes within the shared array.
        ByteArrayInputStream bais = new ByteArrayInputStream(this.entryData, this.entryOffsets[t], this.entrySizes[t]);
        iis = new DataInputStream(bais);
        this.cache.put(iis, new StringBuffer(String.valueOf(this.prefix)).append(path).toString());
      }
    }
    return iis;
  }
}
