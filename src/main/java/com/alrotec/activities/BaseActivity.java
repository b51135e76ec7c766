/*
 * Serves as the shared base for the app's activities: lifecycle bookkeeping, action bar title,
 * notification and in-app message overlays. It keeps two counters in AppContext: one goes up in
 * onCreate and down in onDestroy, the other up in onResume and down in onPause. On resume,
 * subclasses that opt in show any pending notification once in a dialog, then clear it. The
 * handle*Support methods wrap a subclass's content in a FrameLayout with a fresh InAppMessageView
 * on top. The newInAppMessageWithTitle overloads fill that view, slide it in and hide it after a
 * delay. processInAppMessages schedules every queued message from AppContext at staggered times
 * and then clears the queue.
 */
package com.alrotec.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.utils.TypefaceSpan;
import com.alrotec.widget.InAppMessageView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {

    /**
     * These swipe thresholds are in pixels (speed in pixels per second) and are used by
     * subclasses' fling detection. A fling must travel more than 120 across, drift at most 250
     * vertically, and move faster than 200.
     */
    protected static final int SWIPE_MIN_DISTANCE        = 120;
    protected static final int SWIPE_MAX_OFF_PATH        = 250;
    protected static final int SWIPE_THRESHOLD_VELOCITY  = 200;

    public boolean             showing                   = false;
    protected boolean          checkoutShowing;
    
    /*
     * Set if this activity implements the simpleRewardr package.
     * Initially set to false.
     */
    protected boolean          simpleRewardr             = false;
    /*
     * Set if this activity should be the one displaying pending mobile event notifications.
     * Initially set to false.
     */
    protected boolean          checkPendingNotification  = false;
    
    /**
     * This flag is static, so all activities share one value.
     */
    protected static boolean   shouldDisplayAchievements = false;
    
    /**
     * Holds this same activity; the font and title helpers read resources through it.
     */
    private Activity           context;

    protected InAppMessageView inAppMessageView;

    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Counts this activity as created. onDestroy lowers the count, so every subclass must call
        // super in both methods to keep the count balanced.
        AppContext.initContext(this);
        
        AppContext.incrementActivityCount();
        
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.YUM_BACKGROUND_COLOR)));
        
        ActionBar ab = getActionBar();
        if( ab != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        // This message view belongs to no layout. The handle*Support wrappers replace it with one
        // that is added to their frame, so only activities that use a wrapper can show messages on
        // screen.
        inAppMessageView = new InAppMessageView(this);
        inAppMessageView.setVisibility(View.INVISIBLE);
        
        context = this;
        Log.e("Alrotec Incrementing for ", AppContext.getActivityCount() + " " + getClass().toString());
    
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes the activity. Any other item goes to the default
        // handling.
        boolean result = false;
        if( item.getItemId() == android.R.id.home ) {
        	finish();
        	result = true;
        } 
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }
    
    @Override
    public void finish() {
        super.finish();
        // Every close resets the app's current status to an empty string, whichever path led to
        // finish.
        AppContext.setCurrentStatus("");
    }
    
    public void onDestroy() {
        super.onDestroy();
        AppContext.decrementActivityCount();
        
        Log.e("Alrotec Decrementing for ", AppContext.getActivityCount() + " " + getClass().toString());
    }
    
    public void onRestart() {
        super.onRestart();
    }
    
    public void onResume() {
        super.onResume();
        
        // Paired with the decrement in onPause, so the counter tracks how many activities are
        // between resume and pause.
        AppContext.incrementStartActivityCount();
        Log.e("Alrotec ON Resume for ", AppContext.startActivityCount + " " + getClass().toString());
                
        // Only subclasses that set checkPendingNotification to true show pending notifications, so
        // a notification appears in one chosen screen.
        if( checkPendingNotification ) {
            checkPendingNotification();
        }
        
    }
    
    private void checkPendingNotification() {
        // A title alone or a message alone is enough to show the dialog.
        if( !TextUtils.isEmpty(AppContext.pendingNotificationTitle) || !TextUtils.isEmpty(AppContext.pendingNotificationMessage) ) {
            displayPendingNotification();   
        }
    }
    
    private void displayPendingNotification() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(AppContext.pendingNotificationTitle).setMessage(AppContext.pendingNotificationMessage).setPositiveButton(android.R.string.ok, null).create();
        dialog.show();
        
        // Both fields are cleared after showing, so the same notification isn't shown again on the
        // next resume.
        AppContext.pendingNotificationTitle = null;
        AppContext.pendingNotificationMessage = null;
    }
    
    
    public void setTypefaceWithCustomFont(TextView t) {
        // The font name comes from a string resource. An empty name, or a typeface that can't be
        // loaded, leaves the current typeface unchanged.
        final String FONTNAME = context.getResources().getString(R.string.YUM_HEADER_AND_PRIMARY_BUTTON_FONT);
        if (FONTNAME != null && FONTNAME.length() > 0) {
            Typeface tf = TypefaceSpan.getTypeface(this, FONTNAME);
            if (tf != null) {
                t.setTypeface(tf);
            }
        }
    }
    
    public void setTypefaceWithCustomFont(Button b) {
        final String FONTNAME = context.getResources().getString(R.string.YUM_HEADER_AND_PRIMARY_BUTTON_FONT);
        if (FONTNAME != null && FONTNAME.length() > 0) {
            Typeface tf = TypefaceSpan.getTypeface(this, FONTNAME);
            if (tf != null) {
                b.setTypeface(tf);
            }
        }
    }
    
    /**
     * Does nothing when there is no action bar. A null title falls back to the app name, and the
     * custom font, when set, spans the whole title.
     */
    protected void setActionBarTitle(String title) {
            ActionBar ab = getActionBar();
            if (ab != null) {
            	if( title == null )
            		title = getResources().getString(R.string.app_name);
            	
            	final String FONTNAME = context.getResources().getString(R.string.YUM_HEADER_AND_PRIMARY_BUTTON_FONT);
            	if ( FONTNAME != null && FONTNAME.length() > 0 ) {
            	    SpannableString s = new SpannableString(title);
            	    s.setSpan(new TypefaceSpan(this, FONTNAME), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	    ab.setTitle(s);
            	} 
            	else {
            	    ab.setTitle(title);
            	}
            }
        
    }
    
    public void onPause() {
    	super.onPause();
        AppContext.decrementStartActivityCount();
        Log.e("ON Pause for ", (AppContext.startActivityCount) + " " + getClass().toString());
    }
	
	public void toggleRewardrView(boolean open) {
		//Implement in subclass activity
	}
	
	public void newInAppMessageWithTitle(String title, String message, int resourceId, boolean showOnClick) {	    
	    // Messages from this overload always stay up for 5 seconds.
	    inAppMessageView.setShowRewardOnClick(showOnClick);
        inAppMessageView.setInfo(title, message, resourceId);
        newInAppMessageWithTitle(5);
	}
	
	public void newInAppMessageWithTitle(String title, String message, String url, int secs, boolean showOnClick) {
        inAppMessageView.setShowRewardOnClick(showOnClick);
        inAppMessageView.setInfo(title, message, url);
        newInAppMessageWithTitle(secs);    
	}
	
	// Slides the in-app message view in and hides it again after the given number of seconds
	private void newInAppMessageWithTitle(int secs) {
        Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        
        final Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        
        // The view is made visible before the slide-in starts. The delay is secs * 1000 ms, so 5
        // gives 5000 ms before it is hidden and slides out.
        inAppMessageView.setVisibility(View.VISIBLE);
        inAppMessageView.startAnimation(slideIn);
        inAppMessageView.postDelayed(new Runnable() {
            public void run() {
                inAppMessageView.setVisibility(View.INVISIBLE);
                inAppMessageView.startAnimation(slideOut);
            }
        }, secs * 1000);
	}
	
	public void updateRewardrButtonCount() {
	    //Subclass can implement this for the rewardr button in actionbar
	}

    /**
     * Makes the checkbox's parent visible, then saves the checkbox's new state to the given
     * sharing setting on each click.
     */
    private void setupActivityCheckbox(final String setting, final CheckBox checkboxview) {
        View container = (View)checkboxview.getParent();
        container.setVisibility(View.VISIBLE);        
        checkboxview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (checkboxview.isChecked()) {
                    AppContext.updateSharingSetting(setting, true);
                } else {
                    AppContext.updateSharingSetting(setting, false);
                }
            }
        });
        
    }

    protected void setupMyAlrotecButton(View viewTreeInstance) {
        
    }
    
    protected void setupMakeFavoriteButton(View viewTreeInstance) {
        // Works only when the given view tree contains a favoriteButton; otherwise nothing is
        // wired.
        final ImageButton favorite = (ImageButton)viewTreeInstance.findViewById(R.id.favoriteButton);
        if( favorite != null ) {
            favorite.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    showMakeFavorite();
                }
            });
        }
    }

    protected void showMakeFavorite() {
        AppContext.showNameYourFavoriteButton(this,false);        
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
    }

    /**
     * With no frame given, the content is wrapped in a new full-size frame that is returned. With
     * a frame given, the content is returned as it is and the overlay is added to that frame,
     * which should already hold the content.
     */
    protected View handleMyAlrotecSupport(View contentView, FrameLayout frameLayout) {
        View v = null;
        if( frameLayout == null ) {
            frameLayout = new FrameLayout(this);
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            frameLayout.setLayoutParams(frameLayoutParams);
            frameLayout.addView(contentView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            v = frameLayout;
        } else {
            v = contentView;
        }

        v.setBackgroundColor(this.getResources().getColor(R.color.YUM_BACKGROUND_COLOR));
        inAppMessageView = new InAppMessageView(this);
        inAppMessageView.setVisibility(View.INVISIBLE);
        frameLayout.addView(inAppMessageView);
        return v;

    }

    protected View handleCheckoutSupport(View content) {

        content.setBackgroundColor(this.getResources().getColor(R.color.YUM_BACKGROUND_COLOR));

        FrameLayout frameView = new FrameLayout(this);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        frameView.setLayoutParams(frameLayoutParams);
        
        // Children are added in order: checkout layout, then content, then message view.
        // FrameLayout draws later children on top, so the message overlay covers both.
        getLayoutInflater().inflate(R.layout.checkout_layout, frameView, true);
        
        frameView.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        inAppMessageView = new InAppMessageView(this);
        inAppMessageView.setVisibility(View.INVISIBLE);
        frameView.addView(inAppMessageView);
        return frameView;
    }
	
	/*
	 * Wraps the activity content in a frame with an in-app message overlay.
	 */
	protected View handleRewardrOnlySupport(View activityContent) {
		FrameLayout frameView = new FrameLayout(this);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        frameView.setLayoutParams(frameLayoutParams);
        
        // The overlay is added after the content so that it draws on top of it.
        frameView.addView(activityContent);
        
        inAppMessageView = new InAppMessageView(this);
        inAppMessageView.setVisibility(View.INVISIBLE);
        frameView.addView(inAppMessageView);
        
        return frameView;
	}
	
	protected void processInAppMessages() {
	    try {
            // A message missing any of the four keys is skipped, but its index still counts toward
            // later delays.
            for( int i = 0; i < AppContext.messages.length(); i++ ) {
                JSONObject object = AppContext.messages.getJSONObject(i);
                
                if( object.has("user_message_title") && object.has("user_message") && object.has("image_url") && object.has("duration") ) {
                    final String title = object.getString("user_message_title");
                    final String description = object.getString("user_message");
                    final String imageUrl = object.getString("image_url");
                    final int duration = object.getInt("duration");
                    
                    // Messages start 5500 ms apart by index; for example, i=0 shows at once and
                    // i=2 after 11000 ms. Each shows for its own duration in seconds.
                    int timeInMs = 5500 * i;
                    
                    final Timer timer = new Timer();
                    // Set a Timer to delay showing the message until each point achievement has ended.
                    // Roughly 5 seconds + a little extra UI time.
                    timer.schedule(new TimerTask() {
                        
                        public void run() {
                            // The timer runs on its own thread, so the view work is posted to the
                            // UI thread.
                            runOnUiThread(new Runnable() {
                                
                                public void run() {
                                    newInAppMessageWithTitle(title, description, imageUrl, duration, true);
                                }
                            });
                            // One task per timer, so its thread ends here.
                            timer.cancel();
                        }
                    }, timeInMs);
                }
            }
            // Messages are cleared once all are scheduled. A JSONException clears them too, so
            // the ones already scheduled are not shown again.
            AppContext.clearMessages();
        } catch (JSONException e) {
            
            e.printStackTrace();
            AppContext.clearMessages();
        }
	}
	
}
