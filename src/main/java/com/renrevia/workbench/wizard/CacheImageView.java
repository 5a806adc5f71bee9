package com.renrevia.workbench.wizard;

import java.awt.Image;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.Element;
import javax.swing.text.html.ImageView;

/**
 * An HTML image view that keeps every image it has loaded, by URL, so redisplaying a page
 * (e.g. the grading answers) does not load its images again.
 */
public class CacheImageView extends ImageView
{
  /**
   * Shared by every view on every page, and guarded for access from several threads. Entries are
   * removed only by clearCache, so the map grows with each distinct image URL.
   */
  private static final Map sCache = Collections.synchronizedMap(new HashMap());

  public CacheImageView(Element pElem)
  {
    super(pElem);
  }

  public Image getImage()
  {
    URL url = getImageURL();
    // Without a URL there is no key, so the image is neither looked up nor stored.
    if (url == null)
      return super.getImage();
    String key = url.toExternalForm();
    Image image = (Image) sCache.get(key);
    if (image == null)
    {
      image = super.getImage();
      // A failed load is not cached, so a later call tries again.
      if (image != null)
        sCache.put(key, image);
    }
    return image;
  }

  /**
   * Forgets every cached image.
   */
  public static void clearCache()
  {
    sCache.clear();
  }
}
