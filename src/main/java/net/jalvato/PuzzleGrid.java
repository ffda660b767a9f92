/*
 * Shows a scrollable grid of puzzles read from a database cursor, loading each cell's data and
 * icon on a background thread. The grid passes cursor open and close and scroll save and restore
 * to its PuzzleAdapter, which keeps one PuzzleItem slot per cursor row. When the grid asks for a
 * cell, getItem records that position, wakes the loader thread and polls until the slot holds a
 * decoded bitmap or a time limit runs out. The loader builds and decodes slots in a window around
 * that position and releases slots far from it. The cursor, the slot array and the requested
 * position are shared by the UI and the loader and are mostly used inside blocks synchronized on
 * the loader thread object, which also carries wait and notify.
 */
package net.jalvato;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.MT;

import java.util.HashSet;
import java.util.Set;

import net.jalvato.puzzlepack.PuzzlePack;

public class PuzzleGrid extends GridView {
	final static String TAG = PuzzleGrid.class.getSimpleName();
	PuzzleAdapter puzzleAdapter;
	/**
	 * Column positions in the current cursor, set by initColumnIndexes each time a new cursor is
	 * taken; they are static, so every grid shares them, and rowIdIdx stays -1 until the first
	 * cursor is seen.
	 */
	static int rowIdIdx = -1, loaderIconIdx, loaderCaptionIdx, 
		puzzleTypeIdx, puzzleNameIdx, puzzleClassIdx, puzzlePackIdx, puzzleSolvedIdx, 
		puzzleMessageIdx, puzzleMessageReadIdx, authorIdx, puzzleDifficultyIdx, puzzleHardsolveIdx, calculatedDifficultyIdx;
	/**
	 * Scroll offsets saved by gridUnload; -1 means nothing to restore, and gridLoad resets them to
	 * -1 after scrolling back.
	 */
	int pauseScrollX  = -1;
	int pauseScrollY  = -1;
	/**
	 * Optional page controls and caption; openCursor updates them after a cursor change when they
	 * are set and skips them while null.
	 */
	ImageView prevPageButton;
	ImageView nextPageButton;
	TextView captionTextView;
	
	/**
	 * Caches the placeholder bitmap with the application context before the adapter is built, so
	 * the adapter's default PuzzleItem finds it already decoded.
	 */
	public PuzzleGrid(Context context, PuzzleLoaderA loader) {
		super(context);
		setVerticalFadingEdgeEnabled(true);
		getDefaultBitmap(context.getApplicationContext());
		puzzleLoader = loader;
		puzzleAdapter = new PuzzleAdapter(context);
		puzzleGridHelper = new PuzzleGridHelper(context, loader);
		setAdapter(puzzleAdapter);
	}
	/**
	 * Closes the cursor and drops the static placeholder; the next getDefaultBitmap call decodes
	 * it again.
	 */
	public void activityDestroy() {
		puzzleAdapter.cleanup();
		defaultBitmap = null;
	}
	/**
	 * If the helper hands back the same cursor, openCursor leaves the slots and page controls
	 * alone and only the views are redrawn.
	 */
	public void refreshDataSet(boolean reopenCursor) {
		puzzleAdapter.openCursor(reopenCursor);
		puzzleAdapter.notifyDataSetChanged();
		invalidateViews();
	}
	/**
	 * Saves the scroll position before closing; closing also empties the slots and wakes the
	 * loader, which then ends because the cursor is null.
	 */
	public void gridUnload() {
		pauseScrollX = getScrollX();
		pauseScrollY = getScrollY();
		if (puzzleAdapter.multiThreadCursor != null) puzzleAdapter.closeCursor();
	}
	/**
	 * Does nothing while no play mode is set; otherwise restores any saved scroll, forces a fresh
	 * cursor, and selects the last used row if the new cursor still contains it.
	 */
	public void gridLoad(final long lastUsedRowId) {
		if (puzzleLoader.currentPlayMode != null) {
			if (pauseScrollX!=-1) {
				scrollTo(pauseScrollX, pauseScrollY);
				pauseScrollX = -1;
				pauseScrollY = -1;
			}
			puzzleAdapter.openCursor(true);
			puzzleAdapter.notifyDataSetChanged();
			if (lastUsedRowId != -1) {
				final int pos = puzzleAdapter.findItemPosition(lastUsedRowId);
				MT.d(TAG, " lastUsedRowId:"+lastUsedRowId+" pos:"+pos);
				if (pos != -1) {
					// Posted to the UI queue so setSelection runs only after this method,
					// including the data-set change above, has finished.
					postDelayed(new Runnable() { public void run() { 
						MT.d(TAG, "delayed puzzleGrid.setSelection("+pos+")");
						PuzzleGrid.this.setSelection(pos);
					} }, 1);
				}
			}
			invalidateViews();
		}
	}
	/**
	 * Shared placeholder bitmap, decoded on demand, and one set of decode options reused for every
	 * icon.
	 */
	static Bitmap defaultBitmap = null;
	static BitmapFactory.Options decodeOptions = null;
	PuzzleLoaderA puzzleLoader;
	PuzzleGridHelper puzzleGridHelper;

