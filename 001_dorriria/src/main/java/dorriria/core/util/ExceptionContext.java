package dorriria.core.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * What is being worked on, per thread, to preface the problems reported meanwhile.
 */
public abstract class ExceptionContext {

    private static final ExceptionContext NONE = new ExceptionContext() {
        @Override
        public String getExceptionPreface() {
            return "";
        }
    };

    /**
     * One stack per thread, so a context started on one thread never prefaces another thread's
     * problems.
     */
    private static final ThreadLocal<Deque<ExceptionContext>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public abstract String getExceptionPreface();

    public static void start(ExceptionContext context) {
        STACK.get().push(context);
    }

    /**
     * Must match a start on the same thread, because pop on an empty stack throws. A finally block
     * keeps start and end paired.
     */
    public static void end() {
        STACK.get().pop();
    }

    /**
     * The context started last and not ended, or one with an empty preface.
     */
    public static ExceptionContext get() {
        ExceptionContext r = STACK.get().peek();
        // Never null, so callers can prepend the preface directly.
        return r == null ? NONE : r;
    }
}
