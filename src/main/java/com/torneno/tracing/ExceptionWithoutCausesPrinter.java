/*
 * Flattens a Throwable into its simple class name followed only by its stack frame lines, for use
 * as a span log entry.
 */
package com.torneno.tracing;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Tool to flatten a Throwable using Apache Commons Lang tools
 */
public final class ExceptionWithoutCausesPrinter {

    private ExceptionWithoutCausesPrinter() {}

    public static String printStack(Throwable t) {
        String stack = ExceptionUtils.getStackTrace(t);
        StringBuilder builder = new StringBuilder();
        builder.append(t.getClass().getSimpleName()).append(": \n");
        // Only lines that start with a tab and "at " survive, so the message, "Caused by:" headers
        // and "... n more" lines are dropped.
        for (String traceLine : stack.split("\\r?\\n")) {
            if (!StringUtils.isBlank(traceLine) && traceLine.startsWith("\tat ")) {
                builder.append(traceLine).append('\n');
            }
        }
        return builder.toString();
    }

}
