package com.amazon.clouddrive.device.util;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Date helpers for the service's answers.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * @param isoString an ISO 8601 date and time with an offset, e.g. "2012-05-01T10:15:30.000Z"
     * @throws DateTimeParseException when the text is no such date
     */
    public static Date createDateFromIsoString(String isoString) {
        return Date.from(OffsetDateTime.parse(isoString).toInstant());
    }
}
