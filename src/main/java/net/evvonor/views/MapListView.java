/*
 * Renders one ResourceModel as a list row: a type icon, a date line, a cloud status block, the
 * title and tag labels. The constructor inflates the layout, finds the child views and calls
 * apply. apply can be called again to rebind the same row to another model. A model with a null
 * name is treated as the new-map entry.
 */
package net.evvonor.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;

import net.evvonor.App;
import net.evvonor.license.R;
import net.evvonor.models.ResourceModel;

public class MapListView extends FrameLayout {
	private TextView mCloud;
	private ImageView iCloud;
	private TextView mText;
	private TextView mDate;
	private LinearLayout tagLayout;

    public MapListView(Context context, ResourceModel map) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.title_list_view , this);

        mText = (TextView) findViewById(R.id.titleListTitle);
        mDate = (TextView) findViewById(R.id.titleListDate);
        iCloud = (ImageView) findViewById(R.id.titleListIcon);
        mCloud = (TextView) findViewById(R.id.titleListCloud);
        tagLayout = (LinearLayout) findViewById(R.id.titleListTagLayout);
        apply(map,context);
    }

    public void apply(ResourceModel rModel, Context context){
    	// Cloud status is checked before the name, so a cloud resource gets the cloud icon
    	// whatever its name or file type.
    	if(rModel.isCloud(null)) {
    		iCloud.setImageResource(R.drawable.cloud);
    	} else if(rModel.getName() == null) {
    		iCloud.setImageResource(R.drawable.new_file);
    	} else { 
	   		switch(rModel.getFileType()){
			case MINDJET_XML:
	    		iCloud.setImageResource(R.drawable.mindjet);
				break;
			case MINDJET_ZIP:
	    		iCloud.setImageResource(R.drawable.mindjet_zip);
				break;
			case XMIND_ZIP:
			// XMIND_ZIP falls through, so both XMind types share one icon.
			case XMIND:
	    		iCloud.setImageResource(R.drawable.xmind);
				break;
			default:
		   		iCloud.setImageResource(R.drawable.file);
		   		break;
	   		}
    	}
    	
    	if(rModel.getName() != null) {
    		// Uses the default locale's date style.
    		String date = DateFormat.getDateInstance().format(rModel.getDate());
    		mDate.setText(date);
    	} else {
    		String newMapText = this.getContext().getApplicationContext().getString(R.string.title_map_new_map_description);
    		mDate.setText(newMapText);
    	}
    	
    	if(rModel.isCloud(null)){
	    	// States not matched below keep this fallback, which includes the raw number.
	    	String sState = "Unkown (" + rModel.getState() + ")";
	    	// Map the numeric sync state to its display text
	    	switch (rModel.getState()){
	    		case ResourceModel.OK:
	    			sState = this.getContext().getApplicationContext().getString(R.string.title_map_status_ok);
	    			break;
	    		case ResourceModel.UPLOAD:
	    			sState = this.getContext().getApplicationContext().getString(R.string.title_map_status_uploading);
	    			break;
	    		case ResourceModel.DOWNLOAD:
	    			sState = this.getContext().getApplicationContext().getString(R.string.title_map_status_downloading);
	    			break;
	    		case ResourceModel.MISSING:
	    			sState = this.getContext().getApplicationContext().getString(R.string.title_map_status_missing);
	    			break;
	    		case ResourceModel.CHECKING:
	    			sState = this.getContext().getApplicationContext().getString(R.string.title_map_status_checking);
	    			break;
	    		case ResourceModel.ERROR:
	    			sState = this.getContext().getApplicationContext().getString(R.string.title_map_status_error);
	    			break;
	    		case ResourceModel.DIRTY:
	    			sState = this.getContext().getApplicationContext().getString(R.string.title_map_status_dirty);
	    			break;
	    		case ResourceModel.NOT_SIGNED_IN:
	    			sState = this.getContext().getApplicationContext().getString(R.string.title_map_status_not_signed_in);
	    			break;    			
	    		case ResourceModel.WAITING:
	    			sState = this.getContext().getApplicationContext().getString(R.string.title_map_status_waiting);
	    			break;
	    	}
	
	    	String cText = "";
	        if(rModel.getUser() != null) {
	        	String lastEdit = this.getContext().getApplicationContext().getString(R.string.title_map_last_edit);
	        	String username = rModel.getUser();
	        	// Only the part before the first "@" is shown, so "name@domain" becomes "name".
	        	if(username.indexOf("@") != -1){
	        		username = username.substring(0, username.indexOf("@"));
	        	}
	        	cText =   lastEdit + " " + username + '\n';
	        }
	        String status = this.getContext().getApplicationContext().getString(R.string.title_map_status);
	  		// Each step prepends, so the final text reads revision, status, then last edit, one
	  		// per line. For example: "Revision 4", "Status OK", "Last edit name".
	  		cText = status + " " + sState + '\n' + cText;
	  		if(rModel.getRevision() != null) {
	  			String revision = this.getContext().getApplicationContext().getString(R.string.title_map_revision);
	  			cText =   revision + " " + rModel.getRevision() + '\n' + cText;
	  		}
	        mCloud.setText(cText);
    	} else {
        	// Cleared on local resources so a rebound row shows no stale cloud text.
        	mCloud.setText("");
    	}
        
        // Fallback title for the new-map entry with a null name.
        String name = getResources().getString(R.string.title_menu_new);;
        
        if(rModel.getName() != null){
        	name = rModel.getName();
    		// Strips a ".mm" suffix in any case: "Plan.MM" becomes "Plan". A name that is exactly
    		// ".mm" is kept, since it is not longer than 3.
    		if(name.length() > 3) {  		
    			int len = name.length();
    			String ext = name.substring(len - 3, len).toLowerCase();
    			if(ext.equals(".mm")) {
    				name = name.substring(0,len - 3);
    			}
    		}
    	}
        
	   	mText.setText(name);
	   	
	   	
	   	// Removes the old chips first so that repeated apply calls do not add duplicate tags.
	   	tagLayout.removeAllViews();
	   	if(rModel.tags.size() > 0){
	   		 
	   		
	   		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	   		params.setMargins(App.dpiScale(5), App.dpiScale(10) , App.dpiScale(5), 0);
	   		// The localized "untagged" label is skipped, so a model tagged only with it shows no
	   		// chips. All chips share one LayoutParams with 5/10/5 dp margins.
	   		String untagged = context.getString(R.string.title_tags_untagged);
		   	for(String tag : rModel.tags){
		   		if(!untagged.equals(tag)){
		   			TextView ttv = new TextView(context);
		   			ttv.setText(tag);
		   			ttv.setBackgroundColor(Color.DKGRAY);
		   			ttv.setPadding(App.dpiScale(2), 0, App.dpiScale(2), 0);
		   			tagLayout.addView(ttv,params);
		   		}
			}
	   	}
    }
    
    /**
     * Replaces only the title; the next apply call overwrites it.
     */
    public void setText(String words) {
        mText.setText(words);
    }
}
