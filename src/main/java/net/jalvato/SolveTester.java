/*
 * Runs a puzzle solver on a background thread for the latest puzzle the UI asked for, and reports
 * progress after each round to a requester it holds only weakly. The UI thread writes the
 * requested* fields under the lock on this and cancels any running solve. run polls until the
 * requested def or state is a different object from the one last taken into solveTest, then waits
 * until requests have stopped changing for 200 ms. Under the same lock it copies the request into
 * solveTest and sets up solverLogic. It then runs a simple solve followed by hard-solve rounds,
 * and after each round it copies cell bits into table and hard and calls the requester. The thread
 * exits once the requester has been garbage collected.
 */
package net.jalvato;

import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.MT;

import java.lang.ref.WeakReference;

public class SolveTester extends Thread {
	static final String TAG = "MatyiSTester";

	/**
	 * The tester holds the target only weakly and calls this method on its own thread after every
	 * solve round, and once more after an exception.
	 */
	public static interface SolveRequester {
		public void testerThread__onSolveTestUpdate(SolveTest p_result);
	}

	/**
	 * Result of one solve. table holds each cell's bits as last read from the solver, hard holds
	 * the round in which a cell changed to a single bit, and hardsolve counts rounds that settled
	 * at least one cell.
	 */
	public static class SolveTest {
		static final String TAG = "MatyiSTest";
		public String name;
		public String puzzleType;
		public String puzzleDef;
		public String puzzleState;
		public String generatedDef;
		public int[][] table;
		public int[][] hard;
		public boolean valid;
		public boolean finished;
		public boolean completed;
		public int difficulty;
		public int hardsolve;

		public SolveTest(String p_name) {
			name = p_name;
			puzzleType = null;
			puzzleDef = null;
			puzzleState = null;
			generatedDef = null;
			table = null;
			hard = null;
			valid = false;
			finished = false;
			completed = false;
			difficulty = -1;
			hardsolve = 0;
		}

		public void initSolveMaps(PuzzleLogic p_puzzleLogic) {
			// Capacity is the larger side, so a 10-row, 15-column puzzle asks for 15. Only cells
			// inside rows x cols are written below, and the rest keep whatever they held.
			ensureCapacity(Math.max(p_puzzleLogic.rows, p_puzzleLogic.cols));
			for (int r = p_puzzleLogic.rows-1; r >= 0; --r) {
				for (int c = p_puzzleLogic.cols-1; c >= 0; --c) {
					table[r][c] = p_puzzleLogic.getBits(r, c);
					hard[r][c] = 0;
				}
			}
		}

		/**
		 * Needs initSolveMaps to have run first. A cell that changes to a single bit gets the
		 * current round number in hard, while a change to several bits only updates table. If
		 * round 3 settles two cells, both get 3 and hardsolve rises by one, because it counts
		 * rounds, not cells.
		 */
		public void updateSolveMaps(PuzzleLogic p_puzzleLogic, int p_roundCnt) {
			boolean hardFound = false;
			for (int r = p_puzzleLogic.rows-1; r >= 0; --r) {
				for (int c = p_puzzleLogic.cols-1; c >= 0; --c) {
					int oldV = table[r][c];
					int newV = p_puzzleLogic.getBits(r, c);
					if (oldV != newV) {
						table[r][c] = newV;
						if (JalvaTo.isSingleBit(newV)) {
							hard[r][c] = p_roundCnt;
							hardFound = true;
						}
					}
				}
			}
			if (hardFound) {
				hardsolve++;
			}
		}

		/**
		 * Reallocates both arrays only when table is missing or has fewer rows than p_size. Old
		 * contents are dropped, and a larger existing array is never shrunk.
		 */
		public void ensureCapacity(int p_size) {
			if (table == null || table.length < p_size) {
				table = M.createIntArray(p_size, p_size);
				hard = M.createIntArray(p_size, p_size);
			}
		}

