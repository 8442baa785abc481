/*
 * Tracks a player lifecycle status under the monitor's lock. setStatus checks each new status
 * against its expected predecessor along ONLINE, CONFIGURED, PREPARING, PREPARED, STARTING,
 * STARTED, then either RESETTING and RESET back to STARTED or STOPPING and STOPPED. It applies the
 * new value even when that check fails. Moving to ILLEGAL posts an OnIllegalStatusEvent on the
 * main thread.
 */
package tv.dalvorio.dalvorio.opengl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

import tv.dalvorio.dalvorio.application.BaseApplication;

public class FxStatusMonitor {

	@Status
	public static final int STATUS_ONLINE = 1;
	@Status
	public static final int STATUS_CONFIGURED = 2;
	@Status
	public static final int STATUS_PREPARING = 3;
	@Status
	public static final int STATUS_PREPARED = 4;
	@Status
	public static final int STATUS_STARTING = 5;
	@Status
	public static final int STATUS_STARTED = 6;
	@Status
	public static final int STATUS_RESETTING = 7;
	@Status
	public static final int STATUS_RESET = 8;
	@Status
	public static final int STATUS_STOPPING = 9;
	@Status
	public static final int STATUS_STOPPED = 10;
	@Status
	public static final int STATUS_ILLEGAL = 11;

	/**
	 * Runtime retention lets getStatusName find the constants by reflection.
	 */
	@Target({ ElementType.FIELD })
	@Retention(RetentionPolicy.RUNTIME)
	private @interface Status {

	}

	public static class OnIllegalStatusEvent {

	}

	public boolean startingOrStarted() {
		synchronized (this) {
			return mStatus == STATUS_STARTING || mStatus == STATUS_STARTED;
		}
	}

	public void setStatus(int status) {
		synchronized (this) {
			// Repeating the current status does nothing, so ILLEGAL is posted once until the
			// status changes.
			if (status != mStatus) {
				if (status == STATUS_ILLEGAL) {
					BaseApplication.postEventOnMainThread(new OnIllegalStatusEvent());
					mStatus = STATUS_ILLEGAL;
				} else {
					try {
						switch (status) {
						case STATUS_ONLINE:
							assertStatus(0);
							break;
						case STATUS_CONFIGURED:
							assertStatus(STATUS_ONLINE);
							break;
						case STATUS_PREPARING:
							assertStatus(STATUS_CONFIGURED);
							break;
						case STATUS_PREPARED:
							assertStatus(STATUS_PREPARING);
							break;
						case STATUS_STARTING:
							assertStatus(STATUS_PREPARED);
							break;
						case STATUS_STARTED:
							// STARTED is reached either from STARTING or from RESET after a reset.
							assertStatus(STATUS_STARTING, STATUS_RESET);
							break;
						case STATUS_RESETTING:
							assertStatus(STATUS_STARTED);
							break;
						case STATUS_RESET:
							assertStatus(STATUS_RESETTING);
							break;
						case STATUS_STOPPING:
							assertStatus(STATUS_STARTED);
							break;
						case STATUS_STOPPED:
							assertStatus(STATUS_STOPPING);
							break;
						}
					} catch (IllegalStateException e) {
						// unexpected transitions are tolerated; the new status is applied anyway
					}
					mStatus = status;
				}
			}
		}
	}

	private void assertStatus(int... expected) {
		for (int i : expected) {
			if (mStatus == i)
				return;
		}
		throw new IllegalStateException();
	}

	private String getStatusName(int value) {
		for (Field f : FxStatusMonitor.class.getDeclaredFields()) {
			if (f.isAnnotationPresent(Status.class)) {
				try {
					// The static int comes back boxed and equals compares it with the boxed value;
					// for example 6 yields "STATUS_STARTED", and an unmatched value yields its
					// decimal text.
					if (f.get(null).equals(value)) {
						return f.getName();
					}
				} catch (Exception ignore) {
				}
			}
		}
		return String.valueOf(value);
	}

	/**
	 * Starts at 0, the only value ONLINE expects before it.
	 */
	private int mStatus = 0;
}
