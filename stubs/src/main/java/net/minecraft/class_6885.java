// Stand-in for Minecraft's class_6885 (RegistryEntryList): only the members WalksyLib calls.
package net.minecraft;

import com.mojang.datafixers.util.Either;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public interface class_6885<T> extends Iterable<class_6880<T>> {
    int method_40247();

    Either<class_6862<T>, List<class_6880<T>>> method_40248();

    Optional<class_6862<T>> method_45925();

    boolean method_62680();

    // Stand-in for class_6885.class_6888 (RegistryEntryList.Named): a tag, unbound until tag data is applied
    // (the stand-in game ships no tag data, so it stays empty).
    class class_6888<T> implements class_6885<T> {
        private final class_6862<T> tag;

        public class_6888(class_6862<T> tag) {
            this.tag = tag;
        }

        @Override
        public int method_40247() {
            return 0;
        }

        @Override
        public Either<class_6862<T>, List<class_6880<T>>> method_40248() {
            return Either.left(tag);
        }

        @Override
        public Optional<class_6862<T>> method_45925() {
            return Optional.of(tag);
        }

        @Override
        public boolean method_62680() {
            return false;
        }

        @Override
        public Iterator<class_6880<T>> iterator() {
            return List.<class_6880<T>>of().iterator();
        }
    }
}
