/*
 * Confirms that the Neptune package is installed, resolves its provider service and waits for that
 * service to register. It then checks API level compatibility and loads the DAL implementation
 * from a dex file at runtime. checkNeptuneLiteService is called before loadDalDex by both callers.
 * It throws when the package or a single matching service is missing, and ends the process when
 * the service never registers or rejects this client's level.
 */
package com.pax.neptunelite.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.pax.dal.IDAL;
import com.pax.dal.proxy.IDALProxy;
import com.pax.neptunelite.serviceinterface.DALDexFile;
import com.pax.neptunelite.serviceinterface.LiteApiLevel;
import com.pax.neptunelite.serviceinterface.NeptuneLiteProvider;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.List;

class Utils {
    private final static String DALPROXY_CLASS_NAME = "com.pax.dal.impl.DALProxy";
    private final static String SERVICE_ACTION = "com.pax.neptunelite.provider.NeptuneLiteProvider";

    /**
     * Returns only once the service is registered and accepts this client's level. Every other
     * outcome throws or ends the process.
     */
    public static void checkNeptuneLiteService(Context context) throws Exception {
        // check package installed
        if (!neptuneInstalled(context)) {
            throw new Exception("PLS INSTALL NEPTUNE");
        }

        //startService
        Intent mIntent = getExplicitIntent(context, new Intent(SERVICE_ACTION));
        if (mIntent == null) {
            throw new Exception("PLS UPDATE NEPTUNE");
        }

        IBinder service = null;
        int index = 0;
        // Polls the system service registry and starts the service between polls until it
        // publishes a binder under the action name.
        while (true) {
            service = ServiceManager.getService(SERVICE_ACTION);
            if (service != null) {
                try {
                    NeptuneLiteProvider neptune = NeptuneLiteProvider.Stub.asInterface(service);
                    // A rejected level ends the app after a 5 s pause instead of throwing, so
                    // callers never see this case.
                    if (!neptune.checkLevel(LiteApiLevel.getLevel(), LiteApiLevel.getVer())) {
                        SystemClock.sleep(5000);
                        System.exit(0);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    throw e;
                }
                return;
            }

            context.startService(mIntent);

            SystemClock.sleep(200);
            // Gives up after 15 polls of 200 ms, about 3 s, then shows a toast and exits after 2
            // s.
            if (++index >= 15) {
                Toast.makeText(context, "Need update your Android OS!", Toast.LENGTH_SHORT).show();
                SystemClock.sleep(2000);
                System.exit(0);
            }
        }
    }

    public static IDAL loadDalDex(Context context) throws Exception {
        try {
            // Private app directory where DexClassLoader writes its optimized output.
            File dexOutputDir = context.getDir("dex", Context.MODE_PRIVATE);

            // The parent is the app's class loader, so IDAL and IDALProxy resolve to the same
            // classes on both sides and the cast below succeeds.
            DexClassLoader classLoader = new DexClassLoader(DALDexFile.PATH + DALDexFile.NAME, dexOutputDir
                    .getAbsolutePath(), null, context.getClassLoader());

            Class<?> dalClass = classLoader.loadClass(DALPROXY_CLASS_NAME);
            // The loaded class must have a public constructor taking a Context.
            Constructor<?> constructor = dalClass.getConstructor(Context.class);
            IDALProxy dalProxy = (IDALProxy) constructor.newInstance(context);

            return dalProxy.getDal();

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("LOAD DAL ERR");
        }
    }

    private static boolean neptuneInstalled(Context context) {
        PackageInfo packageInfo = null;
        try {
            // Flag 0 asks for basic package info. A missing package throws NameNotFoundException,
            // which is treated as not installed.
            packageInfo = context.getPackageManager().getPackageInfo("com.pax.ipp.neptune", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        if (packageInfo == null) {
            return false;
        }
        return true;
    }

    private static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        // Exactly one resolving service is required so that the explicit intent is unambiguous.
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // Copies the action and other fields of the implicit intent, then pins the copy to the
        // resolved component.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }
}
