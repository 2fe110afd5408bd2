package com.fenrimex.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: runs the Mib plugin in Cordova's host under Robolectric and plays the actions given
 * on the command line, separated by ';', e.g.
 * mvn -q test -Dtest=MibStart -Dactions="setup PLAYCAR3-APP-TOKEN driver-1 false; list; open CIDPU"
 * Every PluginResult that reaches the page is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class MibStart {

    @Test
    public void run() throws Exception {
        String actions = System.getProperty("actions", "ready");
        StartHost host = new StartHost(!Boolean.getBoolean("denyPermissions"), System.out);
        System.out.println("vehicles in range: " + StartHost.CIDPU_V4 + " (v4), " + StartHost.CIDPU_V2 + " (v2)");
        try {
            for (String action : actions.split(";")) {
                List<String> words = new ArrayList<>(Arrays.asList(action.trim().split("\\s+")));
                // A blank action, such as the one after a trailing ';', splits into a single empty
                // word and is skipped.
                if (words.get(0).isEmpty()) {
                    continue;
                }
                String name = words.remove(0);
                Object[] args = words.toArray();
                if ("setup".equals(name) && args.length == 3) {
                    // The third setup argument must reach the plugin as a JSON boolean. Every
                    // other argument is sent as a string.
                    args[2] = Boolean.parseBoolean(words.get(2));
                }
                host.run(name, args);
            }
        } finally {
            // The backend and platform servers are stopped even when an action throws.
            host.stop();
        }
    }
}
