package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit, which no registry serves: handed to the Fabric stand-in,
 * it does nothing.
 */
public class Crashlytics {
}
