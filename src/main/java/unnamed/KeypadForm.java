package unnamed;

/** Keypad variant of a form screen (chosen when the UI is not a touch UI). */
public class KeypadForm extends Menu2 {
}
