/*
 * Message object that yields an id and per-locale text, read by LocaleAppender.
 */
package com.garderen.logging;

import java.util.Locale;

public interface ILogMsg
{
	public String localize(Locale locale);

	public String getMsgId();
}
