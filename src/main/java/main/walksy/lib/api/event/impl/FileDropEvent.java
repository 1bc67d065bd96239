/*
 * Single-method listener given a list of paths plus a failedCount integer.
 */
package main.walksy.lib.api.event.impl;

import java.nio.file.Path;
import java.util.List;

@FunctionalInterface
public interface FileDropEvent {
    void dropFile(List<Path> paths, int failedCount);
}
