package com.ixsarix.restore;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.commands.Commands;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.HashStore;
import com.ixsarix.activities.RestoreListener;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.commands.RestoreCommand;
import com.ixsarix.commands.RestoreCountCommand;
import com.ixsarix.commands.RestoreDataSent;
import com.ixsarix.core.ActivationState;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.StringFormatter;

import java.lang.ref.WeakReference;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Drives a two-step restore. fetchStats asks for the counts, then restoreData downloads the data
 * and hands the temp file to restoreFromFile. Both calls block, polling until onComplete or
 * onFailed sets replyReceived.
 */
public abstract class BaseRestore extends DefaultHandler implements CommandListener {
	public static enum RestoreState {
		IDLE, 
		GETTING_STATS, 
		GOT_STATS, 
		GETTING_DATA, 
		FINISHED, 
		NETWORK_ERROR, CANCELLING, CANCELLED
	}

	/**
	 * State is written by the command callbacks and by cancel() while a restore call waits, so
	 * every access goes through stateLock.
	 */
	private Object stateLock = new Object();
	private RestoreState state;
	

	boolean gotStats;
	int totalCount;
	float dataSize;
	private ActivationState cancelToken = new ActivationState();
	Context context;
	int restoredCount;
	RestoreCommand restoreCommand;
	CommandDispatcher commandTask = null;
	String token;
	DataTypes dataType;
	ContentResolver contentResolver;
	WeakReference<RestoreListener> listener = new WeakReference<RestoreListener>(null);
	volatile boolean replyReceived;
	private String replyData = "";
	HashStore storage;
	


	public BaseRestore(Context context, RestoreListener listener) {
		this.context = context.getApplicationContext();
		this.contentResolver = this.context.getContentResolver();
		this.storage = HashStore.getInstance(this.context);
		reset();
		setListener(listener);
	}
	
	public boolean isActive(){
		return !isBusy();
	}
	
	public boolean isBusy() {		
		// GOT_STATS and CANCELLING count as busy; only IDLE and the three end states do not.
		RestoreState restoreState = getState();
		return restoreState != RestoreState.IDLE && restoreState != RestoreState.CANCELLED
				&& restoreState != RestoreState.FINISHED && restoreState != RestoreState.NETWORK_ERROR;
	}
	
	private void setState(RestoreState state) {
		synchronized(stateLock) {
			this.state = state;
		}
	}
	
	private RestoreState getState() {
		synchronized(stateLock) {
			return state;
		}
	}
	
	
	
	/**
	 * Make the Restoreobject Idle.
	 */
	public void reset() {
		// gotStats is cleared here, so a following restoreData fetches the stats again.
		setState(RestoreState.IDLE);
		this.gotStats = false;
		this.restoreCommand = null;
		this.replyReceived = false;
		
		this.restoredCount = 0;
		this.dataSize = 0L;
		totalCount = 0;		
		cancelToken.reset();
	}
	
	/**
	 * The listener is a weak reference. Its used to send status notifications during restore.
	 * @param listener
	 */
	protected void setListener(RestoreListener listener) {
		this.listener = new WeakReference<RestoreListener>(listener);
	}
	/*
	 * Notify change of several properties to the specified RestoreListener
	 */
	public void notifyListener() {
		RestoreListener l = listener.get();
		if( l != null) {
			l.onStateChanged(dataType);
		}
	}
	/**
	 * Notify a progress to the listener.
	 * Mapping of progress to the listener takes place here
	 * @param currentProgress - between 0 and range
	 * @param range - the range within which the current progress is to be shown
	 * @param mappingPercentageStart - start percentage on listeners scale
	 * @param mappingPercentageEnd - end percentage on listeners scale.
	 */
	public void notifyProgress(int currentProgress, int range, int mappingPercentageStart, int mappingPercentageEnd) {
		RestoreListener l = listener.get();
		// Maps currentProgress out of range onto the start..end part of a 0–100 bar, so range must
		// not be zero. Example: 2 of 5 on 0–50 gives 2 * 10 + 0 = 20.
		int listenerValue = (int) (currentProgress * ((float)(mappingPercentageEnd - mappingPercentageStart)/range) + mappingPercentageStart);
		if( l != null) {
			l.onProgress(dataType, listenerValue, 100);
		}
	}
	
