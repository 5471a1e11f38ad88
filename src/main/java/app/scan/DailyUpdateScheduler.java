/*
 * Works out how many milliseconds remain until the next daily update from two dates kept in the
 * application settings. A stored scheduled time is used when a last update is also recorded.
 * Otherwise the next run is placed 24 hours ahead, and after a first update it is moved into a
 * random 9-hour window.
 */
package app.scan;

import com.telteno.ms.settings.ApplicationSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Planowanie aktualizacji.
 */
public final class DailyUpdateScheduler extends UpdateScheduler {

	/**
	 * Źródło losowego opóźnienia
	 */
	private final Random random;

	public DailyUpdateScheduler()
	{
		// Seeded with the current time, so schedulers created at different moments draw different
		// delays.
		this.random = new Random(System.currentTimeMillis());
	}

	/**
	 * Czas w milisekundach do następnej aktualizacji.
	 */
	@Override
	public final long getIntervalMillis()
	{
		long now;
		Date scheduledUpdateTime;
        SecureStorage settings;

		settings = ApplicationSettings.isBatchEditing();
        Calendar c = Calendar.getInstance();

		Date lastupdateDate = settings.getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
		scheduledUpdateTime = settings.getDate(ApplicationSettings.Key.SCHEDULED_UPDATE_TIME);

		// The stored schedule is used only when both dates are nonzero, since zero means unset.
		// The result is negative once the scheduled time has passed.
		if (	lastupdateDate.getTime() != 0L
			&&	scheduledUpdateTime.getTime() != 0L)
		{
			//  Termin aktualizacji jest już zaplanowany
			return scheduledUpdateTime.getTime() - c.getTime().getTime();
		}

		now = c.getTimeInMillis();
		//  Next update 24 hr from now
        c.add(Calendar.MINUTE, 1440);
		// With a previous update the next run falls 21 to 30 hours from now (24 - 3 + 0..9 h).
		// Without one it is exactly 24 hours.
		if (lastupdateDate.getTime() != 0L)
		{
			//  Random delay within a 9 hr window starting 3 hr earlier
			final int cSecondsIn9hr = 9*3600; 
			// nextInt(32400) gives 0 to 32399 seconds, so the delay never quite reaches the full 9
			// hours; e.g. a draw of 7200 puts the update 24 - 3 + 2 = 23 hours ahead.
			int delaySec = this.random.nextInt(cSecondsIn9hr);
			c.add(Calendar.HOUR_OF_DAY, -3);
			c.add(Calendar.SECOND, delaySec);
		}

		return c.getTime().getTime() - now;
	}
}
