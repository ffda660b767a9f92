/*
 * Moves a puzzle's definition, play state, metadata and undo/redo history between a SQLite
 * database (through PuzzleSqlHelper), an Android Bundle, XML elements and QR-code URIs. Loading
 * fills the fields from a Cursor row, and saving writes them into ContentValues, where a fresh
 * thumbnail, the solved flags and the grid size are derived on the way. The saved* fields hold the
 * last stored definition, state and difficulty, so revertToSaved can return to them. updateFrom
 * and parseFrom take the current grid from a PuzzleTable and serialize its undo and redo history
 * as XML strings. findPuzzleVersions finds stored rows with the same definition and loads the
 * best-ranked one.
 */
package net.jalvato;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.MT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Puzzle extends PuzzleBase {
    final static String TAG = Puzzle.class.getSimpleName();

    /**
     * PNG bytes of the list thumbnail, read from the loader_icon column and rebuilt on every
     * putToContentValues call.
     */
    byte     loaderIcon[];

	public boolean save(Context  ctx) {
		MT.d(TAG, "save("+ctx+")");
		// The saved* copies move forward only when storePuzzle reports success, so after a failed
		// store revertToSaved still returns to the previously stored version.
		if (PuzzleSqlHelper.storePuzzle(ctx, this)) {
		    savedPuzzleDef   = puzzleDef;
		    savedPuzzleState = puzzleState;
		    savedDifficulty  = difficulty;
        } else
    		return false;
    	return true;
	}
	
    public boolean readFrom(Context ctx, Bundle savedInstanceState) {
        // Resets first so fields from an earlier puzzle cannot leak in; with a null bundle the
        // result is a reset puzzle, rowId -1 and a return of true.
        reset();
        rowId = savedInstanceState == null ? -1 : savedInstanceState.getLong("rowId", -1);

        // A stored row is loaded first and the bundle's XML then overrides its fields; a failed
        // database load aborts before the bundle is read.
        if (rowId != -1) 
            if (!PuzzleSqlHelper.loadPuzzle(ctx, this))
                return false;

        String puzzleXML = savedInstanceState == null ? null : savedInstanceState.getString("puzzle");
        if (puzzleXML != null) {
            Element elem = M.getElement(M.parseXMLDoc(puzzleXML), "Puzzle");
            if (elem != null) {
                // false keeps the saved definition and state as they were loaded
                if (!readFrom(elem, false))
                    return false;
            }

            // These bundle values replace any undo/redo buffers that the database load set.
            undoBuffer = savedInstanceState.getString("undoBuffer");
            redoBuffer = savedInstanceState.getString("redoBuffer");
        }
        
        return true;
    }

    public boolean readFrom(Context ctx, long p_rowId) {
        // rowId is set before loadPuzzle is called, because that call receives this object as it
        // stands.
        rowId = p_rowId;

        if (!PuzzleSqlHelper.loadPuzzle(ctx, this))
            return false;

        return true;
    }
    
    public boolean readFrom(Cursor  cur, boolean readDefNState) {
    	rowId = cur.getLong(cur.getColumnIndex("ROWID"));
    	puzzleType = cur.getString(cur.getColumnIndex("puzzle_type"));
    	// Text columns holding SQL NULL or the literal string "null" become empty strings; only
    	// savedDifficulty becomes null instead.
    	if (puzzleType == null || puzzleType.equals("null"))
    	    puzzleType = "";
    	puzzleClass = cur.getString(cur.getColumnIndex("class"));
        if (puzzleClass == null || puzzleClass.equals("null"))
            puzzleClass = "";
        author = cur.getString(cur.getColumnIndex("author"));
        if (author == null || author.equals("null"))
            author = "";
    	category = cur.getString(cur.getColumnIndex("category"));
        if (category == null || category.equals("null"))
            category = "";
        name = cur.getString(cur.getColumnIndex("name"));
        if (name == null || name.equals("null"))
            name = "";
        message = cur.getString(cur.getColumnIndex("message"));
        if (message == null || message.equals("null"))
            message = "";
    	messageRead = cur.getInt(cur.getColumnIndex("message_read")) > 0;
    	savedDifficulty = cur.getString(cur.getColumnIndex("puzzle_difficulty"));
        if (savedDifficulty == null || savedDifficulty.equals("null"))
            savedDifficulty = null;
    	puzzleSolved = cur.getInt(cur.getColumnIndex("puzzle_solved")) > 0;
    	puzzleSolvedEver = cur.getInt(cur.getColumnIndex("puzzle_solved_ever")) > 0;
    	puzzlePack = cur.getString(cur.getColumnIndex("puzzle_pack"));
    	// loaderIcon and the metadata above are already assigned when a null pack makes this
    	// return false; size, definition, state and buffers are then left untouched.
    	loaderIcon = cur.getBlob(cur.getColumnIndex("loader_icon"));
        if (puzzlePack == null) {
            MT.e(TAG, " puzzlePack is null");
            return false;
        }
    	puzzlePackDisabled = cur.getInt(cur.getColumnIndex("puzzle_pack_disabled")) > 0;
    	puzzleWidth = cur.getInt(cur.getColumnIndex("puzzle_width"));
        puzzleHeight = cur.getInt(cur.getColumnIndex("puzzle_height"));
    	// The saved copies are always read, but the working definition, state, difficulty and
    	// hardsolve only when readDefNState is true; findPuzzleVersions passes false to keep the
    	// in-memory grid.
    	savedPuzzleDef = cur.getString(cur.getColumnIndex("puzzle_def"));
    	savedPuzzleState = cur.getString(cur.getColumnIndex("puzzle_state"));
        undoBuffer = cur.getString(cur.getColumnIndex("undo_buffer"));
        redoBuffer = cur.getString(cur.getColumnIndex("redo_buffer"));
    	if (readDefNState) {
        puzzleDef = savedPuzzleDef;
        puzzleState = savedPuzzleState;
        difficulty = savedDifficulty;
        hardsolve = cur.getString(cur.getColumnIndex("puzzle_hardsolve"));
    	}
        return true;
    }
    
    public void putToContentValues(ContentValues values) {
    	values.put("puzzle_type", puzzleType);
    	values.put("class", puzzleClass);
    	values.put("author", author);
    	values.put("category", category);
    	values.put("name", name);
    	values.put("message", message);
    	values.put("message_read", messageRead ? 1 : 0);
    	// Stores the working difficulty, not savedDifficulty.
    	values.put("puzzle_difficulty", difficulty);
    	values.put("puzzle_hardsolve", hardsolve);
    	values.put("puzzle_def", puzzleDef);
    	values.put("puzzle_state", puzzleState);
    	values.put("undo_buffer", undoBuffer);
        values.put("redo_buffer", redoBuffer);
    	values.put("puzzle_solved", puzzleSolved);
    	values.put("puzzle_solved_ever", puzzleSolvedEver ? "1" : "0");
    	
    	// update these values too:
    	values.put("last_played", M.dateFormat(new Date()));
    	 
    	// compute some derived stuff...
    	String tmpState = gimmePuzzleState(false);
    	ByteArrayOutputStream bas = new ByteArrayOutputStream();
    	PuzzleLogic tmpLogic;
    	tmpLogic = PuzzleLogic.ensureLogicType(null, puzzleType);
    	tmpLogic.setTableDef(puzzleDef);
        // The solved flags are re-derived from the grid only when not already solved and the state
        // holds more than 5 characters; the two puts below overwrite the ones made above.
        if (!puzzleSolved && puzzleState != null && puzzleState.length() > 5) {
        	tmpLogic.setTableState(puzzleState, '?');
        	puzzleSolved |= tmpLogic.tableIsComplete() && tmpLogic.tableIsSolved(false);
        	puzzleSolvedEver |= puzzleSolved;
        	values.put("puzzle_solved", puzzleSolved);
        	values.put("puzzle_solved_ever", puzzleSolvedEver ? "1" : "0");
        }
        // The message column was already put above, so decoding here changes only the field, not
        // the values being written.
        if (puzzleSolved)
            message = decodeMessage(message);
        // The thumbnail is rendered at size 120 and tagged with density 240.
        Bitmap  thumb = PuzzleLogicAndroid.renderIcon(tmpLogic, this, false, 120, "loader");
        thumb.setDensity(240);
        if (!puzzleSolved) {
            // overlay a question mark on unsolved puzzles
            Canvas  canvas = new Canvas(thumb);
            Paint   paint = new Paint();
            paint.setTextSize(thumb.getHeight());
            // Text size equals the bitmap height; a narrow bitmap squeezes the glyph, e.g. 60x120
            // gives 90 < 120 and a horizontal scale of 90/120 = 0.75.
            if (thumb.getWidth()*1.5f < thumb.getHeight())
                paint.setTextScaleX(thumb.getWidth()*1.5f / thumb.getHeight());
            paint.setTextAlign(Paint.Align.CENTER);
            // The mark is more transparent (alpha 0xa0 instead of 0xc0) when the puzzle was solved
            // at some earlier time.
            paint.setColor(puzzleSolvedEver ? 0xa0ff0000 : 0xc0ff0000);
            canvas.drawText("?", thumb.getWidth()*0.52f, thumb.getHeight()*0.8f, paint);
        }
	    // PNG is lossless, so the quality argument 0 has no effect; the bitmap is recycled right
	    // after and must not be used again.
	    thumb.compress(Bitmap.CompressFormat.PNG, 0, bas);
	    thumb.recycle();
	    try { bas.flush(); bas.close(); } catch (IOException e) { e.printStackTrace(); }
	    loaderIcon = bas.toByteArray();
        values.put("loader_icon", loaderIcon);
	    int width;
	    // Width is the index of the first newline and height is (length+1)/(width+1), assuming
	    // equal rows with no trailing newline: "ab\ncd\nef" has length 8 and width 2, giving 9/3 =
	    // 3 rows. With no newline or a newline at index 0, both become 0.
	    int height = (width = tmpState.indexOf("\n")) <= 0 ? 0 : (tmpState.length()+"\n".length())/(width + "\n".length());
	    if (width < 0) width = 0;
        values.put("puzzle_width", width);
        values.put("puzzle_height", height);
    }
    
    /**
     * Returns 0 for an exact match, 1 for a better stored version, -1 for a worse one, -2 when no
     * row qualifies and -3 when the database cannot be opened. Locking on PuzzleSqlHelper.class
     * serializes this with other code that locks the same object.
     */
    public int /*V2*/findPuzzleVersions(Context ctx, boolean blankMessageHandling) {
        int matchCursPos = -1; // match
        int betterCursPos = -1;// better version detected
        int worseCursPos = -1; // worse version detected
        
    	synchronized (PuzzleSqlHelper.class) {
    	    SQLiteDatabase d = PuzzleSqlHelper.getDatabase(ctx, true, true);
    	    if (d == null) {
    	    	MT.e(TAG, "findPuzzleVersions("+ctx+") getDatabase() failed, puzzle not found." );
    	    	return -3;
    	    }
    	    Cursor c = null;
    		try {
    			// find older/others' versions of the same puzzle
    			String[] projArr = null; // all columns
    			String[] wherArr = new String[] {puzzleDef};
    			String selsn = "puzzle_def=?";
    			// The pack condition is added only when puzzlePack does not compare equal to the
    			// empty string under strEq.
    			if (!M.strEq(puzzlePack, "", "")) {
    			    selsn += " and puzzle_pack=?";
    			    wherArr = new String[] {puzzleDef, puzzlePack};
    			}
    			// Rows come in ROWID order and each later row of the same rank overwrites the
    			// earlier position, so the highest-ROWID row of each rank wins.
    			c = d.query("puzzle", projArr, selsn, wherArr, null, null, "ROWID");
    			if (c.moveToFirst()) {
    				int column_state = c.getColumnIndex("puzzle_state");
    				int column_rowId = c.getColumnIndex("ROWID");
                    int column_name = c.getColumnIndex("name");
                    int column_message = c.getColumnIndex("message");
    				// When this puzzle has a name or a message, rows must match both unless
    				// blankMessageHandling is set; messages are compared after both sides pass
    				// through encodeMessage.
    				boolean haveMessage = !(M.strEq(name, "", "") && M.strEq(message, "", ""));
    				do {
    				    String   name1 = c.getString(column_name);
    				    String   message1 = c.getString(column_message);
                        if (!blankMessageHandling && haveMessage && !M.strEq(name1, name, "")) {
                            MT.d(TAG, "findPuzzleVersions(...) name mismatch");
                            continue;
                        }
                        if (!blankMessageHandling && haveMessage && !M.strEq(encodeMessage(message1), encodeMessage(message), "")) {
                            MT.d(TAG, "findPuzzleVersions(...) message mismatch");
                            continue;
                        }
    					MT.d(TAG, "findPuzzleVersions(...) match:"+c.getString(column_rowId));
    					String  puzzlePrevImpl = c.getString(column_state);
    					int tmpCursPos = c.getPosition();
    					// compareV2 ranks the stored state against this puzzle; results other than
    					// -1, 0 and 1 leave the row unused.
    					switch (compareV2(puzzlePrevImpl)) {
    					case -1:
    						worseCursPos = tmpCursPos;
    						break;
    					case 1:
    						betterCursPos = tmpCursPos;
    						break;
    					case 0:
    						matchCursPos = tmpCursPos;
    						break;
    					default:
    						break;
    					}
    				} while (c.moveToNext());
    			}
    			// restore cursor position and read puzzle data
    			int curPos = -1;
    			// An exact match is preferred over a better version, and a better version over a
    			// worse one.
    			if (matchCursPos != -1)
    				curPos = matchCursPos;
    			else if (betterCursPos != -1)
    				curPos = betterCursPos;
    			else if (worseCursPos != -1)
    			    curPos = worseCursPos;
    			if (curPos != -1) {
    			    c.moveToPosition(curPos);
    				// Passing false loads the chosen row's metadata and saved copies while keeping
    				// the current definition and state.
    				readFrom(c, false);
    			}
    		} finally {
    			// The cursor and database are closed even if the query throws; the return value
    			// depends only on the recorded positions.
    			if (c != null)
    				c.close();
                if (d != null)
                    PuzzleSqlHelper.closeDatabase(ctx, d);
    		}
	        return matchCursPos != -1 ? 0 : betterCursPos != -1 ? 1 : worseCursPos != -1 ? -1 : -2;
    	}
    }

    /**
     * Writes the same four keys that readFrom(Context, Bundle) reads back; the bundle must not be
     * null, since the put calls below dereference it.
     */
    public void putToBundle(Bundle savedInstanceState) {
        MT.d(TAG, "putToBundle("+(savedInstanceState == null ? null : "...")+")");
        savedInstanceState.putLong("rowId", rowId);
        String puzzleXML = M.XMLNode2String(putToElement(M.createXMLDoc(), true, true, true, true, null, null));
        savedInstanceState.putString("puzzle", puzzleXML);

        savedInstanceState.putString("undoBuffer", undoBuffer);
        savedInstanceState.putString("redoBuffer", redoBuffer);
    }

	public boolean saveAsNew(Context ctx) {
	    MT.d(TAG, "saveAsNew()");
	    // Uses the same -1 no-row marker as readFrom and clears the pack, naming and history
	    // fields before storing.
	    rowId = -1;
	    puzzleClass = "";
	    puzzlePack = "";
	    puzzlePackDisabled = false;
		puzzleWidth = 1;
		puzzleHeight = 1;
	    name = "";
	    message = "";
	    messageRead = false;
	    undoBuffer = null;
	    redoBuffer = null;
		return save(ctx);
	}
    
	public void revertToSaved(Context ctx) {
	    MT.d(TAG, "revertToSaved()");
	    // Only the definition and state revert; difficulty keeps its current value.
	    puzzleDef = savedPuzzleDef;
	    puzzleState = savedPuzzleState;
	}

	// renders the QR code with a white quiet zone around it
	public static Bitmap qrEncode (String msg) { 
		try { 
			QRCode qrCode;
			// Error correction level L is used; a message the encoder cannot fit raises
			// WriterException, and null is returned.
			qrCode = Encoder.encode(msg, ErrorCorrectionLevel.L);
			ByteMatrix matrix = qrCode.getMatrix();
			int quietZone = 4;
			int width = matrix.getArray().length, height = matrix.getArray()[0].length;
			int dstPos = 0;
			// Each module becomes one pixel with a 4-pixel white border, so a 21x21 matrix yields
			// a 29x29 bitmap of 841 pixels written row by row.
			int[] dst = new int[(quietZone+height+quietZone)*(quietZone+width+quietZone)];
			for (int i = 0; i < (quietZone+height+quietZone)*quietZone; i++)
				dst[dstPos++] = Color.WHITE;
			for (int y = 0; y != width; y++) {
				for (int i = 0; i < quietZone; i++)
	                dst[dstPos++] = Color.WHITE;
				for (int x = 0; x != height; x++)
					dst[dstPos++] = matrix.getArray()[y][x] == 1 ? Color.BLACK : Color.WHITE;
				for (int i = 0; i < quietZone; i++)
	                dst[dstPos++] = Color.WHITE;
			}
			for (int i = 0; i < (quietZone+height+quietZone)*quietZone; i++)
				dst[dstPos++] = Color.WHITE;
			return Bitmap.createBitmap(dst, quietZone+height+quietZone, quietZone+width+quietZone, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			return null;
		}
	}
	   
	// compute undo/redo-buffers
	public void updateFrom(PuzzleTable p_mesh) {
		puzzleDef = p_mesh.logic.getTableDef();
		puzzleState = p_mesh.logic.getTableState();
		// The solved flag is recomputed on every call and can fall back to false, while
		// puzzleSolvedEver only ever turns true.
		puzzleSolved = p_mesh.logic.tableIsComplete() && p_mesh.logic.tableIsSolved(false);
		puzzleSolvedEver |= puzzleSolved;
		MT.d(TAG, "updateFrom("+p_mesh+") solved:"+puzzleSolved+"/"+puzzleSolvedEver);
		_updateUndo(p_mesh);
	}

	private void _updateUndo(PuzzleTable p_mesh) {
		// Undo and redo are each serialized as a separate XML document, with root elements
		// UndoBuffer and RedoBuffer.
		Document doc = M.createXMLDoc();
		p_mesh.getUndoBuffer(doc, (Element) doc.appendChild(doc.createElement("UndoBuffer")));
		undoBuffer = M.XMLNode2String(doc);
		doc = M.createXMLDoc();
		p_mesh.getRedoBuffer(doc, (Element) doc.appendChild(doc.createElement("RedoBuffer")));
		redoBuffer = M.XMLNode2String(doc);
	}

    public void parseFrom(PuzzleTable p_mesh) {
    	MT.d(TAG, "parseFrom(p_mesh)");
        puzzleDef = p_mesh.logic.parseTable();
        // '?' cells become '-' and the puzzle counts as solved; difficulty and hardsolve come from
        // the solve test only when it completed, else they are empty.
        puzzleState = p_mesh.logic.getTableState().replace('?', '-');
        puzzleType = p_mesh.logic.getPuzzleType();
        puzzleSolved = true;
        puzzleSolvedEver |= puzzleSolved;
        difficulty = p_mesh.uiThreadSolveTestResults.completed ? ""+p_mesh.uiThreadSolveTestResults.difficulty : "";
        hardsolve = p_mesh.uiThreadSolveTestResults.completed ? ""+p_mesh.uiThreadSolveTestResults.hardsolve : "";
        _updateUndo(p_mesh);
    }

	public static String QRURI2PuzzleXML(String QRUriString) {
	    Puzzle      p = new Puzzle();
	    String      ret = null;
		Uri         QRUri = Uri.parse(QRUriString);

	    // Only URIs from the host that getQRURI writes, with path "/p", are accepted; any other URI
	    // logs an error and returns null.
	    if (!M.strEq(QRUri.getHost(), qr_uri_host))
	        MT.e(TAG, "QRURI2PuzzleXML("+QRUri+") failed, serverName:"+QRUri.getHost()+" mismatch.");
	    else if (!M.strEq(QRUri.getPath(), "/p"))
            MT.e(TAG, "QRURI2PuzzleXML("+QRUriString+") failed, servletPath:"+QRUri.getPath()+" mismatch.");
	    else if (p.readFromQRUriP(QRUri.getQueryParameter("P"))) {
	        // Class, category and pack are cleared so the resulting XML carries no pack
	        // membership; null is returned if P fails to parse or putToElement yields null.
	        p.puzzleClass = "";
	        p.category = "";
	        p.puzzlePack = "";
	        p.puzzlePackDisabled = false;
	        Document doc = M.createXMLDoc();
	        Element elem;
	        if ((elem = p.putToElement(doc, true, true, true, true, null, null)) != null)
                    ret = M.XMLNode2String(elem);
	    }
	    
	    return ret;
	}
}
