/*
 * Returns the library's tolku/store directory and creates it if needed. It uses the app's external
 * files directory when external storage is mounted and the internal files directory otherwise. The
 * last directory returned is also kept in a static field.
 */
package com.selralia.tolkulibrary.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileManager
{
    private static File filesExternalDir;
    private static File filesInternalDir;

    private static final String TOLKU_PATH = "/tolku/store/";

    /*
     * Utilizamos el almacenamiento externo siempre que este esté disponible.
     * */
    public static File getTolkuDirectory(Context context)
    {
        // Read-only external storage counts as unavailable here, so it falls back to internal
        // storage.
        if(checkExternalStorage())
        {
            // TOLKU_PATH begins with a slash, so the string join gives the external files path
            // followed by /tolku/store/.
            filesExternalDir = new File(context.getExternalFilesDir(null) + TOLKU_PATH);
            // mkdirs returns false when the directory already exists. Its result is ignored, and
            // the File is returned either way.
            filesExternalDir.mkdirs();
            return filesExternalDir;
        }
        else
        {
            filesInternalDir = new File(context.getFilesDir() + TOLKU_PATH);
            filesInternalDir.mkdirs();
            return filesInternalDir;
        }
    }

    private static boolean checkExternalStorage()
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        else
        {
            return false;
        }
    }


}
