/*
 * Stores and reads bitmaps as PNG files in a pwe_images folder under the cache directory.
 * imageFile maps a name to its file, getImage and saveImage read and write that file, and
 * saveDefaultIconIntoCache joins them for bundled icons. PWEDownloadImageManager writes here after
 * a download, and PWEGeneralHelper reads here first.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Bank, wallet, coupon and icon images, kept as PNG files in the app's cache folder by name. */
public class PWECacheImageManager {

    private static File imageFile(Context context, String image_name) {
        // mkdirs runs on every lookup and does nothing once the folder exists, so the folder never
        // needs setting up beforehand.
        File folder = new File(context.getCacheDir(), "pwe_images");
        folder.mkdirs();
        // A resource name such as "pkg:drawable/icon" keeps only its last part.
        return new File(folder, image_name.substring(image_name.lastIndexOf('/') + 1).replace(':', '_'));
    }

    /** The cached image of that name, or null when there is none. */
    public static Bitmap getImage(Context context, String image_name) {
        if (image_name == null || image_name.isEmpty()) {
            return null;
        }
        File file = imageFile(context, image_name);
        // decodeFile gives null for a file it cannot decode, so callers see a corrupt file just as
        // they see a missing one.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static void saveImage(Context context, String image_name, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(imageFile(context, image_name))) {
            // PNG is lossless, so the quality of 100 has no effect. A write error is only printed,
            // and the caller is not told.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Shows a default icon, caching it under its resource name the first time. */
    public static void saveDefaultIconIntoCache(Context context, String resource_name, int drawable_id, ImageView imageView) {
        // A cache hit skips decoding the resource. Otherwise the decoded resource is saved, so the
        // next call reads the file.
        Bitmap bitmap = getImage(context, resource_name);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawable_id);
            if (bitmap != null) {
                saveImage(context, resource_name, bitmap);
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // A resource that BitmapFactory cannot turn into a bitmap is still shown through
            // setImageResource, but it is never cached.
            imageView.setImageResource(drawable_id);
        }
    }
}
