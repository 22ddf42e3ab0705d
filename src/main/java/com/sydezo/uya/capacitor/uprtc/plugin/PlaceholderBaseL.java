/*
 * An empty abstract class that declares no fields, methods or constructors.
 */
package com.sydezo.uya.capacitor.uprtc.plugin;

public abstract class PlaceholderBaseL {

}
