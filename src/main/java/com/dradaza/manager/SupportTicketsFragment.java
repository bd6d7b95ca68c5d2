/*
 * Shows a list of support tickets built from a JSON array string, sorted by numeric id with the
 * highest first. newInstance puts the tab and the JSON into the argument bundle, onCreate reads
 * them back, onCreateView inflates the layout and calls setupList, and refreshList swaps in new
 * JSON and builds the list again. setupList reads vRoot, so it can only run after onCreateView has
 * set it. Each row shows a priority color, the id, department, subject and creation text, plus an
 * arrow that opens SupportTicket and blinks while the ticket is waiting.
 */
package com.dradaza.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class SupportTicketsFragment extends Fragment {
	
	/**
	 * Built again on every setupList call and handed to a new adapter as its backing list.
	 */
	private Vector<Ticket> vTickets;
	
	private int iTab;
	private String sTickets = "";
	/**
	 * Stays null until onCreateView runs, so calling setupList or refreshList before then throws a
	 * NullPointerException.
	 */
	private View vRoot = null;
	
	/**
	 * Values go into the argument bundle so the framework can restore them when it recreates the
	 * fragment.
	 */
	public static SupportTicketsFragment newInstance(int tab, String tickets){
		Bundle args = new Bundle();
		args.putInt("Tab", tab);
		args.putString("Tickets", tickets);
		SupportTicketsFragment fragment = new SupportTicketsFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		iTab = getArguments().getInt("Tab");
		sTickets = getArguments().getString("Tickets");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		vRoot = inflater.inflate(R.layout.support_tickets, container, false);
		
		setupList();
		
		return vRoot;
	}
	
	/**
	 * The view must already exist, because setupList looks up its widgets through vRoot.
	 */
	public void refreshList(String sTickets) {
		this.sTickets = sTickets;
		setupList();
	}
	
	public void setupList() {
		vTickets = new Vector<Ticket>();
		
		ListView lvTickets = (ListView)vRoot.findViewById(R.id.lvTickets);
		
		
		// A JSONException, such as one from malformed text or a missing key, ends parsing early;
		// tickets added before the bad element are kept, but the sort is skipped for them.
		try {
			JSONArray jTickets = new JSONArray(sTickets);
			
			Ticket ticket;
			for(int i = 0; i < jTickets.length(); i++) {
				// The Ticket constructor parses Id with Integer.valueOf, so a non-numeric Id
				// throws NumberFormatException, which this catch does not handle.
				ticket = new Ticket(jTickets.getJSONObject(i).getString("Department"),
								  	jTickets.getJSONObject(i).getString("Subject"),
								  	jTickets.getJSONObject(i).getString("Message"),
								  	jTickets.getJSONObject(i).getString("Priority"),
								  	jTickets.getJSONObject(i).getString("Created"),
								  	jTickets.getJSONObject(i).getString("Replied"),
								  	jTickets.getJSONObject(i).getString("Waiting"),
								  	jTickets.getJSONObject(i).getString("Id"));
				vTickets.add(ticket);
			}
			
			// Uses Ticket.compareTo, so ids 7, 12 and 3 end up in the order 12, 7, 3.
			Collections.sort(vTickets);
		} catch (JSONException e) {}

		// Also reached when the very first element fails to parse, so the message view covers both
		// empty and unreadable input.
		if (vTickets.size() == 0) {
			lvTickets.setVisibility(View.GONE);
			((TextView) vRoot.findViewById(R.id.tvMessage)).setVisibility(View.VISIBLE);
		} else {
			lvTickets.setVisibility(View.VISIBLE);
			((TextView) vRoot.findViewById(R.id.tvMessage)).setVisibility(View.GONE);
			lvTickets.setAdapter(new TicketsAdapter( requireActivity(), R.layout.support_ticket_item, R.id.tvTicketId, vTickets ) );
		}	
	}
	
	private class TicketsAdapter extends ArrayAdapter<Ticket> {
		Context context;
		
		public TicketsAdapter(Context context, int resource, int textViewResourceId, List<Ticket> objects) {
			super(context, resource, textViewResourceId, objects);
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			Ticket item = getItem(position);
			
			// Rows are recycled: a fresh row is inflated only when convertView is null, and a
			// reused row gets its holder back from the tag.
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder = null;
	        
			if (convertView == null){
				convertView = infalInflater.inflate(R.layout.support_ticket_item, null);
	            holder = new ViewHolder(convertView);
	            convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Backgrounds alternate by position, so row 0 gets the even drawable and row 1 the odd
			// one.
			if(position % 2 == 0){
				convertView.setBackgroundResource(R.drawable.list_even_row);
			}else{
				convertView.setBackgroundResource(R.drawable.list_odd_row);
			}
			
			LinearLayout llPriority = holder.getPriority();
			
			// The match ignores case, and any value other than low or high, including an
			// unexpected one, gets the third color.
			if (item.sPriority.equalsIgnoreCase("low"))
			{
				llPriority.setBackgroundColor(Color.parseColor("#004280"));
			} else if (item.sPriority.equalsIgnoreCase("high")) {
				llPriority.setBackgroundColor(Color.parseColor("#e40001"));
			} else {
				llPriority.setBackgroundColor(Color.parseColor("#fe7100"));
			}
			
			holder.getTicket().setText(item.sId);
			holder.getDepartment().setText(item.sDepartment);
			holder.getSubject().setText(item.sSubject);
			holder.getCreated().setText(item.sCreated);
			
			ImageView ivArrow = holder.getArrow();
			// The id is stored on the view itself so the listener reads it back from the clicked
			// view. Each bind sets a new listener, which replaces the one left from a recycled
			// row.
			ivArrow.setContentDescription(item.sId);
			ivArrow.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
			       String sTicket = ((ImageView) v).getContentDescription().toString();
			       
			       Intent intent = new Intent(requireActivity(), SupportTicket.class);
			       intent.putExtra("Ticket", sTicket);
				   startActivity(intent);
				}
	        });
			
			// Fades from opaque to transparent in 600 ms and then reverses without end, so one
			// full blink takes 1200 ms.
			Animation arrowAnimation = new AlphaAnimation(1.0f, 0.0f);
			arrowAnimation.setDuration(600);
			arrowAnimation.setInterpolator(new LinearInterpolator());
			arrowAnimation.setRepeatMode(Animation.REVERSE);
			arrowAnimation.setRepeatCount(Animation.INFINITE);
			// The animation starts only when Waiting equals Y, in any case.
			if(item.sWaiting.equalsIgnoreCase("Y")){
				ivArrow.startAnimation(arrowAnimation);
			}else{
				// a recycled row may still be blinking from a previous ticket
				ivArrow.clearAnimation();
			}
			
			return convertView;
		}
		
		/**
		 * Caches view lookups lazily: the first call to a getter on a row runs findViewById, and
		 * later calls on the same recycled row reuse the stored view.
		 */
		private class ViewHolder {
	        private View vTicket;
	  	 
	        private LinearLayout llPriority = null;
	        private TextView tvTicketId = null;
	        private TextView tvDepartment = null;
	        private TextView tvSubject = null;
	        private TextView tvCreated = null;
	        private ImageView ivArrow = null;
	        
	        public ViewHolder(View vRow){
	            this.vTicket = vRow;
	        }
	        
	        public LinearLayout getPriority(){
	            if(null == llPriority) {
	            	llPriority = (LinearLayout) vTicket.findViewById(R.id.llPriority);
	            }
	            return llPriority;
	        }
	        
	        public TextView getTicket(){
	            if(null == tvTicketId){
	            	tvTicketId = (TextView) vTicket.findViewById(R.id.tvTicketId);
	            }
	            return tvTicketId;
	        }
	        
	        public TextView getDepartment(){
	            if(null == tvDepartment){
	            	tvDepartment = (TextView) vTicket.findViewById(R.id.tvDepartment);
	            }
	            return tvDepartment;
	        }
	        
	        public TextView getSubject(){
	            if(null == tvSubject){
	            	tvSubject = (TextView) vTicket.findViewById(R.id.tvSubject);
	            }
	            return tvSubject;
	        }
	        
	        public TextView getCreated(){
	            if(null == tvCreated){
	            	tvCreated = (TextView) vTicket.findViewById(R.id.tvCreated);
	            }
	            return tvCreated;
	        }
	        
	        public ImageView getArrow(){
	            if(null == ivArrow){
	            	ivArrow = (ImageView) vTicket.findViewById(R.id.ivArrow);
	            }
	            return ivArrow;
	        }
	    }
	}
	
	/**
	 * Implements raw Comparable, so compareTo casts its argument and throws ClassCastException for
	 * anything that is not a Ticket.
	 */
	private class Ticket implements Comparable{
		
		protected String sDepartment;
		protected String sSubject;
		protected String sMessage;
		protected String sPriority;
		protected String sCreated;
		protected String sReplied;
		protected String sWaiting;
		protected String sId;
		protected int iId;

		protected Ticket(String sDepartment, String sSubject, String sMessage, String sPriority, String sCreated, String sReplied, String sWaiting, String sId) {
			this.sDepartment = sDepartment;
			this.sSubject = sSubject;
			this.sMessage = sMessage;
			this.sPriority = sPriority;
			this.sCreated = sCreated;
			this.sReplied = sReplied;
			this.sWaiting = sWaiting;
			this.sId = sId;
			// The numeric form is kept only for sorting; sId remains the value that is displayed
			// and passed to SupportTicket.
			this.iId = Integer.valueOf(sId);
		}
		
		@Override
		public String toString() {
			// Returns the subject, so that is the text produced for the ticket wherever toString
			// is used.
			return this.sSubject;
		}

		// newest (highest id) first
		@Override
		public int compareTo(Object otherObject){
			 Ticket other = (Ticket)otherObject;
			 // Comparing the two ids directly instead of subtracting them avoids int overflow when
			 // the ids are far apart, for example with one very large id and one negative id.
			 return this.iId > other.iId ? -1 : (this.iId == other.iId ? 0 : 1);
		 }
	}
	
}
