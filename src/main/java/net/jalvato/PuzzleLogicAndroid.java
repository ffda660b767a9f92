/*
 * Renders puzzles as small icons and converts pictures into puzzles. generatePuzzleBitmapDrawable
 * gets a puzzle state string, and renderIcon draws it as a square pixel image with a gray grid,
 * crossed out in red for some modes, scaled to half of displayDensityDpi in height.
 * ensureExtension pairs a puzzle logic with the matching table extension class. convertFromBitmap
 * goes the other way: it scales a picture to the puzzle grid, can rebuild the palette with median
 * cut, and maps each pixel to the nearest puzzle char with optional Floyd-Steinberg error
 * diffusion.
 */
package net.jalvato;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import eu.cyvevan.matyibase.MT;

public class PuzzleLogicAndroid {

    static final String TAG = PuzzleLogicAndroid.class.getSimpleName();

    /**
     * Mode strings for renderIcon. Only replace, RUSure_replace and RUSure_discard draw the red
     * cross; every other constant has the value default and renders a plain icon. Modes are
     * compared by value, so the default-valued constants cannot be told apart.
     */
    static final String RENDER_ICON_MESSAGE = "default";
    static final String RENDER_ICON_USE_SAVED = "default";
    static final String RENDER_ICON_SAVE_AS_NEW = "default";
    static final String RENDER_ICON_REPLACE = "replace";
    static final String RENDER_ICON_DOWNGRADE = "default";
    static final String RENDER_ICON_REVERT = "default";
    static final String RENDER_ICON_RUSURE_REPLACE = "RUSure_replace";
    static final String RENDER_ICON_RUSURE_DISCARD = "RUSure_discard";
    static final String RENDER_ICON_DEFAULT = "default";

    /**
     * Both generatePuzzleBitmapDrawable overloads pass it halved as renderIcon's target height in
     * pixels, so the initial 30 gives icons 15 pixels tall.
     */
    static int displayDensityDpi = 30; // effective browser size = this / 2
    static void setDisplayDensityDpi(int p_dpi) {
        displayDensityDpi = p_dpi;
    }

    /**
     * Set as the density of every rendered bitmap, which decides how large the drawable appears
     * relative to the screen density.
     */
    static final int renderIconDensity = 200;
    /**
     * Generates the browser icon of a puzzle
     */
    static BitmapDrawable generatePuzzleBitmapDrawable(Puzzle p_puzzle, boolean p_useSavedState, String p_mode) {
        PuzzleLogic tmp_logic = PuzzleLogic.ensureLogicType(null, p_puzzle.puzzleType);
        Bitmap bm = renderIcon(tmp_logic, p_puzzle, p_useSavedState, displayDensityDpi / 2, p_mode);
        bm.setDensity(renderIconDensity);
        BitmapDrawable bmd = new BitmapDrawable(bm);
        // Antialiasing is off, so the scaled pixel grid is drawn without smoothing.
        bmd.setAntiAlias(false);
        return bmd;
    }

    /**
     * Renders the table held by p_puzzleLogic rather than a stored puzzle. In edit mode only the
     * copied text is changed; the logic's own table stays as it is.
     */
    static BitmapDrawable generatePuzzleBitmapDrawable(PuzzleLogic p_puzzleLogic, boolean p_editMode, String p_mode) {
        String state = p_puzzleLogic.getTableState();
        if (p_editMode && state != null) {
            // in edit mode '?' cells are rendered as '-'
            state = state.replace('?', '-');
        }
        Bitmap bm = renderIcon(p_puzzleLogic, state, displayDensityDpi / 2, p_mode);
        bm.setDensity(renderIconDensity);
        BitmapDrawable bmd = new BitmapDrawable(bm);
        bmd.setAntiAlias(false);
        return bmd;
    }
    /**
     * Renders icon for browser
     */
    static Bitmap renderIcon(PuzzleLogic p_puzzleLogic,
                             Puzzle p_puzzle, boolean p_useSavedState, int p_height, String p_mode) {
        // The definition is set before the state is drawn, because renderIcon takes cell colors
        // from this same logic object through getCharRGB.
        p_puzzleLogic.setTableDef(p_useSavedState ? p_puzzle.savedPuzzleDef : p_puzzle.puzzleDef);
        String state = p_puzzle.gimmePuzzleState(p_useSavedState);
        return renderIcon(p_puzzleLogic, state, p_height, p_mode);
    }

