/*
 * Lists airports from AppContext.getAirports in a ListView supplied by the
 * SiServiceActivityListView base class. Each resume fetches the airports again through the
 * inherited service. On a reply the adapter refreshes and the list scrolls to its second row.
 * Tapping the left part of a row stores that airport in AppContext.selectedAirport and opens
 * SelectMerchant with isAirport set to true. launchingNewIntent blocks repeated launches until the
 * next resume.
 */
package com.alrotec.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.models.SiAirport;

import java.util.ArrayList;

public class SelectAirport extends SiServiceActivityListView implements WebServiceDelegate, AdapterView.OnItemClickListener {
	
	private AirportListAdapter  airportListAdapter;
	private ListView airportList;
	private boolean launchingNewIntent;
	private boolean gettingAirports = false;
	/**
	 * Used to post the scroll after notifyDataSetChanged, so that the list has been rebuilt before
	 * setSelection runs.
	 */
	private Handler mHandler = new Handler();
	
    private SelectAirport context = this;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        context = this;
		
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears any menu chosen earlier.
		AppContext.selectedMenu=null;
		// Reset on every return to this screen, so a row can launch SelectMerchant again.
		this.launchingNewIntent = false;
		// A fetch still running counts for this resume. gettingAirports is cleared when the
		// request completes, so every later resume fetches again.
		if (!gettingAirports) {
			// Both delegate callbacks clear gettingAirports, so a fetch that has finished never
			// blocks the next one.
			this.runGetAirports();
		} else {
			gettingAirports = false;
		}
	}
	
	@Override
	public ListView getListView(Activity _context) {
		airportList = new ListView(_context);
		airportList.setBackgroundColor(getResources().getColor(R.color.YUM_BACKGROUND_COLOR));
        this.setupEmptyGrabsFocus();
        airportList.setDivider(getResources().getDrawable(R.drawable.separator_shape));
		return airportList;
	}

	@Override
	public String getTitleText() {
		return "Airports";
	}

	@Override
	protected void bindListViewToAdapter(Activity _context, ListView listView) {
		airportListAdapter = new AirportListAdapter(_context, listView);
		listView.setOnItemClickListener(this);
	}
	
	public void serviceFailedWithObject(Object error) {
		gettingAirports = false;
	}

	public void serviceSucceededWithObject(WebService service, Object response) {
		gettingAirports = false;
		airportListAdapter.notifyDataSetChanged();
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Index 1 is the second airport, not the first.
				airportList.setSelection(1);
			}
		});

	}
	
	public class AirportListAdapter extends BaseAdapter {
		private Activity _context;
		private int _selectedIndex;

		public AirportListAdapter(Activity context, ListView listView) {
			_context = context;
			listView.setAdapter(this);
		}

		public void setSelected(int index) {
			_selectedIndex = index;
			this.notifyDataSetChanged();
		}

		// BaseAdapter methods
		public int getCount() {
			// The count is read from AppContext on every call, so notifyDataSetChanged is enough
			// to show newly fetched airports.
			return getAirports().size();
		}

		public Object getItem(int position) {
			return getAirports().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			AirportCellView cellRenderer;
			
			if (convertView == null) {
				// A new row is built only when there is no recycled view. Otherwise the old row is
				// refilled by display.
				cellRenderer = this.new AirportCellView();
			} else {
				cellRenderer = (AirportCellView) convertView;
			}
			
			boolean beingDisplayed = _selectedIndex == position;
			cellRenderer.display(position, beingDisplayed);
			return cellRenderer;
		}
		
		private class AirportCellView extends LinearLayout {
			
			private SiAirport airport;
			
			private AirportCellView airportCellView;
			private View cellView;
			
			public AirportCellView() {
				super(_context);
				_createUI();
			}
			
			private void _createUI() {
				airportCellView = this;
				
				airportCellView.setOrientation(HORIZONTAL);
				
				    cellView = _context.getLayoutInflater().inflate(R.layout.airport_cell, null);
				    // The weights split each row: 0.45 for the airport cell and 0.55 for the
				    // choice view.
				    cellView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.45f));
				
				View buyLaterView = _context.getLayoutInflater().inflate(R.layout.airport_choice, null);
			    buyLaterView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0.55f));
	
		        
		        airportCellView.addView(cellView);
		        airportCellView.addView(buyLaterView);
		 
		        
		        cellView.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						// Only the airport cell has a click listener, and the airport it uses is
						// whichever one display last bound to this row.
						AppContext.selectedAirport = airport;
						showMerchants();
					}
				});
		         
		       
			}
			
			private void showMerchants() {
				// A fast double tap would otherwise start SelectMerchant twice. The flag stays
				// true until onResume.
				if (!launchingNewIntent) {
					launchingNewIntent = true;
					final Intent intent = new Intent();
					intent.setClass(context, SelectMerchant.class);
					intent.putExtra("isAirport",true);
					startActivity(intent);
				}
			}
			
			public void display(int position, boolean isSelected) {
				
				TextView titleView = (TextView)findViewById(R.id.airportName);
				TextView addressView = (TextView)findViewById(R.id.airportCode);
								
				airport = (SiAirport) getItem(position);
				
				titleView.setText(airport.name);
				addressView.setText(airport.code);
				
				// The selection indicator is hidden on every row, whatever isSelected is.
				airportCellView.findViewById(R.id.airportSelectView).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Empty, because row clicks are handled by the cell's own listener.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
	}
	
	private void runGetAirports() {
		// Set before the request and cleared by both delegate callbacks.
		this.gettingAirports = true;
		service.getAirports();
	}

	private ArrayList<SiAirport> getAirports() {
		return AppContext.getAirports();
	}

	

}
