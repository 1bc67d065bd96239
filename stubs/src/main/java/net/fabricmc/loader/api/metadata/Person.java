// Stand-in for Fabric Loader's Person: an author of a mod.
package net.fabricmc.loader.api.metadata;

public interface Person {
    String getName();
}
