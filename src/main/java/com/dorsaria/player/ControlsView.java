/*
 * Draws a touch game-pad and turns finger positions into key press and release calls on a Keys
 * listener. Each instance is either a direction control or an action-button control: optimized
 * mode shows a circular stick, or a large round attack button with a jump circle and three small
 * keys, while classic mode shows stacked rectangles. onSizeChanged builds codes, labels and boxes,
 * which share indexes and are read by hit and onDraw. onTouchEvent routes fingers through stick or
 * change, which keep pressed state in fields that drawing also reads. The layout setters release
 * every held key before rebuilding the boxes.
 */
package com.dorsaria.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom game-pad overlay.
 */
final class ControlsView extends View {
    /**
     * Receives one call per key transition, with down true on press and false on release, not one
     * call per finger.
     */
    interface Keys {
        void changed(int code, boolean down);
    }

    // Key codes reported to the listener.
    private static final int KEY_UP = 273;
    private static final int KEY_DOWN = 274;
    private static final int KEY_RIGHT = 275;
    private static final int KEY_LEFT = 276;
    private static final int KEY_SPACE = 32;
    private static final int KEY_ENTER = 13;
    private static final int KEY_ESCAPE = 27;
    private static final int KEY_Y = 121;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Maps a pointer id to the key code that finger holds; a finger over no button has no entry.
     */
    private final SparseIntArray pointers = new SparseIntArray();
    /**
     * Maps a key code to how many fingers hold it; a key counts as pressed while it has an entry,
     * which is what onDraw checks.
     */
    private final Map<Integer, Integer> counts = new HashMap<>();
    /**
     * Hit rectangles, index-aligned with codes and labels.
     */
    private final List<RectF> boxes = new ArrayList<>();
    private final boolean directions;
    private final Keys listener;
    private int[] codes;
    private String[] labels;
    private UiText words;
    /**
     * Direction codes the stick currently reports, 0 when centered; stick compares against these
     * so it sends only changes.
     */
    private int stickVertical;
    private int stickHorizontal;
    /**
     * Knob offset from the center as a fraction of the radius, clamped to -1..1.
     */
    private float stickX;
    private float stickY;
    /**
     * Floating mode uses translucent colors, moves the center to 60% of the height, and lets
     * touches outside the controls fall through.
     */
    private boolean floating;
    private boolean optimized = true;
    /**
     * Pointer id that owns the stick, or -1 while no finger is on it.
     */
    private int stickPointer = -1;

    ControlsView(Context context, boolean directions, Keys listener) {
        super(context);
        this.directions = directions;
        this.listener = listener;
        setFocusable(false);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setContentDescription(caption(directions
                ? R.string.stick_accessibility : R.string.buttons_accessibility));
    }

