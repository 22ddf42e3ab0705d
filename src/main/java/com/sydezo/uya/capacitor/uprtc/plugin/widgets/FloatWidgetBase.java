/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.widgets;

public abstract class FloatWidgetBase {
}
