/*
 * Decodes image files into downsampled Bitmaps, turns them upright from their EXIF orientation
 * and, for storage, re-encodes them as JPEG. Each loader first reads only the image bounds through
 * getOptions and then picks a sample size. loadPictureForDisplay takes it from a target width and
 * height through calculateInSampleSize. resizeImage takes it from a pixel budget through
 * bestScalingFactor. Both loaders then decode and pass the Bitmap through fixRotation.
 */
package com.brinorio.android.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.brinorio.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PictureUtil {
   private static final Logger log = Logger.get("PictureUtil");

   /**
    * Only the three pure rotations map to degrees; normal, mirrored and transposed orientations
    * all give 0, so fixRotation leaves them as they are.
    */
   private static int exifOrientationToDegrees(int exifOrientation) {
      if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
         return 90;
      } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
         return 180;
      } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
         return 270;
      }
      return 0;
   }

   /**
    * A zero or negative preferred width or height turns off downsampling and returns 1.
    */
   private static int calculateInSampleSize(File file, int preferredWidth, int preferredHeight) {
      BitmapFactory.Options options = getOptions(file);

      int inSampleSize = 1;
      if (preferredWidth > 0 && preferredHeight > 0) {
         inSampleSize = calculateInSampleSize(options, preferredWidth, preferredHeight);
      }
      return inSampleSize;
   }

   /**
    * The sample size comes from the ratio of the shorter side: 4000x3000 with a 800x600 request is
    * landscape, so round(3000/600) = 5. BitmapFactory treats values of 1 or less as 1 and rounds
    * the rest down to a power of two, so 5 decodes at 4.
    */
   public static int calculateInSampleSize(
      BitmapFactory.Options options, int reqWidth, int reqHeight) {
      // Raw height and width of image
      final int height = options.outHeight;
      final int width = options.outWidth;
      int inSampleSize = 1;

      if (height > reqHeight || width > reqWidth) {
         if (width > height) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
         } else {
            inSampleSize = Math.round((float) width / (float) reqWidth);
         }
      }
      return inSampleSize;
   }

   public static BitmapFactory.Options getOptions(File file) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Only outWidth and outHeight are filled in; no pixel memory is allocated.
      options.inJustDecodeBounds = true;  // Just return bounds, do not load the whole file
      BitmapFactory.decodeFile(file.getAbsolutePath(), options);
      return options;
   }

   /**
    * Returns null when the file is null or missing, or when decoding fails; errors are logged, not
    * thrown.
    */
   public static Bitmap loadPictureForDisplay(File f, int width, int height) {
      Bitmap bitmap = null;
      InputStream is = null;
      if (f != null && f.exists()) {
         try {
            is = new FileInputStream(f);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateInSampleSize(f, width, height);
            options.inPurgeable = true;
            options.inInputShareable = true;
            // RGB_565 uses half the memory of ARGB_8888 but drops alpha; dithering hides the
            // banding from the lower colour depth.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            bitmap = fixRotation(bitmap, exif);
         } catch (Exception e) {
            log.error("Error loading picture", e);
         } finally {
            if (is != null) {
               try {
                  is.close();
               } catch (IOException e) {
                  log.error("Error closing input stream", e);
               }
            }
         }
      }
      return bitmap;
   }

   /**
    * A null bitmap or a 0-degree orientation is returned unchanged; otherwise the original is
    * recycled only once a rotated copy exists, so the caller must use the returned bitmap.
    */
   private static Bitmap fixRotation(Bitmap bitmap, ExifInterface exif) {
      int orientation =
         exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
      if (orientation != 0 && bitmap != null) {
         Matrix matrix = new Matrix();
         matrix.postRotate(orientation);
         Bitmap rotated = Bitmap
            .createBitmap(bitmap, 0, 0, bitmap.getWidth(),
               bitmap.getHeight(), matrix, true);
         if (rotated != null) {
            bitmap.recycle();
            bitmap = rotated;
         }
      }
      return bitmap;
   }

   /**
    * Each doubling of the sample size cuts the pixel count by four, stopping once it is within 1.6
    * times the target. With 12,000,000 pixels and a target of 1,048,576 the limit is about
    * 1,677,722: 12,000,000 gives 2 and 3,000,000, then 4 and 750,000, so the result is 4.
    */
   private static int bestScalingFactor(int currentPixels, int desiredPixels) {
      int scaleFactor = 1;
      while (currentPixels > (desiredPixels * 1.6f)) {
         scaleFactor *= 2;
         currentPixels = currentPixels / 4;
      }
      return scaleFactor;
   }

   /**
    * Throws the error that stopped the load; returns null for a file that does not decode, so
    * callers must handle a null bitmap.
    */
   private static Bitmap loadImage(File file, int desiredPixels) throws IOException {
      Bitmap bitmap = null;
      InputStream is = null;
      try {
         is = new FileInputStream(file);
         BitmapFactory.Options options = getOptions(file);
         final int pixels = options.outWidth * options.outHeight;
         // New options are needed because the bounds-only options have inJustDecodeBounds set and
         // would decode no pixels.
         options = new BitmapFactory.Options();
         options.inSampleSize = bestScalingFactor(pixels, desiredPixels);
         bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
         ExifInterface exif = new ExifInterface(file.getAbsolutePath());
         bitmap = fixRotation(bitmap, exif);
      } catch (Exception e) {
         log.error("Error loading picture", e);
         // Any failure, including a missing file, is rethrown as an IOException naming the file.
         throw new IOException("Error loading picture " + file, e);
      } finally {
         if (is != null) {
            try {
               is.close();
            } catch (IOException e) {
               log.error("Error closing input stream", e);
            }
         }
      }
      return bitmap;
   }

   /**
    * A source that does not load fails with an IOException before dest is opened, so an existing
    * dest is kept.
    */
   public static void resizeImage(
      File src, File dest, int desiredPixels) throws IOException {

      Bitmap toSave = loadImage(src, desiredPixels);
      if (toSave == null) {
         throw new IOException("Not a picture: " + src);
      }

      // dest file may exist; it is overwritten
      FileOutputStream out = new FileOutputStream(dest);
      try {
         // JPEG at quality 90; out is closed even if compressing throws, and the bitmap is
         // recycled only after a successful write.
         toSave.compress(Bitmap.CompressFormat.JPEG, 90, out);
      } finally {
         out.close();
      }
      toSave.recycle();
   }

}