    static Bitmap renderIcon(PuzzleLogic p_logic, String p_puzzleState, int p_height, String p_mode) {
        // With limit -1, trailing empty strings are kept, so a state ending in a newline yields an
        // empty last row, which is dropped here.
        String tmp_puzzleState_rows[] = p_puzzleState.split("\n", -1);
        int rows = tmp_puzzleState_rows.length;
        if (rows > 1 && tmp_puzzleState_rows[rows - 1].length() == 0) {
            rows--;
        }
        // The first row sets the column count; later rows that are shorter are padded with '?'
        // cells, and longer ones are cut.
        int cols = tmp_puzzleState_rows[0].length();

        // An empty state splits into one row of length 0; raising both counts to 1 renders it as a
        // single '?' cell.
        if (rows < 1) {
            rows = 1;
        }
        if (cols < 1) {
            cols = 1;
        }
        // each cell is 4x4 pixels including its grid line, plus a closing grid line
        int netWidth = cols * 4 + 1;
        int netHeight = rows * 4 + 1;
        // The image is made square by growing the shorter side, and netOffs centers the grid in
        // it. For 5 columns by 3 rows the grid is 21x13 and the square 21x21, so netOffs = 0 +
        // 4*21 = 84, four blank pixel rows down. Pixels outside the grid stay 0, which is fully
        // transparent.
        int grosWidth = netWidth;
        int grosHeight = netHeight;
        if (grosWidth > grosHeight) {
            grosHeight = grosWidth;
        } else if (grosHeight > grosWidth) {
            grosWidth = grosHeight;
        }
        int netOffs = (grosWidth - netWidth) / 2 + (grosHeight - netHeight) / 2 * grosWidth;
        int pixels[] = new int[grosWidth * grosHeight];
        // Mid gray; the alpha byte ff makes it opaque.
        int grid = 0xff808080;
        int idx = netOffs;
        // Draws the top grid line across the full grid width, then moves idx to the grid's left
        // edge on the next pixel row, where the first band starts.
        for (int i = 0; i < netWidth; i++)
            pixels[idx++] = grid;
        idx += grosWidth - netWidth;
        // Each row fills a band 4 pixels high: a 4-pixel vertical line on the left, then for each
        // cell a 3x3 block of its color with a grid pixel under each column, and a 4-pixel grid
        // column on its right. idx walks the band's top pixel row, and the three rows below are
        // written through offsets of grosWidth.
        for (int r = 0; r < rows; r++) {
            pixels[idx + grosWidth * 1] = grid;
            pixels[idx + grosWidth * 2] = grid;
            pixels[idx + grosWidth * 3] = grid;
            pixels[idx++] = grid;
            for (int c = 0; c < cols; c++) {
                char ch;
                if (c < tmp_puzzleState_rows[r].length()) {
                    ch = tmp_puzzleState_rows[r].charAt(c);
                } else {
                    ch = '?';
                }
                int color = p_logic.getCharRGB(ch);
                pixels[idx + grosWidth * 1] = color;
                pixels[idx + grosWidth * 2] = color;
                pixels[idx + grosWidth * 3] = grid;
                pixels[idx++] = color;
                pixels[idx + grosWidth * 1] = color;
                pixels[idx + grosWidth * 2] = color;
                pixels[idx + grosWidth * 3] = grid;
                pixels[idx++] = color;
                pixels[idx + grosWidth * 1] = color;
                pixels[idx + grosWidth * 2] = color;
                pixels[idx + grosWidth * 3] = grid;
                pixels[idx++] = color;
                pixels[idx + grosWidth * 1] = grid;
                pixels[idx + grosWidth * 2] = grid;
                pixels[idx + grosWidth * 3] = grid;
                pixels[idx++] = grid;
            }
            // idx moved netWidth pixels in this band (1 + 4 per cell), so this lands on the grid's
            // left edge four pixel rows down, at the start of the next band.
            idx += grosWidth * 4 - netWidth;
        }

        // p_mode must not be null, since equals is called on it.
        if (p_mode.equals(RENDER_ICON_REPLACE) ||
                p_mode.equals(RENDER_ICON_RUSURE_REPLACE) ||
                p_mode.equals(RENDER_ICON_RUSURE_DISCARD)) {

            MT.d(TAG, "renderIcon(\"" + p_puzzleState.substring(0, Math.min(p_puzzleState.length(), 10)) + "...\"," +
                    p_height + "," + p_mode + ") rows:" + rows + " cols:" + cols
                    + " NET w:" + netWidth + " h:" + netHeight
                    + " GROS w:" + grosWidth + " h:" + grosHeight);

            // draw cross
            int strike = 0xffff0000;
            // Draws two diagonals from corner to corner of the grid, stepping along the longer
            // side so each line gets one pixel per step with no gaps; the other coordinate is
            // interpolated by integer division. In a 21x13 grid, c = 10 lands on pixel row
            // 12*10/20 = 6. Square grids use the row loop. Both sides are at least 5, so no
            // divisor is zero.
            if (netWidth > netHeight) {
                for (int c = 0; c < netWidth; c++) {
                    pixels[netOffs + c + (netHeight - 1) * c / (netWidth - 1) * grosWidth] = strike;
                    pixels[netWidth - 1 + netOffs - c + (netHeight - 1) * c / (netWidth - 1) * grosWidth] = strike;
                }
            } else {
                for (int r = 0; r < netHeight; r++) {
                    pixels[(netWidth - 1) * r / (netHeight - 1) + netOffs + grosWidth * r] = strike;
                    pixels[netWidth - 1 + netOffs - (netWidth - 1) * r / (netHeight - 1) + grosWidth * r] = strike;
                }
            }
        }
        // draw cross done

        Bitmap bm = Bitmap.createBitmap(pixels, grosWidth, grosHeight, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        // Scales the square to p_height pixels tall. Filter false means nearest neighbor, so cells
        // keep hard edges; a 21-pixel square at height 15 is scaled by about 0.71.
        float scale = (float) p_height / grosHeight;
        matrix.postScale(scale, scale);
        Bitmap bm2 = Bitmap.createBitmap(bm, 0, 0, grosWidth, grosHeight, matrix, false);
        bm.recycle();
        return bm2;
    }

    /**
     * Returns p_extension when it already matches the logic's class (JalvaTo or MosaicLogic),
     * otherwise a new extension bound to p_table, so p_table matters only when one is created. For
     * any other logic it shows a message box and returns null, which callers must handle.
     */
    public static PuzzleTableExtension ensureExtension(PuzzleLogic p_puzzleLogic,
                                                       PuzzleTableExtension p_extension,
                                                       PuzzleTable p_table) {
        PuzzleTableExtension tmpExtension;
        if (p_puzzleLogic instanceof JalvaTo) {
            if (!(p_extension instanceof JalvaToTableExtension)) {
                tmpExtension = new JalvaToTableExtension(p_table);
            } else {
                tmpExtension = p_extension;
            }
        } else if (p_puzzleLogic instanceof MosaicLogic) {
            if (!(p_extension instanceof MosaicLogicTableExtension)) {
                tmpExtension = new MosaicLogicTableExtension(p_table);
            } else {
                tmpExtension = p_extension;
            }
        } else {
            MT.messageBox(R.string.messageBox_title_unknownPuzzleType, R.string.messageBox_message_unknownPuzzleType);
            MT.d(TAG, "ensureExtension(" + p_puzzleLogic + "," + p_extension + "," + p_table + ")");
            tmpExtension = null;
        }
        return tmpExtension;
    }


    /**
     * Scales the bitmap to the size of the puzzle table and converts its pixels to puzzle chars.
     * Optionally finds palette colors and applies dithering.
     */
    public static void convertFromBitmap(PuzzleLogic p_puzzleLogic, Bitmap p_bitmap, boolean p_updatePalette, boolean p_dither) {
        // Fits the image inside the grid, keeping its aspect ratio and rounding to the nearest
        // size. A 20x10 puzzle (aspect 2) and a square bitmap give a 10x10 image; cells in columns
        // 10 to 19 then get the char of index 0 below.
        float bm_aspect = (float) p_bitmap.getWidth() / (float) p_bitmap.getHeight();
        float puzzle_aspect = (float) p_puzzleLogic.cols / (float) p_puzzleLogic.rows;
        int dstWidth = p_puzzleLogic.cols;
        int dstHeight = p_puzzleLogic.rows;
        if (puzzle_aspect > bm_aspect) {
            dstWidth = (int) (dstHeight * bm_aspect + 0.5f);
        } else {
            dstHeight = (int) ((1 / bm_aspect) * dstWidth + 0.5f);
        }
        Bitmap resized = Bitmap.createScaledBitmap(p_bitmap, dstWidth, dstHeight, true);
        int[] pixels = new int[dstWidth * dstHeight];
        resized.getPixels(pixels, 0, dstWidth, 0, 0, dstWidth, dstHeight);

        if (p_updatePalette) {
            MedianCut medianCut = new MedianCut(pixels);
            // Median cut yields one color per palette entry and overwrites the logic's colors in
            // place before any pixel is matched, so the mapping below already uses the new
            // palette.
            int palette[] = medianCut.convert(p_puzzleLogic.colors.size());
            for (int i = 0; i < palette.length; i++) {
                p_puzzleLogic.colors.get(i).val = palette[i];
            }
        }

        // convert to int RGB[(y * dstWidth + x) * 4 + 0..3], entries 1..3 hold r, g, b in range of 0x0000..0xff00
        int RGB[] = new int[dstHeight * dstWidth * 4];
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                // Channels are stored shifted left by 8, i.e. times 256, so the fractional error
                // shares added during dithering are not truncated away; index 0 holds alpha in the
                // same form.
                int rgb = pixels[y * dstWidth + x];
                RGB[(y * dstWidth + x) * 4 + 0] = (rgb >> 16) & 0xff00;
                RGB[(y * dstWidth + x) * 4 + 1] = (rgb >> 8) & 0xff00;
                RGB[(y * dstWidth + x) * 4 + 2] = (rgb >> 0) & 0xff00;
                RGB[(y * dstWidth + x) * 4 + 3] = (rgb << 8) & 0xff00;
            }
        }

