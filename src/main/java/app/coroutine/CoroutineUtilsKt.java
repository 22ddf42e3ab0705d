/*
 * Starts or resumes a coroutine continuation. Any throwable raised while doing so is handed to the
 * given completion and then rethrown unchecked to the caller.
 */
package app.coroutine;

import c1.l;
import c1.p_2;

import kotlin.Result;
import kotlin.coroutines.c_2;

import u0.e_2;
import u0.h;

public abstract class CoroutineUtilsKt {

    /**
     * The failure goes to completion first and is then rethrown through sneakyThrow. If resumeWith
     * itself throws, that throwable is the one that propagates.
     */
    private static final void resumeWithException(c_2 completion, Throwable exception) {
        try {
            completion.resumeWith(Result.a(e_2.a(exception)));
            throw exception;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void startCoroutineCancellable(p_2 block, Object receiver, c_2 completion, l onCancellation) {
        try {
            c_2 intercepted = kotlin.coroutines.intrinsics.a_2.b(kotlin.coroutines.intrinsics.a_2.a(block, receiver, completion));
            kotlinx.coroutines.internal.e_2.b(intercepted, Result.a(h.a), onCancellation);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    public static void startCoroutineCancellable$default(p_2 block, Object receiver, c_2 completion, l onCancellation, int mask, Object runtimeVar) {
        // When the 4 bit is set in mask, onCancellation is replaced with null. runtimeVar is never
        // read.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }

        startCoroutineCancellable(block, receiver, completion, onCancellation);
    }

    public static final void resumeWithUnit(c_2 continuation, c_2 completion) {
        try {
            c_2 intercepted = kotlin.coroutines.intrinsics.a_2.b(continuation);
            kotlinx.coroutines.internal.e_2.c(intercepted, Result.a(h.a), null, 2, null);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }

    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, leave without a throws clause.
     * The RuntimeException return type only lets callers write throw sneakyThrow(...), because the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
