/*
 * A Selectable that also supplies a name for display.
 */
package com.payment.api;

public interface Labelled extends Selectable {
	
	public String getDisplayName();

}
