/*
 * Describes an attachment and picks its preview bitmap. GetFI reads a content Uri's MIME type,
 * display name and size through a ContentResolver, then calls setBitmap, which chooses among
 * decoded b64 data, a type icon from resources, or the image itself decoded from the Uri.
 * getBitmapByType makes the same icon choice from a name alone. setBitmap needs type and name to
 * be non-null; their empty defaults and GetFI's null checks keep them so.
 */
package ru.telrolio.core_lib.Model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ru.telrolio.core_lib.Handlers.BitmapHandler;
import ru.telrolio.core_lib.R;

public class FileItem extends IdentityObject {
    public String ParentId = "";
    /**
     * Separate from the innerId held by IdentityObject; equals and hashCode use innerId, not this
     * field.
     */
    public String id = "";
    public String name = "";
    public String type = "";
    public long size = 0;
    public Bitmap bitmap = null;
    public String b64 = "";
    public Uri uri = null;

    public FileItem() {
    }

    public FileItem(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public FileItem(Bitmap bitmap, String name) {
        this.bitmap = bitmap;
        this.name = name;
    }

    /**
     * Checks sources in a fixed order and the first match wins: non-empty b64, then MIME type,
     * then file extension, then an image Uri, else the unknown icon. Extension checks are
     * case-sensitive, so "SCAN.PDF" gets the unknown icon unless its MIME type already matched.
     */
    public void setBitmap(Context context) {
        if(!b64.equals("")) {
            bitmap = BitmapHandler.StringToBitMap(b64);
        }else if(type.startsWith("application") && type.contains("spreadsheetml.sheet")){
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_excel);
        }else if(type.startsWith("application") && type.contains("wordprocessingml.document")){
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_word);
        }else if(type.startsWith("application") && type.contains("pdf")){
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_pdf);
        }else if(name.endsWith(".xls") || name.endsWith(".xlsx")|| name.endsWith(".csv")){
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_excel);
        }else if(name.endsWith(".doc") || name.endsWith(".docx")){
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_word);
        }else if(name.endsWith(".pdf")){
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_pdf);
        }else if(uri!= null && (name.endsWith(".jpg")||name.endsWith(".jpeg")||name.endsWith(".png"))){
            File file = new File(uri.getPath());
            // File.length returns 0 when no file exists at the path, as is usual for a content Uri
            // path, so the size reported by the provider is used instead.
            long length = file.length() > 0 ? file.length() : size;
            // Integer division: 5,242,879 bytes gives 4 and decodes with default options, while
            // 5,242,880 gives 5 and takes the reduced-memory branch.
            long megabytes = length / (1024*1024);
            if (megabytes<5){
                bitmap = decodeUri(context, uri, null);
            }else{
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving memory for
                // large images but dropping alpha.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                bitmap = decodeUri(context, uri, options);
            }
        }else{
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_unknown);
        }
    }

    /**
     * Non-content schemes, such as file Uris, are read as a plain path; content Uris are opened
     * through the resolver and the stream is closed by try-with-resources. An IOException yields a
     * null bitmap instead of propagating.
     */
    private static Bitmap decodeUri(Context context, Uri uri, BitmapFactory.Options options) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return BitmapFactory.decodeFile(uri.getPath(), options);
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }
    /**
     * Chooses an icon from the extension only; it starts with the unknown icon and replaces it on
     * a match, so it never decodes the file itself.
     */
    public static Bitmap getBitmapByType(Context context, String name) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_unknown);
        if(name.endsWith(".xls") || name.endsWith(".xlsx")|| name.endsWith(".csv")){
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_excel);
        }else if(name.endsWith(".doc") || name.endsWith(".docx")){
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_word);
        }else if(name.endsWith(".pdf")){
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.type_pdf);
        }
        return bitmap;
    }
    public static FileItem GetFI(Context context, ContentResolver resolver, Uri uri){
        String mimeType = resolver.getType(uri);
        String Name = "";
        long size = 0;
        // Only the first row is read; with a null cursor or no row the name stays "" and the size
        // 0.
        Cursor cursor = resolver.query(uri, null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                Name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        FileItem fileItem = new FileItem();
        // The MIME type, e.g. application/pdf: it is sent as the attachment's Content-Type.
        fileItem.type = mimeType != null ? mimeType : "";
        fileItem.uri = uri;
        fileItem.name = Name != null ? Name : "";
        fileItem.size = size;
        // Must run after type, name, uri and size are set, since setBitmap reads all four.
        fileItem.setBitmap(context);
        return fileItem;
    }
}
