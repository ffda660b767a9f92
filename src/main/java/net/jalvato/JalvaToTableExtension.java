package net.jalvato;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Táblázat definíció a JalvaTo app számára 
 */
public class JalvaToTableExtension extends PuzzleTableExtension {

	/**
	 * Konstruktor, lásd az ősosztályban
	 * @param p_puzzleTable Az a PuzzleTable, amelyhez az extension tartozik
	 */
	public JalvaToTableExtension (PuzzleTable p_puzzleTable) {
		super(p_puzzleTable);
	}

	/**
	 * Saját Logic lekérdezése
	 * @return JalvaTo a aktuális Logic 
	 */
	private JalvaTo getLogic () {
		return (JalvaTo)puzzleTable.getLogic();
	}
	
	/**
	 * Sornumerátorok hátterének színe
	 */
	private Paint numsBgPaint;
	/**
	 * Sor numerátorok írásához eszköz
	 */
	private Paint rowNumsPaint;
	/**
	 * Oszlop numerátorok írásához eszköz
	 */
	private Paint colNumsPaint;
	/**
	 * Numerátorok egyedi rajzoláshoz
	 */
	private Paint tmpNumsPaint;
	/**
	 * Numerátor hosszának jelzése edit módban
	 */
	private Paint ruleLengthPaint;
	/**
	 * Sor numerátor egyetlen szám karakter magassága
	 */
	private int rowNumCharHeight;
	/**
	 * Oszlop numerátor egyetlen szám karakter magassága, edit módban csak 5 
	 */
	private int colNumCharHeight;
	/**
	 * Szövegméret méréséhez használt téglalap
	 */
	Rect tmp_rect = new Rect();

	/**
	 * A PuzzleTable inicializálásakor beállítja a kenvőket 
	 * @param p_flags	a Paint objektumok flagjei
	 */
	@Override
	public void initPaint (int p_flags) {
		rowNumsPaint = new Paint(p_flags);
		rowNumsPaint.setTextAlign(Paint.Align.LEFT);
		rowNumsPaint.setTextScaleX(0.9f);
		colNumsPaint = new Paint(p_flags);
		colNumsPaint.setTextAlign(Paint.Align.CENTER);
		colNumsPaint.setTextScaleX(1.1f);
		tmpNumsPaint = new Paint(p_flags);
		tmpNumsPaint.setTextAlign(Paint.Align.LEFT);
		ruleLengthPaint = new Paint(p_flags);
		ruleLengthPaint.setStrokeWidth(2);
		numsBgPaint = new Paint();
		numsBgPaint.setColor(0x80FFFFFF);	// Áttetsző fehér háttér
	}

	/**
	 * Betűtípus méretének beállítása
	 * @param p_textSize a betűméret 
	 */
	@Override
	public void updateFont (float p_textSize) {
		rowNumsPaint.setTextSize(p_textSize * 1.1f);
		colNumsPaint.setTextSize(p_textSize);
	}

	/**
	 * Megállapítja egy adott sor numerátorainak méretét. Ha túl nagy, összezsugorítja
	 * @param p_r		sorszám
	 * @param p_max		maximális megengedett szélesség
	 * @return a numerátorok teljes szélességének negáltja
	 */
	private float calculateRowNumsOffset (int p_r, float p_max) {
		float sumLen = 0;
		JalvaTo.Rule[] rules = getLogic().rowRules[p_r]; 
		for (int i=0; i<rules.length; i++) {
			JalvaTo.Rule R = rules[i]; 
			rowNumsPaint.getTextBounds(R.dsp_str, 0, R.dsp_str.length(), tmp_rect);
			R.dsp_measure = tmp_rect.width();
			// Every rule gets at least half the text size as width, so a narrow digit keeps a
			// usable slot.
			if (R.dsp_measure<rowNumsPaint.getTextSize()/2) R.dsp_measure = rowNumsPaint.getTextSize()/2;
			R.dsp_pos = sumLen;
			sumLen += R.dsp_measure;
		}
		// Rules are squeezed only when a positive limit is set and the natural total exceeds it;
		// e.g. total 200 with limit 100 gives a factor of 0.5, otherwise 1.
		float dspCompress = (p_max>0 && sumLen>p_max) ? (p_max/sumLen) : 1f;
		for (int i=0; i<rules.length; i++) {
			JalvaTo.Rule R = rules[i]; 
			R.dsp_compress = dspCompress;
			R.dsp_measure *= dspCompress;
			// Positions become negative offsets from the grid edge: with widths 10 and 20 (total
			// 30), starts 0 and 10 map to -30 and -20, so the last rule ends at the grid.
			R.dsp_pos = (R.dsp_pos-sumLen)*dspCompress;
		}
		// Returns the negated total, so callers negate it again to get the width the header needs.
		return -sumLen*dspCompress;
	}
	
