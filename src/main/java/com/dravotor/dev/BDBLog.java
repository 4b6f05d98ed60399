/*
 * Writes a message to the Android log under tag "bdb", at debug level through d or error level
 * through e; null is logged as the text NULL, and an exception is logged by its message, or by its
 * toString when the message is null.
 */
package com.dravotor.dev;

import android.util.Log;

public class BDBLog
{
  public static final void d(Object msg)
  {
    if (msg == null)
    {
      Log.d("bdb", "NULL");
      return;
    }

    // Only Exception subclasses take this path; other Throwables, such as Errors, are logged
    // through toString below.
    if (msg instanceof Exception)
    {
      String error = ((Exception) msg).getMessage();
      if (error == null)
      {
        error = ((Exception) msg).toString();
      }
      Log.d("bdb", error);
    }
    else
    {
      Log.d("bdb", msg.toString());
    }
  }

  public static final void e(Object msg)
  {
    if (msg == null)
    {
      Log.e("bdb", "NULL");
      return;
    }

    if (msg instanceof Exception)
    {
      String error = ((Exception) msg).getMessage();
      if (error == null)
      {
        error = ((Exception) msg).toString();
      }
      Log.e("bdb", error);
    }
    else
    {
      Log.e("bdb", msg.toString());
    }
  }
}
