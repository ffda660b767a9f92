/*
 * Edits one color of the puzzle palette at a time directly in RGB. The Gradient slider holds the
 * red channel, and the two-dimensional SVMap holds green horizontally and blue vertically.
 * ColorBars shows every palette color and lets the user pick the one being edited. It also draws a
 * grid of rings that marks pairs of colors, and colors against the first reserved color, that lie
 * closer than a minimum distance. Slider changes reach logic.colors through updateColorFromHSV,
 * and picking a bar reloads the sliders through colorIdxChanged. logic and reservedColors are read
 * without null checks, so setPuzzle has to come before drawing or touch handling.
 */
package net.jalvato;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import eu.cyvevan.matyibase.DDMesh;
import eu.cyvevan.matyibase.MControl;
import eu.cyvevan.matyibase.MSingleToucher;
import eu.cyvevan.matyibase.MT;
import eu.cyvevan.matyibase.MTouchEvent;

import java.util.ArrayList;

public class PaletteEditorView extends MControl.MView {
	static final String TAG = PaletteEditorView.class.getName();

	/**
	 * Unpacks a packed ARGB int into its red, green and blue bytes and keeps the packed value in
	 * color.
	 */
	class MyHSV {
		int color;
		int R, G, B;
		public void set(int p_color) {
			color = p_color;
			R = (p_color >> 16) & 0xFF;
			G = (p_color >> 8) & 0xFF;
			B = (p_color >> 0) & 0xFF;
		}
	}

	/**
	 * Scratch rectangle shared by drawOvals and drawColorOverlap, so no rectangle is allocated per
	 * oval; its contents only matter until the next oval is set up.
	 */
	RectF tmpRectF = new RectF();
	float []tmpHSV = new float[3];

	/**
	 * Slider whose track is painted as a gradient from black to full red, matching its use as the
	 * red channel.
	 */
	public static class Gradient extends MControl.Slider {
		int	[]hueArray = { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
			0xFF0000FF, 0xFFFF00FF, 0xFFFF0000 };
		LinearGradient	HShader;

		public Gradient(MControl.MView p_view, DDMesh p_parent, String p_name, 
			float p_minValue, float p_maxValue, float p_value) {
				super(p_view, p_parent, p_name, p_minValue, p_maxValue, p_value);
		}		

		@Override
		public void updateLayout() {
			super.updateLayout();
			// Clearing the shader makes draw rebuild it for the new size and len.
			HShader = null;
		}

		@Override
    	public void draw(Canvas p_canvas, float p_zpos) {
    		linePaint.setStrokeWidth(size * 0.9f);

    		// Built lazily on the first draw after a layout change, inset by half the thickness at
    		// both ends of the track.
    		if (HShader == null) {
    			if (vertical) {
	        		HShader = new LinearGradient(size / 2, size / 2, 
	    				size / 2, len - size / 2,
	    				0xFF000000, 0xFFFF0000, Shader.TileMode.CLAMP);
    			} else {
	        		HShader = new LinearGradient(size / 2, size / 2, 
	    				len - size / 2, size / 2,
	    				0xFF000000, 0xFFFF0000, Shader.TileMode.CLAMP);
    			}
        		
        		linePaint.setShader(HShader);
    		}
    		
    		super.draw(p_canvas, p_zpos);
    	}
	}
	
	/**
	 * Two-dimensional picker whose W value (written to green) runs horizontally and whose H value
	 * (written to blue) runs vertically, with the red plane set by setHue. Positions are inset by
	 * half selectorSize so the selector icon stays inside width by height.
	 */
	public class SVMap extends MControl {
		LinearGradient WShader;
		LinearGradient HShader;
		ComposeShader WHShader;
		BitmapShader patternShader;
		/**
		 * Red level in 0..1; draw shifts it into bits 16..23, so values outside that range would
		 * spill into other channels.
		 */
		float hueValue = 0;
		
		public float selectorSize;
		public boolean vertical;
		public float width;
		public float height;
		protected Paint mapPaint;
		protected Paint minDistancePaint;
		public float minValueW;
		public float valueRangeW;
		public float valueW;
		public float minValueH;
		public float valueRangeH;
		public float valueH;
		
		public SVMap(MControl.MView p_view, DDMesh p_parent, String p_name, 
			float p_minValueH, float p_maxValueH, float p_valueH,
			float p_minValueW, float p_maxValueW, float p_valueW) {
			super(p_view, p_parent, p_name);
			
			minValueH = p_minValueH;
			valueRangeH = p_maxValueH - p_minValueH;
			valueH = p_valueH;
			
			minValueW = p_minValueW;
			valueRangeW = p_maxValueW - p_minValueW;
			valueW = p_valueW;
			
			mapPaint = new Paint();
    		minDistancePaint = new Paint();
		}

