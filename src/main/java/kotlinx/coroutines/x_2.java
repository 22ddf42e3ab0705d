/*
 * Reports a coroutine exception to every w_2 that ServiceLoader finds, loaded once into a static
 * list when the class initializes. The exception then goes to the current thread's uncaught
 * exception handler.
 */
package kotlinx.coroutines;

import java.util.List;
import java.util.ServiceLoader;

import kotlin.Result;
import kotlin.coroutines.CoroutineContext;

public abstract class x_2 {
    private static final List a = kotlin.sequences.j.q(kotlin.sequences.j.c(ServiceLoader.load(w_2.class, w_2.class.getClassLoader()).iterator()));

    public static final void a(CoroutineContext coroutineContext, Throwable exception) {
        for (w_2 exceptionHandler : (List<w_2>) a) {
            try {
                exceptionHandler.F(coroutineContext, exception);
            } catch (Throwable handlerException) {
                Thread thread = Thread.currentThread();
                Thread.UncaughtExceptionHandler threadHandler = thread.getUncaughtExceptionHandler();
                threadHandler.uncaughtException(thread, y_2.b(exception, handlerException));
            }
        }

        Thread currentThread = Thread.currentThread();

        try {
            u0.a_2.a(exception, new DiagnosticCoroutineContextException(coroutineContext));
            Result.a(u0.h.a);
        } catch (Throwable suppressFailure) {
            Result.a(u0.e_2.a(suppressFailure));
        }

        Thread.UncaughtExceptionHandler handler = currentThread.getUncaughtExceptionHandler();
        handler.uncaughtException(currentThread, exception);
    }
}
