/*
 * Callback handed to the ContextLogger factories; ContextLogger.log calls it after the log4j
 * write, with the category, the level, the raw message and a throwable that may be null.
 */
package com.garderen.logging.context;

import org.apache.log4j.Level;

/**
 * Implemented by the caller and handed to the getLogger factories. It receives each call that a
 * ContextLogger logs while transaction logging is enabled.
 */
public interface ITransactionLogger
{
    public void log(String category, Level level, Object message, Throwable t);
}