		@Override
    	public void touch(MTouchEvent p_touch) {
    		Boolean insideAction = false;
    		Boolean selectorTouch = false;
    		
    		if (p_touch.hasAction()) {
    			float x = p_touch.getActionX();
    			float y = p_touch.getActionY();
    			// In vertical mode the map is rotated, so screen x and y swap and the new x is
    			// measured from the opposite edge.
    			if (vertical) {
    				float tmp = x;
    				x = width - y;
    				y = tmp;
    			}
    			// Flips y so larger values sit higher, matching the blue-to-black gradient drawn
    			// from top to bottom.
    			y = height - y;
    			
    			if ((x > 0) && (y > 0) && (x < width) && (y < height)) {
    				// in
    				float buttonx = selectorSize / 2 + (width - selectorSize) * ((valueW - minValueW) / valueRangeW);
    				float buttony = selectorSize / 2 + (height - selectorSize) * ((valueH - minValueH) / valueRangeH);
    				// Scaling dx by 0.8 widens the horizontal hit zone to 0.625 selector sizes
    				// each side; vertically it stays at half.
    				float dx = (buttonx - x) * 0.8f;
    				float dy = buttony - y;
    				selectorTouch = (Math.abs(dx) < selectorSize * .5)
    					&& (Math.abs(dy) < selectorSize * .5);
    				insideAction = true;
    			} 
    		}
    		
    		if (toucher.handleTouch(p_touch, insideAction)) {
    			MSingleToucher.MSingleTouch stouch = toucher.getSingleTouch();
    			if (stouch != null) {
        			if (!stouch.newCancel) {
    	    			float x = stouch.x;
    	    			float y = stouch.y;
    	    			if (vertical) {
    	    				float tmp = x;
    	    				x = width - y;
    	    				y = tmp;
    	    			}
    	    			y = height - y;
    	    			
    	    			// The grab offset is captured only on the first event of a touch; later
    	    			// moves reuse userX and userY.
    	    			if (stouch.newTouch) {
    	        			if (selectorTouch) {
    	        				float buttonx = selectorSize / 2 + (width - selectorSize) * ((valueW - minValueW) / valueRangeW);
    	        				// Storing selector minus finger keeps the selector at the same
    	        				// spot under the finger, so grabbing it off centre does not make
    	        				// the value jump.
    	        				stouch.userX = buttonx - x;
    	        				float buttony = selectorSize / 2 + (height - selectorSize) * ((valueH - minValueH) / valueRangeH);
    	        				stouch.userY = buttony - y;
    	        			} else {
    	        				// A touch beside the selector uses no offset, so the value jumps
    	        				// straight to the finger.
    	        				stouch.userX = 0;
    	        				stouch.userY = 0;
    	        			}
    	        		}
    	        		// Inverse of the selector-centre formula; e.g. x = 170 with width 300,
    	        		// selectorSize 40 and no offset gives (170 - 20) / 260 = 0.577.
    	        		float tmp_valueW = (stouch.userX + x - selectorSize / 2) / (width - selectorSize);
    	        		float tmp_valueH = (stouch.userY + y - selectorSize / 2) / (height - selectorSize);
    					// Snaps values within 0.001 of either end, or beyond it, to exactly 0 or 1
    					// so the extremes stay reachable.
    					if (tmp_valueW < 0.001) {
    						tmp_valueW = 0f;
    					} else if (tmp_valueW > 0.999) {
    						tmp_valueW = 1f;
    					}
    					if (tmp_valueH < 0.001) {
    						tmp_valueH = 0f;
    					} else if (tmp_valueH > 0.999) {
    						tmp_valueH = 1f;
    					}
    	        		
    	        		tmp_valueW = minValueW + valueRangeW * tmp_valueW;
    	        		tmp_valueH = minValueH + valueRangeH * tmp_valueH;
    	        		// Redraw and currentStateRun happen only on a real change, so moves that
    	        		// land on the same values cost nothing.
    	        		if ((valueW != tmp_valueW) || (valueH != tmp_valueH)) {
    	        			valueW = tmp_valueW;
    	        			valueH = tmp_valueH;
    	        			view.invalidate(this);
    	        			currentStateRun();
    	        		}
    	        	}
    			}
    		}
    	}

    	/**
    	 * Only the horizontal shader is cleared; draw recomposes WHShader in that same rebuild.
    	 */
    	public void setHue(float p_hue) {
    		hueValue = p_hue;
    		HShader = null;
    		view.invalidate(this);
    	}

		@Override
    	public void updateLayout() {
    		super.updateLayout();
			WShader = null;
			HShader = null;
		}

