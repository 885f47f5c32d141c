/*
 * Builds loggers whose category is a parent context's category with a dotted sub-context appended.
 * The static factories accept either a class, whose fully qualified name becomes the context, or a
 * context string, optionally with an ITransactionLogger. The private constructors store the
 * sub-context with its dot already prepended, and getCategory appends it to whatever the
 * superclass reports.
 */
package com.garderen.logging.context;

/**
 * This class handles sub context logging.
 */
public class SubContextLogger extends ContextLogger
{
    /**
     * Factory method for obtaining a SubContextLogger.
     */
    public static ContextLogger getLogger(Class<?> clazz, String subContext)
    {
        // A null clazz throws NullPointerException here, before any logger is built.
        return new SubContextLogger(clazz.getName(), subContext);
    }

    /**
     * Factory method for obtaining a SubContextLogger.
     */
    public static ContextLogger getLogger(String context, String subContext)
    {
        return new SubContextLogger(context, subContext);
    }

    /**
     * Factory method for obtaining a SubContextLogger.
     */
    public static ContextLogger getLogger(Class<?> clazz, String subContext, ITransactionLogger transLogger)
    {
        return new SubContextLogger(clazz.getName(), subContext, transLogger);
    }

    /**
     * Factory method for obtaining a SubContextLogger.
     */
    public static ContextLogger getLogger(String context, String subContext, ITransactionLogger transLogger)
    {
        return new SubContextLogger(context, subContext, transLogger);
    }

    private SubContextLogger(String context, String subContext)
    {
        super(context);
        // The dot is added once here, so getCategory only has to concatenate: "db" is stored as
        // ".db", and a null subContext becomes ".null".
        _sSubContext = '.' + subContext;
    }

    private SubContextLogger(String context, String subContext, ITransactionLogger transLogger)
    {
        super(context, transLogger);
        _sSubContext = '.' + subContext;
    }

    @Override
    protected String getCategory()
    {
        String sCategory = super.getCategory();
        // Suppose the sub-context is "db". If the parent category is null, the result is
        // DEFAULT_SUBCONTEXT_PREFIX + ".db"; if it is "com.x.Foo", the result is "com.x.Foo.db".
        if (null == sCategory)
            sCategory = DEFAULT_SUBCONTEXT_PREFIX + _sSubContext;
        else
            sCategory += _sSubContext;

        return sCategory;
    }

    @Override
    protected boolean useCache()
    {
        return false;
    }

    private String _sSubContext;
}