	private float calculateColNumsOffset (int p_c, float p_max) {
		float sumLen = 0;
		JalvaTo.Rule[] rules = getLogic().colRules[p_c]; 
		for (int i=0; i<rules.length; i++) {
			JalvaTo.Rule R = rules[i]; 
			R.dsp_measure = colNumCharHeight;
			// The position is the text baseline, one pixel above the bottom of the rule's slot,
			// because column numbers are drawn upward from the grid.
			R.dsp_pos = colNumCharHeight-1+sumLen;
			sumLen += R.dsp_measure;
		}
		float dspCompress = (p_max>0 && sumLen>p_max) ? (p_max/sumLen) : 1f;
		for (int i=0; i<rules.length; i++) {
			JalvaTo.Rule R = rules[i]; 
			R.dsp_compress = dspCompress;
			R.dsp_measure *= dspCompress;
			R.dsp_pos = (R.dsp_pos-sumLen)*dspCompress;
		}
		return -sumLen*dspCompress;		
	}
	
	/**
	 * Bárhol, ahol nem szabad ikonokkal takarni a táblát,
	 * csökkentsük p_layoutRect méretét megfelelően
	 * @param p_layoutRect a layout keret, ebből csökkentjük az ikonoknak fenntartottal
	 * @param p_iconZoom az ikonok nagyítási szórzója. 1=normál 
	 */
	@Override
	public void updateLayout (RectF p_layoutRect, float p_iconZoom) {		
		JalvaTo logic = getLogic();
		float rownumsMaxWidth = 15;
		float colnumsMaxHeight = 15;
		// In edit mode, or before a valid logic and paints exist, no rule measuring is done and
		// the headers keep the 15 pixel minimum.
		if (puzzleTable.editMode || logic==null || !logic.valid || colNumsPaint==null || rowNumsPaint==null) {
			colNumCharHeight = 5;
		} else {
			// Hely kell a sor-oszlop jelöléseknek is
			colNumsPaint.getTextBounds("0", 0,1, tmpRect);
			colNumCharHeight = tmpRect.bottom-tmpRect.top+2;
			rowNumsPaint.getTextBounds("0", 0,1, tmpRect);
			rowNumCharHeight = tmpRect.bottom-tmpRect.top+2;
			// Each header may use at most half of the table; longer rule lists are compressed by
			// the offset calculations.
			float rowNumsWLimit = puzzleTable.tableWidth/2;
			float colNumsHLimit = puzzleTable.tableHeight/2;
			for (int r=0; r<logic.rowRules.length; r++) {
				float width = -calculateRowNumsOffset(r, rowNumsWLimit);
				if (width>rownumsMaxWidth) rownumsMaxWidth = width;
			}
			for (int c=0; c<logic.colRules.length; c++) {
				float height = -calculateColNumsOffset(c, colNumsHLimit);
				if (height>colnumsMaxHeight) colnumsMaxHeight = height;
			}
		}

		// Headers are at least one eleventh of the shorter layout side, scaled by the icon zoom,
		// e.g. 440 by 660 at zoom 1 gives 40.
		float maxwh = Math.min(p_layoutRect.width(),p_layoutRect.height())/11*p_iconZoom;
		if (rownumsMaxWidth<maxwh) rownumsMaxWidth = maxwh;
		if (colnumsMaxHeight<maxwh) colnumsMaxHeight = maxwh;
		if (logic!=null && logic.valid) {
			// Az előnézeti kép is férjen el a fejlécek sarkában
			float iconZoom = 1+p_iconZoom*2;
			if (rownumsMaxWidth<logic.cols*iconZoom+2+1) {
				rownumsMaxWidth = logic.cols*iconZoom+2+1;
			}
			if (colnumsMaxHeight<logic.rows*iconZoom+2+1) {
				colnumsMaxHeight = logic.rows*iconZoom+2+1;
			}
		}
		// The one extra pixel leaves room for the grid line between the header and the first cell.
		p_layoutRect.left += 1+rownumsMaxWidth;
		p_layoutRect.top += 1+colnumsMaxHeight;
	}
	
