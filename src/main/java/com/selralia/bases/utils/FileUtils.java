/*
 * Two paths lead into the public pictures folder: createPublicImageFile makes an empty, uniquely
 * named file and saveBitmapAsImage fills one, and getImageUriFromBitmap combines them for sharing.
 * getBitmapFromImageFilePath reads the image size first without decoding pixels, then decodes once
 * at the chosen subsample. getRealPathFromURI turns a picked image's Uri back into a path that the
 * decoder can open.
 */
package com.selralia.bases.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Image files: new files in the public pictures folder (camera output, shared images), scaled
 * decoding, bitmaps to bytes and back to files, paths of gallery picks.
 */
public class FileUtils {

	/**
	 * Only the extension is kept per type; saveBitmapAsImage picks its format from the file name,
	 * not from this enum.
	 */
	public enum FILETYPE {
		JPG(".jpg"),
		PNG(".png");

		private final String extension;

		FILETYPE(String extension) {
			this.extension = extension;
		}
	}

	/**
	 * Also passed for PNG, where the compressor ignores it.
	 */
	private static final int JPEG_QUALITY = 90;

	private FileUtils() {
	}

	/**
	 * A new, empty file with a unique name in the public pictures folder: prefix, time stamp and
	 * the extension of type. A camera app can write into it and other apps can read it.
	 */
	public static File createPublicImageFile(String prefix, FILETYPE type) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// An existing folder is used as is; otherwise it is created, and a failed mkdirs ends in
		// an IOException.
		if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
			throw new IOException("No pictures folder: " + dir);
		}
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// createTempFile adds a random number between prefix and extension, so two files made in
		// the same second still differ: the prefix share gives share_<stamp>_<number>.jpg.
		return File.createTempFile(prefix + "_" + stamp + "_", type.extension, dir);
	}

	/**
	 * Writes the bitmap into file, as PNG if the file name ends in .png, as JPEG otherwise.
	 */
	public static void saveBitmapAsImage(File file, Bitmap bitmap) throws IOException {
		// Locale.US keeps the lower-casing the same under every default locale, so PHOTO.PNG still
		// counts as PNG.
		Bitmap.CompressFormat format = file.getName().toLowerCase(Locale.US).endsWith(FILETYPE.PNG.extension)
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		OutputStream out = new FileOutputStream(file);
		try {
			// compress reports failure by returning false rather than throwing; the stream is
			// closed in finally either way.
			if (!bitmap.compress(format, JPEG_QUALITY, out)) {
				throw new IOException("Cannot write the image " + file.getPath());
			}
		} finally {
			out.close();
		}
	}

	/**
	 * The bitmap as PNG bytes (the format of the files uploaded with them).
	 */
	public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality 100 has no effect here.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Decodes the image file, subsampled by a power of two as long as it stays at least
	 * width x height. A size of 0 or less decodes it whole. Null if there is no path or the file
	 * is not an image.
	 */
	public static Bitmap getBitmapFromImageFilePath(int width, int height, String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
		// allocated; for a file that is not an image they are not positive, so no subsampling is
		// done and the final decode returns null.
		BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		if (width > 0 && height > 0 && options.outWidth > 0 && options.outHeight > 0) {
			// Doubles while half the current size still covers the request, e.g. 4000x3000 asked
			// for 1000x750: 2 gives 2000x1500, 4 gives 1000x750, 8 would give 500x375 and stops,
			// so it decodes at 1000x750.
			while (options.outWidth / (sampleSize * 2) >= width
					&& options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
		}
		// Fresh options, so inJustDecodeBounds is off for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes the bitmap to a new public JPEG file for other apps (a share intent's stream) and
	 * returns its Uri. Null if there is no bitmap or it cannot be written.
	 */
	public static Uri getImageUriFromBitmap(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		try {
			File file = createPublicImageFile("share", FILETYPE.JPG);
			saveBitmapAsImage(file, bitmap);
			return Uri.fromFile(file);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The file path behind a content Uri of the media store (a gallery pick). A file Uri gives its
	 * own path. Null if the path is not known.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		if (contentUri == null) {
			return null;
		}
		// A file Uri carries the path itself and needs no query.
		if ("file".equals(contentUri.getScheme())) {
			return contentUri.getPath();
		}
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (columnIndex >= 0) {
					// The first row's DATA column; a missing column or a null value leaves path
					// null.
					path = cursor.getString(columnIndex);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}
}
