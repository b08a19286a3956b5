// Stand-in for the br.com.dina UITableView widget: the type only (the app never fills one).
package br.com.dina.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class UITableView extends LinearLayout {

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
