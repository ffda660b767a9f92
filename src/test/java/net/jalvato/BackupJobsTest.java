/*
 * Plays the backup service by calling the backup agent's onBackup and onRestore directly, with two
 * cache files as the state and the transport. A puzzle is solved first so the backup has something
 * to hold. The first test restarts the app and checks that the restore file is consumed and the
 * solved count shows. The second pauses the background executor so the restore import can be
 * cancelled, then checks the app closes and the restore file is kept.
 */
package net.jalvato;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import android.app.Activity;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;

/** Backup and restore of the puzzles through the backup agent. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
	Host host = new Host();

	@After
	public void leave() {
		host.close();
	}

	/** The backup service's part: it runs the agent's backup, then, on a new phone, its restore. */
	File backUpAndRestoreOnANewPhone(Activity p_loader) throws Exception {
		DBBackupAgent agent = Robolectric.setupBackupAgent(DBBackupAgent.class);
		// Both files must exist beforehand, because ParcelFileDescriptor.open without MODE_CREATE
		// fails on a missing file.
		File state = new File(p_loader.getCacheDir(), "state"), data = new File(p_loader.getCacheDir(), "data");
		state.createNewFile();
		data.createNewFile();
		ParcelFileDescriptor newState = ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE);
		ParcelFileDescriptor transport = ParcelFileDescriptor.open(data, ParcelFileDescriptor.MODE_READ_WRITE);
		// The one transport descriptor is written by onBackup and later read back by onRestore. A
		// null old state means no earlier backup.
		agent.onBackup(null, new BackupDataOutput(transport.getFileDescriptor()), newState);
		File backup = new File(p_loader.getFilesDir(), "backuptables.data");
		String saved = new String(Files.readAllBytes(backup.toPath()), "UTF-8");
		assertTrue(saved, saved.startsWith("<PuzzleList>") && saved.contains("name=\"Heart\""));

		// the new phone: no database yet, the backup file arrives through the helper
		host.close();
		// Closing the host and deleting the database stands for the new phone. onRestore must then
		// remove backuptables.data and leave restoretables.data for the next launch.
		p_loader.deleteDatabase("JalvaTo");
		agent.onRestore(new BackupDataInput(transport.getFileDescriptor()), 1, newState);
		assertFalse(backup.exists());
		File restore = new File(p_loader.getFilesDir(), "restoretables.data");
		assertTrue(restore.exists());
		return restore;
	}

	Activity solveAWarmUp() {
		Activity loader = host.launch();
		Player.openTrainingClass(host, loader, "Warm-up");
		Player.openFromGrid(host, loader, "Heart").solve();
		host.settle();
		host.top().onBackPressed();
		host.settle();
		return loader;
	}

	@Test
	public void backedUpPuzzlesAreRestoredAtTheNextStart() throws Exception {
		Activity loader = solveAWarmUp();
		File restore = backUpAndRestoreOnANewPhone(loader);

		host = new Host();
		loader = host.launch();
		assertFalse(restore.exists());
		Player.openTrainingClass(host, loader, "Warm-up");
		assertNotNull(Player.byText(loader.getWindow().getDecorView(), "Warm-up (1/3)"));
	}

	@Test
	public void aCancelledRestoreDoesNotStartAgainAndAgain() throws Exception {
		Activity loader = solveAWarmUp();
		backUpAndRestoreOnANewPhone(loader);

		host = new Host();
		// The paused executor holds the app's background tasks, so the import is still pending
		// while back is pressed twice. runAll then lets the cancelled work complete.
		PausedExecutorService background = new PausedExecutorService();
		host.asyncTasks = background;
		loader = host.launch();
		Activity restoring = host.top();
		assertTrue(restoring instanceof PuzzleActivity);
		// back twice cancels the import
		restoring.onBackPressed();
		restoring.onBackPressed();
		background.runAll();
		host.settle();
		// the app closes, and the restore waits for the next start
		assertTrue(loader.isFinishing());
		assertNull(host.top());
		assertTrue(new File(loader.getFilesDir(), "restoretables.data").exists());
	}
}
