/*
 * Declares an empty abstract base type with no members.
 */
package com.sydezo.uya.capacitor.common;

/**
 * Being abstract, it can only be instantiated through a subclass.
 */
public abstract class CommonBase {
}
