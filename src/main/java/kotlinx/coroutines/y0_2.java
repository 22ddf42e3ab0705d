/*
 * Forwards each static call, with its arguments unchanged, to the same-named method of z0_2.
 */
package kotlinx.coroutines;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;

public abstract class y0_2 {
    public static final void a(CoroutineContext context, CancellationException cause) {
        z0_2.a(context, cause);
    }

    /**
     * z0_2.b calls back into a here, which then reaches z0_2.a.
     */
    public static void b(CoroutineContext context, CancellationException cause, int mask, Object runtimeVar) {
        z0_2.b(context, cause, mask, runtimeVar);
    }

    public static final void c(CoroutineContext context) {
        z0_2.c(context);
    }

    public static final void d(v0_2 job) {
        z0_2.d(job);
    }
}
