package app.usb.uncaught;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.j_2;

import kotlinx.coroutines.x_2;
import kotlinx.coroutines.y;

/**
 * Coroutine exception handler that forwards exceptions to the thread's uncaught-exception
 * pre-handler on API levels 26 and 27.
 */
public final class UncaughtHandler extends AbstractCoroutineContextElement implements y {
    /**
     * Holding this object itself means the getter lookup has not run yet; afterwards it holds the
     * Method or null.
     */
    private volatile Object _preHandler = this;

    public UncaughtHandler() {
        super(x_2.a);
    }

    @Override // kotlinx.coroutines.y
    public void b(j_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        // Only API levels 26 and 27 take this path; on every other level the exception is left
        // alone.
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
            Object raw = _preHandler;

            Method preHandlerMethod = null;
            // A cached null means the lookup already failed, so reflection is never retried.
            if (raw != this) {
                // Already resolved earlier; raw is the cached method or null.
                preHandlerMethod = (Method) raw;
            } else {
                // Resolve the hidden static getter once and cache the result.
                try {
                    Method resolved = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                    // Only a public static method is accepted, because it is invoked below with a
                    // null receiver.
                    if (Modifier.isPublic(resolved.getModifiers()) && Modifier.isStatic(resolved.getModifiers())) {
                        preHandlerMethod = resolved;
                    }
                } catch (Throwable throwable) {
                    // Any failure in the lookup, not just a missing method, caches null and skips
                    // forwarding.
                    preHandlerMethod = null;
                }
                // The write is not locked, so two threads may both resolve; each stores an
                // equivalent result.
                _preHandler = preHandlerMethod;
            }

            Object result = preHandlerMethod != null
                    ? preHandlerMethod.invoke(null, null)
                    : null;

            // A null or unexpected return value from the getter means there is no pre-handler to
            // call.
            Thread.UncaughtExceptionHandler target = result instanceof Thread.UncaughtExceptionHandler
                    ? (Thread.UncaughtExceptionHandler) result
                    : null;

            if (target != null) {
                // The exception is reported against whichever thread runs the handler, not the
                // coroutine's original thread.
                Thread thread = Thread.currentThread();
                target.uncaughtException(thread, exception);
            }
        }
    }
}
