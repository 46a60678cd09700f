/*
 * bitmapToCircle draws through a shader instead of copying pixels. getImagePathWithKitkatDoc
 * splits on the Uri kind: document Uris are resolved here by id, and every other Uri is passed to
 * FileUtils.getRealPathFromURI.
 */
package com.selralia.bases.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Bitmap helpers: circular crop, and the file path of an image picked through the KitKat
 * document picker.
 */
public class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * The centre square of the bitmap cut into a circle (transparent outside). The source is
	 * recycled, as Picasso wants of a Transformation. Null in, null out.
	 */
	public static Bitmap bitmapToCircle(Bitmap source) {
		if (source == null) {
			return null;
		}
		// The square's side is the shorter side; an empty bitmap is returned unchanged and not
		// recycled.
		int size = Math.min(source.getWidth(), source.getHeight());
		if (size <= 0) {
			return source;
		}
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Shifts the source so its centre square starts at 0,0, e.g. 300x200 gives size 200 and a
		// shift of -50,0, showing columns 50 to 249.
		matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		float radius = size / 2f;
		// Only pixels inside the circle are painted; the corners keep the transparent zero of a
		// new bitmap, and anti-aliasing softens the edge.
		canvas.drawCircle(radius, radius, radius, paint);

		source.recycle();
		return output;
	}

	/**
	 * The file path of an image picked through the document picker (KitKat and later): the
	 * document id ("image:123") is looked up in the media store. Any other Uri goes through
	 * FileUtils.getRealPathFromURI.
	 */
	@SuppressLint("NewApi")
	public static String getImagePathWithKitkatDoc(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// The version check comes first so DocumentsContract is never reached before KitKat, which
		// is also why the NewApi lint warning can be suppressed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !DocumentsContract.isDocumentUri(context, uri)) {
			return FileUtils.getRealPathFromURI(context, uri);
		}
		String wholeId = DocumentsContract.getDocumentId(uri);
		// Takes what follows the first colon, e.g. image:123 gives 123; an id without a colon is
		// used whole.
		String id = wholeId.contains(":") ? wholeId.substring(wholeId.indexOf(':') + 1) : wholeId;

		String[] column = { MediaStore.Images.Media.DATA };
		String selection = MediaStore.Images.Media._ID + "=?";
		String path = null;
		Cursor cursor = null;
		try {
			// The id is bound as a selection argument and matched against _ID of the external
			// images.
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					column, selection, new String[] { id }, null);
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(column[0]);
				if (columnIndex >= 0) {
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
