// Stand-in for Minecraft's class_2483 (AbstractNbtList): only the members WalksyLib calls.
// A tag that is a list of tags.
package net.minecraft;

import java.util.AbstractList;

public abstract class class_2483<T extends class_2520> extends AbstractList<T> implements class_2520 {
}
