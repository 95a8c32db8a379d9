/*
 * Walks the user through activating a device. The user picks wired or wireless setup. Wireless
 * setup can join the device to a Wi-Fi access point through its web forms at the phone's gateway
 * address. The flow then checks a start code, logs in or creates an account, and registers the
 * device with the server at mIPAddress. Last, it opens a peer-to-peer tunnel and starts
 * MainActivity. nowPage and isNext form a small state machine: buttons set isNext and call
 * changePage. Server calls chain through their success callbacks and share one mProgressDialog and
 * the page-three and page-five text fields.
 */
package com.galrivio.apacercloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galrivio.apacercloud.utils.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the tunnel callback so P2PTunnelAPIs can report tunnel status and session changes to
 * this activity; both callbacks only log what they receive.
 */
public class SetMachineActivity extends Activity implements P2PTunnelAPIs.IP2PTunnelCallback{

	/**
	 * Created and initialised in onCreate, then used by TutkTunneling for the connect and by
	 * TUTKLoginProgress for port mapping, so it must exist before either runs.
	 */
	private P2PTunnelAPIs m_commApis = null;
	/**
	 * Result of P2PTunnelAgent_Connect, written on the worker thread in TutkTunneling and read on
	 * the main thread in TUTKLoginProgress after the handler message arrives; it stays -1 until a
	 * connect returns.
	 */
	private int nStart = -1;
	/**
	 * Holds only the result of the most recent port-mapping call, so the first mapping's result is
	 * overwritten by the second.
	 */
	private int m_nMapIndex = -1;
	private String strUID = "YOUR_DEVICE_UID_HERE";	//default device UID, replaced by the scanned QR code or the login result
	
	private AlertDialog alertdialog;
	/**
	 * Rows for the access-point list, keyed by the six names listItem binds: check, ssid,
	 * security_icon, signal, channel and security. Every adapter listItem creates wraps this same
	 * list object, so it is cleared and refilled in place rather than replaced.
	 */
	private List<Map<String, Object>> wifiList=new ArrayList<Map<String,Object>>();
	private String [] boxName , boxID;
	/**
	 * ipaddr is the gateway address that QueryWiFiList computes and connectToAP posts to, so the
	 * list must be queried before connecting. mIPAddress is the server base copied at startup;
	 * script names such as Login.php are appended to it directly.
	 */
	String ipaddr,mIPAddress;
	/**
	 * Input is replaced each time the password dialog opens; connectToAP and the reconnect path
	 * read whatever text it holds at the moment they run.
	 */
	private EditText Input,etDialogInput1,etDialogInput2;
	/**
	 * isNext gives changePage its direction, isWireless chooses between the two page sequences,
	 * and isLogin, when true, lets the flow skip the account page and start registration directly.
	 */
	private Boolean isWireless,isNext,isLogin;
	/**
	 * Current step: 0 network choice, 1 start of wireless setup, 2 shown once the access-point
	 * list arrives, 3 machine name and start code, 4 shown after the code is accepted, 5 account,
	 * 6 startup. Wired mode uses only 0, 3, 5 and 6.
	 */
	private int nowPage;
	private LinearLayout llToolBar,llActionBar,
						 llPage0,llPage1,
						 llPage1Error,llPage2,llPage3,llPage4,llPage5,
						 llStartup,llStartFailed,llStartSucceed,
						 llCancelPrevious,llNext;
	private Button btnCancelPrevious,btnNext,
					btnPage3SelectWiFi,btnPage4QRCode;
	private CheckBox cb;
	private EditText etPage3WiFiPW,etPage4MachineName,etPage4StartCode,etPage5Email,etPage5PW;
	private ListView lvPage3WiFi;
	private TextView tvStartFailedMessage,tvStartSucceedMachineName,tvStartSucceedUserName,tvPage2MachineName,tvPage2ProductNo;
	private ImageView ivPageControl;
	private SimpleAdapter simpleAdapter;
	private ProgressDialog mProgressDialog;
	private String Code;
	/**
	 * Request code passed with the scanner intent and matched again in onActivityResult to
	 * recognise its reply.
	 */
	protected static final int ZXING_SCAN = 0;
	
