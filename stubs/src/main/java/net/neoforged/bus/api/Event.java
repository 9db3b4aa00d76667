// Stand-in of the loader's event base class.
package net.neoforged.bus.api;

public abstract class Event {
}
