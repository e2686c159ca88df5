// Stand-in for com.google.android.gms.common.api.Api of play-services-base: the token of an API
// added to a GoogleApiClient (here only LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
