/*
 * Formats Date values as fixed-pattern strings and parses strings back to Date, Timestamp or epoch
 * milliseconds. Each call builds a fresh SimpleDateFormat with the default locale and time zone.
 * Most parse helpers swallow ParseException and return null or -1, and the Timestamp converters
 * and the day and month differences pass that on. A few string checks, a left-padding helper and a
 * random-number helper sit alongside.
 */
package utils;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateTimeUtils {
	private static final Logger logger = LogManager.getLogger(DateTimeUtils.class.getName());

	/**
	 * A new SimpleDateFormat per call means no formatter instance is shared between callers; an
	 * invalid pattern throws IllegalArgumentException.
	 */
	public static String getDateString(Date date, String dateFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		return sdf.format(date);
	}

	public static String getCurrentDateLongString() {
		return getDateString(Calendar.getInstance().getTime(), "MMddHHmmss");
	}

	public static String getCurrentDateFullString() {
		return getDateString(Calendar.getInstance().getTime(), "yyyyMMddHHmmss");
	}

	public static String getCurrentDateFullString2() {
		return getDateString(Calendar.getInstance().getTime(), "dd/MM/yyyy HH:mm:ss");
	}

	public static String getCurrentDateShortString() {
		return getDateString(Calendar.getInstance().getTime(), "yyMMdd");
	}

	public static String getCurrentDateByTimeStamp() {
		return getDateString(Calendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss");
	}

	public static String getCurrentDate() {
		return getDateString(Calendar.getInstance().getTime(), "dd/MM/yyyy");
	}

	/**
	 * Returns null when the text does not match yyyyMMddHHmmss; parse reads from the start of the
	 * string, so trailing characters after a match are ignored.
	 */
	public static Timestamp convertStringToTimeStamp(String date) {
		Date time = convertStringToTime(date, "yyyyMMddHHmmss");
		if(time == null) return null;
		return new Timestamp(time.getTime());
	}
	
	public static Timestamp convertStringToTimeStamp2(String date) {
		Date time = convertStringToTime(date, "yyyy-MM-dd HH:mm:ss");
		if(time == null) return null;
		return new Timestamp(time.getTime());
	}
	
	public static Timestamp convertStringToTimeStamp3(String date) {
		Date time = convertStringToTime(date, "yyyy-MM-dd");
		if(time == null) return null;
		return new Timestamp(time.getTime());
	}
	
	public static String getDateByTimeStamp(Date date) {
		return getDateString(date, "yyyy-MM-dd HH:mm:ss");
	}
	
	public static String getDateByddMMYYYHHmmss(Date date) {
		return getDateString(date, "dd-MM-yyyy HH:mm:ss");
	}
	
	/**
	 * Unlike convertStringToTime, this overload lets ParseException reach the caller.
	 */
	public static Date getDateString(String dateString, String dateFormat) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		return sdf.parse(dateString);
	}

	/** Chuyển chuỗi thành thời gian */
	public static Date convertStringToTime(String date, String pattern) {
		// A rejected string is logged at info level and turned into null; a null date or pattern
		// is not caught here.
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		try {
			return dateFormat.parse(date);
		} catch (ParseException e) {
			logger.info("Date ParseException, string value:" + date);
			return null;
		}
	}

	/** Chuyển thời gian thành chuỗi */
	public static String convertDateTimeToString(Date date, String pattern) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		return dateFormat.format(date);
	}

	public static boolean isValidMobile(String mobile) {
		// Accepts 9 to 12 characters, all digits: "123456789" passes, while "12345678" is too
		// short and "+123456789" fails on the plus sign.
		return mobile != null && isAllNumber(mobile) && mobile.length() >= 9 && mobile.length() < 13;
	}

	public static boolean isAllNumber(String str) {
		if(str == null || str.length() == 0) return false;
		for (int i = 0; i < str.length(); i++) {
			if(!Character.isDigit(str.charAt(i))) return false;
		}
		return true;
	}

	/** Left-pads the trimmed string with c to len, keeping only its last len characters if longer */
	public static String padleft(String s, int len, char c) {
		// Example: "  42 " with len 5 and '0' becomes "00042", and "123456" with len 4 keeps its
		// tail, "3456"; a null s throws NullPointerException.
		s = s.trim();
		if(s.length() > len) {
			s = s.substring(s.length() - len, s.length());
		}
		StringBuilder builder = new StringBuilder(len);
		int fill = len - s.length();
		while(fill-- > 0) {
			builder.append(c);
		}
		builder.append(s);
		return builder.toString();
	}

	public static String randomNumber(int max) {
		SecureRandom randomGenerator = new SecureRandom();
		// The result is 0 to max-1 as decimal text; max must be positive or nextInt throws
		// IllegalArgumentException.
		return String.valueOf(randomGenerator.nextInt(max));
	}

	public static String getCurrentDateString() {
		return getDateString(Calendar.getInstance().getTime(), "yyMMddHHmmss");
	}

	public static Timestamp convertToTimeStamp(String date) {
		Date time = convertStringToTime(date, "dd/MM/yyyy");
		if(time == null) return null;
		return new Timestamp(time.getTime());
	}

	public static String getCurrentDateFullString(Timestamp timestamp) {
		Date date = new Date(timestamp.getTime());
		return getDateString(date, "yyyyMMddHHmmss");
	}
	
	public static String convertDateStringOther(String dateString) throws Exception {
		// The input must carry a fractional-second part after the seconds; only day, month and
		// year survive in the output, and a ParseException propagates.
		Date date = getDateString(dateString, "yyyy-MM-dd HH:mm:ss.SS");
		return getDateString(date, "dd/MM/yyyy");
	}
	
	/**
	 * Whole days from dateTimeB to dateTimeA; -1 if either fails to parse or A is before B
	 */
	public static long subtractDateTimeStringToDay(String dateTimeA, String dateTimeB, String pattern){
		// Both strings are parsed with the same pattern, and a failed parse yields -1.
		long dateA = getDateTimeMillis(dateTimeA, pattern);
		long dateB = getDateTimeMillis(dateTimeB, pattern);
		if(dateA == -1 || dateB==-1) {
			return -1;
		} else {
			if(dateA<dateB) {
				return -1;
			} else {
				// Integer division truncates: 36 hours apart is 129600000 ms, divided by 86400000
				// gives 1.
				return Math.abs((dateA-dateB)/ (24 * 60 * 60 * 1000));
			}
		}
	}
	
	public static long subtractDateTimeStringToMonth(String dateTimeA, String dateTimeB, String pattern) throws ParseException{
		long day= subtractDateTimeStringToDay(dateTimeA, dateTimeB, pattern);
		if(day==-1) {
			return -1;
		} else {
			// Months are counted as 30-day blocks: 59 days gives 1 and 60 gives 2.
			return day/30;
		}	
	}
	

	/**
	 * Returns epoch milliseconds, or -1 when parsing fails.
	 */
	public static long getDateTimeMillis(String dateTimeString, String pattern){
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		try {
			// A parse failure is swallowed without logging, unlike convertStringToTime.
			return dateFormat.parse(dateTimeString).getTime();
		}catch (ParseException e){
			return -1;
		}
	}

	/**get current milli*/
	public static long getCurrentMilli() {
		return System.currentTimeMillis();
	}

	public static String getDateString(String datetime) {
		Timestamp timestamp;
		// A colon selects yyyy-MM-dd HH:mm:ss, otherwise yyyy-MM-dd is used; unparsable input
		// gives null, and null input throws NullPointerException.
		if(datetime.contains(":")){
			timestamp = convertStringToTimeStamp2(datetime);
		}else{
			timestamp = convertStringToTimeStamp3(datetime);
		}
		if(timestamp==null) return null;
		Date date = new Date(timestamp.getTime());
		return getDateString(date, "yyyy-MM-dd");
	}
	
	public static String getDatetimeString(String datetime) {
		Timestamp timestamp;
		if(datetime.contains(":")){
			timestamp = convertStringToTimeStamp2(datetime);
		}else{
			timestamp = convertStringToTimeStamp3(datetime);
		}
		if(timestamp==null) return null;
		Date date = new Date(timestamp.getTime());
		// Date-only input comes back with 00:00:00 as its time.
		return getDateString(date, "yyyy-MM-dd HH:mm:ss");
	}
}
