/*
 * Backs up and restores one file in the app's files directory through the platform backup
 * framework, using the FileBackupHelper registered in onCreate. Before a backup the file is
 * refreshed, either from a restored copy that is still present or by calling
 * PuzzleSqlHelper.createBackupFile. After a restore, the received file is renamed to the restore
 * name.
 */
package net.jalvato;

import android.annotation.SuppressLint;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import eu.cyvevan.matyibase.MT;

import java.io.File;
import java.io.IOException;

@SuppressLint("NewApi")
public class DBBackupAgent extends BackupAgentHelper {

    private static final String TAG 
    	= "MatyiDBBkp";	

    /**
     * Static, so it lasts only as long as the process; because it starts at 0, a first backup
     * while uptime is under 10000 ms also skips the refresh.
     */
    private static long lastBackupUptimeMilis = 0;
    
    @Override
    public void onCreate() {
        FileBackupHelper puzzle_backup 
           = new FileBackupHelper(this, PuzzleSqlHelper.backup_fname);
        addHelper("puzzle_backup", puzzle_backup);
    }
    
    @Override
    public void onBackup(
    	ParcelFileDescriptor oldState, BackupDataOutput data,
		ParcelFileDescriptor newState) throws IOException {
    	final long now = SystemClock.uptimeMillis();
    	// The refresh is skipped when the previous one was under 10 s ago: last=50000 with
    	// now=55000 skips, while now=60000 refreshes. super.onBackup still runs either way,
    	// sending the file as it already stands.
    	if ((now >= lastBackupUptimeMilis) &&
    		(now < (lastBackupUptimeMilis + 10000))){
			Log.d(TAG, "onBackup() skipping db export, elapsed since last backup:"+
					(now - lastBackupUptimeMilis));
    	}else{
			Log.d(TAG, "onBackup() begin");
		    File rest = new File(
				this.getFilesDir() + "/" + PuzzleSqlHelper.restore_fname);
		    // A restored file that is still present is passed with the backup path to MT.copy
		    // instead of producing a fresh backup file.
		    if (rest.exists()){
		    	Log.d(TAG, "onBackup() restore file found, copying.");
			    File back = new File(
				this.getFilesDir() + "/" + PuzzleSqlHelper.backup_fname);
			    MT.copy(rest, back);
		    }else{
		    	PuzzleSqlHelper.createBackupFile(this);
		    }
		    lastBackupUptimeMilis = now;
    	}
		super.onBackup(oldState, data, newState);
		Log.d(TAG, "onBackup() end.");
    }

    @Override
	public void onRestore(BackupDataInput data, int appVersionCode, 
    	ParcelFileDescriptor newState) throws IOException {
    	
		Log.d(TAG, "onRestore() begin");
    	// The helper writes the received data first, so the backup file can only be checked for
    	// after this call.
    	super.onRestore(data, appVersionCode, newState);
	    File back = new File(
		this.getFilesDir() + "/" + PuzzleSqlHelper.backup_fname);
	    if (back.exists()){
	    	Log.d(TAG, "onRestore() found backup file");
		    File rest = new File(
			this.getFilesDir() + "/" + PuzzleSqlHelper.restore_fname);
	    	// A failed rename throws, so the error reaches the caller of onRestore instead of
	    	// leaving the data only under the backup name.
	    	if (!back.renameTo(rest)){
			    throw new IOException(
				    "onRestore() failed to rename "+
					back+" to "+rest);
	    	}	    	
	    }else{
			Log.w(TAG, "onRestore() backup file not found.");	    	
	    }
		Log.d(TAG, "onRestore() end");
    }

}
