/*
 * Checks how VgnRollingFileAppender names its backups. With MaxFileSize 100 and MaxBackupIndex 2,
 * four oversized messages leave the current file plus two backups. When the name has an extension,
 * the index goes before it (app.1.log); when it has none, the index is appended (app.1).
 */
package com.garderen.logging;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VgnRollingFileAppenderTest
{
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void backupsKeepTheExtensionLastNewestFirst() throws Exception {
    roll("app.log", "[app.1.log, app.2.log, app.log]", "app.1.log", "app.2.log");
  }

  @Test
  public void nameWithoutExtensionRollsAsTheBaseClass() throws Exception {
    roll("app", "[app, app.1, app.2]", "app.1", "app.2");
  }

  // Each message is over MaxFileSize, so each one rolls the file: four rollovers in all.
  private void roll(String name, String files, String newest, String older) throws Exception {
    VgnRollingFileAppender a = new VgnRollingFileAppender();
    a.setFile(new File(this.dir.getRoot(), name).getPath());
    a.setMaxFileSize("100");
    a.setMaxBackupIndex(2);
    a.setLayout(new PatternLayout("%m%n"));
    a.activateOptions();
    Logger logger = Logger.getLogger("roll." + name);
    logger.setAdditivity(false);
    logger.addAppender(a);
    char[] pad = new char[100];
    Arrays.fill(pad, '.');
    for (int i = 1; i <= 4; i++) {
      // Each line is one digit, 100 dots and a newline, 102 bytes in all, so the file passes 100
      // after every write. Trace: after message 4, the first backup holds 4, the second holds 3,
      // and the current file is empty.
      logger.info(i + new String(pad));
    }
    a.close();

    String[] names = this.dir.getRoot().list();
    Arrays.sort(names);
    assertEquals(files, Arrays.toString(names));
    assertEquals('4', read(newest).charAt(0));
    assertEquals('3', read(older).charAt(0));
  }

  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(this.dir.getRoot(), name).toPath()));
  }
}
