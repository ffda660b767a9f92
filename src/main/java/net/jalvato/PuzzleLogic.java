/*
 * Keeps a puzzle grid as one bitmask per cell, where bit i means palette color i is still
 * possible: bit 0 is the background '-', bit 1 is '+', and higher bits are the letters 'a' to 'z'.
 * A cell with one bit set is decided, and a cell holding every palette bit (allBits) shows as '?'.
 * Text states with one line per row pass through setTableState and getTableState. The palette is
 * built by setColorDef and addColor and changed by removeColor and invert, and each of these
 * rewrites the cell masks so palette and masks stay in step. Subclasses supply the table
 * definition and the solving steps; once setupSolveVerify has loaded an expected solution, setBits
 * and enableSolveVerify throw as soon as a cell loses a bit of that solution.
 */
package net.jalvato;

import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.MT;

import java.util.ArrayList;

public abstract class PuzzleLogic {
	protected final static String TAG = "MatyiPzLgc";


	/**
	 * One counter per bit position of a cell mask; calculateResizeDrop clears and refills it on
	 * each call, so it is scratch space shared between calls.
	 */
	private int[] tmpResizeDropBitCnt = new int[32]; // used by calculateResizeDrop()
	
	/**
	 * Mutable wrapper so palette entries can have their value changed in place, as invert does
	 * when it rotates colors.
	 */
	public final static class MyInt {
		public int val;
		public MyInt(int p_val) {
			val = p_val;
		}
	}
	
	public static final String paintModePrefix = "paint:";
	/**
	 * Offset of the color char in a paint mode string such as "paint:a"; it equals the prefix
	 * length, 6.
	 */
	public static int paintModeColorOffs = paintModePrefix.length();

	static final int emptyHighlightColor = 0xffffff00;
	static final int unknownColor = 0xffffcccc;

	/**
	 * While true, setBits rejects any new mask that drops a bit of solveVerifyRC for that cell.
	 */
	protected boolean doSolveVerify = false;
	/**
	 * Expected solution as cell masks parsed by setupSolveVerify; each row is sized by its own
	 * text line.
	 */
	protected int[][] solveVerifyRC;
	/**
	 * Cell masks indexed [row][column]; a set bit i means palette color i is still possible for
	 * that cell.
	 */
	protected int[][] tableRC;
	/**
	 * Union of all palette bits; setColorDef starts it at 0x03 so '-' and '+' exist even with an
	 * empty palette, and each later addColor past the second sets the next bit.
	 */
	protected int allBits;
	static ArrayList<MyInt> reservedColors;
	/**
	 * Palette in bit order: entry i is the RGB for bit 1 << i, so entry 0 is the background and
	 * entry 1 is '+'.
	 */
	public ArrayList<MyInt> colors; // setColorDef()

	/**
	 * Volatile so a cancel written through uiThread_cancelSolve on one thread is seen by a solver
	 * polling solveCancelled on another.
	 */
	protected volatile boolean multiThread_cancelSolveFlag;
	protected int solveIterations;

	public boolean traceSolve = false;
	public boolean traceSolveDetails = false;

	public int rows, cols;

	public abstract int getDefaultColor();

	int getDefaultBackgroundColor() {
		return 0xffffffff;
	}

	abstract public boolean setTableDef(String p_tableDef);

	abstract public String getTableDef();

	public abstract String getRotateDef(int p_deltaWidth, int p_deltaHeight);
	
	abstract public String parseTable();

	/**
	 * Guard checked by the table accessors; while false they log and return false, an empty string
	 * or -1, or do nothing, instead of touching tableRC.
	 */
	public boolean valid = false;

	protected abstract int minTableSize();
	protected abstract int maxTableSize();
	
	/**
	 * Any palette with more than the two base bits counts as color; with exactly two bits it is
	 * color only when two or more colors are defined and they are not the default background
	 * followed by the default color. A null or empty palette gives false.
	 */
	public boolean isColor() {
		return allBits != 3 ? true :
			colors != null && colors.size() >= 2
			&& (colors.size() != 2 || colors.get(0).val != getDefaultBackgroundColor() || colors.get(1).val != getDefaultColor());
	}
	
	/**
	 * Counts set bits and stops at the second one. The loop runs only while the value is positive,
	 * so 0 and any value with the sign bit set give false.
	 */
	public static final boolean isSingleBit(int p_bits) {
		int cnt = 0;
		while (p_bits > 0 ) {
			if ( (p_bits & 0x1) == 1 && ++cnt > 1) return false;
			p_bits >>= 1;
		}
		return cnt == 1;
	}

