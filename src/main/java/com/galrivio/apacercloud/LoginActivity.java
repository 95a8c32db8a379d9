/*
 * Signs a user in against a web API and, when the account has a device box, opens a peer-to-peer
 * tunnel to that box before starting MainActivity. On first launch a five-page ViewPager shows
 * four intro pages and then the login form; later launches show only the login form, prefilled
 * from SharedPreferences. Tapping login posts the typed credentials, stores the account's box list
 * in GlobalData, then either starts MainActivity in mode 0 when there is no box or runs
 * TutkTunneling on a worker thread. That thread reports back through tHandler, which either
 * finishes the login or shows an error that tears the port mappings down.
 */
package com.galrivio.apacercloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrivio.apacercloud.utils.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements P2PTunnelAPIs.IP2PTunnelCallback{
	
	String email;
	String password;
	/**
	 * Default base URL, replaced in onCreate by the value held in GlobalData; requests append a
	 * script name to it, as in "Login.php".
	 */
	String mIPAddress = "http://www.service.example/webapi/";
	
	GlobalData g;
	private P2PTunnelAPIs m_commApis = null;
	/**
	 * Session result of P2PTunnelAgent_Connect; it stays -1 until a connect is tried, and negative
	 * means no session. TUTKLoginProgress only opens MainActivity when it is zero or more.
	 */
	private int nStart = -1;
	/**
	 * Holds only the index of the last port mapping made, which is the port 80 one after a full
	 * TutkTunneling run.
	 */
	private int m_nMapIndex = -1;
	/**
	 * boxName and boxID are parallel arrays filled from the same "box" array, so entry i of each
	 * describes the same box.
	 */
	private String[] boxName;
	private String[] boxID;
	private String strUID;
	boolean userExists,userEnabled,pwdCorrect;
	
	/**
	 * Read from preferences, but every save path in this class writes false back.
	 */
	private boolean isAutoLogin = false;
	
	private Button btnLogin;
	private TextView tvError;
	private EditText etEmail;
	private EditText etPassword;
	private LinearLayout llVerified;
	private LinearLayout llVisible;
	private TextView tvForgetPW;
	private TextView tvRegister;
	private Button btnActivatedMachines;
	
	private ViewPager viewPager;
	private View loginView;
	private ImageView ivPageControl;
	
	private ProgressDialog mProgressDialog = null;
	
	SharedPreferences pref;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//判断是否是第一次打开
		
		Boolean isFirst = true;
		
        // The API object is built with this activity as its tunnel callback and is also stored in
        // GlobalData, so showErrorMessage and other screens work on the same agent.
        m_commApis = new P2PTunnelAPIs(this);
        int m_nInit = m_commApis.P2PTunnelAgentInitialize(64);

        // The initialize result is only logged; nothing below checks it before connecting.
        Logger.d(this, "P2PTunnel Initialize = " + m_nInit);
        g =(GlobalData)this.getApplication();
        g.m_commApis = m_commApis;
        mIPAddress = g.mIPAddress;
        
        pref = this.getSharedPreferences("GalrivioCloudPref",Activity.MODE_PRIVATE);
        if(pref!=null){
        	isFirst = pref.getBoolean("isFirst", true);
        	isAutoLogin = pref.getBoolean("isAutoLogin", false);
        	// The offline file list is stored as a count under "Offlinefiles" plus keys
        	// "Offlinefile0" to "Offlinefile" + (count - 1); a count of 2 reads Offlinefile0 and
        	// Offlinefile1. With a count of 0 no new list is created, so GlobalData keeps whatever
        	// list it already had.
        	g.offlineSet = pref.getStringSet("OfflineSet", new HashSet<String>());
        	int count = pref.getInt("Offlinefiles", 0);
        	Logger.d(this, "Offline init:"+count);
        	if(count > 0){
        		g.offlineList = new ArrayList<String>();
        	}
        	for(int i = 0; i < count; i++){
        		g.offlineList.add(pref.getString("Offlinefile"+i, ""));
        	}
        }
		
		
		// isFirst defaults to true, so a fresh install shows the welcome pager; every successful
		// login path stores false, so later launches go straight to the login form.
		if(isFirst){
			setContentView(R.layout.welcome_page_layout);
			welcomePage();
		}else{
			setContentView(R.layout.login_layout);
			loginPage();
		}
		
	}//end of onCreate
	
	
	/**
	 * Binds the widgets of the plain login layout and fills email and password from the "Account"
	 * and "Password" preferences saved by the last successful login.
	 */
	private void loginPage(){
		
		btnLogin = (Button) findViewById(R.id.btn_login);
		tvError = (TextView) findViewById(R.id.tv_login_error);
		etEmail = (EditText) findViewById(R.id.et_login_email);
		etPassword = (EditText) findViewById(R.id.et_login_password);
		if(pref!=null){
			etEmail.setText(pref.getString("Account", ""));
			etPassword.setText(pref.getString("Password", ""));
		}
		llVerified = (LinearLayout) findViewById(R.id.ll_login_verified);
		llVisible = (LinearLayout) findViewById(R.id.ll_visible);
		tvForgetPW = (TextView) findViewById(R.id.tv_forgot_pw);
		tvRegister = (TextView) findViewById(R.id.tv_login_register);
		btnActivatedMachines = (Button) findViewById(R.id.btn_activated_machines);
		
		viewSetListener();
		
	}
	
	/**
	 * Builds the first-launch pager: four intro pages made from one welcome_page layout with their
	 * texts and icons swapped, plus the login form as the fifth page. The login widgets are looked
	 * up in loginView rather than in the activity, because that view lives inside the pager and
	 * not in the content view; unlike loginPage, the fields are not prefilled.
	 */
	private void welcomePage(){
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		ivPageControl  = (ImageView) findViewById(R.id.iv_welcome_page_control);
		// Inflate views for ViewPager 
		LayoutInflater li = LayoutInflater.from(this);
		ArrayList<View> arrayView = new ArrayList<View>();
		// inflate welcome page
		View page1 = li.inflate(R.layout.welcome_page, null);
		// inflate login page
		this.loginView = li.inflate(R.layout.login_layout, null);
		// inflate welcome page 2
		View page2 = li.inflate(R.layout.welcome_page, null);
		TextView tvPage2Title = (TextView) page2.findViewById(R.id.tv_page_title);
		tvPage2Title.setText(R.string.welcome_page2_title);
		TextView tvPage2Detail = (TextView) page2.findViewById(R.id.tv_page_detail);
		tvPage2Detail.setText(R.string.welcome_page2_detail);
		// inflate welcome page 3
		View page3 = li.inflate(R.layout.welcome_page, null);
		TextView tvPage3Title = (TextView) page3.findViewById(R.id.tv_page_title);
		tvPage3Title.setText(R.string.welcome_page3_title);
		TextView tvPage3Detail = (TextView) page3.findViewById(R.id.tv_page_detail);
		tvPage3Detail.setText(R.string.welcome_page3_detail);
		// inflate welcome page 4
		View page4 = li.inflate(R.layout.welcome_page, null);
		TextView tvPage4Title = (TextView) page4.findViewById(R.id.tv_page_title);
		tvPage4Title.setText(R.string.welcome_page4_title);
		TextView tvPage4Detail = (TextView) page4.findViewById(R.id.tv_page_detail);
		tvPage4Detail.setText(R.string.welcome_page4_detail);
		// change icons for welcome pages 2 to 4
		ImageView ivPage2Icon = (ImageView) page2.findViewById(R.id.iv_page_icon);
		ImageView ivPage3Icon = (ImageView) page3.findViewById(R.id.iv_page_icon);
		ImageView ivPage4Icon = (ImageView) page4.findViewById(R.id.iv_page_icon);
		ivPage2Icon.setImageResource(R.drawable.p2_share);
		ivPage3Icon.setImageResource(R.drawable.p3_multicloud);
		ivPage4Icon.setImageResource(R.drawable.p4_backup);
		// add into array view for view adapter
		arrayView.add(page1);
		arrayView.add(page2);
		arrayView.add(page3);
		arrayView.add(page4);
		arrayView.add(this.loginView);
		ViewPagerAdapter adapter = new ViewPagerAdapter(this, arrayView, viewPager);
		viewPager.setAdapter(adapter);
		
		Button btnPageLogin = (Button) page1.findViewById(R.id.btn_page_login);
		// Only the first page's button is made visible here; pages 2 to 4 get the same listener
		// but keep whatever visibility their layout gives them.
		btnPageLogin.setVisibility(View.VISIBLE);
		btnPageLogin.setOnClickListener(toLoginPage);
		
		Button btnPageLogin2 = (Button) page2.findViewById(R.id.btn_page_login);
		Button btnPageLogin3 = (Button) page3.findViewById(R.id.btn_page_login);
		Button btnPageLogin4 = (Button) page4.findViewById(R.id.btn_page_login);
		
		btnPageLogin2.setOnClickListener(toLoginPage);
		btnPageLogin3.setOnClickListener(toLoginPage);
		btnPageLogin4.setOnClickListener(toLoginPage);
		
		tvError = (TextView) this.loginView.findViewById(R.id.tv_login_error);
		btnLogin = (Button) this.loginView.findViewById(R.id.btn_login);
		etEmail = (EditText) this.loginView.findViewById(R.id.et_login_email);
		etPassword = (EditText) this.loginView.findViewById(R.id.et_login_password);
		llVerified = (LinearLayout) this.loginView.findViewById(R.id.ll_login_verified);
		llVisible = (LinearLayout) this.loginView.findViewById(R.id.ll_visible);
		tvForgetPW = (TextView) this.loginView.findViewById(R.id.tv_forgot_pw);
		tvRegister = (TextView) this.loginView.findViewById(R.id.tv_login_register);
		btnActivatedMachines = (Button) this.loginView.findViewById(R.id.btn_activated_machines);
		
		viewSetListener();
	}
	
	/**
	 * Needs the widget fields bound first by loginPage or welcomePage, whichever layout is in use.
	 */
	private void viewSetListener(){
		btnLogin.setOnClickListener(loginClickListener);
		etEmail.setOnTouchListener(editTextTouchListener);
		etPassword.setOnTouchListener(editTextTouchListener);
		
		// if user click on text "Forget Password?"
		tvForgetPW.setOnClickListener(forgetPWClickListener);
		
		//if user click on text "register new account?"
		tvRegister.setOnClickListener(registerClickListener);
		
		//if user click on text "activate new machines"
		btnActivatedMachines.setOnClickListener(activatedMachineClickListener);
		
	}
	
	private View.OnTouchListener editTextTouchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch on either field hides the last error text. Returning false lets the
			// EditText still handle the touch, so focus and cursor keep working.
			tvError.setVisibility(View.INVISIBLE);
			return false;
		}
		
	};
	
	private View.OnClickListener toLoginPage = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Page index 4 is loginView, the last view added in welcomePage; false switches pages
			// without the scroll animation.
			viewPager.setCurrentItem(4, false);
		}
	};
	
	private View.OnClickListener activatedMachineClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, SetMachineActivity.class);
			// Passes the typed credentials along with "Login" set to true. onActivityResult does
			// not check the request code, so results from request 0 and from the register screen's
			// request 1 are handled alike.
			intent.putExtra("Login",true);
			intent.putExtra("idUser", etEmail.getText().toString());
			intent.putExtra("password", etPassword.getText().toString());
			startActivityForResult(intent, 0);
		}
	};
	
	private View.OnClickListener forgetPWClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, ResetPasswordActivity.class);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener registerClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, RegisterActivity.class);
			startActivityForResult(intent,1);
		}
	};
	
	/**
	 * Shows the waiting dialog, then posts the credentials asynchronously. The reply callbacks run
	 * later and either show an alert, open MainActivity directly, or hand off to TutkTunneling.
	 */
	private View.OnClickListener loginClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Show waiting dialog
			showWaitingDialog();
			llVisible.setVisibility(View.GONE);
			llVerified.setVisibility(View.VISIBLE);
			//This is for Edit text can't be empty!!!
			if(etPassword.getText().toString().equals("") || etEmail.getText().toString().equals("")){
				Logger.d(this, "___etPassword.getText().toString().equals()___");
				llVisible.setVisibility(View.VISIBLE);
				llVerified.setVisibility(View.GONE);
				mProgressDialog.dismiss();
			}else{
				AsyncHttpClient client = new AsyncHttpClient();
				try {
					// Both values are URL-encoded as UTF-8 so characters such as "&" or "=" in a
					// password cannot split the form body into extra fields.
					HttpEntity entity = new StringEntity("idUser="+URLEncoder.encode(etEmail.getText().toString(), "UTF-8")+"&password="+URLEncoder.encode(etPassword.getText().toString(), "UTF-8"));
					Logger.d(this, "entity:"+"idUser="+etEmail.getText().toString());
					Logger.d(this, "post address:"+mIPAddress+"Login.php");
					client.post(LoginActivity.this, mIPAddress+"Login.php" ,entity, "application/x-www-form-urlencoded", new JsonHttpResponseHandler(){
						@Override
						public void onSuccess(JSONObject jsonDev) {
							Logger.d(this, "set success:"+jsonDev);
							
							try {
								Logger.d(this, "try"+jsonDev);	
								// The alert for a wrong email or password keeps the waiting dialog
								// open until its confirm button is pressed. The back and search
								// keys are swallowed, so that button is the only way out.
								if(jsonDev.optString("errorMessage").equals("idUser or password error!")){
									Logger.d(this, "errorMessage user == null");
									
									AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
									
									dialog.setIcon(0);
									dialog.setTitle(R.string.login_error_mail_or_pw);
									dialog.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which) {
											mProgressDialog.dismiss();
											dialog.dismiss();
										}
									});
									dialog.setCancelable(false);
									dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
										@Override
										public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
											if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) return true;
											else return false;
											
										}
									});
									dialog.create();
									dialog.show();
								}
								// The three account flags are read from the "data" object; any
								// missing key throws JSONException and ends up in the offline
								// error message below.
								JSONObject jsonobj = jsonDev.getJSONObject("data");
								
								boolean userExists = jsonobj.getBoolean("userExists");
								boolean userEnabled = jsonobj.getBoolean("enabled");
								boolean pwdCorrect = jsonobj.getBoolean("passwordIsCorrect");
								
								if(userExists == true)
									Logger.d(this, "userExists:true");
								else
									Logger.d(this, "userExists:false");
								
								if(userEnabled == true)
									Logger.d(this, "userEnable:true");
								else
									Logger.d(this, "userEnable:false");
								
								if(pwdCorrect == true)
									Logger.d(this, "passwordIsCorrect:true");
								else
									Logger.d(this, "passwordIsCorrect:false");
								
								// Login only proceeds when the user exists, is enabled and the
								// password is correct; if any flag is false, nothing else happens
								// in this callback.
								if(userExists == true && userEnabled == true && pwdCorrect == true){
									Logger.d(this, "userExists && userEnable &&passwordIsCorrect");
									
									g.idUser = etEmail.getText().toString();
									g.password = etPassword.getText().toString();
									
									Logger.d(this, "Three:true");
									JSONArray jArray = jsonDev.getJSONArray("box");
									
									boxName = new String[jArray.length()];
									boxID = new String[jArray.length()];
										
									for(int i = 0; i < jArray.length(); i++){
										// Each element is read with getString and then parsed
										// again. This works whether the server sends the boxes as
										// objects or as JSON strings, because getString on an
										// object returns its JSON text.
										JSONObject jsonBox = new JSONObject(jArray.getString(i));
										boxName[i] = jsonBox.getString("Name");
										boxID[i] = jsonBox.getString("idACD");
									}	
									Logger.d(LoginActivity.this, "box number:"+boxID.length);
									if(boxID.length > 0)
										Logger.d(this, "boxID"+boxID[0]);
									g.uidArray = boxID;
									g.serverArray = boxName;
									// Only the first box is used for the tunnel. An empty list or
									// an empty first ID counts as having no box, and MainActivity
									// is opened with LoginMode 0 without any tunnel.
									if(boxID.length > 0 && !boxID[0].equals("")){
										strUID = boxID[0];
										g.strUID = strUID;
										Logger.d(this, "boxid:"+boxID[0]);
										TutkTunneling();
									}else{
										Logger.d(this, "errorMessage boxID == null");
										// The same preference keys are written by TutkTunneling,
										// so the next launch skips the welcome pages and prefills
										// the form either way.
										SharedPreferences.Editor apcEdit = pref.edit();
								    	apcEdit.putBoolean("isFirst",false);
								    	apcEdit.putBoolean("isAutoLogin", false);
								    	apcEdit.putString("Account", etEmail.getText().toString());
										apcEdit.putString("Password", etPassword.getText().toString());
								    	apcEdit.commit();
										// Dismiss waiting dialog
										mProgressDialog.dismiss();
										Intent intent = new Intent();
										intent.setClass(LoginActivity.this, MainActivity.class);
										intent.putExtra("LoginMode", 0);
										startActivity(intent);
									}
								}
							} catch (JSONException e) {
								// Disconnect is false here and in onFailure because no tunnel has
								// been opened at this point.
								showErrorMessage(getString(R.string.device_box_offline),false);
							}
						}
						@Override
						public void onFailure(Throwable error, String content) {
							Logger.d(this, "set fail:"+content);
							String strMSG = getString(R.string.device_box_offline);
							showErrorMessage(strMSG,false);
						}
					});
				} catch (IOException e1) {}
			
			Boolean error = true;
			if(error == false){
				tvError.setVisibility(View.VISIBLE);
				etEmail.setText("");
				etPassword.setText("");
				llVisible.setVisibility(View.VISIBLE);
				llVerified.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}else{
				// This runs as soon as the request is queued, not when the reply arrives, so the
				// form comes back while the waiting dialog still covers it.
				llVisible.setVisibility(View.VISIBLE);
				llVerified.setVisibility(View.GONE);
			}
			}
		}
	};

	
	/**
	 * Receives results from the TutkTunneling worker thread so that dialogs and activity starts
	 * happen on the thread the handler was created on. what 1 means the connect and both mappings
	 * succeeded; what 2 means one of them failed, and the error dialog then stops the mappings and
	 * disconnects.
	 */
	private Handler tHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				TUTKLoginProgress();
				break;
			case 2:
				String strMSG = getString(R.string.connect_error);
				showErrorMessage(strMSG, true);
				break;
			}
		}
	};
	
	
	public void UserParsing(){
		
	}
	
	
	/**
	 * Each call replaces mProgressDialog with a new dialog that cannot be cancelled.
	 * showErrorMessage and TUTKLoginProgress dismiss this field, so it has to be set before they
	 * run.
	 */
	public void showWaitingDialog(){
		mProgressDialog = new ProgressDialog(LoginActivity.this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.veritying));
		mProgressDialog.show();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}
	
