package com.amazon.adrive.client.utility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities to test invariant assumptions, but will not break execution; will only log errors
 */
public final class Assume
{
	private static Logger logger = LoggerFactory.getLogger(Assume.class);

	/**
	 * Tests invariant assumption; will not break execution; will log an error
	 * 
	 * @param inputExpr
	 *            The expression of the invariant assumption being tested
	 * @param inputMessage
	 *            The error message to be logged
	 * @return Whether the invariant assumption held
	 */
	public static boolean isTrue(boolean inputExpr, Object inputMessage)
	{
		// Never throws; the caller decides what to do from the returned value.
		if( !inputExpr )
		{
			logMethodError(inputMessage);
		}

		return inputExpr;
	}

	private static void logMethodError(Object inputMessage)
	{
		// A null message throws NullPointerException here, but only when the assumption fails.
		logger.error(inputMessage.toString());
	}
}
