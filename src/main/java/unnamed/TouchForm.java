package unnamed;

/** Touch variant of a form screen (chosen when the UI is a touch UI). */
public class TouchForm extends Menu2 {
}
