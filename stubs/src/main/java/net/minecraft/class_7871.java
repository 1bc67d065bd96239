// Stand-in for Minecraft's class_7871 (RegistryEntryLookup): only the members WalksyLib calls.
package net.minecraft;

import java.util.Optional;

public interface class_7871<T> {
    Optional<class_6880.class_6883<T>> method_46746(class_5321<T> key);

    // Stand-in for class_7871.class_7872 (RegistryEntryLookup.RegistryLookup); its getOptional is declared
    // on class_7225.class_7874, the only type WalksyLib calls it on.
    interface class_7872 {
    }
}
