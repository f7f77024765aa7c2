/*
 * Scales and turns image files on disk for JavaScript callers, writing each result as a new JPEG
 * or PNG file in an images folder under the app's external storage area. execute parses the
 * arguments and queues a task on Cordova's thread pool. The package-level methods compressImage,
 * compressImageForOrientation and fixOrientation do the work: each reads the source's size and
 * EXIF orientation, chooses a power-of-two sample size, a rotation angle or both, and returns
 * either the new file's path or the unchanged source path when nothing has to change. The folder
 * is deleted in initialize while the ObjectCache flag is absent, and a static counter keeps output
 * names distinct.
 */
package com.velsator.nextasy.plugins;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velsator.nextasy.http.FileUtils;
import com.velsator.nextasy.http.ObjectCache;

public class ImageEditor extends CordovaPlugin {
    public static String logTag = "ImageEditor";
    
    /**
     * Set in initialize; each compress and orientation method creates the folder on demand before
     * naming an output file inside it.
     */
    private File cacheDir = null;
    /**
     * Static, so all plugin instances and pool threads draw from one sequence; incrementAndGet is
     * atomic, so concurrent tasks never receive the same suffix.
     */
    private static final AtomicInteger outputCount = new AtomicInteger();
    
   
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The path is built from the external storage root and the activity's package name, so
        // each app writing here gets its own folder.
        cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + cordova.getActivity().getPackageName() + "/nextasy/images");
        // Clear the image cache once per application run
        if (!ObjectCache.getInstance().contains("NEW_RUN")) {
            // The flag is stored before the delete, so a later initialize that finds the key
            // leaves earlier outputs in place.
            ObjectCache.getInstance().put("NEW_RUN", true);
            if (cacheDir.exists()) {
                FileUtils.deleteRecursively(cacheDir);
            }
        }        
    }
    
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Each recognized action reads one JSON object argument and returns true at once. The work
        // runs on Cordova's thread pool so decoding large images does not block the calling
        // thread, and the callback is handed to the task. A missing path or orientation makes
        // getString throw JSONException out of execute.
        if (action.equals("resize")) {
            JSONObject args = data.getJSONObject(0);
            String path = args.getString("path");
            // A missing side limit becomes -1, which every method here treats as no limit; when
            // both are -1, nothing is scaled.
            int maxSmallSide = args.optInt("maxSmallSide", -1);
            int maxLongSide = args.optInt("maxLongSide", -1);
            cordova.getThreadPool().execute(new ResizeTask(this, path, maxLongSide, maxSmallSide, callbackContext));
            return true;
        } else if (action.equals("setOrientation")) {
            JSONObject args = data.getJSONObject(0);
            String path = args.getString("path");
            String orientation = args.getString("orientation");
            cordova.getThreadPool().execute(new OrientationTask(this, orientation, path, callbackContext));
            return true;
        } else if (action.equals("transform")) {
            JSONObject args = data.getJSONObject(0);
            String path = args.getString("path");
            int maxSmallSide = args.optInt("maxSmallSide", -1);
            int maxLongSide = args.optInt("maxLongSide", -1);            
            String orientation = args.getString("orientation");
            cordova.getThreadPool().execute(new TransformTask(this, orientation, path, maxLongSide, maxSmallSide, callbackContext));
            return true;
        }
        // Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
        return false;
    }
    
    /**
     * Returns the power of two one step past the deepest halving that still reaches the requested
     * size. Example: 4000 with a request of 1000 halves to 2000 and then 1000; a further halving
     * to 500 would fall short, so the result is 8. An original no larger than the request returns
     * 1, which callers read as needing no scaling.
     */
    private int calculateSampleSize(int originalSideSize, int requestedSideSize) {
        int sampleSize = 1;
        if (originalSideSize > requestedSideSize) {
            boolean halveSide = false;
            while (!halveSide) {
                sampleSize *= 2;
                if (originalSideSize / 2 >= requestedSideSize) originalSideSize /= 2;
                else halveSide = true;
            }
        }
        return sampleSize;
    }
    
    /**
     * Decodes the file at a reduced sample size, then scales the bitmap so the limited side
     * matches the request exactly. maxLongSide wins when both limits are set. If decoding yields
     * null, reading its width throws, the outer catch swallows the exception and null is returned.
     */
    private Bitmap decodeScaled(String path, int sampleSize, int maxLongSide, int maxSmallSide) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        // calculateSampleSize returns one doubling past the last halving that still met the
        // target, so halving it here decodes at the largest power-of-two reduction whose side is
        // not below the requested size; decodeScaled then scales the rest with a matrix.
        if (sampleSize != 1) options.inSampleSize = sampleSize / 2; 
        options.inInputShareable = true;
        bitmap = BitmapFactory.decodeFile(path, options);
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // deltaSize is the number of pixels to take off the limiting side; the other side is
            // then scaled by the same ratio, so the aspect is kept.
            int deltaSize = 0;
            // When maxLongSide is set, only the long side is checked; a square image uses its
            // width, since either side would do.
            if (maxLongSide != -1) {
                if (w > h) {
                    if (w > maxLongSide) deltaSize = w - maxLongSide;
                } else if (w < h) {
                    if (h > maxLongSide) deltaSize = h - maxLongSide;
                } else {
                    if (w > maxLongSide) deltaSize = w - maxLongSide;
                }
            } else if (maxSmallSide != -1) {
                if (w < h) {
                    if (w > maxSmallSide) deltaSize = w - maxSmallSide;
                } else if (w > h) {
                    if (h > maxSmallSide) deltaSize = h - maxSmallSide;
                } else {
                    if (w > maxSmallSide) deltaSize = w - maxSmallSide;
                }
            }
            if (deltaSize != 0) {
                // One ratio, (side - delta) / side of the limiting side. Example: 1500x1000 with
                // maxLongSide 1000 gives delta 500 and ratio 0.667 on both sides: 1000x667.
                int limitingSide = (maxLongSide != -1) ? Math.max(w, h) : Math.min(w, h);
                float scaleRatio = (limitingSide - deltaSize) / (float) limitingSide;
                Matrix m = new Matrix();
                m.postScale(scaleRatio, scaleRatio);
                // The filter flag asks for bilinear filtering while scaling, which smooths the
                // reduced image.
                Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                try {
                    // The source is recycled only after the scaled copy exists. If recycling
                    // throws, the inner catch still switches to the scaled copy, so that copy is
                    // returned either way.
                    recycleBitmap(bitmap);
                    bitmap = scaledBitmap;
                } catch (Exception ignore) {
                    bitmap = scaledBitmap;
                }
            }
        } catch (Exception ignore) {
            // Keep the unscaled bitmap
        }
        return bitmap;
    }
    
    /**
     * Turns a bitmap by angle degrees, first decoding the whole file at full size when no bitmap
     * is passed in. An angle of 0 returns the bitmap unturned. If createBitmap throws, for example
     * when memory runs short, the unturned bitmap is kept.
     */
    private Bitmap rotateBitmap(String path, Bitmap bitmap, float angle) {
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        if (angle != 0.0f) {
            try {
                Matrix m = new Matrix();
                m.postRotate(angle);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                try {
                    recycleBitmap(bitmap);
                    bitmap = rotatedBitmap;
                } catch (Exception ignore) {
                    bitmap = rotatedBitmap;
                }
            } catch (Exception ignore) {
                // Keep the unrotated bitmap
            }
        }
        return bitmap;
    }
    
    /**
     * Resize an image.
     */
    String compressImage(String path, int maxLongSide, int maxSmallSide) throws IOException {
        // Produces a copy within the given limit and copies the source's EXIF orientation tag onto
        // it. It returns the source path unchanged when the image already fits or no limit is
        // given. Output is JPEG at quality 60 unless the path ends with png; PNG encoding ignores
        // the quality value.
        boolean needsScaling = false;
        String destPath = null;
        CompressFormat format = null;
        Bitmap bitmap = null;
        FileOutputStream output = null;
        try {
            format = CompressFormat.JPEG;
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // Output names use the current millisecond and a count of this run's outputs, so two
            // calls in the same millisecond write to different files.
            destPath = cacheDir.getPath() + "/image-" + System.currentTimeMillis() + "-" + outputCount.incrementAndGet();
            // The format depends only on the path's ending, compared case-insensitively; any other
            // ending, or none, produces JPEG.
            if (path.toLowerCase().endsWith("png")) {
                format = CompressFormat.PNG;
                destPath += ".png";
            } else {
                format = CompressFormat.JPEG;
                destPath += ".jpeg";
            }
            ExifInterface exif = new ExifInterface(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeFile read only the header and fill outWidth and
            // outHeight, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int width = options.outWidth; int height = options.outHeight;
            LOG.i(logTag, "Compress - Before: " + width + "x" + height);
            int sampleSize = 1;
            // maxLongSide takes priority; maxSmallSide is used only when no long-side limit was
            // given.
            if (maxLongSide != -1) {
                sampleSize = calculateSampleSize(Math.max(width, height), maxLongSide);
            } else if (maxSmallSide != -1) {
                sampleSize = calculateSampleSize(Math.min(width, height), maxSmallSide);
            }
            // A sample size of 1 means the source already fits, so no file is written and the
            // source path is returned.
            if (sampleSize > 1) needsScaling = true;
            File dest = new File(destPath);
            if (needsScaling) {
                bitmap = decodeScaled(path, sampleSize, maxLongSide, maxSmallSide);
                output = new FileOutputStream(destPath);
                bitmap.compress(format, 60, output);
                // The output is reopened for EXIF so its stored size can be logged and the source
                // orientation tag carried over, so viewers that apply that tag turn the scaled
                // copy the same way as the source.
                ExifInterface destExif = new ExifInterface(dest.getAbsolutePath());
                String w = destExif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
                String h = destExif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
                LOG.i(logTag, "Compress - After: " + w + "x" + h);
                String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                destExif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                destExif.saveAttributes();
                return dest.getAbsolutePath();
            }
            return path;
        } finally {
            // This runs on every exit, including the unchanged-path return and exceptions. The
            // stream is closed quietly and the bitmap recycled, after compress has already written
            // the file.
            closeStream(output);
            recycleBitmap(bitmap);
        }
    }
    
    /**
     * Compress image according to given orientation
     */
    String compressImageForOrientation(String path, int maxLongSide, int maxSmallSide, Orientation orientation) throws IOException {
        // Works like compressImage but also turns the image toward the requested orientation.
        // Scaling and rotation are decided separately. Scaling runs first, so the rotation works
        // on the smaller bitmap, and a single output is written when either step is needed.
        boolean isPortraitImage = false;
        float angle = 0.0f;
        boolean needsScaling = false;
        boolean needsRotation = false;
        String destPath = null;
        CompressFormat format = null;
        Bitmap bitmap = null;
        FileOutputStream output = null;
        try {
            format = CompressFormat.JPEG;
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            destPath = cacheDir.getPath() + "/image-" + System.currentTimeMillis() + "-" + outputCount.incrementAndGet();
            if (path.toLowerCase().endsWith("png")) {
                format = CompressFormat.PNG;
                destPath += ".png";
            } else {
                format = CompressFormat.JPEG;
                destPath += ".jpeg";
            }
            ExifInterface exif = new ExifInterface(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int width = options.outWidth; int height = options.outHeight;
            LOG.i(logTag, "Compress - Before: " + width + "x" + height);
            int sampleSize = 1;
            if (maxLongSide != -1) {
                sampleSize = calculateSampleSize(Math.max(width, height), maxLongSide);
            } else if (maxSmallSide != -1) {
                sampleSize = calculateSampleSize(Math.min(width, height), maxSmallSide);
            }
            if (sampleSize > 1) { 
                needsScaling = true;
            }
            // ORIENTATION_UNDEFINED is the default when the tag is missing, and it selects the branch
            // that guesses orientation from the width and height.
            int originOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if (originOrientation == ExifInterface.ORIENTATION_UNDEFINED) { // Orientation not present in EXIF data, determine from the image size
                isPortraitImage = false;
                // Example: a 3000x4000 image with no orientation tag and LANDSCAPE requested is
                // portrait-shaped, so it is turned by -90 into 4000x3000.
                if (height > width) {
                    isPortraitImage = true;
                }
                // An image taller than wide is portrait. It is rotated by -90 degrees when its shape
                // is not the requested orientation.
                if (isPortraitImage && orientation == Orientation.LANDSCAPE || !isPortraitImage && orientation == Orientation.PORTRAIT) {
                    needsRotation = true;
                    angle = -90.0f;
                }
            } else if (originOrientation == ExifInterface.ORIENTATION_NORMAL && (orientation == Orientation.PORTRAIT ? width > height : height > width)) { // turned only when its shape is not the one asked for
                needsRotation = true;
                angle = -90.0f;
            } else if (originOrientation == ExifInterface.ORIENTATION_ROTATE_90 && orientation == Orientation.LANDSCAPE) {
                needsRotation = true;
                angle = 0.0f;
            } else if ((originOrientation == ExifInterface.ORIENTATION_ROTATE_90) && (orientation == Orientation.PORTRAIT)) {
                needsRotation = true;
                angle = 90.0f;
            } else if (originOrientation == ExifInterface.ORIENTATION_ROTATE_180 && orientation == Orientation.PORTRAIT) {
                needsRotation = true;
                angle = 90.0f;
            } else if (originOrientation == ExifInterface.ORIENTATION_ROTATE_180 && orientation == Orientation.LANDSCAPE) {
                needsRotation = true;
                angle = 180.0f;
            } else if (originOrientation == ExifInterface.ORIENTATION_ROTATE_270 && orientation == Orientation.PORTRAIT) {
                needsRotation = true;
                angle = -90.0f;
            } else if (originOrientation == ExifInterface.ORIENTATION_ROTATE_270 && orientation == Orientation.LANDSCAPE) {
                needsRotation = true;
                angle = 180.0f;
            }
            if (needsScaling || needsRotation) {
                File dest = new File(destPath);
                // Without scaling, bitmap stays null and rotateBitmap decodes the full-size file
                // itself.
                if (needsScaling) { 
                    bitmap = decodeScaled(path, sampleSize, maxLongSide, maxSmallSide);
                }
                if (needsRotation) { 
                    bitmap = rotateBitmap(path, bitmap, angle); 
                }
                output = new FileOutputStream(destPath);
                bitmap.compress(format, 60, output);
                ExifInterface destExif = new ExifInterface(dest.getAbsolutePath());
                String w = destExif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
                String h = destExif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
                LOG.i(logTag, "Compress - After: " + w + "x" + h);
                // The original orientation tag is kept only when the pixels were not turned; a turned
                // output carries no orientation of its own, as fixOrientation writes it.
                if (!needsRotation) {
                    String originOrientationString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    destExif.setAttribute(ExifInterface.TAG_ORIENTATION, originOrientationString);
                    destExif.saveAttributes();
                }
                return dest.getAbsolutePath();
            }
            return path;
        } finally {
            closeStream(output);
            recycleBitmap(bitmap);
        }
    }
    
    /**
     * Fix orientation according to given orientation (landscape/portrait).
     */
    String fixOrientation(String path, Orientation orientation) throws IOException {
        // Turns the image toward the requested orientation without scaling, always decoding the
        // full-size file. The turned output is written without copying any EXIF data, and the
        // source path is returned when no turn is needed.
        boolean isPortraitImage = false;
        String destPath = null;
        float angle = 0.0f;
        boolean needsRotation = false;
        CompressFormat format = null;
        Bitmap bitmap = null;
        FileOutputStream output = null;
        try {
            format = CompressFormat.JPEG;
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            destPath = cacheDir.getPath() + "/image-" + System.currentTimeMillis() + "-" + outputCount.incrementAndGet();
            if (path.toLowerCase().endsWith("png")) {
                format = CompressFormat.PNG;
                destPath += ".png";
            } else {
                format = CompressFormat.JPEG;
                destPath += ".jpeg";
            }
            ExifInterface exif = new ExifInterface(path);
            int originOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // Unlike compressImageForOrientation, width and height come from EXIF tags here and
            // default to 0. With both tags missing, the NORMAL branch below compares 0 with 0 and
            // never turns the image.
            int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            if (originOrientation == ExifInterface.ORIENTATION_UNDEFINED) { // Orientation not present in EXIF data, determine from the image size
                isPortraitImage = false;
                // The real pixel dimensions are read from the file header only when the
                // orientation tag is absent.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int sourceWidth = options.outWidth;
                int sourceHeight = options.outHeight;
                if (sourceHeight > sourceWidth) {
                    isPortraitImage = true;
                }
                if (isPortraitImage && orientation == Orientation.LANDSCAPE || !isPortraitImage && orientation == Orientation.PORTRAIT) {
                    needsRotation = true;
                    angle = -90.0f;
                }
            } else if (originOrientation == ExifInterface.ORIENTATION_NORMAL && (orientation == Orientation.PORTRAIT ? width > height : height > width)) { // turned only when its shape is not the one asked for
                needsRotation = true;
                angle = -90.0f;
            } else if (originOrientation == ExifInterface.ORIENTATION_ROTATE_90 && orientation == Orientation.LANDSCAPE) {
                needsRotation = true;
                angle = 0.0f;
            } else if ((originOrientation == ExifInterface.ORIENTATION_ROTATE_90) && (orientation == Orientation.PORTRAIT)) {
                needsRotation = true;
                angle = 90.0f;
            } else if (originOrientation == ExifInterface.ORIENTATION_ROTATE_180 && orientation == Orientation.PORTRAIT) {
                needsRotation = true;
                angle = 90.0f;
            } else if (originOrientation == ExifInterface.ORIENTATION_ROTATE_180 && orientation == Orientation.LANDSCAPE) {
                needsRotation = true;
                angle = 180.0f;
            } else if (originOrientation == ExifInterface.ORIENTATION_ROTATE_270 && orientation == Orientation.PORTRAIT) {
                needsRotation = true;
                angle = -90.0f;
            } else if (originOrientation == ExifInterface.ORIENTATION_ROTATE_270 && orientation == Orientation.LANDSCAPE) {
                needsRotation = true;
                angle = 180.0f;
            }
            File dest = new File(destPath);
            if (needsRotation) {
                bitmap = rotateBitmap(path, null, angle);
                output = new FileOutputStream(destPath);
                bitmap.compress(format, 60, output);
                return dest.getAbsolutePath();
            }
            return path;
        } finally {
            closeStream(output);
            recycleBitmap(bitmap);
        }
    }
    
    /** Helper method to recycle bitmaps */
    private void recycleBitmap(Bitmap bitmap) {
        // Null-safe, so finally blocks can call it whether or not a bitmap was decoded.
        if (bitmap != null) bitmap.recycle();
    }
    
    /** Helper method to close output streams */
    private void closeStream(FileOutputStream output) {
        // Flush and close errors are swallowed so a finally block never replaces the method's
        // result or exception with a close failure.
        if (output != null) {
            try {
                output.flush();
                output.close();
            } catch (Exception ignore) { }
        }
    }
    
}