	/**
	 * Maps a palette index to its cell char: 0 to '-', 1 to '+', 2 to 'a', 3 to 'b', and so on.
	 */
	public static final char getCharFromIndex(int p_index) {
		switch(p_index) {
		case 0:
			return '-';
		case 1:
			return '+';
		default:
			return (char)(p_index - 2 + 'a');
		}
	}

	/**
	 * Inverse of getBitsFromChar for decided cells: 0x04 shifts to 1 and gives 'a', while 0x10
	 * shifts to 4 and walks two steps to 'c'. 0x03 and any other mask with several bits or none
	 * reads as '?'.
	 */
	public static final char getCharFromBits(int p_bits) {
		switch(p_bits) {
		case 0x01:
			return '-';
		case 0x02:
			return '+';
		case 0x03:
			return '?';
		default:
			if(isSingleBit(p_bits)) {
				int bit = p_bits >> 2;
				char ch = 'a';
				while( (bit & 0x01) != 0x01) {
					bit = bit >> 1;
				if (++ch > 'z') throw new RuntimeException("getCharFromBits(" + p_bits + ") too many colors. bit:" + bit);
				}
				return ch;
			} else
				return '?';
		}
	}

	/**
	 * Letters become 0x04 shifted once per step past 'a', so 'c' gives 0x10; '?' gives the current
	 * allBits, so its value depends on the palette loaded. Any other char throws.
	 */
	protected int getBitsFromChar(char p_ch) {
		switch (p_ch) {
		case '-':
			return 0x01;
		case '+':
			return 0x02;
		case '?':
			return allBits;
		default:
			if (p_ch >= 'a' && p_ch <= 'z') {
				int bit = 0x04;
				for (char ch = p_ch; ch > 'a'; --ch)
					bit = bit << 1;
				return bit;
			}
		}

		throw new RuntimeException("getBitsFromChar(" + p_ch + ") unhandled char.");
	}

	/**
	 * Built lazily on first call and kept in a static list shared by all instances.
	 */
	static ArrayList<MyInt> getReservedColors() {
		if (reservedColors == null) {
			reservedColors = new ArrayList<MyInt>();
			reservedColors.add(new MyInt(emptyHighlightColor)); // yellow
		}
		return reservedColors;
	}

/**
   * transforms color to a valid one (remaps out of range colors)
   */
  public char assertColor(char p_ch) {
    switch (p_ch) {
    case '-':
    case '+':
    case '?':
      return p_ch;
    default:
      if (p_ch < 'a' || p_ch > 'z') throw new RuntimeException("assertColor(" + p_ch + ") unknown char.");
      // Clamps a letter to the last defined palette index: with four colors, 'd' (index 5) becomes
      // index 3, which is 'b'. Any result below 2, including the null palette case, falls back to
      // '+'.
      int i = Math.min(p_ch - 'a' + 2, colors == null ? 1 : colors.size() - 1);
      return i < 2 ? '+' : (char) (i - 2 + 'a');
	  }
	}

  public int getCharRGB(char p_ch) {
		// '?' keeps this unknownColor value; '+' falls back to the default color when the palette
		// has fewer than two entries.
		int backgroundColor = unknownColor;
		switch (p_ch) {
		case '-':
			backgroundColor = getBackgroundRGB();
			break;
		case '+':
			backgroundColor = colors != null && colors.size() >= 2 ? colors.get(1).val : getDefaultColor();
			break;
		case '?':
			break;
		default:
			if (p_ch >= 'a' && p_ch <= 'z') {
				int i = p_ch - 'a' + 2;
				// A letter past the palette end is reported, then the palette is padded with the
				// two defaults and random colors until index i exists.
				if (i >= colors.size()) {
					MT.messageBox("Invalid color table", "Color not defined, using random. ch:'" + p_ch + "' i:" + i + " colors:" + colors.size());
					if (colors.size() == 0) {
						colors.add(new MyInt(getDefaultBackgroundColor()));
					}
					if (colors.size() == 1) {
						colors.add(new MyInt(getDefaultColor()));
					}
					// adds random colors until the color gets defined, stops when addColor fails
					do {
						if (i < colors.size()) break;
					} while (addColor("" + (0xff000000 + (int) (Math.random() * 0x00ffffff))));
					// When addColor refuses further colors before index i is reached, the switch
					// is left and unknownColor is returned.
					if (i >= colors.size()) break;
				} // if
				backgroundColor = colors.get(i).val;
			} else {
				throw new RuntimeException("getCharRGB(" + p_ch + ") unknown char.");
			} // if
			break;
		}
		return backgroundColor;
	}
	
