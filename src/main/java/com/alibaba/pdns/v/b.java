/*
 * Looks up a record for tag, hostname and sdkId through the wrapped delegate. A null result or one
 * with a null n counts as a miss. With disregardExpiration set, a miss is resolved afresh via
 * DNSResolver, passed to the delegate's b and returned. A hit whose a is non-null has its counter
 * bumped and logged before being returned, and every other path yields null.
 */
package com.alibaba.pdns.v;

import com.alibaba.pdns.DNSResolver;
import com.alibaba.pdns.r.e_2;

public class b implements a_2 {
    private e_2 a;

    public b(e_2 delegate) {
        this.a = delegate;
    }

    @Override
    public com.alibaba.pdns.model.a_2 a(String tag, String hostname, String sdkId, boolean withIPList, boolean disregardExpiration) {
        try {
            com.alibaba.pdns.model.a_2 lookup = a(tag, hostname, sdkId, withIPList);
            if (a(lookup)) {
                // Nothing cached: resolve now and store the result
                if (disregardExpiration) {
                    com.alibaba.pdns.model.a_2 pDnsData = DNSResolver.getInstance().getPDnsData(hostname, sdkId);
                    if (a != null) {
                        a.b(pDnsData);
                        return pDnsData;
                    }
                }
            } else if (lookup.a != null) {
                lookup.a.g.incrementAndGet();
                com.alibaba.pdns.u.a_2.a("命中缓存的次数" + lookup.a.g.longValue());
                return lookup;
            }
        } catch (Exception | Error e) {
            if (com.alibaba.pdns.u.a_2.a) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private boolean a(com.alibaba.pdns.model.a_2 result) {
        return result == null || result.n == null;
    }

    @Override
    public com.alibaba.pdns.model.a_2 a(String tag, String hostname, String sdkId, boolean withIPList) {
        if(a!=null){
            return a.a(tag,hostname,sdkId,withIPList);
        }
        return null;
    }
}
