/*
 * Tests LocaleAppender, which the assertions show sending each event to the child appenders named
 * in its LocaleMap, localizing ILogMsg messages per mapped locale. Delivery goes through a queue
 * whose size is set by BufferSize, and close flushes that queue and closes the children. Helpers
 * build WriterAppenders with the layout "%p %M %m%n" and attach a LocaleAppender to a non-additive
 * logger that maps EN to en_US and FR to fr_FR.
 */
package com.garderen.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class LocaleAppenderTest
{
  static class Msg implements ILogMsg
  {
    /**
     * Records each locale that localize is called with, so a test can count how many locales
     * rendered the message.
     */
    List<Locale> localized = new ArrayList<>();

    public String localize(Locale locale) {
      this.localized.add(locale);
      return "fr".equals(locale.getLanguage()) ? "bonjour" : "hello";
    }

    public String getMsgId() {
      return "M1";
    }
  }

  static WriterAppender appender(String name, Writer out) {
    WriterAppender a = new WriterAppender(new PatternLayout("%p %M %m%n"), out);
    a.setName(name);
    return a;
  }

  static LocaleAppender localeAppender(String loggerName, WriterAppender en, WriterAppender fr) {
    LocaleAppender locale = new LocaleAppender();
    // Tokens take the form appenderName.locale and are separated by spaces; here the appender
    // named EN gets en_US and the one named FR gets fr_FR.
    locale.setLocaleMap("EN.en_US FR.fr_FR");
    locale.addAppender(en);
    locale.addAppender(fr);
    Logger logger = Logger.getLogger(loggerName);
    // Keeps events out of root appenders, so the writers see only this LocaleAppender's output.
    logger.setAdditivity(false);
    logger.addAppender(locale);
    return locale;
  }

  // A dispatcher that dies leaves logging callers blocked, so the test has a time limit.
  @Test(timeout = 10000)
  public void routesAndLocalizesPerLocaleAndCloseDeliversTheQueue() {
    StringWriter en = new StringWriter();
    // An array lets the anonymous writer subclass record that close was called.
    final boolean[] frClosed = { false };
    StringWriter fr = new StringWriter() {
      @Override
      public void close() {
        frClosed[0] = true;
      }
    };
    LocaleAppender locale = localeAppender("routes", appender("EN", en), appender("FR", fr));
    locale.setLocationInfo("true");
    // Thirty-two events through a queue of two fill it many times, so the equality checks also
    // show that nothing is lost or reordered.
    locale.setBufferSize("2");

    Logger logger = Logger.getLogger("routes");
    logger.info("plain");
    logger.warn(new Msg());
    StringBuilder lines = new StringBuilder();
    for (int i = 0; i < 30; i++) {
      logger.debug("line " + i);
      lines.append("DEBUG routesAndLocalizesPerLocaleAndCloseDeliversTheQueue line " + i + "\n");
    }
    locale.close();

    String head = "INFO routesAndLocalizesPerLocaleAndCloseDeliversTheQueue plain\n"
      + "WARN routesAndLocalizesPerLocaleAndCloseDeliversTheQueue M1: ";
    assertEquals(head + "hello\n" + lines, en.toString());
    assertEquals(head + "bonjour\n" + lines, fr.toString());
    // Closing the LocaleAppender must also close the child appenders and their writers.
    assertTrue(frClosed[0]);
  }

  // Neither an appender without a LocaleMap nor a BufferSize below 1 may leave a caller blocked.
  @Test(timeout = 10000)
  public void noLocaleMapOrZeroBufferSizeBlocksNoCaller() {
    // With no LocaleMap, events have no destination; the test only requires that logging and close
    // return.
    LocaleAppender none = new LocaleAppender();
    none.setBufferSize("1");
    Logger.getLogger("nomap").addAppender(none);
    for (int i = 0; i < 3; i++) {
      Logger.getLogger("nomap").info("line " + i);
    }
    none.close();

    StringWriter en = new StringWriter();
    LocaleAppender locale = localeAppender("zero", appender("EN", en), appender("FR", new StringWriter()));
    locale.setLocationInfo("true");
    // A BufferSize of 0 must still deliver the event.
    locale.setBufferSize("0");
    Logger.getLogger("zero").info("one");
    locale.close();
    assertEquals("INFO noLocaleMapOrZeroBufferSizeBlocksNoCaller one\n", en.toString());
  }

  @Test
  public void entryGetsNoEventBelowAllItsThresholds() {
    WriterAppender fr = appender("FR", new StringWriter());
    // At WARN the FR appender rejects INFO, so only en_US should localize the message and the list
    // holds one locale.
    fr.setThreshold(Level.WARN);
    LocaleAppender locale = localeAppender("thresholds", appender("EN", new StringWriter()), fr);

    Msg msg = new Msg();
    Logger.getLogger("thresholds").info(msg);
    locale.close();

    assertEquals("[en_US]", msg.localized.toString());
  }

  @Test
  public void localeMapKeepsTheEntriesBeforeAnInvalidToken() {
    LocaleAppender locale = new LocaleAppender();
    locale.setLocaleMap("A1.en_US A2.en_US B.fr_FR BAD C.de_DE");
    // BAD has no dot, so parsing stops there: the three earlier entries remain (each followed by a
    // space), C.de_DE is dropped, and two names sharing en_US is accepted.
    assertEquals("A1.en_US A2.en_US B.fr_FR ", locale.getLocaleMap());
    locale.close();
  }
}