    	/**
    	 * For each color except the skipped index, draws a striped oval tinted with that color.
    	 * The oval is the slice of that color's too-close region in the edited color's red plane,
    	 * placed in green-blue space.
    	 */
    	public void drawOvals(Canvas p_canvas, ArrayList<PuzzleLogic.MyInt> p_colors, float p_minColorDistance, int p_skipColorIdx) {
    		int color0 = logic.colors.get(colorIdx).val;
			float R0 = ((color0 >> 16) & 0xFF) / 255f;

    		float x0 = selectorSize / 2;
    		float y0 = selectorSize / 2;

    		float xs = width - selectorSize;
    		float ys = height - selectorSize;
    		
			for (int i = 0; i < p_colors.size(); i++) {
				if (i != p_skipColorIdx) {
					int color = p_colors.get(i).val;
					float R = ((color >> 16) & 0xFF) / 255f;
					// Red differences are not scaled, so the slice radius is sqrt(min^2 - dRed^2);
					// e.g. minimum 0.45 and dRed 0.27 give sqrt(0.2025 - 0.0729) = 0.36, and
					// |dRed| of 0.45 or more draws nothing.
					float dRed = (R - R0);
					// radius of the too-close region in the current red plane
					float Radius_2 = p_minColorDistance * p_minColorDistance - dRed * dRed;
					if (Radius_2 > 0) {
						float Radius = (float)Math.sqrt(Radius_2);
    					float G = ((color >> 8) & 0xFF) / 255f;
    					float B = ((color >> 0) & 0xFF) / 255f;
    					tmpRectF.left = x0 + (G - Radius) * xs;
    					tmpRectF.right = x0 + (G + Radius) * xs;
    					// Blue runs upward, hence 1 - B. The vertical half-axis is 1.5 times the
    					// radius because getColorDistance divides blue differences by
    					// colorDistanceScaleB = 1.5, which stretches the region along blue.
    					tmpRectF.top = y0 + (1 - B - 1.5f * Radius) * ys;
    					tmpRectF.bottom = y0 + (1 - B + 1.5f * Radius) * ys;
    					
	    				minDistancePaint.setColor(color);
	    				// A gradient whose ends share one color acts as a solid-color shader that
	    				// ComposeShader can combine.
	    				Shader colShader = new LinearGradient(0, 0, 1, 1, color, color, Shader.TileMode.CLAMP);

	    				// The pattern bitmap is created once and shared by every later oval.
	    				if (patternShader == null) {
	    					// 5x5 stripe pattern, tinted with the color below
	    		    		int[] bmc = new int[5 * 5];
	    		    		{
	    		    			// Entries not set here stay 0, fully transparent, so after the
	    		    			// multiply only the set pixels carry the tint.
	    		    			bmc[0] = 0xFFFFFFFF;
	    		    			bmc[1] = 0xFFFFFFFF;
	    		    			bmc[6] = 0xFFFFFFFF;
	    		    			bmc[7] = 0xFFFFFFFF;
	    		    			bmc[12] = 0xFFFFFFFF;
	    		    			bmc[13] = 0xFFFFFFFF;
	    		    			bmc[18] = 0xFFFFFFFF;
	    		    			bmc[19] = 0xFFFFFFFF;
	    		    			bmc[20] = 0xFFFFFFFF;
	    		    			bmc[24] = 0xFFFFFFFF;
	    		    		}
	    		
	    		    		Bitmap bm = Bitmap.createBitmap(bmc, 5, 5, Bitmap.Config.ARGB_4444);
	    		        	patternShader = new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	    				}
	    					
	    				ComposeShader compoShader = new ComposeShader(
	    					patternShader,
	    					colShader, PorterDuff.Mode.MULTIPLY);
							    					
		    			minDistancePaint.setShader(compoShader);
		    			p_canvas.drawOval(tmpRectF, minDistancePaint);
					}
				}
			}
    	}

		@Override
    	public void draw(Canvas p_canvas, float p_zpos) {
    		// Fractions of each range place the selector icon; vertical mode swaps them to follow
    		// the rotated map.
    		Drawable icon = getCurrentStateIcon();
    		float rvX = (valueW - minValueW) / valueRangeW;
    		float rvY = (valueH - minValueH) / valueRangeH;
    		if (vertical) {
    			float tmp = rvX;
    			rvX = rvY;
    			rvY = tmp;
    		}

    		// Pure blue at the top fades to black at the bottom, so blue increases upward as in
    		// touch.
    		if (WShader == null) {
    		    WShader = new LinearGradient(selectorSize / 2, selectorSize / 2, 
    		    	selectorSize / 2, height - selectorSize / 2,
            		0xFF0000FF, 0xFF000000, Shader.TileMode.CLAMP);
    		}
    		
    		if (HShader == null) {
    			// WHShader is rebuilt only in this branch, so any change that needs a new WShader
    			// must also clear HShader, as updateLayout does.
    			int RED = ((int) (hueValue * 255)) << 16;
    			HShader = new LinearGradient(selectorSize / 2, selectorSize / 2, 
    				width - selectorSize / 2, selectorSize / 2,
    				0xFF000000 + RED, 0xFF00FF00 + RED, Shader.TileMode.CLAMP);
    			// The two gradients share no channel, and SCREEN leaves a channel unchanged where
    			// the other input is zero, so the result is exactly red plus green plus blue.
    			WHShader = new ComposeShader(WShader, HShader, PorterDuff.Mode.SCREEN);
    			mapPaint.setShader(WHShader);
    		}

    		p_canvas.drawRect(selectorSize / 2, selectorSize / 2, width - selectorSize / 2,
    			height - selectorSize / 2, mapPaint);
    		
    		// The icon box is selectorSize square with its top-left at the value fraction of the
    		// free travel; y uses 1 - rvY because values increase upward.
    		icon.setBounds(Math.round((width - selectorSize) * rvX), Math.round((height - selectorSize) * (1f - rvY)), 
    			Math.round(selectorSize + (width - selectorSize) * rvX), Math.round(selectorSize + (height - selectorSize) * (1f - rvY)));
    		
    		p_canvas.save();
    		p_canvas.clipRect(selectorSize / 2, selectorSize / 2, width - selectorSize / 2, height - selectorSize / 2);
    		// The edited color is skipped among palette colors, while every reserved color is
    		// drawn with the smaller reserved threshold; ovals come before the icon so the
    		// selector stays on top.
    		drawOvals(p_canvas, logic.colors, minCrossColorDistance, colorIdx);
    		drawOvals(p_canvas, reservedColors, minReservedColorDistance, -1);
    		p_canvas.restore();
    	
    		icon.draw(p_canvas);
    	}
    }

