/*
 * Static logging front end over android.util.Log. Each method first checks the category's enabled
 * flag, and when it writes, it uses the category tag and a message built by String.format with the
 * US locale. The e, i, w and wtf variants write at the matching Log level, with or without a
 * throwable, and toast also shows the message on screen. Formatting never throws; a bad format
 * string becomes the logged text instead.
 */
package is.today.restaurants.debug.log;

import android.util.Log;
import android.widget.Toast;

import is.today.restaurants.MainApplication;

import java.util.Locale;

public final class DpsLog {
	
	public static void d(DpsLogCategory cat, String message, Object... args){
		if(cat.isEnabled()){
		}
	}
	
	public static void d(DpsLogCategory cat, Throwable throwable, String message, Object... args){
		if(cat.isEnabled()){
		}
	}
	
	public static void e(DpsLogCategory cat, String message, Object... args){
		if(cat.isEnabled()){
			Log.e(cat.getTag(), createFormattedString(message, args));
		}
	}
	/**
	 * Logs only the throwable, with an empty message.
	 */
	public static void e(DpsLogCategory cat, Throwable t) {
		if (cat.isEnabled()) {
			Log.e(cat.getTag(), "", t);
		}
	}
	public static void e(DpsLogCategory cat, Throwable throwable, String message, Object... args){
		if(cat.isEnabled()){
			Log.e(cat.getTag(), createFormattedString(message, args), throwable);
		}
	}
	
	public static void i(DpsLogCategory cat, String message, Object... args){
		if(cat.isEnabled()){
			Log.i(cat.getTag(), createFormattedString(message, args));
		}
	}
	
	public static void i(DpsLogCategory cat, Throwable throwable, String message, Object... args){
		if(cat.isEnabled()){
			Log.i(cat.getTag(), createFormattedString(message, args), throwable);
		}
	}
	
	public static void v(DpsLogCategory cat, String message, Object... args){
		if(cat.isEnabled()){
		}
	}
	
	public static void v(DpsLogCategory cat, Throwable throwable, String message, Object... args){
		if(cat.isEnabled()){
		}
	}
	
	public static void w(DpsLogCategory cat, String message, Object... args){
		if(cat.isEnabled()){
			Log.w(cat.getTag(), createFormattedString(message, args));
		}
	}
	
	public static void w(DpsLogCategory cat, Throwable throwable, String message, Object... args){
		if(cat.isEnabled()){
			Log.w(cat.getTag(), createFormattedString(message, args), throwable);
		}
	}
	public static void w(DpsLogCategory cat, Throwable throwable) {
		if(cat.isEnabled()){
			Log.w(cat.getTag(), throwable);
		}
	}

	public static void wtf(DpsLogCategory cat, String message, Object... args){
		if(cat.isEnabled()){
			Log.wtf(cat.getTag(), createFormattedString(message, args));
		}
	}
	
	public static void wtf(DpsLogCategory cat, Throwable throwable, String message, Object... args){
		if(cat.isEnabled()){
			Log.wtf(cat.getTag(), createFormattedString(message, args), throwable);
		}
	}

	public static void toast(DpsLogCategory category, String messageFormat, Object... args) {

		// Unlike the other methods, this one accepts a null category and simply logs nothing.
		if (category != null && category.isEnabled()) {

			String message = null;
			if (messageFormat != null) {
				message = createFormattedString(messageFormat, args);
			}

			// String.valueOf turns a null format into the text "null" for the log line, while the
			// toast below is skipped.
			Log.w(category.getTag(), String.valueOf(message));

			if (message != null) {
				// Uses the application context so no Activity is needed; Toast expects to be
				// called on a thread with a Looper, normally the main thread.
				Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private static String createFormattedString(String message, Object... args) {
		String rtn;
		try {
			// Locale.US keeps number output fixed whatever the device settings, e.g. "%.1f" with
			// 2.5 gives "2.5" rather than "2,5". A mismatch such as "%d" with a String argument
			// throws IllegalFormatConversionException, and its toString becomes the message.
			rtn = String.format(Locale.US, message, args);
		} catch (Exception e) {
			rtn = e.toString(); // Don't throw an exception, just assign it to the return string
		}
		return rtn;
	}
	
	private DpsLog(){
		//Should never be called
	}
}
