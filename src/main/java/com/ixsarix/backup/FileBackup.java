package com.ixsarix.backup;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.HashStore;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.activities.RestoreListener;
import com.ixsarix.commands.DatapostCommand;
import com.ixsarix.core.ActivationState;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.StringTokenizer;

/**
 * The actual backing up of file
 */
public class FileBackup implements CommandListener {
	/**
	 * Number of backups in progress across all instances; isBackupRunning reports true while it is
	 * above zero. It is raised before the metadata post and lowered when a run ends, and is
	 * clamped so it never goes below zero.
	 */
	private static int runningCount = 0;
	WeakReference<RestoreListener> progressDisplayer = new WeakReference<RestoreListener>(null);
	Context context;
	BackupState state = BackupState.IDLE;
	int chunkSizeKb = 0;
	ActivationState cancelFlag = new ActivationState(); 
	private boolean serverReplied = false;
	CommandDispatcher commandRequest = null;
	DataTypes dataType;
	HashStore storage;
	FileInfo fileInfo;
	private boolean backgroundMode;
	public FileBackup(Context accessContext, FileInfo fileInfo, 
			RestoreListener progressDisplay) {
		// The application context and a weak listener reference let the screen be collected while
		// a backup runs. After that, UI updates do nothing.
		context = (Context) accessContext.getApplicationContext();
		storage = HashStore.getInstance(accessContext.getApplicationContext());
		dataType = fileInfo.dataType;
		this.fileInfo = fileInfo;
		backgroundMode = SettingsStore.getInstance(context).isBackgroundMode();
		setProgressDisplayer(progressDisplay);
		try {
			chunkSizeKb = Integer.parseInt(
				ConfigManager.getInstance(context)
					.getConfig(ConfigManager.Configuration.FILE_CHUNK_SIZE_KB).getValue());
		} catch (Exception e) {
			Logger.error("FileBackup", "", e);
		}
	}
	
    public synchronized boolean setBackgroundMode(boolean requestedMode) {
        backgroundMode = requestedMode;
        return backgroundMode;
    }
	