    SVMap satValSlider;
    Gradient hueSlider;

	static final int maxColors = 8;
	static final int minColors = 2;
	static final float minCrossColorDistance = 0.45f;
	/**
	 * Reserved colors may come closer to palette colors than palette colors to each other: 0.45 *
	 * 0.75 = 0.3375.
	 */
	static final float minReservedColorDistance = minCrossColorDistance * 0.75f;
	/**
	 * Palette strip with one vertical bar per color, selectable by tap. It is crossed by
	 * horizontal lines, one per color plus one for the first reserved color, and crossings get
	 * rings when the two colors are too close.
	 */
	class ColorBars extends MControl {
		private Paint blackPaint = new Paint();
        Paint colorOverlapPaint;
		Paint borderPaint = new Paint();
		Paint selectionPaint;
		Paint bgPaint;
		Paint colorBarPaint = new Paint();
        float height;
		float width;
		int colorBarCnt;
		private float barWidth;
		private float barSpacing;
		private float lineHeight;
		private float lineSpacing;

		public ColorBars(MControl.MView p_view, DDMesh p_parent, String p_name) {
			super(p_view, p_parent, p_name);
			
			borderPaint.setStrokeWidth(1f);
    		borderPaint.setStyle(Paint.Style.STROKE);
    		borderPaint.setColor(0xFF000000);
    		
    		selectionPaint = new Paint();
    		selectionPaint.setColor(0xFF0000FF);
    		selectionPaint.setStyle(Paint.Style.STROKE);
    		
    		bgPaint = new Paint();
    		bgPaint.setColor(0xFFFFFFFF);
		}

		@Override
		public void updateLayout() {
			// At least five slots are laid out, so a short palette keeps narrow bars at the left
			// instead of stretching them, and the divisor below is never zero.
			colorBarCnt = Math.max(logic.colors.size(), 5);
			
			float barAreaW = width;
			// Bars take 80% of the width and the gaps share the rest; e.g. width 500 and 5 slots
			// give barWidth 80 and barSpacing (500 - 400) / 4 = 25.
			barWidth = 0.8f * barAreaW / colorBarCnt;
			barSpacing = (barAreaW - colorBarCnt * barWidth) / (colorBarCnt - 1);
			// Lines use 70% of the height; e.g. height 400 gives lineHeight 0.4 * 280 / 6 = 18.67
			// and lineSpacing (280 - 93.3) / 5 = 37.33.
			float lineAreaH = height * 0.70f;
			lineHeight = 0.4f * lineAreaH / (colorBarCnt + 1);
			lineSpacing = (lineAreaH - colorBarCnt * lineHeight)
				/ (colorBarCnt + 1 - 1);
		}
		
