package main.walksy.lib.api.config.option;

// A confirmation asked before a boolean option is turned on. Either action may be null.
public record Warning(String title, String message, Runnable onYes, Runnable onNo) {
}
