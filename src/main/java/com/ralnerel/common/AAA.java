/*
 * Declares an empty serializable class whose main method does nothing.
 */
package com.ralnerel.common;

import java.io.Serializable;

public final class AAA implements Serializable{

	private static final long serialVersionUID = -2684380222957729671L;

	public static void main (String argv[]) {
	}

}
