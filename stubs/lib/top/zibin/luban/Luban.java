// Stand-in for Luban (not served here): only the members this app calls; it really compresses, on a background thread.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Luban {
    private static final int MAX_SIDE = 1280;
    private static final AtomicInteger counter = new AtomicInteger();

    private final Context context;
    private final List<String> paths = new ArrayList<>();
    private int ignoreKb = 100;
    private String targetDir;
    private CompressionPredicate predicate;
    private OnCompressListener listener;

    private Luban(Context context) {
        this.context = context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(String path) {
        paths.add(path);
        return this;
    }

    public Luban load(List<String> list) {
        paths.addAll(list);
        return this;
    }

    public Luban ignoreBy(int kb) {
        ignoreKb = kb;
        return this;
    }

    public Luban setTargetDir(String dir) {
        targetDir = dir;
        return this;
    }

    public Luban filter(CompressionPredicate compressionPredicate) {
        predicate = compressionPredicate;
        return this;
    }

    public Luban setCompressListener(OnCompressListener compressListener) {
        listener = compressListener;
        return this;
    }

    /** For each path: onStart, then onSuccess(file) or onError(e), all on the main thread. */
    public void launch() {
        final List<String> work = new ArrayList<>(paths);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final String path : work) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onStart();
                        }
                    });
                    Runnable result;
                    try {
                        final File file = compress(path);
                        result = new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) listener.onSuccess(file);
                            }
                        };
                    } catch (final Exception e) {
                        result = new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) listener.onError(e);
                            }
                        };
                    }
                    main.post(result);
                }
            }
        }, "Luban").start();
    }

    private File compress(String path) throws IOException {
        if (path == null) throw new FileNotFoundException("null path");
        File source = new File(path);
        if (!source.isFile()) throw new FileNotFoundException(path);
        if ((predicate != null && !predicate.apply(path)) || source.length() <= ignoreKb * 1024L) return source;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        // Halving the sample until the longer side is at most 1280 pixels is this stub's own rule.
        // Luban works out its sample size from both side lengths and the aspect ratio, so its
        // output dimensions differ.
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = decode(path, options);
        if (bitmap == null) throw new IOException("cannot decode " + path);

        // Without a target dir the output goes straight into the cache dir. Luban puts it in a
        // luban_disk_cache folder inside the cache dir.
        File dir = targetDir != null ? new File(targetDir) : context.getCacheDir();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File out = new File(dir, System.currentTimeMillis() + "_" + counter.incrementAndGet() + ".jpg");
        OutputStream stream = new FileOutputStream(out);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream)) throw new IOException("cannot write " + out);
        } finally {
            stream.close();
            bitmap.recycle();
        }
        return out;
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
