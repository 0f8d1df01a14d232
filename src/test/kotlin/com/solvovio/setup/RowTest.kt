/*
 * Binds ScannedDeviceItemAdapter rows directly, with no activity, to check the texts, colours and
 * visibility that each DeviceState and DeviceNetworkState produce. row replaces the adapter's item
 * and binds it into a fresh holder or a given one. setups records the arguments of each
 * setup-button callback, and the other three callbacks do nothing.
 */
package com.solvovio.setup

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RowTest {
    /**
     * The theme is set first, so inflating the row layout can resolve the theme's attributes.
     */
    private val context = RuntimeEnvironment.getApplication().also { it.setTheme(R.style.SolvoVioTheme) }
    private val setups = mutableListOf<Triple<String, String?, String?>>()
    /**
     * Only the first callback is recorded; it receives the address, the name and the Wi-Fi name,
     * in that order.
     */
    private val adapter = ScannedDeviceItemAdapter(mutableListOf(), LinearLayout(context), { a, n, w -> setups.add(Triple(a, n, w)) }, {}, {}, {})

    private fun row(status: DeviceState, network: DeviceNetworkState = DeviceNetworkState.WiFi, wifiStrength: Int? = 4, name: String? = null,
                    holder: ScannedDeviceItemAdapter.ItemViewHolder = adapter.onCreateViewHolder(FrameLayout(context), 0)): View {
        // Every row shows the same device with BLE RSSI -74, Wi-Fi Domov and address AA; only the
        // state, network, Wi-Fi strength and name change.
        adapter.setItem(ScannedDeviceItem("ShellyPlus1-C3", -74, 4, status, "Domov", wifiStrength, network, name, "AA", DeviceType.ShellyRelay))
        adapter.onBindViewHolder(holder, 0)
        return holder.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun `each device state shows its row`() {
        val failed = row(DeviceState.ConnectFailed)
        assertEquals("Připojení ztraceno!", failed.text(R.id.textViewInfo))
        assertEquals(Color.RED, failed.findViewById<TextView>(R.id.textViewInfo).currentTextColor)
        // A failed connection hides the reset button with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, failed.findViewById<View>(R.id.factoryResetButton).visibility)

        assertEquals("Komunikace...", row(DeviceState.Connected).text(R.id.textViewInfo))
        assertEquals("Nastaveno", row(DeviceState.SetupFinishedUpToDate).text(R.id.textViewInfo))
        assertEquals("Opravit Zařízení", row(DeviceState.OnDeviceError).text(R.id.setupDeviceButton))

        val ready = row(DeviceState.ReadyForSetup, name = "Garáž")
        assertEquals("Garáž", ready.text(R.id.textViewName))
        assertEquals("(ShellyPlus1-C3)", ready.text(R.id.textViewDeviceName))
        assertEquals("Signál: Dobré (-74 dBm)", ready.text(R.id.textViewBluetoothInfo))
        ready.findViewById<Button>(R.id.setupDeviceButton).performClick()
        // One setup click gives one recorded triple: address AA, the given name and the Wi-Fi
        // name.
        assertEquals(listOf(Triple("AA", "Garáž", "Domov")), setups)

        // A holder bound first to a failed row and then to a ready one must have its info text
        // cleared, so rebinding must reset text left over from the earlier state.
        val recycled = adapter.onCreateViewHolder(FrameLayout(context), 0)
        row(DeviceState.ConnectFailed, holder = recycled)
        assertEquals("", row(DeviceState.ReadyForSetup, holder = recycled).text(R.id.textViewInfo))
    }

    @Test
    fun `the network line shows Wi-Fi with a weak-signal warning, Ethernet or no Wi-Fi`() {
        // Wi-Fi strength 3 shows no warning and 2 does, so the warning starts at 2.
        assertEquals(false, row(DeviceState.Connected, wifiStrength = 3).shown(R.id.linearLayoutWifiWarning))
        val weak = row(DeviceState.Connected, wifiStrength = 2)
        assertEquals(true, weak.shown(R.id.linearLayoutWifiWarning))
        assertEquals("Zařízení má slabé připojení k WiFi!", weak.text(R.id.textViewWifiWarning))
        assertEquals("Ethernet", row(DeviceState.Connected, DeviceNetworkState.Ethernet).text(R.id.textViewWifiName))
        assertEquals("Odpojeno od WiFi", row(DeviceState.Connected, DeviceNetworkState.Disconnected).text(R.id.textViewWifiName))
    }

}
