/*
 * Tests the network-type functions against Robolectric's ConnectivityManager shadow. Each test
 * grants or withholds ACCESS_NETWORK_STATE through TestHost.start, sets the active NetworkInfo on
 * the shadow, then calls getNetworkTypeByJs or the status-change listener functions and reads what
 * JsCallback recorded. The listener tests call onAvailable and onLost themselves on the system
 * NetworkCallback that the plugin registered. The @After step removes every listener, so
 * registrations from one test do not reach the next.
 */
package uts.sdk.modules.DCloudUniGetNetworkType

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import io.dcloud.uts.UTSAndroid
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import uts.sdk.modules.host.JsCallback
import uts.sdk.modules.host.TestHost

@RunWith(RobolectricTestRunner::class)
class NetworkTypeTest {
    private val permission = "android.permission.ACCESS_NETWORK_STATE"
    /**
     * This is the application-level service that the tests change through shadowOf; the listener
     * tests also read the callbacks registered on it.
     */
    private val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @After
    fun removeListeners() {
        // Passing null drops all listeners, and once none are left the system callback is
        // unregistered, as the last test checks.
        offNetworkStatusChangeByJs(null)
    }

    private fun setActive(type: Int, subtype: Int = 0) {
        // Makes a connected, available NetworkInfo of this type and subtype the active one,
        // replacing any earlier one; subtype 0 serves the non-mobile types.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED))
    }

    /** The networkType that success and complete both receive. */
    private fun networkType(): String {
        val success = JsCallback()
        val complete = JsCallback()
        getNetworkTypeByJs(GetNetworkTypeOptionsJSONObject().apply {
            this.success = success.callback
            this.complete = complete.callback
        })
        // Both callbacks must carry the same networkType, so each lookup also checks that success
        // and complete both fired.
        assertEquals((success.last() as GetNetworkTypeSuccess).networkType, (complete.last() as GetNetworkTypeSuccess).networkType)
        return (success.last() as GetNetworkTypeSuccess).networkType
    }

    @Test
    fun getNetworkTypeReportsWifi() {
        TestHost.start(permission)
        setActive(ConnectivityManager.TYPE_WIFI)
        assertEquals("wifi", networkType())
    }

    @Test
    fun mobileSubtypesAndOtherTypesMapToTheirGeneration() {
        TestHost.start(permission)
        // Maps each mobile subtype to its expected generation: for example LTE and IWLAN both give
        // 4g, and NETWORK_TYPE_UNKNOWN gives unknown rather than none.
        val expected = mapOf(
            TelephonyManager.NETWORK_TYPE_GPRS to "2g",
            TelephonyManager.NETWORK_TYPE_GSM to "2g",
            TelephonyManager.NETWORK_TYPE_IDEN to "2g",
            TelephonyManager.NETWORK_TYPE_UMTS to "3g",
            TelephonyManager.NETWORK_TYPE_HSPAP to "3g",
            TelephonyManager.NETWORK_TYPE_LTE to "4g",
            TelephonyManager.NETWORK_TYPE_IWLAN to "4g",
            TelephonyManager.NETWORK_TYPE_NR to "5g",
            TelephonyManager.NETWORK_TYPE_UNKNOWN to "unknown"
        )
        for ((subtype, generation) in expected) {
            // Each pass replaces the active network, so every subtype is checked on its own.
            setActive(ConnectivityManager.TYPE_MOBILE, subtype)
            assertEquals(generation, networkType())
        }
        // A connected type that is neither wifi nor mobile, here ethernet, is reported as unknown.
        setActive(ConnectivityManager.TYPE_ETHERNET)
        assertEquals("unknown", networkType())
    }

    @Test
    fun noNetworkNoPermissionOrNoActivityGiveNone() {
        TestHost.start(permission)
        // With no active network at all the result is none.
        shadowOf(manager).setActiveNetworkInfo(null)
        assertEquals("none", networkType())

        setActive(ConnectivityManager.TYPE_WIFI)
        // The wifi network is still up, so none here comes only from the denied permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission)
        assertEquals("none", networkType())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
        // With the permission granted again but the runtime attached with a null activity, the
        // result is still none.
        UTSAndroid.attach(RuntimeEnvironment.getApplication(), null)
        assertEquals("none", networkType())
    }

    @Test
    fun listenersHearConnectedAndLost() {
        TestHost.start(permission)
        val first = JsCallback()
        val second = JsCallback()
        val firstId = onNetworkStatusChangeByJs(first.callback)
        val secondId = onNetworkStatusChangeByJs(second.callback)
        // Each registration returns its own id.
        assertNotEquals(firstId, secondId)
        // single() asserts that both listeners share one system NetworkCallback.
        val system = shadowOf(manager).networkCallbacks.single()

        setActive(ConnectivityManager.TYPE_WIFI)
        // With wifi active, onAvailable reaches every listener with isConnected true and type
        // wifi.
        system.onAvailable(ShadowNetwork.newInstance(1))
        for (listener in listOf(first, second)) {
            val result = listener.last() as OnNetworkStatusChangeCallbackResult
            assertTrue(result.isConnected)
            assertEquals("wifi", result.networkType)
        }

        // The active network is cleared before onLost, so the lost result reports none with
        // isConnected false.
        shadowOf(manager).setActiveNetworkInfo(null)
        system.onLost(ShadowNetwork.newInstance(1))
        val lost = second.last() as OnNetworkStatusChangeCallbackResult
        assertEquals(false, lost.isConnected)
        assertEquals("none", lost.networkType)
    }

    @Test
    fun withoutPermissionTheListenerHearsUnknownOnceAndIsNotKept() {
        // start() with no arguments grants no permission.
        TestHost.start()
        val listener = JsCallback()
        onNetworkStatusChangeByJs(listener.callback)
        val result = listener.last() as OnNetworkStatusChangeCallbackResult
        assertEquals(false, result.isConnected)
        assertEquals("unknown", result.networkType)
        // Without the permission, the listener gets one unknown, not-connected result at once, and
        // no system callback is registered.
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
    }

    @Test
    fun offByIdBySameCallbackAndByNullStopsDeliveryAndReleasesTheSystemCallback() {
        TestHost.start(permission)
        setActive(ConnectivityManager.TYPE_WIFI)
        val byId = JsCallback()
        val byFunction = JsCallback()
        val kept = JsCallback()
        // The host hands ids back as JS numbers, that is as doubles.
        val id = onNetworkStatusChangeByJs(byId.callback).toDouble()
        onNetworkStatusChangeByJs(byFunction.callback)
        onNetworkStatusChangeByJs(kept.callback)
        // All three listeners hang on this single system callback.
        val system = shadowOf(manager).networkCallbacks.single()

        // Removing by id and by the same function object drops only those two: the third listener
        // still gets the next event, and the system callback stays registered.
        offNetworkStatusChangeByJs(id)
        offNetworkStatusChangeByJs(byFunction.callback)
        system.onAvailable(ShadowNetwork.newInstance(1))
        assertEquals(0, byId.calls.size)
        assertEquals(0, byFunction.calls.size)
        assertEquals(1, kept.calls.size)
        assertEquals(1, shadowOf(manager).networkCallbacks.size)

        // null drops the last listener, which unregisters the system callback, so a later event
        // reaches nobody.
        offNetworkStatusChangeByJs(null)
        system.onAvailable(ShadowNetwork.newInstance(1))
        assertEquals(1, kept.calls.size)
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
    }
}
