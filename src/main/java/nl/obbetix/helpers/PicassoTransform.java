/*
 * Picasso transformations that cut an image to a shape. Each one builds a Path for its shape and
 * passes it to clip, which paints the source through a shader onto a new transparent bitmap so
 * that only the pixels inside the path remain. Each key() differs by shape and radius, so Picasso
 * caches the variants apart.
 */
package nl.obbetix.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/** Picasso transformations that round an image: a circle, all corners, or the top corners. */
public class PicassoTransform {

	private static Bitmap clip(Bitmap source, Path path) {
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(output).drawPath(path, paint);
		// Picasso expects a transformation to recycle its input when it returns a new bitmap.
		if (output != source) {
			source.recycle();
		}
		return output;
	}

	/** A circle of the image's smaller side, centred. */
	public static class RoundBitmapTransformation implements Transformation {
		@Override
		public Bitmap transform(Bitmap source) {
			int size = Math.min(source.getWidth(), source.getHeight());
			// Crops the centred square; for a 200×100 image the size is 100 and the crop starts at
			// x 50, y 0.
			Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
			// createBitmap can hand back the source itself for an image that is already square,
			// and that bitmap must not be recycled.
			if (square != source) {
				source.recycle();
			}
			Path path = new Path();
			path.addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CW);
			return clip(square, path);
		}

		@Override
		public String key() {
			return "round";
		}
	}

	/** All four corners rounded by a radius in dp. */
	public static class RoundedCornersTransformation implements Transformation {
		private final float radius;

		public RoundedCornersTransformation(Context context, float radiusDp) {
			// Converted to pixels once, so the cache key carries the pixel radius.
			this.radius = radiusDp * context.getResources().getDisplayMetrics().density;
		}

		@Override
		public Bitmap transform(Bitmap source) {
			Path path = new Path();
			path.addRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, Path.Direction.CW);
			return clip(source, path);
		}

		@Override
		public String key() {
			return "rounded(" + radius + ")";
		}
	}

	/** The two top corners rounded by a radius in pixels. */
	public static class RoundTopCorners implements Transformation {
		private final float radius;

		public RoundTopCorners(float radius) {
			this.radius = radius;
		}

		@Override
		public Bitmap transform(Bitmap source) {
			Path path = new Path();
			// The eight radii run x and y per corner, clockwise from the top left, so only the top
			// left and top right corners are rounded.
			path.addRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()),
					new float[] { radius, radius, radius, radius, 0, 0, 0, 0 }, Path.Direction.CW);
			return clip(source, path);
		}

		@Override
		public String key() {
			return "roundtop(" + radius + ")";
		}
	}
}
