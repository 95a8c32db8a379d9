/*
 * Sends a password-reset request for the entered email to ForgetPassword.php under the base
 * address held in GlobalData. Two panels stand for the states: the email form and a confirmation,
 * with the title text changing alongside them. Send posts the email asynchronously; a reply whose
 * data.userExists is true shows the confirmation, and a transport failure restores the form.
 * Cancel and OK both act as the back key.
 */
package com.galrivio.apacercloud;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrivio.apacercloud.utils.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity {

	/**
	 * Mutually exclusive panels; resetPWSuccess and the failure callback each set both of them
	 * together with the title.
	 */
	private LinearLayout llResetOK, llResetPW;
	private EditText etEmail;
	private TextView tvResetTitle;
	/**
	 * Set in onCreate before any listener is attached, so every send sees it.
	 */
	String mIPAddress;
	
	private View.OnClickListener clickCancelOrOK = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	private View.OnClickListener clickSend = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AsyncHttpClient client = new AsyncHttpClient();
			try {
				// Same hand-built form body as registration, carrying only idUser, URL-encoded as
				// UTF-8.
				StringEntity se = new StringEntity("idUser=" + URLEncoder.encode(etEmail.getText().toString(), "UTF-8"));
				client.post(ResetPasswordActivity.this, mIPAddress+"/ForgetPassword.php", se, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject jsonDev) {
						Logger.d(this, "set success:" + jsonDev);
						try {
							// A reply without data throws and is ignored, leaving the form as it
							// was.
							JSONObject data = jsonDev.getJSONObject("data");
							// the mail goes out only to an existing user; a reply without the flag throws, skipping the success view
							if(data.getBoolean("userExists"))
								resetPWSuccess();
						} catch (JSONException e) {
						}
					}
					@Override
					public void onFailure(Throwable e, String content) {
						Logger.d(this, "set fail:" + content);
						// Failure puts all three views back into the form state, even if an
						// earlier send had shown the confirmation.
						llResetOK.setVisibility(View.GONE);
						tvResetTitle.setText(R.string.reset_pw_title);
						llResetPW.setVisibility(View.VISIBLE);
					}
				});	
			} catch (IOException e) {
			}
			// the success view waits for the server's answer above
			Boolean error = true;
			if(!error){
				resetPWSuccess();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pw_layout);

		GlobalData g = (GlobalData) getApplication();
		mIPAddress = g.mIPAddress;
		llResetOK = (LinearLayout) findViewById(R.id.ll_reset_ok);
		llResetPW = (LinearLayout) findViewById(R.id.ll_reset_pw);
		tvResetTitle = (TextView) findViewById(R.id.tv_reset_pw_title);
		etEmail = (EditText) findViewById(R.id.et_reset_pw_email);
		Button btnCancel = (Button) findViewById(R.id.btn_reset_cancel);
		btnCancel.setOnClickListener(clickCancelOrOK);
		Button btnSend = (Button) findViewById(R.id.btn_reset_send);
		btnSend.setOnClickListener(clickSend);
		Button btnOK = (Button) findViewById(R.id.btn_reset_ok);
		btnOK.setOnClickListener(clickCancelOrOK);
	}
	/**
	 * Confirmation state: shows the OK panel, switches the title to the success text and hides the
	 * form.
	 */
	private void resetPWSuccess(){
		llResetOK.setVisibility(View.VISIBLE);
		tvResetTitle.setText(R.string.reset_pw_title_success);
		llResetPW.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reset_password, menu);
		return true;
	}

}
