/*
 * Lets a user pick images through the system document picker and returns them as JPEG bytes, with
 * an interactive square crop when an avatar is picked. open attaches a headless fragment and
 * launches ACTION_OPEN_DOCUMENT. onActivityResult gathers the distinct URIs and decodes them on
 * the worker executor, then either encodes each one or shows the Crop view in a dialog on the UI
 * thread. Every path ends in finish, which calls back at most once and removes the fragment, while
 * cancel removes it without calling back.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Fragment-scoped Storage Access Framework picker and square crop.
 */
public final class NativePlayerMediaPicker extends Fragment {
    /**
     * Request code that lets onActivityResult ignore results meant for other requests.
     */
    private static final int REQUEST = 38471;
    /**
     * selected gets an empty list when the user backs out, failed covers errors, and after cancel
     * neither is called.
     */
    public interface Result { void selected(List<byte[]> jpegImages); void failed(); }

    private Executor worker;
    private Result result;
    /**
     * Non-null only while the avatar crop dialog is open, so cancel can close it; the dismiss
     * listener clears it.
     */
    private Dialog cropDialog;
    private boolean avatar;
    private int maximum;
    private String title;
    private String confirm;
    private String cancel;

    /**
     * Clearing result first makes the following finish remove the fragment silently, and
     * dismissing the dialog lets its listener recycle the source bitmap.
     */
    public static void cancel(Activity activity) {
        Fragment current = activity.getFragmentManager().findFragmentByTag("unified-player-media");
        if (!(current instanceof NativePlayerMediaPicker)) return;
        NativePlayerMediaPicker fragment = (NativePlayerMediaPicker) current;
        fragment.result = null;
        if (fragment.cropDialog != null) fragment.cropDialog.dismiss();
        fragment.finish(Collections.<byte[]>emptyList());
    }

