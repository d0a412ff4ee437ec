/*
 * Draws the game's heads-up labels, bars and banners over the play area from the latest values
 * passed to frame, in a fixed 320 by 200 logical space. frame replaces an immutable State in a
 * volatile field and requests a redraw. onDraw reads that field once and picks a layout by scene
 * number; scene 0 draws nothing. Labels come from the UiText given at construction or through
 * setLanguage, so a language switch needs only a redraw. All drawing shares one Paint, so each
 * helper sets every attribute it relies on before drawing.
 */
package com.dorsaria.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

final class GameOverlayView extends View {
    private static final int WHITE = 0xfff5efdf;
    private static final int GOLD = 0xffe6bd7a;
    private static final int DIM = 0xffaec3b7;
    private static final int DARK = 0xff0d1918;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface face = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private final Typeface digits = Typeface.create("monospace", Typeface.BOLD);
    private UiText words;
    /**
     * Starts at scene 0, so nothing is drawn until the first frame call.
     */
    private volatile State current = new State(0, 0, 0, 0, 0, 0, 0, 0, 0);

    GameOverlayView(Context context, UiText words) {
        super(context);
        this.words = words;
        // Keeps this overlay out of the accessibility tree.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setLanguage(UiText words) {
        this.words = words;
        // invalidate must run on the UI thread, unlike the posted request in frame.
        invalidate();
    }

    void frame(int scene, int level, long score, int food, int lives, int time, int energy, int banner,
            int bossEnergy) {
        // A new immutable State is published through the volatile field, so onDraw never sees
        // values from two different frames; postInvalidateOnAnimation does not need the UI thread
        // and schedules the redraw for the next display frame.
        current = new State(scene, level, score, food, lives, time, energy, banner, bossEnergy);
        postInvalidateOnAnimation();
    }

