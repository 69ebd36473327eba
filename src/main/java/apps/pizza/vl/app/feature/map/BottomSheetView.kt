/*
 * Shows one pickup point in a bottom sheet dialog: its short and full address, whether it is open
 * now by the device clock, and buttons to dial its phone and start Google Maps navigation to it.
 * The caller fills currentPointModel before the view is created and may set onCloseListener, which
 * fires when the fragment is destroyed. The device language picks between the Russian and English
 * layouts and strings. The open-hours check reads openTime and closeTime as minutes since midnight
 * and compares them with the current hour and minute.
 */
package apps.pizza.vl.app.feature.map

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import apps.pizza.vl.app.R
import apps.pizza.vl.app.models.PointModel

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.util.Calendar
import java.util.Locale

class BottomSheetView : BottomSheetDialogFragment() {
    /**
     * Read in onViewCreated and in the button handlers. If it is still null there, the address
     * texts are cleared and the work-time text keeps whatever the layout holds.
     */
    var currentPointModel: PointModel? = null
    /**
     * Called from onDestroy before super.onDestroy, so the caller learns when this sheet instance
     * goes away.
     */
    var onCloseListener: (() -> Unit)? = null
    private val lang = "ru"
    private var isRussian = true

    override fun onStart() {
        super.onStart()
        // The !! operators throw if the dialog or its window is null.
        val window = dialog!!.window!!
        val param = window.attributes
        // FLAG_DIM_BEHIND stays set, but with a dim amount of 0 the screen behind the sheet is not
        // darkened.
        param.dimAmount = 0f
        param.flags = param.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        window.attributes = param
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The layout is chosen at inflate time; isRussian is read again in onViewCreated for the
        // texts.
        isRussian = Locale.getDefault().language == lang
        if (isRussian){
            return inflater.inflate(R.layout.item_bottom_sheet, container, false)
        }else{
            return inflater.inflate(R.layout.item_bottom_sheet_en, container, false)
        }

    }

    override fun onDestroy() {
        onCloseListener?.invoke()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isRussian = Locale.getDefault().language == lang

        // A null model sets a null text, which a TextView shows as empty.
        requireView().findViewById<TextView>(R.id.addressItem).text = currentPointModel?.shortAddress
        if (currentPointModel != null){
            // Calendar uses the device's default time zone, so the status follows the phone's
            // clock.
            val calendar = Calendar.getInstance()
            val minute = calendar.get(Calendar.MINUTE)
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            // openTime and closeTime are minutes since midnight, and !! throws if either is null.
            // closeTime 1350 gives workEnd 22 and workEndMin 30; openTime 630 (10:30) opens at
            // 10:30.
            val workStart = (currentPointModel?.openTime)!! / 60
            val workStartMin = (currentPointModel?.openTime)!! % 60
            // With openTime 630, 10:29 gives false, while 10:30 and 11:05 give true.
            val started = hour > workStart || (hour == workStart && minute >= workStartMin)
            val workEndMin = (currentPointModel?.closeTime)!! % 60
            val workEnd = ((currentPointModel?.closeTime!!) / 60)
            // A closing time with minutes, such as closeTime 1350, counts 22:30 as open and 22:31
            // as closed.
            if (workEndMin > 0 ) {
                // open through the whole closing hour only up to its closing minute
                if (started && (hour < workEnd || (hour == workEnd && minute <= workEndMin))) {
                    if (isRussian){
                        requireView().findViewById<TextView>(R.id.workTimeItem).text =
                            "Открыто до ${currentPointModel?.closeTimeStr}"
                    }else{
                        // The English text adds a fixed " pm" after closeTimeStr, and the closed
                        // text below adds a fixed " am" after openTimeStr.
                        requireView().findViewById<TextView>(R.id.workTimeItem).text =
                            "Open until ${currentPointModel?.closeTimeStr} pm"
                    }
                    requireView().findViewById<TextView>(R.id.workTimeItem).setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorGreen
                        )
                    )
                } else {
                    if (isRussian){
                        requireView().findViewById<TextView>(R.id.workTimeItem).text =
                            "Закрыто до ${currentPointModel?.openTimeStr}"
                    }else{
                        requireView().findViewById<TextView>(R.id.workTimeItem).text =
                            "Closed until ${currentPointModel?.openTimeStr} am"
                    }
                    requireView().findViewById<TextView>(R.id.workTimeItem).setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorRed
                        )
                    )
                }

            } else {
                // An on-the-hour close such as closeTime 1320 gives workEnd 22 and workEndMin 0,
                // so 21:59 is open and 22:00 is closed.
                if (started && hour < workEnd) {
                    if (isRussian){
                        requireView().findViewById<TextView>(R.id.workTimeItem).text =
                            "Открыто до ${currentPointModel?.closeTimeStr}"
                    }else{
                        requireView().findViewById<TextView>(R.id.workTimeItem).text =
                            "Open until ${currentPointModel?.closeTimeStr} pm"
                    }
                    requireView().findViewById<TextView>(R.id.workTimeItem).setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorGreen
                        )
                    )
                } else {
                    if (isRussian){
                        requireView().findViewById<TextView>(R.id.workTimeItem).text =
                            "Закрыто до ${currentPointModel?.openTimeStr}"
                    }else{
                        requireView().findViewById<TextView>(R.id.workTimeItem).text =
                            "Closed until ${currentPointModel?.openTimeStr} am"
                    }
                    requireView().findViewById<TextView>(R.id.workTimeItem).setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorRed
                        )
                    )
                }

            }
        }
        requireView().findViewById<TextView>(R.id.fullAddressItem).text = currentPointModel?.address
        requireView().findViewById<ImageView>(R.id.callBtn).setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            // ACTION_DIAL only fills in the dialer and needs no call permission; phoneList is
            // inserted into the tel: URI as it is.
            intent.data = Uri.parse("tel:${currentPointModel?.phoneList}")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    requireContext(),
                    if (isRussian) "Нет приложения для звонка" else "No phone app",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        requireView().findViewById<ImageView>(R.id.routeBtn).setOnClickListener {
            // The google.navigation scheme with q=lat,lon asks Google Maps for turn-by-turn
            // navigation to the point.
            val uri = Uri.parse("google.navigation:q=${currentPointModel?.lat},${currentPointModel?.lon}")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Restricted to the Google Maps package, so when Maps is absent startActivity throws
            // and the catch below shows a toast.
            intent.setPackage("com.google.android.apps.maps")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    requireContext(),
                    if (isRussian) "Google Карты не установлены" else "Google Maps is not installed",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    }
}
