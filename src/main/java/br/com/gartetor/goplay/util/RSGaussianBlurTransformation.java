/*
 * Picasso expects the source recycled when a new bitmap is returned, and it uses key to tell
 * cached results apart.
 */
package br.com.gartetor.goplay.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

/**
 * Blurs the source with RenderScript's ScriptIntrinsicBlur; the radius goes up to 25.
 */
public class RSGaussianBlurTransformation implements Transformation {

	private final Context context;
	private final int radius;

	public RSGaussianBlurTransformation(Context context, int radius) {
		this.context = context;
		this.radius = radius;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		// Same size as the source, in the four-byte format the blur's U8_4 element works on.
		Bitmap blurred = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		RenderScript rs = RenderScript.create(context);
		// The source is copied to ARGB_8888 first, so the U8_4 allocation gets that layout
		// whatever the source's config.
		Allocation input = Allocation.createFromBitmap(rs, source.copy(Bitmap.Config.ARGB_8888, false));
		Allocation output = Allocation.createTyped(rs, input.getType());
		ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		// ScriptIntrinsicBlur takes radii above 0 and up to 25 and throws on others, so the
		// constructor's radius must fall in that range.
		script.setRadius(radius);
		script.setInput(input);
		script.forEach(output);
		output.copyTo(blurred);
		// A RenderScript context is created and destroyed on every call.
		rs.destroy();
		source.recycle();
		return blurred;
	}

	@Override
	public String key() {
		// The radius is part of the key, so blurs of one image at radius 10 and 20 are cached
		// apart.
		return RSGaussianBlurTransformation.class.getCanonicalName() + "-" + radius;
	}
}
