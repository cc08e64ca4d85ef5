/*
 * A Cordova plugin that reports the device's network interfaces as a JSON object keyed by
 * interface name. Each entry holds address, netmask, family and cidr strings for one address of
 * that interface. Failures return a JSON error with the ERROR_CODE ordinal.
 */
package com.dalbelix.plugins;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class Network extends CordovaPlugin {

    private static final String TAG = "Network";

    /**
     * Only UNKNOWN is used in this class; the ordinal is what callers receive.
     */
    private enum ERROR_CODE {
        UNKNOWN, // 0
        CANCELED_BY_USER, // 1
        NOT_ENOUGH_MEMORY_AVAILABLE // 2
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "getNetworkInterfaces":
                getNetworkInterfaces(callbackContext);
                return true;
            default:
                return false;
        }
    }

    private void getNetworkInterfaces(CallbackContext callbackContext) {
        try {
            Map<String, Map<String, String>> namedNetworkInterfaces = new HashMap<>();
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            while (networkInterfaces.hasMoreElements()) {
                // A fresh map is used per interface, but every address writes the same four keys,
                // so the last address in the list wins; an interface with no addresses maps to an
                // empty object.
                Map<String, String> networkInterfaceInfo = new HashMap<>();

                NetworkInterface networkInterface = networkInterfaces.nextElement();
                for (InterfaceAddress addr : networkInterface.getInterfaceAddresses()) {
                    if (addr.getAddress() == null) continue;

                    String address = addr.getAddress().getHostAddress();
                    // The prefix length, for example 24 for a /24 IPv4 network or 64 for a typical
                    // IPv6 prefix.
                    short cidr = addr.getNetworkPrefixLength();
                    String netmask = getNetmask(cidr, addr.getAddress() instanceof Inet4Address);
                    String family = addr.getAddress() instanceof Inet4Address ? "IPv4" : "IPv6";

                    networkInterfaceInfo.put("address", address);
                    networkInterfaceInfo.put("netmask", netmask);
                    networkInterfaceInfo.put("family", family);
                    networkInterfaceInfo.put("cidr", String.format("%s/%s", address, cidr));
                }

                namedNetworkInterfaces.put(networkInterface.getName(), networkInterfaceInfo);
            }

            // The JSONObject constructor converts the nested maps into nested JSON objects.
            callbackContext.success(new JSONObject(namedNetworkInterfaces));
        } catch (Exception e) {
            callbackError(callbackContext, ERROR_CODE.UNKNOWN, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * IPv6 gets "N/A". For IPv4 with cidr 24, shifting the 64-bit 0xffffffffL left by 8 and
     * casting to int keeps 0xFFFFFF00, giving 255.255.255.0. With cidr 0, the shift by 32 leaves
     * no low bits, giving 0.0.0.0.
     */
    private String getNetmask(int cidr, boolean isIpv4) {
        if (!isIpv4) {
            return "N/A";
        }

        // The long literal allows a shift by 32, which would leave an int unchanged.
        int mask = (int) (0xffffffffL << (32 - cidr));
        // >>> avoids sign extension for the top octet; the other octets are masked with 0xFF
        // instead.
        int octet1 = (mask >>> 24);
        int octet2 = ((mask >> 16) & 0xFF);
        int octet3 = ((mask >> 8) & 0xFF);
        int octet4 = (mask & 0xFF);

        try {
            // A 4-byte array gives an IPv4 address, which is formatted in dotted-quad form.
            return InetAddress.getByAddress(new byte[]{(byte)octet1, (byte)octet2, (byte)octet3, (byte)octet4}).getHostAddress();
        } catch (UnknownHostException e) {
            return "Invalid";
        }
    }

    /**
     * Same error format as FilePicker: {"errorCode": ordinal, "error": reason}, with a
     * hand-formatted code 0 string if building the object throws.
     */
    private void callbackError(CallbackContext callbackContext, ERROR_CODE errorCode, String errorReason) {
        try {
            JSONObject error = new JSONObject();
            error.put("errorCode", errorCode.ordinal());
            error.put("error", errorReason);

            callbackContext.error(error.toString());
        } catch (Throwable e) {
            callbackContext.error(String.format("{ \"errorCode\": 0, \"error\": \"%s\"}", e));
        }
    }
}
