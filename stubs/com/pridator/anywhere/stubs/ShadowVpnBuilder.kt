// Stand-in for the VPN interface, a device: under Robolectric VpnService.Builder.establish() gives
// null, so this shadow hands back a descriptor of a temporary file in place of the TUN device; and it
// asks the app's package manager for disallowed apps, where the device's package service is absent.
package com.pridator.anywhere.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun verifyApp(packageName: String) {
        val context = ReflectionHelpers.getField<android.content.Context>(builder, "this$0")
        context.packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}
