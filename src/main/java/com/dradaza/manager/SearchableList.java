/*
 * Shows a filterable single-choice list passed in by the calling screen and returns the chosen
 * entry as the activity result. The caller supplies a "List" of KeyValue pairs and a "Selected"
 * key; the first pair is the heading and the rest are the options. onStart fills vItems once, and
 * GetItems turns the pairs into Item rows. ItemsAdapter draws those rows and filters them by
 * display value as the SearchView text changes. Tapping a row sends its key and value back with
 * RESULT_OK and closes the screen.
 */
package com.dradaza.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SearchableList extends HeaderFooter implements SearchView.OnQueryTextListener 
{
  /**
   * Raw pairs from the intent. Index 0 is the heading, so the options start at index 1.
   */
  private ArrayList<KeyValue> alList = new ArrayList<KeyValue>();
  /**
   * Key of the option to mark with a tick. It is compared with each option key using equals, so
   * case matters.
   */
  private String sSelected = "";
  private LayoutInflater objInflator = null;
  /**
   * Backing list shared with the adapter, which uses it directly as its unfiltered data. Adding
   * here and then calling notifyDataSetChanged is enough to show new rows.
   */
  private Vector<Item> vItems = null;
  private ItemsAdapter objAdapter = null;
  private ListView lvItems = null;
  private ProgressBox pbLoading = null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.searchable_list);
    
    // finish only schedules the close, so the rest of onCreate still runs.
    if (App.sUser.equalsIgnoreCase(""))
      finish();  
    
    // A failure while reading the extras is ignored here. A null or empty list makes GetItems
    // throw later, which shows a message and closes the screen.
    try
    {
      Intent objIntent = getIntent();
      alList = objIntent.getParcelableArrayListExtra("List");
      sSelected = objIntent.getStringExtra("Selected");
    }
    catch (Exception ex)
    {    	
    }
    
    objInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    vItems = new Vector<Item>();
    vItems.clear();
    objAdapter = new ItemsAdapter(this, R.layout.searchable_list_item, R.id.tvItem, vItems);
    
    lvItems = (ListView) findViewById(R.id.lvItems);        
    lvItems.setAdapter(objAdapter);
    // Needed so that setFilterText in onQueryTextChange passes the text on to the adapter's
    // getFilter.
    lvItems.setTextFilterEnabled(true);
    registerForContextMenu(lvItems);
    
    AdapterView.OnItemClickListener objItemClickListener = new AdapterView.OnItemClickListener() 
    {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) 
      {
        // The position counts within the filtered list, and getItem reads filteredData. The tapped
        // row therefore maps to the right item even while a filter is active.
        Item objItem = objAdapter.getItem(position);        
        
        Intent objIntent = new Intent();
        objIntent.putExtra("Key", objItem.sKey);
        objIntent.putExtra("Value", objItem.sValue);
        setResult(RESULT_OK, objIntent);
        finish();
      }
    };
    lvItems.setOnItemClickListener(objItemClickListener);
    
    SearchView svFilter = (SearchView) findViewById(R.id.svFilter);
    svFilter.setIconifiedByDefault(false);
    svFilter.setOnQueryTextListener(this);
    svFilter.setSubmitButtonEnabled(false);
    svFilter.setQueryHint("Filter List");    
    
    // Keeps the keyboard closed when the screen opens, even though the SearchView is expanded.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);    
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    
    // Loads only while the list is empty, so returning to the screen does not add the options a
    // second time. Once loaded, vItems holds at least the placeholder row.
    if (vItems.size() == 0)
    {
	    pbLoading = ProgressBox.show(this);    
	    new GetItems().execute();
    }
  }
  
  /**
   * No work is done in the background. The list is built in onPostExecute on the UI thread, after
   * the progress box is already showing.
   */
  private class GetItems extends AsyncTask <Void, Void, String> 
  {
    @Override
    protected String doInBackground(Void... sParams) 
    {    	
    	return "";
    }

    @Override
    protected void onPostExecute(String sResponse) 
    {        
      try
      {
        // The first entry holds the heading, the rest are the options
        ((TextView) findViewById(R.id.tvHeading)).setText(alList.get(0).sValue);
        ((SearchView) findViewById(R.id.svFilter)).setQueryHint(alList.get(0).sValue.replace("Select", "Filter"));              	
        
        // Example: for pairs [heading, A, B] where sSelected equals B's key, A is added without a
        // tick and B is added ticked.
        for (int iCount = 1; iCount < alList.size(); iCount++)
        {
          String sKey = alList.get(iCount).sKey;
          String sValue = alList.get(iCount).sValue;
          boolean bSelected = alList.get(iCount).sKey.equals(sSelected);
          Item objItem = new Item(sKey, sValue, bSelected);
          vItems.add(objItem);
        }
              	
        // Only the heading was passed, so a placeholder row with an empty key is shown. Tapping it
        // returns an empty Key.
        if (vItems.size() == 0)
        {
        	vItems.add(new Item("", "No Option available for selection", false));
        }
        
        objAdapter.notifyDataSetChanged();        
      }
      catch (Exception ex)
      {
    	// Reached when the list is null or empty, because reading index 0 then throws.
    	Toast.makeText(getBaseContext(), "No Option available for selection", Toast.LENGTH_LONG).show();      	    	
        finish();
      }
      
      try
      {
      	// Any failure while closing the progress box is ignored.
      	pbLoading.hide();
        pbLoading.dismiss();
      }
      catch (Exception ex)
      {
      }
    }
  }		
  /**
   * One row of the list: the key returned on selection, the text that is shown and filtered on,
   * and whether the row starts ticked.
   */
  private class Item
  {
    protected String sKey = "";
    protected String sValue = "";
    protected boolean bSelected = false;

    protected Item(String _sKey, String _sValue, boolean _bSelected)
    {
      sKey = _sKey;
      sValue = _sValue;
      bSelected = _bSelected;
    }

    /**
     * Returns the key, not the display text. ItemsAdapter's own filter matches on sValue instead.
     */
    @Override
    public String toString() 
    {
      return sKey;
    }
  }
  
  /**
   * Array adapter that takes its count and items from filteredData. filteredData starts as the
   * same list object as originalData and is replaced by each filter result.
   */
  private class ItemsAdapter extends ArrayAdapter <Item> implements Filterable
  {
    Context objContext = null;
    private List<Item> originalData = null;
    private List<Item> filteredData = null;

    public ItemsAdapter(Context context, int resource, int textViewResourceId, List<Item> objects) 
    {
      super(context, resource, textViewResourceId, objects);
      objContext = context;
      // Both fields point at the caller's vector, so items added to vItems appear without any
      // copying.
      filteredData = objects;
      originalData = objects;
    }
    @Override
    public int getCount() 
    {
      return filteredData.size();
    }

    @Override
    public Item getItem(int position) 
    {
      return filteredData.get(position);
    }  

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {      
      View vItem = null;

      Item objItem = getItem(position);
      // This also sets the outer activity's inflater field.
      objInflator = (LayoutInflater) objContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      ViewHolder objHolder = null;
      // A recycled row keeps its ViewHolder in its tag, so the child views are looked up only once
      // per row view.
      if (convertView == null)
      {
        vItem = objInflator.inflate(R.layout.searchable_list_item, null);

        objHolder = new ViewHolder(vItem);
        vItem.setTag(objHolder);
      }
      else
      {
        objHolder = (ViewHolder) convertView.getTag();
        vItem = convertView;
      }

      TextView tvItem = objHolder.getItem();
      tvItem.setText(objItem.sValue);

      ImageView ivSelected = objHolder.getSelected();
      ivSelected.setImageResource(R.drawable.tick);
      // Hidden on every bind so that a recycled row does not keep the tick from an earlier
      // selected item.
      ivSelected.setVisibility(View.GONE);

      // Alternates the shading: position 0 gets #f0f0f0, position 1 gets #f9f9f9, and position 2
      // gets #f0f0f0 again.
      int colorPos = position % 2;      
      if (colorPos == 0)
      {
        vItem.setBackgroundColor(Color.parseColor("#f0f0f0"));
      }
      else
      {
        vItem.setBackgroundColor(Color.parseColor("#f9f9f9"));
      }

      // The selected row replaces the stripe with a darker grey and shows the tick.
      if (objItem.bSelected)
      {
        ivSelected.setVisibility(View.VISIBLE);          
        tvItem.setTextColor(Color.parseColor("#000000"));  
        vItem.setBackgroundColor(Color.parseColor("#cccccc"));
      }

      return vItem;
    }
    @Override
    public Filter getFilter() 
    {
      return new Filter() 
      {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) 
        {
          // Case-insensitive substring match on the display value: "an" matches both "Canada" and
          // "ANGOLA", and an empty constraint matches every item. Each pass starts from
          // originalData, so both narrowing and widening the filter work.
          String s = constraint.toString().toLowerCase();
          FilterResults oReturn = new FilterResults();
          final ArrayList < Item > results = new ArrayList<Item>();
          for (int i=0; i < originalData.size(); i++)
          {
            if (originalData.get(i).sValue.toLowerCase().contains(s))
            {
              results.add(originalData.get(i)); 
            }
          }
          oReturn.values = results;
          oReturn.count = results.size();
          return oReturn;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) 
        {
          // Runs on the UI thread. Swapping in the new list changes what later calls to getCount
          // and getItem return.
          filteredData = (ArrayList <Item>)results.values;
          notifyDataSetChanged();
        }
      };
    }   
    /**
     * Caches the row's text view and tick view, finding each one the first time it is asked for.
     */
    private class ViewHolder
    {
      private View vItem = null;
      private TextView tvItem = null;
      private ImageView ivSelected = null;

      public ViewHolder(View vRow)
      {
        vItem = vRow;
      }
      public TextView getItem()
      {
        if (null == tvItem)
        {
          tvItem = (TextView) vItem.findViewById(R.id.tvItem);
        }

        return tvItem;
      }
      public ImageView getSelected()
      {
        if (null == ivSelected)
        {
          ivSelected = (ImageView) vItem.findViewById(R.id.ivSelected);
        }

        return ivSelected;
      }
    }    
  }
  @Override
  public boolean onQueryTextChange(String newText) 
  {    
    // An empty query removes the filter. Otherwise the text goes through the ListView to the
    // adapter's filter.
    if (TextUtils.isEmpty(newText)) 
    {
      lvItems.clearTextFilter();
    } 
    else 
    {
      lvItems.setFilterText(newText.toString());
    }
    
    // Returning true marks the change as handled by this listener.
    return true;
  }
  @Override
  public boolean onQueryTextSubmit(String query) 
  {    
    // Returning false leaves submit to the SearchView's default handling. The submit button is
    // disabled in onCreate.
    return false;
  }
}