	/**
	 * Returns -1 when there is no cursor, it is not on a row, or the ROWID value is null; the
	 * value is read as a string and parsed, and an unparsable one raises the NumberFormatException
	 * again after MT.messageBox.
	 */
	static long getRowId(Cursor cursor) {
		if (cursor==null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
			MT.w(TAG, "getRowId("+cursor+")"+(cursor==null?"cursor==null":(
					(cursor.isBeforeFirst() ? " cursor.isBeforeFirst" : "")+
					(cursor.isAfterLast() ? " cursor.isAfterLast" : ""))));
			return -1;
		}
		String rowId = cursor.getString(rowIdIdx);
		if (rowId==null) return -1;
		try {
			return Long.parseLong(rowId);
		} catch (NumberFormatException nfe) {
			MT.messageBox("Unable to parse ROWID", rowId+":"+nfe.getMessage());
			nfe.printStackTrace(); throw nfe;
		}
	}

	/**
	 * Must run on every new cursor before any row is read, because all row readers index columns
	 * through these static fields; a column the cursor lacks gets -1.
	 */
	static void initColumnIndexes(Cursor cursor) {
		rowIdIdx = cursor.getColumnIndex("ROWID"); loaderIconIdx = cursor.getColumnIndex("loader_icon");
		loaderCaptionIdx = cursor.getColumnIndex("loader_caption"); 
        puzzleTypeIdx = cursor.getColumnIndex("puzzle_type"); 
        puzzleNameIdx = cursor.getColumnIndex("name");
        puzzleMessageIdx = cursor.getColumnIndex("message");
        puzzleMessageReadIdx = cursor.getColumnIndex("message_read");
        puzzleClassIdx = cursor.getColumnIndex("class"); 
        puzzlePackIdx = cursor.getColumnIndex("puzzle_pack"); 
        puzzleSolvedIdx = cursor.getColumnIndex("puzzle_solved");
        authorIdx = cursor.getColumnIndex("author");
        puzzleDifficultyIdx = cursor.getColumnIndex("puzzle_difficulty");
        puzzleHardsolveIdx = cursor.getColumnIndex("puzzle_hardsolve");
        calculatedDifficultyIdx = cursor.getColumnIndex("calculated_difficulty");
	}
	/**
	 * Reads declared difficulty, type, computed difficulty and the hardsolve value from the
	 * current row and leaves the choice of drawable to PuzzleGridHelper; an off-row cursor gets
	 * the unknown-difficulty drawable.
	 */
	static int getDifficultyResourceId (Cursor cursor) {
		float difficulty;
		int hardsolve;
		float calculatedDifficulty;
		String puzzleType;
		if (cursor==null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
			MT.w(TAG, "getDifficultyResourceId("+cursor+")"+(cursor==null?"cursor==null":
				((cursor.isBeforeFirst() ? " cursor.isBeforeFirst" : "")+
				 (cursor.isAfterLast() ? " cursor.isAfterLast" : ""))));
			return R.drawable.difficulty_g_unknown;
		}
		difficulty = cursor.getFloat(puzzleDifficultyIdx);
		puzzleType = cursor.getString(puzzleTypeIdx);
		calculatedDifficulty = cursor.getFloat(calculatedDifficultyIdx);
		hardsolve = cursor.getInt(puzzleHardsolveIdx);
		return PuzzleGridHelper.getDifficultyResource(puzzleType, difficulty, hardsolve, calculatedDifficulty);
	}
	/**
	 * Returns -1, meaning no message icon, when the cursor is off a row or when the M.strEq checks
	 * on both name and message hold; otherwise picks the read or unread icon, where any
	 * message_read value above zero counts as read.
	 */
	static int getMessageResourceId(Cursor cursor) {
		String message;
		String name;
		boolean messageRead;
		if (cursor==null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
			MT.w(TAG, "getMessageResourceId("+cursor+")"+(cursor==null?"cursor==null":
				((cursor.isBeforeFirst() ? " cursor.isBeforeFirst" : "")+
				 (cursor.isAfterLast() ? " cursor.isAfterLast" : ""))));
			return -1;
		}
		name = cursor.getString(puzzleNameIdx);
		message = cursor.getString(puzzleMessageIdx);
		messageRead = cursor.getInt(puzzleMessageReadIdx)>0;
		if (M.strEq(name, "", "") 
				&& M.strEq(message, "", "")) return -1;
		return messageRead ? R.drawable.message_read : R.drawable.message_new;
	}
	/**
	 * Decodes the placeholder into the static cache only when it is empty; after activityDestroy
	 * clears it, the next call decodes it anew.
	 */
	static Bitmap getDefaultBitmap (Context context) {
		if (defaultBitmap == null) {
			defaultBitmap = MT.decodeResourceBitmap(context, R.drawable.nullimage, Bitmap.Config.RGB_565);
		}
		return defaultBitmap;
	}
	public void selectionChanged(int position, long rowId) {
		puzzleAdapter.selectionChanged(position, rowId);
	}
	public long[] getAllRowIds() {
		return puzzleAdapter.getAllIds();
	}