	public boolean setTableState(String p_tableState, char p_default_ch) {
		if (valid == false) return false;
		// The -1 limit keeps trailing empty lines, and any row or column missing from the text
		// takes p_default_ch, so a short or null state still sets every cell.
		String[] table = (p_tableState == null ? "" : p_tableState).split("\n", -1);
		char ch;
		for (int r = 0; r < rows; ++r) {
				for (int c = 0; c < cols; ++c) {
					ch = (r < table.length && c < table[r].length()) ? table[r].charAt(c) : p_default_ch;
					// An unknown char makes getBitsFromChar throw, leaving the cells before it
					// already written.
					tableRC[r][c] = getBitsFromChar(ch);
				}
		}
		return true;
	}

	public String getTableState() {
		if (valid == false) {
			MT.d(TAG, "getTable() valid:" + valid);
			return "";
		} else {
		StringBuilder sb = new StringBuilder();
		// Rows are joined by newlines with none at the end, one char per cell, which is the format
		// setTableState reads back.
		for (int r = 0; r < tableRC.length; r++) {
			if ( r > 0 ) sb.append("\n");
			for (int c = 0; c < tableRC[r].length; c++)
				sb.append(getCharFromBits(tableRC[r][c]));
		}
		return sb.toString();
		}
	}
	
	public boolean tableIsComplete() {
		if (valid == false) {
			MT.w(TAG, "tableIsComplete(): table is not valid");
			return false;
		}
		for (int r = 0; r < rows; r++)
		for (int c = 0; c < cols; c++)
			if(isSingleBit(tableRC[r][c]) == false) return false;
		return true;
	}
	
	public boolean tableIsSolved(boolean p_verbose) {
		if (valid == false) {
			MT.w(TAG, "tableIsSolved(" + p_verbose + "): table is not valid");
			return false;
		}
		// The state is saved and verification switched off so no solveVerifyRC check runs during
		// solveTrivia; both are restored on normal return and on SolveException.
		String backup = getTableState();
		try {
			disableSolveVerify();
			solveTrivia();
			String state = getTableState();
			boolean result = true;
			// result stays true only if the state after solveTrivia has no '?' and equals the
			// saved state; so only a fully decided table that solveTrivia leaves unchanged passes.
			for(int i=0; i < state.length(); i++) {
				if (state.charAt(i) == '?') {
					result = false; // map's not fully solvable
				} else if (! state.equals(backup)){
					result = false; // map's solution was wrong
				}
			} // for
			setTableState(backup, '?'); // restore...
			// enableSolveVerify throws a RuntimeException if the restored table no longer holds
			// every expected solution bit.
			enableSolveVerify();
			return result;
		} catch (SolveException e) {
			setTableState(backup, '?'); // restore
			enableSolveVerify();
			if (p_verbose)
				MT.messageBox("Puzzle solution problem", e.getMessage());
			else
				MT.d("Puzzle solution problem", e.getMessage());
			return false;
		}
	}
	
	protected boolean setColorDef(String p_colorDef) {
		boolean result = true;

		// With allBits already 0x03, the first two colors added reuse bits 0x01 and 0x02 and only
		// the third adds 0x04.
		allBits = 0x03;
		colors = new ArrayList<MyInt>();

		if (!p_colorDef.equals("")) {
			// A list with no comma is split on ';' after the default background is put in front,
			// so its first entry becomes '+' instead of the background.
			if (p_colorDef.indexOf(",") == -1) p_colorDef = getDefaultBackgroundColor() + "," + p_colorDef.replace(';', ','); // treat COMMA-less pallette as default first
			String[] cols = p_colorDef.split(",", -1); // -1 keeps empty trailing parts
			for (int i = 0; i < cols.length; i++) {
				// Adding stops at the first false return; entries already added stay, including
				// the random color addColor adds for an unparsable entry.
				if (addColor(cols[i]) == false) {
					result = false;
					break;
				}
			}
		}

		return result;
	}

	protected boolean addColor(String p_color) {
		boolean result = true;
		int color;
		try {
			// Parsed as hexadecimal, so "ff0000" gives 0xff0000.
			color = Integer.parseInt(p_color, 16);
		} catch (NumberFormatException e) {
			MT.d(TAG, "addColor(" + p_color + ") invalid color:" + p_color + " msg:" + e);
			e.printStackTrace();
			MT.messageBox("Invalid puzzle definition", "Unable to parse puzzle color:" + p_color + " e:" + e);
			color = (int) (Math.random() * 0x0ffffff);
			result = false;
		}
		// The non-short-circuit & makes the color reach addColor(int) even after a parse failure,
		// and the alpha byte is forced to 0xff.
		return result & addColor(0xff000000 + (0x00ffffff & color));
	}