		@Override
		public void draw(Canvas p_canvas, float p_zpos) {
			float xp;

			if (logic.colors == null) {
				Log.e("MatyiCtrl", "draw("+p_canvas+","+p_zpos+") colors is null.");
			} else {

    			float selectorMargin = barSpacing / 4;
    			selectionPaint.setStrokeWidth(selectorMargin / 1.5f);
    	    	p_canvas.drawRect(
    	    		colorIdx * (barWidth + barSpacing) - selectorMargin, 
    	    		0 - selectorMargin, 
    	    		colorIdx * (barWidth + barSpacing) + barWidth + selectorMargin, 
    	    		height + selectorMargin, 
    	    		selectionPaint);
    	    	
				xp = 0;
				// xp walks the bars the same way getBarIdx does, so hit testing matches the
				// drawing; afterwards xp is the right edge of the last bar.
				for (int i = 0; i < logic.colors.size(); i++) {
					if (i > 0) xp += barSpacing;
					int col = logic.colors.get(i).val;
					
					colorBarPaint.setColor(col);
					p_canvas.drawRect(xp, 0, xp + barWidth, height, colorBarPaint);
					if (PuzzleLoaderA.allEnabled) {
						blackPaint.setColor(PuzzleTable.getBlackColor(col));
						p_canvas.drawLine(xp, 0, xp + barWidth, height, blackPaint);
						blackPaint.setColor(PuzzleTable.getGrayColor(col));
						p_canvas.drawLine(xp + barWidth, 0, xp, height, blackPaint);
					}
					p_canvas.drawRect(xp, 0, xp + barWidth, height, borderPaint);
					
					xp += barWidth;
				}
									
				// The bottom line belongs to the first reserved color, over a white band
				// lineBorder thicker on each side.
				float yp = height - lineSpacing;
				float lineBorder = Math.max(1, Math.round(lineHeight / 6));

				colorBarPaint.setColor(0xFFFFFFFF);
				p_canvas.drawRect(0, yp - lineHeight - lineBorder, xp, yp + lineBorder, colorBarPaint);
				colorBarPaint.setColor(reservedColors.get(0).val);
				p_canvas.drawRect(0, yp - lineHeight, xp, yp, colorBarPaint);

				yp -= lineHeight + lineSpacing;
				// Palette lines stack upward from last to first, so color 0 is the top line.
				for (int i = logic.colors.size() - 1; i >= 0; i--) {
					colorBarPaint.setColor(0xFFFFFFFF);
					// The white halo is drawn left and right of column i but not inside it, so
					// each line meets its own bar without a border.
					if (i > 0) {
						p_canvas.drawRect(0, yp - lineHeight - lineBorder, 
							0 + i * (barWidth + barSpacing), yp + lineBorder, colorBarPaint);
					}
					if (i < logic.colors.size() - 1) {
						p_canvas.drawRect((i + 1) * barWidth + i * barSpacing, 
							yp - lineHeight - lineBorder, xp, yp + lineBorder, colorBarPaint);
					}
					colorBarPaint.setColor(logic.colors.get(i).val);
					p_canvas.drawRect(0, yp - lineHeight, xp, yp, colorBarPaint);

					yp -= lineHeight + lineSpacing;
				}
				
				yp = height - lineSpacing - lineHeight / 2;
				xp = barWidth / 2;
				
				// thresholds are the squared minimum distances
				for (int j = 0; j < logic.colors.size(); j++) {
	    			drawColorOverlap(p_canvas,
	    				reservedColors.get(0).val, logic.colors.get(j).val, minReservedColorDistance * minReservedColorDistance, xp, yp);

					xp += barWidth + barSpacing;
				}
				yp -= lineHeight + lineSpacing;
				// Row i compares color i with every other column; the cell i == j is skipped.
				for (int i = logic.colors.size() - 1; i >= 0; i--) {
					int c1 = logic.colors.get(i).val;

					xp = barWidth / 2;
					for (int j = 0; j < logic.colors.size(); j++) {
						if (i != j) {
							int c2 = logic.colors.get(j).val;
			    			drawColorOverlap(p_canvas,
			    				c1, c2, minCrossColorDistance * minCrossColorDistance, xp, yp);
						}
						xp += barWidth + barSpacing;
					}
			
					yp -= lineHeight + lineSpacing;
				}
			}
		}

		/**
		 * These are separate bits, so results of several pairs can be ORed without losing either
		 * level.
		 */
		static final int WARNING_NOTE = 1;
		static final int WARNING_ERROR = 256;
		/**
		 * Rates two colors against a squared minimum given in 0..1 units and returns warning bits.
		 * With a canvas it also draws a ring at (p_xp, p_yp); with null it only computes.
		 */
		private int drawColorOverlap(Canvas p_canvas, int p_color1, int p_color2, float p_minDistance_2, float p_xp, float p_yp) {
			int warnings = 0;
			
			float d2 = getColorDistance(p_color1, p_color2);
			// Scales the threshold to 0..255 units, so d is the ratio of squared distance to
			// squared minimum; e.g. 0xFFFF0000 against 0xFFC00000 gives 3969 / (0.2025 * 65025) =
			// 0.30.
			float d = d2 / (255f * p_minDistance_2 * 255f);
			
			// Every error also sets the note bit, since d < 0.5 implies d < 1.
			if (d < 0.5) {
				warnings |= WARNING_ERROR;
			}
			if (d < 1) {
				warnings |= WARNING_NOTE;
			}
			// Rings fade in up to d = 1.3, so near misses show faintly before they count as
			// warnings.
			if ((d < 1.3f) && (p_canvas != null)) {
				// Alpha rises as d falls; e.g. d = 1.2 gives (0.1 / 0.5) * 255 = 51 in bits
				// 24..31, while d = 0.30 gives 509 and saturates to opaque.
				int alpha = (int)(((1.3f - d) / 0.5f) * 255f);
				if (alpha < 255) {
					alpha <<= 24;
				} else {
					alpha = 0xFF000000;
				}
				
				if (colorOverlapPaint == null) {
					colorOverlapPaint = new Paint();
					colorOverlapPaint.setStyle(Paint.Style.STROKE);
				}

				tmpRectF.left = p_xp - barWidth * 0.8f;
				tmpRectF.top = p_yp - (lineHeight + lineSpacing) * 0.7f;
				tmpRectF.right = p_xp + barWidth * 0.8f;
				tmpRectF.bottom = p_yp + (lineHeight + lineSpacing) * 0.7f;
				colorOverlapPaint.setColor(0x00FF0000 + alpha);
				colorOverlapPaint.setStrokeWidth(3);
				p_canvas.drawOval(tmpRectF, colorOverlapPaint);

				colorOverlapPaint.setColor(0x00FFFF00 + alpha);
				colorOverlapPaint.setStrokeWidth(1);
				p_canvas.drawOval(tmpRectF, colorOverlapPaint);
			}
			
			return (warnings);
		}

