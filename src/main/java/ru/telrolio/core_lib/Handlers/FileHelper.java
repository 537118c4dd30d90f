/*
 * Static file helpers: check that a file exists in a directory, optionally with an exact size;
 * read everything behind a content Uri into a byte array; and delete entries older than eight days
 * from the app's internal files directory. The existence checks create the directory as a side
 * effect. The cleanup is posted to the calling thread's queue instead of running inline.
 */
package ru.telrolio.core_lib.Handlers;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class FileHelper {

    public static boolean IsFileExists(String Path, String FileName, long filesize){
        if(Path != null && !Path.equals("") && FileName != null && !FileName.equals("") && filesize > 0) {
            new File(Path).mkdirs();
            // Plain concatenation, so Path must end with a separator: "/x/" + "a.txt" gives
            // "/x/a.txt", but "/x" + "a.txt" gives "/xa.txt".
            String file = Path + FileName; //имя файла
            File myfile = new File(file);
            // The size must match exactly, so a file whose length differs from filesize counts as
            // absent.
            if (myfile.exists() && myfile.length() == filesize) {
                return true;
            }
        }
        return false;
    }

    public static boolean IsFileExists(String Path, String FileName){
        if(Path != null && !Path.equals("") && FileName != null && !FileName.equals("")) {
            new File(Path).mkdirs();
            String file = Path + FileName; //имя файла
            File myfile = new File(file);
            if (myfile.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ковертирует Uri в массив байт
     *
     * @param wrapper - context обёртка
     * @param uri - URI данных
     */
    public static byte[] Uri2Bytes(ContextWrapper wrapper, Uri uri){
        //преобразуем данные в массив байт
        try (final InputStream imageStream = wrapper.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len;
            // Reads up to 1024 bytes at a time until read returns -1. An IOException or
            // OutOfMemoryError is printed and the method returns null.
            while ((len = imageStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        } catch(IOException | OutOfMemoryError e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Удаляет файлы во внутренней папке старше 8 дней
     *
     * @param ctx - контекст
     */
    public static void DelOldInnerFiles(Context ctx){
        // new Handler() binds to the calling thread's Looper, so the caller's thread must have
        // one; the deletion runs later, when that queue reaches the task.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ctx.getFilesDir();
                for (File child : ctx.getFilesDir().listFiles()) {
                    // The threshold 1000*60*60*24*8 is 691,200,000 ms (eight days), which still
                    // fits in an int.
                    if(Calendar.getInstance().getTimeInMillis() - child.lastModified() > 1000*60*60*24*8)
                        child.delete();
                }
            }
        });
    }
}