	public boolean fetchStats() {
		boolean retValue = false;
		try {
			// Must be GETTING_STATS before the command runs, since onComplete uses it to tell the
			// stats reply from the data reply.
			setState(RestoreState.GETTING_STATS);
			this.gotStats = false;
			notifyListener();
			notifyProgress(0, 5, 0, 50); // indicate intent to start some work
			this.restoreCommand = null;
			
			RestoreCountCommand cmd = (RestoreCountCommand) CommandManager.getInstance(
					context).createCommand(Commands.RESTORECOUNT.toString());
			
			prepareCountCommand(cmd);
			
			commandTask = new CommandDispatcher(context, false, cancelToken);
			commandTask.addCommand(cmd);
			commandTask.setListener(this);
			// Cleared before execute so the wait below cannot see the flag left by an earlier
			// reply.
			this.replyReceived = false;
			commandTask.execute(false, false, false);

			// Pointers 0 to 3 report 0, 10, 20 and 30 percent, one every 500 ms, then 40 once the
			// reply is in; restoreData continues from 50.
			if( ! waitForReply(0, 4, 5, 0, 50) ) {
				return false;
			}
	
			retValue =  getState() == RestoreState.GOT_STATS;
		} finally {
			
			// A cancel seen during the wait is settled to CANCELLED on every exit path, before the
			// listener is told.
			if( getState() == RestoreState.CANCELLING )
				setState(RestoreState.CANCELLED);
				
			notifyListener();
		}
		return retValue;
	}

	public void restoreData(String cc, String mc) {
		try {
		
			// Cleared first so the finally block deletes only a file named by this call's reply.
			this.replyData = "";
			
			// Without stats this call only fetches them; the caller has to call again to download.
			if( !gotStats) {
				fetchStats();
				return;
			}
			
			if( totalCount == 0 ) {
				setState(RestoreState.FINISHED);		
				return;  // we have nothing to restore
			}
			if( getState() == RestoreState.FINISHED ) {
				return;  // we cant restore a restored data!
			}
		
			this.restoredCount = 0;
			setState(RestoreState.GETTING_DATA);
			notifyListener();
			// The 50–100 part of the bar is split into totalCount * 2 steps: the first totalCount
			// cover the wait, the rest one per persisted item. Example: totalCount 10 gives 2.5
			// percent per step and 75 percent when the file arrives.
			notifyProgress(0, totalCount * 2, 50, 100);
			
			
			RestoreDataSent cmd = (RestoreDataSent) CommandManager.getInstance(context)
					.createCommand(Commands.RESTOREDATASENT.toString());
					
			this.replyReceived = false;
			// The dispatcher is kept so cancel() can stop the download.
			this.commandTask = cmd.send(token, cancelToken, this);
			
			// if the method exits due to any reason (error, cancel, completion)
			int timePointer = 0; 
			boolean hasData = waitForReply(timePointer, totalCount, totalCount * 2, 50, 100);
			
			if( !hasData ) {
				return;
			}
			
			restoreFromFile(replyData, cc, mc);
			
			RestoreState restoreState = getState();
			if( restoreState != RestoreState.CANCELLING &&  restoreState != RestoreState.CANCELLED ) {
				setState(RestoreState.FINISHED);
			}

			showRestoreNotification();
		} finally {
			if( getState() == RestoreState.CANCELLING )
				setState(RestoreState.CANCELLED);
			
			// Runs on every exit, including cancel and network error; a failed delete is only
			// logged.
			if( replyData != null && replyData.length() > 0) {
				try {
					context.deleteFile(replyData); // delete the temp file after restoring
				} catch (Exception e) {
					Logger.e("restoreData", "Error ", e);
				}
			}
			notifyListener();
		}
	}
	
