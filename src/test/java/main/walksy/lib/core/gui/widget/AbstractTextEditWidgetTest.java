/*
 * Exercises AbstractTextEditWidget's editing through a small subclass that starts focused, counts
 * its change notifications, and feeds code points and keys through charTyped and keyPressed. Each
 * test types or keys into a fresh field and then checks the text, the selection or the
 * notification count.
 */
package main.walksy.lib.core.gui.widget;

import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class AbstractTextEditWidgetTest {

    private static final class Field extends AbstractTextEditWidget {
        /**
         * Goes up on each onTextChanged call, so a test can count how many edits notified.
         */
        private int changes;

        Field() {
            super(0, 0, 100, 20);
            // Focus is on from the start, because an unfocused field ignores input, as the last
            // test shows.
            method_25365(true);
        }

        @Override
        protected void onTextChanged() {
            changes++;
        }

        void type(String s) {
            s.codePoints().forEach(cp -> charTyped(new CharacterEvent(cp, 0)));
        }

        boolean key(int key, int modifiers) {
            return keyPressed(new KeyEvent(key, 0, modifiers));
        }
    }

    @Test
    void typingInsertsAtTheCaretAndNotifiesEachEdit() {
        Field field = new Field();
        field.type("helo");
        field.key(GLFW.GLFW_KEY_LEFT, 0);
        field.type("l");
        assertEquals("hello", field.getValue());
        // Four letters plus the inserted l make five notifications; the Left key moves the caret
        // without notifying.
        assertEquals(5, field.changes);
    }

    @Test
    void backspaceAndDeleteEraseAroundTheCaret() {
        Field field = new Field();
        field.type("abcd");
        field.key(GLFW.GLFW_KEY_LEFT, 0);
        field.key(GLFW.GLFW_KEY_LEFT, 0);
        field.key(GLFW.GLFW_KEY_BACKSPACE, 0);
        // The caret sits between b and c, so Backspace removes b and Delete removes c.
        field.key(GLFW.GLFW_KEY_DELETE, 0);
        assertEquals("ad", field.getValue());
        field.key(GLFW.GLFW_KEY_HOME, 0);
        // At the start there is nothing before the caret, so Backspace leaves the text as it is.
        field.key(GLFW.GLFW_KEY_BACKSPACE, 0);
        assertEquals("ad", field.getValue());
    }

    @Test
    void shiftMovesSelectAndTypingReplacesTheSelection() {
        Field field = new Field();
        field.type("hello world");
        field.key(GLFW.GLFW_KEY_HOME, 0);
        for (int i = 0; i < 5; i++) field.key(GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_MOD_SHIFT);
        assertEquals(0, field.selStart());
        // Five Shift+Right presses from Home select hello, from 0 to 5.
        assertEquals(5, field.selEnd());
        field.type("J");
        assertEquals("J world", field.getValue());
        field.key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        field.key(GLFW.GLFW_KEY_BACKSPACE, 0);
        assertEquals("", field.getValue());
    }

    @Test
    void maxLengthCapsTypingAndValues() {
        Field field = new Field();
        field.setMaxLength(3);
        field.type("12345");
        assertEquals("123", field.getValue());
        // setValue is also cut to the cap.
        field.setValue("abcdef");
        assertEquals("abc", field.getValue());
    }

    @Test
    void setValueDoesNotNotifyAndControlCharactersAreDropped() {
        Field field = new Field();
        field.setValue("x");
        assertEquals(0, field.changes);
        // Tab is a control character, so charTyped returns false and leaves the text unchanged.
        assertFalse(field.charTyped(new CharacterEvent('\t', 0)));
        assertEquals("x", field.getValue());
    }

    @Test
    void anUnfocusedFieldIgnoresInput() {
        Field field = new Field();
        field.method_25365(false);
        field.type("a");
        // Returns false, so the key is not consumed.
        assertFalse(field.key(GLFW.GLFW_KEY_BACKSPACE, 0));
        assertEquals("", field.getValue());
    }
}
