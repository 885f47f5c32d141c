/*
 * Logging events are queued by append into a bounded list and handed to a daemon Dispatcher
 * thread, which forwards each one to other attached appenders grouped by locale. The localeMap
 * option says which attached appender belongs to which locale. For each locale group whose lowest
 * appender threshold the event's level meets, a message implementing ILogMsg is rewritten as id
 * plus localized text in a LocaleLoggingEvent. The list bf is shared by logging threads and the
 * dispatcher and is guarded by its own monitor, with wait and notifyAll signalling free space and
 * new events. The dispatcher starts in the constructor, and close stops it only after the queue
 * has drained.
 */
package com.garderen.logging;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Priority;
import org.apache.log4j.helpers.AppenderAttachableImpl;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;

public class LocaleAppender extends AppenderSkeleton implements AppenderAttachable
{
  /**
   * Started in the constructor and cleared by close; append compares the calling thread against
   * it.
   */
  private Dispatcher dispatcher;

  public static final int DEFAULT_BUFFER_SIZE = 128;
  /**
   * Queue of events awaiting dispatch, also held by the dispatcher; every read or change holds its
   * monitor. close sets this field to null.
   */
  private List<LoggingEvent> bf = new ArrayList<>(DEFAULT_BUFFER_SIZE);
  private int maxBufferSize = DEFAULT_BUFFER_SIZE;
  private AppenderAttachableImpl aai;
  /**
   * When true, append computes each event's location while still on the caller's thread; building
   * it walks the stack.
   */
  private boolean locationInfo = false;
  /**
   * Starts empty, so until setLocaleMap is called, queued events are taken by the dispatcher
   * without reaching any appender.
   */
  private LocaleMap localeMap = new LocaleMap("");

  /**
   * The dispatcher receives these same bf and aai instances, so it keeps using them even if the
   * fields are later replaced or cleared.
   */
  public LocaleAppender()
  {
    this.aai = new AppenderAttachableImpl();
    this.dispatcher = new Dispatcher(this.bf, this.aai);
    this.dispatcher.start();
  }

  public Enumeration getAllAppenders()
  {
    return this.aai.getAllAppenders();
  }

  public Appender getAppender(String name) {
    return this.aai.getAppender(name);
  }

  public boolean isAttached(Appender appender)
  {
    return this.aai.isAttached(appender);
  }

  public synchronized void removeAllAppenders()
  {
    this.aai.removeAllAppenders();
  }

  public synchronized void removeAppender(Appender appender)
  {
    this.aai.removeAppender(appender);
  }

  public synchronized void removeAppender(String name)
  {
    this.aai.removeAppender(name);
  }

  public synchronized void addAppender(Appender newAppender)
  {
    this.aai.addAppender(newAppender);
  }

  /**
   * Layouts belong to the attached appenders, which format the forwarded events.
   */
  public boolean requiresLayout()
  {
    return false;
  }

  /**
   * Expects space-separated appenderName.language_country tokens, e.g. "file.en_US console.de_DE";
   * null keeps the current map, and any other value replaces it whole.
   */
  public void setLocaleMap(String value) {
    if (value == null) return;
    this.localeMap = new LocaleMap(value);
  }

  /**
   * Rebuilds the option from the parsed entries, so Locale normalizes case and each token gets a
   * trailing space: "file.EN_us" reads back as "file.en_US ".
   */
  public String getLocaleMap()
  {
    return this.localeMap.toString();
  }

  public void setBufferSize(String value) {
    if (value == null) return;

    // A value that is not a number falls back to 128, one below 1 counts as 1. append reads the
    // limit on every call.
    int newSize = OptionConverter.toInt(value, DEFAULT_BUFFER_SIZE);
    this.maxBufferSize = Math.max(1, newSize);
  }

  public String getBufferSize()
  {
    return Integer.toString(this.maxBufferSize);
  }

