package tv.lannerex.nativepilot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads posters off the main thread. Views are recycled, so the view remembers the url it shows
 * last and a late image for an older url is dropped.
 */
public final class ImageLoader {
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    private ImageLoader() {}

    public static void bind(Activity activity, ImageView view, String url) {
        view.setTag(url);
        view.setImageDrawable(null);
        if (url == null || url.isEmpty()) return;
        IO.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) { bitmap = BitmapFactory.decodeStream(in); }
                finally { connection.disconnect(); }
            } catch (Exception ignored) { }
            Bitmap image = bitmap;
            activity.runOnUiThread(() -> { if (image != null && url.equals(view.getTag())) view.setImageBitmap(image); });
        });
    }
}
