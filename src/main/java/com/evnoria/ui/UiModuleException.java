package com.evnoria.ui;

import com.evnoria.EvnoriaException;

/**
 * An error inside a UI module.
 */
public class UiModuleException extends EvnoriaException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no cause is kept.
	 */
	public UiModuleException(String message) {
		super(message);
	}
}
