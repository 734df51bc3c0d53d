/*
 * Refreshes the direct-route CIDR list and the policy domain list from one API base URL, then
 * completes a Flutter Result with a summary map. The two fetches run one after the other inside
 * run(), and each tries a newer endpoint first and falls back to an older one on error. The
 * combined map is posted to the main looper as DispatchTask kind 1, because Flutter results are
 * answered on the main thread.
 */
package app.tunnel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import app.dns.CnIpCache;
import app.dns.PolicyDomainsCache;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel.Result;

public final class RoutingRulesFetchTask implements Runnable {
    public final Context context;
    public final String apiUrl;
    public final Result result;

    public RoutingRulesFetchTask(Context context, String apiUrl, Result result) {
        this.context = context;
        this.apiUrl = apiUrl;
        this.result = result;
    }

    @Override
    public final void run() {
        Map cn;
        Map gfw;
        CnIpCache cnIpCache = CnIpCache.INSTANCE;
        CharSequence charSequence = apiUrl;
        String api = StringsKt.trim(charSequence).toString();
        // Surrounding whitespace and trailing slashes are removed; a URL that is empty after
        // trimming skips the fetch and reports "empty api url".
        String ipApi = StringsKt.trimEnd(api, '/');
        if (ipApi.length() == 0) {
            Pair[] pairArr = new Pair[2];
            pairArr[0] = new Pair("updated", Boolean.FALSE);
            pairArr[1] = new Pair("error", "empty api url");
            cn = MapsKt.mapOf(pairArr);
        } else {
            // Fall back to the older endpoint when the newer one reports an error.
            cn = cnIpCache.sync(context, ipApi, "/v1/routing/direct-cidrs");
            if (cn.get("error") != null) {
                cn = cnIpCache.sync(context, ipApi, "/v1/routing/cn-ip");
            }
        }
        PolicyDomainsCache policyDomainsCache = PolicyDomainsCache.INSTANCE;
        // Derived from apiUrl exactly as ipApi is, so both lists use the same base.
        String domainApi = StringsKt.trimEnd(StringsKt.trim(charSequence).toString(), '/');
        if (domainApi.length() == 0) {
            Pair[] pairArr2 = new Pair[2];
            pairArr2[0] = new Pair("updated", Boolean.FALSE);
            pairArr2[1] = new Pair("error", "empty api url");
            gfw = MapsKt.mapOf(pairArr2);
        } else {
            gfw = policyDomainsCache.sync(context, domainApi, "/v1/routing/policy-domains");
            if (gfw.get("error") != null) {
                gfw = policyDomainsCache.sync(context, domainApi, "/v1/routing/gfwlist");
            }
        }
        Pair[] pairArr3 = new Pair[5];
        pairArr3[0] = new Pair("cn", cn);
        pairArr3[1] = new Pair("gfw", gfw);
        // updated is true if either list reports updated true; e.g. cn updated false and gfw
        // updated true gives true.
        pairArr3[2] = new Pair("updated", Boolean.valueOf(Intrinsics.areEqual(cn.get("updated"), true) || Intrinsics.areEqual(gfw.get("updated"), true)));
        Object obj = cn.get("cidr_count");
        // A missing count, as in an error map, is reported as 0.
        if (obj == null) {
            obj = 0;
        }
        pairArr3[3] = new Pair("cidr_count", obj);
        Object obj2 = gfw.get("domain_count");
        if (obj2 == null) {
            obj2 = 0;
        }
        pairArr3[4] = new Pair("domain_count", obj2);
        Map payload = MapsKt.mapOf(pairArr3);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable dispatchTask = new DispatchTask(1, result, payload);
        mainHandler.post(dispatchTask);
    }
}
