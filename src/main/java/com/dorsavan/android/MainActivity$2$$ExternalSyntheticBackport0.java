/*
 * An empty final class in the app package with no members.
 */
package com.dorsavan.android;

public final class MainActivity$2$$ExternalSyntheticBackport0 {}