	//SharedPreferences
	SharedPreferences pref;
	GlobalData g;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_machine_layout);
		
		//TUTK
		m_commApis = new P2PTunnelAPIs(this);
		// The initialisation result is only logged; the flow continues whatever value comes back.
		int m_nInit = m_commApis.P2PTunnelAgentInitialize(64);
		Logger.d(this, "P2PTunnel Initialize = " + m_nInit);
		
		//Get IPAddress
		g = ((GlobalData) getApplication());
		mIPAddress=g.mIPAddress;
		//init offlineSet and offlineList
		pref=getSharedPreferences("GalrivioCloudPref", Context.MODE_PRIVATE);
		if(pref!=null){
			g.offlineSet=pref.getStringSet("OfflineSet", new HashSet<String>());
			// Offline file names are stored as a count under Offlinefiles plus one entry per
			// index; a count of 2 reads Offlinefile0 and Offlinefile1. With a count of 0 the
			// existing offlineList is left as it was.
			int count=pref.getInt("Offlinefiles", 0);
			Logger.d(this, "Offline init:"+count);
			if(count>0)g.offlineList=new ArrayList<String>();
			for(int i=0;i<count;i++){
				g.offlineList.add(pref.getString("Offlinefile"+i, ""));
			}	
		}
		
		//Page
		llToolBar = (LinearLayout)findViewById(R.id.ll_machine_tool_bar);
		llActionBar = (LinearLayout)findViewById(R.id.ll_machine_action_bar);
		llPage0=(LinearLayout)findViewById(R.id.ll_machine_page0);
		llPage1=(LinearLayout)findViewById(R.id.ll_machine_page1);
		llPage1Error=(LinearLayout)findViewById(R.id.ll_machine_page1_error);
		// These fields do not follow the layout ids: llPage2 holds ll_machine_page3, llPage3 holds
		// ll_machine_page4 and llPage4 holds ll_machine_page2. changePage works only with the
		// field names.
		llPage2=(LinearLayout)findViewById(R.id.ll_machine_page3);
		llPage3=(LinearLayout)findViewById(R.id.ll_machine_page4);
		llPage4=(LinearLayout)findViewById(R.id.ll_machine_page2);
		llPage5=(LinearLayout)findViewById(R.id.ll_machine_page5);
		llStartup=(LinearLayout)findViewById(R.id.ll_machine_startup);
		llStartFailed=(LinearLayout)findViewById(R.id.ll_machine_start_failed);
		llStartSucceed=(LinearLayout)findViewById(R.id.ll_machine_start_succeed);
		
		// Starts from a known state: every panel hidden, then page 0 and the action bar shown,
		// with no direction, wired mode and no login assumed.
		settingInvisible();
		nowPage=0;
		isNext = false;
		isWireless = false;
		isLogin=false;
		llPage0.setVisibility(View.VISIBLE);
		llActionBar.setVisibility(View.VISIBLE);
						
		//Btn CancelPrevious					
		llCancelPrevious=(LinearLayout)findViewById(R.id.ll_machine_cancel_or_previous);
		// The layout and the button inside it share one listener, so a tap on either one moves
		// back a step.
		llCancelPrevious.setOnClickListener(cancelPreviousClickListener);			
		btnCancelPrevious = (Button)findViewById(R.id.btn_machine_cancel_or_previous);
		btnCancelPrevious.setOnClickListener(cancelPreviousClickListener);
		
		//Btn Next		
		btnNext = (Button)findViewById(R.id.btn_machine_next);
		btnNext.setOnClickListener(nextClickListener);
		llNext=(LinearLayout)findViewById(R.id.ll_machine_next);
		llNext.setOnClickListener(nextClickListener);
		
		//iv PageControl
		ivPageControl = (ImageView)findViewById(R.id.iv_machine_pagecontrol);
		
		//Wireless
		LinearLayout llWireless = (LinearLayout)findViewById(R.id.ll_network_wireless);
		llWireless.setOnClickListener(wirelessClickListener);
		
		//Wired
		LinearLayout llWired = (LinearLayout)findViewById(R.id.ll_network_wired);
		llWired.setOnClickListener(wiredClickListener);				
				
		Button btnPage1Continue = (Button)findViewById(R.id.btn_machine_page1_continue);
		// Continue and the error panel's Refresh both start the Wi-Fi scan under a waiting dialog,
		// so a failed scan can be retried from the same place.
		btnPage1Continue.setOnClickListener(continueClickListener);
		
		Button btnPage1Refresh = (Button)findViewById(R.id.btn_machine_page1_error_refresh);
		btnPage1Refresh.setOnClickListener(continueClickListener);
		
		tvPage2MachineName = (TextView)findViewById(R.id.tv_machine_page2_machine_name);
		tvPage2ProductNo = (TextView)findViewById(R.id.tv_machine_page2_product_number);
				
		lvPage3WiFi = (ListView)findViewById(R.id.lv_wifi);
		// Binds the list to wifiList while it is still empty; QueryWiFiList fills it later and
		// binds it again.
		listItem();	
		etPage4MachineName = (EditText)findViewById(R.id.et_machine_page4_machine_name);
		etPage4StartCode = (EditText)findViewById(R.id.et_machine_page4_start_code);
		btnPage4QRCode = (Button)findViewById(R.id.btn_machine_page4_qr_code);
		btnPage4QRCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Asks an external barcode scanner app for a QR code; its reply arrives in
				// onActivityResult under ZXING_SCAN.
				Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN");
				scanIntent.putExtra("SCAN_MODE","QR_CODE_MODE");
				startActivityForResult(scanIntent, ZXING_SCAN);
			
			}
		});
		
		etPage5Email = (EditText)findViewById(R.id.et_machine_page5_email);
		etPage5PW = (EditText)findViewById(R.id.et_machine_page5_pw);
		
		// The launching intent must carry an extras bundle. When its Login flag is true, the
		// account page is prefilled with the user id and password passed in.
		Bundle bundle = this.getIntent().getExtras();
		if(bundle.getBoolean("Login")){
			Logger.d(this, "savedInstanceState.getBoolean");
			etPage5Email.setText(bundle.getString("idUser"));
			etPage5PW.setText(bundle.getString("password"));
		}			

		Button btnStartFailedReset = (Button)findViewById(R.id.btn_machine_start_failed_reset);
		// The reset button on the failure panel leads back to the start-code page through
		// startFailedResetClickListener.
		btnStartFailedReset.setVisibility(View.VISIBLE);
		btnStartFailedReset.setOnClickListener(startFailedResetClickListener);
		
		tvStartFailedMessage = (TextView)findViewById(R.id.tv_machine_start_failed);
		
		tvStartSucceedMachineName = (TextView)findViewById(R.id.tv_machine_start_succeed_machine_name);
		tvStartSucceedUserName = (TextView)findViewById(R.id.tv_machine_start_succeed_username);
		
		Button btnStartSucceed = (Button)findViewById(R.id.btn_machine_start_succeed);
		btnStartSucceed.setOnClickListener(completeClickListener);
	}
	
	/**
	 * Creates a new non-cancellable progress dialog and stores it in mProgressDialog, replacing
	 * the earlier reference. Callbacks dismiss whichever dialog the field holds when they run.
	 */
	public void showWaitingDialog(){
		mProgressDialog = new ProgressDialog(this);
		//設定是否可用點選或搖晃取消
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	/**
	 * Builds a SimpleAdapter that maps each row key to a view in item_select_wifi in matching
	 * order, check to iv_wifi_choose, ssid to tv_wifi and so on. Calling it again, as
	 * QueryWiFiList does, installs a fresh adapter and click listener over the same wifiList.
	 */
	private void listItem()
	{
		String[] ContentItem = new String[] {"check","ssid","security_icon","signal","channel","security"};
		lvPage3WiFi.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("WebDAV",wifiList.get(position).get("security")+"");
				//secured access points ask for a password
				if(wifiList.get(position).get("security_icon")!=""){
					showInputAlert(position);
				}
			}
		}	
		);	
		simpleAdapter=new SimpleAdapter(this,wifiList,R.layout.item_select_wifi,ContentItem,new int[]{R.id.iv_wifi_choose,R.id.tv_wifi,R.id.iv_security,R.id.iv_wifi_signal,R.id.iv_wifi_channel,R.id.tv_wifi_security});
		lvPage3WiFi.setAdapter(simpleAdapter);
}
	/**
	 * Asks for the password of the access point at index num, titled with its SSID. Confirm passes
	 * the same index to connectToAP, which reads the typed text from Input.
	 */
	private void showInputAlert(final int num){
		
			AlertDialog.Builder b = new AlertDialog.Builder(SetMachineActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			
			Input = new EditText(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			Input.setLayoutParams(lp);
			Input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			b.setView(Input);
			b.setIcon(0);
			b.setTitle(wifiList.get(num).get("ssid").toString());
			b.setMessage(getString(R.string.dialog_msg_input_wep_pw));
			b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	
			b.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					connectToAP(num);
				}
			});
	
			alertdialog=b.create();
			alertdialog.show(); 
		}
		
		/**
		 * Posts the chosen access point to the device's web form at the gateway address with basic
		 * authentication. SSID and password go through URLEncoder, which turns a space into +,
		 * while security uses Uri.encode, which turns it into %20. The channel is sent exactly as
		 * the scan reported it.
		 */
		private void connectToAP(final int num){
			final AsyncHttpClient client = new AsyncHttpClient();
			StringEntity se;
			try {
				client.setBasicAuth("admin", "admin");
				se = new StringEntity("ap_ssid="+URLEncoder.encode(wifiList.get(num).get("ssid").toString(), "UTF-8")
						+"&ap_channel="+wifiList.get(num).get("channel").toString()
						+"&ap_security="+Uri.encode(wifiList.get(num).get("security").toString())
						+"&ap_password="+URLEncoder.encode(Input.getText().toString(), "UTF-8"));
				Logger.d(this, "connectToAP se:"+se);
				client.post(this, "http://"+ipaddr+"/goform/ConnectToAP/", se , "application/x-www-form-urlencoded",
						
						new AsyncHttpResponseHandler() {
					
							@Override
							public void onSuccess(String response) {
								Logger.d(this,"set success:"+response);
								// Only one row keeps the check mark: all rows are cleared, then
								// the chosen one is set, and invalidateViews redraws the visible
								// rows from the updated maps.
								for(int i=0;i<wifiList.size();i++)
									wifiList.get(i).put("check","");
								wifiList.get(num).put("check", R.drawable.icon_sidepanel_check);
								lvPage3WiFi.invalidateViews();
								showFinishAlert();
							}
			
							@Override
							public void onFailure(Throwable e, String content) {
								// A failure offers a reconnect that repeats the same post for the
								// same index.
								showErrorAlert(num);
							}
						});
			} catch (IOException e1) {
			
			}
			
		}
		
		private void showFinishAlert(){
			AlertDialog.Builder b = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			b.setMessage(getString(R.string.reset_pw_finish));
			b.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			b.show();
		}
		
		/**
		 * Like showWaitingDialog but with a connecting message. Both overwrite mProgressDialog, so
		 * only the latest dialog can be dismissed through the field.
		 */
		private void showWaitingAlert(){
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(0);
			mProgressDialog.setMessage(getString(R.string.dialog_msg_connecting));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
		
		/**
		 * Offers a retry of connectToAP for the same access point; the password sent is whatever
		 * Input last held.
		 */
		private void showErrorAlert(final int num){
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(getString(R.string.dialog_msg_server_not_respond));
			b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	
			b.setPositiveButton(R.string.dialog_btn_reconnect,
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							connectToAP(num);
						}
					});
	
			b.create();
			b.show();	
		}

	//scan the access points seen by the device at the gateway address
	public void QueryWiFiList(){
		// The device is reached at the gateway address of the phone's current Wi-Fi connection.
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		int addr = dhcpInfo.gateway;
		// The first octet sits in the lowest byte, so the bytes are read from low to high:
		// 0x0101A8C0 becomes 192.168.1.1.
		ipaddr = (addr & 0xff)+"."+((addr >>> 8) & 0xff)+"."+((addr >>> 16) & 0xff)+"."+((addr >>> 24) & 0xff);
		Logger.d(this, "ipaddr:"+ipaddr);
		Logger.d(this, "QueryWiFiList");
		final AsyncHttpClient client = new AsyncHttpClient();
		client.setBasicAuth("admin", "admin");
		// Allows 50000 ms, that is 50 seconds, for the scan reply.
		client.setTimeout(50000);
		client.get(this, "http://"+ipaddr+"/goform/ScanAP_API",
				new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject jsonDev) {
							Logger.d(this,"Query wifi list success:"+jsonDev);
							try {
								// The list is emptied before parsing, so a refresh replaces the
								// rows instead of appending to them.
								wifiList.clear();
								JSONArray jArray=jsonDev.getJSONArray("ap_list");
								for(int i=0;i<jArray.length();i++){
									// Each array element is read as a string and parsed again.
									// This works whether the element is an object or JSON text.
									JSONObject tmpObj=new JSONObject(jArray.getString(i));
									Map<String, Object> item=new HashMap<String,Object>();
									item.put("check", "");
									item.put("ssid", tmpObj.getString("SSID"));
									// An access point reported as NONE gets empty security fields,
									// which the list's click handler treats as open.
									if(tmpObj.getString("Security").equals("NONE")){
										item.put("security_icon", "");
										item.put("security", "");
									}else{
										item.put("security", tmpObj.getString("Security"));
										item.put("security_icon", R.drawable.lock);
									}
									int signal=tmpObj.getInt("Signal");
									// Signal levels 0 to 4 pick one of five icons; any other value
									// leaves the row without a signal entry.
									switch(signal)
									{
										case 0:
											item.put("signal", R.drawable.sig0);
											break;
										case 1:
											item.put("signal", R.drawable.sig1);
											break;
										case 2:
											item.put("signal", R.drawable.sig2);
											break;
										case 3:
											item.put("signal", R.drawable.sig3);
											break;
										case 4:
											item.put("signal", R.drawable.sig4);
											break;
									}
									item.put("channel", tmpObj.getString("Channel"));
									wifiList.add(item);
								}
								// Moves from page 1 to page 2, then rebuilds the adapter so the
								// list shows the new rows.
								isNext=true;
								changePage();
								listItem();
								mProgressDialog.dismiss();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
		
						@Override
						public void onFailure(Throwable e, String content) {
							Logger.d(this,"Query wifi list fail:"+content);
							// Shows the error panel, whose Refresh button runs the scan again.
							llPage1Error.setVisibility(View.VISIBLE);
							llPage1.setVisibility(View.GONE);
							mProgressDialog.dismiss();
						}
					});
	}

	/**
	 * Resets every panel. The bars become INVISIBLE and keep their space, while pages become GONE.
	 * changePage calls this first and then turns on only what the target step needs.
	 */
	private void settingInvisible(){
		llActionBar.setVisibility(View.INVISIBLE);
		llToolBar.setVisibility(View.INVISIBLE);
		llPage0.setVisibility(View.GONE);
		llPage1.setVisibility(View.GONE);
		llPage1Error.setVisibility(View.GONE);
		llPage2.setVisibility(View.GONE);
		llPage3.setVisibility(View.GONE);
		llPage4.setVisibility(View.GONE);
		llPage5.setVisibility(View.GONE);
		llStartup.setVisibility(View.GONE);
		llStartFailed.setVisibility(View.GONE);
		llStartSucceed.setVisibility(View.GONE);
	}
	
	//Btn	Cancel/Previous
	private View.OnClickListener cancelPreviousClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)	{
			// Moves one step back; on page 0 changePage leaves the activity instead.
			isNext=false;
			changePage();
		}		
	};
	
	//Btn Next
	private View.OnClickListener nextClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)	{
			// Pages 3 and 5 need a server check before moving on, so Next starts a request and the
			// request's callback calls changePage. Empty fields make Next do nothing on these
			// pages.
			if(nowPage == 3)	{
				if(!etPage4StartCode.getText().toString().equals("") && !etPage4MachineName.getText().toString().equals("")){
					showWaitingAlert();
					// The callback advances to page 4 only when the code is valid, not yet
					// registered and its box is online.
					isACDRegistered();
				}
			}
			else if(nowPage == 5)	{
				if(!etPage5Email.getText().toString().equals("") && !etPage5PW.getText().toString().equals("")){
					showWaitingAlert();
					// Either registers the device at once for an existing account or goes through
					// account creation first.
					isUserRegistered();
				}
			}
			else{
			isNext=true;
			changePage();
			}
		}		
	};
	
	private View.OnClickListener wirelessClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)	{
			isNext=true;
			// Picks the wireless sequence and moves from page 0 to page 1.
			isWireless=true;
			changePage();
		
		}
	};
	
	private View.OnClickListener wiredClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)	{
			isNext=true;
			// Picks the wired sequence, which jumps from page 0 straight to page 3.
			isWireless=false;
			changePage();
		}
	};
	
	private View.OnClickListener continueClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)	{
			showWaitingDialog();
			QueryWiFiList();
		}
	};
	
	private View.OnClickListener startFailedResetClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)	{	
			// Both branches land on page 3: wireless sets page 2 and steps forward from there,
			// while wired sets page 0, whose forward step also leads to page 3.
			if(isWireless){
				nowPage=2;	//next goes to the start-code page, whose buttons the startup hid
				llCancelPrevious.setVisibility(View.VISIBLE);
				btnCancelPrevious.setVisibility(View.VISIBLE);
				llNext.setVisibility(View.VISIBLE);
			}
			else{
				nowPage=0;
			}
			isNext=true;
			changePage();		
		}
	};
	
	private View.OnClickListener completeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)	{
		
		}
	};

	
	/**
	 * Moves from nowPage one step in the direction given by isNext and shows that step's panels.
	 * Each case sets nowPage to the new step, so two calls without changing isNext move two steps.
	 * From pages 3 to 5, going forward with a known account leads to page 6, and startup is
	 * called.
	 */
	private void changePage()	{
		settingInvisible();
		Logger.d(this, "nowpage index:"+nowPage);
		if(isWireless)  { 		//Wireless Mode
			switch(nowPage)	{
			case 0:
				if(isNext){
					llActionBar.setVisibility(View.VISIBLE);
					llPage1.setVisibility(View.VISIBLE);
					llToolBar.setVisibility(View.VISIBLE);
					
					ivPageControl.setVisibility(View.VISIBLE);
					ivPageControl.setImageResource(R.drawable.dot_activation_1);
					
					nowPage=1;
				}
				else{
					// Back from page 0 leaves the activity unless isLogin is set.
					if(!isLogin){
						SetMachineActivity.this.onBackPressed();
					}
				}
				break;
			case 1:
				llActionBar.setVisibility(View.VISIBLE);
				if(isNext)
				{
					llPage2.setVisibility(View.VISIBLE);
					// From here on the left button reads Previous instead of Cancel.
					btnCancelPrevious.setText(R.string.previous);
					llNext.setVisibility(View.VISIBLE);
					
					llToolBar.setVisibility(View.VISIBLE);
					
					ivPageControl.setVisibility(View.VISIBLE);
					ivPageControl.setImageResource(R.drawable.dot_activation_2);
					
					nowPage=2;	
				}
				else	{ //Previous
					llPage0.setVisibility(View.VISIBLE);
					
					llToolBar.setVisibility(View.INVISIBLE);
					
					ivPageControl.setVisibility(View.INVISIBLE);
					
					nowPage=0;
				}
				break;
			case 2:
				llActionBar.setVisibility(View.VISIBLE);
				if(isNext)
				{
					llPage3.setVisibility(View.VISIBLE);
					
					llToolBar.setVisibility(View.VISIBLE);		
					
					ivPageControl.setVisibility(View.VISIBLE);
					ivPageControl.setImageResource(R.drawable.dot_activation_3);		
					
					nowPage=3;	
				}
				else{	//Previous
					// Returning to page 1 restores the Cancel label and hides Next, because page 1
					// is left through its own Continue button.
					btnCancelPrevious.setText(R.string.cancel);
					llCancelPrevious.setVisibility(View.VISIBLE);
					llNext.setVisibility(View.INVISIBLE);
						
					llPage1.setVisibility(View.VISIBLE);
					
					llToolBar.setVisibility(View.VISIBLE);
						
					ivPageControl.setVisibility(View.VISIBLE);
					ivPageControl.setImageResource(R.drawable.dot_activation_1);
					nowPage=1;
				}
				break;
			case 3:
				llActionBar.setVisibility(View.VISIBLE);
				if(isNext)
				{
					llPage4.setVisibility(View.VISIBLE);
					
					llToolBar.setVisibility(View.VISIBLE);	
					
					ivPageControl.setVisibility(View.VISIBLE);
					ivPageControl.setImageResource(R.drawable.dot_activation_4);					
					nowPage=4;	
				}
				else	{				
					llPage2.setVisibility(View.VISIBLE);
					
					llToolBar.setVisibility(View.VISIBLE);
					
					ivPageControl.setVisibility(View.VISIBLE);
					ivPageControl.setImageResource(R.drawable.dot_activation_2);
					nowPage=2;
				}
				break;
			case 4:
				llActionBar.setVisibility(View.VISIBLE);
				if(isNext)
				{
					//if login, then startup
					if(isLogin){
						llStartup.setVisibility(View.VISIBLE);
						llCancelPrevious.setVisibility(View.INVISIBLE);
						btnCancelPrevious.setVisibility(View.INVISIBLE);
						llNext.setVisibility(View.INVISIBLE);
						llToolBar.setVisibility(View.INVISIBLE);
						
						nowPage=6;
						startup();
					}
					else{
					llPage5.setVisibility(View.VISIBLE);
					
					llToolBar.setVisibility(View.VISIBLE);
					
					ivPageControl.setVisibility(View.VISIBLE);
					ivPageControl.setImageResource(R.drawable.dot_activation_5);				
					nowPage=5;
					}
				}
				else	{				
					llPage3.setVisibility(View.VISIBLE);
					
					llToolBar.setVisibility(View.VISIBLE);
					
					ivPageControl.setVisibility(View.VISIBLE);
					ivPageControl.setImageResource(R.drawable.dot_activation_3);
					
					nowPage=3;
				}
				break;
			case 5:
				// Page 5 forward is reached from UserRegister's success callback after an account
				// has been created.
				if(isNext)
				{
					llStartup.setVisibility(View.VISIBLE);
					llActionBar.setVisibility(View.VISIBLE);
					llNext.setVisibility(View.INVISIBLE);
					llCancelPrevious.setVisibility(View.INVISIBLE);
					btnCancelPrevious.setVisibility(View.INVISIBLE);
					llNext.setVisibility(View.INVISIBLE);
					
					nowPage=6;
					startup();
				}
				else	{				
					llActionBar.setVisibility(View.VISIBLE);
					llCancelPrevious.setVisibility(View.VISIBLE);
					btnCancelPrevious.setVisibility(View.VISIBLE);
					llNext.setVisibility(View.VISIBLE);					
					
					llToolBar.setVisibility(View.VISIBLE);
					
					llPage4.setVisibility(View.VISIBLE);
					
					ivPageControl.setVisibility(View.VISIBLE);					
					ivPageControl.setImageResource(R.drawable.dot_activation_4);
					nowPage=4;
				}
				break;
			default:
				
				break;
			}				
		}
		else 				//Wired Mode
		{		
			// Wired mode skips pages 1, 2 and 4, so the start-code page comes first and page 4 is
			// never shown.
			switch(nowPage)	{
			case 0:
				if(isNext)
				{
					llActionBar.setVisibility(View.VISIBLE);
					llPage3.setVisibility(View.VISIBLE);
					
					llToolBar.setVisibility(View.VISIBLE);
					
					btnCancelPrevious.setVisibility(View.VISIBLE);
					llCancelPrevious.setVisibility(View.VISIBLE);
					llNext.setVisibility(View.VISIBLE);
					
					btnCancelPrevious.setText(R.string.previous);
					
					nowPage=3;
				}
				else{
					if(isLogin){
						SetMachineActivity.this.onBackPressed();
					}
					else{
						SetMachineActivity.this.onBackPressed();
					}
				}
				break;
			case 3:
				llActionBar.setVisibility(View.VISIBLE);
				if(isNext)
				{
					//if login, then startup
					if(isLogin){
						llStartup.setVisibility(View.VISIBLE);
						llCancelPrevious.setVisibility(View.INVISIBLE);
						btnCancelPrevious.setVisibility(View.INVISIBLE);
						llNext.setVisibility(View.INVISIBLE);

						llToolBar.setVisibility(View.INVISIBLE);
						
						nowPage=6;
						startup();
					}
					else{
						llPage5.setVisibility(View.VISIBLE);
						llCancelPrevious.setVisibility(View.VISIBLE);
						btnCancelPrevious.setVisibility(View.VISIBLE);
						llNext.setVisibility(View.VISIBLE);
						
						llToolBar.setVisibility(View.VISIBLE);
							
						nowPage=5;
					}	
				}
				else	{	
					// Back from the start-code page returns to the network choice, with the Cancel
					// label restored.
					llPage0.setVisibility(View.VISIBLE);
					llCancelPrevious.setVisibility(View.VISIBLE);
					btnCancelPrevious.setText(R.string.cancel);
					ivPageControl.setVisibility(View.INVISIBLE);
					llToolBar.setVisibility(View.INVISIBLE);
					llNext.setVisibility(View.INVISIBLE);
					nowPage=0;
				}
				break;

			case 5:
				if(isNext)
				{
					llStartup.setVisibility(View.VISIBLE);
					llCancelPrevious.setVisibility(View.INVISIBLE);
					btnCancelPrevious.setVisibility(View.INVISIBLE);
					llNext.setVisibility(View.INVISIBLE);
					
					nowPage=6;
					startup();
				}
				else	{				
					llActionBar.setVisibility(View.VISIBLE);
					llCancelPrevious.setVisibility(View.VISIBLE);
					btnCancelPrevious.setVisibility(View.VISIBLE);
					llNext.setVisibility(View.VISIBLE);					
					
					llToolBar.setVisibility(View.VISIBLE);
					
					llPage3.setVisibility(View.VISIBLE);
					
					nowPage=3;
				}
				break;	
			default:
				
				break;																					
			}		
		}
	}
	
	/**
	 * Shows the connecting dialog and sends the registration; page 6 stays visible while
	 * ACDRegister and the login chain run.
	 */
	private void startup(){
		Log.d("WebDAV","ACDRegister");
		showWaitingAlert();
		ACDRegister();
	}
	
	/**
	 * Fills wifiList with ten sample rows under the keys check, wifi, security and signal. Index 2
	 * gets the check mark, even indexes the lock icon, and the signal icon cycles by i modulo 5.
	 */
	private void testListItemArray()
	{
		for(int i=0;i<10;i++){			
			Map<String, Object> item=new HashMap<String,Object>();
			if(i==2)item.put("check", R.drawable.icon_sidepanel_check);
			else item.put("check", "");
			
			item.put("wifi", "AccessPoint"+i);
			
			if((i%2)==0)
			{	
				Log.d("WebDAV","(i % 2) == 0");
				item.put("security", R.drawable.lock);				
			}
			else
			{
				item.put("security", "");
			}
			
			switch(i%5)
			{
				case 0: Log.d("WebDAV","case 0");
					item.put("signal", R.drawable.sig0);
					break;
				case 1: Log.d("WebDAV","case 1");
					item.put("signal", R.drawable.sig1);
					break;
				case 2: Log.d("WebDAV","case 2");
					item.put("signal", R.drawable.sig2);
					break;
				case 3: Log.d("WebDAV","case 3");
					item.put("signal", R.drawable.sig3);					
					break;
				case 4: Log.d("WebDAV","case 4");
					item.put("signal", R.drawable.sig4);
					break;
			}

			wifiList.add(item);
		}	
		Log.d("WebDAV",wifiList+"");
	}

	/**
	 * Asks the server whether the page-5 email has an account. If it has, the device is registered
	 * at once with the entered password. If not, a dialog asks for the password again before an
	 * account is created. The waiting dialog opened by Next stays up along both paths.
	 */
	private void isUserRegistered(){
		final AsyncHttpClient client = new AsyncHttpClient();
		HttpEntity se;
		try {
			se = new StringEntity("idUser="+URLEncoder.encode(etPage5Email.getText().toString(), "UTF-8"));
			client.post(this, mIPAddress+"isUserRegistered.php", se , "application/x-www-form-urlencoded",
					new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject jsonDev) {
								Logger.d(this,"set success:"+jsonDev);
								try {
									JSONObject data=jsonDev.getJSONObject("data");
									boolean userExists=data.getBoolean("userExists");
									Logger.d(this, "userExists:"+userExists);
									if(userExists){
										ACDRegister();
									}else{//show Register Dialog														
										AlertDialog.Builder b =new AlertDialog.Builder(SetMachineActivity.this);	
										LayoutInflater inflater = LayoutInflater.from(SetMachineActivity.this);
							            View dialogView = inflater.inflate(R.layout.dialog_single_input_layout, null);
										TextView message =(TextView)dialogView.findViewById(R.id.tv_head);
										message.setText(R.string.dialog_msg_register_new_account);
										message.setTextColor(Color.WHITE);
										etDialogInput1=(EditText)dialogView.findViewById(R.id.et_input);
										etDialogInput1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);	
										etDialogInput1.setHint(R.string.confirm_pw);
										b.setView(dialogView);
										DialogInterface.OnClickListener OkClick =new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// An empty confirmation, or one that differs from
													// the page-5 password, opens the two-field dialog,
													// where both entries are typed again.
													if(!etDialogInput1.getText().toString().equals("")){	
														if(etDialogInput1.getText().toString().equals(etPage5PW.getText().toString())){														
															dialog.dismiss();
															UserRegister();
														}else{//com PW is inconsistent
															dialog.dismiss();
															showDoubleInputAlert();
														}
													}else{
														showDoubleInputAlert();
													}
												}
											};
											
										// The positive slot carries the Cancel label and the
										// negative slot the confirm action. Cancel also dismisses
										// the waiting dialog, so page 5 becomes usable again.
										b.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();	
														mProgressDialog.dismiss();
												}
											});
										b.setNegativeButton(R.string.confirm, OkClick);										
										b.show();	
									}

								} catch (JSONException e) {

								}
							}
			
							@Override
							public void onFailure(Throwable e, String content) {
								Logger.d(this,"set fail:"+content); 
								mProgressDialog.dismiss();							
							}
						});
		} catch (IOException e1) {
		
		}
			
	}

	/**
	 * Creates the account with the page-5 email and password; the other profile fields are sent
	 * empty. Success needs userExists false and exactly the success message; then the flow moves
	 * from page 5 to startup.
	 */
	private void UserRegister(){
		final AsyncHttpClient client = new AsyncHttpClient();
		HttpEntity se;
		try {
			se = new StringEntity("idUser="+URLEncoder.encode(etPage5Email.getText().toString(), "UTF-8")
					+"&password="+URLEncoder.encode(etPage5PW.getText().toString(), "UTF-8")
					+"&Fname=&Lname=&birthDate=&sex=&country=&city=&code=&add=&tel=");
			client.post(this, mIPAddress+"UserRegister.php", se , "application/x-www-form-urlencoded",
					new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject jsonDev) {
								Logger.d(this,"set success:"+jsonDev);
								try {
									JSONObject data=jsonDev.getJSONObject("data");
									boolean userExists=data.getBoolean("userExists");
									String msg=jsonDev.getString("msg");
									if(!userExists&&msg.equals("User registration is successful")){
										isNext=true;
										mProgressDialog.dismiss();
										changePage();										
									}else{
										mProgressDialog.dismiss();
										// An existing account gets the account-exists message; any
										// other refusal is reported as an email error.
										new AlertDialog.Builder(SetMachineActivity.this).setMessage(userExists?R.string.register_error_account_exists:R.string.register_email_error).setNeutralButton(R.string.confirm, null).show();
									}
								
								} catch (JSONException e) {

								}
							}
			
							@Override
							public void onFailure(Throwable e, String content) {
								Logger.d(this,"set fail:"+content);								
								mProgressDialog.dismiss();
							}
						});
		} catch (IOException e1) {
		
		}		
	}
	
	/**
	 * Asks for the password twice, with the email shown above the fields. It reopens itself until
	 * both fields match. Because the texts must also be equal, the first check ends up needing
	 * both fields non-empty. Cancel dismisses the waiting dialog.
	 */
	private void showDoubleInputAlert(){
		AlertDialog.Builder b =new AlertDialog.Builder(SetMachineActivity.this);	
		LayoutInflater inflater = LayoutInflater.from(SetMachineActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_double_input_pw_layout, null);
		TextView message =(TextView)dialogView.findViewById(R.id.tv_user_mail);
		message.setText(etPage5Email.getText().toString());
		message.setTextColor(Color.WHITE);
		etDialogInput1=(EditText)dialogView.findViewById(R.id.et_input_pw);
		etDialogInput2=(EditText)dialogView.findViewById(R.id.et_input_cpw);
		b.setView(dialogView);
										
		DialogInterface.OnClickListener OkClick =new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(!etDialogInput1.getText().toString().equals("")||!etDialogInput2.getText().toString().equals("")){	
						if(etDialogInput1.getText().toString().equals(etDialogInput2.getText().toString())){														
							dialog.dismiss();
							etPage5PW.setText(etDialogInput1.getText().toString());	//the account takes the password entered here
							UserRegister();
						}else{
							showDoubleInputAlert();
						}
					}else{
						showDoubleInputAlert();
					}
				}
			};						
		b.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mProgressDialog.dismiss();
				}
			});
		b.setNegativeButton(R.string.confirm, OkClick);										
		b.show();		
	}

	/**
	 * Checks the start code with the server before leaving page 3; idACD is sent empty, so only
	 * the code is checked. If status is false, a device-failed message appears; if Boxstatus is
	 * false, a box-offline message. If ACDExists is true, a dialog closes the activity; otherwise
	 * page 4 is shown.
	 */
	private void isACDRegistered(){
		Logger.d(this, "isACDRegistered");
		final AsyncHttpClient client = new AsyncHttpClient();
		HttpEntity se;
		try {
			se = new StringEntity("idACD=&code="+URLEncoder.encode(etPage4StartCode.getText().toString(), "UTF-8"));
			client.post(this, mIPAddress+"isACDRegistered.php", se , "application/x-www-form-urlencoded",
					new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject jsonDev) {
								Logger.d(this,"set success:"+jsonDev);
							
								try {
								
									boolean status=jsonDev.getBoolean("status");									
									if(status){
										JSONObject jsonobj=jsonDev.getJSONObject("data");
										if(jsonobj.getBoolean("Boxstatus")){
											if(jsonobj.getBoolean("ACDExists")){
												mProgressDialog.dismiss();
												showIsRegisteredDialog();
											}else{
												String number=jsonobj.getString("serialno");
												int strLength= number.length();
												// Keeps the last five characters of serialno for
												// display; a serial of ABC1234567 shows as 34567.
												number=number.substring(strLength-5, strLength);
												tvPage2ProductNo.setText(number);
												tvPage2MachineName.setText(etPage4MachineName.getText().toString());
												isNext=true;
												mProgressDialog.dismiss();
												changePage();	
											}
										}else{
											mProgressDialog.dismiss();
											showBoxOfflineDialog();
										}
									}
									else{
										mProgressDialog.dismiss();
										AlertDialog.Builder failAlert = new AlertDialog.Builder(SetMachineActivity.this);
										failAlert.setMessage(getString(R.string.device_failed_msg));
										failAlert.setCancelable(true);
										DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										};
										failAlert.setNeutralButton(R.string.confirm, OkClick);
										failAlert.show();
										
									}
								
								} catch (JSONException e) {
					
								}
							}
			
							@Override
							public void onFailure(Throwable e, String content) {
								Logger.d(this,"set fail:"+content);	
								mProgressDialog.dismiss();
							}
						});
		} catch (IOException e1) {
		
		}
	}
	
	/**
	 * Its only button leaves the activity through onBackPressed, so a device the server reports as
	 * existing ends the setup.
	 */
	public void showIsRegisteredDialog(){
		AlertDialog.Builder failAlert = new AlertDialog.Builder(SetMachineActivity.this);
		failAlert.setMessage(getString(R.string.dialog_msg_device_is_registered));
		failAlert.setCancelable(true);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SetMachineActivity.this.onBackPressed();
			}
		};
		failAlert.setNeutralButton(R.string.close, OkClick);
		failAlert.show();
	}
	
	/**
	 * The button only closes the dialog, leaving the user on page 3 to try again.
	 */
	public void showBoxOfflineDialog(){
		AlertDialog.Builder failAlert = new AlertDialog.Builder(SetMachineActivity.this);
		failAlert.setMessage(getString(R.string.device_box_offline));
		failAlert.setCancelable(true);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		};
		failAlert.setNeutralButton(R.string.close, OkClick);
		failAlert.show();
	}
	
	/**
	 * Connects the tunnel to strUID on a new thread and posts message 1 to tHandler when the call
	 * returns. That way the result is handled on the main thread, where dialogs and activities may
	 * be touched.
	 */
	public void TutkTunneling(){
		Logger.d(this, "Tunnel execute");
		new Thread(new Runnable(){
			@Override
			public void run() {
				String tutkuser = "Tutk.com";
				String tutkpwd = "P2P Platform";
				int i;
				
				//user and password are each padded with '\0' to 64 characters
				if(tutkuser.length() < 64)
					for(i=0;tutkuser.length() < 64;i++)
						tutkuser += '\0';
				if(tutkpwd.length() < 64)
					for(i=0;tutkpwd.length() < 64;i++)
						tutkpwd += '\0';
				// Both strings now hold exactly 64 characters, so the auth block is their
				// 128-character concatenation. For this ASCII text getBytes yields 128 bytes, and
				// that length is passed with the data.
				byte[] baAuthData = (tutkuser + tutkpwd).getBytes();
				// One-element array that the connect call fills with an error code from the device
				// side; here it is only logged.
				int[] pnErrFromDeviceCB=new int[1];
				nStart = m_commApis.P2PTunnelAgent_Connect(strUID, baAuthData, baAuthData.length, pnErrFromDeviceCB);
				
				Logger.d(this, "P2PTunnelAgent = " + nStart);
				Logger.d(this, "P2PTunnelAgent Error message = " + pnErrFromDeviceCB[0]);
				
				Message msg = new Message();
				msg.what = 1;
				tHandler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there. Only message 1 has a case.
	 */
	private Handler tHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what)
			{
				case 1:
					TUTKLoginProgress();
				break;
			}
		}
	};
	
	/**
	 * Only a connect result of 0 continues. Two port mappings are made, 18080 with 8080 and 10080
	 * with 80. Then MainActivity starts with LoginMode 1 and this activity finishes. Any other
	 * result shows a connection error and leaves the startup page in place.
	 */
	public void TUTKLoginProgress(){
		Logger.d(this, "tutk login called, nStart = " + nStart);

		if(nStart==0){
			m_nMapIndex = m_commApis.P2PTunnelAgent_PortMapping(nStart, 18080, 8080);
			Logger.d(this, "P2PTunnelAPIs Port 8080 Mappring result = "+m_nMapIndex);
			
			m_nMapIndex = m_commApis.P2PTunnelAgent_PortMapping(nStart, 10080, 80);
			Logger.d(this, "P2PTunnelAPIs Port 80 Mappring result = "+m_nMapIndex);
			
			mProgressDialog.dismiss();
			Intent intent = new Intent();
			intent.setClass(SetMachineActivity.this, MainActivity.class);
			intent.putExtra("LoginMode", 1);		
			startActivity(intent);
			SetMachineActivity.this.finish();
		}else{
			mProgressDialog.dismiss();
			new AlertDialog.Builder(SetMachineActivity.this).setMessage(R.string.connect_error).setNeutralButton(R.string.confirm, null).show();
		}
	}

	/**
	 * Both tunnel callbacks only log what the library reports.
	 */
	@Override
	public void onTunnelStatusChanged(int nErrCode, int nSID) {
		Logger.d(this, "nErrCode:"+nErrCode+" SID:"+nSID);		
	}

	@Override
	public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo) {
		Logger.d(this, "get remote ip:"+sessionInfo.getRemoteIP());
	}

	/**
	 * Registers the device with the start code and machine name from page 3 and the page-5
	 * account; the log line masks the password. A new registration triggers Login and stores the
	 * account in preferences. Otherwise the start-failed panel appears with its reset button.
	 */
	private void ACDRegister(){
		final AsyncHttpClient client = new AsyncHttpClient();
		HttpEntity se;
		try {
			se = new StringEntity("code="+URLEncoder.encode(etPage4StartCode.getText().toString(), "UTF-8")
					+ "&BName="+URLEncoder.encode(etPage4MachineName.getText().toString(), "UTF-8")
					+ "&idUser="+URLEncoder.encode(etPage5Email.getText().toString(), "UTF-8")
					+ "&password="+URLEncoder.encode(etPage5PW.getText().toString(), "UTF-8"));
			Logger.d(this, "ACDRegister:code="+etPage4StartCode.getText().toString()
					+ "&Bname="+etPage4MachineName.getText().toString()
					+ "&idUser="+etPage5Email.getText().toString()
					+ "&password=***");
			client.post(this, mIPAddress+"ACDRegister.php", se , "application/x-www-form-urlencoded",
					new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject jsonDev) {
								Logger.d(this,"set success:"+jsonDev);
								try {
									JSONObject data=jsonDev.getJSONObject("data");
									boolean ACDWasNew=data.getBoolean("ACDWasNew");
									String msg=jsonDev.getString("msg");
									if(ACDWasNew){
										Login();
										// The preferences are written right after Login's request
										// is sent, before its answer is known; isFirst and
										// isAutoLogin are both cleared.
										SharedPreferences.Editor apcEdit = pref.edit();
										apcEdit.putBoolean("isFirst", false);
										apcEdit.putBoolean("isAutoLogin", false);
										apcEdit.putString("Account", etPage5Email.getText().toString());
										apcEdit.putString("Password", etPage5PW.getText().toString());
										apcEdit.commit();									
									}else{
										mProgressDialog.dismiss();
										// The progress dialog closes so the reset button on the
										// failure panel can be used.
										llStartFailed.setVisibility(View.VISIBLE);
										llStartSucceed.setVisibility(View.INVISIBLE);
									}
								} catch (JSONException e) {

								}
							}
			
							@Override
							public void onFailure(Throwable e, String content) {
								Logger.d(this,"set fail:"+content);
								mProgressDialog.dismiss();
							}
						});
			} catch (IOException e1) {
			
			}	
	}

	/**
	 * Logs in with the page-5 account. On success the user, password and box lists go to
	 * GlobalData. The first box's idACD becomes strUID, replacing any UID taken from a scanned
	 * code, and then TutkTunneling starts.
	 */
	private void Login(){
		final AsyncHttpClient client = new AsyncHttpClient();
		HttpEntity se;
		try {
			se = new StringEntity("idUser="+URLEncoder.encode(etPage5Email.getText().toString(), "UTF-8")
					+"&password="+URLEncoder.encode(etPage5PW.getText().toString(), "UTF-8"));
			Logger.d(this, "entity:idUser="+etPage5Email.getText().toString()
					+"&password=***");
			client.post(this, mIPAddress+"Login.php", se , "application/x-www-form-urlencoded",
					new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject jsonDev) {
								Logger.d(this,"set success:"+jsonDev);
								try {
									Logger.d(this, "try"+jsonDev);
									// The response must carry errorMessage, because getString
									// throws JSONException for a missing key and the catch below
									// then ends the handler; the comparison itself only logs.
									if(jsonDev.getString("errorMessage").equals("idUser or password error!")){
										Logger.d(this, "errorMessage user == null");
									}
									JSONObject jsonobj=jsonDev.getJSONObject("data");
									boolean userExists=jsonobj.getBoolean("userExists");				
									boolean userEnable=jsonobj.getBoolean("enabled");
									boolean passwordIsCorrect=jsonobj.getBoolean("passwordIsCorrect");
									
									if(userExists)Logger.d(this, "userExists:true");
									else Logger.d(this, "userExists:false");
					
									if(userEnable)Logger.d(this, "userEnable:true");
									else Logger.d(this, "userEnable:false");
									
									if(passwordIsCorrect)Logger.d(this, "passwordIsCorrect:true");
									else Logger.d(this, "passwordIsCorrect:false");
									// All three flags must be true; if any one is false, the
									// mail-or-password error is shown.
									if(userExists&&userEnable&&passwordIsCorrect){	
										Logger.d(this, "userExists && userEnable &&passwordIsCorrect");
										g.idUser=etPage5Email.getText().toString();
										g.password=etPage5PW.getText().toString();
										Logger.d(this, "Three:true");
										JSONArray jArray=jsonDev.getJSONArray("box");
										// boxName and boxID are parallel arrays: index i holds the
										// Name and idACD of the same box. An empty box array
										// yields zero-length arrays.
										boxName=new String[jArray.length()];
										boxID=new String[jArray.length()];
										for(int i=0;i<jArray.length();i++){
											JSONObject box=new JSONObject(jArray.getString(i));
											boxName[i]=box.getString("Name");
											boxID[i]=box.getString("idACD");
										}
										Logger.d(this, "box number:"+boxID.length);
										if(boxID.length>0)Logger.d(this, "boxID"+boxID[0]);
										g.uidArray=boxID;
										g.serverArray=boxName;
										// With no boxes, or an empty first id, there is no tunnel
										// target and a connection error is shown.
										if(boxID.length>0&&!boxID[0].equals("")){
											strUID=boxID[0];	
											g.strUID=strUID;
											Logger.d(this, "boxid:"+boxID[0]+"strUID:"+strUID);
											TutkTunneling();
										}else{
											mProgressDialog.dismiss();
											new AlertDialog.Builder(SetMachineActivity.this).setMessage(R.string.connect_error).setNeutralButton(R.string.confirm, null).show();
										}
									}else{
										mProgressDialog.dismiss();
										new AlertDialog.Builder(SetMachineActivity.this).setMessage(R.string.login_error_mail_or_pw).setNeutralButton(R.string.confirm, null).show();
									}							
								} catch (JSONException e) {

								}
							}
			
							@Override
							public void onFailure(Throwable e, String content) {
								Logger.d(this,"set fail:"+content);
								mProgressDialog.dismiss();
							}
						});
		} catch (IOException e1) {
		
		}	
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.set_machine, menu);
		return true;
	}
	
	/**
	 * Handles the scanner reply and a reply with request code 1; nothing is done unless the result
	 * is RESULT_OK.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.i(this, "onActivityResult() requestCode[" + requestCode + "] resultCode[" + resultCode + "]");
		
		if (resultCode == RESULT_OK) {
			if (requestCode == ZXING_SCAN) {
				String contents = data.getStringExtra("SCAN_RESULT");
				String format = data.getStringExtra("SCAN_RESULT_FORMAT");
				//the QR code holds the 20-character UID followed by the 6-character start code
				if(contents.length() == 26)	{
					// A 26-character result ending in 123456 puts 123456 into the start-code
					// field; any other length leaves strUID and the field unchanged.
					strUID = contents.substring(0, 20);
					Code = contents.substring(20, 26);
					etPage4StartCode.setText(Code);
					Logger.d(this, "UID:"+strUID+" Code:"+Code);
				}else{
					Logger.d(this, " Code length error:"+contents.length());
				}
			}
			// With a true Login flag the returned account fills page 5 and ACDRegister runs at
			// once; a false flag leaves the activity through onBackPressed. The returned intent
			// must carry extras.
			if(requestCode == 1){
				if(data.getExtras().getBoolean("Login")){
					if(resultCode == RESULT_OK)
					{
						etPage5Email.setText(data.getStringExtra("idUser"));
						etPage5PW.setText(data.getStringExtra("password"));
						ACDRegister();
					}else{
						showWaitingAlert();
						isACDRegistered();
					}
				}else{
			    	onBackPressed();
				}
			}
			
		}
	}
}
