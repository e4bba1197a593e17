/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.quameto.android.pos.service;

public abstract class a_2 {
}
