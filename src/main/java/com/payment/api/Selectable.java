/*
 * A marker interface with no methods; implementing it only tags a type.
 */
package com.payment.api;

public interface Selectable {

}
