package com.telvero.utilslib;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**<p>Intended for the management of the logging.</p>
 * <p>It is possible to show traces during the execution of the application in logCat.</p>
 * <p>The display of traces in logCat is enabled or disabled by giving
 * the value <code>true</code> or <code>false</code> to the variable <code>LOG_IS_ENABLED</code>.</p>
 * <p>Every message is also sent to <code>Crashlytics</code>.</p>
 * */
public class Log
{
	public static final String IPARKING_LOG_NAME = "IparkingLog";
	public static final String LOG_NAME = IntegraApp.getLogName();


	/**
	 * When false, messages still reach Crashlytics; only logCat output is skipped.
	 */
	private static boolean LOG_IS_ENABLED = false; // TODO Set to true for debug mode and to false for release mode.
	/**
	 * 1 * 1024 * 1024 = 1,048,576 bytes.
	 */
	public static final int MAX_LOG_FILE_SIZE = 1 * 1024 * 1024;
	public static final int NUMBER_OF_BACKUP_FILES = 0;
	public static final String LOG_PATTERN_FOR_FILE = "%d - [%p::%c] - %m%n";
	public static final String TAG_MESSAGE_SEPARATOR = " ---> ";

	/**<p>Send the trace with the level <code>DEBUG</code>.</p>
	 * <p>The level <code>DEBUG</code> is for messages that allows developers to debug the software.</p>
	 * */
	public static void d(String TAG, String message)
	{
		logMessage(android.util.Log.DEBUG, TAG, message);
	}

	/**<p>Send the trace with the level <code>ERROR</code>.</p>
	 * <p>The level <code>ERROR</code> is for messages that indicate a possible problem with the application.</p>
	 * */
	public static void e(String TAG, String message)
	{
		logMessage(android.util.Log.ERROR, TAG, message);
	}

	/**<p>Send the trace with the level <code>INFO</code>.</p>
	 * <p>The level <code>INFO</code> is for messages that allow developers to get an idea of the flow followed by the application.</p>
	 * */
	public static void i(String TAG, String message)
	{
		logMessage(android.util.Log.INFO, TAG, message);
	}

	/**<p>Send the trace with the level <code>VERBOSE</code>.</p>
	 * <p>The level <code>VERBOSE</code> is for messages that allows developers to see everything that is happening in the application.</p>
	 * */
	public static void v(String TAG, String message)
	{
		logMessage(android.util.Log.VERBOSE, TAG, message);
	}

	/**<p>Send the trace with the level <code>WARN</code>.</p>
	 * <p>The level <code>WARN</code> is for messages that indicate that something is unusual happens.</p>
	 * */
	public static void w(String TAG, String message)
	{
		logMessage(android.util.Log.WARN, TAG, message);
	}

	/** Reports a non fatal exception with the given description to Crashlytics.
	 * A NullPointerException is provoked on purpose and the report is sent from its handler.
	 *  @param description
	 *   Information regarding the place where the exception was caught
	 *  */
	public static void reportNonFatalException(String description)
	{
		String strTmp = null ;
		try { 

			// strTmp is always null here, so this line always throws and the catch block always
			// runs.
			char strTmpChar = strTmp.charAt(2);
		}
		catch (NullPointerException e){
			// The recorded exception is a new Exception holding the description, not the caught
			// one, so its stack trace starts in this handler.
			reportNonFatalException(new Exception(description));
		}
	}
	/**
	 * Throw a non fatal exception to crashlytics
	 * @param e
	 * Obligatorio excepci'on no fatal
	 * */
	public static void reportNonFatalException(Exception e){
		FirebaseCrashlytics.getInstance().recordException(e);
	}
	
	
	/**
	 * Constructs the trace message
	 * @param TAG
	 * Tag
	 * @param message
	 * Message
	 * @return
	 * Formated message with tag and separator
	 */
	private static String getMessage(String TAG, String message)
	{
		return new StringBuffer().append(TAG).append(TAG_MESSAGE_SEPARATOR).append(message).toString();
	}

	/**<p>Send the message to <code>Crashlytics</code> and, if <code>LOG_IS_ENABLED</code> is <code>true</code>,
	 * the trace to logCat with the specified level.</p>
	 * */
	private static void logMessage(int level, String TAG, String message)
	{
		try {
			// Only the message reaches Crashlytics; tag and level are dropped. A Crashlytics
			// failure is swallowed so it never reaches the caller.
			FirebaseCrashlytics.getInstance().log(message);
		}
		catch (Exception e){
			// Firebase not initialized
		}
		// Log to logCat only if LOG_IS_ENABLED is true.
		if (LOG_IS_ENABLED)
		{
				// Levels other than these five still go to Crashlytics but never to logCat.
				switch (level)
				{
				case android.util.Log.VERBOSE:
					android.util.Log.v(TAG, message);
					break;
				case android.util.Log.DEBUG:
					android.util.Log.d(TAG, message);
					break;
				case android.util.Log.INFO:
					android.util.Log.i(TAG, message);
					break;
				case android.util.Log.WARN:
					android.util.Log.w(TAG, message);
					break;
				case android.util.Log.ERROR:
					android.util.Log.e(TAG, message);
					break;
				default:
					break;
				}
		}
	}


}