		/**
		 * Every field is compared by reference (== on the strings and arrays), so this detects a
		 * different object, not different content. Copying happens only while the caller holds the
		 * lock on SolveTester.class; otherwise it logs an error with a stack trace and returns
		 * false. The arrays are shared by assignment, not duplicated.
		 */
		public boolean synchronize_copyResults(SolveTest p_results, boolean p_verbose) {
			boolean copied = false;
			if (puzzleDef == p_results.puzzleDef &&
					puzzleState == p_results.puzzleState &&
					generatedDef == p_results.generatedDef &&
					table == p_results.table &&
					hard == p_results.hard &&
					valid == p_results.valid &&
					finished == p_results.finished &&
					completed == p_results.completed &&
					difficulty == p_results.difficulty &&
					hardsolve == p_results.hardsolve) {
				if (p_verbose) MT.d(TAG, name+".copyResults("+p_results.name+"): nothing to copy");
			} else {
				MT.d(TAG, name+".copyResults("+p_results.name+")");
				if (!Thread.holdsLock(SolveTester.class)) {
					MT.e(TAG, "synchronize_copyResults("+p_results.name+") called unsynchronized!");
					M.printStackTrace();
				} else {
					puzzleDef = p_results.puzzleDef;
					puzzleState = p_results.puzzleState;
					generatedDef = p_results.generatedDef;
					table = p_results.table;
					hard = p_results.hard;
					valid = p_results.valid;
					finished = p_results.finished;
					completed = p_results.completed;
					difficulty = p_results.difficulty;
					hardsolve = p_results.hardsolve;
					copied = true;
				}
			}
			return copied;
		}
	}

	/**
	 * When the referent is cleared, run stops at its next check.
	 */
	WeakReference<SolveRequester> weak_requester;
	PuzzleLogic solverLogic;
	/**
	 * The UI thread writes these under the lock on this, and run polls them without the lock.
	 */
	volatile String requestedPuzzleType;
	volatile String requestedPuzzleDef;
	volatile String requestedPuzzleState;
	volatile String requestedSolveVerifyState;
	public SolveTest solveTest;

	/**
	 * Daemon at minimum priority, so it does not keep the process from exiting.
	 */
	public SolveTester(SolveRequester p_requester) {
		weak_requester = new WeakReference<SolveRequester>(p_requester);
		requestedPuzzleType = null;
		requestedPuzzleDef = null;
		requestedPuzzleState = null;
		solverLogic = null;
		solveTest = new SolveTest("tester");
		setPriority(MIN_PRIORITY);
		setDaemon(true);
		setName("SolveTester");
	}

	/**
	 * Cancelling makes the round loop in run end, and the next pass picks up this request. Passing
	 * the same string objects as the last started solve starts nothing new, because run compares
	 * references.
	 */
	public void uiThread_requestTest(
			String p_puzzleType,
			String p_puzzleDef,
			String p_puzzleState,
			String p_solveVerifyState) {
		synchronized (this) {
			requestedPuzzleType = p_puzzleType;
			requestedPuzzleDef = p_puzzleDef;
			requestedPuzzleState = p_puzzleState;
			requestedSolveVerifyState = p_solveVerifyState;
			if (solverLogic != null) {
				solverLogic.uiThread_cancelSolve();
			}
		}
	}

	/**
	 * The request stays unchanged, so a cancelled solve is reported invalid and run then waits
	 * until a different request arrives.
	 */
	public void uiThread_cancelTest() {
		if (solverLogic != null) {
			solverLogic.uiThread_cancelSolve();
		}
	}

