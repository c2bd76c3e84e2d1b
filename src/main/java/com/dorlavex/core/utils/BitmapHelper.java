package com.dorlavex.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;

import java.util.Locale;

/**
 * Static helpers that draw the app's badges and labels: route circles with text, direction
 * badges, map text labels, recoloured icons.
 */
public class BitmapHelper {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A size x size bitmap holding a filled circle of the given colour, transparent outside it.
     */
    public static Bitmap getCircularBitmap(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return bitmap;
    }

    /**
     * Returns a copy of bitmap with text centred on the point at xPercent and yPercent of its
     * width and height (50, 50 is the middle). textSize is in sp; the text shrinks to fit within
     * the bitmap's width. The given bitmap is left unchanged, so it can be reused as a background.
     */
    public static Bitmap drawTextToBitmap(Resources resources, String text, int textSize, int textColor,
                                          int xPercent, int yPercent, Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap result = bitmap.copy(config, true);
        float textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                resources.getDisplayMetrics());
        drawCenteredText(result, text, textSizePx, textColor, 0.9f,
                result.getWidth() * xPercent / 100f, result.getHeight() * yPercent / 100f);
        return result;
    }

    /**
     * A bitmap just large enough for the text, drawn in the given colour on a transparent
     * background; textSize is in pixels.
     */
    public static Bitmap getBitmapFromText(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, 0, -fontMetrics.ascent, paint);
        return bitmap;
    }

    /**
     * Recolours an icon drawn in white: each pixel's colour is multiplied by the given colour, so
     * white becomes that colour, black stays black and transparency is kept. Returns a new bitmap.
     */
    public static Bitmap changeWhiteBitmapToColor(Bitmap bitmap, int color) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * Scales the bitmap to size x size pixels and keeps only the inscribed circle.
     */
    public static Bitmap getCroppedCircularBitmap(int size, Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, size, size), paint);
        return result;
    }

    /**
     * A round direction badge: a circle of circleColor, sizeDp across, with the direction's short
     * text (e.g. "n", "cw") in capitals in its middle. Empty text gives the bare circle.
     */
    public static Bitmap getCroppedCircularDirectionBitmap(Context context, int sizeDp, int circleColor, String text) {
        int size = dpToPx(context, sizeDp);
        Bitmap bitmap = getCircularBitmap(size, circleColor);
        if (text != null && text.length() > 0) {
            drawCenteredText(bitmap, text.toUpperCase(Locale.US), size * 0.5f, Color.parseColor("#222222"),
                    0.7f, size / 2f, size / 2f);
        }
        return bitmap;
    }

    /**
     * Draws text on the mutable bitmap with its middle at (centerX, centerY), shrinking it when it
     * is wider than maxWidthFraction of the bitmap's width.
     */
    private static void drawCenteredText(Bitmap bitmap, String text, float textSizePx, int textColor,
                                         float maxWidthFraction, float centerX, float centerY) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSizePx);
        float maxWidth = bitmap.getWidth() * maxWidthFraction;
        float textWidth = paint.measureText(text);
        if (textWidth > maxWidth) {
            paint.setTextSize(textSizePx * maxWidth / textWidth);
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // The baseline that puts the middle of the glyphs on centerY.
        float baseline = centerY - (fontMetrics.ascent + fontMetrics.descent) / 2f;
        canvas.drawText(text, centerX, baseline, paint);
    }
}
