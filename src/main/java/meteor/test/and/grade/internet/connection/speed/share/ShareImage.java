/*
 * Turns a history result into a shareable JPEG. The result's circle and app views are redrawn as
 * bitmaps into two ImageViews inside a share layout. That layout is then drawn onto a white
 * bitmap, written to the app cache directory and offered through a send chooser using a
 * FileProvider URI. The constructor records the layout's size once, in a global-layout listener,
 * so share does nothing but log until that layout pass has happened. A null view leaves the object
 * with no context or layout, and share then only logs.
 */
package meteor.test.and.grade.internet.connection.speed.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.adapters.HistoryAdapter;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class ShareImage {

    private Context context = null;
    private int viewHeight = 0;
    private int viewWidth = 0;
    private LinearLayout layout = null;
    private ImageView resultView, appsView;

    public ShareImage(View v) {
        if (v != null) {
            this.context = v.getContext();
            // A missing share layout is rejected at once, because every later step draws into or
            // measures it.
            layout = v.findViewById(R.id.layout_share);
            if (layout == null) {
                throw new IllegalArgumentException("Layout is empty!");
            }

            resultView = layout.findViewById(R.id.result);
            appsView = layout.findViewById(R.id.apps);

            // Width and height are only known after layout, so they are read in the first
            // global-layout callback.
            layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed first, so the size is taken once; later relayouts
                    // don't update it.
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    viewHeight = layout.getHeight();
                    viewWidth = layout.getWidth();
                }
            });
        }
    }

    public void share(final HistoryAdapter.ResultHolder holder) {
        // A zero size means the layout pass hasn't run yet, or the view was null, so nothing is
        // drawn.
        if (viewWidth != 0 && viewHeight != 0) {
            View view = fillViews(holder);
            if (view != null) {
                // The returned file can be non-null even if writing failed; shareFile checks that
                // it exists before sending.
                File file = captureToFile(view);
                shareFile(file);
            }
        } else {
            Logger.debug("ShareImage", "Share image has Width and Height = 0");
        }
    }

    private void shareFile(File file) {
        if (file != null && file.exists()) {
            // The authority string must match a FileProvider the app declares, or getUriForFile
            // throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, "meteor.test.and.grade.internet.connection.speed", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_EMAIL, "");
            shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.text_share));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.subject_share));
            // This lets the receiving app read the cached file through the content URI; setFlags
            // replaces any flags set earlier.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(uri, "image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The chooser is skipped when no app can handle an image send, so startActivity can't
            // throw ActivityNotFoundException.
            if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(shareIntent, "Share image using"));
            }
        }
    }

    private View fillViews(final HistoryAdapter.ResultHolder holder) {
        // Each call copies a live view from the holder into one of the share images; the filled
        // layout is returned for capture.
        renderInto(holder.getSelf().circlesLayout, resultView);
        renderInto(holder.getSelf().appsLayout, appsView);
        return layout;
    }

    /** A view with nothing to show (no apps rated, say) has no size and leaves the image as it is. */
    public void renderInto(View view, ImageView imageView) {
        // A view not yet laid out also reports zero size and is skipped the same way;
        // Bitmap.createBitmap would throw on a zero dimension.
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            int w = view.getWidth();
            int h = view.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            // Re-applies the view's current bounds before drawing, so it renders at its existing
            // size.
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.draw(c);
            imageView.setImageBitmap(bitmap);
        }
    }

    private File captureToFile(final View v) {
        File file = null;
        if (viewWidth != 0 && viewHeight != 0) {
            // The bitmap uses the size saved at layout time, so a 1080x600 layout gives a 1080x600
            // bitmap. The white fill gives areas the layout leaves transparent a white background
            // in the JPEG, which has no alpha.
            Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            v.draw(canvas);

            // The file name is fixed within the cache directory, so each share overwrites the
            // previous image.
            file = new File(context.getCacheDir(), "ExampleCo_SpeedTest.jpg");
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // Quality 70 out of 100 trades file size for detail.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                    out.flush();
                } finally {
                    // Closing in finally releases the stream even if compress or flush throws.
                    out.close();
                }
            } catch (FileNotFoundException ex) {
                Logger.logException(ex);
            } catch (IOException ex) {
                Logger.logException(ex);
            }
            Log.d("ShareImage", "getFileAndStoreInInternalStorage() called with: view = [" + file.getAbsolutePath() + "]");
        } else {
            Logger.debug("ShareImage", "Share image has Width and Height = 0");
        }

        return file;
    }

}
