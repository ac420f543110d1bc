/*
 * Holds a licence state and an optional expiry date, and counts the days left, measured from a
 * test override time when one is set and otherwise from network time.
 */
package app.core;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;

import app.core.ScanTimeUtils.DateUtils2;

import java.util.Calendar;
import java.util.Date;

public final class LicenceInfo {
	public static enum State { NotActivated, Valid, ExpiresSoon, ExpiresVerySoon, Expired, Undefined, Free, Trial }
	
	public State state;
	public Date expiryDate;
	
	public LicenceInfo()
	{
		this.state = State.Undefined;
		this.expiryDate = null;
	}
	
	public LicenceInfo(State pState, Date pExpiryDate)
	{
		this.state = pState;
		// The date is cloned so later changes to the caller's Date cannot alter this expiry.
		if (pExpiryDate == null)
			this.expiryDate = pExpiryDate;
		else
			this.expiryDate = (Date)pExpiryDate.clone();
	}

	public final long getDaysRemaining() {
		TimeTracker tt = TimeTracker.getInstance();
		Context context = MobileSecurityApplication.getAppContext();
		// An overrideMillis of -1000 means no override is set.
		Date currTime = (tt.overrideMillis != -1000L ?
				new Date(tt.overrideMillis) :
				NetworkTime.getInstance(context).getCurrentTime());
		Calendar today = Calendar.getInstance();
		Calendar expDate = Calendar.getInstance();
		today.setTime(currTime);
		expDate.setTime(this.expiryDate);

		// Requires a non-null expiryDate; once the current time is past it the result is -1,
		// otherwise the day count between the two calendars.
		return ((currTime.getTime() > this.expiryDate.getTime()) ? -1L : DateUtils2.daysBetween(today, expDate));
	}
}
