/*
 * Abstract base for drawing and click handling on a PuzzleTable for each puzzle type. Subclasses
 * draw row and column headers and cells on a Canvas, set up paints and fonts, adapt to layout and
 * zoom changes, and answer row and column clicks with a boolean.
 */
package net.jalvato;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public abstract class PuzzleTableExtension {

    /**
     * A single scratch rectangle for subclasses, so drawing code can reuse it instead of
     * allocating one per call.
     */
    protected Rect tmpRect = new Rect();
    public PuzzleTable puzzleTable;
    public PuzzleTableExtension(PuzzleTable p_puzzleTable) {
        this.puzzleTable = p_puzzleTable;
    }
    public abstract void drawRowHeader(Canvas p_canvas, int p_row, float p_xScroll, float p_yScroll, boolean p_selected);
    public abstract void drawColumnHeader(Canvas p_canvas, int p_col, float p_xScroll, float p_yScroll, boolean p_selected);
    public abstract void drawCell(Canvas p_canvas, int p_row, int p_col, float p_xScroll, float p_yScroll, float p_width, float p_height, int p_direction, boolean p_selected);
    public abstract void initPaint(int p_cellSize);
    public abstract void updateFont(float font_size);
    public abstract void updateLayout(RectF p_headerArea, float p_zoom);
    public abstract boolean rowClicked(int p_row);
    public abstract boolean colClicked(int p_col);

}