	protected boolean addColor(int p_color) {
		boolean result = true;
		// FIXME: handle if already added like shadow etc.
		int bit = colors.size() < 32 ? 0x01 << colors.size() : 0;
		if (bit == 0) {
			MT.d(TAG, "addColor(" + p_color + ") too many colors:" + colors.size());
			M.printStackTrace();
			MT.messageBox("Invalid puzzle definition", "Too many puzzle colors");
			result = false;
		} else {
			allBits |= bit;
			colors.add(new MyInt(p_color));
			// Every undecided cell, '?' included, gains the new bit so '?' keeps covering the
			// whole palette; decided cells are left alone.
			for (int r = 0; r < rows; r++)
				for (int c = 0; c < cols; c++)
					if (isSingleBit(tableRC[r][c]) == false )
						tableRC[r][c] |= bit;
		} // if
		return result;
	}

	protected void removeColor(int p_colorIdx) {
		colors.remove(p_colorIdx);
		// Bits below p_colorIdx stay and bits above move down one. For index 2, underBits is 0b011
		// and overBits masks bit 3 and up, so a cell 0x10 ('c') becomes 0x08 ('b').
		int overBits = -0x01 << (p_colorIdx + 1);
		int underBits = ~(-0x01 << (p_colorIdx + 0));
		allBits = (allBits & underBits) + ((allBits & overBits) >> 1);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) {
				int bits = tableRC[r][c];
				bits = (bits & underBits) + ((bits & overBits) >> 1);
				// A cell whose only possible color was the removed one drops to 0 and falls back
				// to background.
				if(bits == 0) bits = 1;
				tableRC[r][c] = bits;
			}
	}

	public String getColorDef() {
		StringBuilder sb = new StringBuilder();
		getColorDef(sb);
		return sb.toString();
	}

	public void getColorDef(StringBuilder p_tableDef) {
    // Writes nothing for an empty palette or the default two-color one, so default tables keep a
    // shorter definition.
    if ( colors.size() >= 1 && colors.get(0).val != getDefaultBackgroundColor() ||
    		 colors.size() >= 2 && colors.get(1).val != getDefaultColor() ||
    		 colors.size() > 2
       ) {
      // A "|" separates the palette from whatever the builder already holds; entries are joined by
      // commas.
      if ( p_tableDef.length() > 0 ) p_tableDef.append("|");
      for (int i = 0; i < colors.size(); ++i) {
        if (i > 0) p_tableDef.append(",");
				// Alpha is dropped; each entry is the six characters at offsets 4 to 9 of the
				// M.hexDump text for the low 24 bits.
				p_tableDef.append(M.hexDump(colors.get(i).val & 0xffffff).substring(4, 10));
      } // for
    } // if
	}

	abstract public boolean updateTableDef(String p_tableDef);

	public void reset(boolean p_edit) {
		// Edit mode clears every cell to background (0x01); otherwise every cell becomes '?'
		// through allBits.
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				tableRC[r][c] = p_edit ? 1 : allBits;
	}

	public void invert() {
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) {
				int bits = tableRC[r][c];
				// Each mask moves up one palette index, and a bit pushed past allBits wraps to bit
				// 0. With allBits 0x07, 'a' (0x04) becomes 0x08 and wraps to 0x01 '-', '-' becomes
				// '+', and '?' (0x07) becomes 0x0E, masked to 0x06 plus the wrapped 0x01, still
				// '?'.
				bits <<= 1;
				int wrapped = bits & allBits;
				if (bits != wrapped) wrapped |= 1; // bits shifted out of allBits wrap around to the first color
				tableRC[r][c] = wrapped;
			} // for
		// For a color palette the values rotate forward too, entry i taking the old value of entry
		// i - 1 and entry 0 the old last value, so each cell keeps its displayed RGB; a plain
		// two-color table skips this and its picture inverts.
		if (isColor()) { // swap colors
			MyInt firstCol = colors.get(0);
			int prevVal = firstCol.val;
			for (int i = 1; i < colors.size(); ++i) {
				MyInt col = colors.get(i);
				int newVal = prevVal;
				prevVal = col.val;
				col.val = newVal;
			} // for
			firstCol.val = prevVal;
		} // if color
	}

	public int getBackgroundRGB() {
		return colors != null && colors.size() >= 1 ? colors.get(0).val : getDefaultBackgroundColor();
	}

	/**
	 * Counts the cells that a shift of (p_dx, p_dy) plus a size change of (dw, dh) would push
	 * outside the new bounds, grouped by color, and returns how many differ from the most common
	 * dropped color, so cutting a uniform border costs 0.
	 */
	private int calculateResizeDrop(int dw, int dh, int p_dx, int p_dy) {
		int cnt;
		for (int i = 0; i < tmpResizeDropBitCnt.length; ++i)
			tmpResizeDropBitCnt[i] = 0;

		for (int r = 0; r < rows; ++r) {
			boolean dropR = (r + p_dy < 0 || r + p_dy >= rows + dh);
			// Columns need scanning only when the shift is nonzero or the width shrinks; with p_dx
			// 0 and dw not negative no column leaves the bounds.
			if ( dropR || (p_dx != 0 || dw < 0))
				for (int c = 0; c < cols; ++c) {
					if ( dropR || (c + p_dx < 0 || c + p_dx >= cols + dw)) {
						int bits = tableRC[r][c];

						// Undecided cells count as background, so bits is one bit and the loop
						// finds its index.
						if ( isSingleBit(bits) == false )
							bits = 1; // cut extra bits out
							
						cnt = 0;
						while (bits != 0x01) {
							bits >>= 1;
							++cnt;
						}
						tmpResizeDropBitCnt[cnt]++;
					}
				}
		}

		cnt = 0;
		int maxCnt = 0;
		for (int i = 0; i < tmpResizeDropBitCnt.length; ++i) {
			int thisCnt = tmpResizeDropBitCnt[i];
			if (maxCnt < thisCnt)
				maxCnt = thisCnt;
			cnt += thisCnt;
		}

		// Example: five dropped cells, four '-' and one '+', give 5 - 4 = 1.
		return cnt - maxCnt;
	}

	/**
	 * Shifts every cell cyclically by p_drows rows and p_dcols columns without changing the size:
	 * with 10 rows and p_drows -2, row 0 lands at (10 + 0 - 2) % 10 = 8 and row 2 at 0.
	 */
	public void transposeTable(int p_drows, int p_dcols) {
		if (p_drows != 0 || p_dcols != 0) {
			int[][] tmp = new int[rows][];
			for (int r = 0; r < rows; r++)
				tmp[r] = new int[cols];

			for (int r = 0; r < rows; r++)
				for (int c = 0; c < cols; c++) {
					tmp[(rows + r + p_drows) % rows][(cols + c + p_dcols) % cols] = tableRC[r][c];
				}

			tableRC = tmp;
		}
	}

  public final String getResizeDef(int p_deltaWidth, int p_deltaHeight) {
		// Sizes are rounded up to whole blocks of five and changed by whole blocks: 12 rows with
		// p_deltaHeight 1 gives (16 / 5 + 1) * 5 = 20. Both are then clamped to minTableSize and
		// maxTableSize.
		int rows1 = (((rows + 4) / 5) + p_deltaHeight) * 5;
		int cols1 = (((cols + 4) / 5) + p_deltaWidth) * 5;
		if (cols1 < minTableSize()) cols1 = minTableSize();
		else if (cols1 > maxTableSize()) cols1 = maxTableSize();
		if (rows1 < minTableSize()) rows1 = minTableSize();
		else if (rows1 > maxTableSize()) rows1 = maxTableSize();
		int drows = rows1 - rows;
		int dcols = cols1 - cols;
		int bestX = 0, bestY = 0;
		int bestDrop = 1000000;
		// When a side shrinks, every offset from the full shrink up to 0 is tried; 12 rows going
		// to 10 tries -2 (top two rows dropped), -1 (first and last) and 0 (last two). With <= a
		// tie goes to the offset tried later, so (0, 0) wins any tie it is part of.
		for (int dr = Math.min(0, drows); dr <= 0; ++dr) // try to resize down to min or 0
			for (int dc = Math.min(0, dcols); dc <= 0; ++dc) { // try to resize down to min or 0
				int drop = calculateResizeDrop(dcols, drows, dc, dr);
				if (drop <= bestDrop) {
					bestDrop = drop;
					bestX = dc;
					bestY = dr;
				}
			}
		MT.d(TAG, "resizeLogic(" + p_deltaWidth + "," + p_deltaHeight + ") cols1:" + cols1 + " rows1:" + rows1 + " bestDrop:" + bestDrop + " x:" + bestX + " y:" + bestY);
		// The chosen offset is applied as a cyclic shift, so with bestY -2 the first two rows
		// become the last two before _getResizeDef builds the definition for rows1 by cols1.
		transposeTable(bestY, bestX);
		return _getResizeDef(rows1, cols1);
	}

	abstract public void solveTrivia() throws SolveException;

	/**
	 * Checked exception solveTrivia may throw; tableIsSolved treats it as a failed check and shows
	 * or logs its message.
	 */
	protected static final class SolveException extends Exception {
		private static final long serialVersionUID = 370594906517533945L;

		public SolveException(String p_message) {
			super(p_message);
		}
	}

	/**
	 * Parses a solution in the setTableState format into masks and turns verification on; null
	 * clears both. Later checks index every table cell into these rows.
	 */
	public void setupSolveVerify(String p_solvedTable) {
		if (p_solvedTable != null) {
			String[] solvedLine = p_solvedTable.split("\n", -1);
			solveVerifyRC = new int[solvedLine.length][];
			for(int i=0; i < solvedLine.length; i++) {
				solveVerifyRC[i] = new int[solvedLine[i].length()];
				for(int j=0; j<solveVerifyRC[i].length; j++) {
					solveVerifyRC[i][j] = getBitsFromChar(solvedLine[i].charAt(j));
				}
			}
			doSolveVerify = true;

		} else {
			solveVerifyRC = null;
			doSolveVerify = false;
		}
	}
	
	protected void disableSolveVerify() {
		doSolveVerify = false;
	}

	protected void enableSolveVerify() {
	  // Without a loaded solution verification stays off. Otherwise the table is first checked to
	  // still hold every solution bit, throwing at the first cell that lost one, and only then is
	  // checking resumed; the log line reads cell 0,0, so the table needs at least one cell.
	  if (solveVerifyRC == null) return;
		MT.d(TAG, "enableSolveVerify() 0,0 table:" + tableRC[0][0] + " check:" + solveVerifyRC[0][0]);
		for(int r=0; r<rows; r++)
		for(int c=0; c<cols; c++) {
			if( (tableRC[r][c] & solveVerifyRC[r][c]) != solveVerifyRC[r][c]) throw new RuntimeException("enableSolveVerify() value mismatch. r:" + r + " c:" + c + " v:" + tableRC[r][c] + " verifyV:" + solveVerifyRC[r][c]);
		} // for r,c
		doSolveVerify = true;
	}
	
	public char getChar(int r, int c) {
		return getCharFromBits(getBits(r, c));
	}

	public int getRGB(int r, int c) {
		char ch = getCharFromBits(getBits(r, c));
		return getCharRGB(ch);
	}

	/**
	 * Returns -1 while the table is not valid, which getChar shows as '?' and getRGB as
	 * unknownColor.
	 */
	public int getBits(int r, int c) {		
		if (valid == false) {
			MT.d(TAG, "getBits(" + r + "," + c + ") valid:" + valid);
			return -1;
		} else
			return tableRC[r][c];
	}

	/**
	 * Gives the next char for a clicked cell. With a color paint mode ('+' or a letter), clicking
	 * that color clears to '-', a '-' in play mode becomes '?', and anything else takes the paint
	 * color.
	 */
	public char cycleChar(char p_ch, String p_paintMode, boolean p_editMode) {
		char paintColor = getPaintColor(p_paintMode);
		if( paintColor >= 'a' && paintColor <= 'z' || paintColor == '+') { // color
			if (p_ch == paintColor) return '-';
			else if (p_ch == '-' && !p_editMode) return '?';
			else return paintColor;
		}
		MT.d(TAG, "cycleChar(" + p_ch + "," + p_paintMode + "," + p_editMode + ")");
		// Only paint mode "paint:?" reaches the cycling below; any other non-color paint char,
		// including the '*' getPaintColor returns for a missing mode, shows a message and leaves
		// p_ch as it is.
		if (paintColor != '?') { // some other color set
			MT.messageBox("Unhandled color", "cycleChar(" + p_ch + "," + p_paintMode + "," + p_editMode + ") paintColor:" + paintColor);
			return p_ch;
		} else if (p_ch == '-') {
			return p_editMode ? '+' : '?';
		} else if (p_ch == '?')
			return '+';
		else { // color of map mode
			// A color steps to the next palette bit present in allBits and after the last one
			// gives '-': with allBits 0x0F, '+' goes to 'a', 'a' to 'b', and 'b' shifts until the
			// mask overflows to 0.
			int bit = getBitsFromChar(p_ch);
			bit <<= 1;
			MT.d(TAG, "cycleChar(" + p_ch + ") allBits:" + allBits + " bit:" + (bit >> 1) + " bit2:" + bit);
			if (allBits == 0) throw new RuntimeException("cycleChar(" + p_ch + ") allBits:" + allBits);
			for (;;) {
				if ((allBits & bit) != 0) {
					MT.d(TAG, "cycleChar(" + p_ch + ") result bit2:" + bit);
					return getCharFromBits(bit);
				} // if
				bit <<= 1;
				if (bit == 0)
					break;
			}
			return '-';
		} // if
	}

	/**
	 * Stores the mask as given. While verifying, a solution of 'a' (0x04) rejects 0x03 because
	 * 0x04 & 0x03 is 0, but accepts 0x07.
	 */
	public void setBits(int r, int c, int p_bits) {
		if (valid == false) {
			MT.d(TAG, "setBits(" + r + "," + c + "," + p_bits + ") valid:" + valid);
		} else {
			// While verifying, the new bits must still hold the solution bits for that cell.
			if (doSolveVerify && (solveVerifyRC[r][c] & p_bits) != solveVerifyRC[r][c])
				throw new RuntimeException("set(" + r + "," + c + "," + p_bits + ") <> verifyV:" + solveVerifyRC[r][c]);
			tableRC[r][c] = p_bits;
		}
	}

	public void setChar(int r, int c, char p_ch) {
		if (valid == false) {
			MT.d(TAG, "setChar(" + r + "," + c + "," + p_ch + ") valid:" + valid);
		} else
			setBits(r, c, getBitsFromChar(p_ch));
	}

	/** either {@link JalvaTo}, {@link MosaicLogic} or null if puzzle type is '-' or unsupported
	 */ 
	public static PuzzleLogic ensureLogicType(PuzzleLogic p_logic, String p_puzzleType) {
		// An instance already of the wanted type is returned as is, keeping its state; otherwise a
		// new one is created, and "G" and "GC" share one type.
		if (p_puzzleType.equals("-")) {
			p_logic = null;
		} else if (p_puzzleType.equals("G") || p_puzzleType.equals("GC")) {
			if (p_logic instanceof JalvaTo == false) {
				p_logic = new JalvaTo();
			}
		} else if (p_puzzleType.equals("M")) {
			if (p_logic instanceof MosaicLogic == false) {
				p_logic = new MosaicLogic();
			}
		} else {
			MT.messageBox("Unknown puzzle type", "This puzzle could be genrated by a future version of JalvaTo, please try to update your version.");
			MT.d(TAG, "ensureLogicType(" + p_logic + "," + p_puzzleType + ") unsupported puzzleType:" + p_puzzleType);
			p_logic = null;
		}
		return p_logic;
	}

	public void beginSolve() {
		// Zeroes the iteration count and clears any cancel left from an earlier solve, so it
		// belongs before each solve.
		solveIterations = 0;
		multiThread_cancelSolveFlag = false;
	}

	public void uiThread_cancelSolve() {
		    multiThread_cancelSolveFlag = true;
	}

	public boolean solveCancelled() {
		return multiThread_cancelSolveFlag;
	}

	abstract public boolean doSimpleSolve();

	abstract public int doHardSolve();

	abstract public boolean usesTextSize();

  abstract public String drawToHtml(boolean p_edit);

	public abstract void updateRuleColors();

	public abstract int endSolve();

	/**
	 * Uses a scale one below the palette index: '?' is -2, '-' -1, '+' 0 and 'a' 1. An unknown
	 * char shows a message and gives 0.
	 */
	public static int getColorIdx(char p_color) {
		int colorIdx;
		switch (p_color) {
		case '?':
			colorIdx = -2;
			break;
		case '-':
			colorIdx = -1;
			break;
		case '+':
			colorIdx = 0;
			break;
		default:
			if (p_color >= 'a' && p_color <= 'z') {
				colorIdx = p_color - 'a' + 1;
			} else {
				MT.messageBox("Unhandled color", "getColorIdx(" + p_color + "): unhandled color");
				colorIdx = 0;
			}
			break;
		}
		return colorIdx;
	}

	/**
	 * Uses the palette index scale with -1 for '?': 0 is '-', 1 is '+', and 2 to 27 are 'a' to
	 * 'z'; anything else shows a message and gives '?'.
	 */
	public static char getPaintColorFromIdx(int p_colorIdx) {
		char paintColor;
		switch (p_colorIdx) {
		case -1:
			paintColor = '?';
			break;
		case 0:
			paintColor = '-';
			break;
		case 1:
			paintColor = '+';
			break;
		default:
			if (p_colorIdx >= 2 && p_colorIdx <= 27) {
				paintColor = (char) (p_colorIdx - 2 + 'a');
			} else {
				MT.messageBox("Unhandled color", "getPaintColorFromIdx(" + p_colorIdx + "): unhandled colorIdx");
				paintColor = '?';
			}
			break;
		}
		return paintColor;
	}

	public static char getPaintColor(String p_paintMode) {
		// Returns the char after "paint:", or '*' when the mode is null or lacks that prefix.
		return p_paintMode == null || !p_paintMode.startsWith(paintModePrefix) ? '*' : p_paintMode.charAt(paintModeColorOffs);
	}
	
	public static String getPaintMode(char p_paintColor) {
		return paintModePrefix + p_paintColor;
	}
	
	protected final static String drawHtmlColor(int p_color) {
		return "#" + M.hexDump(p_color & 0xffffff).substring(4, 10);
	}
	
	protected final static void drawHtmlCh(StringBuilder p_sb, char p_ch, int p_cnt) {
		// Each &nbsp; ends in ';', so the next space is written plain, and three spaces after a
		// tag give "&nbsp; &nbsp;". Other chars, and a space into an empty builder, are appended
		// as they are.
		for (int i = 0; i < p_cnt; ++i) {
			// A space that follows a tag or another space becomes &nbsp; so that HTML does not
			// collapse runs of spaces.
			char prevCh = (p_ch == ' ' && p_sb.length() > 0) ? p_sb.charAt(p_sb.length() - 1) : ';';
			if (prevCh == '>' || prevCh == ' ') p_sb.append("&nbsp;");
			else p_sb.append(p_ch);
		}
	}

	protected abstract String _getResizeDef(int newRows, int newCols);

	/**
	 * @return table state rotated clockwise
	 */
	public final String getRotateState() {
		// Output row i is column i of the state read from the bottom row up, so rows "abc" and
		// "def" become "da", "eb" and "fc"; rows too short for column i give '-'. The column count
		// comes from tableRC[0], so the table needs at least one row.
		String[] ss = getTableState().split("\n", -1);
		String[] rs = new String[tableRC[0].length];
		for (int i = 0; i < rs.length; ++i) {
			StringBuilder sb = new StringBuilder(tableRC.length);
			for (int j = ss.length - 1; j >= 0; --j)
				sb.append(i >= ss[j].length() ? '-' : ss[j].charAt(i));
			rs[i] = sb.toString();
		}
		return M.join(rs, "\n");
	}
	
	/** find char closest to given r,g,b 
	 */
	public char getClosestChar(int p_R, int p_G, int p_B) {
		char closestChar = 0;
		int closestDiff2 = 0;
		// Inputs are clamped to 0..255 first.
		if (p_R < 0) p_R = 0;
		if (p_G < 0) p_G = 0;
		if (p_B < 0) p_B = 0;
		if (p_R > 255) p_R = 255;
		if (p_G > 255) p_G = 255;
		if (p_B > 255) p_B = 255;
		// Without a palette the choice is between '-' and '+' by squared distance to white and to
		// black: (100,100,100) is 72075 from white and 30000 from black, so '+'; a tie also gives
		// '+'.
		if (colors.size() == 0) {
			int R = 255 - p_R;
			int G = 255 - p_G;
			int B = 255 - p_B;
			int v0 = R*R + G*G + B*B;
			int v1 = p_R*p_R + p_G*p_G + p_B*p_B;
			closestChar = getCharFromIndex(v0 < v1 ? 0 : 1);
		} else {
			// Scanning from the last entry with a strict < gives a tie to the higher palette
			// index; closestChar 0 marks that nothing is chosen yet.
			for(int i=colors.size() - 1; i >= 0; --i) {
				int col = colors.get(i).val;
				int R = (col >> 16) & 0xff;
				int G = (col >> 8) & 0xff;
				int B = col & 0xff;
				int dR = p_R - R;
				int dG = p_G - G;
				int dB = p_B - B;
				int diff2 = dR*dR + dG*dG + dB*dB;
				if (closestChar == 0 || diff2 < closestDiff2) {
					closestChar = getCharFromIndex(i);
					closestDiff2 = diff2;
				}
			}
		}
		return closestChar;
	}
	
	abstract public String getPuzzleType();

}
