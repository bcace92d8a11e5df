/*
 * Top-level settings screen. onCreate loads the entries, initialises the SessionManager singleton
 * and calls refreshPreferences, which shows either the login and register entries or the logout,
 * change-password and, when needed, bind-phone entries. onPreferenceTreeClick matches navigation
 * entries by object identity and account entries by key. Login and register start with request
 * code 1, and onActivityResult calls refreshPreferences again for that code. The about and
 * recommend dialogs go through showDialog ids; the feedback and logout dialogs are built inline.
 */
package cn.m15.isms.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.account.PhoneBinder;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.activity.BindPhoneNumberActivity;
import cn.m15.isms.activity.HelpWebViewActivity;
import cn.m15.isms.activity.LoginActivity;
import cn.m15.isms.activity.RegisterActivity;
import cn.m15.isms.util.VersionUtils;

public class MainPreference extends PreferenceActivity {
	private Preference uiPreference;
	private Preference notifyPreference;
	private Preference networkPreference;
	private Preference helpPreference;
	private Preference aboutPreference;
	private Preference plusPreference;
	private Preference updatePreference;
	private Preference feedbackPreference;
	Preference loginPreference;
	Preference registerPreference;
	Preference amendPasswordPreference;
	Preference logoutPreference;
	private Preference recommendUrlPreference;
	PreferenceScreen preferenceScreen;

	private AlertDialog aboutDialog;
	private Dialog recommendDialog;

	SessionManager userSession;
	Preference bindPhonePreference;
	private PhoneBinder accountActions;
	ProgressDialog progressDialog;
	Thread worker;

	LayoutInflater inflater;

	
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the activity.
	 */
	Handler handler = new MainPreferenceHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addPreferencesFromResource(R.xml.main_preference);

		ListView listView = getListView();
		listView.setDivider(getResources().getDrawable(R.drawable.preference_divider_bg));
		listView.setCacheColorHint(Color.TRANSPARENT);

		registerPreference = findPreference("user_register");
		loginPreference = findPreference("user_login");
		amendPasswordPreference = findPreference("amend_password");
		logoutPreference = findPreference("user_logout");

		preferenceScreen = (PreferenceScreen) findPreference("main_preference");
		uiPreference 			 = findPreference("pref_key_ui");
		notifyPreference 		 = findPreference("pref_key_notify");
		networkPreference 		 = findPreference("pref_key_network");
		helpPreference 			 = findPreference("pref_key_help");
		aboutPreference 		 = findPreference("pref_key_about");
		plusPreference 			 = findPreference("pref_key_plus");
		updatePreference         = findPreference("pref_key_examine_updata");
		feedbackPreference		 = findPreference("pref_key_feedback");
		bindPhonePreference      = findPreference("pref_key_bind_phone");
		recommendUrlPreference   = findPreference("pref_key_recommend_url");
		// The binder's dialogs and saved-state checks back the register, change-password and
		// bind-phone entries.
		accountActions 			 = new PhoneBinder(this);

