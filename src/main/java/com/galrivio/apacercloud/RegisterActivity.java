/*
 * Registers a new account with the server whose base address comes from the application's
 * GlobalData. Pressing build first checks that the two password fields match, then posts the email
 * to isUserRegistered.php; only if the reply says the user does not exist does it post email and
 * password to UserRegister.php. Three LinearLayouts act as screen states: the form, an in-progress
 * panel shown while requests run, and a success panel, and every failure path swaps from
 * in-progress back to the form. On success the credentials go into GlobalData and the
 * "GalrivioCloudPref" preferences, and MainActivity is started with login extras before this
 * activity finishes.
 */
package com.galrivio.apacercloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galrivio.apacercloud.utils.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

	/**
	 * Screen states switched only by visibility; the build handler hides the form at once, so
	 * every path that returns to editing must hide the in-progress panel and show the form again.
	 */
	private LinearLayout llRegisterSuccess, llRegisterBuild, llRegister;
	private Button btnBuild, btnCancel;
	private EditText etEmail, etPassword, etConPassword;
	/**
	 * Read from GlobalData in onCreate; endpoint paths such as "/isUserRegistered.php" are
	 * appended to it as-is, leading slash included.
	 */
	private String mIPAddress;
    /**
     * Opened in onCreate and written only after a successful registration.
     */
    SharedPreferences pref; //Activity關閉後也能保存資料
	
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Cancel behaves like the back key and leaves without sending anything.
			onBackPressed();		
		}
	};
	private View.OnClickListener buildClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The in-progress panel is shown before validation, so each branch below restores the
			// form itself.
			llRegisterBuild.setVisibility(View.VISIBLE);
			llRegister.setVisibility(View.GONE);
			
			Logger.d(this, "build pressed");
			// Plain string equality, so two empty password fields also pass this check.
			if(etPassword.getText().toString().equals(etConPassword.getText().toString())){
				Logger.d(this, "PW confirmed");
				AsyncHttpClient client = new AsyncHttpClient();
				try {
					// The form body is built by hand with the email URL-encoded, e.g. "a+b@c"
					// becomes "idUser=a%2Bb%40c", matching the form content type given to post.
					StringEntity se = new StringEntity("idUser=" + URLEncoder.encode(etEmail.getText().toString(), "UTF-8"));
					// The handler runs asynchronously after onClick has returned.
					client.post(RegisterActivity.this, mIPAddress+"/isUserRegistered.php", se, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject jsonDev) {
							Logger.d(this, "set success:" + jsonDev);
								try {
									JSONObject data = jsonDev.getJSONObject("data");
									// A reply without data or userExists throws, and the catch
									// below leaves the in-progress panel showing.
									boolean userExists = data.getBoolean("userExists");
									if(!userExists){
										// Only a new account reaches the second request; the
										// in-progress panel stays until that one answers.
										UserRegister();
									}else{
										// Existing account: back to the form with an explanatory
										// dialog.
										llRegisterBuild.setVisibility(View.GONE);
										llRegister.setVisibility(View.VISIBLE);
										AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterActivity.this);
										dialog.setIcon(0);
										dialog.setTitle(R.string.register_error_account_exists);
										dialog.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										dialog.create();
										dialog.show();
									}
								} catch (JSONException e) {
								}
						}
						@Override
						public void onFailure(Throwable e, String content) {
							Logger.d(this, "set fail:" + content);
							// A transport or HTTP failure only logs and returns to the form, with
							// no dialog.
							llRegisterBuild.setVisibility(View.GONE);
							llRegister.setVisibility(View.VISIBLE);
						}
					});	
				} catch (IOException e) {
				}
			}else{
				// Mismatched passwords never reach the server.
				llRegisterBuild.setVisibility(View.GONE);
				llRegister.setVisibility(View.VISIBLE);
				AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterActivity.this);
				dialog.setIcon(0);
				dialog.setTitle(R.string.dialog_msg_pw_error);
				dialog.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.create();
				dialog.show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		// Optional email supplied by the starting activity; null leaves the field empty.
		String email =  getIntent().getStringExtra("email");
		
		GlobalData g = (GlobalData) getApplication();
		mIPAddress = g.mIPAddress;
		//=============UI===============
		llRegisterSuccess = (LinearLayout) findViewById(R.id.ll_register_success);
		llRegisterBuild = (LinearLayout) findViewById(R.id.ll_register_build);
		llRegister = (LinearLayout) findViewById(R.id.ll_register);
		etEmail = (EditText) findViewById(R.id.et_register_email);
		etPassword = (EditText) findViewById(R.id.et_register_pw);
		etConPassword = (EditText) findViewById(R.id.et_register_cpw);
		pref = getSharedPreferences("GalrivioCloudPref", MODE_PRIVATE);
		if(email != null){
			etEmail.setText(email);
		}
		
		//============取消按鈕============
		btnCancel = (Button) findViewById(R.id.btn_register_cancel);
		btnCancel.setOnClickListener(cancelClickListener);
		
		//============建立按鈕============
		btnBuild = (Button) findViewById(R.id.btn_register_build);
		btnBuild.setOnClickListener(buildClickListener);
	}
	
	/**
	 * Second step, reached only from the existence check: posts the credentials with every profile
	 * field empty and chooses among success, an input-field error and any other reply.
	 */
	private void UserRegister(){
		AsyncHttpClient client = new AsyncHttpClient();
		try {
		// Each profile key is sent with an empty value, so "a@b" with "pw" gives
		// "idUser=a%40b&password=pw&Fname=&Lname=" and so on through "&tel=".
		StringEntity se = new StringEntity("idUser="+URLEncoder.encode(etEmail.getText().toString(), "UTF-8")
			  + "&password=" + URLEncoder.encode(etPassword.getText().toString(), "UTF-8")
			  + "&Fname=" 
			  + "&Lname=" 
			  + "&birthDate=" 
			  + "&sex=" 
			  + "&country=" 
			  + "&city=" 
			  + "&code=" 
			  + "&add=" 
			  + "&tel=");
		client.post(RegisterActivity.this, mIPAddress+"/UserRegister.php", se, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonDev) {
				Logger.d(this, "set success:" + jsonDev);
					try {
						JSONObject data = jsonDev.getJSONObject("data");
						// All of data.userExists, msg and errorMessage must be present; a missing
						// one throws before any branch runs and the in-progress panel stays
						// visible.
						boolean userExists = data.getBoolean("userExists");
						String msg = jsonDev.getString("msg");
						String errmsg = jsonDev.getString("errorMessage");
						// Success needs userExists false and this exact message text; any other
						// wording falls through to the branches below.
						if(!userExists && msg.equals("User registration is successful")){
							// Shows the success panel before MainActivity is started.
							loginApp();
							((GlobalData) getApplication()).idUser = etEmail.getText().toString();
							((GlobalData) getApplication()).password = etPassword.getText().toString();
							SharedPreferences.Editor apcEdit = pref.edit();
							// Marks the first run done and keeps auto-login off while storing the
							// new credentials; commit writes synchronously.
							apcEdit.putBoolean("isFirst", false);
							apcEdit.putBoolean("isAutoLogin", false);
							apcEdit.putString("Account", etEmail.getText().toString());
							apcEdit.putString("Password", etPassword.getText().toString());
							apcEdit.commit();
							Intent intent = new Intent();
							intent.setClass(RegisterActivity.this, MainActivity.class);
							// These extras hand the fresh credentials to MainActivity for its
							// login.
							intent.putExtra("LoginMode", 0);
							intent.putExtra("Login", true);
							intent.putExtra("idUser", etEmail.getText().toString());
							intent.putExtra("password", etPassword.getText().toString());
							startActivity(intent);
							// Finishing removes this screen, so back from MainActivity does not
							// return here.
							finish();
						}else if(errmsg.equals("input field error")){
							llRegisterBuild.setVisibility(View.GONE);
							llRegister.setVisibility(View.VISIBLE);
							AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterActivity.this);
							dialog.setIcon(0);
							dialog.setTitle(R.string.register_email_error);
							dialog.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							dialog.create();
							dialog.show();
						}else{
							// Any other reply returns silently to the form.
							llRegisterBuild.setVisibility(View.GONE);
							llRegister.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
					}
			}
			@Override
			public void onFailure(Throwable e, String content) {
				Logger.d(this, "set fail:" + content);
				llRegisterBuild.setVisibility(View.GONE);
				llRegister.setVisibility(View.VISIBLE);
			}
		});	
		} catch (IOException e) {
		}
	}
	/**
	 * Hides the in-progress panel and reveals the success one; the form is already hidden by the
	 * build handler.
	 */
	private void loginApp() {
		llRegisterSuccess.setVisibility(View.VISIBLE);
		llRegisterBuild.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}

}