	/**
	 * Oszlop fejléc kipöttyögtetése (olykor nem csak ekkor is)
	 * @param p_canvas		rajzoló canvas
	 * @param p_c			oszlop indexe 
	 * @param p_xm			bal x koord
	 * @param p_xM			jobb x koord
	 * @param p_editMode	edit mód
	 */
	@Override
	public void drawColumnHeader (Canvas p_canvas, int p_c, float p_xm, float p_xM, boolean p_editMode) {
		JalvaTo logic = getLogic();
		JalvaTo.Rule[] rules = logic.colRules[p_c];
		
		if (p_editMode) {
			int rulesum = rules.length;
			// The edit-mode bar grows only beyond a quarter of the row count, 5 pixels per extra
			// rule, and never goes negative.
			rulesum = Math.max(0, rulesum-logic.rows/4);
			// Clearing the top bit of the alpha keeps the column bar at most half opaque.
			ruleLengthPaint.setColor(PuzzleTable.getGrayColor(logic.getCharRGB('-'))&0x7FFFFFFF);
			p_canvas.drawLine(p_xm+2, puzzleTable.gridY-1, p_xm+2, puzzleTable.gridY-1-rulesum*5, ruleLengthPaint);
		} else {

			// All rules of one column share the factor, so the first rule's value is used; an
			// empty column uses 1.
			float dspCompress = (rules.length==0) ? 1 : rules[0].dsp_compress;
			tmpNumsPaint.setTextAlign(Paint.Align.LEFT);	// Ha más volt beállítva, mindegy
			tmpNumsPaint.setTextSize(colNumCharHeight * dspCompress);
			for (int i=0; i<rules.length; i++) {			
				JalvaTo.Rule R = rules[i]; 
				// A non-negative position marks a rule that does not fit in the compressed area;
				// it gets a background and, in color mode, a narrower third of the cell.
				boolean que = !(R.dsp_pos<0);
				float xM = p_xM;
				if (que) {
					if (logic.isColor()) xM -= (p_xM-p_xm)/3;
					else p_canvas.drawRect(p_xm+1, puzzleTable.gridY+R.dsp_pos+1, xM-1, puzzleTable.gridY+R.dsp_pos-R.dsp_measure, numsBgPaint);
				}
				float textMeasure = colNumsPaint.measureText(R.dsp_str)*0.9f;
				float textWidth = Math.min(xM-p_xm, textMeasure); 
				// The X scale divides by the compression factor so the width stays at the measured
				// value while the text size shrinks.
				tmpNumsPaint.setTextScaleX(textWidth/textMeasure/dspCompress);
				if (logic.isColor()) {
					int color = R.dsp_RGB;
					tmpNumsPaint.setColor(color);
					// The first rule's box starts one slot above its own baseline; later boxes
					// start at the previous rule's baseline, so boxes touch.
					float R_1_pos = (i>0) ? rules[i-1].dsp_pos : R.dsp_pos-R.dsp_measure;
					p_canvas.drawRect(p_xm+0.5f, puzzleTable.gridY+R_1_pos-0.5f, xM-0.5f, puzzleTable.gridY+R.dsp_pos-0.5f, tmpNumsPaint);
					int cR = (color>>16)&255;
					int cG = (color>>8)&255;
					int cB = (color>>0)&255;
					// Black text on light colors, where R+G+B is at least 383, about half of 765;
					// white text otherwise.
					tmpNumsPaint.setColor(cR+cG+cB>=383 ? Color.BLACK : Color.WHITE);
				} else {
					tmpNumsPaint.setColor(Color.BLACK);
				}
				p_canvas.drawText(R.dsp_str, (p_xm+xM-textWidth)/2, puzzleTable.gridY+R.dsp_pos-1, tmpNumsPaint);
			}
		}
	}

