// Stand-in of the loader's event bus: listeners by event type, called in registration order.
package net.neoforged.bus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    void post(Event event);

    static IEventBus create() {
        record Listener(Class<?> type, Consumer<Object> consumer) {
        }
        List<Listener> listeners = new CopyOnWriteArrayList<>();
        return new IEventBus() {
            @Override
            public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
                listeners.add(new Listener(eventType, event -> listener.accept(eventType.cast(event))));
            }

            @Override
            public void post(Event event) {
                // Listeners run strictly in registration order here; the real bus orders them by
                // priority first.
                listeners.stream().filter(listener -> listener.type.isInstance(event))
                        .forEach(listener -> listener.consumer.accept(event));
            }
        };
    }
}
