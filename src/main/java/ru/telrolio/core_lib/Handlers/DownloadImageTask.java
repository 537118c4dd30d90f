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
 * Shows a picture from a URL in an ImageView. execute(url) downloads it, keeps a copy in the
 * app's cache folder and shows it; getImageLocal shows the kept copy without going to the network.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView bmImage;
    private final Resources res;
    private final Context ctx;

    public DownloadImageTask(ImageView bmImage, Resources res, Context ctx) {
        this.bmImage = bmImage;
        this.res = res;
        this.ctx = ctx;
    }

    /** The cached copy of url: one file per URL, named by its md5. */
    private static File cacheFile(Context ctx, String url) {
        return new File(ctx.getCacheDir(), "img_" + TextHandler.md5(url));
    }

    /** Shows the cached copy of url, if there is one; does nothing otherwise. */
    public static void getImageLocal(ImageView bmImage, Resources res, String url, Context ctx) {
        if (url == null || url.equals("")) return;
        File file = cacheFile(ctx, url);
        if (!file.exists()) return;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) bmImage.setImageDrawable(new BitmapDrawable(res, bitmap));
    }

    /** Downloads the picture; a reply that is not an image, or any error, gives null. */
    @Override
    protected Bitmap doInBackground(String... urls) {
        String url = urls[0];
        if (url == null || url.equals("")) return null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() >= 400) return null;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                in.close();
                byte[] bytes = out.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    FileOutputStream file = new FileOutputStream(cacheFile(ctx, url));
                    file.write(bytes);
                    file.close();
                }
                return bitmap;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** A failed download leaves whatever the view shows, such as the cached copy. */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) bmImage.setImageDrawable(new BitmapDrawable(res, bitmap));
    }
}