  public void setLocationInfo(String value) {
    if (value == null) return;
    // A value that is not a recognizable boolean keeps the current setting.
    this.locationInfo = OptionConverter.toBoolean(value, this.locationInfo);
  }

  public String getLocationInfo()
  {
    return this.locationInfo ? "true" : "false";
  }

  public void append(LoggingEvent event)
  {
    // Capture thread-dependent data now, before the dispatcher thread handles the event.
    event.getNDC();
    event.getMDCCopy();
    event.getThreadName();
    if (this.locationInfo) {
      event.getLocationInformation();
    }

    // While fewer than maxBufferSize events are pending the event is added; only the step from
    // empty to one needs notifyAll, since the dispatcher waits only on an empty queue.
    synchronized (this.bf) {
      for (; ; ) {
        int previousSize = this.bf.size();
        // With the default 128, the 129th pending event finds previousSize 128 and takes the wait
        // path until the dispatcher empties the queue.
        if (previousSize < this.maxBufferSize) {
          this.bf.add(event);
          if (previousSize == 0) {
            this.bf.notifyAll();
          }
          return;
        }
        boolean discard = true;
        // A full queue blocks the caller unless it is already interrupted or is the dispatcher
        // itself, as when an attached appender logs during dispatch; there the wait would never
        // end, because only the dispatcher frees space. Thread.interrupted clears the flag as it
        // tests it.
        if (!Thread.interrupted() && Thread.currentThread() != this.dispatcher) {
          try {
            this.bf.wait();
            discard = false;
          }
          catch (InterruptedException e) {
            // The interrupt status is restored and the event is dropped rather than retried.
            Thread.currentThread().interrupt();
          }
        }
        if (discard) {
          System.err.println("Logging system is dropping message: " + event
            .getMessage().toString());
          return;
        }
      }
    }
  }

  /**
   * closed comes from AppenderSkeleton, so a second call returns at once. Joining before clearing
   * bf and the appenders lets the dispatcher forward every queued event while the appenders are
   * still attached.
   */
  public void close()
  {
    if (this.closed) {
      return;
    }
    this.closed = true;
    this.dispatcher.close();
    try
    {
      this.dispatcher.join();
    }
    catch (InterruptedException e) {
      LogLog.error(
        "Got an InterruptedException while waiting for the dispatcher to finish.", 
        e);
    }
    this.dispatcher = null;
    this.bf = null;
    try {
      removeAllAppenders();
    } catch (Exception ex) {
      LogLog.error("Got an Exception while closing the appender ", ex);
    }
  }

  /**
   * Parsed localeMap option: one LocaleEntry per distinct locale, in order of first appearance,
   * each listing the appender names mapped to it.
   */
  class LocaleMap
  {
    static final String TOKEN_DELIMITER = " ";
    static final String ENTRY_DELIMITER = ".";
    static final String LOCALE_DELIMITER = "_";

    LocaleMap(String mapString)
    {
      try
      {
        // Within a token, the first '.' ends the appender name and the first '_' after it ends the
        // language, so "file.en_US" gives appender file, language en, country US.
        StringTokenizer entries = new StringTokenizer(mapString, TOKEN_DELIMITER);

        while (entries.hasMoreTokens()) {
          String token = entries.nextToken();
          // A token with no '.' or '_' makes indexOf return -1 and substring throw; the catch logs
          // the whole option and keeps the entries parsed before that token.
          int index = token.indexOf(ENTRY_DELIMITER);
          String appenderName = token.substring(0, index);
          String localeName = token.substring(index + 1, token.length());
          index = localeName.indexOf(LOCALE_DELIMITER);
          String language = localeName.substring(0, index);
          String country = localeName.substring(index + 1, localeName.length());
          Locale locale = new Locale(language, country);
          LocaleEntry entry = new LocaleEntry(locale);
          // indexOf relies on LocaleEntry.equals, which compares locales, so "a.en_US b.en_US"
          // gives one entry listing a and b. A name given twice for one locale is listed twice and
          // receives each event twice.
          index = this.map.indexOf(entry);
          if (index == -1)
            this.map.addElement(entry.addAppender(appenderName));
          else
            this.map.get(index).addAppender(appenderName);
        }
      }
      catch (Exception e)
      {
        LogLog.error("Invalid LocaleMap option=\"" + mapString + "\"", e);
      }
    }

