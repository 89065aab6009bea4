/*
 * Runs on an AsyncTask: doInBackground fetches and decodes the image off the main thread and
 * writes it to PWECacheImageManager, then onPostExecute sets it on the view on the main thread.
 * setImageView must be called before execute for the result to be shown.
 * PWEGeneralHelper.setImageToImageView starts it on a cache miss.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the image at urls[0], stores it in the cache under the name given, and shows it in
 * the view. A failed download leaves the view as it was.
 */
public class PWEDownloadImageManager extends AsyncTask<String, Void, Bitmap> {
    private final Context context;
    private final String image_name;
    private ImageView imageView;

    public PWEDownloadImageManager(Context context, String image_name) {
        // The application context is kept, so a running download does not hold on to the screen
        // that started it.
        this.context = context.getApplicationContext();
        this.image_name = image_name;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Connecting and reading may each wait up to 10 seconds before the attempt fails.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    // The bitmap is cached before it is returned, so the next lookup of this name
                    // finds it without a download.
                    PWECacheImageManager.saveImage(context, image_name, bitmap);
                }
                return bitmap;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, including a bad URL, a timeout or an error status, gives null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