	private void showRestoreNotification() {
		if( totalCount != 0) {
			int id = context.getResources().getInteger(R.integer.ws_ntf_restore_progress_prior);
			// The finished text is formatted twice: first with count and type name, then the
			// result gets the account email id.
			String notificationTxt = StringFormatter.format(context.getString(R.string.ws_restore_finished), 
					new String[]{ Integer.toString(restoredCount), dataType.adjustName(context, restoredCount)});
			String emailId = DataStorage.getInstance(context).getUserEmail();
			String msg = StringFormatter.format(notificationTxt,
							new String[]{emailId});
			NotificationCenter.getInstance(context).show(id, msg);
			
		}
	}

	abstract void prepareCountCommand(RestoreCountCommand cmd);

	abstract void restoreFromFile(String tempFileName, String cc, String mc);
	
	/**
	 * Notify progress while waiting for external reply. Method exits when reply is received.
	 * @param timePointer - the pointer which is maintained by the functions to note time centered our data
	 * @param expectedTimePointer - the time after which the reply is expected.
	 * @param range - the range with respect to listeners total progress bar that will be targeted by this method
	 * @param mappingPercentageStart - the starting percentage from where the range starts.
	 * @param mappingPercentageEnd - the ending percentage where the range ends.
	 * @return true - if the reply was received without a network error or cancellation, false otherwise
	 */
	protected boolean waitForReply(Integer timePointer, int expectedTimePointer, int range, int mappingPercentageStart, int mappingPercentageEnd) {
		boolean retValue = false;
		// There is no timeout: the loop ends only when onComplete or onFailed sets replyReceived.
		// Interrupts during the sleep are swallowed.
		while (!replyReceived) {
			// Progress stops at 90 percent of expectedTimePointer and while cancelling, so the bar
			// holds there until the reply comes.
			if ((timePointer <= expectedTimePointer - 0.1 * expectedTimePointer)
					&& getState() != RestoreState.CANCELLING) {
				// if the time elapsed is less than the expected time
				// make it more smoothly progress. 
				notifyProgress(timePointer, range, mappingPercentageStart, mappingPercentageEnd); // provide progress to the listener
				timePointer++;
			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		}
		
		// report the end of this range to the listener
		notifyProgress(expectedTimePointer, range, mappingPercentageStart, mappingPercentageEnd); 

		// NETWORK_ERROR, CANCELLING and CANCELLED count as failure here.
		RestoreState endState = getState();
		retValue = (endState != RestoreState.NETWORK_ERROR && endState != RestoreState.CANCELLING
				&& endState != RestoreState.CANCELLED);
		return retValue;
	}
	
	@Override
	public void onSuccess(Command[] commands, String response) {
		// Stored before the cancel check, so even a cancelled reply's name reaches the finally of
		// restoreData.
		this.replyData = response; // the filename is returned via Command complete method.
		if (Logger.isLoggable("BaseRestore", Log.DEBUG))
			Logger.d("BaseRestore", "strReply " + response);

		try {
			// Returning early still reaches the finally, so a waiting call is always released.
			if( getState() == RestoreState.CANCELLING )
				return;
			if( getState() == RestoreState.GETTING_STATS ) {			
				if ((commands != null)) {
					// The first RestoreCommand in the reply carries the stats; without one the
					// fetch ends as a network error.
					for (Command command : commands) {
						if ((command != null)
								&& ((command instanceof RestoreCommand))) {
							this.restoreCommand = ((RestoreCommand) command);
							break;
						}
					}
				}
				if( this.restoreCommand != null) {
					// If a field is missing or not a number, applyStats throws and the state stays
					// GETTING_STATS, so fetchStats returns false.
					applyStats(restoreCommand);				
				} else {
					setState(RestoreState.NETWORK_ERROR);
				}
			} else {
				// got the data
				this.replyData = response;
			}
		} finally {
			this.replyReceived = true;
		}
	}

	@Override
	public void onError(Command[] commands, int error) {
		if (Logger.isLoggable("BaseRestore", Log.DEBUG))
			Logger.d("BaseRestore", "onFailed: starts Err["
					+ error + "]" + " RestoreState = " + state.name());
		RestoreState restoreState = getState();
		// A failure after cancel() comes from the cancelled dispatcher and ends as CANCELLED, not
		// as a network error.
		if( restoreState == RestoreState.CANCELLING || restoreState == RestoreState.CANCELLED ) {
			setState(RestoreState.CANCELLED);  // we have already cancelled. this state is expected
		} else {
			setState(RestoreState.NETWORK_ERROR);
		}
		
		this.replyReceived = true;
		

		Logger.d("BaseRestore", "onFailed: Ends");
	}

	public void applyStats( RestoreCommand command) {
		this.restoreCommand = command;
		dataSize = Float.parseFloat(restoreCommand
				.getField(RestoreCommand.Keys.sz.toString()));
		// The item total is the sum of the cc, mc and ac fields, e.g. 3 + 5 + 2 = 10. Each must
		// parse as an int, or this throws before gotStats is set.
		totalCount = (Integer.parseInt(restoreCommand.getField(RestoreCommand.Keys.cc.toString())))
					+ (Integer.parseInt(restoreCommand.getField(RestoreCommand.Keys.mc.toString())))
					+ (Integer.parseInt(restoreCommand.getField(RestoreCommand.Keys.ac.toString())));
		// The token is what restoreData sends to download the data.
		token = restoreCommand.getField(RestoreCommand.Keys.t.toString());
		gotStats = true;
		setState(RestoreState.GOT_STATS);
	}	
	
	public void cancel() {
		
		// CANCELLING is set first so the callbacks and the parser, which check it, stop work
		// before the dispatcher is cancelled.
		setState(RestoreState.CANCELLING);
		cancelToken.cancel();
		// Read once into a local so the null check and the cancel use the same dispatcher.
		CommandDispatcher task = commandTask;
		if (task != null) {
			task.cancel();
		}
		notifyListener();
	}

	public String getStatusText() {
		switch (getState()) {
		case IDLE:
			return context.getString(R.string.ws_restore_idle);
		case GETTING_STATS:
			return context.getString(R.string.ws_restore_getting_stats);
		case GOT_STATS:
			return StringFormatter.format( context.getString(R.string.ws_restore_got_stats),
					new String[] { Integer.toString(totalCount),
							dataType.toString(context), String.format("%1.2f",dataSize)});
		case GETTING_DATA:
			return StringFormatter.format(context.getString(R.string.ws_restore_getting_data),
					new String[]{ dataType.toString(context), Integer.toString(restoredCount),
							Integer.toString(totalCount)});
		case FINISHED:
			if( totalCount == 0) {
				return StringFormatter.format(context
						.getString(R.string.ws_restore_nothing_to_restore),
						new String[] { dataType.toString(context) });
			}
			return StringFormatter.format(context.getString(R.string.ws_restore_finished),
					new String[]{ Integer.toString(restoredCount), dataType.adjustName(context, restoredCount)});

		case CANCELLING:
			return context.getString(R.string.ws_restore_cancelling);

		case CANCELLED:
			// Without stats there are no counts to show, so a shorter message is used.
			if( !gotStats) {
				return StringFormatter.format(context.getString(R.string.ws_restore_cancelled_without_stats),
						new String[]{ dataType.toString(context)});
			}
			return StringFormatter.format(context.getString(R.string.ws_restore_cancelled_with_stats),
					new String[]{ Integer.toString(restoredCount),
							Integer.toString(totalCount), dataType.toString(context)});
			
		case NETWORK_ERROR:
			return context.getString(R.string.ws_restore_network_error);
			
		default:
			return "";
		}
	}
	
	public boolean isCancelled() {		
		return getState() == RestoreState.CANCELLED;
	}

	public boolean isInProgress() {		
		RestoreState restoreState = getState();
		return restoreState == RestoreState.GETTING_STATS || restoreState == RestoreState.GETTING_DATA;
	}

	public boolean hasStats() {
		return gotStats;
	}

	public RestoreState getRestoreState() {
		return getState();
	}
}