    @Override
	public String toString() {
      StringBuilder result = new StringBuilder(512);
      Iterator<LocaleMap.LocaleEntry> entries = this.map.iterator();
      while (entries.hasNext()) {
        result.append(entries.next());
      }
      return result.toString();
    }

    private Vector<LocaleEntry> map = new Vector<>();

    class LocaleEntry {
      private Locale locale;
      private Vector<String> appenders = new Vector<>();
      /**
       * Cached result of getPriority; null until the first call.
       */
      private Priority priority;

      LocaleEntry(Locale locale) {
        this.locale = locale;
      }

      @Override
	public boolean equals(Object obj) {
        // Equality is by locale alone; a non-null argument is cast to LocaleEntry.
        return obj == null ? this.locale == null : ((LocaleEntry)obj).locale.equals(this.locale);
      }

      @Override
	public String toString()
      {
        // Emits one "name.language_COUNTRY " token per appender, the same syntax the constructor
        // parses.
        StringBuilder result = new StringBuilder(512);
        String localeString = this.locale.getLanguage() + LOCALE_DELIMITER + this.locale.getCountry();
        Iterator<String> apps = this.appenders.iterator();
        while (apps.hasNext()) {
          result.append(apps.next());
          result.append(ENTRY_DELIMITER);
          result.append(localeString);
          result.append(TOKEN_DELIMITER);
        }
        return result.toString();
      }

      LocaleEntry addAppender(String appenderName) {
        this.appenders.addElement(appenderName);
        return this;
      }

      /**
       * Returns the lowest threshold among the named appenders that are attached, starting from
       * FATAL; an appender without a threshold counts as ALL. The result is cached on the first
       * call, so appenders or thresholds changed later are not seen.
       */
      private Priority getPriority() {
        if (this.priority == null) {
          this.priority = Level.FATAL;
          Iterator<String> apps = this.appenders.iterator();
          while (apps.hasNext()) {
            AppenderSkeleton a = (AppenderSkeleton)LocaleAppender.this.getAppender(
              apps.next());
            if (a != null) {
              Priority aPriority = a.getThreshold() == null ? Level.ALL : a.getThreshold();
              // This keeps the lower level: with attached thresholds WARN and INFO the result is
              // INFO, and with no named appender attached it stays FATAL.
              if (this.priority.isGreaterOrEqual(aPriority)) {
                this.priority = aPriority;
              }
            }
          }
        }
        return this.priority;
      }

      boolean isGreaterOrEqual(Priority p) {
        return getPriority().isGreaterOrEqual(p);
      }
    }
  }

  /**
   * Runs as a daemon at Thread.MIN_PRIORITY, so it never keeps the JVM alive.
   */
  class Dispatcher extends Thread
  {
    /**
     * Same list object as the outer bf.
     */
    List<LoggingEvent> bf;
    AppenderAttachableImpl aai;
    /**
     * Stop request set by close; read and written only while holding the bf monitor.
     */
    boolean interrupted = false;

    Dispatcher(List<LoggingEvent> bf, AppenderAttachableImpl aai) {
      this.bf = bf;
      this.aai = aai;
      setPriority(Thread.MIN_PRIORITY);
      setDaemon(true);
    }

    void close() {
      synchronized (this.bf) {
        this.interrupted = true;
        // An empty queue means the dispatcher may be waiting and needs a notify to see the flag;
        // otherwise it is busy and checks the flag the next time it finds the queue empty.
        if (this.bf.size() == 0)
          this.bf.notify();
      }
    }

