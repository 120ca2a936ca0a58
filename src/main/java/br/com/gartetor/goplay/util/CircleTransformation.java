/*
 * A Picasso Transformation that crops a bitmap to a circle and draws a stroked border of a set
 * width and colour around it. The output replaces the source, which is recycled.
 */
package br.com.gartetor.goplay.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransformation implements Transformation {

	private int mBorderWidth;
    private int mColor;

    public CircleTransformation(int borderWidth) {
        mBorderWidth = borderWidth;
        mColor = Color.WHITE;
    }
    
    public CircleTransformation(int borderWidth, int color) {
        mBorderWidth = borderWidth;
        mColor = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final Bitmap output;
        if (source != null && !source.isRecycled()) {
            // The canvas grows by the border width once, not twice. A 100x80 source with border 4
            // gives 104x84.
            final int width = source.getWidth() + mBorderWidth;
            final int height = source.getHeight() + mBorderWidth;
            
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The shader maps source pixels from the top-left corner. CLAMP repeats the edge
            // pixels into the extra border strip.
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);

            Canvas canvas = new Canvas(output);

            float radius;

            // The radius is half the smaller side. For 104x84 that is 42, centred at (52, 42)
            // after integer division.
            if (width > height) {
                radius = height / 2f;
            } else {
                radius = width / 2f;
            }

            canvas.drawCircle(width / 2, height / 2, radius, paint);

            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(mColor);
            paint.setStrokeWidth(mBorderWidth);

            // A stroke is centred on its path, so the radius is pulled in by half the width. With
            // border 4, this is 40, and the ring covers 38 to 42, inside the fill circle.
            canvas.drawCircle(width / 2, height / 2, radius - mBorderWidth/2, paint);

            // Picasso expects a transformation that returns a new bitmap to recycle its input.
            source.recycle();
        } else {
            // A null or already recycled source yields null instead of throwing.
            output = null;
        }
        
        return output;
    }

    @Override
    public String key() {
        // Border width and colour are part of the key, so Picasso caches each configuration
        // separately.
        return CircleTransformation.class.getCanonicalName() + "-" + mBorderWidth + "-" + mColor;
    }

}
