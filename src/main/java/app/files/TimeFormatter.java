/*
 * Formats a millisecond duration as hours, minutes and seconds separated by colons.
 */
package app.files;

public class TimeFormatter {

	 public static String formatDuration(long ms) {
		int seconds, minutes, hours;
		long elapsedSeconds, elapsedMinutes, elapsedHours;
		
		elapsedSeconds =  ms / 1000;
		elapsedMinutes = elapsedSeconds / 60;
		elapsedHours = elapsedMinutes / 60;
		
		hours = (int) (elapsedHours);
		minutes = (int) (elapsedMinutes - hours * 60);
		// Each unit is what remains after removing the larger ones: 65,000 ms gives 00:01:05.
		// Hours are not zero-padded, so 3,725,000 ms gives 1:02:05.
		seconds = (int) (elapsedSeconds - (hours * 60 + minutes) * 60);
		
		StringBuilder timeElapsedStr = new StringBuilder();
		
		if (hours > 0) {
			timeElapsedStr.append(hours).append(":");
		} else {
			timeElapsedStr.append("00:");
		}

		if (minutes > 9) {
			timeElapsedStr.append(minutes).append(":");
		} else {
			timeElapsedStr.append('0').append(minutes).append(":");
		}
		
		if (seconds > 9) {
			timeElapsedStr.append(seconds);
		} else {
			timeElapsedStr.append('0').append(seconds);
		}
		return timeElapsedStr.toString();
	}
}