    private void label(Canvas canvas, String text, float x, float y, float size, int color, boolean digit) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTypeface(digit ? digits : face);
        paint.setTextSize(size);
        // Resets alignment because centered leaves the shared Paint set to CENTER.
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, x, y, paint);
    }

    private void centered(Canvas canvas, String text, float y, float size, int color) {
        paint.setTypeface(face);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        // 160 is the horizontal middle of the 320-unit logical width set up in onDraw.
        canvas.drawText(text, 160f, y, paint);
    }

    /**
     * Draws a bar of equal cells filled left to right: value is clamped to 0..1 and scaled to a
     * cell count, and the boundary cell is filled in proportion. Example: 6 segments at value
     * 32/45 gives 4.27 cells, so four full cells and a fifth filled to 27 percent of its width.
     */
    private void segmentedBar(Canvas canvas, float x, float y, float width, float height, int segments,
            float value, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff030706);
        canvas.drawRect(x, y, x + width, y + height, paint);
        // One unit is kept for the border on each side, so width 51 with 6 segments gives cells
        // about 8.17 units wide.
        float cellWidth = (width - 2f) / segments;
        // The ten-cell bar gets a wider gap between cells than the other bars.
        float gap = segments == 10 ? 1.4f : 1.0f;
        float filled = Math.max(0f, Math.min(1f, value)) * segments;
        for (int index = 0; index < segments; index++) {
            float left = x + 1f + index * cellWidth + gap / 2f;
            float right = x + 1f + (index + 1) * cellWidth - gap / 2f;
            paint.setColor(0xff25342c);
            canvas.drawRect(left, y + 1f, right, y + height - 1f, paint);
            // filled minus index is above 1 for fully covered cells, between 0 and 1 for the
            // boundary cell, and at most 0 beyond it.
            float partial = Math.max(0f, Math.min(1f, filled - index));
            if (partial > 0f) {
                paint.setColor(color);
                canvas.drawRect(left, y + 1f, left + (right - left) * partial, y + height - 1f, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.5f);
        paint.setColor(0xffb8c9bc);
        canvas.drawRect(x, y, x + width, y + height, paint);
        // Leaves the Paint in FILL for later callers that set only the colour, such as the
        // background rects in onDraw.
        paint.setStyle(Paint.Style.FILL);
    }

    private void slab(Canvas canvas, float x, float y, float width, float height) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(DARK);
        canvas.drawRoundRect(x, y, x + width, y + height, 3f, 3f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.5f);
        paint.setColor(0xff466052);
        canvas.drawRoundRect(x, y, x + width, y + height, 3f, 3f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read once so every field below comes from the same snapshot even if frame runs
        // meanwhile.
        State state = current;
        if (state.scene == 0) {
            return;
        }
        canvas.save();
        // Maps the logical 320 by 200 space onto the view's size; a 1280 by 600 view gives x scale
        // 4 and y scale 3.
        canvas.scale(getWidth() / 320f, getHeight() / 200f);
        // With unequal scales, text would stretch horizontally; this factor, 0.75 in that example,
        // makes glyph widths follow the vertical scale.
        paint.setTextScaleX((getHeight() / 200f) / (getWidth() / 320f));
        if (state.scene == 1) {
            paint.setColor(DARK);
            canvas.drawRect(0f, 0f, 320f, 20f, paint);
            label(canvas, words.get(R.string.score), 4f, 8f, 6.7f, DIM, false);
            // The score is clamped to 0..999999 so it always fits six digits.
            label(canvas, String.format(Locale.ROOT, "%06d", Math.max(0L, Math.min(999999L, state.score))), 29f,
                    8f, 7f, WHITE, true);
            label(canvas, words.get(R.string.food), 94f, 8f, 6.7f, DIM, false);
            // Food of 45 or more fills all six cells; food of 15 fills two.
            segmentedBar(canvas, 118f, 1f, 51f, 7f, 6, state.food / 45f, GOLD);
            label(canvas, words.get(R.string.lives), 182f, 8f, 6.7f, DIM, false);
            label(canvas, String.format(Locale.ROOT, "%02d", Math.max(0, state.lives)), 207f, 8f, 7f, WHITE,
                    true);
            label(canvas, words.get(R.string.time), 251f, 8f, 6.7f, DIM, false);
            // Values below 11 draw in a different colour from the rest.
            label(canvas, String.format(Locale.ROOT, "%02d", Math.max(0, state.time)), 276f, 8f, 7f,
                    state.time < 11 ? 0xffff9b77 : WHITE, true);
            label(canvas, words.get(R.string.energy), 4f, 17f, 6.7f, DIM, false);
            // Energy maps one unit per cell, so energy 7 lights seven of the ten cells.
            segmentedBar(canvas, 32f, 11f, 44f, 7f, 10, state.energy / 10f, 0xffdc2449);
            if (state.banner != 0) {
                slab(canvas, 70f, 85f, 180f, 32f);
                // Banner 1 selects one message; any other non-zero value selects the other.
                centered(canvas, words.get(
                        state.banner == 1 ? R.string.get_ready : R.string.not_enough_food), 106f, 13f, WHITE);
            }
        } else if (state.scene == 6) {
            paint.setColor(DARK);
            canvas.drawRect(0f, 0f, 320f, 12f, paint);
            label(canvas, words.get(R.string.lives), 4f, 8f, 7f, DIM, false);
            label(canvas, String.format(Locale.ROOT, "%02d", Math.max(0, state.lives)), 32f, 8f, 7f, WHITE,
                    true);
            label(canvas, words.get(R.string.energy), 157f, 8f, 7f, DIM, false);
            // Only the part of boss above 272 counts, with 45 units filling the bar; boss 294
            // gives 22/45 of 15 cells, about 7.3 cells.
            segmentedBar(canvas, 191f, 1f, 120f, 8f, 15,
                    Math.max(0, state.boss - 272) / 45f, 0xffdc2449);
        } else if (state.scene == 2) {
            slab(canvas, 35f, 69f, 250f, 62f);
            centered(canvas, words.get(R.string.loading_title), 93f, 15f, GOLD);
            centered(canvas, words.format(R.string.loading_level, state.level), 115f, 10f, WHITE);
        } else if (state.scene == 3) {
            paint.setColor(DARK);
            // Fills the whole logical screen, covering whatever is underneath.
            canvas.drawRect(0f, 0f, 320f, 200f, paint);
            centered(canvas, words.get(R.string.level_complete), 44f, 18f, GOLD);
            centered(canvas, words.get(R.string.bonus), 67f, 10f, DIM);
            label(canvas, words.get(R.string.food), 65f, 100f, 10f, DIM, false);
            label(canvas, state.food + " \u00d7 10", 160f, 100f, 10f, WHITE, true);
            label(canvas, words.get(R.string.lives), 65f, 124f, 10f, DIM, false);
            label(canvas, state.lives + " \u00d7 1000", 160f, 124f, 10f, WHITE, true);
            label(canvas, words.get(R.string.score), 65f, 150f, 10f, GOLD, false);
            // Here the score is not clamped, so %06d pads to at least six digits but may print
            // more.
            label(canvas, String.format(Locale.ROOT, "%06d", state.score), 160f, 150f, 11f, WHITE, true);
        } else if (state.scene == 4 || state.scene == 5) {
            slab(canvas, 50f, 145f, 220f, 36f);
            centered(canvas, words.get(
                    state.scene == 4 ? R.string.game_over : R.string.well_done), 168f, 13f, GOLD);
        }
        // Pairs with the save above; the scene-0 return happens before that save, so it needs no
        // restore.
        canvas.restore();
    }

    /**
     * Immutable snapshot of one frame's values; boss holds the bossEnergy argument.
     */
    private static final class State {
        final int scene;
        final int level;
        final long score;
        final int food;
        final int lives;
        final int time;
        final int energy;
        final int banner;
        final int boss;

        State(int scene, int level, long score, int food, int lives, int time, int energy, int banner, int boss) {
            this.scene = scene;
            this.level = level;
            this.score = score;
            this.food = food;
            this.lives = lives;
            this.time = time;
            this.energy = energy;
            this.banner = banner;
            this.boss = boss;
        }
    }
}
