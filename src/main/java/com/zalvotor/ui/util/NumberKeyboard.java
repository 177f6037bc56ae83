/*
 * On-screen keypad that turns button clicks into synthetic key events and sends them to whichever
 * node owns focus in the scene held by ZalvoTorApp's context, not necessarily the scene this
 * keyboard sits in. Each of the sixteen grid keys sends one KEY_TYPED event that carries its label
 * as the character. Each of the three function buttons sends a KEY_PRESSED event followed by a
 * KEY_RELEASED event. The buttons never take focus, so a click leaves focus on the field being
 * edited, and nothing is sent when no node has focus.
 */
package com.zalvotor.ui.util;

import com.zalvotor.ui.ZalvoTorApp;

import javafx.event.EventType;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

@SuppressWarnings({"DuplicatedCode", "UnnecessaryUnicodeEscape"})
public class NumberKeyboard extends VBox {

    public NumberKeyboard() {
        setSpacing(10);
        setAlignment(Pos.CENTER);
        setPadding(new Insets(10));
        setStyle("-fx-background-color: #e0e0e0; -fx-border-color: #aaa; -fx-border-width: 1px; -fx-border-radius: 5px;");

        var numberGrid = new GridPane();
        numberGrid.setHgap(5);
        numberGrid.setVgap(5);
        numberGrid.setAlignment(Pos.CENTER);

        // The outer index becomes the grid row and the inner index the grid column; for example
        // "+" sits at row 2, column 3.
        var buttonLabels = new String[][]{
                {"7", "8", "9", "%"},
                {"4", "5", "6", "/"},
                {"1", "2", "3", "+"},
                {"0", ".", "#", "-"},
        };

        for (var row = 0; row < buttonLabels.length; row++) {
            for (var col = 0; col < buttonLabels[row].length; col++) {
                var button = createKeyButton(buttonLabels[row][col]);
                numberGrid.add(button, col, row);
            }
        }

        var backspaceButton = createFunctionButton("\u232B", this::fireBackspaceEvent);
        var escapeButton = createFunctionButton("ESC", this::fireEscapeEvent);
        var enterButton = createFunctionButton("\u23CE", this::fireEnterEvent);

        var functionBox = new HBox(5, backspaceButton, escapeButton, enterButton);
        functionBox.setAlignment(Pos.CENTER);

        getChildren().addAll(numberGrid, functionBox);
    }

    private Button createKeyButton(String label) {
        var button = new Button(label);
        button.setStyle("-fx-font-size: 18px; -fx-min-width: 42px; -fx-min-height: 42px;");
        button.setFocusTraversable(false); // ❗ Important to avoid stealing focus
        button.setOnAction(e -> fireKeyEvent(label));
        return button;
    }

    private Button createFunctionButton(String label, Runnable action) {
        var button = new Button(label);
        button.setStyle("-fx-font-size: 16px; -fx-min-width: 72px; -fx-min-height: 42px;");
        button.setFocusTraversable(false); // ❗ Also avoid stealing focus from other components
        // The enter button is recognized by its label, so changing the label passed in the
        // constructor also requires changing this comparison.
        if (label.equals("\u23CE")) {
            // The colour is appended to the existing style, which ends in a semicolon, so the size
            // settings stay in effect.
            button.setStyle(button.getStyle() + "-fx-background-color: #4CAF50; -fx-text-fill: white;");
        }
        button.setOnAction(e -> action.run());
        return button;
    }

    private void fireKeyEvent(String key) {
        var focusedNode = scene().getFocusOwner();
        if (focusedNode != null) {
            // Typed events use KeyCode.UNDEFINED; text controls read the character field, so a
            // label such as "7" is inserted as typed text.
            var event = createKeyEvent(KeyEvent.KEY_TYPED, KeyCode.UNDEFINED, key);
            focusedNode.fireEvent(event);
        }
    }

    private void fireBackspaceEvent() {
        var focusedNode = scene().getFocusOwner();
        if (focusedNode != null) {
            // Backspace and escape act through the key code, so their events carry an empty
            // character.
            KeyEvent keyPressedEvent = createKeyEvent(KeyEvent.KEY_PRESSED, KeyCode.BACK_SPACE, "");
            KeyEvent keyReleasedEvent = createKeyEvent(KeyEvent.KEY_RELEASED, KeyCode.BACK_SPACE, "");
            focusedNode.fireEvent(keyPressedEvent);
            focusedNode.fireEvent(keyReleasedEvent);
        }
    }

    private void fireEscapeEvent() {
        var focusedNode = scene().getFocusOwner();
        if (focusedNode != null) {
            KeyEvent keyPressedEvent = createKeyEvent(KeyEvent.KEY_PRESSED, KeyCode.ESCAPE, "");
            KeyEvent keyReleasedEvent = createKeyEvent(KeyEvent.KEY_RELEASED, KeyCode.ESCAPE, "");
            focusedNode.fireEvent(keyPressedEvent);
            focusedNode.fireEvent(keyReleasedEvent);
        }
    }

    private void fireEnterEvent() {
        var focusedNode = scene().getFocusOwner();
        if (focusedNode != null) {
            // Enter carries the platform line separator as its character, on both the pressed and
            // released events.
            KeyEvent keyPressedEvent = createKeyEvent(KeyEvent.KEY_PRESSED, KeyCode.ENTER, System.lineSeparator());
            KeyEvent keyReleasedEvent = createKeyEvent(KeyEvent.KEY_RELEASED, KeyCode.ENTER, System.lineSeparator());
            focusedNode.fireEvent(keyPressedEvent);
            focusedNode.fireEvent(keyReleasedEvent);
        }
    }


    // Builds an event with no target and no modifiers pressed; the target comes from the fireEvent
    // call on the focused node.
    private KeyEvent createKeyEvent(EventType<KeyEvent> eventType, KeyCode keyCode, String character) {
        return new KeyEvent(
                eventType,
                character,
                "",
                keyCode,
                false,
                false,
                false,
                false
        );
    }

    private Scene scene() {
        return ZalvoTorApp.context().getScene();
    }
}
