/*
 * Puts one marker per point on a Google map and, when a marker is tapped, zooms to that point and
 * opens a bottom sheet with its details. On view creation the fragment picks the Russian or
 * English point list from the default locale, then waits for the map asynchronously. Inside that
 * callback it wires the sheet's close listener and the marker click listener. showCurrentLocation
 * redraws the markers and refits the camera, once at start and again each time the sheet closes.
 * One BottomSheetView instance is reused for every tap and is given the tapped point before each
 * show.
 */
package apps.pizza.vl.app.feature.map

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import apps.pizza.vl.app.R
import apps.pizza.vl.app.models.PointModel

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import java.util.Locale

class MapFragment : Fragment(R.layout.fragment_map) {

    /**
     * Assigned in onViewCreated before getMapAsync, so the map callbacks can always reach it.
     */
    private lateinit var bottomSheet: BottomSheetView

    private val lang = "ru"

    // true when the device language is Russian, otherwise the English point list is shown
    private var isRussian = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The locale is read once per view creation, so a language change only takes effect when
        // the view is created again.
        isRussian = Locale.getDefault().language == lang

        bottomSheet = BottomSheetView()


        // The cast throws if the layout has no SupportMapFragment with id mapView.
        val mapFragment: SupportMapFragment =
            childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment

        mapFragment.getMapAsync { googleMap ->
            googleMap.uiSettings?.isMyLocationButtonEnabled = true
            // The Maps SDK throws a SecurityException here unless location permission has already
            // been granted.
            googleMap.isMyLocationEnabled = true

            // добавление слушателя на закрытие bottomSheet
            bottomSheet.onCloseListener = {
                // The sheet is also destroyed with the activity, after this fragment has detached.
                if (isAdded) showCurrentLocation(
                    map = googleMap
                )
            }

            showCurrentLocation(
                map = googleMap
            )


            // Points are matched by exact double equality on latitude only; the first point with
            // that latitude wins, and a tap that matches no point does nothing.
            googleMap.setOnMarkerClickListener { marker ->
                (if (isRussian) pointList else pointListEn).firstOrNull {
                    it.lat == marker.position.latitude
                }?.let {
                    // A fixed zoom of 15 centres the camera on the tapped point.
                    val cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        LatLng(it.lat, it.lon),
                        15f
                    )
                    googleMap.animateCamera(cameraUpdate)
                    // The sheet is shown only after the camera animation has started.
                    showBottomSheetMenu(
                        pointModel = it
                    )
                }
                // Returning true consumes the click, so the map's default marker handling does not
                // run; the camera move above is the only camera move.
                true
            }
        }
    }


    /**
     * Fits the camera to every point in the current language's list and adds a marker for each,
     * in place of the markers added before.
     */
    private fun showCurrentLocation(map: GoogleMap) {
        // Removes every marker first, so repeated calls from the close listener never stack
        // duplicate markers.
        map.clear()

        var bounds = LatLngBounds.Builder()

        (if (isRussian) pointList else pointListEn).map {
            LatLng(
                it.lat,
                it.lon
            ).let { location ->
                bounds = bounds.include(location)
            }
            it.toMarker(
                act = requireActivity()
            )
        }.forEach {
            map.addMarker(it)
        }


        // Adds 200 pixels of padding around the fitted bounds; build() would throw on an empty
        // list, and neither list is empty.
        map.moveCamera(
            CameraUpdateFactory.newLatLngBounds(
                bounds.build(), 200
            )
        )
    }


    private fun showBottomSheetMenu(pointModel: PointModel) {
        // The point must be set before show so the sheet has it when it draws.
        bottomSheet.currentPointModel = pointModel
        bottomSheet.show(requireFragmentManager(), "BottomSheetView")
    }

    /**
     * openTime and closeTime are minutes since midnight, matching the string forms: 540 = 9 × 60
     * gives "09:00", and 1350 = 22 × 60 + 30 gives "22:30".
     */
    internal val pointList = mutableListOf(
        PointModel(
            lat = 43.1233688,
            lon = 131.9568375,
            shortAddress = "ул. Примерная, 1",
            address = "ул. Примерная, 1 (ТЦ \"Пример\"), 1 этаж",
            openTime = 540,
            openTimeStr = "09:00",
            closeTime = 1320,
            closeTimeStr = "22:00",
            phoneList = "+7(000)000-00-01"
        ),
        PointModel(
            lat = 43.1293133,
            lon = 131.9261769,
            shortAddress = "ул. Тестовая, 2",
            address = "ул. Тестовая, 2 (ТЦ \"Тест\"), 1 этаж",
            openTime = 480,
            openTimeStr = "08:00",
            closeTime = 1350,
            closeTimeStr = "22:30",
            phoneList = "+7(000)000-00-02"
        ),
        PointModel(
            lat = 43.1166752,
            lon = 131.8817339,
            shortAddress = "ул. Образцовая, 3",
            address = "ул. Образцовая 3",
            openTime = 540,
            openTimeStr = "09:00",
            closeTime = 1380,
            closeTimeStr = "23:00",
            phoneList = "+7(000)000-00-03"
        ),
        PointModel(
            lat = 43.1625306,
            lon = 131.9523548,
            shortAddress = "ул. Условная, 4",
            address = "ул. Условная 4 (ТЦ \"Условный\") 2 этаж",
            openTime = 660,
            openTimeStr = "11:00",
            closeTime = 1380,
            closeTimeStr = "23:00",
            phoneList = "+7(000)000-00-04"
        )
    )

    /**
     * Holds the same points in the same order as pointList, so a marker's latitude resolves to the
     * same place in either language.
     */
    internal val pointListEn = mutableListOf(
        PointModel(
            lat = 43.1233688,
            lon = 131.9568375,
            shortAddress = "1, Primernaya str.",
            address = "1, Primernaya str. (Primer Mall)",
            openTime = 540,
            openTimeStr = "09:00",
            closeTime = 1320,
            closeTimeStr = "22:00",
            phoneList = "+7(000)000-00-01"
        ),
        PointModel(
            lat = 43.1293133,
            lon = 131.9261769,
            shortAddress = "2, Testovaya str.",
            address = "2, Testovaya str. (Test Mall)",
            openTime = 480,
            openTimeStr = "08:00",
            closeTime = 1350,
            closeTimeStr = "22:30",
            phoneList = "+7(000)000-00-02"
        ),
        PointModel(
            lat = 43.1166752,
            lon = 131.8817339,
            shortAddress = "3, Obraztsovaya str.",
            address = "3, Obraztsovaya str.",
            openTime = 540,
            openTimeStr = "09:00",
            closeTime = 1380,
            closeTimeStr = "23:00",
            phoneList = "+7(000)000-00-03"
        ),
        PointModel(
            lat = 43.1625306,
            lon = 131.9523548,
            shortAddress = "4, Uslovnaya str.",
            address = "4, Uslovnaya str. (Uslovny Mall)",
            openTime = 660,
            openTimeStr = "11:00",
            closeTime = 1380,
            closeTimeStr = "23:00",
            phoneList = "+7(000)000-00-04"
        )
    )
}