    /**
     * Each locale entry is checked on its own, so one event may reach several groups, each in its
     * own language. The outer localeMap is read for every event, so a later setLocaleMap applies
     * to events not yet dispatched.
     */
    void dispatch(LoggingEvent event)
    {
      Iterator<LocaleMap.LocaleEntry> localeEntries = LocaleAppender.this.localeMap.map.iterator();
      while (localeEntries.hasNext()) {
        LocaleMap.LocaleEntry entry = localeEntries.next();
        Priority p = entry.getPriority();
        if (p == null) {
          p = Level.DEBUG;
        }
        // The event passes when its level is at or above the entry's threshold; each appender's
        // doAppend still applies its own threshold. With entry threshold INFO, a DEBUG event is
        // skipped for the whole entry and an ERROR event goes to every listed appender.
        if (event.getLevel().isGreaterOrEqual(p))
        {
          LoggingEvent e = event;
          if (event.getMessage() instanceof ILogMsg) {
            ILogMsg msg = (ILogMsg)event.getMessage();
            // The text is the message id, ": ", then localize's result for this entry's locale;
            // one replacement event is shared by the entry's appenders, and other messages go out
            // as the original event.
            String l10nMsg = msg.getMsgId() + ": " + msg.localize(entry.locale);
            e = new LocaleLoggingEvent(event, l10nMsg);
          }

          Iterator<String> apps = entry.appenders.iterator();
          while (apps.hasNext()) {
            String s = apps.next();
            if (s != null) {
              // Names not attached to this appender are skipped.
              Appender a = LocaleAppender.this.getAppender(s);
              if (a != null) {
                a.doAppend(e);
              }
            }
          }
        }
      }
    }

    @Override
	public void run() {
      try {
        List<LoggingEvent> events = new ArrayList<>(LocaleAppender.this.maxBufferSize);
        for (; ; ) {
          // The whole queue moves into the local batch under the lock, and notifyAll wakes callers
          // blocked in append. Dispatch then runs outside the lock, so appender work does not hold
          // up logging threads.
          synchronized (this.bf) {
            int bufferSize = this.bf.size();
            while (bufferSize == 0) {
              // Returns only when a stop was requested and the queue is empty, so events queued
              // before close are still dispatched.
              if (this.interrupted) {
                return;
              }
              this.bf.wait();
              bufferSize = this.bf.size();
            }

            if (bufferSize > 0) {
              events.addAll(this.bf);
              this.bf.clear();
              this.bf.notifyAll();
            }
          }
          // Events are dispatched in arrival order, each removed from the front of the batch.
          if (this.aai != null && events.size() > 0)
            while (!events.isEmpty())
              dispatch(events.remove(0));
        }
      }
      catch (InterruptedException ex)
      {
        // Restores the interrupt status and ends the thread.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Carries a replaced message. Time stamp, thread name, NDC, MDC and location info come from the
   * original event, which captured them on the logging thread.
   */
  public static class LocaleLoggingEvent extends LoggingEvent
  {
    private static final long serialVersionUID = 8877143987762446165L;
    private LoggingEvent delegatingEvent;

    public LocaleLoggingEvent(LoggingEvent event, Object message)
    {
      // Logger, timestamp, level and throwable are copied from the original event; only the
      // message is replaced.
      super(event.getFQNOfLoggerClass(), event.getLogger(), event.getTimeStamp(), event.getLevel(), message, event
        .getThrowableInformation() != null ? event.getThrowableInformation()
        .getThrowable() : null);

      this.delegatingEvent = event;
    }

    @Override
	public String getThreadName() {
      return this.delegatingEvent.getThreadName();
    }

    @Override
	public String getNDC() {
      return this.delegatingEvent.getNDC();
    }

    /**
     * Lookups go to the original event, which took its MDC copy in append.
     */
    @Override
	public Object getMDC(String key) {
      return this.delegatingEvent.getMDC(key);
    }

    @Override
	public LocationInfo getLocationInformation() {
      return this.delegatingEvent.getLocationInformation();
    }
  }
}
