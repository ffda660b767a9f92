/*
 * Draws mosaic clue digits centred in grid cells and reserves a top and left margin sized from the
 * grid dimensions. initPaint must run before drawCell, which uses the paint it creates. Row and
 * column headers draw nothing, and header clicks return false.
 */
package net.jalvato;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

class MosaicLogicTableExtension extends PuzzleTableExtension {

    String[] ruleStrs = { "0","1","2","3","4","5","6","7","8","9" };
    private Paint tmpNumsPaint;

    public MosaicLogicTableExtension(PuzzleTable p_puzzleTable) {
        super(p_puzzleTable);
    }

    private MosaicLogic getLogic() {
        return (MosaicLogic)puzzleTable.getLogic();
    }

    public void initPaint(int p_flags) {
        tmpNumsPaint = new Paint(p_flags);
        tmpNumsPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void updateFont(float p_textSize) {
    }

    public void updateLayout(RectF p_layoutRect, float p_iconZoom) {

        PuzzleLogic logic = getLogic();
        int rs, cs;
        if ( logic != null && logic.valid ) {
            rs = logic.rows;
            cs = logic.cols;
        } else {
            rs = 10;
            cs = 10;
        }
        // Per-cell scale is a tenth of the available height or width divided by the row or column
        // count, taking the smaller, then clamped to 2..4; e.g. height 802 and 20 rows give
        // (800/10)/20 = 4.
        int iconScale = (int) Math.min(((p_layoutRect.height()-2) / 10.0f) / rs,
                                       ((p_layoutRect.width()-2) / 10.0f) / cs);
        if ( iconScale < 2 )
            iconScale = 2;
        else if ( iconScale > 4 )
            iconScale = 4;
        // Margin is the scaled grid extent plus a 2-unit border, times the zoom, plus one; e.g. 10
        // columns at scale 3 and zoom 1 give 33.
        float topmargin  = ((rs * iconScale) + 2) * p_iconZoom + 1;
        float leftmargin = ((cs * iconScale) + 2) * p_iconZoom + 1;
        if ( puzzleTable.editMode ) {
            // In edit mode the top margin is at least a twentieth of the width.
            float editTitleHeight = p_layoutRect.width() / 20.0f;
            if ( topmargin < editTitleHeight )
                topmargin = editTitleHeight;
        }
        p_layoutRect.left += leftmargin + 1;
        p_layoutRect.top  += topmargin + 1;
    }

    public void drawColumnHeader(Canvas p_canvas, int p_c, float p_xm, float p_xM, boolean p_editMode) {

    }

    public void drawRowHeader(Canvas p_canvas, int p_r, float p_ym, float p_yM, boolean p_editMode) {

    }

    public void drawCell(Canvas p_canvas, int p_r, int p_c, float p_xm, float p_ym, float p_xM, float p_yM,
                         int p_logicRGB, boolean p_editMode) {

        int rule = getLogic().ruleRC[p_r][p_c];
        // A negative rule means the cell has no clue; otherwise it indexes ruleStrs, so it must be
        // 0..9.
        if ( rule >= 0 ) {
            float h = (p_yM-p_ym);
            float w = (p_xM-p_xm);
            String str = ruleStrs[rule];
            tmpNumsPaint.setTextSize( (p_editMode ? 0.4f : 0.8f) * h );
            int R = (p_logicRGB >> 16) & 0xff;
            int G = (p_logicRGB >>  8) & 0xff;
            int B = (p_logicRGB >>  0) & 0xff;
            // Black text when the RGB sum is at least 384 (an average of 128), white on darker
            // cells.
            tmpNumsPaint.setColor(R + G + B >= 32*12 ? Color.BLACK : Color.WHITE);
            tmpNumsPaint.setTextScaleX(1.0f);
            float tw = tmpNumsPaint.measureText(str);
            // Squeeze wide text horizontally so it fits in 80% of the cell width.
            if ( tw > 0.80f * w ) {
                tmpNumsPaint.setTextScaleX(0.80f * w / tw);
            }
            // The baseline sits 80% of the way down the cell.
            p_canvas.drawText(str , (p_xm+p_xM)/2, 0.2f * p_ym + 0.8f * p_yM, tmpNumsPaint);
        }
    }

    public boolean rowClicked(int p_r) {
        return false;
    }

    public boolean colClicked(int p_c) {
        return false;
    }
}
