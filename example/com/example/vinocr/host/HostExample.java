/*
 * The host example: what uni-app does when a page calls a module method. Run it with
 *   mvn -B -q test -Dtest=HostExample -Dmodule=VinScanner -Dmethod=validateVin -Dargs='["1HGCM82633A004352"]'
 * args is a JSON array of the method's arguments (strings, or objects for options); the callbacks
 * are filled in by the host. tap names a word on a screen that the call opens, tapped once it has
 * loaded (as a user would); wait is the time limit in ms. Each reply is printed as JSON. It is an
 * example, not a test: the default test run leaves it out.
 */
package com.example.vinocr.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        UniHost host = new UniHost();
        UniModule module = host.module(System.getProperty("module", "VinScanner"));
        JSONArray args = JSON.parseArray(System.getProperty("args", "[]"));
        long wait = Long.parseLong(System.getProperty("wait", "30000"));
        host.call(module, System.getProperty("method", "testPlugin"), args.toArray());
        String tap = System.getProperty("tap");
        if (tap != null) {
            host.runFor(1500);
            System.out.println("tap " + tap + ": " + host.tap(tap));
        }
        Object reply = host.awaitReply(wait);
        if (reply == null) {
            System.out.println("no reply within " + wait + " ms; closing the screens");
            host.closeAll();
            reply = host.awaitReply(1000);
        }
        while (reply != null) {
            System.out.println(JSON.toJSONString(reply));
            reply = host.awaitReply(500);
        }
    }
}
