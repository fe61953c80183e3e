/*
 * Tests the card side of IDCardClient. Setting the callback sends a start intent to the installed
 * reader package and clearing it sends a stop. Cards reach the callback in the order they are
 * read, and the client reacts to a missing or silent reader.
 */
package com.dravelin.idCardClient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dravelin.fpmoduleservice.aidl.IDCardMsg;
import com.dravelin.idcardservice.Terminal;

import fpModuleServiceAidl.IFPModuleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IDCardClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for every test, so each test starts with an empty list and its
     * own client.
     */
    private final List<IDCardMsg> received = new ArrayList<>();
    private final IDCardClient client = new IDCardClient(app);

    private static IDCardMsg card(String name) {
        IDCardMsg card = new IDCardMsg();
        card.name = name;
        return card;
    }

    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // Renders each intent as its package plus start or stop taken from the boolean extras,
            // whose keys must match those IDCReadService reads.
            started.add(intent.getPackage() + (intent.getBooleanExtra("StratIDCardReceiver", false) ? " start" : "")
                    + (intent.getBooleanExtra("StopIDCardReceiver", false) ? " stop" : ""));
        }
        return started;
    }

    @Test
    public void cardsReachTheCallbackInOrderAndNoCardDoesNot() throws Exception {
        Terminal terminal = new Terminal("com.dravelin.idcardservice", "com.dravelin.fpmoduleservice");
        client.setIDCardCallback(received::add);
        terminal.service.putCard(card("张三"));
        terminal.service.putCard(card("李四"));
        terminal.run(2000);

        // About four reads in 2000 ms carry the two cards and then no card; only the two cards are
        // counted, so reads without a card are not passed on.
        assertEquals(2, received.size());
        assertEquals("张三", received.get(0).name);
        assertEquals("李四", received.get(1).name);

        client.clearIDcardCallback();
        terminal.service.putCard(card("王五"));
        terminal.run(1000);
        assertEquals(2, received.size());
        // With both packages installed, only com.dravelin.idcardservice is started, once, and
        // stopped once.
        assertEquals(List.of("com.dravelin.idcardservice start", "com.dravelin.idcardservice stop"), startedServices());
    }

    @Test
    public void readerInTheFingerprintModuleIsStartedThere() throws Exception {
        Terminal terminal = new Terminal("com.dravelin.fpmoduleservice");
        client.setIDCardCallback(received::add);
        terminal.service.putCard(card("张三"));
        terminal.run(1500);
        client.clearIDcardCallback();
        terminal.run(0);

        assertEquals("张三", received.get(0).name);
        assertEquals(List.of("com.dravelin.fpmoduleservice start", "com.dravelin.fpmoduleservice stop"), startedServices());
    }

    @Test
    public void withoutReaderNothingStartsAndTheUserIsTold() {
        client.setIDCardCallback(received::add);
        // With no Terminal nothing answers the bind; idling lets the client's pending main-thread
        // work finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        client.clearIDcardCallback();

        assertEquals(List.of(), startedServices());
        assertEquals("未找到身份证读卡模块", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void silentReaderIsReportedAndRestarted() throws Exception {
        Terminal terminal = new Terminal("com.dravelin.idcardservice");
        // Binding straight to the service suspends its reader thread, so it sends no messages at
        // all.
        IFPModuleService.Stub.asInterface(terminal.service.onBind(null)).FCV_SetIDCThreadSuspend(true);
        client.setIDCardCallback(received::add);
        terminal.run(8500);
        client.clearIDcardCallback();

        assertEquals(-2, received.get(0).resultCode);
        // The first stop and the second start are the restart after the silence; the last stop
        // comes from clearing the callback.
        assertEquals(List.of("com.dravelin.idcardservice start", "com.dravelin.idcardservice stop",
                "com.dravelin.idcardservice start", "com.dravelin.idcardservice stop"), startedServices());
        // The last stop was only recorded; this pass hands it to the service so its reader thread
        // ends.
        terminal.run(0);
    }
}
