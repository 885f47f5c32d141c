package com.garderen.logging;

import java.util.Locale;

public abstract interface ILogMsg
{
	/**
	 * Returns the message text for the given locale. Dispatch puts getMsgId() and ": " in front of
	 * it.
	 */
	public abstract String localize(Locale locale);

	public abstract String getMsgId();
}