	/**
	 * Sor fejléc kipöttyögtetése (olykor nem csak ekkor is)
	 * @param p_canvas		rajzoló canvas
	 * @param p_r			sor indexe
	 * @param p_ym			felső y koord
	 * @param p_yM			alsó y koord
	 * @param p_editMode	edit mód
	 */
	@Override
	public void drawRowHeader (Canvas p_canvas, int p_r, float p_ym, float p_yM, boolean p_editMode) {
		JalvaTo logic = getLogic();
		JalvaTo.Rule[] rules = logic.rowRules[p_r]; 
		
		if (p_editMode) {
			int rulesum = 0;
			for (int i=0; i<rules.length; i++) {
				// Two-digit rules count one and a half units, so the total is in tenths and
				// divided by ten below.
				rulesum += (rules[i].ruleLength>=10) ? 15 : 10;	// a kétjegyű szám hosszabb vonalat kap
			}
			rulesum /= 10;
			rulesum = Math.max(0, rulesum-logic.cols/4);
			ruleLengthPaint.setColor(PuzzleTable.getGrayColor(logic.getCharRGB('-')));
			p_canvas.drawLine(puzzleTable.gridX-1, p_ym+2, puzzleTable.gridX-1-rulesum*5, p_ym+2, ruleLengthPaint);
		} else {

			float dspCompress = (rules.length==0) ? 1 : rules[0].dsp_compress;
			// Center alignment lets the x coordinate below be the middle of the rule's slot.
			tmpNumsPaint.setTextAlign(Paint.Align.CENTER);	// Részben kihasznájuk, hogy ezzel ezt is beállítjuk!
			for (int i=0; i<rules.length; i++) {
				JalvaTo.Rule R = rules[i]; 
				boolean que = !(R.dsp_pos<0);
				float yM = p_yM;
				if (que) {
					if (logic.isColor()) yM -= (p_yM-p_ym)/3;
					else p_canvas.drawRect(puzzleTable.gridX+R.dsp_pos, p_ym, puzzleTable.gridX+R.dsp_pos+R.dsp_measure, yM, numsBgPaint);
				}
				// A karakter magassága nem lehet nagyobb a sor magasságánál
				float charHeight = Math.min(yM-p_ym, rowNumCharHeight);
				tmpNumsPaint.setTextSize(charHeight);
				// Compensates the X scale for a reduced text height and applies the compression,
				// so horizontal width follows the slot.
				tmpNumsPaint.setTextScaleX(rowNumsPaint.getTextScaleX() * rowNumCharHeight * dspCompress / charHeight);
				if (logic.isColor()) {
					int color = R.dsp_RGB;
					tmpNumsPaint.setColor(color);
					// The first rule's colored box extends 2 pixels further left to cover the gap
					// at the header edge.
					p_canvas.drawRect(puzzleTable.gridX+R.dsp_pos+(i==0 ? -2 : 0), p_ym+0.5f, puzzleTable.gridX+R.dsp_pos+R.dsp_measure, yM-0.5f, tmpNumsPaint);
					int cR = (color>>16)&255;
					int cG = (color>>8)&255;
					int cB = (color>>0)&255;
					tmpNumsPaint.setColor(cR+cG+cB>=383 ? Color.BLACK : Color.WHITE);
				} else {
					tmpNumsPaint.setColor(Color.BLACK);
				}
				// The baseline is placed so the character, about 0.9 of its size tall, sits
				// vertically centered in the row.
				p_canvas.drawText(R.dsp_str, puzzleTable.gridX+R.dsp_pos+R.dsp_measure/2-0.5f, (p_ym+yM+0.9f*charHeight)/2, tmpNumsPaint);
			}
		}
	}
	
	/**
	 * Cella kipöttyögtetése (olykor nem csak ekkor is)
	 * @param p_canvas		rajzoló canvas
	 * @param p_r			sor indexe
	 * @param p_c			oszlop indexe
	 * @param p_xm			bal x koord
	 * @param p_ym			felső y koord
	 * @param p_xM			jobb x koord
	 * @param p_yM			alsó y koord
	 * @param p_logicRGB	az info aktuális RGB és érvényesség \ ha érvényesség false akkor a logikát nézni kell
	 * @param p_editMode	edit mód
	 */
	@Override
	public void drawCell (Canvas p_canvas, int p_r, int p_c, float p_xm, float p_ym, float p_xM, float p_yM, int p_logicRGB, boolean p_editMode) {
	}
	
	/**
	 * Sor fejléc (azaz a sor neve) klikkelése
	 * @param p_r sor indexe
	 * @return true, ha itt az elem jelet kell megváltoztatni, ha false, az oszlop fejlécet keressük
	 */
	@Override
	public boolean rowClicked (int p_r) {
		return false;
	}

	/**
	 * Oszlop fejléc (azaz az oszlop neve) klikkelése
	 * @param p_c oszlop indexe
	 * @return true, ha itt az elem jelet kell megváltoztatni
	 */
	@Override
	public boolean colClicked (int p_c) {
		return false;
	}

}
