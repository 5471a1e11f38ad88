/*
 * Reads or writes a whole file as one byte array. The methods synchronize on the instance, so
 * reads and writes through the same object never interleave. Exceptions come back as null or
 * false, while other Throwables are rethrown after the stream is closed.
 */
package app.scan;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileBytes {
  private File file;

  public FileBytes(File file) {
    this.file = file;
    this.file.getAbsolutePath();
  }

  /**
   * Leaves the file null. readBytes then dereferences it before its try block.
   */
  public FileBytes() {
  }

  public final synchronized byte[] readBytes() {
    // The length is cast to int. A missing file gives length 0, and opening it then fails, so the
    // method returns null.
    int length = (int) this.file.length();
    byte[] bytes = new byte[length];
    InputStream inputStream = null;
    try {
      inputStream = new BufferedInputStream(new FileInputStream(this.file));
      // A single read call fills the buffer starting at index 0.
      inputStream.read(bytes, 0, length);
    } catch (Exception e) {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException closeError) {
        }
      }
      return null;
    } catch (Throwable error) {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException closeError) {
        }
      }
      throw error;
    }
    try {
      inputStream.close();
    } catch (IOException e) {
    }
    return bytes;
  }

  public final synchronized boolean writeBytes(byte[] bytes) {
    OutputStream outputStream = null;
    try {
      // Opening the stream truncates any existing file before the write.
      outputStream = new FileOutputStream(this.file);
      outputStream.write(bytes);
      outputStream.flush();
    } catch (Exception e) {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException closeError) {
        }
      }
      return false;
    } catch (Throwable error) {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException closeError) {
        }
      }
      throw error;
    }
    try {
      outputStream.close();
    } catch (IOException e) {
    }
    return true;
  }
}
