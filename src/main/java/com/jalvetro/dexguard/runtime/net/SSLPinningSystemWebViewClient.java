/*
 * Routes a Cordova WebView's resource requests through certificate pinning. The constructors build
 * an SSLPinner from a PublicKeyTrustManager and start an empty list of WrongSSLCertificateListener
 * objects. Both shouldInterceptRequest overloads pass the requests they accept to
 * PinnedRequestHandler.interceptRequest, along with the pinner and the live listener list. The URL
 * overload accepts by a decoded prefix; the request overload asks ResponseResolver to check the
 * scheme, and a null from it means the default handling. Static counters, kept in 0..127 by % 128,
 * are rewritten by most methods, are shared by every instance and pick between branches.
 */
package com.jalvetro.dexguard.runtime.net;

import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class SSLPinningSystemWebViewClient extends SystemWebViewClient {
    private static int slot;
    private static boolean useDecodeTable = true;
    /**
     * Holds listeners in insertion order. The list itself, not a copy, goes to
     * PinnedRequestHandler, so add and remove calls change what later interceptions see.
     */
    private final List<WrongSSLCertificateListener> wrongCertListeners;
    private static boolean useAltDecode = true;
    private static int cursor = 1;
    /**
     * Set once in the constructor and shared by both interception paths, directly in the URL
     * overload and through pinnerOf in the request overload.
     */
    private SSLPinner pinner;
    /**
     * Lookup table for decodeString: each input code, shifted by the offset argument, indexes into
     * it before decodeShift is taken away.
     */
    private static char[] decodeTable = {};
    private static int decodeShift = 193;

    // Accessor used by ResponseResolver.
    static List<WrongSSLCertificateListener> listenersOf(SSLPinningSystemWebViewClient client) {
        int current = cursor;
        // The expression equals current + 0x6b, because (a | b) * 2 - (a ^ b) is a + b. For
        // current = 1: (1 | 107) << 1 = 214, 1 ^ 107 = 106, 214 - 106 = 108.
        int step = ((current | 0x6b) << 1) - (current ^ 0x6b);
        slot = step % 128;
        int parity = step % 2;
        // Returns the instance's own list, so ResponseResolver hands the same list to the handler
        // that the add and remove methods change.
        List<WrongSSLCertificateListener> listeners = client.wrongCertListeners;
        // (a & b) + (a | b) is also a + b, so next is current + 15.
        int next = (current & 0xf) + (current | 0xf);
        slot = next % 128;
        if ((next % 2 != 0 ? 18 : 31) != 31) {
            try {
                int trap = 38 / 0;
                return listeners;
            } catch (Throwable t) {
                throw t;
            }
        }
        return listeners;
    }

    // Accessor used by ResponseResolver.
    static SSLPinner pinnerOf(SSLPinningSystemWebViewClient client) {
        // Lets the nested ResponseResolver read the private pinner. It also advances cursor, to
        // slot + 33 and then slot + 0x33.
        int current = slot;
        int step = current + 33;
        cursor = step % 128;
        int parity = step % 2;
        SSLPinner pinner = client.pinner;
        int next = (current & 0x33) + (current | 0x33);
        cursor = next % 128;
        int nextParity = next % 2;
        return pinner;
    }

    /**
     * Wraps the integer hashes in a PublicKeyTrustManager and passes it to the main constructor.
     */
    public SSLPinningSystemWebViewClient(SystemWebViewEngine parentEngine, int[] pinnedCertificateHashes) {
        this(parentEngine, new PublicKeyTrustManager(pinnedCertificateHashes));
    }

    /**
     * Same as the hash constructor, but the trust manager is built from pin strings.
     */
    public SSLPinningSystemWebViewClient(SystemWebViewEngine parentEngine, String[] pins) {
        this(parentEngine, new PublicKeyTrustManager(pins));
    }

    /**
     * Main constructor. super must run first, and the listener list exists before any request can
     * be intercepted.
     */
    public SSLPinningSystemWebViewClient(SystemWebViewEngine parentEngine, PublicKeyTrustManager trustManager) {
        super(parentEngine);
        this.wrongCertListeners = new LinkedList<>();
        this.pinner = new SSLPinner(trustManager);
    }

    /**
     * Both branches append, so a listener added twice is stored twice and will sit in the list
     * twice.
     */
    public void addWrongCertificateListener(WrongSSLCertificateListener listener) {
        int step = slot + 95;
        cursor = step % 128;
        if ((step % 2 == 0 ? 1 : 0) != 1) {
            this.wrongCertListeners.add(listener);
        } else {
            this.wrongCertListeners.add(listener);
            try {
                ((SSLPinningSystemWebViewClient) null).superHashCode();
            } catch (Throwable t) {
                throw t;
            }
        }
    }

    /**
     * List.remove(Object) drops only the first equal entry, so a listener added twice needs two
     * calls to be removed fully.
     */
    public void removeWrongCertificateListener(WrongSSLCertificateListener listener) {
        int step = slot + 96 - 1;
        cursor = step % 128;
        if ((step % 2 == 0 ? 1 : 0) != 1) {
            this.wrongCertListeners.remove(listener);
        } else {
            this.wrongCertListeners.remove(listener);
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable t) {
                throw t;
            }
        }
        int next = cursor + 50 - 1;
        slot = next % 128;
        int parity = next % 2;
    }

    /**
     * Handles the String-URL callback. It has no request object, so no method or headers are
     * forwarded.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        int step = cursor + 61;
        slot = step % 128;
        int parity = step % 2;
        float maxVolume = AudioTrack.getMaxVolume();
        int offset = -(maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1);
        int odd = 1;
        // URLs without the decoded prefix get the default handling.
        if ((url.startsWith(decodeString(null, ((offset | 0x80) << 1) - (offset ^ 0x80), null, "")) ? 0 : 1)
                != 0) {
            // URLs that fail the prefix test go to Cordova's standard handling, not the pinned
            // handler.
            return super.shouldInterceptRequest(view, url);
        }
        int current = cursor;
        int next = ((current | 0x5b) << 1) - (current ^ 0x5b);
        slot = next % 128;
        int flag = next % 2 != 0 ? 0 : odd;
        // Uses the pinner field directly. The method and headers are null because this overload
        // only gets a URL string.
        WebResourceResponse response = PinnedRequestHandler.interceptRequest(Uri.parse(url), null, null, pinner, this.wrongCertListeners);
        if (flag == 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable t) {
                throw t;
            }
        }
        return response;
    }

    /**
     * Handles the WebResourceRequest callback. It hands off to ResponseResolver and falls back to
     * Cordova's standard handling when that returns null.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        int current = cursor;
        // step is cursor + 0x6d. Its parity picks the SDK threshold tested below.
        int step = (current & 0x6d) + (current | 0x6d);
        slot = step % 128;
        // Below the required API level the request is not intercepted.
        if ((step % 2 != 0 ? 1 : 0) != 1 ? (Build.VERSION.SDK_INT >= 21 ? 8 : 35) == 35
                : (Build.VERSION.SDK_INT >= 25 ? 77 : 84) != 77) {
            int before = slot;
            int next = (before & 0x69) + (before | 0x69);
            cursor = next % 128;
            int parity = next % 2;
            // Returning null here lets the WebView load the resource itself.
            return null;
        }
        int before = slot;
        int next = (before & 0x59) + (before | 0x59);
        cursor = next % 128;
        int parity = next % 2;
        // Non-null only when the request's scheme matched and PinnedRequestHandler produced a
        // response.
        WebResourceResponse response = ResponseResolver.resolveResponse(this, request);
        // A null resolution falls through to the superclass, so requests ResponseResolver does not
        // take get the default behaviour.
        if ((response == null ? 0 : 1) != 1) {
            int after = slot + 98 - 1;
            cursor = after % 128;
            WebResourceResponse fallback;
            if ((after % 2 == 0 ? 0 : 1) != 1) {
                fallback = super.shouldInterceptRequest(view, request);
                try {
                    int trap = 75 / 0;
                } catch (Throwable t) {
                    throw t;
                }
            } else {
                fallback = super.shouldInterceptRequest(view, request);
            }
            return fallback;
        }
        return response;
    }

    /**
     * Builds a String by walking the chosen input from its last element to its first, mapping each
     * code through decodeTable and taking away decodeShift. useAltDecode and useDecodeTable pick
     * the input: bytes when useAltDecode is true, chars when useAltDecode is false and
     * useDecodeTable is true, and the int codes otherwise. Both flags start true, so the byte path
     * is the default one.
     */
    private static String decodeString(String chars, int offset, int[] codes, String bytes) {
        try {
            Object byteSource = bytes;
            Object charSource = chars;
            int index = 0;
            if (bytes != null) {
                int step = cursor + 41;
                slot = step % 128;
                if ((step % 2 != 0 ? 54 : 33) != 54) {
                    // ISO-8859-1 maps each char 0-255 to exactly one byte, so byteData has the
                    // same length as the string. Java bytes are signed, so values of 128 and above
                    // become negative before the offset is added.
                    byteSource = bytes.getBytes("ISO-8859-1");
                } else {
                    byteSource = bytes.getBytes("ISO-8859-1");
                    try {
                        int trap = 0 / 0;
                    } catch (Throwable t) {
                        throw t;
                    }
                }
            }
            byte[] byteData = (byte[]) byteSource;
            if (chars != null) {
                int step = cursor + 57;
                slot = step % 128;
                int parity = step % 2;
                charSource = chars.toCharArray();
            }
            char[] charData = (char[]) charSource;
            char[] table = SSLPinningSystemWebViewClient.decodeTable;
            int shift = SSLPinningSystemWebViewClient.decodeShift;
            if ((useAltDecode ? 17 : 94) != 17) {
                if (useDecodeTable) {
                    int step = cursor + 3;
                    slot = step % 128;
                    int length;
                    char[] decoded;
                    int position;
                    if ((step % 2 != 0 ? 1 : 0) != 1) {
                        length = charData.length;
                        decoded = new char[length];
                        position = 0;
                    } else {
                        length = charData.length;
                        decoded = new char[length];
                        position = 1;
                    }
                    while ((position < length ? 0 : 1) == 0) {
                        int next = cursor + 53;
                        int nextSlot = next % 128;
                        slot = nextSlot;
                        if (next % 2 != 0) {
                            decoded[position] = (char) (table[charData[length / 0 - position] << offset] << shift);
                            position += 19;
                        } else {
                            // The char path takes the offset away, while the byte path adds it.
                            decoded[position] = (char) (table[charData[length - 1 - position] - offset] - shift);
                            position++;
                        }
                        nextSlot += 93;
                        cursor = nextSlot % 128;
                        int parity = nextSlot % 2;
                    }
                    return new String(decoded);
                }
                int length = codes.length;
                char[] decoded = new char[length];
                int step = slot + 19;
                cursor = step % 128;
                int parity = step % 2;
                for (; index < length; index++) {
                    // The int-code path also reads from the end, so decoded[0] comes from
                    // codes[length - 1].
                    decoded[index] = (char) (table[codes[length - 1 - index] - offset] - shift);
                }
                return new String(decoded);
            }
            int step = cursor + 55;
            slot = step % 128;
            int parity = step % 2;
            int length = byteData.length;
            char[] decoded = new char[length];
            for (; index < length; index++) {
                int next = cursor + 7;
                slot = next % 128;
                int nextParity = next % 2;
                // Adding the offset to a signed byte moves it into a non-negative index range. For
                // example, byte -1 with offset 127 reads table[126].
                decoded[index] = (char) (table[byteData[length - 1 - index] + offset] - shift);
            }
            return new String(decoded);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(...), so the
        // compiler sees that the catch block ends there.
        throw (T) thrown;
    }

    /**
     * Static helper for the request overload. It keeps its own phase counters and decode table,
     * and reaches the outer instance only through listenersOf and pinnerOf.
     */
    static final class ResponseResolver {
        private static int nextPhase;
        private static char[] decodeTable = {};
        private static int phase = 1;

        /**
         * Returns the pinned handler's response when the request's URL scheme equals the decoded
         * string, and null for any other scheme.
         */
        static WebResourceResponse resolveResponse(SSLPinningSystemWebViewClient sSLPinningSystemWebViewClient, WebResourceRequest webResourceRequest) {
            int step = nextPhase + 81;
            phase = step % 128;
            int parity = step % 2;
            String scheme = webResourceRequest.getUrl().getScheme();
            int[] layout = {};
            int odd = 1;
            if ((scheme.equals(decodeChars("", layout, true)) ? 28 : 2) != 2) {
                int current = nextPhase;
                int next = (current & 0x41) + (current | 0x41);
                phase = next % 128;
                WebResourceResponse response;
                if ((next % 2 == 0 ? 32 : 55) != 32) {
                    // Unlike the URL overload, this path forwards the request's method and headers
                    // to the handler.
                    response = PinnedRequestHandler.interceptRequest(webResourceRequest.getUrl(), webResourceRequest.getMethod(), webResourceRequest.getRequestHeaders(),
                            SSLPinningSystemWebViewClient.pinnerOf(sSLPinningSystemWebViewClient),
                            SSLPinningSystemWebViewClient.listenersOf(sSLPinningSystemWebViewClient));
                } else {
                    response = PinnedRequestHandler.interceptRequest(webResourceRequest.getUrl(), webResourceRequest.getMethod(), webResourceRequest.getRequestHeaders(),
                            SSLPinningSystemWebViewClient.pinnerOf(sSLPinningSystemWebViewClient),
                            SSLPinningSystemWebViewClient.listenersOf(sSLPinningSystemWebViewClient));
                    try {
                        ((ResponseResolver) null).superHashCode();
                    } catch (Throwable t) {
                        throw t;
                    }
                }
                int currentPhase = phase;
                int after = (currentPhase & 0x23) + (currentPhase | 0x23);
                nextPhase = after % 128;
                if ((after % 2 != 0 ? 0 : odd) != 0) {
                    return response;
                }
                try {
                    int length = ((Object[]) null).length;
                    return response;
                } catch (Throwable t) {
                    throw t;
                }
            }
            int current = nextPhase;
            // next is current + 0x5f. Only its parity is checked before null is returned.
            int next = ((current | 0x5f) << 1) - (current ^ 0x5f);
            phase = next % 128;
            if ((next % 2 == 0 ? 1 : 0) != 1) {
                return null;
            }
            try {
                int trap = 36 / 0;
                return null;
            } catch (Throwable t) {
                throw t;
            }
        }

        /**
         * Reads layout as start, length, delta and rotation, then copies that slice of
         * decodeTable. It can undo a running-difference step driven by the flag bytes, rotate
         * left, reverse, and take away delta, in that order. The result depends on this order of
         * steps.
         */
        private static String decodeChars(String flags, int[] layout, boolean reverse) {
            try {
                Object source = flags;
                if ((flags != null ? 54 : 95) != 95) {
                    int step = phase + 77;
                    nextPhase = step % 128;
                    int parity = step % 2;
                    source = flags.getBytes("ISO-8859-1");
                }
                byte[] flagBytes = (byte[]) source;
                int index = 0;
                int start = layout[0];
                int length = layout[1];
                int delta = layout[2];
                int rotation = layout[3];
                char[] table = decodeTable;
                char[] chars = new char[length];
                System.arraycopy(table, start, chars, 0, length);
                if (flagBytes != null) {
                    int step = phase + 23;
                    nextPhase = step % 128;
                    int parity = step % 2;
                    char[] decoded = new char[length];
                    char previous = '\0';
                    for (int i = 0; i < length; i++) {
                        // Each output is twice the input plus its flag bit, minus the previous
                        // output. For example, chars {3, 4} with flags {1, 0} give 6 + 1 - 0 = 7
                        // and then 8 - 7 = 1.
                        if (flagBytes[i] == 1) {
                            decoded[i] = (char) (chars[i] * 2 + 1 - previous);
                        } else {
                            decoded[i] = (char) (chars[i] * 2 - previous);
                        }
                        previous = decoded[i];
                    }
                    chars = decoded;
                }
                if (rotation > 0) {
                    int step = phase + 7;
                    nextPhase = step % 128;
                    if ((step % 2 != 0 ? 49 : 89) != 49) {
                        char[] copy = new char[length];
                        System.arraycopy(chars, 0, copy, 0, length);
                        // Rotates left by rotation. With length 5 and rotation 2, "abcde" becomes
                        // "cdeab": the first two chars move to the end and the other three move to
                        // the front.
                        int tail = length - rotation;
                        System.arraycopy(copy, 0, chars, tail, rotation);
                        System.arraycopy(copy, rotation, chars, 0, tail);
                    } else {
                        char[] copy = new char[length];
                        System.arraycopy(chars, 0, copy, 1, length);
                        System.arraycopy(copy, 0, chars, length / rotation, rotation);
                        System.arraycopy(copy, rotation, chars, 0, length << rotation);
                    }
                }
                if (reverse) {
                    char[] reversed = new char[length];
                    for (int i = 0; (i < length ? 1 : 0) != 0; i++) {
                        // Reverses the order, so index 0 takes the last char.
                        reversed[i] = chars[length - i - 1];
                    }
                    chars = reversed;
                }
                if (delta > 0) {
                    for (; (index < length ? 37 : 22) == 37; index++) {
                        // Takes delta away from every char only when it is positive. A zero or
                        // negative delta leaves the chars unchanged.
                        chars[index] -= layout[2];
                    }
                }
                return new String(chars);
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows checked exceptions without declaring them.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        private int superHashCode() {
            return super.hashCode();
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