		/**
		 * 
		 * @param p_x
		 * @param p_y
		 * @return -1 if not inside. 
		 */
		int getBarIdx(float p_x, float p_y) {
			// Returns the first bar whose span contains p_x, inclusive at both edges; gaps and
			// points outside the bounds give -1.
			int ret = -1;
			
			if ((p_x > 0) && (p_y > 0) && (p_x < width) && (p_y < height)) {
				float xp = 0;
				for (int i = 0; i < logic.colors.size(); i++) {
					if (i > 0) xp += barSpacing;
					if (xp <= p_x) {
						if (barWidth + xp >= p_x) {
				    		ret = i;
				    		break;
				    	}
					}
					xp += barWidth;
				}
			}
			
			return (ret);
		}
		
		@Override
    	public void touch(MTouchEvent p_touch) {
    		int barIdx = -1;
    		if (p_touch.hasAction()) {
    			float x = p_touch.getActionX();
    			float y = p_touch.getActionY();
    			barIdx = getBarIdx(x, y);
    		}
    		
    		if (toucher.handleTouch(p_touch, barIdx >= 0)) {
    			MSingleToucher.MSingleTouch stouch = toucher.getSingleTouch();
    			if ((stouch != null) && ! stouch.newCancel) {
    				if (stouch.newTouch) {
			    		stouch.userI = barIdx;
    				}
        			if (stouch.newRelease) {
        				// Selection changes only when the release lands on the bar that was
        				// pressed; sliding off selects nothing.
        				if (barIdx == stouch.userI) {
	        				colorIdx = barIdx;
			        		currentStateRun();
        				}
        			}
        		}
    		}
    	}
    }

    ColorBars colorBars;

	android.widget.Button iconButton;
	android.widget.Button addColorButton;
	android.widget.Button removeColorButton;
    PuzzleLogic logic;
    PuzzleViewA puzzleView;
    Puzzle puzzle;
    int colorIdx;
    Boolean editMode;
    /**
     * Only entry 0 is compared and drawn.
     */
    ArrayList<PuzzleLogic.MyInt> reservedColors;
    
	static final float colorDistanceScaleB = 1.5f;

	// 1 Full color range is 1 unity.
	static final float _minColorDistance = 0.45f; 

	/**
	 * Squared distance in 0..255 units, with only the blue term divided by 1.5^2 = 2.25; e.g. a
	 * blue difference of 90 adds 8100 / 2.25 = 3600, the same as a red difference of 60.
	 */
	private float getColorDistance(int p_color1, int p_color2) {
		int dR = ((p_color1 >> 16) & 0xFF) - ((p_color2 >> 16) & 0xFF);
		int dG = ((p_color1 >> 8) & 0xFF) - ((p_color2 >> 8) & 0xFF);
		int dB = ((p_color1 >> 0) & 0xFF) - ((p_color2 >> 0) & 0xFF);
		return (dR * dR + dG * dG + dB * dB / (colorDistanceScaleB * colorDistanceScaleB));
	}

