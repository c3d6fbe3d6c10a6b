/*
 * Builds a view in code: a vertical LinearLayout, created from the application context, holding
 * one button whose click listener does nothing; the instance itself only carries a cancelled flag.
 */
package net.evvonor.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class TaskDialog {
	private static final String TAG = "TaskDialog";
	
	public boolean cancelled = false;

		
	public static View createView(Activity act) {
		Context ctx = act.getApplicationContext();
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button startDateButton = new Button(ctx);
		startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
		layout.addView(startDateButton);
		return layout;
	}
}
