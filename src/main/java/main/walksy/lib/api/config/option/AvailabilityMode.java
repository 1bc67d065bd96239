package main.walksy.lib.api.config.option;

// What an option's row does while its availability condition is false.
public enum AvailabilityMode {
    // The row stays, greyed out and not interactive.
    GRAY_OUT,
    // The row is left out of the page.
    HIDE
}