//add tutk connect parameters  
	public void TutkTunneling(){   
		Logger.d(this,"Tunnel execute");
	    // Connecting and port mapping run on a new thread; the result is passed back only through
	    // tHandler messages.
	    new Thread(new Runnable(){
			 public void run() {
				 // The login details are saved before connecting, so they are kept even if the
				 // tunnel then fails.
				 SharedPreferences.Editor apcEdit = pref.edit();
			    	apcEdit.putBoolean("isFirst",false);
			    	apcEdit.putBoolean("isAutoLogin", false);
			    	apcEdit.putString("Account", etEmail.getText().toString());
					apcEdit.putString("Password", etPassword.getText().toString());
			    	apcEdit.commit();
			
	       	     String tutkuser = "Tutk.com";
	       	     String tutkpwd = "TUNNEL_PASSWORD";
	       	     // pad user and password to 64 characters each
	       	     for (int i = 0; tutkuser.length() < 64; ) {
	       		  tutkuser += "\0";
	       		  i++;
	       	     } 
	       	     for (int i = 0; tutkpwd.length() < 64; ) {
	       		  tutkpwd += "\0";
	       		  i++;
	       	     }
	       	     String strAuthData = tutkuser + tutkpwd;
	       	     boolean isError = false;
	       	     byte[] baAuthData = strAuthData.getBytes();
	       	     int[] pnErrFromDeviceCB = new int[1];

	       	     // strUID is the field set from the first box ID. The one-element array is an
	       	     // out-parameter that receives the device-side error code, which is only logged.
	       	     nStart = m_commApis.P2PTunnelAgent_Connect(strUID, baAuthData, baAuthData.length, pnErrFromDeviceCB);
	       	     Logger.d(this, "P2PTunnelAgent = " + nStart);
	       	     Logger.d(this, "P2PTunnelAgent Error message = " + pnErrFromDeviceCB[0]);
	       	     if (nStart >= 0) {
	       		      m_commApis.P2PTunnel_SetBufSize(nStart, 5120000);
	       		      // Maps local port 18080 to the box's port 8080 and local 10080 to its port
	       		      // 80. Either negative result marks an error, but the second call still runs,
	       		      // and m_nMapIndex ends up holding only the second index.
	       		      m_nMapIndex = m_commApis.P2PTunnelAgent_PortMapping(nStart, 18080, 8080);
	       		      if(m_nMapIndex < 0)
	       		    	  isError = true;
	           	      Logger.d(this, "P2PTunnelAPIs Port 8080 Mappring result = " + m_nMapIndex);
	       		      m_nMapIndex = m_commApis.P2PTunnelAgent_PortMapping(nStart, 10080, 80);      /* Web Port */
	           	      if(m_nMapIndex < 0)
	       		    	  isError = true;
	           	      Logger.d(this, "P2PTunnelAPIs Port 80 Mappring result = " + m_nMapIndex);
	       		      // This copy is the upper bound that showErrorMessage uses when stopping
	       		      // mappings; if the second mapping returns 1, indices 0 and 1 are stopped.
	       		      g.m_nMapIndex = m_nMapIndex;
	       	     }else {
	       		     isError = true;
	       	     }
	       	     if (isError) {
					Message msg = new Message();
					msg.what = 2;
					tHandler.sendMessage(msg);
	       	     } else {
					Message msg = new Message();
					msg.what = 1;
					tHandler.sendMessage(msg);
	       	     }
	        }
	    }).start();
	}
	
	
	/**
	 * Closes the waiting dialog and shows msg with one button. When disconnect is true, pressing
	 * it stops every mapping index from 0 up to g.m_nMapIndex inclusive and then disconnects
	 * session 0. If g.m_nMapIndex is negative the loop does not run, but the disconnect still
	 * does.
	 */
	private void showErrorMessage(String msg, final boolean disconnect){
		mProgressDialog.dismiss();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(0);
		alert.setMessage(msg);
		alert.setNeutralButton("\u78ba\u5b9a", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(disconnect){
					for (int i=0; i<=g.m_nMapIndex; i++) {
						Logger.d(this, "onBackPressed m_nMapIndex" + i);
						g.m_commApis.P2PTunnelAgent_StopPortMapping(i);
					}
					g.m_commApis.P2PTunnelAgent_Disconnect(0);
				}
				dialog.dismiss();
			}
		});
		alert.show();
	}
	
	/**
	 * Runs on the handler after a successful tunnel setup. It opens MainActivity with LoginMode 1
	 * (tunnel mode, as opposed to 0 for no box) only when nStart shows a session; otherwise it
	 * just closes the dialog.
	 */
	public void TUTKLoginProgress(){
		Logger.d(this, "tutk login called, nStart = "+nStart);
		if (nStart >= 0) {
			mProgressDialog.dismiss();
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, MainActivity.class);
			intent.putExtra("LoginMode",1);
			startActivity(intent);
		}else{
			mProgressDialog.dismiss();
		}
	}
		
		
	/**
	 * Both tunnel callbacks only log; the login flow relies on the return values in TutkTunneling
	 * instead.
	 */
	@Override
	public void onTunnelStatusChanged(int nErrCode, int nSID) {
		Logger.d(this, "nErrCode:"+nErrCode+" SID:"+nSID);
	}
	@Override
	public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo object) {
		Logger.d(this, "get remote ip:"+object.getRemoteIP());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child screen returns credentials with "Login" true in its extras. They are put into
		// the form and TutkTunneling runs with the current strUID, without going through the
		// Login.php request again.
		if(RESULT_OK == resultCode){
			if(data.getExtras().getBoolean("Login")){
				etEmail.setText(data.getExtras().getString("idUser"));
				etPassword.setText(data.getExtras().getString("password"));
				Logger.d(this, "email:"+data.getExtras().getString("idUser"));
				TutkTunneling();
			}else{
				Logger.d(this, "data didn't came back");
			}

		}
		
	}

	
	/**
	 * Serves a fixed list of already inflated views; pages are added to and removed from the pager
	 * but never re-created. It also acts as the pager's page listener, to update the page
	 * indicator.
	 */
	private class ViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{
		private ArrayList<View> arrayView;
		private Context mContext;
		private ViewPager viewPager;
		
		public ViewPagerAdapter(Context ctx, ArrayList<View> arrayView, ViewPager pager){
			this.mContext = ctx;
			this.arrayView = arrayView;
			this.viewPager = pager;
			// The constructor registers the adapter as the pager's listener, so building it is
			// enough to get the dot updates.
			this.viewPager.setOnPageChangeListener(this);
		}
		
		
		@Override
		public int getCount() {
			return arrayView.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so a page matches its key
			// only when they are the same object.
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager)container).removeView(arrayView.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {	
			((ViewPager)container).addView(arrayView.get(position));
			return arrayView.get(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			Logger.d(LoginActivity.this, "onPageScrollStateChanged : "+state);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			Logger.d(LoginActivity.this, "onPageScrolled : "+position+"&"+positionOffset+"&"+positionOffsetPixels);
			// position is the leftmost page shown during a scroll, so the dot image changes as
			// soon as a page fully settles or a swipe back starts. Positions 0 to 4 match the five
			// views added in welcomePage; any other value leaves the image unchanged.
			switch(position){
			case 0:
				ivPageControl.setImageResource(R.drawable.dot_tutorial_1);
				break;
			case 1:
				ivPageControl.setImageResource(R.drawable.dot_tutorial_2);
				break;
			case 2:
				ivPageControl.setImageResource(R.drawable.dot_tutorial_3);
				break;
			case 3:
				ivPageControl.setImageResource(R.drawable.dot_tutorial_4);
				break;
			case 4:
				ivPageControl.setImageResource(R.drawable.dot_tutorial_5);
				break;
			}
		}
		
		@Override
		public void onPageSelected(int position) {
			Logger.d(LoginActivity.this, "onPageSelected : "+position);
		}
	}
	
}
