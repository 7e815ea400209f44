/*
 * Follows the refusal messages of the two DAL clients as the package manager changes. With no
 * service package, both ask for an install. With the package but no service, NeptuneLiteUser asks
 * for an update. With two services answering the provider action, DALProxyClient still asks for an
 * update.
 */
package com.pax.neptunelite.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class NeptuneServiceCheckTest {

    /**
     * Returns the exception's message, or null if getDal returns without throwing, so each step
     * compares a single string.
     */
    private static String refusal(Callable<?> getDal) {
        try {
            getDal.call();
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void getDalRefusesWithoutOneNeptuneService() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        assertEquals("PLS INSTALL NEPTUNE", refusal(() -> NeptuneLiteUser.getInstance().getDal(context)));
        assertEquals("PLS INSTALL NEPTUNE", refusal(() -> DALProxyClient.getInstance().getDal(context)));

        PackageInfo neptune = new PackageInfo();
        neptune.packageName = "com.pax.ipp.neptune";
        pm.installPackage(neptune);
        assertEquals("PLS UPDATE NEPTUNE", refusal(() -> NeptuneLiteUser.getInstance().getDal(context)));

        // Registers two services from the same package for the provider action, so an intent
        // lookup finds more than one match.
        for (String name : new String[]{"Provider", "OldProvider"}) {
            ResolveInfo service = new ResolveInfo();
            service.serviceInfo = new ServiceInfo();
            service.serviceInfo.packageName = neptune.packageName;
            service.serviceInfo.name = name;
            pm.addResolveInfoForIntent(new Intent("com.pax.neptunelite.provider.NeptuneLiteProvider"), service);
        }
        assertEquals("PLS UPDATE NEPTUNE", refusal(() -> DALProxyClient.getInstance().getDal(context)));
    }
}
