/*
 * Decodes, crops, scales and rounds profile images as Android Bitmaps and writes them to byte
 * arrays or files. Byte-array entry points decode with getBitmap, may shrink with resizeBitmap,
 * then pass through getRoundedCornerBitmap. Downloaded and picked images go through getSquare,
 * which crops to a centred square capped at MAX_SIZE pixels. getSquare and getRoundedCornerBitmap
 * recycle the Bitmap they are given and return a new one, so callers must not use the input
 * afterwards.
 */
package com.selralia.tolkulibrary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageProfileManager {

    /**
     * Longest side, in pixels, of the rounded notification image.
     */
    private static final int SIZE_BITMAP_NOTIFICATION = 90;
    /**
     * Pixels kept clear above and below the action-bar image, so it is subtracted twice from the
     * bar height.
     */
    private static final int MARGIN_BITMAP_ACTIONBAR = 5;
    /**
     * Upper bound in pixels for square images and for the longer side of picked images before
     * cropping.
     */
    private static final int MAX_SIZE = 250;

    public static void setImageFromByteArray(ImageView imageview, byte[] imageProfile)
    {
        imageview.setImageBitmap(getBitmap(imageProfile));
    }

    public static void setImageRoundedFromByteArray(ImageView imageview, byte[] imageProfile)
    {
        imageview.setImageBitmap(getRoundedCornerBitmap(getBitmap(imageProfile)));
    }

    public static void setImageRoundedFromDrawable(Context context, ImageView imageview, int idDrawable)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), idDrawable);
        // decodeResource returns null for resources that are not bitmaps, such as XML drawables.
        // Those are shown as they are through setImageResource, without rounding.
        if(bitmap != null)
        {
            imageview.setImageBitmap(getRoundedCornerBitmap(bitmap));
        }
        else
        {
            imageview.setImageResource(idDrawable);
        }
    }

    public static Bitmap downloadImage(String url)
    {
        if (url != null)
        {
            try
            {
                URL imageURL;
                imageURL = new URL(url);
                // The stream is closed in the finally block even if decoding throws.
                InputStream in = imageURL.openStream();
                Bitmap b;
                try
                {
                    b = BitmapFactory.decodeStream(in);
                }
                finally
                {
                    in.close();
                }

                // The result is cropped to a centred square no larger than MAX_SIZE. If
                // decodeStream could not read an image, b is null and getSquare returns null.
                return getSquare(b);
            }
            catch (IOException e)
            {
                // Any IOException, including a malformed URL or a failed connection, is logged and
                // turned into a null result.
                Log.e(ImageProfileManager.class.getSimpleName(), "Downloading Image Failed");
                return null;
            }
        }
        return null;
    }

    public static byte[] bitmapToArrayByte(Bitmap image)
    {
        if(image != null)
        {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 85 has no effect on the output bytes.
            image.compress(Bitmap.CompressFormat.PNG, 85, bao);

            return bao.toByteArray();
        }
        else
        {
            return null;
        }
    }

    public static Bitmap getResizedRoundedBitmapForNotification(byte[] imageProfile)
    {
        // The longer side is scaled to 90 pixels first, so the rounding runs on the small image.
        return getRoundedCornerBitmap(resizeBitmap(getBitmap(imageProfile), SIZE_BITMAP_NOTIFICATION));
    }

    public static Bitmap getResizedRoundedBitmapForActionBar(byte[] imageProfile, int actionbarHeight)
    {
        Bitmap bitmap = getBitmap(imageProfile);

        if(bitmap != null)
        {
            // Width follows the aspect ratio at the reduced height; e.g. a 200x100 image with a
            // 56-pixel bar gives height 56-10=46 and width (int)(46*2.0)=92.
            float bitmapRatio = (float)bitmap.getWidth() / (float) bitmap.getHeight();
            int heightWithMargin = actionbarHeight - (2*MARGIN_BITMAP_ACTIONBAR);
            int widthWithMargin = (int)(heightWithMargin * bitmapRatio);

            return getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, widthWithMargin, heightWithMargin, true));
        }
        else
        {
            return null;
        }
    }

    public static File copyImageResized(Context context, Uri selectedImage, File tempFile)
    {
        File fOut = null;
        try
        {
            // Scales the longer side to MAX_SIZE, then crops the centre square; e.g. a 1000x500
            // photo becomes 250x125, then 125x125. getSquare recycles the scaled bitmap and
            // returns a new one.
            Bitmap b = getSquare(resizeBitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), selectedImage), MAX_SIZE));

            fOut = tempFile;

            FileOutputStream fOutput = new FileOutputStream(fOut);

            try
            {
                // JPEG at quality 85 is written into the caller's tempFile. The stream is closed
                // in finally even if compress or flush throws.
                b.compress(Bitmap.CompressFormat.JPEG, 85, fOutput);

                fOutput.flush();
            }
            finally
            {
                fOutput.close();
            }
            // b is recycled only after the file is written, since compress reads its pixels.
            b.recycle();

            // Returns the same File that was passed in.
            return fOut;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Reached only after one of the exceptions above, whose stack trace has been printed.
        return null;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap)
    {
        if(bitmap != null)
        {
            // Draws into a fresh ARGB_8888 bitmap of the same size so that the corners can be
            // transparent.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            // The radius is half the width, found by integer division before the float conversion,
            // so a square image becomes a circle; e.g. 125x125 gives radius 62.
            final float roundPx = bitmap.getWidth()/2;

            paint.setAntiAlias(true);
            // Clears the canvas to fully transparent before the mask is drawn.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);

            // The opaque rounded rectangle acts as a mask. Its colour never shows, because SRC_IN
            // below uses only its alpha.
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // SRC_IN keeps image pixels only where the mask was drawn, so everything outside the
            // rounded shape stays transparent. The mask must be drawn before this step.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            // The input is recycled, so callers must not use it after this call.
            bitmap.recycle();

            return output;
        }
        else
        {
            return null;
        }
    }

    public static Bitmap getSquare(Bitmap bitmap)
    {
        if(bitmap != null)
        {
            Bitmap output;
            // The output side is the shorter of width and height.
            if(bitmap.getWidth() > bitmap.getHeight())
            {
                output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }
            else
            {
                output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
            }

            Canvas c = new Canvas(output);

            Rect srcRect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
            Rect destRect;
            if(bitmap.getWidth() > bitmap.getHeight())
            {
                // Draws the bitmap at its own size, centred on the square, so the overflow is cut
                // equally from both sides; e.g. 400x300 gives a 300x300 output and a destRect from
                // -50 to 350 horizontally.
                destRect = new Rect((output.getWidth()-bitmap.getWidth())/2,0,
                        (output.getWidth()+bitmap.getWidth())/2,bitmap.getHeight());
            }
            else
            {
                // Centres the image along its height the same way for tall or square images. For a
                // square, destRect equals the full output.
                destRect = new Rect(0,(output.getHeight()-bitmap.getHeight())/2,bitmap.getWidth(),
                        (output.getHeight()+bitmap.getHeight())/2);
            }

            c.drawBitmap(bitmap, srcRect, destRect, null);

            bitmap.recycle();

            // Squares wider than MAX_SIZE are scaled down to 250x250 without filtering. Smaller
            // ones keep their size.
            if(output.getWidth() > MAX_SIZE)
            {
                output = Bitmap.createScaledBitmap(output, MAX_SIZE, MAX_SIZE, false);
            }

            return output;
        }
        else
        {
            return null;
        }
    }

    private static Bitmap getBitmap(byte[] byteBitmap)
    {
        // Decodes the whole array and returns null when the bytes are not an image. byteBitmap
        // must be non-null, since its length is read.
        return BitmapFactory.decodeByteArray(byteBitmap, 0, byteBitmap.length);
    }

    /**
     * Scales so the longer side equals maxSize, and also enlarges smaller images. Squares take the
     * else branch; e.g. 1000x500 with maxSize 90 gives ratio 2.0, width 90 and height 45.
     */
    private static Bitmap resizeBitmap(Bitmap image, int maxSize)
    {
        if(image != null)
        {
            int width = image.getWidth();
            int height = image.getHeight();

            float bitmapRatio = (float) width / (float) height;
            if (width > height)
            {
                width = maxSize;
                // The int cast truncates, so 250/3.0 would give 83.
                height = (int) (width / bitmapRatio);
            }
            else
            {
                height = maxSize;
                width = (int) (height * bitmapRatio);
            }
            return Bitmap.createScaledBitmap(image, width, height, true);
        }
        else
        {
            return null;
        }
    }

}
