/*
 * Stand-in for Google Play services (its client libraries need the Play services app, which cannot
 * run here): an API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
