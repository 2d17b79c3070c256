/*
 * Runs an action against session variables and returns its result text.
 */
package com.ralnerel.common;

public interface PortalAdaptive {
	public String doAction(CVarList sessionVar);
}
