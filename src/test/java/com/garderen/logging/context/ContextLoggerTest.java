/*
 * Captures everything that reaches the root logger into a StringWriter with the layout "%c %M
 * %m%n", so each line shows the category, the calling method and the message. The appender is
 * attached before each test and removed after it, so output does not leak between tests.
 */
package com.garderen.logging.context;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ContextLoggerTest
{
    @Before
    public void attach()
    {
        Logger.getRootLogger().addAppender(_appender);
    }

    @After
    public void detach()
    {
        Logger.getRootLogger().removeAppender(_appender);
    }

    @Test
    public void logsUnderContextAndSubContextWithCallersMethod()
    {
        SubContextLogger.getLogger(ContextLoggerTest.class, "db").info("one");
        // The cast picks the String overload; a null context falls back to the "default" prefix.
        SubContextLogger.getLogger((String) null, "db").warn("two");
        ContextLogger.getLogger("ctx").error("three");

        // %M resolves to this test method because ContextLogger passes its own class name to log4j
        // as the caller boundary.
        String sMethod = " logsUnderContextAndSubContextWithCallersMethod ";
        assertEquals(ContextLoggerTest.class.getName() + ".db" + sMethod + "one\n"
            + "default.db" + sMethod + "two\n"
            + "ctx" + sMethod + "three\n", _sOut.toString());
    }

    @Test
    public void transactionLoggerReceivesEachCall()
    {
        List<String> calls = new ArrayList<>();
        // Records each forwarded call; the assertion expects them in call order, with the
        // sub-context joined to the context by a dot, and it holds only while
        // LoggingConstants.TRANSACTION_ENABLED is true.
        ITransactionLogger transLogger = (category, level, message, t) -> calls.add(category + " " + level + " " + message);

        SubContextLogger.getLogger("ctx", "sub", transLogger).debug("one");
        ContextLogger.getLogger("ctx", transLogger).fatal("two");

        assertEquals("[ctx.sub DEBUG one, ctx FATAL two]", calls.toString());
        assertEquals("ctx.sub transactionLoggerReceivesEachCall one\n"
            + "ctx transactionLoggerReceivesEachCall two\n", _sOut.toString());
    }

    private StringWriter _sOut = new StringWriter();
    private WriterAppender _appender = new WriterAppender(new PatternLayout("%c %M %m%n"), _sOut);
}
