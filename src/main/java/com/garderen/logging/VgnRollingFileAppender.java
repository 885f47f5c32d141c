/*
 * RollingFileAppender variant that keeps the file extension last on backup files. rollOver wraps
 * the base rotation, renaming backups through moveFile before and after it; a file name with no
 * extension rotates the ordinary way.
 */
package com.garderen.logging;

import java.io.File;

import org.apache.log4j.RollingFileAppender;

public class VgnRollingFileAppender extends RollingFileAppender
{
  protected void moveFile(String strSrc, String strDest)
  {
    try
    {
      File fileSrc = new File(strSrc);
      // A missing source is skipped, so gaps in the backup numbers do no harm.
      if (!fileSrc.exists()) return;

      File fileDest = new File(strDest);

      fileSrc.renameTo(fileDest);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  // Backups are kept as name.N.ext; they are renamed to the name.ext.N scheme
  // the base class expects, rolled over, and renamed back afterwards.
  @Override
  public void rollOver()
  {
    int nFiles = getMaxBackupIndex();
    String strFile = this.fileName;

    String strSuffix = "";
    String strFileNoExt = strFile;

    // The last '.' splits the name: "logs/app.log" gives base "logs/app" and suffix "log"; a name
    // ending in '.' has an empty suffix and uses the plain rotation.
    int ndx = strFile.lastIndexOf(".");
    if (ndx != -1)
    {
      strSuffix = strFile.substring(ndx + 1, strFile.length());
      strFileNoExt = strFile.substring(0, ndx);
    }

    if (strSuffix.length() == 0)
    {
      super.rollOver();
      return;
    }

    String strSrc = null;
    String strDest = null;
    // With maxBackupIndex 3, app.1.log to app.3.log become app.log.1 to app.log.3. The base class
    // then drops .3, shifts the others up and moves app.log to app.log.1, and the second loop
    // turns them back into app.1.log to app.3.log.
    for (int ix = 1; ix <= nFiles; ix++)
    {
      strSrc = strFileNoExt + "." + String.valueOf(ix) + "." + strSuffix;
      strDest = strFileNoExt + "." + strSuffix + "." + String.valueOf(ix);

      moveFile(strSrc, strDest);
    }

    super.rollOver();

    for (int ix = 1; ix <= nFiles; ix++)
    {
      strSrc = strFileNoExt + "." + strSuffix + "." + String.valueOf(ix);
      strDest = strFileNoExt + "." + String.valueOf(ix) + "." + strSuffix;

      moveFile(strSrc, strDest);
    }
  }
}
