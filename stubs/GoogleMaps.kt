// Stand-in for the Google Maps SDK (com.google.android.gms.maps), whose map is drawn only inside Google Play
// services: a plain view that shows every added marker as a tappable view of its icon and logs camera moves.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null
    private var pending: ((GoogleMap) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(inflater.context)
        layout.setBackgroundColor(Color.rgb(224, 236, 216))
        map = GoogleMap(layout)
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pending?.invoke(map!!)
        pending = null
    }

    fun getMapAsync(callback: (GoogleMap) -> Unit) {
        val map = map
        if (map != null) callback(map) else pending = callback
    }
}

class GoogleMap internal constructor(private val layout: ViewGroup) {
    val uiSettings = UiSettings()
    private var onMarkerClick: ((Marker) -> Boolean)? = null

    /**
     * Setting this only logs here; the real GoogleMap throws SecurityException without a location
     * permission.
     */
    var isMyLocationEnabled = false
        set(value) {
            field = value
            Log.i(TAG, "my-location layer: $value")
        }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options.position!!)
        val icon = ImageView(layout.context)
        icon.setImageBitmap(options.icon?.bitmap)
        icon.setOnClickListener { onMarkerClick?.invoke(marker) }
        layout.addView(icon)
        return marker
    }

    fun clear() = layout.removeAllViews()

    /**
     * Camera updates here only log their description and move nothing, unlike the real map.
     */
    fun moveCamera(update: CameraUpdate) = Log.i(TAG, "moveCamera $update")

    fun animateCamera(update: CameraUpdate) = Log.i(TAG, "animateCamera $update")

    fun setOnMarkerClickListener(listener: (Marker) -> Boolean) {
        onMarkerClick = listener
    }

    private companion object {
        const val TAG = "GoogleMap"
    }
}

class UiSettings {
    var isMyLocationButtonEnabled = false
}

class CameraUpdate internal constructor(private val description: String) {
    override fun toString() = description
}

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate("to $latLng zoom $zoom")

    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate("to $bounds padding $padding")
}
