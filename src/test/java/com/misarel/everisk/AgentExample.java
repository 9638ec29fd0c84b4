/*
 * Drives the SDK end to end against a running report server. It calls init, polls until the flow
 * mode leaves ONLY_KEEPALIVE, sends one message, then polls for that message's response. It prints
 * the mode and the reply so the run can be checked by eye.
 */
package com.misarel.everisk;

import com.misarel.everisk.checkers.CheckerMsg;
import com.misarel.everisk.transport.flowcontrol.FlowControlManager;
import com.misarel.everisk.util.FR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * The host app's part, with Robolectric as the device: starts the SDK, waits for the report
 * server to allow a full start, reports the text of -Dreport and prints the server's reply.
 * Run: mvn -q test -Dtest=AgentExample -Dreport.server=http://127.0.0.1:PORT -Dreport=TEXT
 */
@RunWith(RobolectricTestRunner.class)
public class AgentExample {

    @Test
    public void report() throws InterruptedException {
        FR.init(RuntimeEnvironment.getApplication(), "example-app");
        // At most 100 polls of 100 ms each, about 10 seconds; after that it carries on, and the
        // printed mode shows whether a full start happened.
        for (int i = 0; i < 100 && FlowControlManager.getInstance().getFlowMode() == FlowControlManager.FlowMode.ONLY_KEEPALIVE; i++) {
            Thread.sleep(100);
        }
        System.out.println("flow mode: " + FlowControlManager.getInstance().getFlowMode());
        CheckerMsg msg = new CheckerMsg("example", "report", "example", null, "reported by AgentExample");
        FR.s(msg, System.getProperty("report", "hello").getBytes(StandardCharsets.UTF_8));
        // Same 10 second bound: a reply still null here is printed as null rather than failing.
        for (int i = 0; i < 100 && msg.getResponse() == null; i++) {
            Thread.sleep(100);
        }
        System.out.println("sent " + msg.content + ", server replied: " + msg.getResponse());
    }
}
