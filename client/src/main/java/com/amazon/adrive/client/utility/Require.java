package com.amazon.adrive.client.utility;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities to test method preconditions; will break execution if preconditions fail
 */
public final class Require
{
	private static Logger logger = LoggerFactory.getLogger(Require.class);

	/**
	 * Test for method argument precondition that input is a non-null, non-blank string; will break method execution with an exception if
	 * precondition is violated
	 * 
	 * @param inputString
	 *            The argument that is required to be non-null, non-blank string
	 * @param inputArgumentName
	 *            The name of the argument being tested
	 * @return The argument; if precondition holds, then this will be non-null, non-blank
	 */
	public static String isNotNullNorEmpty(String inputString, String inputArgumentName)
	{
		// If the precondition fails, then we need to break method execution
		if( StringUtils.isBlank(inputString) )
		{
			// Blank means null, empty or whitespace only. The exception message is just the
			// argument name.
			IllegalArgumentException ex = new IllegalArgumentException(inputArgumentName);
			// The exception is the last argument with no matching placeholder, so SLF4J logs its
			// stack trace. The text says "is null" even for blank input.
			logger.error("variable, {}, is null", inputArgumentName, ex);
			throw ex;
		}

		return inputString;
	}

	/**
	 * Test for method argument precondition that input is a non-null; will break method execution with an exception if precondition is
	 * violated
	 * 
	 * @param inputObject
	 *            The argument that is required to be non-null
	 * @param inputArgumentName
	 *            The name of the argument being tested
	 * @return The argument; if precondition holds, then this will be non-null
	 */
	public static <T> T isNotNull(T inputObject, String inputArgumentName)
	{
		// If the precondition fails, then we need to break method execution
		if( inputObject == null )
		{
			// The exception message is just the argument name, so the log and stack trace show
			// which argument was null.
			NullPointerException ex = new NullPointerException(inputArgumentName);
			logger.error("variable, {}, is null", inputArgumentName, ex);
			throw ex;
		}

		// Returning the argument lets callers check and assign in one expression, as
		// OS.getDataPath does.
		return inputObject;
	}
}
