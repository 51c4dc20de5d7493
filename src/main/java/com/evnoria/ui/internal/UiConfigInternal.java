package com.evnoria.ui.internal;

import com.evnoria.misc.SelectLimitsConfig;

/**
 * Reloading of the configuration the UI framework caches.
 */
public class UiConfigInternal
{
	/**
	 * Forget cached UI configuration, so it is read again from the configuration layers.
	 */
	public static void reloadConfig()
	{
		// The select limits are the only configuration this method reloads.
		SelectLimitsConfig.reload();
	}
}
