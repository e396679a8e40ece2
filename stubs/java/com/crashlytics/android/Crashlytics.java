/*
 * Stand-in for the Crashlytics kit (served by no registry): a kit that Fabric.with starts.
 */
package com.crashlytics.android;

/**
 * Empty, so no crashes are recorded, unlike the real kit.
 */
public class Crashlytics {
}
