package ru.telrolio.core_lib.Handlers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a picture by its URL into an ImageView. The downloaded bytes are kept in filesDir under a
 * name made from the URL, so getImageLocal can show the copy at once the next time.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView img;
    private final Resources res;
    private final Context ctx;

    public DownloadImageTask(ImageView img, Resources res, Context ctx) {
        this.img = img;
        this.res = res;
        this.ctx = ctx;
    }

    /** Shows the cached copy of url, if there is one; the view is left as it is otherwise. */
    public static void getImageLocal(ImageView img, Resources res, String url, Context ctx) {
        File f = cacheFile(ctx, url);
        if (f == null || !f.exists()) return;
        Bitmap bmp = BitmapFactory.decodeFile(f.getPath());
        if (bmp != null) img.setImageDrawable(new BitmapDrawable(res, bmp));
    }

    private static File cacheFile(Context ctx, String url) {
        if (url == null || url.equals("")) return null;
        return new File(ctx.getFilesDir(), "img_" + Integer.toHexString(url.hashCode()));
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        File f = cacheFile(ctx, urls[0]);
        if (f == null) return null;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(urls[0]).openConnection();
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                byte[] bytes = out.toByteArray();
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Only a picture is cached, so an error page never replaces a good copy.
                if (bmp != null) {
                    try (FileOutputStream fo = new FileOutputStream(f)) {
                        fo.write(bytes);
                    }
                }
                return bmp;
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        if (bmp != null) img.setImageDrawable(new BitmapDrawable(res, bmp));
    }
}