	/**
	 * Adapter over the current cursor whose cells are PuzzleItem slots filled by ItemLoaderThread;
	 * a slot is null until loaded and may be set back to null when it leaves the retained window.
	 */
	public class PuzzleAdapter extends BaseAdapter {
		/**
		 * The cursor's row position is moved by both the UI thread and the loader, so its moves
		 * are made while holding the loader monitor.
		 */
		private Cursor multiThreadCursor; 
		private PuzzleItem[] multiThreadItems = null;
		/**
		 * Position most recently asked for by the grid, or set by openCursor to the last used row;
		 * the loader centres its window here and ends when it finds -1.
		 */
		private int multiThreadPosition = -1;
		ItemLoaderThread itemLoaderThread = new ItemLoaderThread(); 
		long multiThreadRowIds[] = new long[16];
		int multiThreadRowIdCnt = 0;
		private Context context; 
		/**
		 * Returned by getItem whenever no real item can be produced, so getView always has
		 * something to draw.
		 */
		PuzzleItem defaultPuzzleItem;

		public PuzzleAdapter(Context ctx) {
			context = ctx;
			defaultPuzzleItem = new PuzzleItem();
		}
		
		/**
		 * Reads the row id that getView stores as a tag on each cell, where -1 marks a separator
		 * or default cell; a tag that is not a Long gives null after MT.messageBox.
		 */
		public Long getRowIdByView(View view) {
			Long rowId;
			Object o = view.getTag( R.string.loadPuzzleRowIdTagKey );
			if (o instanceof Long) rowId = (Long)o; else {
				MT.messageBox("getRowIdByView("+view+")", "o is not a Long:"+o+" ("+o.getClass().getSimpleName()+")");
				rowId = null;
			}
			return rowId;
		}

