/*
 * Form item with a label above an edit field, both in a vertical layout. The constructor builds
 * the label directly but posts an EditFieldSetup to the framework handler to create the EditText.
 * The editor field therefore stays null until that runs, and getView attaches it to the framework
 * context only once present. Key events on the layout refresh the item.
 */
package unnamed;

import android.app.Activity;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ea.android.eadroid.core.Framework;

public final class EditItem extends FormItem {
	
	private TextView label;
	
	private int maxLength;
	private int inputType;
	/**
	 * Null until the posted EditFieldSetup runs; setText, getText and setMaxLength dereference it.
	 */
	EditText editor;
	LinearLayout layout;
	
	/**
	 * inputMode picks the input mode that EditFieldSetup applies; limit becomes the editor's length filter.
	 */
	public EditItem(String labelText, String text, int limit, int inputMode) {
		super(labelText);
		inputType=inputMode;
		final Activity activity=Framework.getInstance().getContext().getActivity();
		layout=new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		label=new TextView(activity);
		
		// The label view must already exist, since setLabel writes its text.
		setLabel(labelText);
		
		layout.addView(label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// the editor itself is created on the UI thread
		Framework.getInstance().getContext().getHandler().post(new EditFieldSetup(this, activity, limit, text, inputType));

		layout.setOnKeyListener(new EditKeyListener(this));
		
		
	}
	
	/**
	 * Replaces any existing filters with a single length filter and returns the limit; with 12,
	 * input past 12 characters is cut off.
	 */
	public final int setMaxLength(int limit){
		editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
		return maxLength=limit;
	}

	@Override
	public final View getView() {
		// Skipped while the editor is still pending, so an early call returns a layout holding
		// only the label.
		if(editor!=null){
		    Framework.getInstance().getContext().attachEditor(editor);
		    editor.postInvalidate();
		}
		layout.postInvalidate();
		return layout;
	}
	

	@Override
	public final void setLabel(String text) {
		super.setLabel(text);
		label.setText(text);
		
	}
	

	public final void setText(String text) {
		editor.setText(text);
	}

	public final String getText() {
		return editor.getText().toString();
	}

	
}
