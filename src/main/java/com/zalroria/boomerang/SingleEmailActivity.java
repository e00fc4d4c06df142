/*
 * Shows one email in full, identified by an EmailId bundle and an optional trash-or-spam flag from
 * the starting intent. The email is read from memory when cached; otherwise it is fetched through
 * fromQuickest and fills the view when it arrives. The email field is shared by the star handler
 * and the async callbacks, and star taps do nothing until it is set. Starring updates the icon at
 * once and reverts it if storage reports failure. Tapping the subject closes the screen.
 */
package com.zalroria.boomerang;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.ui.EmailViewBuilder;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;

public class SingleEmailActivity extends AppCompatActivity {

	@Override
	protected void onStart() {
		super.onStart();
		App.getTracker().sendView("Single Email");
		getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());
	}
	
    /**
     * EMAIL_ID carries a Bundle, not a string; EmailId.make turns it back into an id.
     */
    public static final String EMAIL_ID = "com.zalroria.boomerang.SingleEmailActivity.EmailId";
    public static final String IS_TRASH_OR_SPAM = "com.zalroria.boomerang.SingleEmailActivity.IsTrashOrSpam";
    
    /**
     * Null until the email loads; after each star change it is replaced by the copy re-read from
     * memory.
     */
    private Email email;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_email);
		
        // Basic setup
        Intent previousIntent = getIntent();
        boolean isTrashOrSpam = previousIntent.getBooleanExtra(IS_TRASH_OR_SPAM, false);
        EmailId emailId = EmailId.make(previousIntent.getBundleExtra(EMAIL_ID));
        StorageFacade storage = Locator.getStorageFacade();
        final TextView subject = findViewById(R.id.single_email_subject);
        final ImageButton star = findViewById(R.id.single_email_star);
        
        ViewTreeObserver vto = subject.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override
		    public void onGlobalLayout() { 
		        ViewTreeObserver obs = subject.getViewTreeObserver(); 
		        // The listener removes itself on the first call with text so truncation runs once. The setText
		        // below would otherwise trigger another layout pass.
		        if (subject.getText().length() == 0) {
		        	return;
		        }
		        obs.removeGlobalOnLayoutListener(this);
		        // Keeps the subject to three lines by cutting at the end of the third line (index
		        // 2) and replacing the last three characters with "...". Example: if that line
		        // ends at character 120, characters 0 to 116 are kept plus "...", 120 in all.
		        if(subject.getLineCount() > 3) {
		        	final int lineEndIndex = subject.getLayout().getLineEnd(2);
		        	final String text = subject.getText().subSequence(0, lineEndIndex - 3) + "...";
		        	subject.setText(text);
		        }
		    } 
		});
        
        subject.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        Fonts.makeLight(subject);

		star.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The icon flips before the storage call so the tap shows at once, and the
				// callback flips it back only when the result is false.
				if (email != null) {
					toggleStar(!email.isStarred());
					StorageFacade storage = Locator.getStorageFacade();
					AsyncResult<Boolean> callback = new AsyncResult<Boolean>() {
						@Override
						public void onResult(Boolean result) {
							if (!result) {
								toggleStar(!email.isStarred());
							}
						}
					};
					// The branch tests the state before the change. Afterwards the email is
					// re-read from memory so later taps see the stored state.
					if (email.isStarred()) {
						storage.unstarEmail(email.getId(), callback);
						email = storage.getEmailById(email.getId()).fromMemory();
						InAppNotification.showToast(R.string.message_unstarred);
						App.getTracker().sendEvent("Single email view", "Unstar", null, null);
					} else {
						storage.starEmail(email.getId(), callback);
						email = storage.getEmailById(email.getId()).fromMemory();
						InAppNotification.showToast(R.string.message_starred);
						App.getTracker().sendEvent("Single email view", "Star", null, null);
					}
				}
			}
		});
        
        // If we're in the trash or spam, don't show functional star
        if (isTrashOrSpam) {
        	// INVISIBLE rather than GONE keeps the button's space in the layout.
        	star.setVisibility(View.INVISIBLE);
        }
        
        // Get email
        email = storage.getEmailById(emailId).fromMemory();
        if (email != null) {
            populateEmail(email);
        } else {
        	// On a cache miss, loading is asynchronous. Until onResult sets email, star taps are
        	// ignored and the subject stays empty.
        	Locator.getStorageFacade().getEmailById(emailId).fromQuickest(new AsyncResult<Email>() {
    			@Override
    			public void onResult(Email result) {
    				email = result;
    		        populateEmail(email);
    			}
    		});
        }
    }
    
    /**
     * Setting the subject text triggers the layout listener from onCreate, which truncates it. The
     * builder renders the body into single_email with analytics under "Single email view", then
     * collapse is turned off.
     */
    private void populateEmail(Email email) {
    	TextView subject = findViewById(R.id.single_email_subject);
    	subject.setText(email.getSubject());
        
        toggleStar(email.isStarred());
        
		EmailViewBuilder builder = new EmailViewBuilder(findViewById(R.id.single_email), email, this);
		builder.setAnalyticsCategory("Single email view");
		builder.render();
		builder.disableCollapse();
    }
    
    /**
     * Only changes the icon between filled and empty; the stored star state is left untouched.
     */
    private void toggleStar(boolean isFull) {
    	ImageButton star = findViewById(R.id.single_email_star);
    	star.setImageResource(isFull? R.drawable.star_full : R.drawable.star_empty);
    }
}