        // Floyd-Steinberg dither

        for (int y = 0; y < p_puzzleLogic.rows; y++) {
            // Visits cells in reading order, which error diffusion needs: error is passed only to
            // the right neighbor and to the next row, both visited later.
            for (int x = 0; x < p_puzzleLogic.cols; x++) {
                char ch;
                if (x < dstWidth && y < dstHeight) {
                    // These values may already carry error diffused from earlier pixels, so they
                    // can fall outside 0..0xff00.
                    int oldR = RGB[(y * dstWidth + x) * 4 + 1];
                    int oldG = RGB[(y * dstWidth + x) * 4 + 2];
                    int oldB = RGB[(y * dstWidth + x) * 4 + 3];
                    // clamp to 0..0xff00
                    if (oldR < 0) {
                        oldR = 0;
                    } else if (oldR > 0xff00) {
                        oldR = 0xff00;
                    }
                    if (oldG < 0) {
                        oldG = 0;
                    } else if (oldG > 0xff00) {
                        oldG = 0xff00;
                    }
                    if (oldB < 0) {
                        oldB = 0;
                    } else if (oldB > 0xff00) {
                        oldB = 0xff00;
                    }
                    // Dividing by 256 gives 0..255 per channel for the lookup. The chosen char's
                    // real color is then written back in the same scaled form, so the error
                    // reflects what the cell will actually show.
                    ch = p_puzzleLogic.getClosestChar(oldR / 256, oldG / 256, oldB / 256);
                    int newRGB = p_puzzleLogic.getCharRGB(ch);
                    // getCharRGB's value is unpacked as 0xRRGGBB: shifting right by 8 and masking
                    // puts red at 0xff00, green needs no shift, and blue is shifted left by 8.
                    int newR = (newRGB >> 8) & 0xff00;
                    RGB[(y * dstWidth + x) * 4 + 1] = newR;
                    int newG = (newRGB >> 0) & 0xff00;
                    RGB[(y * dstWidth + x) * 4 + 2] = newG;
                    int newB = (newRGB << 8) & 0xff00;
                    RGB[(y * dstWidth + x) * 4 + 3] = newB;

                    if (p_dither) {
                        // Floyd-Steinberg weights of 7, 3, 5 and 1 sixteenths, each guarded by the
                        // image bounds; integer division truncates toward zero. For example, oldR
                        // 0x8000 matched to red 0xff00 gives an error of -32512, and the right
                        // neighbor gets -14224.
                        int quantErrR = oldR - newR;
                        int quantErrG = oldG - newG;
                        int quantErrB = oldB - newB;

                        if (x < dstWidth - 1) {
                            RGB[(y * dstWidth + (x + 1)) * 4 + 1] += quantErrR * 7 / 16;
                            RGB[(y * dstWidth + (x + 1)) * 4 + 2] += quantErrG * 7 / 16;
                            RGB[(y * dstWidth + (x + 1)) * 4 + 3] += quantErrB * 7 / 16;
                        }
                        if (x > 0 && y < dstHeight - 1) {
                            RGB[((y + 1) * dstWidth + (x - 1)) * 4 + 1] += quantErrR * 3 / 16;
                            RGB[((y + 1) * dstWidth + (x - 1)) * 4 + 2] += quantErrG * 3 / 16;
                            RGB[((y + 1) * dstWidth + (x - 1)) * 4 + 3] += quantErrB * 3 / 16;
                        }
                        if (y < dstHeight - 1) {
                            RGB[((y + 1) * dstWidth + x) * 4 + 1] += quantErrR * 5 / 16;
                            RGB[((y + 1) * dstWidth + x) * 4 + 2] += quantErrG * 5 / 16;
                            RGB[((y + 1) * dstWidth + x) * 4 + 3] += quantErrB * 5 / 16;
                        }
                        if (x < dstWidth - 1 && y < dstHeight - 1) {
                            RGB[((y + 1) * dstWidth + (x + 1)) * 4 + 1] += quantErrR * 1 / 16;
                            RGB[((y + 1) * dstWidth + (x + 1)) * 4 + 2] += quantErrG * 1 / 16;
                            RGB[((y + 1) * dstWidth + (x + 1)) * 4 + 3] += quantErrB * 1 / 16;
                        }
                    }

                } else {
                    ch = PuzzleLogic.getCharFromIndex(0);
                }
                p_puzzleLogic.setChar(y, x, ch);
            }
        }

        // createScaledBitmap can return the input itself when the size is unchanged; recycling
        // only a distinct copy leaves the caller's bitmap usable.
        if (resized != p_bitmap) resized.recycle();
    }

}
