/*
 * Keeps text in one buffer that an output stream appends to and an input stream reads back.
 */
package com.seldevia.bps.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

public class StringStream
{
  private StringBuilder data;
  private InputStream is = null;
  private OutputStream os = null;

  public StringStream()
  {
    data = new StringBuilder();
  }

  public StringStream(String data)
  {
    this.data = new StringBuilder(data);
  }

  public InputStream getInputStream()
  {
    // Reads a copy of the buffer taken now, so later writes are unseen; read returns -1 when it
    // runs out.
    StringReader sr = new StringReader(data.toString());

    is = new InputStream()
    {
      public int read() throws IOException
      {
        return sr.read();
      }
    };

    return is;
  }

  public OutputStream getOutputStream()
  {
    os = new OutputStream()
    {
      public void write(int b) throws IOException
      {
        // Each written int becomes one char, so writing 65 appends "A".
        data.append((char)b);
      }
    };

    return os;
  }

  /**
   * Closes only the streams from the latest get calls.
   */
  public void close() throws IOException
  {
    if (is != null)
    {
      is.close();
    }
    if (os != null)
    {
      os.close();
    }
  }

  public String toString()
  {
    return data.toString();
  }

}
