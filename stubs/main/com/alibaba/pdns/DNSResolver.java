// Stand-in for the Alibaba Cloud public DNS SDK (alidns-android-sdk, not served by any registry): only the members this project calls.
// It resolves through the system resolver; the account, keys and schema are kept but no DNS server of Alibaba is asked.
package com.alibaba.pdns;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DNSResolver {

    private static DNSResolver instance;

    private static Context appContext;
    private static String accountId;
    private static String accessKeyId;
    private static String accessKeySecret;
    private static String schemaType;
    private static boolean enableLocalDns = true;

    private DNSResolver() {
    }

    public static void Init(Context context, String accountId, String accessKeyId, String accessKeySecret) {
        DNSResolver.appContext = context.getApplicationContext();
        DNSResolver.accountId = accountId;
        DNSResolver.accessKeyId = accessKeyId;
        DNSResolver.accessKeySecret = accessKeySecret;
    }

    public static void setSchemaType(String schemaType) {
        DNSResolver.schemaType = schemaType;
    }

    public static void setEnableLocalDns(boolean enableLocalDns) {
        DNSResolver.enableLocalDns = enableLocalDns;
    }

    public static synchronized DNSResolver getInstance() {
        if (instance == null) {
            instance = new DNSResolver();
        }
        return instance;
    }

    /**
     * The first IPv4 address of host in dotted form, or null when it has none or cannot be resolved.
     */
    public String getIPV4ByHost(String host) {
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            return null;
        }
        return null;
    }
}
