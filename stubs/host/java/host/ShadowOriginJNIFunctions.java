// Stand-in for the native engine (its C++ side of OriginJNIFunctions): each call is recorded, name
// and arguments in order, and printed, so a run shows what reached the engine.
package host;

import com.obritra.OriginJNIFunctions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each engine method here only records its name and arguments, in call order, in a static list,
 * and does no other work. Every add, copy and clear of that list holds its lock. Readers get a
 * copy, calls(name) filters that copy by name, and the Robolectric resetter empties the list
 * between tests. A byte array argument prints as its length only.
 */
@Implements(OriginJNIFunctions.class)
public class ShadowOriginJNIFunctions {

    /** One call into the engine: the method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                text.append(i > 0 ? ", " : "").append(arg instanceof byte[] ? "bytes[" + ((byte[]) arg).length + "]" : String.valueOf(arg));
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    /** The calls so far, in order. */
    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The arguments of each call of the named method, in order. */
    public static List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Call call : calls()) {
            if (call.name.equals(name)) {
                found.add(call.args);
            }
        }
        return found;
    }

    @Resetter
    public static void reset() {
        synchronized (calls) {
            calls.clear();
        }
    }

    private static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (calls) {
            calls.add(call);
        }
        System.out.println("engine <- " + call);
    }

    @Implementation
    public static void originLogOutPlayer() {
        record("originLogOutPlayer");
    }

    @Implementation
    public static void originOnCloudEvent(int type, int code) {
        record("originOnCloudEvent", type, code);
    }

    @Implementation
    public static void originOnCloudData(byte[] data) {
        record("originOnCloudData", (Object) data);
    }

    @Implementation
    public static void originOnPlayerAuthenticated() {
        record("originOnPlayerAuthenticated");
    }

    @Implementation
    public static void originLogBugReportLow(String message) {
        record("originLogBugReportLow", message);
    }

    @Implementation
    public static void originOnMatchEnd(int reason) {
        record("originOnMatchEnd", reason);
    }

    @Implementation
    public static void originOnMatchMakingError(String message) {
        record("originOnMatchMakingError", message);
    }

    @Implementation
    public static void originLocalPlayerChangedState(String playerId, String playerName, int state) {
        record("originLocalPlayerChangedState", playerId, playerName, state);
    }

    @Implementation
    public static void originOnRequestEvent(int requestId, int type, byte[] data, int sent, int totalSent, int received, int totalReceived) {
        record("originOnRequestEvent", requestId, type, data, sent, totalSent, received, totalReceived);
    }

    @Implementation
    public static void originOnMatchData(String senderId, byte[] data) {
        record("originOnMatchData", senderId, data);
    }
}
