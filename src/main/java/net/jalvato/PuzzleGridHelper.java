/*
 * Loads the ids of the puzzles the puzzle browser lists into an in-memory array, so entries can be
 * read by position without holding on to the database cursor. reopenCursor builds a signature
 * string from the loader's play mode, its sort and show-solved selections and a database change
 * counter. It keeps a non-null cursor whose signature is unchanged; otherwise it closes the
 * cursor, runs a fresh query and copies column 0 of every row into multiThreadRowIds. getCount,
 * getPuzzle and getAllRowIds read only that array, so they reflect the last reload. Static helpers
 * turn a puzzle's size and difficulty into a caption and an icon resource.
 */
package net.jalvato;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import eu.cyvevan.matyibase.MT;

// grid with all rows loaded into memory (containing the rowids)
public class PuzzleGridHelper {

    static final String TAG = PuzzleGridHelper.class.getSimpleName();

    /**
     * Row ids of the current cursor, copied out so they can be read without the cursor; only the
     * first multiThreadRowIdCnt entries are valid, the rest are stale.
     */
    public long[] multiThreadRowIds = new long[16];

    /**
     * Number of valid entries in multiThreadRowIds; getCount returns it and getPuzzle uses it as
     * the index bound. It is reset to 0 before each reload and when no loader is available.
     */
    public int multiThreadRowIdCnt = 0;

    /**
     * Signature of the query behind the current cursor and row ids. It starts empty, and a built
     * signature is never empty, so the first call with a cursor never matches it.
     */
    String cursorSignature = "";

    Context context;
    /**
     * Source of the play mode and spinners that define the query; reopenCursor copies it into a
     * local once and treats null as nothing to fetch.
     */
    PuzzleLoaderA weak__puzzleLoader;

    public PuzzleGridHelper(Context p_context, PuzzleLoaderA p_puzzleLoader) {
        context = p_context;
        weak__puzzleLoader = p_puzzleLoader;
    }

    /**
     * Returns a cursor for the loader's current selection and refreshes the row ids when the query
     * changed. A matching cursor is returned unchanged and the ids from the previous load are
     * kept. Otherwise the old cursor is closed before a new one is opened, so callers must keep
     * the returned cursor and drop the one they passed in.
     */
    public Cursor reopenCursor(Cursor p_cursor, boolean p_forceReopen) {
        long tmp_startTime = SystemClock.uptimeMillis();
        Cursor tmp_cursor = p_cursor;
        PuzzleLoaderA tmp_puzzleLoader = weak__puzzleLoader;
        if (tmp_puzzleLoader != null && tmp_puzzleLoader.currentPlayMode != null) {
            // In mode 0 with allEnabled off, the first codes of the order-by and show-solved
            // arrays replace the spinner selections, so the query ignores what the spinners show.
            boolean tmp_resetSpinners = tmp_puzzleLoader.currentPlayMode == null
                    || (tmp_puzzleLoader.currentPlayMode.mode == 0
                    && !PuzzleLoaderA.allEnabled);
            String tmp_orderBy = tmp_resetSpinners ?
                    tmp_puzzleLoader.getApplicationContext().getResources().getStringArray(R.array.puzzleLoader_orderBy_codes)[0]
                    :
                    MT.getSpinnerValueCode(context, tmp_puzzleLoader.orderBySpinner, R.array.puzzleLoader_orderBy_codes);
            String tmp_showSolved = tmp_resetSpinners ?
                    tmp_puzzleLoader.getApplicationContext().getResources().getStringArray(R.array.puzzleLoader_showSolved_codes)[0]
                    :
                    MT.getSpinnerValueCode(context, tmp_puzzleLoader.showSolvedSpinner, R.array.puzzleLoader_showSolved_codes);
            String tmp_signature;
            if (tmp_puzzleLoader.currentPlayMode == null) {
                tmp_signature = "null";
            } else {
                // Every query input goes into this string, plus dbDataChangeCnt. Changing any one
                // of them, such as the sort spinner or a database write that bumps the counter,
                // makes the signature differ and forces a reload below.
                tmp_signature =
                        "mode:" + tmp_puzzleLoader.currentPlayMode.mode
                                + "/basic:" + tmp_puzzleLoader.currentPlayMode.basicPlayClass
                                + "/free:" + tmp_puzzleLoader.currentPlayMode.freePlayCategory
                                + "/pack:" + tmp_puzzleLoader.currentPlayMode.puzzlePackName
                                + "/order:" + tmp_orderBy
                                + "/show:" + tmp_showSolved
                                + "/dbChg:" + PuzzleSqlHelper.dbDataChangeCnt; // reload after something has changed in the DB
            }

            MT.d(TAG, "reopenCursor(" + p_cursor + ","
                    + p_forceReopen + ") currentPlayMode:" + tmp_puzzleLoader.currentPlayMode
                    + " signature:" + tmp_signature + " cursorSignature:" + cursorSignature);

            // A null cursor is always reopened, even when the signature matches.
            if (tmp_cursor != null) {
                if (tmp_signature.equals(cursorSignature)) {
                    return tmp_cursor;
                }
                PuzzleSqlHelper.closePuzzleBrowserCursor(context, tmp_cursor);
                tmp_cursor = null;
            }

            // Stored before the open, so the next call compares against the query that is about to
            // run.
            cursorSignature = tmp_signature;

            if (tmp_puzzleLoader.currentPlayMode == null) {
                return tmp_cursor;
            }

            MT.d(TAG, "openCursor(" + p_forceReopen + ") open BEGIN");
            tmp_cursor = PuzzleSqlHelper.openPuzzleBrowserCursor(context,
                    tmp_puzzleLoader.currentPlayMode.basicPlayClass,
                    tmp_puzzleLoader.currentPlayMode.freePlayCategory,
                    tmp_puzzleLoader.currentPlayMode.puzzlePackName,
                    tmp_orderBy,
                    tmp_showSolved);
            // The ids are rebuilt from scratch, keeping only column 0 of each row.
            multiThreadRowIdCnt = 0;
            if (tmp_cursor.moveToFirst()) {
                do {
                    // When the array is full it grows to twice the count plus 16: full at 16 it
                    // becomes 48, then 112, and the valid prefix is copied over each time.
                    if (multiThreadRowIds.length <= multiThreadRowIdCnt) {
                        long tmpLong[] = new long[multiThreadRowIdCnt * 2 + 16];
                        for (int ii = 0; ii < multiThreadRowIdCnt; ii++) {
                            tmpLong[ii] = multiThreadRowIds[ii];
                        }
                        multiThreadRowIds = tmpLong;
                    }
                    multiThreadRowIds[multiThreadRowIdCnt++] = tmp_cursor.getLong(0);
                } while (tmp_cursor.moveToNext());
            }
        } else {
            // Reached when the loader is null or has no play mode; the passed cursor is returned
            // as is and not closed.
            MT.d(TAG, "openCursor(" + p_forceReopen + ") puzzleLoader gone. nothing to fetch");
            multiThreadRowIdCnt = 0;
            // The ids are gone, so the next call reads them again even for the same query.
            cursorSignature = "";
        }
        MT.d(TAG, "openCursor(" + p_forceReopen + ") open DONE, count:" + multiThreadRowIdCnt + " elapsed: "
                + (SystemClock.uptimeMillis() - tmp_startTime));

        return tmp_cursor;
    }