	public void backupData2() {
		state = BackupState.SENDING_DATA;
		Logger.debug("FileBackup", "Resuming Cancel obj");
		// Clears any cancel left over from an earlier run, so the new upload loop is not stopped
		// at once.
		cancelFlag.resume();
		Logger.debug("FileBackup", "Updating UI");
		updateUI2();
		FileInputStream is = null;
		int fileNo = ConfigManager.getInstance(context).getNextFileCount();
		int chunkSize = chunkSizeKb * 1024;
		// The progress scale has one slot per whole chunk plus one for the metadata. For example,
		// with 512 KB chunks (524288 bytes) and a 1572864-byte file, totalMBytes is 3 and
		// maxProgress is (3+1)*10 = 40. chunkSizeKb must be positive for this division.
		int totalMBytes = (int) (fileInfo.fileSize / chunkSize);
		try {
			File fileToBackup = new File(fileInfo.path);
			
			if (!fileToBackup.exists()) {
				state = BackupState.FILE_NOT_FOUND;
				return;
			}
			if (!fileToBackup.canRead()) {
				state = BackupState.CANNOT_READ_FILE;
				return;
			}
			
			int sizeLimit = 
				ConfigManager.getInstance(context).getIntConfig(
					ConfigManager.Configuration.FILE_SIZE_LIMIT_TO_BACKUP_IN_GIGABYTES);
			if (sizeLimit > 0) {
				// The limit is widened to long before multiplying, since 2 GB or more overflows
				// int. A limit of zero or less turns the check off.
				if (fileToBackup.length() > (long) sizeLimit * 1024L * 1024L * 1024L) {
					state = BackupState.FILE_SIZE_TO_BIG;
					return;
				}
			}
			Logger.debug("FileBackup", "Starting backup");
			DatapostCommand dpCmd = 
				(DatapostCommand) CommandManager.getInstance(context).createCommand(Commands.DATAPOST.toString());
			String metaData = buildMetaData(
					fileNo, fileInfo.name, 
					fileInfo.path, fileInfo.dateText, fileInfo.fileSize); 
			if(Logger.isLoggable("FileBackup", Log.DEBUG)) {
				Logger.debug("FileBackup","postData= " + dpCmd + "  metaData= " + metaData);
			}
			dpCmd.appendData(metaData.getBytes());
			
			//Sending the meta data first
			serverReplied = false;
			Logger.debug("FileBackup", "Sending meta data");
	        //increase the running count by 1 before send command
	        runningCount += 1;
			commandRequest = dpCmd.createDatapost(
							false, 0, fileNo, cancelFlag, 
							this, -1, backgroundMode);
			// The actual file will take totalMBytes chunks
			// 1 command has been sent
			if (!waitForServerResponse(0, 10, (totalMBytes + 1) * 10)) {
				Logger.error("FileBackup", "waitForServerResponse  false, now return");
				runningCount--;
				if (runningCount < 0) {
					runningCount = 0;
				}
				return;
			}
			Logger.debug("FileBackup", "postData.reset");
			// Clears the metadata from the buffer so it is not sent again with the first chunk.
			dpCmd.reset();
			Logger.debug("FileBackup", "Sending the actual file");
			is = new FileInputStream(fileToBackup);
			int readBytes = 0;
			byte data[] = new byte[chunkSize];
			int offset = 0;
			int uploadedBytes = 0;
			int currentBatchNo = 0;
			while (uploadedBytes < (int)fileInfo.fileSize && !cancelFlag.isCancelled()) {
				readBytes = is.read(data);
				if (Logger.isLoggable("FileBackup", Log.DEBUG)) {
					Logger.debug("FileBackup", "send new bytes , size: " + readBytes);
				}
				// End of stream before the recorded size means the file is now shorter than
				// fileInfo says.
				if (readBytes < 0) {
					Logger.error("FileBackup", "File is corrupt");
					state = BackupState.CANNOT_READ_FILE;
					return;
				}
				uploadedBytes += readBytes;
				//length has to be int
				if (uploadedBytes > (int)fileInfo.fileSize) {
					Logger.error("FileBackup", "File is corrupt");
					state = BackupState.CANNOT_READ_FILE;
					return;
				}
				currentBatchNo++;
				dpCmd.appendData(data, 0, readBytes);
				serverReplied = false;
				
				// Each chunk carries its byte offset and the total size. The offset moves forward
				// only after the server has replied to that chunk.
				commandRequest = dpCmd.createDatapost(
								true, offset, fileNo, cancelFlag, 
								this, (int)fileInfo.fileSize, backgroundMode);
				if(!waitForServerResponse(currentBatchNo * 10, 
						(currentBatchNo + 1) * 10, (totalMBytes + 1) * 10)) {
					Logger.error("FileBackup", "waitForServerResponse  false, now return");
					return;
				}
				
				dpCmd.reset();
				offset += readBytes;
				Logger.debug("FileBackup", "send new bytes ok, continue ");
			}
			if (cancelFlag.isCancelled()) {
				Logger.warn("FileBackup", "backup is canceled , return ");
				return;
			}
			Logger.debug("FileBackup", "backup is finished ");
			storage.store(fileInfo.itemId, fileInfo.dataType.mnType, fileInfo.folder);
			state = BackupState.FINISHED;
		} catch (FileNotFoundException e) {
			Logger.error("FileBackup","",e);
			state = BackupState.FILE_NOT_FOUND;
		} catch (IOException e) {
			Logger.error("FileBackup","",e);
			state = BackupState.CANNOT_READ_FILE;
		} catch (Exception e) {
			Logger.error("FileBackup","",e);
			state = BackupState.NETWORK_ERROR;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Logger.error("FileBackup","",e);
				}
			}
			// cancel() moves only SENDING_DATA to CANCELLING. Every way out of a cancelled run
			// ends here as CANCELLED.
			if(state == BackupState.CANCELLING) {
				state = BackupState.CANCELLED;
			}
			if(Logger.isLoggable("FileBackup", Log.DEBUG)) {
				Logger.debug("FileBackup", "backupData()  finally Set state to " + state);
			}
			updateUI2();
			// Resets the progress bar once the run is over, whatever the outcome.
			updateProgress2(0, 1);
	        //decrease the running count by 1
	        runningCount--;
	        if (runningCount < 0) {
	            runningCount = 0;
	        }
		}
	}

	private String buildMetaData(int fileNo, String fileName,
			String path, String dateText, long size) {
		String crc = "";
		return new StringBuilder(100)
			.append("<File>\n")
			.append("<Id>").append(fileNo).append("</Id>\n")
			.append("<Name>").append(fileName).append("</Name>\n")
			.append("<Path>").append(path).append("</Path>\n")
			.append("<Time>").append(dateText).append("</Time>\n")
			.append("<Size>").append(size).append("</Size>\n")
			.append("<CRC>").append(crc).append("</CRC>\n")
			.append("<Action>").append("").append("</Action>\n")
			.append("</File>\n")
			.toString();

	}

	/**
	 * Blocks the caller, polling every 500 ms until a listener callback sets serverReplied.
	 * Progress rises one step per poll but stops at 90% of max. For example, with progress 10 and
	 * max 20 it shows 10 through 18. It returns false on a network or server error, or on a
	 * cancel.
	 */
	protected boolean waitForServerResponse(Integer progress, int max, int maxProgress) {
		Logger.debug("FileBackup","waitForServerResponse ");
		while(!serverReplied) {
			// advance the progress up to 90% of max while waiting
			if(progress <= (max - 0.1 * max) && state != BackupState.CANCELLING) {
				updateProgress2(progress, maxProgress);
				progress += 1;
			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				//Ignore - sleep interrupted
		    }
		}
		Logger.debug("FileBackup","waitForServerResponse updateProgress()");
		updateProgress2(max, maxProgress);
		
		boolean errorState = 
			state == BackupState.NETWORK_ERROR || state == BackupState.SERVER_ERROR 
			|| state == BackupState.SERVER_ERROR_STORAGE_FULL;
		boolean cancelState = 
			state == BackupState.CANCELLING;
		return !(errorState || cancelState);
	}

	protected void setProgressDisplayer(RestoreListener progress) {
		Logger.debug("FileBackup", "setProgressDisplayer ");
		progressDisplayer = new WeakReference<RestoreListener>(progress);
	}

	@Override
	public void onError(Command[] arg0, int statusCode) {
		if (state != BackupState.CANCELLED && state != BackupState.CANCELLING) {
			// A NO_ERROR status leaves serverReplied unset, so the wait keeps going.
			if (statusCode != NetworkError.NO_ERROR.ordinal()) {
				state = BackupState.NETWORK_ERROR;
				serverReplied = true;
			}
		} else {
			serverReplied = true;
		}
	}

	@Override
	public void onSuccess(Command[] dataPostCommand, String reply) {
		if(Logger.isLoggable("FileBackup", Log.DEBUG)) {
			Logger.debug("FileBackup", "Server responded. State is " + state + " server reply: " + reply);
		}
		if (state != BackupState.CANCELLED && state != BackupState.CANCELLING) {
			// Each reply line that has exactly four comma-separated fields is read. The first
			// field is ignored, the second must parse as an int, the third is the status (1 =
			// success) and the fourth is the error code. Other lines are skipped, and a line that
			// fails to parse is logged and skipped.
			StringTokenizer parser = new StringTokenizer(reply, "\r\n");
			while(parser.hasMoreTokens()) {
				String token = parser.nextToken(); 
				try {
					StringTokenizer fields = new StringTokenizer(token, ",");
					if (fields.countTokens() == 4) {
						fields.nextToken();
						Integer.parseInt(fields.nextToken());
						int statusCode = Integer.parseInt(fields.nextToken());
						int errorCode = Integer.parseInt(fields.nextToken());
						if (statusCode != 1) {
							state = BackupState.SERVER_ERROR;
							// Error code 4 means storage is full. It gets its own state and a
							// broadcast as well.
							if(errorCode == 4) {
							    state = BackupState.SERVER_ERROR_STORAGE_FULL;
								context.sendBroadcast(QuaveVexIntents.MEDIA_UPLOAD_EXCEED
										.getIntentObj(context));
							}
						}
					}
				} catch (Exception e) {
					if(Logger.isLoggable("FileBackup", Log.ERROR)) {
						Logger.error("FileBackup","Exception in parsing server data " + token, e);
					}
				}
			}
			// Set only after every line is parsed, so the waiting thread sees the final state.
			serverReplied = true;
		} else {
			serverReplied = true;
		}
	}

	public void updateUI2() {
		RestoreListener displayer = progressDisplayer.get();
		Logger.debug("FileBackup", "updateUI()");
		if (displayer != null) {
			if(Logger.isLoggable("FileBackup", Log.DEBUG)) {
				Logger.debug("FileBackup", "updateUI() displayer = " + displayer);
			}
			displayer.showState(fileInfo.type);
		}
	}

	public void updateProgress2(int current, int max) {
		RestoreListener displayer = progressDisplayer.get();
		Logger.debug("FileBackup", "updateProgress()");
		if (displayer != null) {
			if(Logger.isLoggable("FileBackup", Log.DEBUG)) {
				Logger.debug("FileBackup", "updateProgress() displayer = " + displayer);
			}
			displayer.showProgress(fileInfo.type, current, max);
		}
	}

	public String getStatusMessage() {
		String msg = "";
		switch (state) {
		case IDLE:
			msg = context.getString(R.string.ws_uploadmedia_idle);
			break;
		case CANCELLED:
			msg = context.getString(R.string.ws_uploadmedia_cancelled);
			msg = StringFormatter.format(msg, new String[] {
					fileInfo.getName() });
			break;
		case CANCELLING:
			msg = context.getString(R.string.ws_uploadmedia_cancelling);
			break;
		case SENDING_DATA:
			msg = context.getString(R.string.ws_uploadmedia_sending_data);
			msg = StringFormatter.format(msg, new String[] { dataType
					.toString(context).toLowerCase() });
			break;
		case FINISHED:
			msg = context.getString(R.string.ws_uploadmedia_finished);
			msg = StringFormatter.format(msg, new String[] { dataType
					.toString(context).toLowerCase() });
			break;
		case SERVER_ERROR:
			msg = context.getString(R.string.ws_uploadmedia_network_error);
			break;
		case SERVER_ERROR_STORAGE_FULL:
		    msg = context.getString(R.string.ws_storage_full);
		    break;
		case NETWORK_ERROR:
			msg = context.getString(R.string.ws_uploadmedia_network_error);
			break;
		case FILE_NOT_FOUND:
			msg = context.getString(R.string.ws_uploadmedia_file_not_found);
			break;
		case CANNOT_READ_FILE:
			msg = context.getString(R.string.ws_uploadmedia_cannot_read_file);
			break;
		case FILE_SIZE_TO_BIG:
			msg = context.getString(R.string.ws_uploadmedia_cannot_backup_file_to_big);
			break;
		}
		return msg;
	}

	public boolean isBusy() {
		boolean sending = (state == BackupState.SENDING_DATA) || (state == BackupState.CANCELLING);
		return sending;
	}
	
	public void cancel() {
		if (state == BackupState.SENDING_DATA) {
			state = BackupState.CANCELLING;
		}
		updateUI2();
		// Stops the chunk loop, then aborts any post still in flight.
		cancelFlag.cancel();
		if(null != commandRequest) {
			commandRequest.cancel();
		}
	}

	public boolean isFileFound() {
		return !(state == BackupState.FILE_NOT_FOUND);
	}

	public void markFileNotFound() {
		state = BackupState.FILE_NOT_FOUND;
	}

	public boolean isFinished() {
		return state == BackupState.FINISHED;
	}

    public boolean isCancelled() {
        return state == BackupState.CANCELLED;
    }
	public boolean isSendingData() {
		return state == BackupState.SENDING_DATA;
	}
	
	/**
	 * CANCELLED and CANCELLING are not counted as errors.
	 */
	public boolean hasError() {
		return state == BackupState.NETWORK_ERROR || state == BackupState.SERVER_ERROR
		|| state == BackupState.CANNOT_READ_FILE || state == BackupState.FILE_NOT_FOUND
		|| state == BackupState.FILE_SIZE_TO_BIG || state == BackupState.SERVER_ERROR_STORAGE_FULL;
	}
	
	public boolean isCancelling() {
		return (state == BackupState.CANCELLING);
	}
	
	enum BackupState {
		IDLE,
		SENDING_DATA,
		FINISHED, CANCELLED, CANCELLING,
		SERVER_ERROR, SERVER_ERROR_STORAGE_FULL, NETWORK_ERROR, FILE_NOT_FOUND,
		CANNOT_READ_FILE, FILE_SIZE_TO_BIG;
		
	}
	
        public static boolean isBackupRunning() {
            return (runningCount > 0);
        }
}
