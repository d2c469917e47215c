/*
 * Decodes bitmaps either from the assets/ folder on the class path or from files under the video
 * root directory. Every decoded bitmap is kept in one static map keyed by the path used to load
 * it. Entries are never removed, so a repeat call with the same path returns the same Bitmap
 * object without reading again. On any failure the error is logged, null is returned and nothing
 * is cached.
 */
package com.ads.sdk.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class BitmapLoader
{

    private static final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    public static Bitmap loadAssetBitmap(Context ctx, String path)
    {
        Bitmap bitmap = bitmapCache.get(path);
        if (bitmap != null)
        {
            return bitmap;
        }
        InputStream iStream = null;
        try
        {
            // Reads through the context class's class loader, so the path is looked up as
            // assets/<path> in the packaged code, not through AssetManager.
            iStream = ctx.getClass().getClassLoader().getResourceAsStream("assets/" + path);
            bitmap = BitmapFactory.decodeStream(iStream);
            Resources res = ctx.getResources();

            // Tags the bitmap with the screen's dpi, or 160 when there are no resources, so it
            // draws at its pixel size on a canvas of that density. If decoding gave no bitmap,
            // this call throws and the catch returns null.
            bitmap.setDensity(ctx.getResources() != null ? res.getDisplayMetrics().densityDpi : DisplayMetrics.DENSITY_DEFAULT);

            bitmapCache.put(path, bitmap);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Tool.logInfo(e.toString());
            return null;
        }
        finally
        {
            try
            {
                if (iStream != null)
                {
                    iStream.close();
                }
            }
            catch (IOException e)
            {
                Tool.logError(e.toString());
            }
        }
        return bitmap;
    }

    private static Bitmap loadFileBitmap(Context ctx, String path)
    {
        Bitmap bitmap = bitmapCache.get(path);
        if (bitmap != null)
        {
            return bitmap;
        }

        FileInputStream iStream = null;
        try
        {
            iStream = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(iStream);
            Resources res = ctx.getResources();
            bitmap.setDensity(ctx.getResources() != null ? res.getDisplayMetrics().densityDpi : DisplayMetrics.DENSITY_DEFAULT);

            bitmapCache.put(path, bitmap);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Tool.logInfo(e.toString());
            return null;
        }
        finally
        {
            try
            {
                if (iStream != null)
                {
                    iStream.close();
                }
            }
            catch (IOException e)
            {
                Tool.logError(e.toString());
            }
        }
        return bitmap;
    }

    public static Bitmap loadBitmap(Context ctx, String path)
    {
        return loadAssetBitmap(ctx, path);
    }

    public static Bitmap loadVideoBitmap(Context ctx, String path)
    {
        // File bitmaps are keyed by the full path, for example <root>/v_close.png, so they don't
        // share an entry with an asset of the plain name.
        String fullPath = Tool.getVideoRootPath() + File.separator + path;
        return loadFileBitmap(ctx, fullPath);
    }

}
