/*
 * Looks up the v0_2 stored in a context under v0_2.c0 and acts on it. A context without one makes
 * a and c do nothing.
 */
package kotlinx.coroutines;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;

abstract class z0_2 {
    public static final void a(CoroutineContext context, CancellationException cause) {
        v0_2 job = (v0_2) context.get(v0_2.c0);
        if (job != null) {
            job.D(cause);
        }

    }

    public static void b(CoroutineContext context, CancellationException cause, int mask, Object runtimeVar) {
        // When the 1 bit is set in mask, the given cause is discarded and null is passed on.
        if ((mask & 1) != 0) {
            cause = null;
        }
        y0_2.a(context, cause);
    }

    public static final void c(CoroutineContext context) {
        v0_2 job = (v0_2) context.get(v0_2.c0);
        if (job != null) {
            y0_2.d(job);
        }
    }

    public static final void d(v0_2 job) {
        // When job.a() is false, the throwable returned by job.m() is thrown.
        if (!job.a()) {
            throw job.m();
        }
    }
}