    /**
     * Held keys are released first because the boxes move, and a finger's old key would otherwise
     * stay down; calling onSizeChanged with the current size rebuilds the layout without waiting
     * for a real resize.
     */
    void setFloating(boolean value) {
        releaseAll();
        floating = value;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    private float centerY() {
        return floating ? getHeight() * .60f : getHeight() / 2f;
    }

    /**
     * Works like setFloating, but returns early when the value is unchanged so the call does not
     * drop keys the player is holding.
     */
    void setOptimized(boolean value) {
        if (optimized == value) return;
        releaseAll();
        optimized = value;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    /**
     * Labels set here are replaced by the next onSizeChanged, which reads the same strings through
     * caption now that words is set.
     */
    void setLanguage(UiText text) {
        words = text;
        if (!directions) {
            labels = optimized
                    ? new String[] {words.get(R.string.jump), words.get(R.string.attack),
                                    words.get(R.string.confirm), words.get(R.string.menu),
                                    words.get(R.string.yes)}
                    : new String[] {words.get(R.string.attack), words.get(R.string.confirm),
                                    words.get(R.string.menu), words.get(R.string.yes)};
        }
        setContentDescription(words.get(directions ? R.string.stick_accessibility : R.string.buttons_accessibility));
        invalidate();
    }

    /**
     * Falls back to Android resources until setLanguage supplies a UiText, as happens during the
     * constructor.
     */
    private String caption(int resourceId) {
        return words == null ? getResources().getString(resourceId) : words.get(resourceId);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The layout is rebuilt from scratch on each call; hit and onDraw read boxes by the same
        // index as codes.
        boxes.clear();
        float padding = 8 * getResources().getDisplayMetrics().density;
        float usableWidth = width - padding * 2f;
        // Buttons are at most 62dp high but shrink so four rows plus padding fit the height.
        float navigationButton = Math.min(62 * getResources().getDisplayMetrics().density,
                (height - padding * 6f) / 4f);
        float navigationTop = (height - navigationButton * 4f - padding * 3f) / 2f;
        if (directions) {
            codes = new int[] {KEY_UP, KEY_LEFT, KEY_RIGHT, KEY_DOWN};
            labels = new String[] {"↑", "←", "→", "↓"};
            {
                // Up and Down span the middle half of the width, and Left and Right split the
                // middle row at 47% and 53%, leaving a gap between them. In optimized mode these
                // rectangles are still built, but onDraw and onTouchEvent use the circular stick
                // instead.
                float upLeft = 0.25f * usableWidth + padding;
                float upTop = navigationTop;
                float upRight = 0.75f * usableWidth + padding;
                float upBottom = upTop + navigationButton;
                boxes.add(new RectF(upLeft, upTop, upRight, upBottom));
                float middleTop = upBottom + padding;
                float middleBottom = upTop + 2f * navigationButton + padding;
                boxes.add(new RectF(padding, middleTop, 0.47f * usableWidth + padding, middleBottom));
                boxes.add(new RectF(0.53f * usableWidth + padding, middleTop, padding + usableWidth, middleBottom));
                boxes.add(new RectF(upLeft, middleBottom + padding, upRight, upTop + 3f * navigationButton + padding * 2f));
            }
        } else {
            codes = new int[] {KEY_UP, KEY_SPACE, KEY_ENTER, KEY_ESCAPE, KEY_Y};
            labels = new String[] {caption(R.string.jump), caption(R.string.attack),
                    caption(R.string.confirm), caption(R.string.menu), caption(R.string.yes)};
            if (optimized) {
                float density = getResources().getDisplayMetrics().density;
                float centerX = width / 2f;
                float centerY = floating ? height * .60f : height / 2f;
                float radius = radius();
                // In floating mode the jump center stays at least 30dp down, so its 28dp circle
                // stays inside the top edge. Example: density 2, width 400, height 600 gives
                // centerY 360 and radius 144, so jumpY = max(60, 360 - 144 - 76) = 140.
                float jumpY = floating
                        ? Math.max(30 * density, centerY - radius - 38 * density)
                        : centerY - radius - 34 * density;
                float jumpRadius = 28 * density;
                boxes.add(new RectF(centerX - jumpRadius, jumpY - jumpRadius,
                        centerX + jumpRadius, jumpY + jumpRadius));
                boxes.add(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius));
                // Each action square is at most 48dp and narrow enough for three across with 16dp
                // to spare; floating mode also caps them at 15% of the height and puts them flush
                // with the bottom edge.
                float actionWidth = Math.min(48 * density, (width - 16 * density) / 3f);
                float actionTop = height - 6 * density;
                if (floating) actionWidth = Math.min(actionWidth, height * .15f);
                float actionBottom = floating ? height : actionTop;
                for (int i = 0; i < 3; i++) {
                    float left = (width - actionWidth * 3f) / 2f + i * actionWidth;
                    // Each square is inset 2dp per side so neighbors do not touch.
                    boxes.add(new RectF(left + 2 * density, actionBottom - actionWidth,
                            left + actionWidth - 2 * density, actionBottom));
                }
                // Returning before the classic layout keeps the five optimized codes and labels
                // set above.
                return;
            }
            // Reaching this line means optimized is false, so count is 4 and the jump key is
            // dropped from codes and labels.
            int count = optimized ? 5 : 4;
            if (!optimized) {
                codes = new int[] {KEY_SPACE, KEY_ENTER, KEY_ESCAPE, KEY_Y};
                labels = new String[] {caption(R.string.attack), caption(R.string.confirm),
                        caption(R.string.menu), caption(R.string.yes)};
            }
            // Room for the hint line under the buttons.
            float hintSpace = 26 * getResources().getDisplayMetrics().density;
            float gap = padding;
            // Example: density 2 and height 600 give padding 16 and hintSpace 52, so (600 - 96 -
            // 52) / 4 = 113 is capped at 112; then start = (600 - 52 - 448 - 48) / 2 = 26 centers
            // the column above the hint.
            float buttonHeight = Math.min(56 * getResources().getDisplayMetrics().density,
                    (height - gap * (count + 2) - hintSpace) / count);
            // Keeps the height positive when the view is too short.
            buttonHeight = Math.max(1f, buttonHeight);
            float start = (height - hintSpace - buttonHeight * count - gap * (count - 1)) / 2f;
            for (int i = 0; i < count; i++) {
                float y = i * (buttonHeight + gap) + start;
                boxes.add(new RectF(padding, y, padding + usableWidth, y + buttonHeight));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // codes is null until the first onSizeChanged, so nothing is drawn before layout.
        if (codes == null) return;
        float density = getResources().getDisplayMetrics().density;
        if (directions && optimized) {
            float cx = getWidth() / 2f;
            float cy = centerY();
            float radius = radius();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(floating ? 0x38203835 : 0xff172E2A);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(floating ? 0x809ED6CC : 0xff476359);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * density);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(floating ? (stickPointer >= 0 ? 0xB8D3EDE4 : 0x8095C6BC)
                    : 0xffE6BD7A);
            // The knob moves up to 60% of the radius in the direction of stickX and stickY.
            canvas.drawCircle(cx + stickX * radius * .60f, cy + stickY * radius * .60f,
                    radius * .34f, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(12 * density);
            paint.setColor(0xffF4EAD8);
            canvas.drawText(caption(R.string.stick), cx,
                    cy + (floating ? radius() * .65f : radius + 24 * density), paint);
            return;
        }
        if (!directions && optimized) {
            float cx = getWidth() / 2f;
            float cy = centerY();
            float radius = radius();
            // Attack shows as pressed while any finger holds KEY_SPACE in counts.
            boolean attackDown = counts.containsKey(KEY_SPACE);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(attackDown
                    ? (floating ? 0x90B6DED3 : 0xffE6BD7A)
                    : (floating ? 0x38203835 : 0xff172E2A));
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(floating ? 0x909ED6CC : 0xffE6BD7A);
            paint.setStrokeWidth(2 * density);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStrokeWidth(9 * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(attackDown
                    ? (floating ? 0xDDE4F6ED : 0xff172E2A)
                    : (floating ? 0xB8C8E7DC : 0xffE6BD7A));
            // Two slanted, round-capped strokes of 9dp and 16dp form the attack icon, colored to
            // contrast with the fill.
            canvas.drawLine(cx - 12 * density, cy + 14 * density,
                    cx + 10 * density, cy - 13 * density, paint);
            paint.setStrokeWidth(16 * density);
            canvas.drawLine(cx + 7 * density, cy - 10 * density,
                    cx + 14 * density, cy - 19 * density, paint);
            // The cap is reset to BUTT so later strokes on the shared paint are not rounded.
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(0xffF4EAD8);
            canvas.drawText(caption(R.string.attack), cx,
                    cy + (floating ? radius() * .65f : radius + 22 * density), paint);
            for (int i = 0; i < codes.length; i++) {
                // Index 1 is the attack circle, which was already drawn above.
                if (i == 1) continue;
                RectF box = boxes.get(i);
                boolean down = counts.containsKey(codes[i]);
                paint.setColor(down
                        ? (floating ? 0x90B6DED3 : 0xffE6BD7A)
                        : (floating ? 0x38203835 : 0xff1A302A));
                canvas.drawRoundRect(box, i == 0 ? 24f * density : 10f * density,
                        i == 0 ? 24f * density : 10f * density, paint);
                if (floating) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(density);
                    paint.setColor(down ? 0xB8C8E7DC : 0x709ED6CC);
                    canvas.drawRoundRect(box, i == 0 ? 28f * density : 10f * density,
                            i == 0 ? 28f * density : 10f * density, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                paint.setColor(down && !floating ? 0xff0D1918 : 0xffD5E7DC);
                paint.setTextSize((i == 0 ? 12 : 11)
                        * Math.min(getResources().getDisplayMetrics().scaledDensity, density * 1.3f));
                canvas.drawText(i == 0 ? caption(R.string.jump) : i == 2 ? "↵" : i == 3 ? "ESC" : "Y",
                        box.centerX(), box.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
            }
            return;
        }
        for (int i = 0; i < codes.length; i++) {
            RectF box = boxes.get(i);
            boolean pressed = counts.containsKey(codes[i]);
            paint.setStyle(Paint.Style.FILL);
            // When not pressed, Up and Space get a lighter fill than the other buttons.
            paint.setColor(pressed ? 0xffE6BD7A :
                    (codes[i] == KEY_UP || codes[i] == KEY_SPACE ? 0xff243D34 : 0xff142723));
            float radius = 12 * density;
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(floating ? 0x809ED6CC : 0xff476359);
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pressed ? 0xff0D1918 : 0xffF4EAD8);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize((directions ? 28 : 15)
                    * Math.min(getResources().getDisplayMetrics().scaledDensity, density * 1.3f));
            canvas.drawText(labels[i], box.centerX(), box.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
        }
        paint.setTextSize(10 * density);
        paint.setColor(0xffA6B7AD);
        // The hint is drawn in the hintSpace kept free below the buttons.
        canvas.drawText(caption(optimized ? R.string.touch_hint : R.string.classic_hint), getWidth() / 2f,
                getHeight() - 12 * density, paint);
    }

    /**
     * Normalizes the finger offset by the radius and reports direction changes with hysteresis, so
     * a direction starts at a larger offset than it needs to stay held. Example: horizontal needs
     * |nx| > 0.24 from neutral but only > 0.16 while held, so nx = 0.2 keeps RIGHT held yet cannot
     * start it. Up starts below -0.28 and holds below -0.16; down starts above 0.40 and holds
     * above 0.28.
     */
    private void stick(float x, float y) {
        float radius = radius();
        float nx = Math.max(-1f, Math.min(1f, (x - getWidth() / 2f) / radius));
        float ny = Math.max(-1f, Math.min(1f, (y - centerY()) / radius));
        stickX = nx;
        stickY = ny;
        int horizontal = Math.abs(nx) > (stickHorizontal == 0 ? .24f : .16f)
                ? (nx < 0 ? KEY_LEFT : KEY_RIGHT)
                : 0;
        int vertical = ny < -(stickVertical == KEY_UP ? .16f : .28f)
                ? KEY_UP
                : (ny > (stickVertical == KEY_DOWN ? .28f : .40f)
                        ? KEY_DOWN : 0);
        // The release is sent before the new press, so switching from left to right does not
        // report both down at once.
        if (horizontal != stickHorizontal) {
            if (stickHorizontal != 0) listener.changed(stickHorizontal, false);
            if (horizontal != 0) listener.changed(horizontal, true);
            stickHorizontal = horizontal;
        }
        if (vertical != stickVertical) {
            if (stickVertical != 0) listener.changed(stickVertical, false);
            if (vertical != 0) listener.changed(vertical, true);
            stickVertical = vertical;
        }
        invalidate();
    }

    /**
     * Floating example: density 2, width 400, height 600 gives min(144, min(188, 144)) = 144 px.
     */
    private float radius() {
        return floating
                ? Math.min(72 * getResources().getDisplayMetrics().density,
                Math.min(getWidth() * .47f, getHeight() * .24f))
                : Math.min(88 * getResources().getDisplayMetrics().density,
                Math.min(getWidth() * .44f, getHeight() * .24f));
    }

    /**
     * Returns the key code of the first box containing the point, or 0 if none does.
     */
    private int hit(float x, float y) {
        if (codes == null) return 0;
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).contains(x, y)) {
                // The jump and attack boxes bound circles, so points in their corners are skipped
                // and later boxes are still checked.
                if (optimized && !directions && i < 2) {
                    RectF box = boxes.get(i);
                    float dx = x - box.centerX();
                    float dy = y - box.centerY();
                    float radius = box.width() / 2f;
                    if (dx * dx + dy * dy > radius * radius) continue;
                }
                return codes[i];
            }
        }
        return 0;
    }

    /**
     * Moves a finger from its old key to code, reporting a press only for a key's first holder and
     * a release only for its last. Example: finger A on Space sends a press (count 1), finger B
     * joins (count 2, no call), A lifts (count 1, no call), and B lifts (count 0, release).
     */
    private void change(int pointer, int code) {
        int old = pointers.get(pointer, 0);
        if (old == code) return;
        if (old != 0) {
            int count = counts.get(old) - 1;
            if (count == 0) {
                counts.remove(old);
                listener.changed(old, false);
            } else counts.put(old, count);
        }
        // Code 0 means the finger is over nothing or has lifted, so its entry is removed.
        if (code == 0) pointers.delete(pointer);
        else {
            pointers.put(pointer, code);
            int count = counts.containsKey(code) ? counts.get(code) : 0;
            counts.put(code, count + 1);
            if (count == 0) listener.changed(code, true);
        }
        invalidate();
    }

    /**
     * Sends a release for each active stick direction and every key in counts, then clears all
     * pressed state; the loop iterates a copy of the key set, and counts is cleared after it.
     */
    void releaseAll() {
        if (stickHorizontal != 0) listener.changed(stickHorizontal, false);
        if (stickVertical != 0) listener.changed(stickVertical, false);
        stickHorizontal = stickVertical = 0;
        stickX = stickY = 0;
        stickPointer = -1;
        for (int code : new ArrayList<>(counts.keySet())) listener.changed(code, false);
        counts.clear();
        pointers.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        if (directions && optimized) {
            if (action == MotionEvent.ACTION_CANCEL) { releaseAll(); return true; }
            if (action == MotionEvent.ACTION_DOWN) {
                // In floating mode, declining a down outside the circle lets the gesture go to
                // views underneath.
                if (floating && Math.hypot(event.getX(index) - getWidth() / 2f,
                                event.getY(index) - centerY()) > radius()) return false;
                // The finger that went down first drives the stick; later pointers' downs are
                // ignored, and moves are read through this id.
                stickPointer = event.getPointerId(index);
                stick(event.getX(index), event.getY(index));
            }
            else if (action == MotionEvent.ACTION_MOVE) {
                int moveIndex = event.findPointerIndex(stickPointer);
                if (moveIndex >= 0) stick(event.getX(moveIndex), event.getY(moveIndex));
            }
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                // Lifting any other finger leaves the stick as it is.
                if (event.getPointerId(index) == stickPointer) { releaseAll(); performClick(); }
            }
            return true;
        }
        // In floating mode, a first touch that misses every button is declined so it can reach
        // views below.
        if (floating && action == MotionEvent.ACTION_DOWN
                && hit(event.getX(), event.getY()) == 0) return false;
        if (action == MotionEvent.ACTION_CANCEL) { releaseAll(); return true; }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            change(event.getPointerId(index), 0);
            if (action == MotionEvent.ACTION_UP) performClick();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Each finger is hit-tested again on every move, so sliding from one button to another
            // releases the first and presses the second.
            for (int i = 0; i < event.getPointerCount(); i++)
                change(event.getPointerId(i), hit(event.getX(i), event.getY(i)));
        } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            change(event.getPointerId(index), hit(event.getX(index), event.getY(index)));
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