    /**
     * Gives width x height, e.g. 15x10, or the text null when no puzzle is given.
     */
    public static String getPuzzleCaption(Puzzle p_puzzle) {
        String tmp_caption = p_puzzle == null ? "null" :
                (p_puzzle.puzzleWidth + "x" + p_puzzle.puzzleHeight);
        return tmp_caption;
    }

    /**
     * Parses the puzzle's text fields leniently: a null, empty or non-numeric difficulty becomes
     * -1, which the overload maps to the unknown icon, and a bad hardsolve becomes 0. p_puzzle
     * itself must not be null.
     */
    public static int getDifficultyResource(Puzzle p_puzzle) {
        float puzzle_difficulty;
        try {
            puzzle_difficulty = p_puzzle.difficulty == null || "".equals(p_puzzle.difficulty) ? -1f : Float.parseFloat(p_puzzle.difficulty);
        } catch (NumberFormatException e) {
            puzzle_difficulty = -1f;
        }
        int hardsolve;
        try {
            hardsolve = p_puzzle.hardsolve == null || "".equals(p_puzzle.hardsolve) ? 0 : Integer.parseInt(p_puzzle.hardsolve);
        } catch (NumberFormatException e) {
            hardsolve = 0;
        }

        // Adds half the sum of width and height to the parsed value, so larger puzzles rank
        // harder; a difficulty of -1 still yields the unknown icon because that test comes first.
        float calculated_difficulty = puzzle_difficulty +
                (p_puzzle.puzzleWidth + p_puzzle.puzzleHeight) / 2;

        return getDifficultyResource(p_puzzle.puzzleType, puzzle_difficulty, hardsolve, calculated_difficulty);
    }

