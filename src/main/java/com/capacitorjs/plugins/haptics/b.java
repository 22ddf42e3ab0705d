/*
 * Declares an empty abstract class with no members of its own.
 */
package com.capacitorjs.plugins.haptics;

public abstract class b {}
