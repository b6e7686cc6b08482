/*
 * Static helpers shared by the UI: logging, screen size in pixels and millimetres, gamepad and TV
 * checks, file and stream copying, a header check on little-endian file fields, and loading images
 * into OpenGL ES textures. The methods stand alone; reverseBytes is the one shared piece, turning
 * the big-endian ints that DataInputStream reads into the little-endian values isValidHeader
 * compares. The texture loaders make GL calls directly, so they must run on a thread with a
 * current GL context, and each leaves the given texture bound to GL_TEXTURE_2D.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.InputDevice;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static android.opengl.GLES20.*;

public class UiUtils
{
    /**
     * Discards its message, unlike log below, which always writes at info level.
     */
    public final static void logDebug(String message)
    {
    }

    /**
     * Messages that are kept in release builds too.
     */
    public final static void log(String message)
    {
        android.util.Log.i("DraStic", message);
    }

    /**
     * Swaps the byte order of a 32-bit int, so 0x11223344 becomes 0x44332211; this lets
     * little-endian fields be read through the big-endian DataInputStream.
     */
    public final static int reverseBytes(int v)
    {
        // Each term moves one byte: the top byte shifts down 24 (the mask's cleared low byte has
        // no effect after >>> 24), the low byte moves up 24, and the two middle bytes trade places
        // by 8.
        return ((v & 0xFFFFFF00) >>> 24 ) | ((v & 0x000000FF) << 24) | ((v & 0x0000FF00) << 8 ) | ((v & 0x00FF0000) >>> 8 );
    }

    /**
     * Result holder: the size in pixels and the physical size in whole millimetres, truncated.
     */
    public static class ScreenSize
    {
        public int width;
        public int height;
        public int widthMm;
        public int heightMm;
    }

    /**
     * Uses the getMetrics size, which can be smaller than the full panel; getUsableScreenSize
     * below uses getRealSize instead.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public final static ScreenSize getScreenSize(Activity activity)
    {
        ScreenSize size = new ScreenSize();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        size.width = displayMetrics.widthPixels;
        size.height = displayMetrics.heightPixels;

        // Pixels divided by dots per inch gives inches, and times 25.4 gives millimetres,
        // truncated by the cast: 1080 px at 432 dpi is 2.5 in, 63.5 mm, stored as 63.
        size.widthMm = (int)(size.width / displayMetrics.xdpi * 25.4f);
        size.heightMm = (int)(size.height / displayMetrics.ydpi * 25.4f);

        double diag = Math.sqrt((size.widthMm*size.widthMm)+(size.heightMm*size.heightMm));

        return size;
    }

    /**
     * Starts from the real display size, which includes areas getMetrics can leave out, then
     * removes the area before the safe region's left and top edges.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final static ScreenSize getUsableScreenSize(Activity activity, Rect safeRegion)
    {
        ScreenSize size = new ScreenSize();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Zero means not yet measured, so the fallback below takes over if getRealSize throws or
        // is never reached.
        size.width = 0;
        size.height = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Point point = new Point();
            try
            {
                activity.getWindowManager().getDefaultDisplay().getRealSize(point);
                size.width = point.x;
                size.height = point.y;

                if (size.height != displayMetrics.heightPixels)
                {
                    int heightDelta = Math.abs(size.height - displayMetrics.heightPixels);
                }
                else if (size.width != displayMetrics.widthPixels)
                {
                    int widthDelta = Math.abs(size.width - displayMetrics.widthPixels);
                }
            }
            catch(NoSuchMethodError e)
            {
                // Method not available on some devices. Ignore.
            }
        }

        if (size.width == 0 || size.height == 0)
        {
            size.width = displayMetrics.widthPixels;
            size.height = displayMetrics.heightPixels;
        }

        // Only the left and top insets are taken off; the right and bottom insets stay in the
        // size. A 2340x1080 display with safeRegion.left 80 gives a width of 2260.
        if (safeRegion != null)
        {
            // Leave out the area left of and above the safe region
            size.width-=safeRegion.left;
            size.height-=safeRegion.top;
        }

        // Millimetres come from the adjusted pixel size, so the removed inset area is left out
        // here too.
        size.widthMm = (int)(size.width / displayMetrics.xdpi * 25.4f);
        size.heightMm = (int)(size.height / displayMetrics.ydpi * 25.4f);

        double diag = Math.sqrt((size.widthMm*size.widthMm)+(size.heightMm*size.heightMm));

        return size;
    }

    public final static boolean isJellyBeanMr1OrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Because the test is >=, any size class numbered above XLARGE also counts.
     */
    public final static boolean isXLargeScreen(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Reads a flags int at byte offset 36 and, when flag bit 0 is set, a size int at offset 64,
     * both little-endian. A missing file gives false, and so does a file too short for a read,
     * because readInt then throws before valid is set.
     */
    public final static boolean isValidHeader(File file)
    {
        if (file == null || !file.exists()) {
            return false;
        }

        boolean valid = false;
        DataInputStream inputStream = null;
        try
        {
            inputStream = new DataInputStream(new FileInputStream(file));

            // Skipping 36 bytes, reading the 4-byte flags and skipping 24 more puts the stream at
            // offset 64.
            inputStream.skipBytes(36);

            int flags = UiUtils.reverseBytes(inputStream.readInt());

            inputStream.skipBytes(24);

            // With bit 0 set, the following value plus 0x44 must equal the file size
            if ((flags & 0x1) != 0)
            {
                int dataSize = UiUtils.reverseBytes(inputStream.readInt());
                // 0x44 is 68, the offset just past the size field, so the size must cover exactly
                // the rest of the file: a size of 1000 needs a 1068-byte file.
                valid = dataSize+0x44 == file.length();
            }
            else
            {
                // Without bit 0 the length is not checked, so any file long enough to read the
                // flags passes.
                valid = true;
            }

            inputStream.close();
        }
        catch (Exception e)
        {
            try
            {
                if (inputStream != null) inputStream.close();
            }
            catch (IOException closing)
            {
            }
        }

        return valid;
    }

    /**
     * Overwrites dst. Returns false on any exception, which may leave dst partly written; both
     * files are closed either way.
     */
    public final static boolean copyFile(File src, File dst)
    {
        FileInputStream stream = null;
        FileOutputStream out = null;
        try
        {
            stream = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = stream.read(buffer)) > 0)
            {
                out.write(buffer, 0, len);
            }

            stream.close();
            out.close();
        }
        catch (Exception e)
        {
            try
            {
                if (stream != null) stream.close();
                if (out != null) out.close();
            }
            catch (IOException closing)
            {
            }
            return false;
        }

        return true;
    }

    /**
     * Copies in to out in 1 KB chunks, then closes both streams, so the caller must not use them
     * again. A null argument returns false and closes nothing; an IOException returns false after
     * an attempt to close both.
     */
    public final static boolean copyStream(InputStream in, OutputStream out)
    {
        boolean success = false;

        if (in == null || out == null) {
            return success;
        }

        try
        {
            byte[] buf = new byte[1024];
            for(int length = -1; (length = in.read(buf)) != -1;) {
                out.write(buf, 0, length);
            }

            in.close();
            out.flush();
            out.close();
            success = true;
        }
        catch (IOException e)
        {
            try
            {
                in.close();
                out.close();
            }
            catch (IOException closing)
            {
            }
        }
        return success;
    }

    /**
     * Returns true for the first input device that has all bits of the joystick or gamepad source
     * set, which needs API 12 or later. On API 16 and later, virtual devices and devices whose
     * name contains sii9234_rcp are skipped and never count as a pad.
     */
    @SuppressLint("NewApi")
    public final static boolean hasGamepad()
    {
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds)
        {
            InputDevice device = InputDevice.getDevice(deviceId);
            int sources = device.getSources();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && (((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) ||
                ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    if (device.isVirtual())
                        continue;

                    if (device.getName().contains("sii9234_rcp"))
                        continue;
                }

                return true;
            }
        }
        return false;
    }

    @SuppressLint("InlinedApi")
    public static boolean isTelevision(Activity activity)
    {
    	Context context = activity.getApplicationContext();
    	return isTelevision(context);
    }

    /**
     * True only on API 13 or later when the UI mode manager reports television mode; the version
     * test comes first, so getCurrentModeType is not called on older systems.
     */
    @SuppressLint("InlinedApi")
    public static boolean isTelevision(Context context)
    {	    	
    	UiModeManager mgr = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
    	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && mgr.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }
        
    /**
     * A pad's own vibrator is the default rumble device on a TV or with a pad attached.
     */
    public static boolean prefersControllerRumble(Context context)
    {
        return isTelevision(context) || hasGamepad();
    }

    /**
     * Uploads a resource image to texture as mipmap level 0, with linear filtering and clamped
     * edges. Unlike the two loaders below, it does not catch exceptions from decoding or
     * uploading, so they reach the caller.
     */
    public final static void loadTextureFromResource(Context context, int resource, int texture)
    {
        // Bind and setup texture
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER,GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER,GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S,GL_CLAMP_TO_EDGE);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T,GL_CLAMP_TO_EDGE);

        InputStream inputStream = context.getResources().openRawResource(resource);

        // Decode stream to bitmap
        Bitmap bitmap = null;
        try
        {
            // The finally closes the resource stream whether decoding succeeds or throws.
            bitmap = BitmapFactory.decodeStream(inputStream);
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch(Exception e) {
            }
        }

        // Load bitmap data into texture
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);

        // Recycling frees the bitmap's pixels at once; texImage2D has already copied them into the
        // texture.
        bitmap.recycle();
    }

    /**
     * Does the same upload from a stream the caller supplies, which the finally closes. Any
     * failure is swallowed, leaving the texture bound and set up but possibly without an image.
     */
    public final static void loadTextureFromStream(InputStream inputStream, int texture)
    {
        // Bind and setup texture
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER,GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER,GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S,GL_CLAMP_TO_EDGE);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T,GL_CLAMP_TO_EDGE);

        // Decode stream to bitmap
        Bitmap bitmap = null;
        try
        {
            bitmap = BitmapFactory.decodeStream(inputStream);

            // Load bitmap data into texture
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);

            bitmap.recycle();
        }
        catch(Exception e) {
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch(IOException e) {
            }
        }
    }


    /**
     * Loads an image file by path into texture. A missing file returns early after the parameters
     * are set, with no image uploaded, and all errors are swallowed.
     */
    public final static void loadTextureFromFile(String filename, int texture)
    {
        // Bind and setup texture
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER,GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER,GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S,GL_CLAMP_TO_EDGE);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T,GL_CLAMP_TO_EDGE);

        FileInputStream stream = null;

        try
        {
            File file = new File(filename);
            if (!file.exists())
                return;

            stream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);

            // Load bitmap data into texture
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);

            bitmap.recycle();
        }
        catch(Exception e) {
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch(Exception e) {
            }
        }
    }
}
