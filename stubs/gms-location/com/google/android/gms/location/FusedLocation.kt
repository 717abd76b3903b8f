/*
 * Stand-in for the members of Google Play services' fused location API
 * (com.google.android.gms:play-services-location) that LocationService calls. The real library
 * only talks to the Google Play services app, which neither Robolectric nor a bare device has;
 * this one hands each request on to Android's LocationManager (GPS provider) instead.
 */
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

/** The GPS provider that the client hands on to is the high-accuracy one, whatever the priority. */
class LocationRequest private constructor(val intervalMillis: Long) {
    class Builder(priority: Int, private val intervalMillis: Long) {
        /** The GPS provider delivers at the request's interval, so this is kept as given. */
        fun setMinUpdateIntervalMillis(millis: Long): Builder = this

        /**
         * Ignored here; the real builder keeps the flag on the request.
         */
        fun setWaitForAccurateLocation(wait: Boolean): Builder = this

        fun build() = LocationRequest(intervalMillis)
    }
}

class LocationResult(val lastLocation: Location?)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class FusedLocationProviderClient(private val context: Context) {
    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /**
     * Returns nothing here, unlike the real client, whose requestLocationUpdates returns a Task.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        // The GPS provider needs fine location, as on a device
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("ACCESS_FINE_LOCATION is not granted")
        }
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper)
        listeners[callback] = listener
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
