/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.sydezo.uya.capacitor.common.fragments;

public abstract class BaseFragment2 {
}