    public static void open(Activity activity, Executor worker, boolean avatar, int maximum, String title,
                            String confirm, String cancel, Result result) {
        // Counts from 1 to 9 are allowed, and a rejection here is reported before any fragment
        // exists.
        if (maximum < 1 || maximum > 9 || activity.isFinishing() || activity.isDestroyed()) {
            result.failed(); return;
        }
        NativePlayerMediaPicker fragment = new NativePlayerMediaPicker();
        fragment.worker = worker;
        fragment.avatar = avatar;
        fragment.maximum = maximum;
        fragment.result = result;
        fragment.title = title;
        fragment.confirm = confirm;
        fragment.cancel = cancel;
        try {
            activity.getFragmentManager().beginTransaction().add(fragment, "unified-player-media").commit();
            // Running the commit immediately attaches the fragment, which startActivityForResult
            // needs. Any exception, such as no app handling the intent, is reported as failed.
            activity.getFragmentManager().executePendingTransactions();
            fragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .setType("image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"})
                            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !avatar),
                    REQUEST);
        } catch (Exception error) { fragment.finish(null); }
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A recreated instance has lost every field set by open, result among them, so it removes
        // itself instead of waiting for a result it cannot deliver.
        if (saved != null && result == null) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override public void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        if (request != REQUEST) return;
        // Backing out of the picker counts as a cancellation, reported as an empty list rather
        // than a failure.
        if (code != Activity.RESULT_OK || data == null) { finish(Collections.<byte[]>emptyList()); return; }
        final Activity activity = getActivity();
        if (activity == null || result == null) { finish(null); return; }
        final List<Uri> uris = new ArrayList<Uri>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int index = 0; index < clip.getItemCount(); index++) {
                // Each URI is kept once, so the same image picked twice counts once against
                // maximum.
                if (!uris.contains(clip.getItemAt(index).getUri())) uris.add(clip.getItemAt(index).getUri());
            }
        } else if (data.getData() != null) uris.add(data.getData());
        // With maximum 3, four distinct picks fail the whole selection rather than being trimmed.
        if (uris.isEmpty() || uris.size() > maximum) { finish(null); return; }
        try {
            worker.execute(() -> {
                try {
                    // Avatars use only the first URI, and from here the decoded bitmap belongs to
                    // crop on the UI thread.
                    if (avatar) {
                        final Bitmap source = decode(activity, uris.get(0));
                        activity.runOnUiThread(() -> crop(source));
                    } else {
                        List<byte[]> images = new ArrayList<byte[]>();
                        for (Uri uri : uris) {
                            Bitmap bitmap = decode(activity, uri);
                            // Each bitmap is recycled right after encoding, so one full bitmap is
                            // held at a time, and a failure on any image discards them all.
                            try { images.add(jpeg(bitmap)); } finally { bitmap.recycle(); }
                        }
                        activity.runOnUiThread(() -> finish(images));
                    }
                } catch (Exception | OutOfMemoryError error) {
                    activity.runOnUiThread(() -> finish(null));
                }
            });
        } catch (RuntimeException rejected) { finish(null); }
    }

    private static Bitmap decode(Activity activity, Uri uri) throws Exception {
        // Only content URIs are read, and any other scheme throws.
        if (uri == null || !"content".equals(uri.getScheme())) throw new IOException("image_uri_invalid");
        byte[] bytes;
        try (InputStream stream = activity.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (stream == null) throw new IOException();
            byte[] buffer = new byte[8192]; int read;
            while ((read = stream.read(buffer)) != -1) {
                // The raw file is capped at 8 MiB while it is read, before any decoding.
                if (output.size() + read > 8388608) throw new IOException();
                output.write(buffer, 0, read);
            }
            bytes = output.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // A 4000x4000 image (16,000,000 pixels) passes, while 4001x4000 fails, as does any side
        // above 8192 or a file the bounds pass cannot decode.
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 8192 ||
                bounds.outHeight > 8192 || (long) bounds.outWidth * bounds.outHeight > 16000000L) {
            throw new IOException();
        }
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1600) bounds.inSampleSize *= 2;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (source == null) throw new IOException();
        // ExifInterface reads from a path, so the bytes are written to a temporary file first.
        File file = File.createTempFile("unified-image-", ".img", activity.getCacheDir());
        try {
            try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
            int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
                default: break;
            }
            // The Exif values run from 1 (normal) to 8 (rotate 270), so this range covers each
            // case the switch set and skips normal and unknown values.
            if (orientation >= ExifInterface.ORIENTATION_FLIP_HORIZONTAL &&
                    orientation <= ExifInterface.ORIENTATION_ROTATE_270) {
                Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                // createBitmap can hand back the same object, so the source is recycled only when
                // a new bitmap came back.
                if (rotated != source) {
                    source.recycle(); source = rotated;
                }
            }
        } catch (IOException ignored) {
        } finally {
            // The temporary file is deleted and the copied bytes zeroed whether or not reading
            // Exif worked; an unreadable Exif block only leaves the image unrotated.
            file.delete();
            Arrays.fill(bytes, (byte) 0);
        }
        return source;
    }

    static byte[] jpeg(Bitmap image) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Quality is 88, and output above 8388608 bytes throws, the same bound exchange applies to
        // feedback uploads.
        if (!image.compress(Bitmap.CompressFormat.JPEG, 88, output) || output.size() > 8388608) throw new IOException();
        return output.toByteArray();
    }

    private void crop(final Bitmap source) {
        final Activity activity = getActivity();
        // If the activity went away while decoding, the bitmap is freed and the pick is reported
        // as failed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || result == null) {
            source.recycle(); finish(null); return;
        }
        final Crop crop = new Crop(activity, source);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Side length in pixels: at density 2 on a 1080x2000 screen, 360dp gives 720, the width
        // less 48dp gives 984 and the height less 180dp gives 1640, so 720 wins; 64dp (128) is the
        // floor on small screens.
        final int size = Math.max(Math.round(64 * metrics.density), Math.min(Math.round(360 * metrics.density),
                Math.min(metrics.widthPixels - Math.round(48 * metrics.density), metrics.heightPixels - Math.round(180 * metrics.density))));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(crop, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(frame)
                .setPositiveButton(confirm, (ignored, button) -> {
                    try {
                        // The source bitmap stays with the dialog and is recycled by the dismiss
                        // listener, which runs after this handler.
                        Bitmap cropped = crop.square();
                        byte[] jpeg = jpeg(cropped); cropped.recycle();
                        finish(Collections.singletonList(jpeg));
                    } catch (Exception error) { finish(null); }
                })
                .setNegativeButton(cancel, (ignored, button) -> finish(Collections.<byte[]>emptyList())).create();
        cropDialog = dialog;
        // onMeasure reads the minimum height as the side of the square.
        crop.setMinimumHeight(size);
        dialog.setOnCancelListener(ignored -> finish(Collections.<byte[]>emptyList()));
        dialog.setOnDismissListener(ignored -> {
            cropDialog = null; source.recycle();
        });
        dialog.show();
    }

    private void finish(List<byte[]> images) {
        // result is cleared before the callback, so later finish calls, from the dialog or from
        // cancel, deliver nothing more.
        Result current = result; result = null;
        if (current != null) {
            if (images == null) current.failed(); else current.selected(images);
        }
        // isAdded skips removal when the fragment is no longer attached.
        if (isAdded()) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    /**
     * Square view showing the bitmap scaled to cover it, with pan and pinch zoom; x and y are the
     * view position of the image's top-left corner, and scale maps image pixels to view pixels.
     */
    static final class Crop extends View {
        final Bitmap image;
        final ScaleGestureDetector detector;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float scale;
        float x;
        float y;
        float lastX;
        float lastY;

        Crop(Context context, Bitmap image) {
            super(context);
            this.image = image;
            detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector gesture) {
                    float old = scale;
                    // Zoom stays between the cover scale and five times it, and x and y are
                    // rescaled about the view centre so that point stays put.
                    scale = Math.min(minScale() * 5, Math.max(minScale(), scale * gesture.getScaleFactor()));
                    x = getWidth() / 2F - (getWidth() / 2F - x) * scale / old;
                    y = getHeight() / 2F - (getHeight() / 2F - y) * scale / old;
                    clamp(); invalidate(); return true;
                }
            });
        }
        @Override protected void onMeasure(int width, int height) {
            // The side is the smaller of the available width and the minimum height, and never
            // less than 1.
            int size = Math.min(MeasureSpec.getSize(width), Math.max(getMinimumHeight(), 1));
            setMeasuredDimension(size, size);
        }
        /**
         * The larger ratio makes the image cover both axes: a 1000x750 image in a 720 view gives
         * max(0.72, 0.96) = 0.96, so it is drawn at 960x720.
         */
        float minScale() { return Math.max((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight()); }
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Any size change resets the zoom and centres the image, which discards the user's
            // pan.
            scale = minScale();
            x = (width - image.getWidth() * scale) / 2F;
            y = (height - image.getHeight() * scale) / 2F;
        }
        void clamp() {
            // Keeps the image covering the view: a 960-wide image in a 720 view keeps x between
            // -240 and 0, so no black edge shows.
            x = Math.min(0, Math.max(getWidth() - image.getWidth() * scale, x));
            y = Math.min(0, Math.max(getHeight() - image.getHeight() * scale, y));
        }
        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.BLACK);
            canvas.save(); canvas.translate(x, y); canvas.scale(scale, scale);
            canvas.drawBitmap(image, 0, 0, paint); canvas.restore();
            paint.setColor(0x99FFFFFF); paint.setStrokeWidth(1);
            for (int line = 1; line < 3; line++) {
                canvas.drawLine(getWidth() * line / 3F, 0, getWidth() * line / 3F, getHeight(), paint);
                canvas.drawLine(0, getHeight() * line / 3F, getWidth(), getHeight() * line / 3F, paint);
            }
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // The detector sees each event first, so isInProgress is current when a move is
            // handled.
            detector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: break;
                case MotionEvent.ACTION_MOVE:
                    // While pinching, the last touch point is left unchanged.
                    if (detector.isInProgress()) return true;
                    x += event.getX() - lastX; y += event.getY() - lastY; clamp(); invalidate();
                    break;
                // When a finger lifts, the remaining one (index 0 from the next event on) becomes the
                // last touch point.
                case MotionEvent.ACTION_POINTER_UP:
                    int stays = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(stays); lastY = event.getY(stays); return true;
                // Other actions, such as pointer down, return without updating the last touch
                // point.
                default: return true;
            }
            lastX = event.getX(); lastY = event.getY(); return true;
        }
        Bitmap square() {
            Bitmap output = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            // Scaling by 512 over the view size first lets the same translate and scale as onDraw
            // render the visible area at 512x512, without the grid lines.
            Canvas canvas = new Canvas(output); canvas.scale(512F / getWidth(), 512F / getHeight());
            canvas.translate(x, y); canvas.scale(scale, scale);
            canvas.drawBitmap(image, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            return output;
        }
    }
}
