/*
 * Stand-in for WireGuard's native device backend (GoBackend loads libwg-go, an Android library that
 * can't load here): a Robolectric shadow (registered in src/test/resources/robolectric.properties).
 * setState brings the tunnel up with its config or down, reports the change to the app's Tunnel and
 * answers getState; getStatistics counts the bytes that the run says the peer sent (receive).
 */
package stubs.device;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.crypto.Key;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GoBackend.class)
public class ShadowGoBackend {

    /** The config of the tunnel that is up, or null. */
    public static volatile Config upConfig;
    private static volatile long received;
    private Tunnel.State state = Tunnel.State.DOWN;

    public static void reset() {
        upConfig = null;
        received = 0;
    }

    /** The peer sent this many bytes. */
    public static void receive(long bytes) {
        received += bytes;
    }

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected Tunnel.State setState(Tunnel tunnel, Tunnel.State wanted, Config config) {
        if (wanted == Tunnel.State.TOGGLE) wanted = state == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (wanted == Tunnel.State.UP && config == null) throw new NullPointerException("Trying to bring up a tunnel without a config");
        if (wanted == state) return state;
        state = wanted;
        upConfig = wanted == Tunnel.State.UP ? config : null;
        tunnel.onStateChange(state);
        return state;
    }

    @Implementation
    protected Tunnel.State getState(Tunnel tunnel) {
        return state;
    }

    @Implementation
    protected Statistics getStatistics(Tunnel tunnel) throws Exception {
        Statistics statistics = ReflectionHelpers.callConstructor(Statistics.class);
        Config config = upConfig;
        if (config != null && !config.getPeers().isEmpty()) {
            Key peer = config.getPeers().get(0).getPublicKey();
            ReflectionHelpers.callInstanceMethod(statistics, "add", ClassParameter.from(Key.class, peer),
                    ClassParameter.from(long.class, received), ClassParameter.from(long.class, 0L),
                    ClassParameter.from(long.class, 0L));
        }
        return statistics;
    }
}
