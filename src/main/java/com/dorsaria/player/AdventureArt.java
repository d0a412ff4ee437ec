/*
 * Paints a fixed decorative landscape in a 600 by 360 design space that is rescaled to the view's
 * real size on every draw. onDraw and ridge share one Paint and one Path, so each shape sets its
 * own color or shader before drawing. The view is excluded from accessibility.
 */
package com.dorsaria.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

final class AdventureArt extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    AdventureArt(Context c) { super(c); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    @Override protected void onDraw(Canvas cv) {
        super.onDraw(cv);
        cv.save();
        // Non-uniform scaling maps design units to pixels; save and the closing restore keep this
        // transform from affecting later drawing on the same canvas.
        cv.scale(getWidth() / 600f, getHeight() / 360f);
        paint.setShader(new LinearGradient(0, 0, 600, 360, new int[]{0xFF182E2D, 0xFF122221}, null, Shader.TileMode.CLAMP));
        // The shader is cleared right away because the shared paint would otherwise fill every
        // later shape with the gradient.
        cv.drawRect(0, 0, 600, 360, paint); paint.setShader(null);
        // k is the x scale divided by the y scale, and multiplying vertical radii by it cancels
        // the stretch so the ovals stay round: at 1200x360, k = 2, and a radius of 87 becomes 174
        // pixels both across and down.
        float k = (getWidth() / 600f) / (getHeight() / 360f);
        paint.setColor(0x13EFD1A0); cv.drawOval(353, 100 - 87f * k, 527, 100 + 87f * k, paint);
        paint.setColor(0x20EFD1A0); cv.drawOval(376, 100 - 64f * k, 504, 100 + 64f * k, paint);
        paint.setColor(0xFFD6B475); cv.drawOval(397, 100 - 43f * k, 483, 100 + 43f * k, paint);
        // Ridges go back to front so each nearer layer covers the farther one.
        ridge(cv, 0xFF294740, 0, 280, 80, 180, 135, 235, 245, 87, 370, 240, 475, 140, 600, 260);
        ridge(cv, 0xFF1B3934, 0, 310, 70, 240, 170, 275, 298, 170, 425, 280, 535, 218, 600, 270);
        ridge(cv, 0xFF102925, 0, 320, 120, 298, 210, 318, 340, 260, 490, 305, 600, 286);
        paint.setColor(0xFF315047);
        // Five blocks sit 115 units apart, and odd indexes drop 8 units lower to make the row
        // uneven.
        for (int i = 0; i < 5; i++) cv.drawRoundRect(35 + i * 115, 333 + (i % 2) * 8, 111 + i * 115, 358, 5, 5, paint);
        paint.setColor(0xFFB4935D); cv.drawRoundRect(126, 248, 132, 330, 2, 2, paint);
        path.reset(); path.moveTo(114, 252); path.lineTo(161, 252); path.lineTo(173, 264); path.lineTo(161, 276); path.lineTo(114, 276); path.close();
        cv.drawPath(path, paint);
        paint.setColor(0xFF172E29); paint.setStrokeWidth(2); cv.drawLine(124, 264, 158, 264, paint);
        cv.drawLine(153, 260, 158, 264, paint); cv.drawLine(153, 268, 158, 264, paint);
        paint.setColor(0xFF759380); paint.setStrokeWidth(2);
        // Twelve tufts sit 51 units apart with their base at y 340; the left blade's tip rises 0,
        // 3 or 6 units by i % 3.
        for (int i = 0; i < 12; i++) { float x = 10 + i * 51; cv.drawLine(x, 340, x - 3, 329 - (i % 3) * 3, paint); cv.drawLine(x, 340, x + 5, 332, paint); }
        cv.restore();
    }
    /**
     * Joins the x,y pairs in pts, then closes through the bottom corners (600,360) and (0,360) to
     * fill everything below the outline; pts needs an even length of at least two.
     */
    private void ridge(Canvas cv, int color, float... pts) {
        paint.setColor(color); path.reset(); path.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) path.lineTo(pts[i], pts[i + 1]);
        path.lineTo(600, 360); path.lineTo(0, 360); path.close(); cv.drawPath(path, paint);
    }
}