		/**
		 * Walks every cursor row while holding the lock, so the loader waits for the whole scan;
		 * returns true at the first selected row whose difficulty drawable matches.
		 */
		public boolean selectionHasDifficulty(HashSet<Long> selIds, int difficultyResourceId) {
			synchronized(itemLoaderThread) {
				for (multiThreadCursor.moveToFirst(); multiThreadCursor.isAfterLast() == false; multiThreadCursor.moveToNext()) {
					long rowId = getRowId(multiThreadCursor); 
					if (selIds.contains(rowId) && getDifficultyResourceId(multiThreadCursor)==difficultyResourceId) return true;
				}
			}
			return false;
		}
		public void cleanup() {
			MT.d(TAG, "cleanup()");
			if (multiThreadCursor != null) closeCursor();
		}
		/**
		 * Closing the cursor, releasing the slots and waking the loader happen under one lock, so
		 * the loader, which checks the cursor under the same lock, sees them together and ends its
		 * loop.
		 */
		private void closeCursor () {
			MT.d(TAG, "closeCursor() cursor:"+multiThreadCursor);
			synchronized(itemLoaderThread) {
				PuzzleSqlHelper.closePuzzleBrowserCursor(context, multiThreadCursor);
				multiThreadCursor = null;
				for (int i = 0; i < multiThreadItems.length; i++) {
					PuzzleItem item = multiThreadItems[i];
					if (item != null) {
						item.cleanup();
						multiThreadItems[i] = null;
					}
				}
				itemLoaderThread.notify();
			}
		}
		/**
		 * Swaps in the helper's cursor only when it differs from the current one or is null; a new
		 * cursor resets the column indexes and sizes the slot array to its row count, and a null
		 * one leaves an empty array.
		 */
		private void openCursor(boolean forceReopen) {
			synchronized(itemLoaderThread) {
				Cursor tmpCursor = puzzleGridHelper.reopenCursor(multiThreadCursor, forceReopen);
				if (tmpCursor != multiThreadCursor 
						|| tmpCursor == null 
						) {
					multiThreadCursor = tmpCursor;
					if (multiThreadCursor != null) {
						initColumnIndexes(multiThreadCursor);
						multiThreadItems = new PuzzleItem[multiThreadCursor.getCount()];
						multiThreadPosition = -1;
						Set<Long> availableSelection = new HashSet<Long>();
						// Starts the loader's window at the last used row when present; otherwise
						// the position stays -1 until the grid requests a cell.
						for (multiThreadCursor.moveToFirst(); multiThreadCursor.isAfterLast() == false; multiThreadCursor.moveToNext()) {
							long tmpRowId = getRowId(multiThreadCursor);
							if (tmpRowId == puzzleLoader.lastUsedRowId) multiThreadPosition = multiThreadCursor.getPosition();
							availableSelection.add(tmpRowId);
						}
						// Wakes the loader so it drops work for the old cursor and starts on the
						// new one.
						itemLoaderThread.notify();
					}
					else 
						multiThreadItems = new PuzzleItem[0];
				}
				else return;
			}
			// Page controls are refreshed outside the lock, and only when the cursor was replaced.
			if (captionTextView != null) captionTextView.setText(puzzleLoader.currentPlayMode==null?"null":puzzleLoader.currentPlayMode.caption);
			if (prevPageButton != null) prevPageButton.setImageResource(
					(puzzleLoader.currentPlayMode!=null && puzzleLoader.currentPlayMode.hasPrev())?R.drawable.prev_page:R.drawable.prev_page_disabled);
			if (nextPageButton != null) nextPageButton.setImageResource(
					(puzzleLoader.currentPlayMode!=null && puzzleLoader.currentPlayMode.hasNext())?R.drawable.next_page:R.drawable.next_page_disabled);
		}

		@Override public void finalize() throws Throwable {
			MT.d(TAG, "finalize()");
			super.finalize();
		}
		
		/**
		 * Equals the cursor's row count, or 0 before any cursor and after a null one.
		 */
		@Override public int getCount() {
			synchronized(itemLoaderThread) {
				return multiThreadItems==null?0:multiThreadItems.length;
			}
		}

