package com.zenrivio.csp.internal.base.device;

import android.content.Context;

import com.zenrivio.csp.internal.base.logging.LogHub;

import java.io.File;

/**
 * File management utils
 */
public class FileUtils {

    private static final String logTag = "d";


    /**
     * Renames the file at <code>filepath</code> to <code>newFilePath</code>.
     *
     * @param filepath : absolute Source file path
     * @param newFilePath : New file path
     * @return the source file, or null if the arguments are invalid.
     */
    public static File renameFile(String filepath, String newFilePath) {
        // Null or empty arguments return null without touching the disk.
        if(filepath == null || filepath.isEmpty() || newFilePath == null || newFilePath.isEmpty()) {
            LogHub.error(logTag, "renameFile fails - invalid arguments ");
            return null;
        }

        File oldFile = new File(filepath);
        File newFile = new File(newFilePath);

        // A failed rename is only logged. The old File is returned either way, so callers can't
        // tell from the result whether the rename succeeded.
        if(!oldFile.renameTo(newFile)) {
            LogHub.error(logTag, "renameFile fails rename to " + newFilePath);
        }

        return oldFile;
    }

    /**
     * Checks if the given {@link File} exists.
     *
     * @param context : An instance of {@link Context}.
     * @param file : An instance of {@link File}.
     * @return true if the file exists, false otherwise.
     */
    public static boolean fileExists(Context context, File file) {
        // A null context gives false even if the file exists.
        if(context==null || file==null){
            LogHub.error(logTag, "isFileExist fails - invalid parameters");
            return false;
        }
        return file.exists();
    }

    /**
     * Delete the {@link File} at the given absolute <code>filePath</code>.
     *
     * @param filePath : Absolute path of the file.
     * @return true if the file was deleted, false otherwise.
     */
    public static boolean deleteFile(String filePath) {
        if(filePath == null || filePath.isEmpty()) {
            LogHub.error(logTag, "deleteFile fails - invalid arguments ");
            return false;
        }

        // Returns false when the file is missing or can't be deleted.
        return new File(filePath).delete();
    }
}
