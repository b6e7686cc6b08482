/*
 * Opens the named asset as a zip stream and walks its entries in order. Directory entries become
 * folders, and each file's bytes are copied under the app's files folder through one 8 KB buffer.
 * Any IOException, including a missing asset, ends the work quietly and leaves whatever was
 * already written.
 */
package com.example.utils;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip from the app's assets into its data folder.
 */
public class UnzipAssets
{
    /**
     * Does nothing when the asset is not there.
     */
    public static void releaseData(Activity activity, String name)
    {
        File dataDir = activity.getFilesDir();
        try (ZipInputStream zip = new ZipInputStream(activity.getAssets().open(name)))
        {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
            {
                File out = new File(dataDir, entry.getName());
                if (entry.isDirectory())
                {
                    out.mkdirs();
                    continue;
                }
                // Needed because a file entry can come before its folder's entry, or without one.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out))
                {
                    for (int n; (n = zip.read(buffer)) > 0; )
                    {
                        os.write(buffer, 0, n);
                    }
                }
            }
        }
        catch (IOException e)
        {
        }
    }
}