    /**
     * Applies the same cascade for types G, GC and M. A difficulty of 0 or less is unknown.
     * Hardsolve above DIFFICULTY_HARDSOLVE_IMPOSSIBLE, or a derived value at or over
     * DIFFICULTY_IMPOSSIBLE, is impossible. Any positive hardsolve, or a value at or over
     * DIFFICULTY_VERYHARD, is very hard. Otherwise the value is tested against the MEDIUM, HARD
     * and VERYHARD limits in turn. Because the tests run in this order, hardsolve outranks the
     * derived value.
     */
    public static int getDifficultyResource(String p_puzzleType, float p_difficulty,
                                            int p_hardsolve,
                                            float p_calculatedDifficulty) {
        if ("G".equals(p_puzzleType)) {
            if (p_difficulty <= 0) {
                return R.drawable.difficulty_g_unknown;
            } else if (p_hardsolve > PuzzleBase.DIFFICULTY_HARDSOLVE_IMPOSSIBLE ||
                    p_calculatedDifficulty >= PuzzleBase.DIFFICULTY_IMPOSSIBLE) {
                return R.drawable.difficulty_g_impossible;
            } else if (p_hardsolve > 0 ||
                    p_calculatedDifficulty >= PuzzleBase.DIFFICULTY_VERYHARD) {
                return R.drawable.difficulty_g_veryhard;
            } else if (p_calculatedDifficulty < PuzzleBase.DIFFICULTY_MEDIUM) {
                return R.drawable.difficulty_g_easy;
            } else if (p_calculatedDifficulty < PuzzleBase.DIFFICULTY_HARD) {
                return R.drawable.difficulty_g_medium;
            } else if (p_calculatedDifficulty < PuzzleBase.DIFFICULTY_VERYHARD) {
                return R.drawable.difficulty_g_hard;
            }
        } else if ("GC".equals(p_puzzleType)) {
            if (p_difficulty <= 0) {
                return R.drawable.difficulty_gc_unknown;
            } else if (p_hardsolve > PuzzleBase.DIFFICULTY_HARDSOLVE_IMPOSSIBLE ||
                    p_calculatedDifficulty >= PuzzleBase.DIFFICULTY_IMPOSSIBLE) {
                return R.drawable.difficulty_gc_impossible;
            } else if (p_hardsolve > 0 ||
                    p_calculatedDifficulty >= PuzzleBase.DIFFICULTY_VERYHARD) {
                return R.drawable.difficulty_gc_veryhard;
            } else if (p_calculatedDifficulty < PuzzleBase.DIFFICULTY_MEDIUM) {
                return R.drawable.difficulty_gc_easy;
            } else if (p_calculatedDifficulty < PuzzleBase.DIFFICULTY_HARD) {
                return R.drawable.difficulty_gc_medium;
            } else if (p_calculatedDifficulty < PuzzleBase.DIFFICULTY_VERYHARD) {
                return R.drawable.difficulty_gc_hard;
            }
        } else if ("M".equals(p_puzzleType)) {
            if (p_difficulty <= 0) {
                return R.drawable.difficulty_m_unknown;
            } else if (p_hardsolve > PuzzleBase.DIFFICULTY_HARDSOLVE_IMPOSSIBLE ||
                    p_calculatedDifficulty >= PuzzleBase.DIFFICULTY_IMPOSSIBLE) {
                return R.drawable.difficulty_m_impossible;
            } else if (p_hardsolve > 0 ||
                    p_calculatedDifficulty >= PuzzleBase.DIFFICULTY_VERYHARD) {
                return R.drawable.difficulty_m_veryhard;
            } else if (p_calculatedDifficulty < PuzzleBase.DIFFICULTY_MEDIUM) {
                return R.drawable.difficulty_m_easy;
            } else if (p_calculatedDifficulty < PuzzleBase.DIFFICULTY_HARD) {
                return R.drawable.difficulty_m_medium;
            } else if (p_calculatedDifficulty < PuzzleBase.DIFFICULTY_VERYHARD) {
                return R.drawable.difficulty_m_hard;
            }
        }
        // Reached for any other or null type, or when no branch matched: a difficulty parsed from
        // the text NaN, with hardsolve 0, makes every comparison false. The G unknown icon is the
        // fallback.
        MT.w(TAG, "######## difficulty unhandled. p_puzzleType:" + p_puzzleType
                + " puzzle_difficulty:" + p_difficulty
                + " calculated_difficulty:" + p_calculatedDifficulty
                + " hardsolve:" + p_hardsolve);
        return R.drawable.difficulty_g_unknown;
    }

    /**
     * Reads a new Puzzle from the database on every call, using the copied row id; an index
     * outside 0..count-1 returns null instead of throwing.
     */
    public Puzzle getPuzzle(int p_idx) {
        Puzzle tmp_puzzle;
        if (p_idx >= 0 && p_idx < multiThreadRowIdCnt) {
            tmp_puzzle = new Puzzle();
            tmp_puzzle.readFrom(context, multiThreadRowIds[p_idx]);
        } else {
            tmp_puzzle = null;
        }
        return tmp_puzzle;
    }

    /**
     * Returns a copy trimmed to the valid entries, so callers never see the stale tail of the
     * backing array and cannot change it.
     */
    public long[] getAllRowIds() {
        long resultIds[] = new long[multiThreadRowIdCnt];
        for (int i = 0; i < multiThreadRowIdCnt; i++) {
            resultIds[i] = multiThreadRowIds[i];
        }
        return resultIds;
    }

    public int getCount() {
        return multiThreadRowIdCnt;
    }
}
