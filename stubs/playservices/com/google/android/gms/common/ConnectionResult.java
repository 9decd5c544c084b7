// Stand-in for Google Play services' location client, which needs Play services (and the Play
// Store) on the device and cannot be had here. Only the members that the app calls; see the README.
package com.google.android.gms.common;

/**
 * Why a connection failed. The stand-in's client does not fail, so none is ever made.
 */
public class ConnectionResult {
}
