package com.dalbelix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void listsTheMachinesInterfacesWithTheirAddresses() throws Exception {
        CordovaHost host = new CordovaHost();

        String answer = host.call("Network", "getNetworkInterfaces", "[]");
        assertTrue(answer, answer.startsWith("S01 {"));
        JSONObject interfaces = new JSONObject(answer.substring(4));

        List<NetworkInterface> machines = Collections.list(NetworkInterface.getNetworkInterfaces());
        int ipv4 = 0;
        for (NetworkInterface own : machines) {
            JSONObject entry = interfaces.getJSONObject(own.getName());
            if (own.getInterfaceAddresses().isEmpty()) continue;
            InetAddress address = InetAddress.getByName(entry.getString("address"));
            assertTrue(entry.toString(), own.getInterfaceAddresses().stream().anyMatch(a -> a.getAddress().equals(address)));
            String cidr = entry.getString("cidr");
            assertEquals(entry.getString("address"), cidr.substring(0, cidr.indexOf('/')));
            int prefix = Integer.parseInt(cidr.substring(cidr.indexOf('/') + 1));
            if (address instanceof Inet4Address) {
                ipv4++;
                assertEquals("IPv4", entry.getString("family"));
                int mask = prefix == 0 ? 0 : 0xffffffff << (32 - prefix);
                byte[] bytes = InetAddress.getByName(entry.getString("netmask")).getAddress();
                assertEquals(cidr, mask, ByteBuffer.wrap(bytes).getInt());
            } else {
                assertEquals("IPv6", entry.getString("family"));
            }
        }
        assertEquals(machines.size(), interfaces.length());
        assertTrue("no IPv4 netmask was checked", ipv4 > 0);
    }

    @Test
    public void answersAnUnknownActionAsInvalid() throws Exception {
        assertEquals("F07 sInvalid action", new CordovaHost().call("Network", "getInterfaces", "[]"));
    }
}
