/*
 * Declares an empty abstract class, with no fields or methods.
 */
package com.capacitorjs.plugins.filesystem;

public abstract class d {}
