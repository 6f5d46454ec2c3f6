/*
 * Form item showing an optional large title above a clickable description in a vertical layout.
 * Clicks on the description reach the item's listener through LabelClickListener, and other clicks
 * on the layout refresh the item. style is non-null from the start, so a description click is
 * delivered as soon as a listener is set.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ea.android.eadroid.core.Framework;

public final class LabelItem extends FormItem {
	
	
	
	/**
	 * Field initializers run after the super call and before the constructor body, so the activity
	 * is ready when the views are built.
	 */
	private final Activity activity=Framework.getInstance().getContext().getActivity();
	
	private TextView description;
	
	private Button button;
	MenuItem style=new MenuItem("",8,0);
	
	private LinearLayout layout;
	
	private TextView title;
	
	private int mode;

	public LabelItem(String titleText, String descriptionText) {
		this(titleText,descriptionText,0);
	}
	
	/**
	 * The title view is added only when titleText is not null, so the layout holds one or two children;
	 * the description is always added, empty when descriptionText is null.
	 */
	private LabelItem(String titleText, String descriptionText, int mode){
		super(titleText);
		layout=new LinearLayout(activity);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		
		description=new TextView(activity);
		button=new Button(activity);
		title=new TextView(activity);
		if(titleText!=null){
			title.setText(titleText);
			// The size is in scaled pixels, the TextView default unit.
			title.setTextSize(20);
			layout.addView(title, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		if(descriptionText!=null)description.setText(descriptionText);
		
		description.setOnClickListener(new LabelClickListener(this));
		layout.addView(description, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.postInvalidate();
		
		// The description handles its own clicks, so this listener covers the rest of the layout.
		layout.setOnClickListener(new LabelRefreshListener(this));
		this.mode=mode;
	}
	
	@Override
	public final View getView() {
		return layout;
	}
	
}