		/**
		 * Waits in getItem until the item's icon is ready or the time limit passes, then fills a
		 * recycled or newly inflated cell.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap bitmap = null;

			PuzzleItem puzzleItem = getItem(position);

			View item = convertView;
			if (item == null) {
	    		LayoutInflater li = puzzleLoader.getLayoutInflater();
	    		item = li.inflate(MT.isTablet(context) ? R.layout.puzzle_loader_item_tablet : R.layout.puzzle_loader_item, null);
			}
			// The view id encodes the position so selectionChanged can find this cell again.
			item.setId(PuzzleLoaderA.R_ID_PUZZLE_GRID_ITEM_FIRST+position);
			item.setTag(R.string.loadPuzzleRowIdTagKey, Long.valueOf((puzzleItem==null || puzzleItem.rowId == null) ? -1 : puzzleItem.rowId));
			LinearLayout ll = (LinearLayout) item;
			setBackgroundBySelection(ll, puzzleItem);
				TextView txt = (TextView) item.findViewById(R.id.puzzleLoaderItemCaption);
				TextView separatorText = (TextView) item.findViewById(R.id.puzzleLoaderSeparatorText);
				TextView author = (TextView) item.findViewById(R.id.puzzleLoaderItemAuthor);
				ImageView img = (ImageView) item.findViewById(R.id.puzzleLoaderItemImage);
				ImageView difficultyImage = (ImageView) item.findViewById(R.id.puzzleLoaderDifficultyImage);
				ImageView messageImage = (ImageView) item.findViewById(R.id.puzzleLoaderMessageImage);
				
				// Items without a row id or without a bitmap are drawn as separator headers: icon,
				// difficulty and message images are hidden and the header shows the current sort
				// order name.
				if (puzzleItem==null || puzzleItem.rowId == null || puzzleItem.bitmap == null) {
					if (img != null) { 
						img.setImageResource(R.drawable.separator);
						img.setVisibility(View.GONE);
					}
					if (txt != null) {
						txt.setTextColor(0xff0000c0);
						txt.setText(puzzleItem==null?"null":puzzleItem.caption);
					}
					if (difficultyImage != null) {
						difficultyImage.setImageBitmap(null);
						difficultyImage.setVisibility(View.GONE);
					}
					if (messageImage != null) {
						messageImage.setVisibility(View.GONE);
					}
					if (author !=null ) {
						author.setTextColor(0xff0000c0);
						author.setText(""); 
					}
					if (separatorText !=null ) {
						String headerText;
						try {
							// If reading the value code with the normal name list throws, the list
							// with all entries enabled is tried instead.
							headerText = MT.getSpinnerValueCode(context, puzzleLoader.orderBySpinner, R.array.puzzleLoader_orderBy_names);
						} catch (Exception anyE) {
							headerText = MT.getSpinnerValueCode(context, puzzleLoader.orderBySpinner, R.array.puzzleLoader_orderBy_namesAllEnabled);
						}
						separatorText.setText(headerText);
						separatorText.setTextColor(0xff0000c0);
						separatorText.setVisibility(View.VISIBLE);
					}
				} 
				else {
					int color;
					
					// Packs that PuzzlePack treats as free get the free colour, or the user colour
					// when everything is enabled and the M.strEq check on the pack holds; every
					// other pack gets the paid colour.
					if (puzzleItem==null || PuzzlePack.isFreePuzzlePack(puzzleItem.puzzlePack)) {
						if (puzzleLoader.allEnabled==true && puzzleItem!=null && M.strEq(puzzleItem.puzzlePack, "", ""))
							color = PuzzleLoaderA.userCaptionColor;
						else 
							color = PuzzleLoaderA.freeCaptionColor;
					} else {
						color = PuzzleLoaderA.paidCaptionColor;
					}
					
					if (img != null) {
						bitmap = puzzleItem.bitmap;
						img.setImageBitmap(bitmap);
						img.setVisibility(View.VISIBLE);
					}
					if (txt != null) {
						txt.setTextColor(color);
						txt.setText(puzzleItem==null?"null":puzzleItem.caption);
					}
					if (difficultyImage!= null) {
						difficultyImage.setImageResource(puzzleItem.difficultyResourceId);
						difficultyImage.setVisibility(View.VISIBLE);
					}
					if (messageImage!= null) {
						if (puzzleItem.messageResourceId == -1) messageImage.setVisibility(View.GONE);
						else {
							messageImage.setVisibility(View.VISIBLE);
							messageImage.setImageResource(puzzleItem.messageResourceId);
						}
					}
					
					if (author !=null ) {
						author.setTextColor(color);
						author.setText(
								puzzleItem!=null 
								&& puzzleItem.rowId!=null
								&& puzzleItem.author!=null
								?puzzleItem.author:""); 
					}
					if (separatorText !=null ) {
						separatorText.setVisibility(View.GONE);
					}
				}
			return item;
		}

		/**
		 * Selected rows get a half-transparent green background; others are set fully transparent,
		 * which also clears the colour left on a recycled cell.
		 */
		private void setBackgroundBySelection(View item, PuzzleItem puzzleItem) {
			if (puzzleItem!=null && puzzleLoader.puzzleIsSelected(puzzleItem.rowId)) {
				item.setBackgroundColor(0x8000ff00);
			} else {
				item.setBackgroundColor(0x00000000);
			}
		}

		/**
		 * Cells whose row id resolves to -1, such as separators, cannot be clicked.
		 */
		@Override public boolean isEnabled(int position) {
			return getItemId(position) != -1;
		}

		@Override public boolean areAllItemsEnabled() { return false; }

		/**
		 * Linear scan of the cursor; the cursor row position it returns equals the slot index, and
		 * -1 means not found or no cursor.
		 */
		public int findItemPosition(long rowId) {
			MT.d(TAG, "findItemPosition("+rowId+")");
			if (multiThreadCursor != null) {
				synchronized(itemLoaderThread) {
					for (multiThreadCursor.moveToFirst(); multiThreadCursor.isAfterLast() == false; multiThreadCursor.moveToNext()) {
						long tmpRowId = getRowId(multiThreadCursor);
						if (tmpRowId == rowId) return multiThreadCursor.getPosition();
					}
				}
			} else MT.w(TAG, "findItemPosition("+rowId+") multiThreadCursor:"+multiThreadCursor);
			return -1;
		}
		
