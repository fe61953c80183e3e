/*
 * Binds to each given package reach the service's own binder. run() passes each recorded
 * startService intent to onStartCommand once, in order, then idles the main looper every 20 ms.
 */
package com.dravelin.idcardservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The host's part for the stand-in terminal, under Robolectric: what Android does between the app
 * that uses the library and the terminal's service app. Shared by the example and the tests.
 */
public class Terminal {
    public final IDCReadService service = Robolectric.setupService(IDCReadService.class);
    private final Application app = RuntimeEnvironment.getApplication();
    private int handed = 0;

    /** Installs the service app under the given package names; it answers binds there as another process. */
    public Terminal(String... packages) {
        IBinder stub = service.onBind(null);
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.dravelin.idcardservice.IDCReadService").setPackage(name),
                    new ComponentName(name, IDCReadService.class.getName()), remote);
        }
    }

    /** For the given time: hands each started-service intent to the stand-in and runs the main looper. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            List<Intent> started = shadowOf(app).getAllStartedServices();
            for (; handed < started.size(); handed++) {
                service.onStartCommand(started.get(handed), 0, handed + 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
