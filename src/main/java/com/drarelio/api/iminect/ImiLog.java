/*
 * Routes log messages at five severities either to a pluggable LogImpl or to android.util.Log,
 * gated by a global on/off flag and a current level held in static fields shared by the whole
 * process. Each severity has three overloads: the one-argument form uses LOG_TAG, the two-argument
 * form passes a null throwable, and only the three-argument form checks the gates and writes.
 * Every written tag gets the current time in milliseconds appended in brackets. If the installed
 * LogImpl throws an Exception, the same message is written to android.util.Log instead.
 */
package com.drarelio.api.iminect;

import android.util.Log;

import java.util.NoSuchElementException;

/** Log
 *
 */
public final class ImiLog {
	/** logtag */
	static public final String LOG_TAG = "@@@@@";
	
	/**  log enable */
	private static boolean ENABLE_LOG = true;
	/**  log level */
	private static ImiLogLevel CURRENT_LOG_LEVEL = ImiLogLevel.LOG_LEVEL_DEBUG;
	
	
	
	/**  log level code values 1 to 5; a higher level lets more messages through */
	public enum ImiLogLevel {
		/**
		 * ERROR has the lowest code, so error messages pass at every level, while VERBOSE (5) lets
		 * all five severities through.
		 */
		LOG_LEVEL_ERROR(1),
		LOG_LEVEL_WARN(2),
		LOG_LEVEL_INFO(3),
		LOG_LEVEL_DEBUG(4),
		LOG_LEVEL_VERBOSE(5);
		
		private final int mValue;
		
		
		public int toNative() {
			return mValue;
		}
		
		/**
		 * Linear search over the constants; a code with no match, such as 0 or 6, throws
		 * NoSuchElementException rather than returning null.
		 */
		public static ImiLogLevel fromNative(int value) {
			ImiLogLevel []values = ImiLogLevel.values();
			
			for (ImiLogLevel _Value : values) {
				if (_Value.mValue == value) {
					return _Value;
				}
			}
			throw new NoSuchElementException();
		}
		
		private ImiLogLevel(int value) {
			mValue = value;
		}
	}
	
	
	/**
	 * Custom sink: each method receives the tag already suffixed with a timestamp, and tr may be
	 * null.
	 */
	public static	interface LogImpl {
		void v(final String tag , final String msg , final Throwable tr);
		void d(final String tag , final String msg , final Throwable tr);
		void i(final String tag , final String msg , final Throwable tr);
		void w(final String tag , final String msg , final Throwable tr);
		void e(final String tag , final String msg , final Throwable tr);
	}
	
	/**
	 * While null, every message goes straight to android.util.Log; passing null to setLogImpl
	 * restores that path.
	 */
	private static LogImpl mLogImpl = null;

	public static void setLogImpl(LogImpl impl) {
		mLogImpl = impl;
	}


	public static void setLogEnable(boolean enable) {
		ENABLE_LOG = enable;
	}
	
	public static boolean isLogEnabled() {
		return ENABLE_LOG;
	}

	public static void setLogLevel(ImiLogLevel level) {
		CURRENT_LOG_LEVEL = level;
	}
	
	public static ImiLogLevel getLogLevel() {
		return CURRENT_LOG_LEVEL;
	}
	
	public static void v(final String msg){
		v(LOG_TAG , msg , null);
	}
	
	public static void v(final String tag ,final String msg){
		v(tag,msg,null);
	}
	
	public static void v(final String tag , final String msg , final Throwable tr) {
		// Passes only when the current level is VERBOSE (5 >= 5); at the default DEBUG (4),
		// verbose messages are dropped.
		if (ENABLE_LOG && (CURRENT_LOG_LEVEL.toNative() >= ImiLogLevel.LOG_LEVEL_VERBOSE.toNative() )) {
			try {
				if(null != mLogImpl){
					// A call with tag "@@@@@" at 12345 ms arrives as tag "@@@@@[12345]".
					mLogImpl.v(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
				}else {
					Log.v(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
				}
			}catch (Exception ex){
				Log.v(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
			}
		}
	}
	
	public static void d(final String msg){
		d(LOG_TAG , msg , null);
	}
	
	public static void d(final String tag ,final String msg){
		d(tag,msg,null);
	}
	
	public static void d(final String tag ,final String msg , final Throwable tr){
		// At the default DEBUG level, 4 >= 4 holds, so debug messages are written.
		if(ENABLE_LOG && (CURRENT_LOG_LEVEL.toNative() >= ImiLogLevel.LOG_LEVEL_DEBUG.toNative())){
			try {
				if(null != mLogImpl){
					mLogImpl.d(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
				}else {
					Log.d(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
				}
			}catch (Exception ex){
				Log.d(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
			}
		}
	}
	
	public static void i(final String msg){
		i(LOG_TAG , msg , null);
	}
	
	public static void i(final String tag ,final String msg){
		i(tag,msg,null);
	}
	public static void i(final String tag ,final String msg , final Throwable tr){

		// Info messages pass at INFO, DEBUG or VERBOSE.
		if(ENABLE_LOG && (CURRENT_LOG_LEVEL.toNative() >= ImiLogLevel.LOG_LEVEL_INFO.toNative())){
			try {
				if(null != mLogImpl){
					mLogImpl.i(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
				}else {
					Log.i(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
				}
			}catch (Exception ex){
				Log.i(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
			}
		}
	}
	
	public static void w(final String msg){
		w(LOG_TAG , msg , null);
	}
	
	public static void w(final String tag ,final String msg){
		w(tag,msg,null);
	}
	
	public static void w(final String tag ,final String msg , final Throwable tr){
		// WARN is 2, so warnings are dropped only when the level is ERROR.
		if(ENABLE_LOG && (CURRENT_LOG_LEVEL.toNative() >= ImiLogLevel.LOG_LEVEL_WARN.toNative()) ){
			try {
				if(null != mLogImpl){
					mLogImpl.w(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
				}else {
					Log.w(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
				}
			}catch (Exception ex){
				Log.w(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
			}
		}
	}
	public static void e(final String msg){
		e(LOG_TAG , msg , null);
	}
	
	public static void e(final String tag ,final String msg){
		e(tag,msg,null);
	}
	
	public static void e(final String tag ,final String msg , final Throwable tr){
		// With code 1 this check always holds for a valid level, so only ENABLE_LOG can silence
		// error messages.
		if(ENABLE_LOG && (CURRENT_LOG_LEVEL.toNative() >= ImiLogLevel.LOG_LEVEL_ERROR.toNative() )) {
			try {
				if(null != mLogImpl){
					mLogImpl.e(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
				}else {
					Log.e(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
				}
			}catch (Exception ex){
				Log.e(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
			}
		}
	}

}
