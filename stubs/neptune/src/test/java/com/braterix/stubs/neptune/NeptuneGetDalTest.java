package com.braterix.stubs.neptune;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.pax.dal.impl.DALProxy;
import com.pax.neptunelite.api.NeptuneLiteUser;
import com.pax.neptunelite.serviceinterface.NeptuneLiteProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class NeptuneGetDalTest {

    @Test
    public void getDalLoadsTheDalFromTheNeptuneService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo neptune = new PackageInfo();
        neptune.packageName = "com.pax.ipp.neptune";
        pm.installPackage(neptune);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = neptune.packageName;
        service.serviceInfo.name = NeptuneLiteService.class.getName();
        pm.addResolveInfoForIntent(new Intent("com.pax.neptunelite.provider.NeptuneLiteProvider"), service);
        ShadowServiceManager.addBinderService("com.pax.neptunelite.provider.NeptuneLiteProvider",
                NeptuneLiteProvider.class, new NeptuneLiteService());

        assertSame(new DALProxy(context).getDal(), NeptuneLiteUser.getInstance().getDal(context));
    }
}
