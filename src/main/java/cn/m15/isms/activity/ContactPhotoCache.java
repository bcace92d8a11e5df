/*
 * Loads contact photos into image views by photo id, keeping decoded bitmaps behind soft
 * references so memory pressure can reclaim them. loadPhoto binds a cached bitmap at once, or
 * shows the default photo and records the view as pending. A handler message 1 starts or wakes a
 * ContactPhotoLoader thread; collectPendingIds hands out ids that still need loading and bindPhoto
 * stores fetched bytes. Message 2 rebinds pending views from the cache and asks for another load
 * while any remain. Each cache entry moves from needs-loading (0) to loading (1) to loaded (2).
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import cn.m15.isms.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public final class ContactPhotoCache
  implements Handler.Callback
{
  static final String[] emptyArray = new String[0];
  private final Context context;
  private final int defaultPhotoResId = R.drawable.contact_photo;
  private ContactPhotoLoader loaderThread;
  boolean paused;
  /**
   * Columns for a photo query: the row id and data15, which in the Android contacts data table
   * holds the photo bytes.
   */
  final String[] projection = { "_id", "data15" };

  /**
   * Maps photo id to its SoftCacheRef, which holds the state and, once loaded, the bitmap
   * reference.
   */
  final ConcurrentHashMap photoCache = new ConcurrentHashMap();
  /**
   * Maps each waiting view to the one photo id it should show; a newer request for the same view
   * replaces the older one.
   */
  final ConcurrentHashMap pendingViews = new ConcurrentHashMap();
  final Handler handler = new Handler(this);
  /**
   * True while a message 1 is queued, so repeated requests post only one message.
   */
  private boolean scheduled;

  public ContactPhotoCache(Context context)
  {
    this.context = context;
  }

  // cache states: 0 = needs loading, 1 = loading, 2 = loaded
  private boolean bindCachedPhoto(ImageView view, long photoId)
  {
      // Returns true only when the view got its final image. A new entry starts at state 0, and a
      // loaded entry whose bitmap was reclaimed is reset to 0 so it will be fetched again.
      SoftCacheRef cacheRef = (SoftCacheRef)photoCache.get(Long.valueOf(photoId));
    if (cacheRef == null)
    {
        cacheRef = new SoftCacheRef();
      photoCache.put(Long.valueOf(photoId), cacheRef);
    }
    else if (cacheRef.state == 2)
    {
      // A loaded entry with no reference means the data was null or decoding ran out of memory, so
      // the default photo is final and no retry follows.
      if (cacheRef.ref == null)
      {
        view.setImageResource(this.defaultPhotoResId);
        return true;
      }
      Bitmap bitmap = (Bitmap)cacheRef.ref.get();
      if (bitmap != null)
      {
        view.setImageBitmap(bitmap);
        return true;
      }
      cacheRef.ref = null;
    }
    view.setImageResource(this.defaultPhotoResId);
    cacheRef.state = 0;
    return false;
  }

  public final void loadPhoto(ImageView view, long photoId)
  {
    // Id 0 means no photo: the default is shown, and any older pending request for this view is
    // dropped so a late result cannot overwrite it.
    if (photoId == 0L)
    {
      view.setImageResource(this.defaultPhotoResId);
      this.pendingViews.remove(view);
    }
    else if (bindCachedPhoto(view, photoId))
    {
      this.pendingViews.remove(view);
    }
    else
    {
      this.pendingViews.put(view, photoId);
      // While paused the view only waits in pendingViews; resume schedules the load.
      if (!this.paused)
        requestLoad();
    }
  }

  private void requestLoad()
  {
    if (!this.scheduled)
    {
      this.scheduled = true;
      this.handler.sendEmptyMessage(1);
    }
  }

  public final void pause()
  {
    this.paused = true;
  }

  public final void resume()
  {
    this.paused = false;
    if (!this.pendingViews.isEmpty())
      requestLoad();
  }

  /**
   * Paused stays true after stop, so later loadPhoto calls only queue views until resume creates a
   * new loader thread.
   */
  public final void stop()
  {
    this.paused = true;
    if (this.loaderThread != null)
    {
      this.loaderThread.quit();
      this.loaderThread = null;
    }
    this.pendingViews.clear();
  }

  public final boolean handleMessage(Message message)
  {
    boolean result;
    // Returning true for messages 1 and 2 tells the Handler they were handled here.
    switch (message.what)
    {
      default:
        result = false;
        break;
      case 1:
        // Cleared first so a requestLoad made from now on can post again.
        this.scheduled = false;
        if (!this.paused)
        {
          // The loader thread is created on first demand and reused until stop quits it.
          if (this.loaderThread == null)
          {
            this.loaderThread = new ContactPhotoLoader(this, context.getContentResolver());
            this.loaderThread.start();
          }
          this.loaderThread.requestLoad();
        }
        result = true;
        break;
      case 2:
      {
        if (!this.paused)
        {
          Iterator iterator = this.pendingViews.keySet().iterator();
          while (iterator.hasNext())
          {
              ImageView view = (ImageView)iterator.next();
              if (bindCachedPhoto(view, ((Long)this.pendingViews.get(view)).longValue()))
              iterator.remove();
          }
          // Views still without a cached photo keep waiting, so another load is requested for
          // them.
          if (!this.pendingViews.isEmpty())
            requestLoad();
        }
        result = true;
      }
    }
    return result;
  }

  static void cachePhoto(ContactPhotoCache loader, long id, byte[] data)
  {
    // While paused the fetched data is dropped and nothing is stored.
    if (!loader.paused)
    {
      SoftCacheRef cacheRef = new SoftCacheRef();
      cacheRef.state = 2;
      if (data != null)
      {
        try
        {
          Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
          cacheRef.ref = new SoftReference<>(bitmap);
        }
        catch (OutOfMemoryError e)
        {
        }
      }
      loader.photoCache.put(Long.valueOf(id), cacheRef);
    }
  }

  final void bindPhoto(Long id, byte[] data)
  {
    cachePhoto(this, id.longValue(), data);
  }

  final void collectPendingIds(ArrayList ids, ArrayList idStrings)
  {
    collectPendingIds(this, ids, idStrings);
  }

  // marks every pending photo that still needs loading as loading and collects its id
  static void collectPendingIds(ContactPhotoCache loader, ArrayList ids, ArrayList idStrings)
  {
    // Both lists are cleared so they hold only this call's ids.
    ids.clear();
    idStrings.clear();
    // Several views can share one id; the first marks the entry as loading, so each id is
    // collected at most once per call, and ids with no cache entry are skipped.
    for (Long id : (Collection<Long>) loader.pendingViews.values())
    {
      SoftCacheRef cacheRef = (SoftCacheRef)loader.photoCache.get(id);
      if ((cacheRef != null) && (cacheRef.state == 0))
      {
        cacheRef.state = 1;
        ids.add(id);
        idStrings.add(id.toString());
      }
    }
  }
}
