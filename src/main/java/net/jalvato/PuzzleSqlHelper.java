/*
 * Reads and writes the app's SQLite database, which holds a puzzle table and a name/value
 * parameters table, for the browser, random play, category counts, editing, export and schema
 * upgrades. Nearly every method takes the class lock, then pairs a getDatabase call with a
 * closeDatabase call, and those two keep openDBCount balanced. One browser database, cursorDB,
 * stays open while any browser cursor is open: cursorCnt counts the opens and closes. Each write
 * raises dbDataChangeCnt, and checkBackupReq compares it with dbDataLastBackup to decide whether
 * to notify the platform backup manager. Export builds XML from puzzle rows, writes it to the
 * app's files directory and, unless it is a backup, offers it as an email attachment.
 */
package net.jalvato;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;

import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.MT;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PuzzleSqlHelper extends SQLiteOpenHelper
{
	private final static String TAG = "LogicPSQLH";
	
	/**
	 * File name used by createBackupFile for the full XML dump in the app's files directory; it is
	 * never sent by email.
	 */
	public static final String backup_fname = "backuptables.data";
	public static final String restore_fname = "restoretables.data";
	private static final String DATABASE_NAME = "JalvaTo";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each raise
	 * needs a matching step there.
	 */
	private static final int DATABASE_VERSION = 20;
	
	/** Puzzle categories */
	public static final String PUZZLE_CATEGORY__INBOX = "";
	/**
	 * Values of the category column; the inbox is the empty string. Workshop, Attic and Trash are
	 * hidden: the "All" browser view, random play and the main count query leave them out.
	 */
	static final String PUZZLE_CATEGORY__WORKSHOP = "Workshop";
    static final String PUZZLE_CATEGORY__ATTIC = "Attic";
    static final String PUZZLE_CATEGORY__TRASH = "Trash";
    static final String PUZZLE_CATEGORY__KIDS = "Kids";
    
    /**
     * Pseudo-category for openPuzzleBrowserCursor meaning no single-category filter; the hidden
     * categories are still excluded.
     */
    public static final String PUZZLE_CATEGORY__ALL = "All";
    
    /** Puzzle classes */
    static final String PUZZLE_CLASS__WARMUP = "B0";
    /**
     * Values of the class column; the browser can group by them and fetchPuzzleCounts can count
     * them.
     */
    static final String PUZZLE_CLASS__EASY = "B1";
    static final String PUZZLE_CLASS__MEDIUM = "B2";
    static final String PUZZLE_CLASS__HARD = "B3";
    static final String PUZZLE_CLASS__EXTREME = "B4";

    /** Puzzle pack related static data */
    // core puzzle packs
    public static final String PUZZLE_PACK_NAME_DEFAULT = "default";
    /**
     * In the browser filter, "user" selects rows whose puzzle_pack is the empty string. The
     * "default" pack cannot be disabled, and a random-play row is inserted into it.
     */
    public static final String PUZZLE_PACK_NAME_USER = "user";
    // puzzle pack parameter name prefix
    static final String PUZZLE_PACK_PREFIX = "pp_";

    // category group numbers
    static final int PUZZLE_CATEGORY_GROUP__BASIC_PLAY = 0;
    /**
     * Stored in PuzzleCount.group; fetchPuzzleCounts assigns FREE_PLAY to visible values and
     * HIDDEN to Workshop, Attic and Trash.
     */
    static final int PUZZLE_CATEGORY_GROUP__CLASSIFY = 1;
    static final int PUZZLE_CATEGORY_GROUP__FREE_PLAY = 2;
    static final int PUZZLE_CATEGORY_GROUP__HIDDEN = 3;
    static final int PUZZLE_CATEGORY_GROUP__ALL = 4;

	/** static class to handle category counts */
	static class PuzzleCount {
		/**
		 * Raw column value of the counted group; a null value is turned into "" so it stands for
		 * the inbox.
		 */
		String value;
		/**
		 * Display text: localized for the inbox and the three hidden categories, the raw value for
		 * anything else.
		 */
		String caption;
		/**
		 * Sum of puzzle_solved over the group; solvedEver sums puzzle_solved_ever, and count is
		 * the number of rows.
		 */
		int solved;
		int solvedEver;
		int count;
		int group;

		/**
		 * Builds the label suffix: "(12)" when solved equals count, for example, and "(3/12)" when
		 * 3 of 12 are solved.
		 */
		public String describeSolved() {
			if (solved == count) {
				return "("+count+")";
			} else {
				return "("+solved+"/"+count+")";
			}
		}

		/**
		 * Picks the caption by comparing the normalized value; "Kids" and any other value are
		 * shown unchanged.
		 */
		public PuzzleCount(Context p_context, String p_value, int p_solved, int p_solvedEver, int p_count, int p_group) {
			this.value = p_value == null ? "" : p_value;
			if (value.equals("")) {
				this.caption = MT.getResourceString(p_context, R.string.puzzleLoader_puzzleCategory_inbox);
			} else if (value.equals(PUZZLE_CATEGORY__WORKSHOP)) {
				this.caption = MT.getResourceString(p_context, R.string.puzzleLoader_puzzleCategory_workshop);
			} else if (value.equals(PUZZLE_CATEGORY__ATTIC)) {
				this.caption = MT.getResourceString(p_context, R.string.puzzleLoader_puzzleCategory_attic);
			} else if (value.equals(PUZZLE_CATEGORY__TRASH)) {
				this.caption = MT.getResourceString(p_context, R.string.puzzleLoader_puzzleCategory_trash);
			} else {
				this.caption = value;
			}
			this.solved = p_solved;
			this.solvedEver = p_solvedEver;
			this.count = p_count;
			this.group = p_group;
		}
	}
	
	/** Puzzle Browser Cursor */
	// cursor handling flags
	static int cursorCnt = 0;
	/**
	 * Database shared by all open browser cursors, with cursorCnt counting how many are open.
	 * openPuzzleBrowserCursor opens it on first use, and closePuzzleBrowserCursor closes it when
	 * the count returns to zero. closeDatabase leaves this object open, so other methods that get
	 * the same object back do not close it under an open cursor.
	 */
	static SQLiteDatabase cursorDB = null;
	
	/**
	 * columns of the puzzle browser query, completed by the groupBy column
	 */
	final static private String puzzleBrowserColumns = 
			"select ROWID, 0 as separator, loader_icon, "+
			  "(puzzle_width||\"x\"||puzzle_height) as loader_caption, "+
			  "puzzle_type, name, message, message_read, class, puzzle_pack, puzzle_solved, "+
			  "puzzle_width, puzzle_height, last_played as last_played, "+
			  "author as author, lower(author) lower_author, "+
			  "category, 0+puzzle_difficulty as puzzle_difficulty, "+
			  "puzzle_hardsolve as puzzle_hardsolve, "+
			  "(case when ifnull(puzzle_difficulty,'')=='' then 0 "+
			   "when puzzle_difficulty>0 then (puzzle_width+puzzle_height)/2+puzzle_difficulty "+
			   "else 0 end) as calculated_difficulty, "+
			  "(case when puzzle_width>puzzle_height then puzzle_width else puzzle_height end) as puzzle_maxsize, "+
			  "(puzzle_width*puzzle_height) as puzzle_area, "+
			  "(puzzle_width+puzzle_height) as puzzle_circumference, ";
	
	/**
	 * open browser cursor 
	 * @param p_context
	 * @param p_orderBy
	 * @return Cursor
	 */
	static synchronized Cursor openPuzzleBrowserCursor(
			Context p_context, String p_class, String p_category, String p_puzzlePack,
			String p_orderBy, String p_showSolved) 
	{
		// Builds one raw SQL query from puzzleBrowserColumns, whose trailing comma is completed by
		// the groupBy expression. When grouping is chosen, it unions in one separator row per
		// group (separator 1, ROWID null, caption as loader_caption), and the sort puts that row
		// just before its group's puzzles. Every non-null cursor returned here must be given to
		// closePuzzleBrowserCursor, or cursorCnt and cursorDB stay set.
		MT.d(TAG, "openPuzzleBrowserCursor("+p_context+","+p_orderBy+","+p_showSolved+")");

		/* open cursor DB */
		if (cursorDB == null) {
			// The method is synchronized, so getDatabase's lock check passes. This open is counted
			// once in openDBCount and is kept for all later browser cursors until the last one is
			// closed.
			cursorDB = getDatabase(p_context, true, true);
			if (cursorDB == null) {
				MT.e(TAG, "openPuzzleBrowserCursor("+p_context+","+p_orderBy+","+p_showSolved+") "+
							"getDatabase() failed, no browser cursor.");
				// cursorCnt is left unchanged here, so the caller must not call
				// closePuzzleBrowserCursor for a null result.
				return null;
			}
		}
		
		/* build order by */
		String orderBy = "ROWID";
		// With groupBy still null, no separator rows are added and the query just selects "(null)
		// as groupBy".
		String groupBy = null;
		String caption = null;
		if ("ROWID".equals(p_orderBy)) {
			// newest first
			orderBy = "ROWID desc";
		} else if ("author".equals(p_orderBy)) {
			// lower_author groups authors case-insensitively, and author breaks ties. "separator
			// desc" puts the header row (1) ahead of the puzzle rows (0) that share the key, and
			// the newest puzzles come first within a group.
			orderBy = "lower_author, author, separator desc, ROWID desc";
			groupBy = "author";
			caption = "author";
		} else if ("category".equals(p_orderBy)) {
			orderBy = "category, separator desc, ROWID desc";
			groupBy = "category";
			caption = "category";
		} else if ("puzzle_pack".equals(p_orderBy)) {
			orderBy = "puzzle_pack, separator desc, ROWID desc";
			groupBy = "puzzle_pack";
			// Caption of a pack header: an empty pack shows as "user", and underscores become
			// spaces, so "my_pack" is shown as "my pack".
			caption = "(case when puzzle_pack='' then 'user' else replace(puzzle_pack,'_',' ') end)";
		} else if ("last_played".equals(p_orderBy)) {
			orderBy = "last_played desc, ROWID desc";
		} else if ("category".equals(p_orderBy)) {
			orderBy = "category, separator desc, ROWID desc";
			groupBy = "category";
			caption = "category";
		} else if ("class".equals(p_orderBy)) {
			orderBy = "class, separator desc, ROWID desc";
			groupBy = "class";
			caption = "class";
		} else if ("difficulty".equals(p_orderBy)) {
			// Easiest first with no separator rows, then smaller boards, then author. Rows without
			// a positive difficulty get calculated_difficulty 0 and sort first.
			orderBy = 	"calculated_difficulty,"+
						"separator desc,"+
						"0+puzzle_area,puzzle_circumference," +
						"lower_author";
		} else if ("size".equals(p_orderBy)) {
			orderBy = "puzzle_maxsize,puzzle_area,separator desc," +
							"calculated_difficulty," +
							"lower_author";
			// Groups by area and circumference, so 10x15 and 15x10 share the key "150~25". The
			// caption always puts the smaller side first, giving "10x15".
			groupBy = "(puzzle_width*puzzle_height)||\"~\"||(puzzle_width+puzzle_height)";
			caption = "min(case when puzzle_width<puzzle_height then (puzzle_width||\"x\"||puzzle_height) else (puzzle_height||\"x\"||puzzle_width) end)";
		} else {
			// Any other value keeps the default ascending ROWID order and no grouping.
			MT.d(TAG, " unknown orderBy:"+p_orderBy);
		}
		
		/* build where clause */
		String where = "where rowid+0>=0";
		// Bound values in the order of their "?" placeholders; the hidden category names are
		// inlined as literals instead.
		ArrayList<String> args = new ArrayList<String>(); 
		// A null puzzle_solved passes both the "solved" and the "unsolved" filter; any other
		// p_showSolved value adds no filter.
		if (p_showSolved.equals("solved")) {
			where += " and (puzzle_solved>0 or puzzle_solved is null)";
		} else if (p_showSolved.equals("unsolved")) {
			where += " and (puzzle_solved==0 or puzzle_solved is null)";
		}
		if (p_category != null && !p_category.equals(PuzzleSqlHelper.PUZZLE_CATEGORY__ALL)) {
			where += " and category=?";
			args.add(p_category);
		} else {
			where += " and category<>'"+PuzzleSqlHelper.PUZZLE_CATEGORY__WORKSHOP+"' "+" and category<>'"+PuzzleSqlHelper.PUZZLE_CATEGORY__ATTIC+"' "+" and category<>'"+PuzzleSqlHelper.PUZZLE_CATEGORY__TRASH+"'";
		}
		// With no pack given, puzzles of disabled packs are hidden. A named pack lists its puzzles
		// whether or not they are disabled.
		if (p_puzzlePack == null) {
			where += " and ifnull(puzzle_pack_disabled,0)<>1";
		} else {
			where += " and puzzle_pack=?";
			if (p_puzzlePack.equals(PuzzleSqlHelper.PUZZLE_PACK_NAME_USER)) {
				args.add("");
			} else {
				args.add(p_puzzlePack);
			}
		}
		// A null class adds no filter, while "" matches both an empty and a null class.
		if (p_class != null) {
			if (p_class.equals("")) {
				where += " and (class='' or class is null)";
			} else {
				where += " and (class=?)";
				args.add( p_class );
			}
		}
		
		/* build SQL query string */
		String query = puzzleBrowserColumns+"("+groupBy+") as groupBy " +
						 "  from puzzle " + where;
		// The separator half is aggregated per group with min/max, and its column list mirrors the
		// first half in the same order so the UNION lines up.
		if (groupBy != null) {
			// add one separator row per group
			query = "select * from (" + query + " UNION "+
						"select distinct null as ROWID, "+
						 "1 as separator, "+
						 "null as loader_icon, "+
						 caption+" as loader_caption, "+
						 "puzzle_type, "+
						 "'' as name, "+
						 "'' as message, "+
						 "0 as message_read, "+
						 "min(class) as _class, "+
						 ("puzzle_pack".equals(p_orderBy) ? "min(puzzle_pack)" : "'"+ PUZZLE_PACK_NAME_DEFAULT +"'")+" as _puzzle_pack, "+
						 "puzzle_solved, "+
						 "0 as puzzle_width, 0 as puzzle_height, "+
						 "last_played as last_played, "+
						 "min(author) as _author, min(lower(author)) as lower_author, "+
						 "min(category) as _category, "+
						 "min(0+puzzle_difficulty) as _difficulty, "+
						 "puzzle_hardsolve as puzzle_hardsolve, "+
						 "0 as calculated_difficulty, "+
						 "max(case when puzzle_width>puzzle_height then puzzle_width else puzzle_height end ) as puzzle_maxsize, "+
						 "min(puzzle_width*puzzle_height) as puzzle_area, "+
						 "min(puzzle_width+puzzle_height) as puzzle_circumference, "+
						 "("+groupBy+") as groupBy "+
						 "  from puzzle " + where + " group by "+ groupBy+")";
			// the where arguments are needed twice
			int argCnt = args.size();
			// The where clause appears in both halves of the UNION, so the bound values are
			// appended a second time, for example [Kids, pack] becomes [Kids, pack, Kids, pack].
			for (int i=0; i<argCnt; i++) {
				args.add(args.get(i));
			}
		}
		// The order is applied to the whole union, which is why separator rows carry min/max keys
		// that sort them next to their group.
		query += " order by "+orderBy;
		String [] argarr = new String[args.size()];
		for (int i=0; i< argarr.length; i++) {
			argarr[i] = args.get(i);
		}
		// The count is raised only after rawQuery returns; if rawQuery throws, cursorDB stays open
		// with no cursor counted.
		Cursor cursor = cursorDB.rawQuery(query, argarr);
		++cursorCnt;
		return cursor;
	}
	
	/**
	 * close browser cursor
	 * 
	 * @param p_context
	 * @param p_cursor
	 */
	static synchronized void closePuzzleBrowserCursor(Context p_context, Cursor p_cursor) {
		// Closes the cursor. When it was the last one, cursorDB is cleared before closeDatabase is
		// called; otherwise closeDatabase would see it as the shared database and neither close it
		// nor lower openDBCount.
		p_cursor.close();
		if (--cursorCnt == 0) {
			SQLiteDatabase tmp = cursorDB;
			cursorDB = null;
			closeDatabase(p_context, tmp);
		}
	}

	
	/*****************************************************************************
	 * DB Interface
	 ******************************************************************************/
	
	static synchronized boolean loadPuzzle(Context p_context, Puzzle p_puzzle) {
		// Reads one row by rowId into p_puzzle through Puzzle.readFrom and returns that method's
		// result. It returns false when the database cannot be opened or no row matches.
		MT.d(TAG, "loadPuzzle("+p_context+","+p_puzzle+")");
		// set arguments
		String [] args = { ""+p_puzzle.rowId };
		boolean loaded = false;
		SQLiteDatabase db = getDatabase(p_context, true, true);
		if (db != null) {
			String where = "ROWID=?";
			// Unless all puzzles are enabled, a puzzle of a disabled pack is not found.
			if (!PuzzleLoaderA.allEnabled ) {
				where += " and ifnull(puzzle_pack_disabled,0)<>1";
			}
			Cursor cursor = db.query("puzzle", null, where, args, null, null, "ROWID");
			if (cursor.moveToFirst()) {
				loaded = p_puzzle.readFrom(cursor, true);
			} else {
				// A missing row is logged as an error except for rowid -2.
				if (!args[0].equals("-2")) {
					MT.e(TAG, "loadPuzzle("+p_context+","+p_puzzle+") "+
								"Puzzle not found. ROWID:["+args[0]+"] RP:[-2]");
				}
				loaded = false;
			}
			cursor.close();
			closeDatabase(p_context, db);
		}
		return loaded;
	}

	/**
	 * helper for function below (that's in sync context)
	 * @param p_c
	 * @param p_types
	 * @param p_sizes
	 * @return
	 */
	final static boolean _puzzleMatch(Cursor p_c, Set<String> p_types, Set<String> p_sizes) {
		// Reads columns 1 to 5 by position, so it only fits the select in fetchRandomPuzzleRowId:
		// width, height, type, calculated difficulty, hardsolve. It builds a size key from the
		// larger side (10x15 gives "15") and a type key by appending a difficulty suffix to the
		// type. The puzzle matches only if p_sizes contains the size key and p_types contains the
		// type key.
		boolean matches = true;
		int width = p_c.getInt(1);
		int height = p_c.getInt(2);
		String type = p_c.getString(3);
		int calculated_difficulty = p_c.getInt(4);
		int hardsolve = p_c.getInt(5);
		String size = ""+Math.max(width, height);
		// Unrated puzzles (difficulty 0 or less) get "??". The impossible test comes before the
		// very-hard test, so a hardsolve above the impossible limit gives "imp" even when the
		// difficulty is low.
		if (calculated_difficulty <= 0) {
			type += "??";
		} else if (hardsolve>PuzzleBase.DIFFICULTY_HARDSOLVE_IMPOSSIBLE || calculated_difficulty >= PuzzleBase.DIFFICULTY_IMPOSSIBLE) {
			type += "imp";
		} else if (hardsolve>0 || calculated_difficulty >= PuzzleBase.DIFFICULTY_VERYHARD) {
			type += "vh";
		} else if (calculated_difficulty < PuzzleBase.DIFFICULTY_MEDIUM) {
			type += "e";
		} else if (calculated_difficulty < PuzzleBase.DIFFICULTY_HARD) {
			type += "m";
		} else if (calculated_difficulty < PuzzleBase.DIFFICULTY_VERYHARD) {
			type += "h";
		}
		if (!p_sizes.contains(size)) {
			matches = false;
		}
		if (!p_types.contains(type)) {
			matches = false;
		}
		return matches;
	}
	
	/**
	 * fetch random puzzle
	 * 
	 * @param p_context
	 * @param p_types
	 * @param p_sizes
	 * @return
	 */
	static synchronized long fetchRandomPuzzleRowId(Context p_context, Set<String> p_types, Set<String> p_sizes) {
		// Makes two passes over the same cursor. The first counts the rows that _puzzleMatch
		// accepts. The second returns the rowid at a random position within the first 30% of those
		// matches. The rows are ordered by last_played ascending, so the pick favours puzzles
		// played longest ago. Only puzzles solved at least once, outside the hidden categories and
		// enabled packs are considered.
		SQLiteDatabase db = getDatabase(p_context, true, true);
		if (db != null) {
			Cursor cursor = null;
			try {
				/* 
				 * fetch puzzle
				 */
				cursor = db.rawQuery(
						"select ROWID, puzzle_width, puzzle_height, puzzle_type, "+
						"(case when ifnull(puzzle_difficulty,0)>0 then (puzzle_width+puzzle_height)/2+puzzle_difficulty else puzzle_difficulty end) as calculated_difficulty"+
						", puzzle_hardsolve+0, last_played" +
						" from puzzle where rowid>=0" +
						" and puzzle_solved_ever=1" +
						" and category<>'"+PuzzleSqlHelper.PUZZLE_CATEGORY__WORKSHOP+"'"+
						" and category<>'"+PuzzleSqlHelper.PUZZLE_CATEGORY__ATTIC+"'"+
						" and category<>'"+PuzzleSqlHelper.PUZZLE_CATEGORY__TRASH+"'" + 
						" and ifnull(puzzle_pack_disabled,0)<>1" + 
						" order by last_played",
						null); 
			
				// find all matching puzzles
				int matchCount = 0;
				// moveToFirst is false for an empty result, which leaves matchCount at 0.
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						if (_puzzleMatch(cursor, p_types, p_sizes)) {
							matchCount++;
						}
						cursor.moveToNext();
					}				
				}
				
				// is there a puzzle to return?
				if (matchCount != 0) {
					// found some match(es) - select a random one
					/** has a bias towards old puzzles */
					int randomPos = (int)Math.floor(Math.random()*matchCount*0.3);
					// For example, 10 matches give randomPos floor(random*3), that is 0 to 2, and
					// 1 match always gives 0.
					MT.d(TAG, "fetchRandomPuzzleRowId("+p_context+","+p_types+","+p_sizes+") count:"+cursor.getCount()+
								" matchCount:"+matchCount+" randomPos:"+randomPos);
					matchCount = 0;
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						if (_puzzleMatch(cursor, p_types, p_sizes)) {
							if (matchCount == randomPos) {
								// Returning from inside the try still runs the finally block, so
								// the cursor and the database are closed.
								return cursor.getLong(0);
							}
							matchCount++;
						}
						cursor.moveToNext();
					}	
					MT.e(TAG, "fetchRandomPuzzleRowId("+p_context+","+p_types+","+p_sizes+") count:"+cursor.getCount()+
					" matchCount:"+matchCount+" randomPos:"+randomPos+" cursor:"+cursor);
				} else {
					MT.d(TAG, "fetchRandomPuzzleRowId("+p_context+","+p_types+","+p_sizes+") no solved puzzle found. count:"+cursor.getCount());
				}
			} finally {
				/*
				 * cleanup
				 */	
				if (cursor !=null) {
					cursor.close();
				}
				closeDatabase(p_context, db);
			}
		}
		// -1 means no database, no match, or no row found at the chosen position.
		return -1L;	
	}	

	/**
	 * fetch puzzle counts
	 * @param p_context
	 * @param p_column
	 * @param p_MAX_CATEGORY_COUNT
	 * @return
	 */
	static synchronized PuzzleCount[] fetchPuzzleCounts(Context p_context, String p_column, int p_MAX_CATEGORY_COUNT) {
		// Builds one PuzzleCount per distinct value of p_column, together with the solved sums and
		// row counts. For categories, the main query leaves out the hidden categories, and three
		// UNION ALL rows add them back. Each of those is an aggregate without a group by, so it
		// always yields exactly one row, with count 0 if empty. The hidden rows are placed in the
		// last three slots of the result.
		boolean isCategory = "category".equals(p_column);
		boolean isPuzzlePack = "puzzle_pack".equals(p_column);
		MT.d(TAG, "fetcPuzzleCategories("+p_context+","+p_column+","+p_MAX_CATEGORY_COUNT+")");
		SQLiteDatabase db = getDatabase(p_context, true, true);
		if (db == null) {
			// An empty array signals that the database could not be opened.
			return new PuzzleCount[0];
		} else {
			Cursor c = null;
			try {
				/*
				 * Load category list
				 */
				String query = "select ifnull("+p_column+",''), sum(puzzle_solved), sum(puzzle_solved_ever), count(1) "+
							   "from puzzle where rowid>=0 "+
							   										(p_column == "class" && !PuzzleLoaderA.allEnabled ? "" : "and category<>'"+PuzzleSqlHelper.PUZZLE_CATEGORY__WORKSHOP+"' "+
							                                                        							 "and category<>'"+PuzzleSqlHelper.PUZZLE_CATEGORY__ATTIC+"' "+
							                                                        							 "and category<>'"+PuzzleSqlHelper.PUZZLE_CATEGORY__TRASH+"' ")+
							                    	(isPuzzlePack ? "" : "and ifnull(puzzle_pack_disabled,0)<>1 ")+
							  "group by ifnull("+p_column+",'')"+
							                (isCategory ? (
							                					   " UNION ALL select '"+PuzzleSqlHelper.PUZZLE_CATEGORY__WORKSHOP+"', sum(puzzle_solved), sum(puzzle_solved_ever), count(1) from puzzle where rowid>=0 and  "+
							                					   p_column+"='"+PuzzleSqlHelper.PUZZLE_CATEGORY__WORKSHOP+"'and ifnull(puzzle_pack_disabled,0)<>1 "+
							                					   " UNION ALL select '"+PuzzleSqlHelper.PUZZLE_CATEGORY__ATTIC+"', sum(puzzle_solved), sum(puzzle_solved_ever), count(1) from puzzle where rowid>=0 and  "+
							                                           p_column+"='"+PuzzleSqlHelper.PUZZLE_CATEGORY__ATTIC+"'and ifnull(puzzle_pack_disabled,0)<>1 "+
							                                           " UNION ALL select '"+PuzzleSqlHelper.PUZZLE_CATEGORY__TRASH+"', sum(puzzle_solved), sum(puzzle_solved_ever), count(1) from puzzle where rowid>=0 and  "+
							                                           p_column+"='"+PuzzleSqlHelper.PUZZLE_CATEGORY__TRASH+"'and ifnull(puzzle_pack_disabled,0)<>1 ") 
							                                    : "");
				c = db.rawQuery(query, null);
				// The array is capped at p_MAX_CATEGORY_COUNT. Rows beyond the cap are dropped,
				// and for categories the last three slots are then overwritten with the hidden
				// ones.
				PuzzleCount [] counts = new PuzzleCount[Math.min(c.getCount(), p_MAX_CATEGORY_COUNT )];
				int pos = 0;
				int posW = -1;
				int posA = -1;
				int posT = -1;
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// The query's ifnull makes this value non-null, so equals can be called on it
					// directly.
					String column_value = c.getString(0);
						// hidden categories are put to the end of the list
						if (column_value.equals(PuzzleSqlHelper.PUZZLE_CATEGORY__WORKSHOP)) {
							// Only the position of a hidden row is noted here; the array slot is
							// filled after the loop.
							posW = c.getPosition();
						} else if (column_value.equals(PuzzleSqlHelper.PUZZLE_CATEGORY__ATTIC)) {
							posA = c.getPosition();
						} else if (column_value.equals(PuzzleSqlHelper.PUZZLE_CATEGORY__TRASH)) {
							posT = c.getPosition();
						} else if (pos < counts.length) {
							// Visible values get the free play group. The hidden categories are set
							// aside and placed afterwards in the hidden group.
							counts[pos++] = new PuzzleCount(p_context, column_value, c.getInt(1), c.getInt(2), c.getInt(3), PUZZLE_CATEGORY_GROUP__FREE_PLAY);
						}
					c.moveToNext();
				}
				if (isCategory) {
					// The cursor jumps back to each remembered row. For example, 5 visible
					// categories plus 3 hidden give 8 rows, so slots 0 to 4 are visible and slots
					// 5 to 7 hold Workshop, Attic and Trash.
					c.moveToPosition(posW);
					counts[counts.length - 3] = new PuzzleCount(p_context, c.getString(0), c.getInt(1), c.getInt(2), c.getInt(3), PUZZLE_CATEGORY_GROUP__HIDDEN);
					c.moveToPosition(posA);
					counts[counts.length - 2] = new PuzzleCount(p_context, c.getString(0), c.getInt(1), c.getInt(2), c.getInt(3), PUZZLE_CATEGORY_GROUP__HIDDEN);
					c.moveToPosition(posT);
					counts[counts.length - 1] = new PuzzleCount(p_context, c.getString(0), c.getInt(1), c.getInt(2), c.getInt(3), PUZZLE_CATEGORY_GROUP__HIDDEN);
				}
				return counts;
			} finally {
				if (c !=null) {
					c.close();
				}
				closeDatabase(p_context, db);
			}
		}
	}
	
	/**
	 * open database
	 * 
	 * @param p_context
	 * @param p_readonly
	 * @param p_messageBox
	 * @return
	 */
	public static SQLiteDatabase getDatabase(Context p_context, boolean p_readonly, boolean p_messageBox) {
		// Requires the caller to hold the PuzzleSqlHelper class lock and throws otherwise. The
		// single helper is created lazily from the application context, so it never holds on to an
		// activity. An open is tried once and, after a RuntimeException, retried once after 3
		// seconds. Each successful open raises openDBCount, and closeDatabase must balance it.
		if (!Thread.holdsLock(PuzzleSqlHelper.class)) {
			M.printStackTrace();
			throw new RuntimeException("getDatabase("+p_context+","+p_readonly+") called unsynchronized!");
		}
		SQLiteDatabase db;
		// open db
		if (dbHelper == null) {
			dbHelper = new PuzzleSqlHelper(p_context.getApplicationContext());
		} 
		try {
			db = p_readonly ? dbHelper.getReadableDatabase() : dbHelper.getWritableDatabase();
			openDBCount++;
		} catch (RuntimeException e) {
			MT.e(TAG, "getDatabase() failed:"+e);
			// retry after short sleep
			MT.e(TAG, "getDatabase() FAILED, will RETRY once.");
			try {
				// The sleep happens while the class lock is held, so every other database method
				// in this class waits for it.
				Thread.sleep(3000);
			} catch (InterruptedException e1) { }
			try {
				db = p_readonly ? dbHelper.getReadableDatabase() : dbHelper.getWritableDatabase();
				openDBCount++;
			} catch (RuntimeException e1) {
				MT.e(TAG, "getDatabase() RETRY failed:"+e);
				M.printStackTrace();
				// After the second failure, the user is shown a message and the caller receives
				// null.
				MT.messageBox("Database open failed", "Failed to open SQLite database.");
				db = null;
			}
		}
		return db;
	}
	
	/** db access handling flags */
	private static int openDBCount = 0;
	/**
	 * Single helper shared by all callers; SQLiteOpenHelper runs onCreate or onUpgrade on the
	 * first open.
	 */
	static PuzzleSqlHelper dbHelper = null;
	/**
	 * Raised in the finally block of each write method, so a failed write counts as a change too.
	 * checkBackupReq copies it into dbDataLastBackup.
	 */
	static int dbDataChangeCnt = 0;
	static int dbDataLastBackup = 0;
	
	/**
	 * execute a list of SQL statements
	 * 
	 * @param db
	 * @param p_sqls
	 */
	public void execSQLs(SQLiteDatabase db, String [] p_sqls) {
		// Runs the statements in array order; the first one that throws stops the rest.
		for (int i=0; i<p_sqls.length; i++) {
			db.execSQL(p_sqls[i]);
		}
	}
	
	PuzzleSqlHelper(Context context) {
		// Passes the database name and schema version to SQLiteOpenHelper, which compares them
		// with the stored file on the first open.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * notify the backup manager when the data changed since the last request
	 * 
	 * @param p_context
	 */
	public static void checkBackupReq(Context p_context) {
		// Acts only when a write happened since the last notification. The backup manager is found
		// by reflection, so a platform without that class just logs and continues.
		if (dbDataChangeCnt != dbDataLastBackup) {
			MT.d(TAG, "checkBackupReq("+p_context+") changeCnt:"+dbDataChangeCnt+" lastBackup:"+dbDataLastBackup);
			try {
				// BackupManager is looked up by reflection, it may be missing
				Class<?> managerClass = Class.forName("android.app.backup.BackupManager");
				Constructor<?> managerConstructor = managerClass.getConstructor(Context.class);
				Object manager = managerConstructor.newInstance(p_context);
				Method dataChanged = managerClass.getMethod("dataChanged");
				dataChanged.invoke(manager);
			} catch (ClassNotFoundException e) {
				MT.d(TAG, "requestBackup(): No backup manager found");
			} catch (Throwable t) {
				MT.w(TAG, "requestBackup() failed:"+t);
				t.printStackTrace();
			}
			// The counter is recorded even when the call failed, so a failed notification is not
			// retried until another write happens.
			dbDataLastBackup = dbDataChangeCnt;
		}
	}
	
	/**
	 * close database
	 * 
	 * @param p_db
	 */
	public static void closeDatabase(Context p_context, SQLiteDatabase p_db) {
		// Throws if nothing is counted as open. When p_db is the same object as cursorDB, it is
		// left open and the count is not lowered; closePuzzleBrowserCursor clears cursorDB first
		// so that its own close goes through. The lock check comes after the close.
		if (openDBCount <= 0) {
			throw new RuntimeException("closeDatabase("+p_context+","+p_db+") openDBCount:"+openDBCount);
		} 
		if (p_db != cursorDB) {
			p_db.close();
			openDBCount--;
		}
		if (!Thread.holdsLock(PuzzleSqlHelper.class)) {
			M.printStackTrace();
			throw new RuntimeException("closeDatabase("+p_context+","+p_db+") called unsynchronized!");
		}
	}

	/**
	 * verify puzzle is possible to solve
	 * 
	 * @param p_puzzle
	 * @param p_messageBox
	 */
	public static boolean verifyPuzzleImpossibility(Puzzle p_puzzle, boolean p_messageBox) {
		// Rejects a puzzle whose difficulty string is empty, optionally with a message box, and
		// accepts every other puzzle. The export uses it to block sharing when no puzzle state is
		// sent.
		if (p_puzzle.difficulty.equals("")) {
			if (p_messageBox) {
				MT.messageBox(R.string.messageBox_title_cannotShareImpossiblePuzzle,
					 		   R.string.messageBox_message_cannotShareImpossiblePuzzle);
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Builds a where clause. A null or empty array selects every puzzle of an enabled pack, while
	 * {3,7} gives "ROWID in (3,7)" plus the disabled-pack filter unless all puzzles are enabled.
	 * The ids are inlined as long literals, so no bound values are needed.
	 */
	private static String rowIds2Where(long [] p_rowIds) {
		if (p_rowIds == null || p_rowIds.length ==0) {
			return "ifnull(puzzle_pack_disabled,0)<>1 ";
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<p_rowIds.length; i++) {
				if (i>0) sb.append(",");
				sb.append(p_rowIds[i]);
			}
			return "ROWID in (" + sb.toString()+")"+(PuzzleLoaderA.allEnabled ? "" : " and ifnull(puzzle_pack_disabled,0)<>1 ");
		}
	}
	
	/**
	 * create and send puzzle in email
	 * 
	 * @param p_activity
	 * @param p_rowIds
	 * @return
	 */
	synchronized public static boolean sendTablesInEmail(Activity p_activity, final long [] p_rowIds, boolean p_sendPuzzleState, 
														 boolean p_sendClassNCategory, String p_puzzlePack, boolean p_sendMessage, 
														 String p_tmpName, String p_tmpMessage, boolean p_isBackup) {
		// Uses the activity for the email chooser and its application context for the database and
		// files.
		return _sendTablesInEmail(p_activity, p_activity.getApplicationContext(), p_rowIds, p_sendPuzzleState, p_sendClassNCategory, p_puzzlePack, p_sendMessage, p_tmpName, p_tmpMessage, p_isBackup);
	}
	
	/**
	 * write all puzzles to the backup file
	 * 
	 * @param p_context
	 * @return
	 */
	synchronized public static boolean createBackupFile(Context p_context) {
		// Export of every row with state, class, category and message, written to backup_fname
		// without an activity and without an email.
		return _sendTablesInEmail(null, p_context, null, true, true, null, true, null, null, true);
	}
	
	/**
	 * create the puzzle file and send it in email, or write the backup file
	 * 
	 * @param p_activity
	 * @param p_context
	 * @param p_rowIds
	 * @return
	 */
	synchronized public static boolean _sendTablesInEmail(Activity p_activity, Context p_context, final long [] p_rowIds, boolean p_sendPuzzleState, 
					 boolean p_sendClassNCategory, String p_puzzlePack, boolean p_sendMessage, 
					 String p_tmpName, String p_tmpMessage, boolean p_isBackup) {
		
		// Reads the chosen puzzles, builds an HTML email body (unless backing up) and an XML
		// attachment, writes the attachment to the files directory and then opens the email
		// chooser. It returns false at the first puzzle that cannot be read, serialized or shared.
		// Every exit goes through the finally block that closes the cursor and the database.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			MT.d(TAG, "sendTablesInEmail("+p_context+","+p_rowIds+","+p_sendPuzzleState+","+p_sendClassNCategory+","+p_puzzlePack+","+p_sendMessage+","+p_tmpName+","+p_tmpMessage+")");
			/*
			 *  get puzzle
			 */
			if ((db = PuzzleSqlHelper.getDatabase(p_context, true, true)) == null) {
				return false;
			}
			String where;
			// A backup ignores p_rowIds and uses an empty where, so it reads every row, including
			// those of disabled packs.
			if (!p_isBackup) {
				where = rowIds2Where(p_rowIds);
			} else {
				where = "";
			}
			cursor = db.query("puzzle", null, where, null, null, null, "ROWID"); 
			String subject = null;
			StringBuilder body = new StringBuilder();
			String email_to = "";
			// The email path reads p_rowIds.length, so a non-backup call needs a non-null id
			// array.
			if (!p_isBackup) {
				body.append("<html>\n<body>\n");
				body.append(MT.getResourceString(p_context, R.string.puzzleEmail_body_installJalvaTo_beforeLink));
				body.append(" <a href=\"").append("https://play.google.com/store/apps/details?id=net.jalvato").append("\">").append("JalvaTo").append("</a> ");
				body.append(MT.getResourceString(p_context, R.string.puzzleEmail_body_installJalvaTo_afterLink));
				body.append(" ");
				// Picks the sentence by whether state is sent (view) or not (solve), and by one
				// puzzle versus several.
				body.append(MT.getResourceString(p_context, 
						 p_sendPuzzleState 
								? (p_rowIds.length > 1
										? R.string.puzzleEmail_body_andViewThePuzzles 
										: R.string.puzzleEmail_body_andViewThePuzzle)
								: (p_rowIds.length > 1
										? R.string.puzzleEmail_body_andSolveThePuzzles 
										: R.string.puzzleEmail_body_andSolveThePuzzle)
						 ));
				body.append("<br/>\n");
				// Subject precedence: the pack name with the puzzle count, then the generic text
				// for several puzzles, then a subject for the single puzzle.
				if (p_puzzlePack != null) {
					subject = "Puzzle pack "+p_puzzlePack+" ("+p_rowIds.length+")";
				} else if (p_rowIds.length > 1) {
					subject = MT.getResourceString(p_context, p_sendPuzzleState 
									 ? R.string.puzzleEmail_subject_multipleWithState 
									 : R.string.puzzleEmail_subject_multipleChallenge);
				} else {
					// single puzzle result - short intro
					Puzzle puzzle = new Puzzle();
					// The single puzzle is loaded again by rowid and fed into its logic object,
					// only to tell whether it is solved for the subject.
					puzzle.readFrom(p_context, p_rowIds[0]);
					PuzzleLogic logic = PuzzleLogic.ensureLogicType(null, puzzle.puzzleType);
					logic.setTableDef(puzzle.puzzleDef);
					logic.setTableState(puzzle.puzzleState, '?');
					if (p_sendMessage) {
						// The puzzle name becomes the subject only when messages are sent, with
						// p_tmpName taking priority; otherwise the localized subject is used.
						subject = p_tmpName == null ? puzzle.name : p_tmpName;
					}
					if (subject == null || subject.equals("")) {
						subject = MT.getResourceString(p_context, p_sendPuzzleState 
								? (logic.tableIsSolved(false) 
										   ? R.string.puzzleEmail_subject_singleSolved 
										   : R.string.puzzleEmail_subject_singlePartial)
								: R.string.puzzleEmail_subject_singleChallenge);
					} 
					String qruri = puzzle.getQRURI(p_sendMessage, p_tmpName, p_tmpMessage, false, true);	
					body.append("<br>\n").append(MT.getResourceString(p_context, R.string.puzzleEmail_body_playOnlineAt)).append("<br/>\n")
					     .append("<a href=\"").append(qruri).append("\">").append(qruri).append("</a>").append("<br/>\n ")
					     .append(MT.getResourceString(p_context, R.string.puzzleEmail_body_notForTouchScreen)).append("<br/>\n");
				}
				/* with all puzzles enabled, multiple puzzles are addressed to the collector address */
				if (PuzzleLoaderA.allEnabled && p_rowIds.length > 1) {
					email_to = "contributions@puzzles.example";
				}
			}
			StringBuilder attachment = new StringBuilder();
			StringBuilder attachment2 = new StringBuilder();
			if (p_puzzlePack != null) {
				attachment.append("<PuzzlePack name=\""+M.XMLEscape(p_puzzlePack)+"\" version=\"\" copyrightNote=\"\">\n");
			} else {
				attachment.append("<PuzzleList>\n");
			}	
			/** document for XML serialization */
			Document doc = null;
			// Counts the elements created in the current XML document. Tracing the counter, puzzle
			// 1 starts a document at 0, puzzle 101 reaches 100 and puzzle 102 starts a new one, so
			// each document serves 101 puzzles. Elements are turned into text at once, so changing
			// documents does not affect the output.
			int docCnt = 0;
			if (cursor.moveToFirst()) {
				Puzzle p = null;
				do {
					p = new Puzzle();
					// A single unreadable row aborts the whole export.
					if (!p.readFrom(cursor, true)) {
						return false;
					}
					// When state is not sent, every puzzle must pass verifyPuzzleImpossibility.
					// The first one that fails shows its message and aborts the export with false.
					if (p_sendPuzzleState || verifyPuzzleImpossibility(p, true)) {
						// a new document is started after every 100 puzzles
						if (doc != null) {
							docCnt++;
							if (docCnt > 100) {
								doc = M.createXMLDoc();
								docCnt = 0;
							}
						} else {
							doc = M.createXMLDoc();
							docCnt = 0;
						}
						// A pack's first copy never carries state; a plain list carries it when
						// p_sendPuzzleState is set.
						Element element = p.putToElement(doc, (p_puzzlePack == null && p_sendPuzzleState), p_sendClassNCategory, false, p_sendMessage, p_tmpName, p_tmpMessage);
						if (element == null) {
							MT.e(TAG, "sendTablesInEmail(): putToElement failed.");
							return false;
						} else {
							// A backup keeps each puzzle's pack as an extra attribute on its
							// element.
							if (p_isBackup && p.puzzlePack != null) {
								element.setAttribute("puzzlePack", p.puzzlePack);
							}
							attachment.append(" ").append(M.XMLNode2String(element)).append("\n");
							// generate and send second instance in a package
							if (p_puzzlePack != null && p_sendPuzzleState) {
								element = p.putToElement(doc, p_sendPuzzleState, p_sendClassNCategory, false, p_sendMessage, p_tmpName, p_tmpMessage);
								if (element == null) {
									MT.e(TAG, "sendTablesInEmail(): putToElement 2 failed.");
									return false;
								} else {
									attachment2.append("  ").append(M.XMLNode2String(element)).append("\n");
								}
							}
						}
					} else {
						MT.d(TAG, "sendTablesInEmail(): impossible puzzle share disabled."); 
						return false;
					}
				} while(cursor.moveToNext());
			} else {
				// No matching rows is only logged, and an attachment with an empty root element is
				// still written and sent.
				MT.e(TAG, "sendTablesInEmail("+p_context+","+p_rowIds+") Puzzle not found. Where:"+where);
			}
			body.append("</body>\n</html>\n");
			
			if (attachment2.length() > 0) {
				attachment.append("\n").append(attachment2.toString()).append("\n");
			}
			if (p_puzzlePack != null) {
				attachment.append("</PuzzlePack>");
			} else {
				attachment.append("</PuzzleList>");
			}
			String attachStr = attachment.toString(); 

			// create file name
			String fname;
			if (p_puzzlePack != null) {
				// Example: pack "My Pack" gives "puzzlepack_my_pack.grl". Locale.US keeps the
				// lowercasing independent of the device language.
				fname = "puzzlepack_"+p_puzzlePack.toLowerCase(Locale.US).replace(' ','_')+".grl";
			} else if (p_isBackup) {
				fname = backup_fname;
			} else {
				// The name comes from a CRC32 of the attachment text, so the same content always
				// gets the same "tables_<crc>.grl" file. getBytes uses the platform default
				// charset.
				CRC32 crc = new CRC32();
				crc.update(attachStr.getBytes());
				fname = "tables_"+crc.getValue()+".grl";
			}

			// Runs before the write. Only old "tables_*.grl" files are removed, so pack and backup
			// files stay.
			cleanupOldFiles(p_context);
			if (MT.writeToFilesFile(p_context, fname, attachStr, p_isBackup)) {
				// Absolute path of the written file, given to sendEmailWithAttachment2 to build
				// the attachment URI.
				String filePath = p_context.getFilesDir()+"/"+fname;
				if (!p_isBackup) {
					// Html.fromHtml turns the body into styled text for the email extra.
					sendEmailWithAttachment2(p_activity, email_to, subject, Html.fromHtml(body.toString()), filePath);
				}
				return true;
			}
		} catch (OutOfMemoryError err) {
			// Running out of memory on a large export is reported to the user and returns false,
			// while the finally block still closes the cursor and the database.
			MT.messageBox("Failed to send", "Operation failed, out of memory");
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				closeDatabase(p_context, db);
			}
		}
		// Reached when writing the file failed.
		return false;
	}


	/**
	 * Deletes files in the app's files directory whose names start with "tables_" and end with
	 * ".grl" and whose modification time is more than 3 days old. 3600*24*3*1000 is 259,200,000
	 * ms. listFiles returns null when the directory cannot be read, and then nothing is deleted.
	 */
	static void cleanupOldFiles(Context p_context) {
		// Remove files older than 3 days
		File[] files = p_context.getFilesDir().listFiles();
		if (files == null) {
			MT.w(TAG, "cleanupOldFiles("+p_context+") files in dir:"+p_context.getFilesDir()+" is null:"+files);
		} else {
			long now = new Date().getTime();
			for(File inFile : files) {
				String name = inFile.getName();
				if (inFile.isFile() && name.startsWith("tables_") && name.endsWith(".grl") && !inFile.isDirectory() && inFile.lastModified() < now - 3600L * 24 * 3 * 1000) {
					MT.d(TAG, " cleanupOldFiles() removing old file:"+inFile.getName());
					// A failed delete is only logged, and the loop goes on to the next file.
					boolean ok = inFile.delete();
					if (!ok) {
						MT.w(TAG, " cleanupOldFiles() delete failed on file:"+inFile.getName());
					}
				}
			}
		}
	}

	/**
	 * simplified API version of email with attachment
	 * @param p_to destination email address
	 * @param p_subject subject of email
	 * @param p_body body of email
	 * @param p_filename filename of attachment
	 */
	@SuppressLint("WorldReadableFiles") 
	public static void sendEmailWithAttachment2(Activity p_activity, String p_to, String p_subject, Spanned p_body, String p_filename) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String[] recipients = { p_to };
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, p_subject.trim());
		emailIntent.putExtra(Intent.EXTRA_TEXT, p_body);

		String sdcard = Environment.getExternalStorageDirectory().getPath();
		// Fallback path when the platform gives no external storage path.
		if (sdcard == null) {
			sdcard = "/mnt/sdcard";
		}
		// walk back from the sdcard path to the root, so the absolute file path can follow
		String [] fs = sdcard.split("/", -1);
		String newUpDir = "";
		for (int i=0; i<fs.length; i++) {
			if (i>0)
				newUpDir += "/";
			if (fs[i].length() > 0)
				newUpDir += "..";
		}
		Uri uri = Uri.parse("file://"+sdcard+newUpDir+p_filename);
		
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// setType replaces the earlier "text/html", so the intent goes out with type
		// "text/jalvato".
		emailIntent.setType("text/jalvato");
		if (!(p_activity instanceof Activity)) {
			MT.d(TAG, "sendEmailWithAttachment2() context is not Activity, setting FLAG_ACTIVITY_NEW_TASK");
			emailIntent.setFlags(emailIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// The chooser lets the user pick the app that sends the message.
		p_activity.startActivity(Intent.createChooser(emailIntent, "Send mail with..."));
	}

	/**
	 * delete puzzles from database; only Trash items are deleted,
	 * a single rowid of -42 empties the Trash
	 * 
	 * @param p_context
	 * @param p_rowIds
	 * @return
	 */
	static synchronized boolean deletePuzzles(Context p_context, long [] p_rowIds) {
		// A single id equal to PUZZLE_ROWID__ALL_TRASH deletes every Trash row. Otherwise each id
		// is deleted only when its row is in Trash. The first id that does not delete exactly one
		// row shows a message and returns false; the deletions before it stay, since no
		// transaction is used. The change counter is raised even on failure.
		MT.d(TAG, "deletePuzzles(context, "+p_rowIds+")");
		boolean deleted = false;
		SQLiteDatabase db = getDatabase(p_context, false, true);
		if (db != null) {
			try {
				if (p_rowIds.length == 1 && p_rowIds[0] == PuzzleBase.PUZZLE_ROWID__ALL_TRASH) {
					String [] args = { PUZZLE_CATEGORY__TRASH };
					deleted = (db.delete("puzzle", "category=?", args) > 0);
				} else {
					// The array is reused: the first slot is overwritten with each rowid, and the
					// second always binds Trash.
					String [] args = { "rowid", PUZZLE_CATEGORY__TRASH };	// delete only Trash items
					for(int i=0; i<p_rowIds.length; i++) {
						args[0] = ""+p_rowIds[i];
						if (1 != db.delete("puzzle", "ROWID=? and category=?", args)) {
							MT.messageBox("Puzzle delete failed!", "Failed to delete puzzle. rowid:"+args[0]+" category:"+args[1]);
							M.printStackTrace();
							return deleted;
						}
					}
					deleted = true;
				}
			} finally {
				dbDataChangeCnt++;
				closeDatabase(p_context, db);
			}
		}
		return deleted;
	}
	
	/**
	 * update puzzle column
	 * 
	 * @param p_context
	 * @param p_rowIds
	 * @param p_column
	 * @param p_value
	 * @return
	 */
	static synchronized boolean updatePuzzleColumn(Context p_context, long [] p_rowIds, String p_column, String p_value) {
		// Runs one update per rowid on the named column. It returns true only when the total
		// number of changed rows equals the number of ids: 3 ids with one missing give 2 rows and
		// false. If an update throws, the exception leaves the method after the finally block has
		// closed the database.
		MT.d(TAG, "updatePuzzleColumn(context, "+p_rowIds+","+p_column+","+p_value+")");
		boolean updated = false;
		SQLiteDatabase db = getDatabase(p_context, false, true);
		if (db != null) {
			int rows = 0;
			try {
				// Update Puzzle
				ContentValues values;
				String [] args = new String[1];
				for(int i=0; i<p_rowIds.length; i++) {
					args[0] = ""+p_rowIds[i];
					values = new ContentValues();
					values.put(p_column, p_value);
					rows += db.update("puzzle", values, "ROWID=?", args);
				}
			} finally {
				dbDataChangeCnt++;
				closeDatabase(p_context, db);
			}
			updated = (rows == p_rowIds.length);
		}
		return updated;
	}

	/**
	 * update last played field from now
	 * 
	 * @param p_context
	 * @param p_rowIds
	 * @return
	 */
	static boolean updatePuzzleLastPlayed(Context p_context, long [] p_rowIds){
		boolean updated = false;
		Date date = new Date();
		MT.d(TAG, "updatePuzzleLastPlayed("+p_rowIds+") date:"+date);
		// Stores M.dateFormat of the current time. The browser sorts this text descending and
		// random play sorts it ascending.
		updated = updatePuzzleColumn(p_context, p_rowIds, "last_played", M.dateFormat(date));
		return updated;
	}
	
	/**
	 * update puzzle class
	 * 
	 * @param p_context
	 * @param p_rowIds
	 * @param p_class
	 * @return
	 */
	static boolean updatePuzzleClass(Context p_context, long [] p_rowIds, String p_class) {
		// Class, category and pack changes all go through updatePuzzleColumn and have the same
		// all-rows-matched result.
		return updatePuzzleColumn(p_context, p_rowIds, "class", p_class);
	}
	
	static boolean updatePuzzleCategory(Context p_context, long [] p_rowIds, String p_category) {
		return updatePuzzleColumn(p_context, p_rowIds, "category", p_category);
	}

	static boolean updatePuzzlePack(Context p_context, long [] p_rowIds, String p_puzzlePack) {
		return updatePuzzleColumn(p_context, p_rowIds, "puzzle_pack", p_puzzlePack);
	}

	/**
	 * set the disabled flag of a puzzle pack in db
	 * @param p_context
	 * @param p_puzzlePack the puzzle pack
	 * @param p_disabled new flag value, null to enable
	 * @return
	 */
	static synchronized boolean disablePuzzlePack(Context p_context, String p_puzzlePack, String p_disabled) {
		// Sets or clears puzzle_pack_disabled on every row of the pack. Disabling "default"
		// throws, but enabling it is allowed. An empty pack name is only logged. The result is
		// true whenever the database opened, however many rows changed.
		MT.d(TAG, "disablePuzzlePack(context, "+p_puzzlePack+","+p_disabled+")");
		boolean disabled= false;
		if (p_disabled != null && PUZZLE_PACK_NAME_DEFAULT.equals(p_puzzlePack)) {
			throw new RuntimeException("disablePuzzlePack:"+p_puzzlePack);
		}
		if (M.strEq(p_puzzlePack, "", "")) {
			MT.w(TAG, "disablePuzzlePack(context, "+p_puzzlePack+","+p_disabled+") NOT EXECUTED");
		} else {
			SQLiteDatabase db = getDatabase(p_context, false, true);
			if (db != null) {
				try {
					// Update Puzzle
					ContentValues values;
					String [] args = new String[2];
					args[0] = p_puzzlePack;
					// The second placeholder is bound as text, with "null" when enabling.
					// ContentValues.put with null stores SQL NULL in the column.
					args[1] = p_disabled == null ? "null" : p_disabled;

					values = new ContentValues();
					values.put("puzzle_pack_disabled", p_disabled);
					int rows = db.update("puzzle", values, "puzzle_pack=? and ifnull(puzzle_pack_disabled,0)<>ifnull(?,0)", args);

					MT.d(TAG, " "+rows+" updated");
				} finally {
					dbDataChangeCnt++;
					closeDatabase(p_context, db);
				}
				disabled = true;
			}
		}
		return disabled;
	}
	
	/**
	 * update puzzle Author
	 * 
	 * @param p_context
	 * @param p_rowIds
	 * @param p_author
	 * @return
	 */
	static synchronized boolean updatePuzzleAuthor(Context p_context, long [] p_rowIds, String p_author) {
		// Same per-row update and all-rows-matched result as updatePuzzleColumn, applied to the
		// author column.
		MT.d(TAG, "updatePuzzleAuthor(context, "+p_rowIds+","+p_author+")");
		boolean updated = false;
		SQLiteDatabase db = getDatabase(p_context, false, true);
		if (db != null) {
			int rows = 0;
			try {
				// Update Puzzle
				ContentValues values;
				String [] args = new String[1];
				for(int i=0; i<p_rowIds.length; i++) {
					args[0] = ""+p_rowIds[i];
					values = new ContentValues();
					values.put("author", p_author);
					rows += db.update("puzzle", values, "ROWID=?", args);
				}
			} finally {
				dbDataChangeCnt++;
				closeDatabase(p_context, db);
			}
			updated = (rows == p_rowIds.length);
		}
		return updated;
	}
	
	/**
	 * store puzzle to database
	 * 
	 * @param p_context
	 * @param p_puzzle
	 * @return
	 */
	static synchronized boolean storePuzzle(Context p_context, Puzzle p_puzzle) {
		// Updates the row with the puzzle's rowId, or inserts when rowId is -1 or no row was
		// updated, and then writes the new rowid back into the puzzle. RowId 0 is refused with a
		// message. The method reports success once no SQLiteException was thrown.
		MT.d(TAG, "storePuzzle(context, "+p_puzzle.describe()+")"+(PuzzleLoaderA.allEnabled ? " state:"+p_puzzle.puzzleState : "")+" author:"+p_puzzle.author);
		boolean stored = false;
		ContentValues values = new ContentValues();
		p_puzzle.putToContentValues(values);
		SQLiteDatabase db = getDatabase(p_context, false, true);
		if (db != null) {
			try {
				if (p_puzzle.rowId == 0L) {
					// Returning here still runs the finally block, which raises the change counter
					// and closes the database.
					MT.messageBox("Puzzle-0 update", "Attempt to update puzzle with rowid=0");
					MT.w(TAG, "storePuzzle("+p_context+","+p_puzzle+") rowId:"+p_puzzle.rowId);
					M.printStackTrace();
					return stored;
				}
				// On update, an empty pack keeps the stored pack. For a new row, the else branch
				// below writes the puzzle's pack, which may be "".
				if (!p_puzzle.puzzlePack.equals("")) { // default update does not change puzzle pack 
					values.put("puzzle_pack", p_puzzle.puzzlePack);
					values.put("puzzle_pack_disabled", p_puzzle.puzzlePackDisabled);
				}

				// Update Puzzle
				int updated_rows = p_puzzle.rowId != -1L 
						? db.update("puzzle", values, "ROWID=?", new String[] { ""+p_puzzle.rowId }) 
						: 0;
				if (updated_rows == 0) {
					// The random-play puzzle is inserted at its fixed rowid and placed in the
					// default pack.
					if (p_puzzle.rowId == PuzzleBase.PUZZLE_ROWID__RANDOM_PLAY) {
						values.put("ROWID", p_puzzle.rowId);
						values.put("puzzle_pack", PUZZLE_PACK_NAME_DEFAULT);
					} else {
						values.put("puzzle_pack", p_puzzle.puzzlePack);
					}
					// Add Puzzle
					p_puzzle.rowId = db.insert("puzzle", null, values);
				}
				stored = true;
			} catch (SQLiteException e) {
				MT.messageBox("Store Puzzle failed!", e.getMessage());
				e.printStackTrace();
			} finally {
				dbDataChangeCnt++;
				closeDatabase(p_context, db);
			}
		}
		return stored;
	}
	
	/**
	 * swap puzzle with the next one of the same column value
	 * 
	 * @param p_context
	 * @param p_puzzleRowId 
	 * @param p_column either puzzle category or puzzle class 
	 * @param p_columnValue if null, the column is looked up as null (or as any visible category)
	 * @return rowid of the other puzzle, -1 if not swapped
	 */
	synchronized static public long swapPuzzleWithCategoryPrevious(Context p_context, long p_puzzleRowId, String p_column, String p_columnValue) {
			// Finds the smallest rowid above p_puzzleRowId with the same column value among
			// enabled packs and swaps the two rows' rowids. Returns that rowid, or -1 when none
			// exists or an SQLiteException occurred. A null value on the category column means any
			// visible category, while on other columns it means IS NULL.
			MT.d(TAG, "swapPuzzleWithCategoryPrevious(context, "+p_puzzleRowId+","+p_column+","+p_columnValue+") ");
			long swapRowId = -1L;
			SQLiteDatabase db = getDatabase(p_context, false, true);
			long minRowId = -1L;
			if (db != null) {
				Cursor cursor = null;
				try {
					// Query Rowid in the appropriate cursor
					String ignoreEmptySolutions = "and ifnull(puzzle_pack_disabled,0)<>1 ";
					if (p_column.equals("category") && p_columnValue == null) {
							ignoreEmptySolutions += "and category<>'"+PuzzleSqlHelper.PUZZLE_CATEGORY__WORKSHOP+"' and "+
					   		   		"category<>'"+PuzzleSqlHelper.PUZZLE_CATEGORY__ATTIC+"' and "+
					   		   		"category<>'"+PuzzleSqlHelper.PUZZLE_CATEGORY__TRASH+"' ";
							// The column name is concatenated into the SQL, so it must be a real
							// puzzle column, and only the rowid and the value are bound.
							cursor = db.rawQuery("select min(rowid) from puzzle where rowid>? "+ignoreEmptySolutions, new String[] { ""+p_puzzleRowId });
					} else if (p_columnValue == null) {
							cursor = db.rawQuery("select min(rowid) from puzzle where rowid>? and "+p_column+" IS NULL "+ignoreEmptySolutions, new String[] { ""+p_puzzleRowId });							
					} else {
						cursor = db.rawQuery("select min(rowid) from puzzle where rowid>? and "+p_column+"=? "+ignoreEmptySolutions, new String[] { ""+p_puzzleRowId, p_columnValue });
					}
					if (cursor.moveToFirst()) {
						// min() over no rows yields one row with a NULL value, so the null check,
						// not moveToFirst, detects that nothing was found.
						if (!cursor.isNull(0)) {
							minRowId = cursor.getLong(0);
						}
					}
					if (minRowId < 0) {
						return swapRowId;
					}
					// Closed and cleared now, so the finally block does not close it a second
					// time.
					cursor.close();
					cursor = null;
					
					db.beginTransaction();
					MT.d(TAG, " swapPuzzleWithCategoryPrevious(...) rowId:"+p_puzzleRowId+" swapRowId:"+minRowId);
					try {
						// swap through a temporary rowid
						long tmpRowId = PuzzleBase.PUZZLE_ROWID__SWAPTMP;
						ContentValues values = new ContentValues();
						String [] args = new String[1];
						args[0] = ""+minRowId;
						values.put("rowid", tmpRowId);
						if (1 == db.update("puzzle", values, "rowid=?", args)) {
							args[0] = ""+p_puzzleRowId;
							values.put("rowid", minRowId);
							if (1 == db.update("puzzle", values, "rowid=?", args)) {
								args[0] = ""+tmpRowId;
								values.put("rowid", p_puzzleRowId);
								if (1 == db.update("puzzle", values, "rowid=?", args)) {
									// save this transaction
									db.setTransactionSuccessful();
								}
							}
						}
						
					} finally {
						db.endTransaction();
					}
					swapRowId = minRowId;
				} catch (SQLiteException e) {
					MT.messageBox("Change Puzzle order failed!", e.getMessage());
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
					dbDataChangeCnt++;
					closeDatabase(p_context, db);
				}
			}
			return swapRowId;
	}

	/** 
	 * read a value from the parameters table
	 * 
	 * @param p_activity
	 * @param p_parameterName
	 * @param p_defaultValue returned when the parameter is missing
	 * @param p_messageBox
	 * @return
	 */
	public synchronized static String getParameterValue(Activity p_activity, String p_parameterName, String p_defaultValue, boolean p_messageBox) {
		// Returns the stored value, or p_defaultValue when no row exists. When the database cannot
		// be opened it returns null, not the default. A stored SQL NULL is also returned as null.
		String defaultValue = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			MT.d(TAG, "getParameter("+p_activity+","+p_parameterName+","+p_defaultValue+","+p_messageBox+")");
			String[] from = { "parameter_value" };
			db = getDatabase(p_activity.getApplicationContext(), true, p_messageBox);
			if (db == null) {
				return defaultValue;
			}
			cursor = db.query("parameters", from, "parameter_name=?", new String[] { p_parameterName }, null, null, "ROWID");
			if (cursor.moveToFirst()) {
				defaultValue = cursor.getString(0);
			} else {
				defaultValue = p_defaultValue;
			}
			return defaultValue;
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			if (db != null) {
				closeDatabase(p_activity.getApplicationContext(), db);
				db= null;
			}
		}
	}

	/**
	 * renumber the rowids of a puzzle pack, largest puzzles first
	 * 
	 * @param p_context
	 * @param p_puzzlePack
	 */
	public static synchronized void updatePuzzleOrder(Context p_context, String p_puzzlePack) {
		// Renumbers the pack's rows so the largest boards get the smallest of the pack's existing
		// rowids. The first pass collects rowid+5000 and sorts the values ascending. The second
		// pass walks the rows by area descending and gives each the next sorted id. A final
		// statement subtracts 5000 from every row at or above 5000, inside the pack or not. No
		// transaction is used, and an update that does not hit exactly one row throws.
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			MT.d(TAG, "updatePuzzleOrder("+p_context+")");
			db = getDatabase(p_context, false, true);
			if (db == null) {
				return;
			}

			cursor = db.query("puzzle", new String[] {"ROWID"},
					"puzzle_pack=?", new String[]{ p_puzzlePack }, null, null, 
					"puzzle_width*puzzle_height desc,ROWID");
			Long [] ids = new Long[cursor.getCount()];
			long sequenceId;
			if (cursor.moveToFirst()) {
				int i=0;
				int rowidPos = cursor.getColumnIndex("ROWID");
				do {
					long rowid = cursor.getLong(rowidPos);
					// add big number to avoid existing rowid, will be removed on next pass
					sequenceId = 5000+rowid;
					ids[i++] = sequenceId;
				} while(cursor.moveToNext());
				Arrays.sort(ids,
						new Comparator<Long>() {
							  @Override
							  public int compare(Long entry1, Long entry2) {
							    return entry1.compareTo(entry2);
						   }
						});
			}

			int seqId = 0;
			if (cursor.moveToFirst()) {
				int rowidPos = cursor.getColumnIndex("ROWID");
				do {
					long rowid = cursor.getLong(rowidPos);
					ContentValues values = new ContentValues();
					sequenceId = ids[seqId++];
					values.put("ROWID", sequenceId);
					int updCnt = db.update("puzzle", values, "ROWID=?", new String[] { String.valueOf(rowid) });
					if (updCnt != 1) {
						throw new RuntimeException("updatePuzzleOrder("+p_context+") failed, ROWID:"+rowid+" seqId:"+sequenceId+" values:"+values);	
					}
				} while(cursor.moveToNext());
				db.execSQL("update puzzle set ROWID=ROWID-5000 where ROWID>=5000");
			}

			
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			if (db != null) {
				dbDataChangeCnt++;
				closeDatabase(p_context, db);
				db= null;
			}
		}
	}
	
	
	/**
	 * set parameter value into params table
	 * 
	 * @param p_activity
	 * @param p_parameterName
	 * @param p_parameterValue null deletes the parameter
	 * @return
	 */
	static public synchronized boolean setParameterValue(Activity p_activity, String p_parameterName, String p_parameterValue) {
		// A null value deletes the parameter and returns true even if no row existed. Otherwise it
		// updates the row and inserts one when nothing was updated; the result is false only when
		// that insert fails or the database cannot be opened.
		boolean result = false;
		SQLiteDatabase db = null;
		try {
			MT.d(TAG, "setParameter("+p_activity+","+p_parameterName+","+p_parameterValue+")");
			db = getDatabase(p_activity.getApplicationContext(), false, true);
			if (db == null) {
				return result;
			}
			if (p_parameterValue == null) {
				db.delete("parameters", "parameter_name=?", new String[] { p_parameterName });
				result = true;
			} else {
				ContentValues values = new ContentValues();
				values.put("parameter_value", p_parameterValue);
				int updated_rows = db.update("parameters", values, 
											"parameter_name=?", new String[] { p_parameterName });
				result = true;
				if (updated_rows == 0) {
					values.put("parameter_name", p_parameterName);
					result = db.insert("parameters", null, values) != -1;
					if (!result) {
						MT.e(TAG, "setParameter("+p_activity+","+p_parameterName+","+p_parameterValue+") insert FAILED.");
					}
				}
			}
		} finally {
			if (db != null) {
				dbDataChangeCnt++;
				closeDatabase(p_activity.getApplicationContext(), db);
				db = null;
			}
		}
		return result;
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		MT.d(TAG, "onCreate("+db+")");
		// A fresh database gets only these statements and no onUpgrade steps, so createDB must
		// build the current schema itself.
		execSQLs(db, PuzzleDB.createDB);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MT.d(TAG, "onUpgrade("+db+","+oldVersion+","+newVersion+")");
		// The steps are independent ifs, so an old database runs every later step in order:
		// version 13, for example, runs all seven steps from 14 to 20.
		if (oldVersion < 14) {
			MT.d(TAG, "onUpgrade() add column class...");
			db.execSQL("ALTER TABLE puzzle ADD COLUMN class TEXT;");
		}
		if (oldVersion < 15) {
			MT.d(TAG, "onUpgrade() add table puzzle_import...");
			db.execSQL("CREATE TABLE parameters (parameter_name TEXT PRIMARY KEY, parameter_value TEXT );");
		}
		if (oldVersion < 16) {
			MT.d(TAG, "onUpgrade() add puzzle messages...");
			db.execSQL("ALTER TABLE puzzle add column message TEXT");
		}
		if (oldVersion < 17) {
			MT.d(TAG, "onUpgrade() add puzzle message read fllag...");
			db.execSQL("ALTER TABLE puzzle add column message_read NUMBER");
		}
		if (oldVersion < 18) {
			MT.d(TAG, "onUpgrade() add puzzle last_played date...");
			db.execSQL("ALTER TABLE puzzle add column last_played TEXT");
		}
		if (oldVersion < 19) {
			MT.d(TAG, "onUpgrade() add puzzle puzzle_pack and puzzle_pack_disabled flag...");
			db.execSQL("ALTER TABLE puzzle add column puzzle_pack TEXT");
			db.execSQL("ALTER TABLE puzzle add column puzzle_pack_disabled NUMBER");
		}
		if (oldVersion < 20) {
			MT.d(TAG, "onUpgrade() add category index");
			// Index on category then ROWID, matching queries that filter by category and order by
			// rowid.
			db.execSQL("CREATE INDEX idx_puzzle_category ON puzzle (category, ROWID)");
		}
	}

	/**
	 * collect puzzle text from name and message
	 * @param p_context
	 * @param p_rowIds
	 * @return
	 */
	public static synchronized String collectPuzzleText(Context p_context, long [] p_rowIds) {
		// Joins each selected puzzle's trimmed name and trimmed message with a newline, and puts
		// "\n----------\n" between puzzles. Puzzles with neither text are skipped. Example: rows
		// ("A ", null) and ("", "hi") give "A\n----------\nhi". The result is "" when nothing is
		// found and null when the database cannot be opened.
		MT.d(TAG, "collectPuzzleText("+p_context+","+p_rowIds+")");
		String collectedText = null;
		SQLiteDatabase db = PuzzleSqlHelper.getDatabase(p_context, true, true);
		Cursor cursor = null;
		try {
			if (db == null) {
				return null;
			}
			cursor = db.query("puzzle", new String[] {"ROWID", "name", "message"}, rowIds2Where(p_rowIds), null, null, null, "ROWID");
			StringBuilder sb = new StringBuilder();
			if (cursor.moveToFirst()) {
				int namePos = cursor.getColumnIndex("name");
				int messagePos = cursor.getColumnIndex("message");
				do {
					String puzzleString = null;
					String name = cursor.getString(namePos);
					if (name != null) {
						name = name.trim();
						if (name.length() > 0) {
							puzzleString = M.trimRight(name);
						}
					}
					String message = cursor.getString(messagePos);
					if (message != null) {
						message = message.trim();
						if (message.length() > 0) {
							if (puzzleString == null) {
								puzzleString = message;
							} else {
								puzzleString += "\n"+message;
							}
						}
					}
					if (puzzleString != null) {
						if (sb.length() > 0) {
							sb.append("\n----------\n");
						}
						sb.append(puzzleString);
					}
				} while(cursor.moveToNext());
			}
			collectedText = sb.toString();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				closeDatabase(p_context.getApplicationContext(), db);
			}
		}
		return collectedText;
	}

	/**
	 * store puzzle pack version in the parameters table
	 * @param p_activity
	 * @param p_puzzlePackName
	 * @param p_puzzlePackVersion
	 * @return
	 */
	public static boolean setPuzzlePackVersion(Activity p_activity, String p_puzzlePackName, String p_puzzlePackVersion) {
		// Stored under the "pp_" prefix, so the pack "classic" uses the parameter "pp_classic". A
		// null version deletes it through setParameterValue.
		return setParameterValue(p_activity, PUZZLE_PACK_PREFIX+p_puzzlePackName, p_puzzlePackVersion);
	}
	
	/**
	 * get puzzle packs & versions from parameters table
	 * 
	 * @param p_context
	 * @return
	 */
	public static synchronized Map<String, String> getPuzzlePackVersions(Context p_context) {
		// Reads every parameter row and keeps those whose name starts with "pp_", with the prefix
		// stripped as the map key. The result is an empty map when none exist and null when the
		// database cannot be opened.
		Map<String, String> parameters = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			MT.d(TAG, "getPuzzlePackVersions("+p_context+")");
			db = getDatabase(p_context, true, true);
			if (db == null) {
				return parameters;
			}

			cursor = db.query("parameters", new String[] {"parameter_name", "parameter_value"}, 
					     null, null, null, null, null);
			parameters = new HashMap<String, String>();
			if (cursor.moveToFirst()) {
				int namePos = cursor.getColumnIndex("parameter_name");
				int valuePos = cursor.getColumnIndex("parameter_value");
				do {
					String paramater_name = cursor.getString(namePos);
					String paramater_value = cursor.getString(valuePos);
					if (paramater_name != null && paramater_name.startsWith(PUZZLE_PACK_PREFIX)) {
						String puzzlePackName = paramater_name.substring(PUZZLE_PACK_PREFIX.length());
						parameters.put(puzzlePackName, paramater_value);
					}
				} while(cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			if (db != null) {
				closeDatabase(p_context, db);
				db= null;
			}
		}
		return parameters;
	}

}
