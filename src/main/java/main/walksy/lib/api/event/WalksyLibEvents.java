/*
 * Holds the client's custom events as static fields, each built with Fabric's array-backed event
 * factory. Code subscribes by registering a listener on a field and fires it through that field's
 * invoker(). Each invoker calls the registered listeners in array order and passes its arguments
 * through unchanged. The two packet-start events are the exception: they stop early once the
 * shared cancellable reports it is cancelled. The class only exposes these fields and keeps no
 * other state.
 */
package main.walksy.lib.api.event;

import main.walksy.lib.api.event.impl.AttackEntityEvent;
import main.walksy.lib.api.event.impl.ClientJoinServerEvent;
import main.walksy.lib.api.event.impl.ClientLeftServerEvent;
import main.walksy.lib.api.event.impl.ClientReadyEvent;
import main.walksy.lib.api.event.impl.ClientTickEvent;
import main.walksy.lib.api.event.impl.FileDropEvent;
import main.walksy.lib.api.event.impl.KeyInputEvent;
import main.walksy.lib.api.event.impl.LocalPlayerTickEvent;
import main.walksy.lib.api.event.impl.MainThreadPacketEvent;
import main.walksy.lib.api.event.impl.MouseButtonInputEvent;
import main.walksy.lib.api.event.impl.MouseScrollInputEvent;
import main.walksy.lib.api.event.impl.ReceivePacketEvent;
import main.walksy.lib.api.event.impl.Render3DEvent;
import main.walksy.lib.api.event.impl.RenderHudEvent;
import main.walksy.lib.api.event.impl.ShieldDisableEvent;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class WalksyLibEvents {

    /**
     * The private constructor blocks instantiation, so the class serves only as a holder for its
     * static events.
     */
    private WalksyLibEvents() {
    }

	/**
	 * Each factory lambda turns the current listener array into a single object of the listener
	 * interface. Because that object captures the array, a cached invoker would not see listeners
	 * registered later, so fetch invoker() at the moment of firing.
	 */
	public static final Event<ClientReadyEvent> CLIENT_READY = EventFactory.createArrayBacked(ClientReadyEvent.class,
			(listeners) -> (minecraft) -> {
				// With no listeners the array is empty and the loop returns at once, so firing
				// before anything registers does nothing.
				for (ClientReadyEvent listener : listeners) {
					listener.ready(minecraft);
				}
			});

    /**
     * START_CLIENT_TICK and END_CLIENT_TICK share one listener type but are separate Event
     * objects. A listener registered on one is never called when the other fires.
     */
    public static final Event<ClientTickEvent> START_CLIENT_TICK = EventFactory.createArrayBacked(
		   ClientTickEvent.class, listeners -> minecraft -> {
                for (ClientTickEvent listener : listeners) {
                    listener.tick(minecraft);
                }
            });

    public static final Event<ClientTickEvent> END_CLIENT_TICK = EventFactory.createArrayBacked(ClientTickEvent.class,
				listeners -> minecraft -> {
                    for (ClientTickEvent listener : listeners) {
                        listener.tick(minecraft);
                    }
                });

    /**
     * Like the client tick pair, the start and end local-player events are independent of each
     * other even though they share LocalPlayerTickEvent.
     */
    public static final Event<LocalPlayerTickEvent> START_LOCAL_PLAYER_TICK =
		  	EventFactory.createArrayBacked(LocalPlayerTickEvent.class,
				listeners -> player -> {
                    for (LocalPlayerTickEvent listener : listeners) {
                        listener.tick(player);
                    }
                });

    public static final Event<LocalPlayerTickEvent> END_LOCAL_PLAYER_TICK =
            EventFactory.createArrayBacked(LocalPlayerTickEvent.class,
                    listeners -> player -> {
                        for (LocalPlayerTickEvent listener : listeners) {
                            listener.tick(player);
                        }
                    });

    public static final Event<ClientJoinServerEvent> CLIENT_JOIN_SERVER =
            EventFactory.createArrayBacked(ClientJoinServerEvent.class,
                    listeners -> packet -> {
                        for (ClientJoinServerEvent listener : listeners) {
                            listener.join(packet);
                        }
                    });

    public static final Event<ClientLeftServerEvent> CLIENT_LEFT_SERVER =
            EventFactory.createArrayBacked(ClientLeftServerEvent.class,
                    listeners -> () -> {
                        for (ClientLeftServerEvent listener : listeners) {
                            listener.leave();
                        }
                    });

    public static final Event<RenderHudEvent> RENDER_HUD =
            EventFactory.createArrayBacked(RenderHudEvent.class,
                    listeners -> (graphics, deltaTracker) -> {
                        for (RenderHudEvent listener : listeners) {
                            listener.render(graphics, deltaTracker);
                        }
                    });

    public static final Event<Render3DEvent> RENDER_3D =
            EventFactory.createArrayBacked(Render3DEvent.class,
                    listeners -> graphics -> {
                        for (Render3DEvent listener : listeners) {
                            listener.render(graphics);
                        }
                    });

    public static final Event<ReceivePacketEvent> START_RECEIVE_PACKET =
            EventFactory.createArrayBacked(ReceivePacketEvent.class,
                    listeners -> (packet, connection, runningOnSameThread, cancellable) -> {
                        for (ReceivePacketEvent listener : listeners) {
                            listener.receive(packet, connection, runningOnSameThread, cancellable);
                            // The check runs after each call, so the listener that cancels has
                            // already run in full and only later listeners are skipped. For
                            // example, with three listeners where the second cancels, the first
                            // and second run and the third never does.
                            if (cancellable.isCancelled()) {break;}
                        }
                    });

    public static final Event<ReceivePacketEvent> END_RECEIVE_PACKET =
            EventFactory.createArrayBacked(ReceivePacketEvent.class,
                    listeners -> (packet, connection, runningOnSameThread, cancellable) -> {
                        for (ReceivePacketEvent listener : listeners) {
                            // Unlike the start event, there is no cancellation check here. Every
                            // listener runs even if the cancellable is already cancelled, so a
                            // listener that cares must test isCancelled() itself.
                            listener.receive(packet, connection, runningOnSameThread, cancellable);
                        }
                    });

    /**
     * Main-thread counterpart of {@link #START_RECEIVE_PACKET}; stops calling listeners once the packet is cancelled.
     */
    public static final Event<MainThreadPacketEvent> START_RECEIVE_PACKET_MAIN =
            EventFactory.createArrayBacked(MainThreadPacketEvent.class,
                    listeners -> (packet, listener, cancellable) -> {
                        // The loop variable is named callback because the lambda's own second
                        // parameter is already named listener.
                        for (MainThreadPacketEvent callback : listeners) {
                            callback.receive(packet, listener, cancellable);
                            if (cancellable.isCancelled()) {break;}
                        }
                    });

    /**
     * See {@link #START_RECEIVE_PACKET_MAIN}.
     */
    public static final Event<MainThreadPacketEvent> END_RECEIVE_PACKET_MAIN =
            EventFactory.createArrayBacked(MainThreadPacketEvent.class,
                    listeners -> (packet, listener, cancellable) -> {
                        // There is no early exit on this path either. All listeners run whatever
                        // the cancellable's state, matching END_RECEIVE_PACKET rather than the
                        // main-thread start event.
                        for (MainThreadPacketEvent callback : listeners) {callback.receive(packet, listener, cancellable);}
                    });

	public static final Event<FileDropEvent> FILE_DROP =
			EventFactory.createArrayBacked(FileDropEvent.class,
					(listeners) -> (list, dropCount) -> {
						for (FileDropEvent listener : listeners) {
							listener.dropFile(list, dropCount);
						}
					});

    // ==========================================
    // ============== Interaction ===============
    // ==========================================

    public static final Event<AttackEntityEvent> ATTACK_ENTITY =
            EventFactory.createArrayBacked(AttackEntityEvent.class,
                    listeners -> (localPlayer, target) -> {
                        // Each listener receives the same localPlayer and target, and nothing here
                        // stops one listener's reaction from affecting those that run after it.
                        for (AttackEntityEvent listener : listeners) {
                            listener.attack(localPlayer, target);
                        }
                    });

    /**
     * Fired when a player's shield is disabled.
     */
    public static final Event<ShieldDisableEvent> SHIELD_DISABLE =
            EventFactory.createArrayBacked(ShieldDisableEvent.class,
                    listeners -> player -> {
                        // Listeners are called in registration order with the same player object,
                        // and there is no way to cancel.
                        for (ShieldDisableEvent listener : listeners) {
                            listener.disable(player);
                        }
                    });

    // ==========================================
    // ================= Input ==================
    // ==========================================

    public static final Event<KeyInputEvent> KEY_INPUT =
            EventFactory.createArrayBacked(KeyInputEvent.class,
                    listeners -> (code, action, scancode, modifiers) -> {
                        // The four raw values are forwarded in the same order they were received,
                        // leaving each listener to interpret them.
                        for (KeyInputEvent listener : listeners) {
                            listener.key(code, action, scancode, modifiers);
                        }
                    });

    public static final Event<MouseButtonInputEvent> MOUSE_BUTTON_INPUT =
            EventFactory.createArrayBacked(MouseButtonInputEvent.class,
                    listeners -> (button, action, modifiers) -> {
                        // Button, action and modifiers pass through untouched, and every
                        // registered listener sees every event.
                        for (MouseButtonInputEvent listener : listeners) {
                            listener.button(button, action, modifiers);
                        }
                    });

    public static final Event<MouseScrollInputEvent> MOUSE_SCROLL_INPUT =
            EventFactory.createArrayBacked(MouseScrollInputEvent.class,
                    listeners -> (xOffset, yOffset) -> {
                        // The scroll offsets reach each listener unchanged, without scaling or
                        // rounding.
                        for (MouseScrollInputEvent listener : listeners) {
                            listener.scroll(xOffset, yOffset);
                        }
                    });

}
