/*
 * A GridView that allows drawing outside its children and padding and holds a wood colour set for
 * shelf planks. Helpers find the y position just below a card's first child and paint a gradient
 * plank there, with a dark lip and a translucent shadow beneath it. dispatchDraw only draws the
 * children, and setWood replaces the three colours and redraws.
 */
package com.fenrenia.aethershelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public class ShelfGridView extends GridView {
    private final Paint wood = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lip = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF plank = new RectF();
    private int woodTop = 0xFF3B2718;
    private int woodBottom = 0xFF241608;
    private int lipColor = 0xFF150C04;
    private float density = 1f;

    public ShelfGridView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);
    }

    public void setWood(int top, int bottom, int highlight) {
        woodTop = top;
        woodBottom = bottom;
        lipColor = highlight;
        invalidate();
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * A child that is not a group, or a group with no children, uses its own bottom edge; a hidden
     * first child yields 0.
     */
    private float shelfLineFor(View child) {
        if (!(child instanceof ViewGroup)) return child.getBottom();
        ViewGroup card = (ViewGroup) child;
        if (card.getChildCount() == 0) return child.getBottom();
        View book = card.getChildAt(0);
        // A hidden first child gives no shelf position.
        if (book.getVisibility() != View.VISIBLE) return 0;
        // Shelf line sits just below the card's first child.
        return child.getTop() + book.getBottom() + 2 * density;
    }

    /**
     * At density 2, a plank starting at top spans 12 px with 4 px rounded corners, then a 4 px
     * lip, then an 8 px shadow, 24 px in all.
     */
    private void drawPlank(Canvas canvas, float left, float right, float top) {
        float bottom = top + 6 * density;
        plank.set(left, top, right, bottom);
        // A new shader per plank matches the gradient to this plank's vertical span; it is cleared
        // afterwards so the paint carries no stale shader.
        wood.setShader(new LinearGradient(0, top, 0, bottom, woodTop, woodBottom, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(plank, 2 * density, 2 * density, wood);
        wood.setShader(null);
        lip.setColor(lipColor);
        canvas.drawRect(left, bottom, right, bottom + 2 * density, lip);
        shade.setColor(0x4D000000);
        canvas.drawRect(left, bottom + 2 * density, right, bottom + 6 * density, shade);
    }
}
