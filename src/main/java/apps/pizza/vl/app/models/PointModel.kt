/*
 * Holds one location's coordinates, addresses, weekday hours, optional weekend hours and phones,
 * and builds a Google Maps marker from them.
 */
package apps.pizza.vl.app.models

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

import androidx.core.content.ContextCompat

import apps.pizza.vl.app.R

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

data class PointModel(
    val lat: Double,
    val lon: Double,
    val shortAddress: String,
    val address: String,
    val openTime: Int,
    val openTimeStr: String,
    val closeTime: Int,
    val closeTimeStr: String,
    val workStartWeekend: Int? = null,
    val workStartWeekendString: String? = null,
    val workEndWeekend: Int? = null,
    val workEndWeekendString: String? = null,
    val phoneList: String
) {

    fun toMarker(act: Activity): MarkerOptions {

        // The cast requires ic_map_point to resolve to a BitmapDrawable; any other drawable type
        // throws ClassCastException.
        val bitmapDraw = ContextCompat.getDrawable(act, R.drawable.ic_map_point) as BitmapDrawable
        // Always 100x100 pixels, unfiltered, whatever the source size or screen density.
        val smallMarker = Bitmap.createScaledBitmap(bitmapDraw.bitmap, 100, 100, false)

        // Anchor 0.5,0.5 centres the icon on the point; flat makes it rotate with the map.
        return MarkerOptions().position(
            LatLng(
                lat,
                lon
            )
        )
            .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
            .anchor(0.5f, 0.5f)
            .flat(true)
            .title("")
            .snippet("")
    }
}
