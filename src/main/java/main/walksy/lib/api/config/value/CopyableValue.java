package main.walksy.lib.api.config.value;

// A mutable option value that can hand out an independent copy, so an edit or a reset
// never shares state with the default.
public interface CopyableValue<T> {

    T copy();
}
