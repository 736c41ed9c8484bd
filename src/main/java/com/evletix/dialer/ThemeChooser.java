/*
 * Shows the available themes as screenshots in a gallery and lets the user make one the active app
 * theme, delete a user-made one, or open it in CustomColors for editing. Built-in themes come from
 * drawable resources. User-made themes come from subfolders of the app's files directory that hold
 * both settings.xml and ss.png. Both kinds feed three index-aligned lists of display names,
 * preference values and bitmaps. onCreate builds these lists and wires the buttons, refresh
 * rebuilds the user-made tail on each resume and after a delete, and itemChanged keeps the labels
 * and button states in step with the selected index.
 */
package com.evletix.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evletix.dialer.views.AnimatedSizingGallery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeChooser extends Activity implements AnimatedSizingGallery.OnItemChangedListener{

	private TextView label;
	private TextView labelCurrent;
	private Button chooseTheme;
	private Button removeTheme;
	private Button customizeTheme;
	
	/**
	 * Display names and appTheme preference values, index-aligned with each other and with the
	 * adapter's bitmap list, so index n in each list belongs to the same theme.
	 */
	private List<String> themeNameList;
	private List<String> themeNamePrefList;
	
	String appTheme;
	/**
	 * Gallery index of the theme stored as appTheme, or -1 until a loaded entry matches it.
	 */
	private int currentTheme = -1;
	/**
	 * Gallery index last passed to itemChanged; the choose, remove and customize dialogs all act
	 * on this entry.
	 */
	private int selectedTheme = 0;
	/**
	 * Index of the last built-in entry once onCreate has recomputed it; indices above it are
	 * user-made themes.
	 */
	private int defaultThemes = 2;
	
	/**
	 * When true, onCreate adds the jp and black built-in themes; it is set only when the stored
	 * user preference equals one fixed value.
	 */
	private boolean jpUser = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_chooser);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		appTheme = prefs.getString("appTheme","");
		String user = prefs.getString("user","");
		
		jpUser = user.equals("owner@mail.example");
		
		// Built-in preference values map to fixed indices that follow their load order below;
		// user-made themes are matched later, during the directory scan.
		if(appTheme.equals("light"))
			currentTheme = 0;
		else if(appTheme.equals("dark"))
			currentTheme = 1;
		else if(appTheme.equals("ics"))
			currentTheme = 2;
		else if(appTheme.equals("jp"))
			currentTheme = 3;
		else if(appTheme.equals("black"))
			currentTheme = 4;
		
        AnimatedSizingGallery gallery = (AnimatedSizingGallery) findViewById(R.id.gallery);
        
        label = (TextView)findViewById(R.id.theme_name);
        labelCurrent = (TextView)findViewById(R.id.theme_current);
        
        chooseTheme = (Button)findViewById(R.id.theme_choose);
    	removeTheme = (Button)findViewById(R.id.theme_remove);
    	customizeTheme = (Button)findViewById(R.id.theme_customize);
    	
    	removeTheme.setEnabled(false);

        List<Bitmap> bmpList = new ArrayList<Bitmap>();
        themeNameList = new ArrayList<String>();
        themeNamePrefList = new ArrayList<String>();
        
        // Starts at -1 and rises once per built-in bitmap that decodes, ending at the last
        // built-in index: three loaded built-ins give 2.
        defaultThemes = -1;
        Bitmap tmp = BitmapFactory.decodeResource(getResources(), R.drawable.theme_light);
        if (tmp != null && !tmp.isRecycled()) {
        	bmpList.add(tmp);
        	themeNameList.add(getString(R.string.theme_light));
        	themeNamePrefList.add("light");
        	defaultThemes++;
        }
        
        tmp = BitmapFactory.decodeResource(getResources(), R.drawable.theme_dark);
        if (tmp != null && !tmp.isRecycled()) {
        	bmpList.add(tmp);
        	themeNameList.add(getString(R.string.theme_dark));
        	themeNamePrefList.add("dark");
        	defaultThemes++;
        }
        
        tmp = BitmapFactory.decodeResource(getResources(), R.drawable.theme_ics);
        if (tmp != null && !tmp.isRecycled()) {
        	bmpList.add(tmp);
        	themeNameList.add("ICS");
        	themeNamePrefList.add("ics");
        	defaultThemes++;
        }
        
        if(jpUser){
	        tmp = BitmapFactory.decodeResource(getResources(), R.drawable.theme_jp);
	        if (tmp != null && !tmp.isRecycled()) {
	        	bmpList.add(tmp);
	        	themeNameList.add("JP");
	        	themeNamePrefList.add("jp");
	        	defaultThemes++;
	        }
	        
	        tmp = BitmapFactory.decodeResource(getResources(), R.drawable.theme_black);
	        if (tmp != null && !tmp.isRecycled()) {
	        	bmpList.add(tmp);
	        	themeNameList.add("Black");
	        	themeNamePrefList.add("black");
	        	defaultThemes++;
	        }
        }
        
    	// User-made themes are appended after the built-ins, and i is bumped before use, so with
    	// defaultThemes 2 the first matching folder gets index 3. Folders lacking either file are
    	// skipped, and an exception is printed and ends the scan.
    	try{
    		int i = defaultThemes;
    	    
    		File dir = getFilesDir();
    		if(dir.exists()){
    			String settingsList[] = dir.list();
	    		for(String str : settingsList){
	    			File setting = new File(getFilesDir()+"/"+str+"/settings.xml");
	    			File screenshot = new File(getFilesDir()+"/"+str+"/ss.png");
	    			if(setting.exists() && screenshot.exists()){
	    				i++;
	    				if(appTheme.equals(str))
	    					currentTheme = i;
	    				themeNameList.add(str);
	    				themeNamePrefList.add(str);
	    				bmpList.add(BitmapFactory.decodeFile(getFilesDir()+"/"+str+"/ss.png"));
	    			}
	    		}
    		}
		}catch(Exception e){
			e.printStackTrace();
		}
        
        // The adapter keeps a reference to bmpList itself, so its add and remove calls change this
        // same list.
        galleryAdapter = new ImageAdapter(this, bmpList);
        gallery.setAdapter(galleryAdapter);
        gallery.setOnItemChangedListener(this);
        gallery.setSelection(currentTheme);
        
        chooseTheme.setOnClickListener(new View.OnClickListener() {     
			public void onClick(View v) {
				new AlertDialog.Builder(ThemeChooser.this)
			    .setTitle(getString(R.string.theme_choose_title))
			    .setMessage(getString(R.string.theme_choose_message))
			    .setPositiveButton(getString(R.string.theme_choose_yes), new DialogInterface.OnClickListener() {
			        // Stores the selected entry's preference value as appTheme with a synchronous
			        // commit. It then marks that entry current and reruns itemChanged, which shows
			        // the current label and disables the choose button.
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	Toast.makeText(ThemeChooser.this, String.format(getString(R.string.theme_choose_toast), themeNameList.get(selectedTheme)), Toast.LENGTH_LONG).show();
			        	
				        SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					    SharedPreferences.Editor editor = customSharedPreference.edit();
					    editor.putString("appTheme", (String)themeNamePrefList.get(selectedTheme));
					    editor.commit();
					    
					    currentTheme = selectedTheme;
					    itemChanged(selectedTheme);
			        }
			    })
			    .setNegativeButton(getString(R.string.theme_choose_no), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	dialog.cancel();
			        }
			    }).create().show();
			}
		});
        
        removeTheme.setOnClickListener(new View.OnClickListener() {     
			public void onClick(View v) {
				new AlertDialog.Builder(ThemeChooser.this)
			    .setTitle(getString(R.string.theme_remove_title))
			    .setMessage(getString(R.string.theme_remove_message))
			    .setPositiveButton(getString(R.string.theme_remove_yes), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	try{
			        		// The two files are deleted before the folder because File.delete
			        		// removes a directory only when it is empty.
			        		String path = getFilesDir()+"/"+themeNamePrefList.get(selectedTheme);
			        		File settingFile = new File(path+"/settings.xml");
			        		File ssFile = new File(path+"/ss.png");
			        		File theme = new File(path);
			        		settingFile.delete();
			        		ssFile.delete();
			        		theme.delete();
			        		
			        		// Clearing currentTheme stops any entry from showing as current once
			        		// its folder is gone; refresh then drops and rescans the user-made
			        		// tail.
			        		if(currentTheme == selectedTheme)
			        			currentTheme = -1;
			        		
			        		refresh();
			        		
				    	}catch(Exception e){
				    		e.printStackTrace();
				    	}
			        }
			    })
			    .setNegativeButton(getString(R.string.theme_remove_no), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	dialog.cancel();
			        }
			    }).create().show();
			  
			}
		});
        
        customizeTheme.setOnClickListener(new View.OnClickListener() {     
			public void onClick(View v) {
				new AlertDialog.Builder(ThemeChooser.this)
			    .setTitle(getString(R.string.theme_customize_title))
			    .setMessage(getString(R.string.theme_customize_message))
			    .setPositiveButton(getString(R.string.theme_customize_yes), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	  // Opens CustomColors with the selected theme's preference value under
			        	  // the customizeTheme key.
			        	  Intent myIntent = new Intent(ThemeChooser.this, CustomColors.class);
			        	  Bundle bundle = new Bundle();
			        	  bundle.putString("customizeTheme", themeNamePrefList.get(selectedTheme));
			        	  myIntent.putExtras(bundle);
			        	  startActivity(myIntent);
			        }
			    })
			    .setNegativeButton(getString(R.string.theme_customize_no), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	dialog.cancel();
			        }
			    }).create().show();
			}
		});
        
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
            {
            	// Tapping the entry that is already current does nothing. Otherwise, confirming
            	// stores the entry held in selectedTheme rather than the tapped position.
            	if(position != currentTheme){
	            	new AlertDialog.Builder(ThemeChooser.this)
				    .setTitle(getString(R.string.theme_choose_title))
				    .setMessage(getString(R.string.theme_choose_message))
				    .setPositiveButton(getString(R.string.theme_choose_yes), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	Toast.makeText(ThemeChooser.this, String.format(getString(R.string.theme_choose_toast), themeNameList.get(selectedTheme)), Toast.LENGTH_LONG).show();
				        	
					        SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						    SharedPreferences.Editor editor = customSharedPreference.edit();
						    editor.putString("appTheme", (String)themeNamePrefList.get(selectedTheme));
						    editor.commit();
						    
						    currentTheme = selectedTheme;
						    itemChanged(selectedTheme);
				        }
				    })
				    .setNegativeButton(getString(R.string.theme_choose_no), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	dialog.cancel();
				        }
				    }).create().show();
            	}
            }
        });
	}
	
	/**
	 * Re-reads appTheme, trims every user-made entry from the three lists, and rescans the files
	 * directory to append them again. It then re-labels the selection and redraws the gallery.
	 */
	public void refresh(){
		appTheme = PreferenceManager.getDefaultSharedPreferences(this).getString("appTheme","");
		int size = themeNameList.size();
		// Each pass removes index defaultThemes+1, so the tail shrinks from its front: with size 5
		// and defaultThemes 2 the loop runs twice, removing what sits at 3 and then the entry that
		// was at 4.
		for(int i = defaultThemes+1; i < size; i++){
			themeNameList.remove(defaultThemes+1);
			themeNamePrefList.remove(defaultThemes+1);
			galleryAdapter.remove(defaultThemes+1);
		}
		
		try{
    		int i = defaultThemes;
    		File dir = getFilesDir();
    		if(dir.exists()){
    			String settingsList[] = dir.list();
	    		for(String str : settingsList){
	    			File setting = new File(getFilesDir()+"/"+str+"/settings.xml");
	    			File screenshot = new File(getFilesDir()+"/"+str+"/ss.png");
	    			if(setting.exists() && screenshot.exists()){
	    				i++;
	    				if(appTheme.equals(str))
	    					currentTheme = i;
	    				themeNameList.add(str);
	    				themeNamePrefList.add(str);
	    				galleryAdapter.add(BitmapFactory.decodeFile(getFilesDir()+"/"+str+"/ss.png"));
	    			}
	    		}
    		}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Passing -1 keeps the current selectedTheme, and itemChanged clamps it to the new list
		// size, so deleting the last entry moves the selection to the new last one.
		itemChanged(-1);
		galleryAdapter.notifyDataSetChanged();
	}
	
	@Override
    public void onResume(){
		super.onResume();
		// Runs on each return to the screen, so themes made or edited in CustomColors appear
		// without restarting the activity.
		refresh();
    }
	
	@Override
    public void onDestroy(){
		super.onDestroy();
		
		// Removes index 0 once per entry, emptying all three lists together.
		int size = themeNameList.size();
		for(int i = 0; i < size; i++){
			themeNameList.remove(0);
			themeNamePrefList.remove(0);
			galleryAdapter.remove(0);
		}
    }
	
	 @Override
	 public void itemChanged(int position)
	    {
		 // Positions below zero fall back to the last selection, and positions past the end to
		 // the last theme. The label shows a 1-based count: position 0 of 4 themes reads
		 // "name (1/4)".
		 if(position < 0)
			 position = selectedTheme;
		 
		 if(position > themeNameList.size()-1)
			 position = themeNameList.size()-1;
		 
		 try{
			 selectedTheme = position;
			 label.setText(themeNameList.get(position)+" ("+(position+1)+"/"+themeNameList.size()+")");
			 
			 // The current theme can't be chosen again, so its label shows and the choose button
			 // is off.
			 if(position == currentTheme){
	        	 labelCurrent.setVisibility(View.VISIBLE);
	        	 chooseTheme.setEnabled(false);
			 }else{
	        	 labelCurrent.setVisibility(View.GONE);
	        	 chooseTheme.setEnabled(true);
			 }
	        
			 // Only user-made entries can be removed: with defaultThemes 2, positions 0 to 2 keep
			 // the remove button disabled.
			 if(position > defaultThemes)
				 removeTheme.setEnabled(true);
			 else
				 removeTheme.setEnabled(false);
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	    }
	 
	 
	 private ImageAdapter galleryAdapter;
	
	 /**
	  * Gallery adapter over the shared bitmap list. Items and ids are just positions, and each
	  * view shows the bitmap at its position.
	  */
	 public class ImageAdapter extends BaseAdapter {
	        public ImageAdapter(Context context, List<Bitmap> bmpList) {
	            mContext = context;
	            mInflater = (LayoutInflater)context.getSystemService(
	                    Context.LAYOUT_INFLATER_SERVICE);
	            bitmapList = bmpList;
	            density = context.getResources().getDisplayMetrics().density;
	        }
	        
	        public void add(Bitmap bmp){
	        	bitmapList.add(bmp);
	        }
	 
	        public int getCount() {
	            return bitmapList.size();
	        }
	 
	        public Object getItem(int position) {
	            return position;
	        }
	 
	        public long getItemId(int position) {
	            return position;
	        }
	        
	        /**
	         * Removes by index, shifting later bitmaps down so they stay aligned with the name
	         * lists.
	         */
	        public void remove(int position){
	        	Bitmap bitmap = bitmapList.get(position);
	        	
	        	bitmapList.remove(position);
	        }
	   
	        public View getView(int position, View convertView, ViewGroup parent) {
	            ImageView imageView;

	            if (convertView == null) {
	                imageView = new ImageView(mContext);
	                // Width is 200 density-independent pixels converted to pixels, so density 1.5
	                // gives 300. Only new views get this setup; reused views just get the new
	                // bitmap.
	                imageView.setLayoutParams(new Gallery.LayoutParams((int)(200*density), ViewGroup.LayoutParams.FILL_PARENT));
	                imageView.setAdjustViewBounds(false);
	                imageView.setBackgroundResource(R.drawable.gallery_background);
	            } else
	                imageView = (ImageView) convertView;

	            imageView.setImageBitmap(bitmapList.get(position));

	            return imageView;
	        }

	        private Context mContext;
	        private LayoutInflater mInflater;
	        private List<Bitmap> bitmapList = null;
	        private float density;
	    }
}
