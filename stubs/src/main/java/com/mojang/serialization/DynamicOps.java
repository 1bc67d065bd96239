// Stand-in for DataFixerUpper's DynamicOps: only the type. The stand-in game's only ops are NBT ops (NbtOps and
// RegistryOps over it), so the codecs here read and write NBT elements directly.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
