/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: the event bus, which calls each registered object's @SubscribeEvent methods whose parameter
 * takes the posted event. */
package net.minecraftforge.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();

    public static class EventBus {
        private final List<Object> listeners = new CopyOnWriteArrayList<>();

        public void register(Object target) {
            if (!listeners.contains(target)) {
                listeners.add(target);
            }
        }

        /**
         * Handlers here run in registration order and nothing is returned, unlike Forge, whose
         * post sorts handlers by priority and returns whether the event was cancelled.
         */
        public void post(Object event) {
            for (Object target : listeners) {
                for (Method method : target.getClass().getMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.invoke(target, event);
                        } catch (InvocationTargetException e) {
                            throw new RuntimeException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
    }
}
