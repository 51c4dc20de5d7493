package com.evnoria.ui;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The pages of an application that the UI-module framework sends the user to (login, logout,
 * timeout, error, bad login), and the user type whose credentials the modules use.
 */
public interface UiModuleApplicationUrls
{
	/**
	 * Each URL is computed per request, so an implementation can vary it by the request or the
	 * response.
	 */
	String getBadLoginUrl(HttpServletRequest req, HttpServletResponse res);

	String getErrorUrl(HttpServletRequest req, HttpServletResponse res);

	String getLoginUrl(HttpServletRequest req, HttpServletResponse res);

	String getLogoutUrl(HttpServletRequest req, HttpServletResponse res);

	String getTimeoutUrl(HttpServletRequest req, HttpServletResponse res);

	/**
	 * The user type is not tied to a request.
	 */
	String getUserType();
}