		/**
		 * Builds a replacement loader as a minimum-priority daemon; it is not started here,
		 * getItem starts it.
		 */
		void createItemLoaderThread() {
			itemLoaderThread = new ItemLoaderThread();
			itemLoaderThread.setDaemon(true);
			itemLoaderThread.setName("ItemLoader");
			itemLoaderThread.setPriority(Thread.MIN_PRIORITY);
		}
		/**
		 * Points the loader at this position, then polls every 10 ms for a slot with a decoded
		 * bitmap. Sleep time goes into gaveUpCounter and moves to totalGaveUpCounter every 1000
		 * ms: 100 empty sleeps make 1000 ms, and after 300 the total reaches 3000 ms and
		 * defaultPuzzleItem is returned.
		 */
		@Override
		public PuzzleItem getItem(int position) {
			long gaveUpCounter = 0;
			long totalGaveUpCounter = 0;
			PuzzleItem tmpItem;
			
			synchronized(itemLoaderThread) {
				multiThreadPosition = position;
				itemLoaderThread.notify();
				tmpItem = null;
			}
			boolean gaveup = false;
			// wait for the loader thread to fill in the item and its bitmap
			for (;tmpItem == null || tmpItem.bitmap == null;) {
				// A closed cursor or a position past the slot array ends the wait early with the
				// default item.
				if (multiThreadCursor == null || multiThreadItems.length <= position) {
					MT.w(TAG, "getItem("+position+") returning defaultPuzzleItem as cursor:"+multiThreadCursor+" items.length:"+multiThreadItems.length);
					return defaultPuzzleItem;
				}
				synchronized(itemLoaderThread) {
					// The loader ends whenever it finds no position or no cursor, and the
					// adapter's first loader object is never started, so the thread is (re)started
					// on demand here.
					if (!itemLoaderThread.isAlive()) {
						MT.d(TAG, "getItem() itemLoaderThread is not alive, restarting..."); 
						createItemLoaderThread();
						itemLoaderThread.start();
					}
					tmpItem = multiThreadItems[position];
				}
				if (tmpItem == null || tmpItem.bitmap == null) {
					int toSleep = 10;
					try {
						Thread.sleep(toSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					gaveUpCounter+=toSleep;
					if (gaveUpCounter >= 1000) {
						totalGaveUpCounter += gaveUpCounter;
						gaveUpCounter = 0;
						if (totalGaveUpCounter >= 3000) {
							gaveup = true;
							break;
						}
						MT.d(TAG, "getItem("+position+") slept for "+totalGaveUpCounter+", CONTINUE!  cursor:"+multiThreadCursor+" Position:"+multiThreadPosition);
						Thread.dumpStack();
					}
				}
			}
			if (gaveUpCounter > 0) MT.d(TAG, "getItem("+position+") slept for "+gaveUpCounter);
			if (gaveup) {
				MT.w(TAG, "getItem("+position+") slept for "+gaveUpCounter+", GAVE UP!  cursor:"+multiThreadCursor+" Position:"+multiThreadPosition);
				return defaultPuzzleItem;
			}
			return tmpItem;
		}

		/**
		 * Prefers the loaded slot's row id; for an unloaded slot it reads the id straight from the
		 * cursor, so isEnabled works before the loader reaches that cell. Without a cursor or out
		 * of range it returns -1.
		 */
		@Override public long getItemId(int position) {
			long itemId = -1; 
			synchronized(itemLoaderThread) {
				if (multiThreadItems != null && multiThreadItems.length > position) {
					PuzzleItem item = multiThreadItems[position];
					if (item == null) {
						if (multiThreadCursor == null) {
							MT.w(TAG, "getItemId("+position+") multiThreadItems["+position+"]=="+item+" cursor:"+multiThreadCursor+" (probably item.isEnabled() called during grid change)");
							if (puzzleLoader.allEnabled==true) Thread.dumpStack();
						} else {
							multiThreadCursor.moveToPosition(position);
							itemId = getRowId(multiThreadCursor);
						}
					} else {
						if (item.rowId != null) itemId = item.rowId;
					}
				} else {
					MT.d(TAG, "getItemId("+position+") multiThreadItems:"+multiThreadItems+(multiThreadItems==null?"":" length:"+multiThreadItems.length)+" (probably item.isEnabled() called during grid change)");
					if (puzzleLoader.allEnabled==true) Thread.dumpStack();
				}
			}
			return itemId;
		}

		/**
		 * Repaints only the one cell, and only if the item at that position still carries the
		 * given row id.
		 */
		public void selectionChanged(int position, long rowId) {
			PuzzleItem item = getItem(position);
			if (item != null && item.rowId != null && item.rowId.longValue() == rowId) {
				View view = PuzzleGrid.this.findViewById(PuzzleLoaderA.R_ID_PUZZLE_GRID_ITEM_FIRST+position);
				if (view != null) setBackgroundBySelection(view, item);
				else MT.w(TAG, "selectionChanged("+position+","+rowId+") view not found by Id");
			} else {
				MT.w(TAG, "selectionChanged("+position+","+rowId+") rowId not found. item:"+item+(item==null?"":" rowId:"+item.rowId));
			}
		}

		/**
		 * Collects positive row ids in cursor order, reading the cursor for unloaded slots; five
		 * rows of which two have no id give an array of three. Returns null before the first
		 * cursor.
		 */
		public long[] getAllIds() {
			long[] ids = null;
			synchronized(itemLoaderThread) {
				if (multiThreadItems != null) {
					int idIdx = 0;
					ids = new long[multiThreadItems.length];
					for (int i = 0; i < ids.length; i++) {
						PuzzleItem item = multiThreadItems[i];
						long rowId;
						if (item != null && item.rowId != null) rowId = multiThreadItems[i].rowId;
						else {
							multiThreadCursor.moveToPosition(i);
							rowId = getRowId(multiThreadCursor);
						}
						if (rowId > 0) ids[idIdx++] = rowId;
					}
					// drop the unused tail
					if (idIdx != ids.length) {
						long[] tmpIds = new long[idIdx];
						for (int i = 0; i < idIdx; i++) tmpIds[i] = ids[i];
						ids = tmpIds;
					}
				}
			}
			return ids;
		}

		/**
		 * One grid cell's data copied from a cursor row; bitmapData holds the raw icon bytes until
		 * decodeBitmap turns them into bitmap.
		 */
		class PuzzleItem {
			Long rowId;
			int difficultyResourceId;
			int messageResourceId;
			String caption;
			String puzzleType;
			String puzzleClass;
			String puzzlePack;
			String author;
			Bitmap bitmap;
			byte[] bitmapData;

			/**
			 * Moves the shared cursor, so it is only called with the loader monitor held. A row id
			 * of -1 is stored as null, which getView draws as a separator.
			 */
			PuzzleItem(Context context, Cursor cursor, int position) {
				cursor.moveToPosition(position);
				rowId = getRowId(cursor);
				if (rowId == -1) rowId = null;
				difficultyResourceId = getDifficultyResourceId(cursor);
				messageResourceId = getMessageResourceId(cursor);
				caption = cursor.getString(loaderCaptionIdx);; 
				puzzleType = cursor.getString(puzzleTypeIdx);; 
				puzzleClass = cursor.getString(puzzleClassIdx);; 
				puzzlePack = cursor.getString(puzzlePackIdx); 
				author =  cursor.getString(authorIdx);
				bitmapData = cursor.getBlob(loaderIconIdx);
				bitmap = null;
			}
			/**
			 * Falls back to the placeholder when there are no bytes or decoding runs out of
			 * memory; the bytes are dropped after any attempt, so a failed decode is not retried.
			 */
			private void decodeBitmap(Context context) {
				if (bitmapData == null) {
					MT.e(TAG, "decodeBitmap() no bitmapData. rowId:"+rowId);
					Thread.dumpStack();
					bitmap = getDefaultBitmap(context);
				} else {
					if (decodeOptions == null) {
						decodeOptions = new BitmapFactory.Options();
						decodeOptions.inDither = false;
						decodeOptions.inDensity = 240;  
						decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
					}
					try {
						bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, decodeOptions);
					} catch (OutOfMemoryError e) {
						MT.w(TAG, "decodeBitmap("+context+"):"+e);
						bitmap = getDefaultBitmap(context);
					}
					bitmapData = null;
				}
			}
			/**
			 * Fallback item: row id -1 rather than null and the placeholder bitmap, so getView
			 * takes its normal branch and shows the fixed caption and author.
			 */
			public PuzzleItem() {
				rowId = (long)-1;
				difficultyResourceId = R.drawable.difficulty_g_unknown;
				messageResourceId = -1;
				caption = "caption";
				author = "author";
				bitmap = getDefaultBitmap(context);
			}

			/**
			 * Only drops the item's reference to its bitmap.
			 */
			void cleanup() {
				if (bitmap != null) {
					bitmap = null;
				}
			}
		}

		/**
		 * Background loader keeping slots filled around multiThreadPosition; it touches the slots
		 * only inside synchronized(this), the object the adapter locks while this is the current
		 * loader.
		 */
		class ItemLoaderThread extends Thread {
			/**
			 * Slots further than retainRange from the position are released, the nearer fillRange
			 * ones are built and decoded, and the gap between keeps loaded slots during small
			 * scrolls.
			 */
			static final int retainRange = 32;
			static final int fillRange = retainRange - 8;
			final String TAG = "MatyiPLThread";
			static final boolean profileLoaderThread = false;
			
			public void run() {
				Cursor cursor = null;
				// prevPosition and cursor remember what the last pass worked on; the thread waits
				// only when neither changed, so a notify arriving mid-pass still leads to another
				// pass.
				for (int prevPosition=-1; ;) {
					synchronized(this) {
						if (prevPosition == multiThreadPosition && cursor == multiThreadCursor) {
							try {
								wait();
							} catch (InterruptedException e) {
								MT.w(TAG, "run() interrupted wait");
							}
						}
					}

					int start = 0;
					int end = 0;
					int fillRangeStart = 0;
					int fillRangeEnd = 0;
					synchronized(this) {
						// With no position or no cursor the thread ends; getItem starts a new one
						// when needed.
						if (multiThreadPosition == -1 || multiThreadCursor == null) {
							MT.d(TAG, "run() no position or no cursor, clean up. items.size:"+(multiThreadItems==null?null:multiThreadItems.length));
							MT.d(TAG, "Exiting thread.");
							break;
						} else {
							// items outside the retain range are released, the fill range gets loaded (rows of 6 items)
							start = Math.max((multiThreadPosition / 6 * 6 - retainRange), 0);
							end = Math.min((multiThreadPosition + retainRange), (multiThreadItems.length - 1));
							fillRangeStart = Math.max((multiThreadPosition / 6 * 6 - fillRange), 0);
							fillRangeEnd = Math.min((multiThreadPosition + fillRange), (multiThreadItems.length - 1));

							
							prevPosition = multiThreadPosition;
							if (cursor != multiThreadCursor) {
								cursor = multiThreadCursor;
							}
							
							for (int i = 0; i < start; i++) {
								if (multiThreadItems[i] != null) {
									multiThreadItems[i] = null;
								}
							}
							for (int i = end; i < multiThreadItems.length; i++) {
								if (multiThreadItems[i] != null) {
									multiThreadItems[i] = null;
								}
							}
							
							// When the requested slot is empty, slots from the fill start up to it
							// are built and its bitmap decoded in this same lock hold, so the
							// waiting getItem is served before the wider fill.
							if (multiThreadItems[multiThreadPosition] == null) {
								for (int i = fillRangeStart; i <= multiThreadPosition; i++) {
									multiThreadItems[i] = new PuzzleItem(context, multiThreadCursor, i);
								}
							}
							if (multiThreadItems[multiThreadPosition].bitmap == null) {
								multiThreadItems[multiThreadPosition].decodeBitmap(context);
							}
						}
					}
						
						// The rest of the fill range is built one slot per lock hold, letting the
						// UI thread take the lock between slots, and stops once a newer position
						// or cursor appears.
						for (int i = fillRangeStart;  i <= fillRangeEnd; i++) {
							synchronized(this) {
								// stop when the position or the cursor has changed
								if (prevPosition != multiThreadPosition || cursor != multiThreadCursor) {
									break;
								}
								
								if (multiThreadItems[i] == null){
									multiThreadItems[i] = new PuzzleItem(context, multiThreadCursor, i);
								}
							}
						}
						// decode bitmaps outward from the current position
						for (int i = multiThreadPosition, j = multiThreadPosition;  i >= fillRangeStart || j <= fillRangeEnd; i--, j++) {
							// i walks down and j up from the position together, so nearer icons
							// decode first: from 50 the order is 50, then 49 and 51, then 48 and
							// 52.
							synchronized(this) {
								// stop when the position or the cursor has changed
								if (prevPosition != multiThreadPosition || cursor != multiThreadCursor) {
									break;
								}
								
								// slots that the fill loop stopped before are left for the next pass
								if (i >= fillRangeStart && multiThreadItems[i] != null) {
									if (multiThreadItems[i].bitmap == null) {
										multiThreadItems[i].decodeBitmap(context);
									}
								}
								if (j <= fillRangeEnd && multiThreadItems[j] != null) {
									if (multiThreadItems[j].bitmap == null) {
										multiThreadItems[j].decodeBitmap(context);
									}
								}
							}
						}
				}
			}
		};
	}
}
