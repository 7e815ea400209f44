/*
 * Registers a Neptune provider with Robolectric, then asks both NeptuneLiteUser and DALProxyClient
 * for the device access layer. It returns their two results in one string. The installed package,
 * the service resolved for the provider action and the binder published under that action are all
 * set up before either getDal call.
 */
package com.braterix.example

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import com.braterix.stubs.neptune.NeptuneLiteService
import com.pax.neptunelite.api.DALProxyClient
import com.pax.neptunelite.api.NeptuneLiteUser
import com.pax.neptunelite.serviceinterface.NeptuneLiteProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** Does the terminal's part for the stand-in Neptune service, then loads the device access layer both ways; returns the IDALs. */
fun neptuneDemo(context: Context): String {
    val action = "com.pax.neptunelite.provider.NeptuneLiteProvider"
    val pm = shadowOf(context.packageManager)
    pm.installPackage(PackageInfo().apply { packageName = "com.pax.ipp.neptune" })
    val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.pax.ipp.neptune"; name = NeptuneLiteService::class.java.name } }
    // From here on, an Intent with the provider action resolves to NeptuneLiteService in the
    // com.pax.ipp.neptune package.
    pm.addResolveInfoForIntent(Intent(action), service)
    ShadowServiceManager.addBinderService(action, NeptuneLiteProvider::class.java, NeptuneLiteService())
    return "NeptuneLiteUser: ${NeptuneLiteUser.getInstance().getDal(context)}, DALProxyClient: ${DALProxyClient.getInstance().getDal(context)}"
}
