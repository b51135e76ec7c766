/*
 * Runs the landing screen: it wires the order, airports, info and loyalty buttons and shows a
 * carousel of remote images in a ViewPager. The pager, spacer image and indicator are looked up in
 * onActivityCreated, which the fragment lifecycle runs before onStart, so setupSlideShow can use
 * them. onStart wires the buttons and starts the slideshow. The selectedRestaurants and
 * selectedAirports flags record which flow was last entered, so switching flows resets
 * AppContext.merchants. A CheckFileExistTask counts the available images, and its callback sets
 * the page count and attaches AwesomePagerAdapter, which builds one image view per page.
 */
package com.alrotec.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.models.SiMerchant;
import com.alrotec.utils.AspectRatioImageView;
import com.alrotec.utils.CheckFileExistTask;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.ArrayList;

public class LandingPageFragment extends BaseFragment {
	
	private Button orderNowButton;
	private AwesomePagerAdapter awesomeAdapter;
    private ViewPager awesomePager;
    private AspectRatioImageView placerImage; 
    private CirclePageIndicator mIndicator;   
    private Button airportsButton;
    private Button infoButton;
	private Button loyaltyNowButton;
    /**
     * Set in onStart. The click handlers and the adapter rely on it, so none of them works before
     * onStart.
     */
    private LandingPageActivity context;
    /**
     * Holds the shared prefix that each carousel URL is built from; the page number and ".png" are
     * appended to it.
     */
    private String[] files;
    private String absolutePath;
    private String packageName;
    /**
     * Serves as the adapter's page count and stays 0 until the check task reports back, so the
     * pager is empty until then.
     */
    private int limitAmountImages = 0;
    /**
     * Becomes true only when at least one image was found; while it stays false, every onStart
     * repeats the image check.
     */
    private boolean hasImages = false;
	/**
	 * Together with selectedAirports, shows which flow was last opened; gotoMenu and
	 * gotoMerchantDetail clear both flags.
	 */
	private boolean selectedRestaurants; 
	private boolean selectedAirports; 
	private Handler handler;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		handler = new Handler();
		