		userSession = SessionManager.getInstance();
		userSession.init(this);
		// The first layout of the account entries depends on whether the session is logged in.
		refreshPreferences();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen mainPreference,
			Preference preference) {
		if (preference == uiPreference) {
			Intent t = new Intent(this, UiPreference.class);
			this.startActivity(t);
		} else if (preference == notifyPreference) {
			Intent t = new Intent(this, NotifyPreference.class);
			this.startActivity(t);
		} else if (preference == plusPreference) {
			Intent t = new Intent(this, PlusPreference.class);
			this.startActivity(t);
		} else if(preference == networkPreference){
			Intent y = new Intent(this, IchatPreference.class);
			this.startActivity(y);
		} else if(preference == helpPreference) {
			Intent t = new Intent(this, HelpWebViewActivity.class);
			this.startActivity(t);
		}else if(preference == aboutPreference){
			// Tapping About while its dialog is already showing is ignored.
			if(aboutDialog!=null&&aboutDialog.isShowing()){
				return true;
			}
			// Activity.showDialog creates the dialog through onCreateDialog only the first time an
			// id is used, and reuses it afterwards.
			showDialog(SHOWABOUT);
	
		}else if(preference == recommendUrlPreference) {
			this.showDialog(SHOWMSGPOP);
		}

		else if (null!=updatePreference&&updatePreference.equals(preference)) {
				Intent t=new Intent(this, UpdatePreference.class);
				this.startActivity(t);
		}
			else if (feedbackPreference==preference) {
				
				View layout = this.getLayoutInflater().inflate(R.layout.feedback, null);
				AlertDialog feedbackDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.feedback_context)					
						.setView(layout)
						.show();
				
				EditText contactEdit =(EditText)layout.findViewById(R.id.title_edit);
				EditText contentEdit =  (EditText)layout.findViewById(R.id.context_edit);
				Button button = (Button)layout.findViewById(R.id.submit_button);
				// The submit listener gets both fields and the dialog, so it can read the input
				// and close the dialog.
				button.setOnClickListener(new FeedbackSubmitListener(this,contactEdit,contentEdit,feedbackDialog));
				
	    }else if(preference.getKey().equals("user_login")){
	    	
	    	// Request code 1 makes onActivityResult refresh the account entries after login.
	    	startActivityForResult(new Intent(this, LoginActivity.class),1);
	    	
	    }else if(preference.getKey().equals("amend_password")){
	    	
	    	accountActions.showBindDialog();
		
		}else if(preference.getKey().equals("user_register")){
			
			// If a saved check exists, the binder's selector is shown instead of the register
			// screen.
			if(accountActions.isCheckSaved()){
				accountActions.showCheckSelector();
			}else{
				startActivityForResult(new Intent(this, RegisterActivity.class),1);
			}
			
		}else if(preference.getKey().equals("user_logout")) {
			
			new AlertDialog.Builder(this)
												 .setTitle(R.string.auto_logout)
												 .setMessage(R.string.login_out)
												 .setPositiveButton(android.R.string.ok, new MainPreferenceConfirmListener(this))
												 .setNegativeButton(android.R.string.cancel, new MainPreferenceNoOpListener(this))
												 .show();
			
		}else if(preference.getKey().equals("pref_key_bind_phone")){
			// A saved binding opens the binder's selector; otherwise the bind screen starts
			// directly.
			if(accountActions.isBindSaved()){
				accountActions.showBindSelector();
			}else{
				startActivity(new Intent(this, BindPhoneNumberActivity.class));
			}
			
		}
			// Every click returns false, so the framework's default handling of the preference
			// still runs after these branches.
			return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is ignored, so the entries are refreshed whether login or registration
		// succeeded or was cancelled.
		if (requestCode == 1) {
			refreshPreferences();
		}
	}

	private void refreshPreferences(){
		// The three logged-in-only entries are always removed before being re-added by state.
		// Removing an entry that isn't present has no effect.
		preferenceScreen.removePreference(logoutPreference);
		preferenceScreen.removePreference(amendPasswordPreference);
		preferenceScreen.removePreference(bindPhonePreference);
		
		if(userSession.isLoggedIn()){
			preferenceScreen.removePreference(loginPreference);
			preferenceScreen.removePreference(registerPreference);

			preferenceScreen.addPreference(logoutPreference);
			preferenceScreen.addPreference(amendPasswordPreference);	
			// The bind entry appears only when the session has no phone number stored.
			if( TextUtils.isEmpty(userSession.getPhoneNumber())){
				preferenceScreen.addPreference(bindPhonePreference);
			}
			// Notifies the activity that its content changed after the entries were rebuilt.
			onContentChanged();
		}
	}

  /**
   * Dialog ids passed to showDialog and handled in onCreateDialog.
   */
  static final int SHOWABOUT=3;
  static final int SHOWMSGPOP = 2;
  protected static final int SHOWPROGRESS = 1;

  
  @Override
	protected Dialog onCreateDialog(int id) {
		switch(id){
		case SHOWABOUT:
			
			// The version name gets a "v" prefix, so "1.2" shows as "v1.2".
			String strAbout = "v"+VersionUtils.getVersionName(this);
			
			LayoutInflater factory = LayoutInflater.from(this);
			final View about = factory.inflate(R.layout.about, null);
			((TextView)about.findViewById(R.id.version)).setText(strAbout);
			
			aboutDialog = new AlertDialog.Builder(this)
			 .setTitle(R.string.about)
			 .setIcon(R.drawable.ic_help)
			 .setView(about).show();
			 return aboutDialog;
		case SHOWMSGPOP:
			View menuView = inflater.inflate(R.layout.main_menu, null,false);
			ListView listView = (ListView)menuView.findViewById(R.id.main_menu_list);
			listView.setOnItemClickListener(new LinkItemClickListener(this));
			listView.setAdapter(new MainMenuAdapter(this));
		
			recommendDialog = new Dialog(this);
			recommendDialog.setTitle(R.string.catreconmend_issi_to_freinds);
			recommendDialog.setContentView(menuView);
			recommendDialog.show();
			return recommendDialog ;
			
		case SHOWPROGRESS:
			progressDialog = new ProgressDialog(this);  
			progressDialog.setMessage(getString(R.string.updatingtip));
			progressDialog.setIndeterminate(true);  
			progressDialog.setCancelable(true);  
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The cancel listener handles the user dismissing the spinner.
			progressDialog.setOnCancelListener(new UpdateCancelListener(this));
			return progressDialog;
		}
		
		// Unknown ids produce no dialog.
		return null;
	}

}
