/*
 * Checks that Error turns each device exception type into a numeric code, building one Error per
 * exception type and asserting its code.
 */
package com.amazon.adrive.client.worker;

import com.amazon.clouddrive.device.exception.AccessDeniedException;
import com.amazon.clouddrive.device.exception.AccountLockedException;
import com.amazon.clouddrive.device.exception.InvalidTokenException;
import com.amazon.clouddrive.device.exception.NetworkException;
import com.amazon.clouddrive.device.exception.StorageLimitException;

import org.junit.Assert;
import org.junit.Test;

public class ErrorTest {

    @Test
    public void testExceptions() {
        // The variable is reused for each case, and assertTrue reports only that the comparison
        // was false, not the code actually returned.
        Error error = new Error(new NetworkException());
        Assert.assertTrue(error.getCode() == 3);

        error = new Error(new InvalidTokenException());
        Assert.assertTrue(1 == error.getCode());

        error = new Error(new AccessDeniedException());
        Assert.assertTrue(2 == error.getCode());

        // Access denied and account locked both give code 2, so one code can stand for more than
        // one exception type.
        error = new Error(new AccountLockedException());
        Assert.assertTrue(2 == error.getCode());

        error = new Error(new StorageLimitException());
        Assert.assertTrue(4 == error.getCode());
    }
}
