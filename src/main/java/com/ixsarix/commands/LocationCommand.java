/*
 * Reads the newest cached fix across all location providers and, depending on the command's
 * direction, sends it back to the server as an ack, texts it to the SMS sender, or posts it to the
 * server as a new command. execute fills the location field first. putLocation, addAckParams and
 * getAckText all read that field, so they only carry coordinates after execute has found a fix.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.buddy.BuddyNotifier;

/**
 * L: the device's location (latitude la, longitude lo, accuracy ac in metres, time ti), to the
 * server as the ack or to the sender of a plain-text command as a map link.
 */
public class LocationCommand extends WSBaseCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			return new LocationCommand(msg, context);
		}
	};

	public enum Keys {
		la, lo, ac, ti
	}

	private Location location;

	protected LocationCommand(String from, Context context) {
		super(from, context);
	}

	@Override
	public boolean runsInBackground() {
		return true;
	}

	@Override
	public void execute() {
		location = lastKnownLocation(context);
		// Without a fix the err field gets the Other code before the branch, so a server ack
		// reports the failure.
		if (location == null) {
			putField(AckKeys.err.toString(), Integer.toString(ErrorCode.Other.getValue()));
		}
		switch (direction) {
		case INCOMING_FROM_SERVER:
			setSuccess(location != null);
			// The command becomes its own ack; toAckString calls addAckParams, which adds the
			// coordinates when a fix exists.
			direction = Direction.OUTGOING_SERVER_ACK;
			CommandDispatcher ack = new CommandDispatcher(context, true);
			ack.addListener(this);
			ack.addCommand(this);
			ack.dispatch();
			break;
		case INCOMING_PLAIN_TEXT:
			BuddyNotifier.notifyBuddies(getAckText(), senderNumber, context, false);
			break;
		case OUTGOING_SERVER_CMD:
			// An outgoing post with no fix is dropped and nothing is dispatched.
			if (location != null) {
				putLocation();
				CommandDispatcher dispatcher = new CommandDispatcher(context, true);
				dispatcher.addListener(this);
				dispatcher.addCommand(this);
				dispatcher.dispatch();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void addAckParams() {
		if (location != null) {
			putLocation();
		}
	}

	private void putLocation() {
		putField(Keys.la.toString(), Double.toString(location.getLatitude()));
		putField(Keys.lo.toString(), Double.toString(location.getLongitude()));
		// Accuracy is rounded to whole metres (12.6 becomes 13), and time goes from milliseconds
		// to seconds (5500 becomes 5).
		putField(Keys.ac.toString(), Integer.toString(Math.round(location.getAccuracy())));
		putField(Keys.ti.toString(), Long.toString(location.getTime() / 1000L));
	}

	@Override
	protected String getAckText() {
		if (location == null) {
			return context.getString(R.string.ws_sms_plain_text_locate_failed_ack);
		}
		return context.getString(R.string.ws_sms_plain_text_locate_ack, Double.toString(location.getLatitude()),
				Double.toString(location.getLongitude()), Math.round(location.getAccuracy()));
	}

	/** The newest last-known fix of any provider, or null. */
	static Location lastKnownLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		if (manager == null) {
			return null;
		}
		for (String provider : manager.getAllProviders()) {
			try {
				Location l = manager.getLastKnownLocation(provider);
				// Keeps the fix with the largest timestamp; a provider with no cached fix returns
				// null and is skipped.
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
				Logger.d("LocationCommand", "No location permission for " + provider);
			}
		}
		return best;
	}
}
