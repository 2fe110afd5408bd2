package com.fenrimex.start;

import android.app.Activity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the web page of the app: Cordova's own ConfigXmlParser reads res/xml/config.xml and its
 * PluginManager creates the plugins from it; each action goes to PluginManager.exec as
 * cordova.exec(success, error, "Mib", action, args) would send it. What the page would receive
 * (webView.sendPluginResult) is recorded and printed.
 */
public class WebPage {

    /** One PluginResult as the page receives it. */
    public static class Result {
        public final String callbackId;
        public final String status;
        public final String message;
        public final boolean keepCallback;

        Result(String callbackId, PluginResult result) {
            this.callbackId = callbackId;
            // StatusMessages is indexed by the numeric status.
            this.status = PluginResult.StatusMessages[result.getStatus()];
            this.message = result.getStrMessage();
            this.keepCallback = result.getKeepCallback();
        }

        @Override
        public String toString() {
            return callbackId + " " + status + " " + message + (keepCallback ? " (keepCallback)" : "");
        }
    }

    public final List<Result> results = new ArrayList<>();
    private final PluginManager pluginManager;
    private final PrintStream out;
    private int nextCallbackId = 1;

    public WebPage(Activity activity, PrintStream out) {
        this.out = out;
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        CordovaPreferences preferences = parser.getPreferences();
        // The proxy is built before the manager it must return, so the manager is passed through a
        // one-element array.
        PluginManager[] manager = new PluginManager[1];
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "sendPluginResult":
                            // sendPluginResult takes the result first and the callback id second.
                            record(new Result((String) args[1], (PluginResult) args[0]));
                            return null;
                        case "getPreferences":
                            return preferences;
                        case "getPluginManager":
                            return manager[0];
                        case "getContext":
                            return activity;
                        // The proxy hashes and compares by identity, so it can serve as a key and
                        // be compared.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            Class<?> type = method.getReturnType();
                            // Methods returning boolean or int need a non-null value, so they get
                            // false or 0. Every other method answers null.
                            return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                    }
                });
        manager[0] = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
        manager[0].init();
        pluginManager = manager[0];
    }

    /**
     * Results can arrive from plugin threads while the host reads counts and messages.
     */
    private synchronized void record(Result result) {
        results.add(result);
        out.println("  <- " + result);
    }

    /** Sends one action with its arguments; returns its callback id. */
    public String exec(String action, JSONArray args) {
        // Callback ids run Mib1, Mib2, … and are unique within one page.
        String callbackId = "Mib" + nextCallbackId++;
        out.println("-> " + action + " " + args + " [" + callbackId + "]");
        // The arguments go as JSON text, as cordova.exec sends them.
        pluginManager.exec("Mib", action, callbackId, args.toString());
        return callbackId;
    }

    /** The messages that came back to this callback, or to all callbacks for null. */
    public synchronized List<String> messages(String callbackId) {
        List<String> messages = new ArrayList<>();
        for (Result result : results) {
            // A null callback id matches every result.
            if (callbackId == null || result.callbackId.equals(callbackId)) {
                messages.add(result.message);
            }
        }
        return messages;
    }

    public synchronized int count() {
        return results.size();
    }
}
