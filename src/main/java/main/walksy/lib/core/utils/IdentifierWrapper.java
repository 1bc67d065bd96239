package main.walksy.lib.core.utils;

import net.minecraft.class_2960;

/** A texture id plus the file name of its image in the sprite cache, which restores the id after a load. */
public final class IdentifierWrapper {
    private final String fileName;
    private class_2960 identifier;

    public IdentifierWrapper(class_2960 identifier, String fileName) {
        this.identifier = identifier;
        this.fileName = fileName;
    }

    public class_2960 getIdentifier() {
        return identifier;
    }

    public void setIdentifier(class_2960 identifier) {
        this.identifier = identifier;
    }

    public String getFileName() {
        return fileName;
    }
}
