/*
 * Shows support tickets in three tabs (open, closed and create ticket) from one server request
 * that returns a JSON object. GetData parses the response into five string fields. The first
 * successful response builds the ViewPager and its SupportAdapter, and later responses push the
 * ticket lists into the existing list fragments. onCreate, onResume and updateTickets start
 * GetData, and bRefresh decides when onResume reloads. When offline, onResume hides the tabs and
 * shows the offline panel.
 */
package com.dradaza.manager;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class Support extends HeaderFooter 
{  
  /**
   * Fields filled from the last successful response and handed to the tab fragments as strings.
   */
  private String sDepartments = "";
  private String sSubjects = "";
  private String sPriorities = "";
  private String sOpenTickets = "";
  private String sClosedTickets = "";
  private ProgressBox pbLoading = null;
  /**
   * Stays null until the first successful response. GetData checks it to decide whether to build
   * the tabs or refresh them.
   */
  private ViewPager objViewPager = null;
  private boolean bRefresh = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.support);
    
    ((ImageView) findViewById(R.id.ivSupport)).setImageResource(R.drawable.support2);
    
    // finish only schedules the close, so the rest of onCreate still runs.
    if (App.sUser.equalsIgnoreCase(""))
      finish();   
    
    // Loads only when online; otherwise onResume shows the offline panel in place of the tabs and
    // loads once it is resumed online.
    if (Common.checkInternetConnection(getBaseContext()))
    {
      pbLoading = ProgressBox.show(this);		  
      
      new GetData().execute();      
    }
    else
      bRefresh = true;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    
    if (App.sUser.equalsIgnoreCase(""))
      finish();
    
    // Checked on every resume, so losing the connection while away switches the screen to the
    // offline panel.
    if (!Common.checkInternetConnection(getBaseContext()))
    {
      ((LinearLayout) findViewById(R.id.llTabs)).setVisibility(View.GONE); 
      ((LinearLayout) findViewById(R.id.llInternet)).setVisibility(View.VISIBLE);
    }
    else
    {   
      ((LinearLayout) findViewById(R.id.llTabs)).setVisibility(View.VISIBLE);
      ((LinearLayout) findViewById(R.id.llInternet)).setVisibility(View.GONE);
      // bRefresh becomes true after the first response, or in onCreate when the screen opened
      // offline, so later resumes load the data without a progress box.
      if (bRefresh)
      {
			  // No progress box is shown here, so when this load ends pbLoading may be null or may
			  // still hold an earlier box.
			  new GetData().execute();
      }
    }   
  }
  
  /**
   * Jumps back to the first tab and reloads behind a progress box. Does nothing when offline.
   */
  public void updateTickets()
  {
    ((ViewPager) findViewById(R.id.vpTabs)).setCurrentItem(0);
    
	  if (Common.checkInternetConnection(getBaseContext()))
	  {      
		  pbLoading = ProgressBox.show(this);		  
		  
		  new GetData().execute();
	  }
  }    
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {    
    // Forward the result to the "Create Ticket" page fragment
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:2131297282:2");
    if (fragment != null)
    {
      fragment.onActivityResult(requestCode, resultCode, data);
    } 
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  private class GetData extends AsyncTask <Void, Void, String> 
  {
    @Override
    protected String doInBackground(Void... sParams) 
    {
    	// Runs off the UI thread. The response text is parsed in onPostExecute.
    	return API.POST("app.php", null, true);  
    }

    @Override
    protected void onPostExecute(String sResponse) 
    {   
    	try
    	{
    		// A missing key makes getString throw, which lands in the catch. Fields assigned
    		// before that key keep their new values.
    		JSONObject Result = new JSONObject(sResponse);
            
    		if (Result.getString("Status").equalsIgnoreCase("OK"))
            {              		
    			sDepartments = Result.getString("Departments");  
    			sSubjects = Result.getString("Subjects");
    			sPriorities = Result.getString("Priorities");
    			sOpenTickets = Result.getString("OpenTickets");
    			sClosedTickets = Result.getString("ClosedTickets");             		
          
                // FragmentPagerAdapter calls getItem only for pages not yet in the fragment
                // manager. After the first build, new data must therefore be pushed into the
                // existing fragments.
                if (objViewPager == null)
                {
                	objViewPager = (ViewPager) findViewById(R.id.vpTabs);
                  objViewPager.setAdapter(new SupportAdapter(getSupportFragmentManager()));
                  // A limit of 3 keeps all three pages alive, so the tag lookups below find the
                  // list fragments.
                  objViewPager.setOffscreenPageLimit(3);
                  TabLayout tabLayout = (TabLayout) findViewById(R.id.tlTabs);              
                  tabLayout.setupWithViewPager(objViewPager);
                }
                else
                {
                  Fragment fragment = null;
                  
                  // Tag positions 0 and 1 are the open-ticket and closed-ticket pages.
                  fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:2131297282:0");
                  if (fragment != null)
                  {
                    ((SupportTicketsFragment)fragment).refreshList(sOpenTickets);        
                  }
                
                  fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:2131297282:1");
                  if (fragment != null)
                  {
                    ((SupportTicketsFragment)fragment).refreshList(sClosedTickets);
                  }
                }                
            }
            else
            {                
              if (Result.has("Message"))
              {
            	Toast.makeText(getBaseContext(), Result.getString("Message"), Toast.LENGTH_SHORT).show();
              }
            }            
            
            // Set after any parsed response, OK or not, so later resumes reload. A JSON error
            // leaves it unchanged.
            bRefresh = true;
    	}
      catch (JSONException ex)
      {
    	Toast.makeText(getBaseContext(), "An ERROR occurred, please try again", Toast.LENGTH_SHORT).show();      	    	
      }
      
      try
      {
      	// When the load started from onResume, no box was shown. A null pbLoading then throws here
      	// and the error is ignored.
      	pbLoading.hide();        	
    	pbLoading.dismiss();
      }
      catch (Exception ex)
      {
      }
    }
  }
  
  public class SupportAdapter extends FragmentPagerAdapter 
  {
    /**
     * Titles indexed by page position, matching getItem and getCount.
     */
    private String sTabTitles[] = new String[] { "Open Tickets", "Closed Tickets", "Create Ticket" };
    
    public SupportAdapter(FragmentManager fm) 
    {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) 
    {
      Fragment fragment = null;

      // Page 2 is the new-ticket form, built from the department, subject and priority choices.
      // Pages 0 and 1 get list type 1 or 2 together with the open or closed tickets.
      if ( position == 2 )
      {
        fragment = SupportNewFragment.newInstance(sDepartments, sSubjects, sPriorities);
      }
      else
      {
        fragment = SupportTicketsFragment.newInstance(position + 1, (position == 0) ? sOpenTickets : sClosedTickets);
      }

      return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) 
    {
      return sTabTitles[position];
    }

    @Override
    public int getCount() 
    {
      // Fixed at three pages, which must match sTabTitles.
      return 3;
    }
  }
}
