/*
 * Creates the edit field of an EditItem, sets its length limit, initial text and input style from
 * a mode code, and adds it below the label in the item's layout. Until run executes, the item's
 * editor is null, so setText, getText and setMaxLength on the item would fail.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.EditText;

final class EditFieldSetup implements Runnable {
	private EditItem item;
	private Activity activity;
	private int maxLength;
	private String text;
	private int inputType;
	
	EditFieldSetup(EditItem editItem, Activity context, int limit, String initialText, int inputMode){
		item=editItem;
		activity=context;
		maxLength=limit;
		text=initialText;
		inputType=inputMode;
	}

	@Override
	public final void run() {
	    // The editor must exist before setMaxLength and setText, which both use it.
	    item.editor=new EditText(activity);
	    item.setMaxLength(maxLength);
	    item.setText(text);
	    // Mode 0 gives plain text, 1 an email address, 2 an unsigned whole number, 3 a phone
	    // number, 4 the URI variation and 5 a signed decimal number. Mode 65536 gives masked
	    // single-line input in a monospace font. Any other value keeps the EditText defaults,
	    // which are not single-line.
	    switch(inputType){
		  case 0:
		   item.editor.setSingleLine(true);
		   item.editor.setInputType(InputType.TYPE_CLASS_TEXT);
		   break;
		  case 5:
		   item.editor.setSingleLine(true);
		   item.editor.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		   break;
		  case 1:
		   item.editor.setSingleLine(true);
		   item.editor.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		   break;
		  case 2:
		   item.editor.setSingleLine(true);
		   item.editor.setInputType(InputType.TYPE_CLASS_NUMBER);
		   break;
		  case 65536:
		   item.editor.setSingleLine(true);
		   item.editor.setTransformationMethod(PasswordTransformationMethod.getInstance());
		   item.editor.setTypeface(Typeface.MONOSPACE);
		   break;
		  case 3:
		   item.editor.setSingleLine(true);
		   item.editor.setInputType(InputType.TYPE_CLASS_PHONE);
		   break;
		  case 4:
		   item.editor.setSingleLine(true);
		   item.editor.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		   break;
		  default:
		   break;
	    }
	    
	    item.layout.addView(item.editor, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		
	}
	
}