		return inflater.inflate(R.layout.landing_page_fragment, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		getArguments();
		context = (LandingPageActivity) getActivity();
		
		
		orderNowButton = (Button) getView().findViewById(R.id.orderNowButton);
		context.setTypefaceWithCustomFont(orderNowButton);
		orderNowButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A solo app skips merchant selection and orders straight from its single
				// merchant's menu.
				if(AppContext.isSoloApp()){
					handleSoloAppOrdering();			
		        }else{
		        	
		        	// Coming from the airport flow resets AppContext.merchants before the merchant
		        	// list opens. Afterwards the airport choice is cleared and the flags mark the
		        	// restaurant path.
		        	if(selectedAirports){
		        		AppContext.merchants = new ArrayList<SiMerchant>();
		        	}
		        	
		    		Intent intent = new Intent();
		    		intent.setClass(context, SelectMerchant.class);
		    		startActivity(intent);
		    		
		    		AppContext.selectedAirport = null;
		    		selectedRestaurants = true; 
		    		selectedAirports = false; 
		        }
				
			}
		});
		
		final Activity activity = getActivity();
		loyaltyNowButton = (Button) getView().findViewById(R.id.loyaltyNowButton);
		context.setTypefaceWithCustomFont(loyaltyNowButton);
		
		loyaltyNowButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Captured as a final local so the anonymous listener can pass the hosting
				// activity along.
				context.loyaltyChosenFromClosedState(activity);
			}
		});
		
		if(AppContext.supportsAirports()){
			setupAirportsButton();
		}
		
		
		if(AppContext.isSoloApp()){
			setupInfoButton();
		}
				
		// The loyalty button stays visible when either hasFullLoyaltyIntegration() or
		// hasLoyaltyLite() is true; if both are false it is hidden.
		if((!AppContext.hasFullLoyaltyIntegration()) && (!AppContext.hasLoyaltyLite())){
			loyaltyNowButton.setVisibility(View.GONE);
		}
		
		setupSlideShow();
		
	}
		
	public void onSaveInstanceState (Bundle outState){
	    super.onSaveInstanceState(outState);
	}
	
	private void setupAirportsButton(){
		
		airportsButton = (Button) getView().findViewById(R.id.airportsButton);
		context.setTypefaceWithCustomFont(airportsButton);
		
		airportsButton.setVisibility(View.VISIBLE);
		airportsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// This mirrors the order button: if the previous flow was restaurants, the
				// merchant list is reset before the airport picker opens.
				if(selectedRestaurants){
	        		AppContext.merchants = new ArrayList<SiMerchant>();
	        	}
				
				Intent intent = new Intent();
				intent.setClass(context, SelectAirport.class);
				startActivity(intent);
				
				selectedAirports  = true; 
				selectedRestaurants = false; 
				
			}
		});
		
	}
	
	private void setupInfoButton(){
		infoButton = (Button) getView().findViewById(R.id.infoButton);
		context.setTypefaceWithCustomFont(infoButton);
		
		infoButton.setVisibility(View.VISIBLE);
		infoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// If no merchant is loaded, the solo merchant's menu is fetched first and the
				// detail screen opens on success. A failure is ignored, so nothing happens on that
				// tap.
				if(AppContext.selectedMerchant != null){
					gotoMerchantDetail();
				}else{
					WebService merchantsService = new WebService();
					merchantsService.delegate= new WebServiceDelegate(){
						public void serviceSucceededWithObject(WebService service, Object object) {
							gotoMerchantDetail();
						}
						public void serviceFailedWithObject(Object object) {}
					};
					SiMerchant merchant = new SiMerchant();
					merchant.merchantId = ""+AppContext.soloAppMerchantId();
					merchantsService.getMerchantMenu(merchant, false);
				}
			}
		});
	}
	
	private void setupSlideShow(){
		
		packageName = getActivity().getApplicationContext().getPackageName();
		final StringBuilder urlPath = new StringBuilder();
		urlPath.append(AppContext.localServer("com.alrotec.products/", "https://s3.amazonaws.com/com.alrotec.products/"));
		urlPath.append(packageName);
		urlPath.append("/mobile/carousel-images/android/carousel_");
		
		// Stored in a field because loadImageIntoView builds every page URL from it later.
		absolutePath = urlPath.toString();
		
		if(!hasImages){
			// check & count files exist
			CheckFileExistTask task = new CheckFileExistTask(new CheckFileExistTask.AsyncResponse() {
				
				@Override
				public void processFinish(boolean output, int totalImages){
					
					// Example: totalImages 3 gives three pages with no need to set hasImages
					// again, and the indicator is attached because the count is above 1. With one
					// image, the page shows without dots; with 0, the adapter has no pages.
					limitAmountImages = totalImages;
					if(limitAmountImages > 0){
						hasImages = true;
					}
					
					awesomeAdapter = new AwesomePagerAdapter();
				    awesomePager.setAdapter(awesomeAdapter);
				    
				    if(limitAmountImages > 1){
				    	mIndicator.setViewPager(awesomePager);
					} 
					
				}
			},getActivity());
			
			// Clears the spacer image while the count is pending.
			placerImage.setImageResource(android.R.color.transparent);
			task.execute(urlPath.toString(),"5");
				
		}
		
	}
	
	private void handleSoloAppOrdering(){
		    	
    	// Same fetch-then-navigate pattern as the info button, ending in the menu instead of
    	// merchant detail.
    	if(AppContext.selectedMerchant != null){
    		gotoMenu();
    	}else{
    		WebService merchantsService = new WebService();
    		merchantsService.delegate= new WebServiceDelegate(){
    			public void serviceSucceededWithObject(WebService service, Object object) {
    				gotoMenu();
    			}
    			public void serviceFailedWithObject(Object object) {}
    		};
    		SiMerchant merchant = new SiMerchant();
    		merchant.merchantId = ""+AppContext.soloAppMerchantId();
    		merchantsService.getMerchantMenu(merchant, false);
    	}		
	}
	
	private void gotoMenu(){
    	Intent intent = new Intent();
    	intent.setClass(context, MenuListView.class);
    	startActivity(intent);
    	
    	// Clearing both flags means the next restaurant or airport choice won't reset
    	// AppContext.merchants.
    	selectedRestaurants = selectedAirports  = false; 
	}
	
	private void gotoMerchantDetail(){
    	Intent intent = new Intent();
    	intent.setClass(context, MerchantDetail.class);
    	startActivity(intent);
    	
    	selectedRestaurants = selectedAirports  = false; 
	}
	
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		awesomePager = (ViewPager)getView().findViewById(R.id.images);
		placerImage =  (AspectRatioImageView)  getView().findViewById(R.id.imageSpacer);
		mIndicator = (CirclePageIndicator) getView().findViewById(R.id.indicator);
	}
	
	/**
	 * Pages are plain AspectRatioImageViews; each view object is also the page's key, which is why
	 * isViewFromObject compares identity.
	 */
	private class AwesomePagerAdapter extends PagerAdapter{
		public int getCount() {
			return limitAmountImages;
		}
		
		public Object instantiateItem(ViewGroup collection, int position) {
			AspectRatioImageView iv = new AspectRatioImageView(context);
			
			try {
				// If loading fails, the exception is only printed and an empty view is still
				// added, so the page count stays consistent.
				loadImageIntoView(position, iv);
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			collection.addView(iv, 0);
			return iv;
		}

		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		public void finishUpdate(ViewGroup arg0) {}
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}
		/**
		 * Returning null means the pager keeps no adapter state across recreation.
		 */
		public Parcelable saveState() {return null;}
		public void startUpdate(ViewGroup container) {}
	}
	
	private void loadImageIntoView(int position, AspectRatioImageView iv) throws IOException{
		
		// Pages are 0-based but file names are 1-based: position 0 loads carousel_1.png, and
		// position 2 loads carousel_3.png.
		String image_url = absolutePath+String.valueOf(position+1)+".png";
		
		iv.setImageUrl(image_url);
		
	}
}