	public PaletteEditorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, null);
		
		// Red changes move the map's red plane before writing the color, while map changes only
		// write it.
		hueSlider = new Gradient(this, world, "Hue", 
			0, 1.0f, 120.0f);
		hueSlider.addState("hue", R.drawable.colorpick, "_click", new Runnable() {
			@Override
			public void run() {
				satValSlider.setHue(hueSlider.value);
				updateColorFromHSV();
			}
		});
		satValSlider = new SVMap(this, world, "SatVal", 0.0f, 1.0f, 0.5f, 0.0f, 1.0f, 0.5f);
		satValSlider.addState("satval", R.drawable.colorpick, "_click", new Runnable() {
			@Override
			public void run() {
				updateColorFromHSV();
			}					
		});
		
		colorBars = new ColorBars(this, world, "ColorBars");
		colorBars.addState("color", R.drawable.colorpick, "_click", new Runnable() {
			@Override
			public void run() {
				colorIdxChanged();
			}
		});
	}

	public PaletteEditorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PaletteEditorView(Context context) {
		this(context, null);
	}
	
	/**
	 * Always goes through colorIdxChanged, so sliders, buttons and the view refresh even for an
	 * unchanged index.
	 */
	void setColorIdx(int p_colorIdx) {
		colorIdx = p_colorIdx;
   		colorIdxChanged();
	}
	
	/**
	 * Packs the slider values into an opaque color, truncating each to 0..255, e.g. 0.5 * 255 =
	 * 127.5 becomes 127; values above 1 would spill into the next channel.
	 */
	void updateColorFromHSV() {
		int color = 0xFF000000
			+ (((int)(hueSlider.value * 255)) << 16)
			+ (((int)(satValSlider.valueW * 255)) << 8)
			+ (((int)(satValSlider.valueH * 255)) << 0);
		logic.colors.get(colorIdx).val = color;
		if (puzzleView.autoConvertImage) {
			puzzleView.convertImage(false);
			updateIconButton();
		}
   		updateIconButton();
	}

	void colorIdxChanged() {
		// Inverse of updateColorFromHSV: each byte of the selected color becomes a 0..1 slider
		// value.
		int col = logic.colors.get(colorIdx).val;
		int R = (col >> 16) & 0xFF;
		int G = (col >> 8) & 0xFF;
		int B = (col >> 0) & 0xFF;
		
		hueSlider.value = R / 255f;
		satValSlider.setHue(hueSlider.value);
		satValSlider.valueW = G / 255f;
		satValSlider.valueH = B / 255f;

		updateButtonVisibility();
   		invalidate();
	}

	@Override
	public void updateLayout() {
		// Skipped until the window size is known.
		if (windowWidth <= 0) return;
		
		float xm = 0, ym = 0;

		float xM = windowWidth;
		float yM = windowHeight;
		if (windowWidth > windowHeight * 1.2F) {
			// wide.
			float someSize = Math.min((yM - ym) / 6, (xM - xm) / 6);
			xm += (someSize / 8);
			ym -= (someSize / 8);
			satValSlider.xpos = (xM + xm) / 2;
			satValSlider.ypos = ym;
			satValSlider.width = xM - satValSlider.xpos;
			satValSlider.height = yM - ym - 1.5f * someSize;
			ym += satValSlider.height;

			satValSlider.updateLayout();
			satValSlider.selectorSize = someSize;
			
			hueSlider.xpos = satValSlider.xpos;
			hueSlider.ypos = ym;
			hueSlider.len = xM - hueSlider.xpos;
			hueSlider.size = someSize;
			ym += (someSize * 1.2f);
			
			hueSlider.updateLayout();

			colorBars.xpos = xm + (someSize / 8);
			colorBars.ypos = satValSlider.ypos + (someSize / 8);
			colorBars.width = satValSlider.xpos - (someSize / 4);
			colorBars.height = yM - satValSlider.ypos - (someSize / 4);

			colorBars.updateLayout();
		} else {
			// narrow
			float someSize = Math.min((yM - ym) / 12, (xM - xm) / 6);

			xm -= someSize / 8;
			ym -= someSize / 8;
			xM -= someSize / 8;
			satValSlider.xpos = xm;
			satValSlider.ypos = ym;
			satValSlider.width = xM - xm;
			satValSlider.height = (ym + yM) / 2;
			ym += satValSlider.height - (someSize / 16);
			satValSlider.updateLayout();
			satValSlider.selectorSize = someSize;
			
			hueSlider.xpos = xm;
			hueSlider.ypos = ym;
			hueSlider.len = xM - xm;
			hueSlider.size = someSize;
			ym += (someSize * 1.2f);
			hueSlider.updateLayout();

			colorBars.xpos = xm + (someSize / 2);
			colorBars.ypos = ym + (someSize / 4);
			colorBars.width = xM - xm - someSize;
			colorBars.height = yM - ym - 1 - (someSize / 2);

			colorBars.updateLayout();
		}			
	}
	
	/**
	 * Fields are set before setColorIdx because colorIdxChanged and updateButtonVisibility read
	 * logic and editMode.
	 */
	public void setPuzzle(PuzzleViewA p_puzzleView, Puzzle p_puzzle, PuzzleLogic p_logic, 
		int p_colorIdx, boolean p_editMode, ArrayList<PuzzleLogic.MyInt> p_reservedColors) {
		puzzle = p_puzzle;
		logic = p_logic;
		editMode = p_editMode;
		puzzleView = p_puzzleView;
		reservedColors = p_reservedColors;
		setColorIdx(p_colorIdx);
		updateLayout();
   		updateIconButton();
   		updateButtonVisibility();
	}

	/**
	 * Does nothing until both a button and a palette exist.
	 */
	void updateIconButton() {
   		if ((iconButton != null) && (logic != null)) {
   			BitmapDrawable bmd = PuzzleLogicAndroid.generatePuzzleBitmapDrawable(logic, editMode, "Save");
			iconButton.setCompoundDrawablesWithIntrinsicBounds(bmd, null, null, null);
			invalidate();
   		}
	}
	
	public void setButtons(android.widget.Button p_iconButton, android.widget.Button p_addColorButton,
		android.widget.Button p_removeColorButton) {
		iconButton = p_iconButton;
		addColorButton = p_addColorButton;
		removeColorButton = p_removeColorButton;
		updateIconButton();
		updateButtonVisibility();
	}

	public void removeColor() {
   		// The palette never shrinks below minColors; otherwise only the button states refresh.
   		if (logic.colors.size() > minColors) {
   			logic.removeColor(colorIdx);
   			// Removing the last entry selects the new last one; otherwise the same index now names
   			// the next color, and setColorIdx reloads the sliders for it.
   			if (colorIdx >= logic.colors.size()) {
   				setColorIdx(logic.colors.size() - 1);
   			} else {
   				setColorIdx(colorIdx);
   			}
   			
   			// Bar width depends on the count once it exceeds five.
   			colorBars.updateLayout();
   			
   			if (puzzleView.autoConvertImage) {
   				puzzleView.convertImage(true);
   			}
       		updateIconButton();
       		invalidate();
   		}
   		updateButtonVisibility();
	}
	
	public void updateButtonVisibility() {
		// Outside edit mode the buttons are hidden and their references dropped, so later calls
		// never touch them again.
		if (! editMode) {
   			if (removeColorButton != null) {
   				removeColorButton.setVisibility(GONE);
   				removeColorButton = null;
   			}
   			if (addColorButton != null) {
   				addColorButton.setVisibility(GONE);
   				addColorButton = null;
   			}
		}
		if (logic.colors != null) {
			if (removeColorButton != null) {
				// Color 0 cannot be removed.
				removeColorButton.setEnabled(logic.colors.size() > minColors
					&& editMode && colorIdx > 0);
			}
			if (addColorButton != null) {
				addColorButton.setEnabled(logic.colors.size() < maxColors
					&& editMode);
			}
		}
	}
	
	public void addColor() {
		if (logic.colors.size() < maxColors) {
			int bestColor = 0xFF000000;
			float bestDistance = 0;
			// pick the random color farthest from the existing ones
			for (int iter = 0; iter < 100; iter++) {
				// Math.random() stays below 1, so the RGB part spans 0 to 0xFFFFFE.
				int color = 0xFF000000 + (int)(0x00FFFFFF * Math.random());
				
				// -1 marks no distance yet; afterwards it holds the squared distance to the
				// nearest existing color, and the candidate whose nearest color is farthest wins.
				// With an empty palette no candidate beats 0, so black is added.
				float distance = -1;
				for (int c = 0; c < logic.colors.size(); c++) {
					float d2 = getColorDistance(color, logic.colors.get(c).val);
					if ((distance == -1) || (distance > d2)) {
						distance = d2;
					}
				}
				if (bestDistance < distance) {
					bestColor = color;
					bestDistance = distance;
				}
			}
			
			logic.addColor(bestColor);
			setColorIdx(logic.colors.size() - 1);
			colorBars.updateLayout();
			if (puzzleView.autoConvertImage) {
       			puzzleView.convertImage(true);
       			updateIconButton();
       		}
			invalidate();
		}
		updateButtonVisibility();
	}

	static final String WARNING_PREFIX = "***";
	/**
	 * 
	 * @return String if any warning; null otherwise.
	 */
	public String collectWarnings() {
		int crossColorWarning = 0;
		int reservedColorWarning = 0;

		for (int i = logic.colors.size() - 1; i >= 0; i--) {
			int c1 = logic.colors.get(i).val;
			
			reservedColorWarning |= colorBars.drawColorOverlap(null,
				c1, reservedColors.get(0).val, minReservedColorDistance * minReservedColorDistance, 0, 0);
			
			for (int j = 0; j < i; j++) {
				crossColorWarning |= colorBars.drawColorOverlap(null, 
					c1, logic.colors.get(j).val, minCrossColorDistance * minCrossColorDistance, 0, 0);
			}
		}
		
		String errors = "";
		String notes = "";
		if ((crossColorWarning & ColorBars.WARNING_ERROR) > 0) {
			errors += MT.getResourceString(context, R.string.dialogPaletteCheck_message_colorsWarning) + "\n";
		} else if ((crossColorWarning & ColorBars.WARNING_NOTE) > 0) {
			notes += MT.getResourceString(context, R.string.dialogPaletteCheck_message_colorsNote) + "\n";
		}
		if ((reservedColorWarning & ColorBars.WARNING_ERROR) > 0) {
			errors += MT.getResourceString(context, R.string.dialogPaletteCheck_message_highlightNote) + "\n";
		} else if ((reservedColorWarning & ColorBars.WARNING_NOTE) > 0) {
			notes += MT.getResourceString(context, R.string.dialogPaletteCheck_message_highlightNote) + "\n";
		}
		
		String msg = "";
		if (errors.length() > 0) {
			msg += WARNING_PREFIX + MT.getResourceString(context, R.string.dialogPaletteCheck_message_warning) + "\n" + errors;
		} 
		if (notes.length() > 0) {
			msg += MT.getResourceString(context, R.string.dialogPaletteCheck_message_note) + "\n" + notes;
		} 
		if (errors.length() > 0) {
			msg += "\n" + MT.getResourceString(context, R.string.dialogPaletteCheck_message_pleaseModifyWarning)
				+ "\n" + MT.getResourceString(context, R.string.dialogPaletteCheck_message_colorNote) + "\n";
		}
		if (msg.length() <= 0) {
			msg = null;
		}
		return msg;
	}
}
