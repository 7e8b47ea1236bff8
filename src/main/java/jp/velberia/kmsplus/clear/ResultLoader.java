package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.ikingsoftjp.onlytablet.R;

/**
 * Thumbnails for the file tree: pictures are decoded small, videos get a frame and APK files their
 * app icon. Loading runs on the cache's worker, which posts 201/202 to the handler so the list
 * redraws; other files keep the placeholder.
 */
public class ResultLoader extends AsyncSoftCache<String, Bitmap> {
    private final Context context;
    private final int thumbnailSize;
    private final Bitmap placeholder;

    public ResultLoader(AbsFileClearActivity activity, Handler handler) {
        super(handler);
        context = activity.getApplicationContext();
        thumbnailSize = (int) (48 * activity.getResources().getDisplayMetrics().density);
        placeholder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.clean_sdcard_icon_pressed);
    }

    public Bitmap getThumbnail(String path) {
        return get(path);
    }

    public void release() {
        stop();
    }

    @Override
    int getMaxSize() {
        return 20;
    }

    @Override
    Bitmap getPlaceholder() {
        return placeholder;
    }

    /**
     * Runs on the worker thread, so a file that fails to load gives null instead of throwing.
     */
    @Override
    Bitmap load(String path) {
        FileInfo info = new FileInfo();
        info.setExtension(FileUtils.getFileExtension(path));
        try {
            switch (info.type) {
                case Pic:
                    return decodePicture(path);
                case Video:
                    return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                case Apk:
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pkgInfo = pm.getPackageArchiveInfo(path, 0);
                    if (pkgInfo == null) {
                        return null;
                    }
                    pkgInfo.applicationInfo.sourceDir = path;
                    pkgInfo.applicationInfo.publicSourceDir = path;
                    return toBitmap(pkgInfo.applicationInfo.loadIcon(pm));
                default:
                    return null;
            }
        } catch (Exception e) {
            Log.d("ResultLoader", "thumbnail of " + path + ": " + e);
            return null;
        }
    }

    private Bitmap decodePicture(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= thumbnailSize && options.outHeight / (sample * 2) >= thumbnailSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(thumbnailSize, thumbnailSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, thumbnailSize, thumbnailSize);
        drawable.draw(canvas);
        return bitmap;
    }
}