	@Override
	public void run() {
		MT.d(TAG, "SolveTester.run() Thread started.");
		while (weak_requester.get() != null) {
			/* wait until something new shows up */
			boolean exit = false;
			// Polls every 100 ms.
			while (requestedPuzzleDef == solveTest.puzzleDef &&
					requestedPuzzleState == solveTest.puzzleState) {
				M.sleep(100);
				if (weak_requester.get() == null) {
					exit = true;
					break;
				}
			}
			if (exit) break;

			MT.d(TAG, "SolveTester.run() delay...");
			/* wait a bit for consistency */
			int delayCnt = 0;
			// The 200 ms window restarts whenever either reference changes. With requests at 0 ms
			// and 120 ms, the check at 150 ms resets the counter and the solve begins about 350 ms
			// in.
			String prevRequestedPuzzleDef = requestedPuzzleDef;
			String prevRequestedPuzzleState = requestedPuzzleState;
			while (delayCnt < 200) {
				M.sleep(50);
				delayCnt += 50;
				if (prevRequestedPuzzleDef != requestedPuzzleDef ||
						prevRequestedPuzzleState != requestedPuzzleState) {
					prevRequestedPuzzleDef = requestedPuzzleDef;
					prevRequestedPuzzleState = requestedPuzzleState;
					delayCnt = 0;
				}
			}

			/* ===== do solve ===== */
			MT.d(TAG, "SolveTester.run() solve begin...");
			try {
				String solveVerifyState;
				// This uses the same lock as uiThread_requestTest, so solveTest gets one
				// consistent request and a concurrent cancel reaches the solver only before or
				// after this setup. Because def and state are recorded here, a failed or cancelled
				// solve is not retried for the same request.
				synchronized (this) {
					solveVerifyState = requestedSolveVerifyState;
					solveTest.puzzleType = requestedPuzzleType;
					solveTest.puzzleDef = requestedPuzzleDef;
					solveTest.puzzleState = requestedPuzzleState;
					solveTest.generatedDef = null;
					solveTest.valid = true;
					solveTest.finished = false;
					solveTest.completed = false;
					solveTest.hardsolve = 0;

					solverLogic = PuzzleLogic.ensureLogicType(solverLogic, solveTest.puzzleType);
					solverLogic.setTableDef(solveTest.puzzleDef);
					solverLogic.setupSolveVerify(solveVerifyState);
					solverLogic.beginSolve();
				}

				/* mosaic: generate a definition from the given state */
				if (solverLogic instanceof MosaicLogic &&
						solveVerifyState == null &&
						solveTest.puzzleState != null) {
					// For mosaic logic with a state but no verify state, the state is loaded,
					// trivia rules are generated from it, the table is parsed into generatedDef,
					// and the state is then set to null before solving.
					solverLogic.setTableState(solveTest.puzzleState, '?');
					((MosaicLogic)solverLogic).generateTriviaRules(false);
					solveTest.generatedDef = solverLogic.parseTable();
					solverLogic.setTableState(null, '?');
				}

				/* simple solve */
				solverLogic.doSimpleSolve();

				// Round 0 only reports the simple solve, and hard solving starts at round 1.
				// roundCnt is the value stored in hard.
				int roundCnt = 0;
				while (!solveTest.finished) {
					// Cancellation is checked before completion, so a cancelled solve is reported
					// invalid even when its table is complete.
					if (solverLogic.solveCancelled()) {
						MT.d(TAG, "solveRound Cancelled");
						solveTest.valid = false;
						solveTest.finished = true;
					} else if (solverLogic.tableIsComplete()) {
						MT.d(TAG, "solveRound tableIsComplete");
						solveTest.finished = true;
						solveTest.completed = true;
					} else {
						/* hard solve */
						if (roundCnt > 0) {
							// A negative result marks the puzzle invalid, zero ends the solve
							// uncompleted, and a positive result goes on to another round.
							int tmpres = solverLogic.doHardSolve();
							if (tmpres <= 0) {
								MT.d(TAG, "SolveTester.run() doHardSolve() returned:"+tmpres+
										" state:"+solverLogic.getTableState());
							}
							if (tmpres < 0) {
								solveTest.valid = false;
								solveTest.finished = true;
							} else if (tmpres == 0) {
								solveTest.finished = true;
							}
						}
					}
					if (solveTest.finished) {
						solveTest.difficulty = solverLogic.endSolve();
						MT.d(TAG, "SolveTester.run() solveRound finished, difficulty:"+solveTest.difficulty);
					}

					// Cells already single after round 0 keep 0 in hard.
					if (roundCnt == 0) {
						solveTest.initSolveMaps(solverLogic);
					} else {
						solveTest.updateSolveMaps(solverLogic, roundCnt);
					}
					MT.d(TAG, "SolveTester.run() solveRound complete, valid:"+solveTest.valid+
							" finished:"+solveTest.finished+" completed:"+solveTest.completed+
							" hard:"+solveTest.hardsolve);

					/* notify requester */
					SolveRequester requester = weak_requester.get();
					// The callback gets the live solveTest, not a copy, and this thread keeps
					// changing it in later rounds.
					if (requester == null) {
						exit = true;
						break;
					}
					requester.testerThread__onSolveTestUpdate(solveTest);
					++roundCnt;
				} // while (!finished)
			} catch (Exception e) {
				// Any exception ends the solve as invalid and finished, and notifies the requester
				// if it is still reachable.
				MT.d(TAG, "SolveTester.run() Exception "+e);
				e.printStackTrace();
				solveTest.valid = false;
				solveTest.finished = true;
				SolveRequester requester = weak_requester.get();
				if (requester != null) requester.testerThread__onSolveTestUpdate(solveTest);
			}
			if (exit) break;
		}
		MT.d(TAG, "SolveTester.run() weak_requester gone, exiting...");
	}
}
