package com.evnoria.ui;

/**
 * The result of a UI module's request handling. Modules answer by forwarding or writing the
 * response, so the result carries nothing and is always null.
 */
public class UimResult
{
}
