/*
 * Names of system properties and of a defaults file used to configure logging, plus two flags read
 * from system properties. The flags are fixed once, when this class is initialized, and are true
 * only if their property is set to "true", ignoring case.
 */
package com.garderen.logging;

public class LoggingConstants
{
  public static final String LOG_TEMPLATE = "com.garderen.logTemplate";
  public static final String LOG_LEVEL = "com.garderen.logLevel";
  public static final String LOG_DIR = "com.garderen.logDir";
  public static final String LOG_SIZE = "com.garderen.logSize";
  public static final String LOG_BACKUP_COUNT = "com.garderen.logBackupCount";
  public static final String LOG_NAME = "com.garderen.logName";
  public static final String OS_LOG_LEVEL = "com.garderen.OSLogLevel";
  public static final String OS_LOG_APPENDER = "com.garderen.OSLogAppender";
  public static final String OS_LOG_HOST = "com.garderen.OSLogHost";
  public static final String OS_APPENDER_SOURCE_ATTRIBUTE = "com.garderen.OSAppenderSourceAttribute";
  public static final String TRANSACTION_ENABLED_PROPERTY = "com.garderen.logTransactionEnabled";
  public static final boolean TRANSACTION_ENABLED = Boolean.getBoolean(TRANSACTION_ENABLED_PROPERTY);
  /**
   * Referring to TRACE_ENABLED_PROPERTY before its declaration works because it is a compile-time
   * constant inlined here, so the property name is already set during initialization.
   */
  public static final boolean TRACE_ENABLED = Boolean.getBoolean(LoggingConstants.TRACE_ENABLED_PROPERTY);
  public static final String TRACE_ENABLED_PROPERTY = "com.garderen.logTraceEnabled";
  public static final String LOG_PROPERTIES_PROPERTY = "com.garderen.logProperties";
  public static final String LOG_PROPERTIES_FILE_NAME = "logDefaults.properties";
  public static final String CONTEXT_ENABLED_PROPERTY = "com.garderen.logContextEnabled";
  public static final String LOG_THIRDPARTY_PROPERTY = "com.garderen.logThirdparty";
}
