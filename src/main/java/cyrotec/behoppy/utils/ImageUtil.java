package cyrotec.behoppy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView;

import cyrotec.behoppy.utils.LazyImage.LazyImage;

public class ImageUtil {

    public static void setImage(Context context, String url, ImageView imageView) {
        // Placeholder 0 means none, so the view is cleared until the image arrives.
        setImage(context, url, imageView, 0);
    }

    public static void setImage(Context context, String url, ImageView imageView, int placeholder) {
        LazyImage.getInstance(context).DisplayImage(url, imageView, placeholder);
    }

    /**
     * New bitmap of the same size, darkened from clear at the top to the given alpha (0-255) at
     * the bottom, so text over it stays readable.
     */
    public static Bitmap addGradient(Bitmap src, int alpha) {
        int w = src.getWidth();
        int h = src.getHeight();
        // ARGB_8888 keeps the alpha the gradient needs, whatever config src has.
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        Paint paint = new Paint();
        // The top is transparent and the bottom is black at the given alpha. For example, 128
        // darkens the last row by about half.
        paint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.argb(alpha, 0, 0, 0), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        return result;
    }

    /**
     * New circular crop of the centre of the bitmap, with a ring of the given width and colour
     * (none for width 0). The input is left untouched.
     */
    public static Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, int borderWidth, int borderColor) {
        // The shorter side sets the size: a 300x200 bitmap gives a 200x200 result.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float radius = size / 2f;

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the source so its centre lands in the square. For 300x200 the x offset is -50 and
        // the y offset is 0.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        canvas.drawCircle(radius, radius, radius, paint);

        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(borderWidth);
            border.setColor(borderColor);
            // The radius is reduced by half the stroke so the ring stays inside the bitmap. Width
            // 4 on size 200 draws at radius 98.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border);
        }
        return result;
    }
}
