package hu.pridatra.webdp.ejb.batch.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ConcurrentSimpleDateFormat is a thread-safe variant of SimpleDateFormat.
 * It uses ThreadLocal storage to ensure that there will be only one SimpleDateFormat instance used per thread.
 */
public class ConcurrentSimpleDateFormat extends DateFormat {

	private static final long serialVersionUID = 1L;
	
	private final String pattern;
	
	/**
	 * Each thread gets its own SimpleDateFormat on first use, because a SimpleDateFormat holds
	 * mutable calendar state and cannot be shared between threads.
	 */
	private final ThreadLocal<SimpleDateFormat> simpleDateFormatStorage = new ThreadLocal<SimpleDateFormat>() {		
		@Override 
		protected SimpleDateFormat initialValue() {
	         // This runs on a thread's first get, after the constructor has assigned pattern.
	         return new SimpleDateFormat(pattern);
	     }
	};
	
	public ConcurrentSimpleDateFormat(String pattern) {
		this.pattern = pattern;
	}

	private SimpleDateFormat getSimpleDateFormat() {
		return simpleDateFormatStorage.get();
	}
	
	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		return getSimpleDateFormat().format(date, toAppendTo, fieldPosition);
	}

	@Override
	public Date parse(String source, ParsePosition pos) {
		return getSimpleDateFormat().parse(source, pos);
	}
}
