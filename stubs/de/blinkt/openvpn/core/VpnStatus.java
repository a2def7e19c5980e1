// Stand-in for the OpenVPN engine's status hub: the engine is not served by any registry.
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's current state and byte counts, handed to the listeners.
 */
public class VpnStatus {
    public static volatile String currentState = "NOPROCESS";
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static long lastIn;
    private static long lastOut;

    public enum ConnectionStatus {LEVEL_CONNECTING, LEVEL_CONNECTED, LEVEL_NOTCONNECTED, LEVEL_FAILED}

    public interface StateListener {
        void updateState(String state, String message, ConnectionStatus level);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static void addStateListener(StateListener listener) {
        // A listener added here hears nothing until the next update and can be added twice; the
        // engine's VpnStatus skips a listener it already has and hands a new one the last state at
        // once.
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    static void updateStateString(String state, String message, ConnectionStatus level) {
        currentState = state;
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, level);
        }
    }

    static synchronized void updateByteCount(long in, long out) {
        // A new connection counts from 0 again.
        long diffIn = in >= lastIn ? in - lastIn : in;
        long diffOut = out >= lastOut ? out - lastOut : out;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }
}
