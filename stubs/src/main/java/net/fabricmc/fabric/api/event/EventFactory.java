// Stand-in for Fabric API's EventFactory: array-backed events, the invoker rebuilt over the listener array on register.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>() {
            private T[] handlers = (T[]) Array.newInstance(type, 0);

            {
                this.invoker = invokerFactory.apply(this.handlers);
            }

            @Override
            public synchronized void register(T listener) {
                // Fabric rejects a null listener with an exception; this stub appends it
                // unchecked.
                this.handlers = Arrays.copyOf(this.handlers, this.handlers.length + 1);
                this.handlers[this.handlers.length - 1] = listener;
                this.invoker = invokerFactory.apply(this.handlers);
            }
        };
    }
}
