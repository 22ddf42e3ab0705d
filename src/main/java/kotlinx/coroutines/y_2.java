/*
 * Sends a coroutine exception to the w_2 stored in the context under w_2.b0. It falls back to
 * x_2.a when none is stored or when that handler itself throws.
 */
package kotlinx.coroutines;

import kotlin.coroutines.CoroutineContext;

public abstract class y_2 {
    public static final void a(CoroutineContext context, Throwable exception) {
        try {
            w_2 coroutineExceptionHandler = (w_2) context.get(w_2.b0);
            if (coroutineExceptionHandler != null) {
                coroutineExceptionHandler.F(context, exception);
                return;
            }
        } catch (Throwable handlerException) {
            x_2.a(context, b(exception, handlerException));
            return;
        }

        x_2.a(context, exception);
    }

    /**
     * For two distinct throwables, the thrown one becomes the cause of a new RuntimeException,
     * which is passed with the original to u0.a_2.a. The same object passed twice is returned as
     * is.
     */
    public static final Throwable b(Throwable originalException, Throwable thrownException) {
        if (originalException == thrownException) {
            return originalException;
        } else {
            Throwable throwable = new RuntimeException("Exception while trying to handle coroutine exception", thrownException);
            u0.a_2.a(throwable, originalException);
            return throwable;
        }
    }
}
