package com.pelviza.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application logger. Each message goes to the logger named after the class
 * that logs it.
 */
public class AppLogger {

	/**
	 * Logs a debug message.
	 * 
	 * @param message The message.
	 * @param source The class that logs the message.
	 */
	public static void logDebug(String message, Class<?> source) {
		Logger.getLogger(source.getName()).fine(message);
	}

	/**
	 * Logs an information message.
	 * 
	 * @param message The message.
	 * @param source The class that logs the message.
	 */
	public static void logInfo(String message, Class<?> source) {
		Logger.getLogger(source.getName()).info(message);
	}

	/**
	 * Logs an error message.
	 * 
	 * @param message The message.
	 * @param source The class that logs the message.
	 */
	public static void logError(String message, Class<?> source) {
		Logger.getLogger(source.getName()).severe(message);
	}

	/**
	 * Logs an error message with its cause.
	 * 
	 * @param message The message.
	 * @param error The cause of the error.
	 * @param source The class that logs the message.
	 */
	public static void logError(String message, Throwable error, Class<?> source) {
		Logger.getLogger(source.getName()).log(Level.SEVERE, message, error);
	}
}
