/*
 * Stand-in for the device's VPN interface: a Robolectric shadow of VpnService.Builder (registered in
 * src/test/resources/robolectric.properties). It records what the app configures (MTU, addresses,
 * routes, DNS servers, search domains, session) and establish() hands back a descriptor of one end
 * of a Unix socket pair; the run holds the other end (Device.peer) to write packets into the
 * interface and read what the app writes out of it.
 */
package stubs.device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** One established interface: its settings and the run's end of it. */
    public static class Device {
        public int mtu;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> searchDomains = new ArrayList<>();
        public String session;
        public SocketChannel peer;
        private SocketChannel appEnd;
    }

    private static volatile Device last;

    @RealObject
    private VpnService.Builder realBuilder;
    private final Device device = new Device();

    /** The interface that the app established last, or null. */
    public static Device lastDevice() {
        return last;
    }

    public static void reset() {
        last = null;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        device.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        device.addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        device.routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        device.dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        device.searchDomains.add(domain);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        device.session = session;
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Path path = Files.createTempFile("tun", ".sock");
        Files.delete(path);
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(path);
        SocketChannel app;
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            device.peer = SocketChannel.open(address);
            app = server.accept();
            device.appEnd = app;
        } finally {
            Files.deleteIfExists(path);
        }
        last = device;
        return new ParcelFileDescriptor(descriptorOf(app));
    }

    private static FileDescriptor descriptorOf(SocketChannel channel) throws IOException {
        try {
            Field fd = channel.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            return (FileDescriptor) fd.get(channel);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
