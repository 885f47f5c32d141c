/*
 * Wraps a log4j Logger named by a category string. Every level method funnels into log, which
 * writes through log4j and then, if a transaction logger was given and
 * LoggingConstants.TRANSACTION_ENABLED is set, hands the same call to that logger. The category
 * comes from getCategory. When useCache is true it is resolved once in the constructor; otherwise
 * it is looked up again on every call, which lets subclasses build the category from state set
 * after this constructor runs.
 */
package com.garderen.logging.context;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.garderen.logging.LoggingConstants;

/**
 * This class handles context logging.
 */
public class ContextLogger
{
    /**
     * Subclasses put this in place of a null context; ContextLoggerTest expects a null context
     * with sub-context "db" to log under "default.db".
     */
    protected static final String DEFAULT_SUBCONTEXT_PREFIX = "default";

    /**
     * Factory method for obtaining a ContextLogger.
     */
    public static ContextLogger getLogger(Class<?> clazz)
    {
        // Uses the fully qualified class name, so ContextLoggerTest logs under
        // com.garderen.logging.context.ContextLoggerTest; a null class throws
        // NullPointerException.
        return new ContextLogger(clazz.getName());
    }

    /**
     * Factory method for obtaining a ContextLogger.
     */
    public static ContextLogger getLogger(String context)
    {
        return new ContextLogger(context);
    }

    /**
     * Factory method for obtaining a ContextLogger.
     */
    public static ContextLogger getLogger(Class<?> clazz, ITransactionLogger transLogger)
    {
        return new ContextLogger(clazz.getName(), transLogger);
    }

    /**
     * Factory method for obtaining a ContextLogger.
     */
    public static ContextLogger getLogger(String context, ITransactionLogger transLogger)
    {
        return new ContextLogger(context, transLogger);
    }

    protected ContextLogger(String context)
    {
        // With no transaction logger, log only ever writes to log4j.
        this(context, null);
    }

    protected ContextLogger(String context, ITransactionLogger transLogger)
    {
        _sContext = context;
        _transLogger = transLogger;
        // A subclass whose category is complete only after this constructor turns the cache off.
        if (useCache())
            _logger = Logger.getLogger(getCategory());
    }

    /**
     * Subclasses override this to build a longer name; here the context is returned unchanged and
     * becomes the log4j logger name.
     */
    protected String getCategory()
    {
        return _sContext;
    }

    protected boolean useCache()
    {
        return true;
    }

    public void debug(Object message)
    {
        log(Level.DEBUG, message, null);
    }

    public void debug(Object message, Throwable t)
    {
        log(Level.DEBUG, message, t);
    }

    public void info(Object message)
    {
        log(Level.INFO, message, null);
    }

    public void info(Object message, Throwable t)
    {
        log(Level.INFO, message, t);
    }

    public void warn(Object message)
    {
        log(Level.WARN, message, null);
    }

    public void warn(Object message, Throwable t)
    {
        log(Level.WARN, message, t);
    }

    public void error(Object message)
    {
        log(Level.ERROR, message, null);
    }

    public void error(Object message, Throwable t)
    {
        log(Level.ERROR, message, t);
    }

    public void fatal(Object message)
    {
        log(Level.FATAL, message, null);
    }

    public void fatal(Object message, Throwable t)
    {
        log(Level.FATAL, message, t);
    }

    /**
     * Logs with this class as the caller's class, so location info names the code that called
     * this logger.
     */
    public void log(Level level, Object message, Throwable t)
    {
        // With caching off, _logger is never set, so the logger must be fetched by name here on
        // each call.
        Logger logger = useCache() ? _logger : Logger.getLogger(getCategory());
        // FQCN marks the boundary for log4j's caller lookup, so %M and other location fields name
        // the method that called debug, info and so on, not a method of this class.
        logger.log(FQCN, level, message, t);
        // Nothing here checks the log4j level, so the transaction logger receives every call even
        // when log4j drops the event.
        if (_transLogger != null && LoggingConstants.TRANSACTION_ENABLED)
            _transLogger.log(getCategory(), level, message, t);
    }

    private static final String FQCN = ContextLogger.class.getName();

    private String _sContext;
    private ITransactionLogger _transLogger;
    private Logger _logger;
}
