/*
 * Lets the user pick which notification categories to receive and whether to get the daily push,
 * through a si/no checkbox pair. On creation it restores the si/no state from SharedPreferences
 * and the category list from a per-site serialized file. When the config holds more categories
 * than the file, it merges the two lists. Clicks change the Category objects in memory only. On
 * leaving with more than one category, it saves both the preference and the file and sends a map
 * of si/no flags to eMMa as extra user info.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.emma.android.eMMa;
import com.jalvetix.v4.adapters.CategoriesNotificationAdapter;
import com.jalvetix.v4.model.Category;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.RobotoCheckBox;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificacionesActivity extends Activity{
	
	ListView lista;
	CategoriesNotificationAdapter cnAdapter;
	ImageButton back;
	RobotoCheckBox si,no;
	/**
	 * This is the list the adapter shows and the clicks edit. loadsavednotifications replaces it,
	 * so the adapter must be built after loading.
	 */
	ArrayList<Category> notifications = new ArrayList<Category>();
	/**
	 * Used only as the working list while merging a grown config list with the saved states.
	 */
	ArrayList<Category> savedNotifications = new ArrayList<Category>();
	 /**
	  * Maps push keys to "si" or "no". Because it is a field, entries from earlier sends in the
	  * same activity are kept.
	  */
	 private Map<String, String> confMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notificaciones);
		JalvetixConfig.getInstance().fullScreen(this);
		setTitle();
		configuraBack();
		// This must run before setAdapter, since it swaps in a new notifications list and the
		// adapter keeps whatever list it is handed.
		loadsavednotifications();
        setAdapter();
        configurachecksuperior();
	}
	
	/**
	 * si and no behave as a radio pair: a click unchecks the other box, keeps the clicked one
	 * checked, and sets every category to match. For example, clicking no with three categories
	 * leaves all three unchecked.
	 */
	private void configurachecksuperior() {
		si= (RobotoCheckBox)findViewById(R.id.checksi);
		no= (RobotoCheckBox)findViewById(R.id.checkno);
		
		si.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					no.setChecked(false);
					if(!si.isChecked()){
						si.setChecked(true);
					}
					for(int i=0;i<notifications.size();i++){
						notifications.get(i).setChecked(true);
						// The adapter is refreshed once per item, and not at all when the list is
						// empty.
						cnAdapter.setCategories(notifications);
						cnAdapter.notifyDataSetChanged();
					}
					
				}
		}); 
			no.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						si.setChecked(false);
						if(!no.isChecked()){
							no.setChecked(true);
						}
						for(int i=0;i<notifications.size();i++){
							notifications.get(i).setChecked(false);
							cnAdapter.setCategories(notifications);
							cnAdapter.notifyDataSetChanged();
						}
						
						
					}
		});
	}

	public void setTitle()
	{
		RobotoTextView menuTitle = (RobotoTextView) findViewById(R.id.navbar_title);
		menuTitle.setText(getResources().getString(R.string.menu_labelNotifications));
	}
	
	public void setAdapter()
	{
		lista=(ListView)findViewById(R.id.llista);
		cnAdapter = new CategoriesNotificationAdapter(this, notifications);
		// A row click flips the checked flag of the category at that position, in the same list
		// the adapter shows.
		cnAdapter.escolta=new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The clicked view's tag must hold its Integer position; a null or non-Integer tag
				// fails here.
				int pos=(Integer)view.getTag();
				
				if(notifications.get(pos).isChecked())
				{
					notifications.get(pos).setChecked(false);
				}
				else
				{
					notifications.get(pos).setChecked(true);
				}
				
			}
		};
		
		lista.setAdapter(cnAdapter);
		cnAdapter.notifyDataSetChanged();
	}
	
	 private void loadsavednotifications() {
		 	
		 	
		 si= (RobotoCheckBox)findViewById(R.id.checksi);
			no= (RobotoCheckBox)findViewById(R.id.checkno);
		 	
		 	SharedPreferences prefs = getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		    // A missing "dia" key defaults to true, so on first run si is checked.
		    boolean dia = prefs.getBoolean("dia",true);
		    if(dia){
		    	 si.setChecked(true);
		         no.setChecked(false);
		    }else{
		         si.setChecked(false);
		         no.setChecked(true);
		    }   
		 
			try
			{
				// A website id of "2" reads notificaciones.bin and any other id reads
				// notificacionesit.bin. A ClassNotFoundException falls back to the config list
				// with its own checked states.
				notifications = loadNotifications(JalvetixConfig.getInstance().getWebSiteId(this));
			} 
			catch (ClassNotFoundException e) 
			{
				notifications = JalvetixConfig.getInstance().getNotificaciones(this);
			}
			
			// Nothing could be read, so every category from the config starts checked.
			if(notifications == null)
			{
				//Cargamos todas las categorias
				notifications = JalvetixConfig.getInstance().getNotificaciones(this);
				for(int i=0; i<JalvetixConfig.getInstance().getNotificaciones(this).size();i++)
				{
					if(notifications != null)
					{
						notifications.get(i).setChecked(true);
					}
				}
			}
			else
			{
				// When the config has grown, its fresh list is used, and each entry found in the
				// saved list (matched through contains and indexOf) takes the saved checked state.
				// Entries not found keep their config state. If the config is not longer, the
				// saved list is used as it is.
				if (JalvetixConfig.getInstance().getNotificaciones(this).size() > notifications.size())
				{
					try
					{
						savedNotifications = JalvetixConfig.getInstance().getNotificaciones(this);
						for(int i=0;i<savedNotifications.size();i++)
						{
							if (notifications.contains(savedNotifications.get(i)))
							{
    							if (notifications.get(notifications.indexOf(savedNotifications.get(i))).isChecked())
    							{
    								savedNotifications.get(i).setChecked(true);
    							}
    							else
    							{
    								savedNotifications.get(i).setChecked(false);
    							}
							}
						}					
					}
					catch (Exception eio) 
					{
						// Even after a failure partway through, the partly updated config list
						// still replaces the saved one.
						LogGrp.printStackTrace(eio);
					} 
					notifications = savedNotifications;
				}
			}
	 }
	  
	 /**
	  * Commits "dia" from the si box first, so the preference is saved even if writing the file
	  * fails. It returns true only when serialization completes, and swallows IO errors, returning
	  * false.
	  */
	 public boolean saveNotifications(ArrayList<Category> notificaciones,String country) {
		 SharedPreferences prefs = getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		 SharedPreferences.Editor edit=prefs.edit();
		 edit.putBoolean("dia", si.isChecked());
		 edit.commit();
		 boolean ret = false;
		 try
		   {
			 FileOutputStream fileOutputStream = null;
			 // The file choice must match loadNotifications, or saved states will not be found
			 // again.
			 if(country.equalsIgnoreCase("2"))
			 {
				 fileOutputStream = openFileOutput("notificaciones.bin", Context.MODE_PRIVATE);
			 }
			 else
			 {
				 fileOutputStream = openFileOutput("notificacionesit.bin", Context.MODE_PRIVATE);
			 }
		     ObjectOutputStream oos = new ObjectOutputStream(fileOutputStream);
		     oos.writeObject(notificaciones);
		     oos.flush();
		     oos.close();
		     ret = true;
		   }
		   catch (FileNotFoundException e) 
		   {	
		   } 
		   catch (IOException e) 
		   {
		   }
		 return ret;
	 }
	  
	 /**
	  * Returns null when the file is missing or unreadable, while ClassNotFoundException reaches
	  * the caller. The cast assumes the file holds an ArrayList of Category.
	  */
	 public ArrayList<Category> loadNotifications(String country) throws ClassNotFoundException
	 {
		 try 
	     {
			 FileInputStream fileInputStream = null;
			 if(country.equalsIgnoreCase("2"))
			 {
				 fileInputStream = openFileInput("notificaciones.bin");
			 }
			 else
			 {
				 fileInputStream = openFileInput("notificacionesit.bin");
			 }
	         ObjectInputStream ois = new ObjectInputStream(fileInputStream);
	         return (ArrayList<Category>) ois.readObject();
	     } 
	     catch (FileNotFoundException fe) 
	     {
	     }
	     catch (IOException e) 
	     {
		 }
		 // No saved notifications could be read
	     return null;
	    }
	
	/**
	 * Saving and sending happen only with at least two categories; with zero or one the screen
	 * just closes.
	 */
	private void tiraenrere() {
		if(notifications!=null && notifications.size()>1)
		{
			saveNotifications(notifications, JalvetixConfig.getInstance().getWebSiteId(this));
			enviaNotifications();
		}
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}
	
	
	 /**
	  * Builds confMap from the si box and each category. Six fixed ids get their own string keys,
	  * and any other id is stored under the emmapush_other string with the id appended, such as
	  * that string followed by "55" mapped to "si" when checked.
	  */
	 public void enviaNotifications()
	  {
		 if(si.isChecked())
		 {
			 
			confMap.put(getResources().getString(R.string.emmapush_oferteasdeldia),"si");
		 }
		 else
		 {
			  confMap.put(getResources().getString(R.string.emmapush_oferteasdeldia), "no"); 
		 }
		 
		  for(Category type:notifications)
		  {
			  if(type.getId().equalsIgnoreCase("273"))
			  {
				  if(type.isChecked())
				  {
					//rest
					  confMap.put(getResources().getString(R.string.emmapush_restaurantes),"si");
				  }
				  else
				  {
					//rest.
					  confMap.put(getResources().getString(R.string.emmapush_restaurantes), "no");
				  }
			  }
			  else if(type.getId().equalsIgnoreCase("137"))
			  {
				  if(type.isChecked())
				  {
					//salud
					  confMap.put(getResources().getString(R.string.emmapush_saludbelleza),"si");
				  }
				  else
				  {
					//salud
					  confMap.put(getResources().getString(R.string.emmapush_saludbelleza), "no");
				  }
			  }
			  else if(type.getId().equalsIgnoreCase("2"))
			  {
				  if(type.isChecked())
				  {
					//ocio
					  confMap.put(getResources().getString(R.string.emmapush_ocio), "si");
				  }
				  else
				  {
					//ocio
					  confMap.put(getResources().getString(R.string.emmapush_ocio), "no");
				  }
			  }
			  else if(type.getId().equalsIgnoreCase("81"))
			  {    
				  if(type.isChecked())
				  {
					//Formacion
					  confMap.put(getResources().getString(R.string.emmapush_cursos), "si");
				  }
				  else
				  {
					//Formacion
					  confMap.put(getResources().getString(R.string.emmapush_cursos), "no");
				  }
			  }
			  else if(type.getId().equalsIgnoreCase("339"))
			  {
				  if(type.isChecked())
				  {
					//viajes
					  confMap.put(getResources().getString(R.string.emmapush_viajes), "si");
				  }
				  else
				  {
					//viajes
					  confMap.put(getResources().getString(R.string.emmapush_viajes), "no");
				  }
			  }
			  else if(type.getId().equalsIgnoreCase("290"))
			  {

				  if(type.isChecked())
				  {
					//Homeshopping
					  confMap.put(getResources().getString(R.string.emmapush_shopping), "si");
				  }
				  else
				  {
					//Homeshopping
					  confMap.put(getResources().getString(R.string.emmapush_shopping), "no");
				  }
			  }
			  else
			  {
				  if(type.isChecked())
				  {
					  confMap.put(getResources().getString(R.string.emmapush_other)+type.getId(), "si");
				  }
				  else
				  {
					  confMap.put(getResources().getString(R.string.emmapush_other)+type.getId(), "no");
				  }
					  
			  }
		  }
		  // This key is sent as "si" on every call, whatever the selections.
		  confMap.put("push_GPL-Modified", "si");
			eMMa.trackExtraUserInfo(this, confMap);
	  }
	
	private void configuraBack() {
        back = (ImageButton) findViewById(R.id.back_navbar);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	tiraenrere();
            	
            }
        });
    }
	
	/**
	 * Runs the default back handling first, then saves, reports and closes through tiraenrere.
	 */
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        tiraenrere();
    }
	
	
	
	/**
	 * eMMa's start and stop calls follow the visible part of the lifecycle, paired in onStart and
	 * onStop.
	 */
	@Override
	protected void onStart() {
        super.onStart();
	     eMMa.onStart(this);
	}

	
	@Override
	public void onStop() {
	    super.onStop();
        eMMa.onStop(this);
	}

}
