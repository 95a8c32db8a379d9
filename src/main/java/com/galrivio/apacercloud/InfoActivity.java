/*
 * Shows the name, type, size and date of one file, chosen by the intent's mode extra. Mode 4 reads
 * g.localInfoItem; modes 2, 3, 5 and 6 read g.infoItem and fetch the size over HTTP on a worker
 * thread; mode 1 reads a DavResource parcel under "file". The size fetch hands its result back to
 * the UI thread through sizeHandler. The share edit button opens ContactActivity for a result, and
 * the returned mail list is posted to the server's setSharedData.php together with the current
 * item's path.
 */
package com.galrivio.apacercloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrivio.apacercloud.filemanager.LocalResource;
import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.ContentType;
import com.galrivio.apacercloud.webdavengine.DavResource;
import com.galrivio.apacercloud.webdavengine.utils.Base64Coder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends Activity {

	/**
	 * Application object holding shared state: the server address, the account values sent with
	 * share requests, and the items handed in for display.
	 */
	GlobalData g;
	String mIPAddress;
	ArrayList<String> nameList = null;
	ArrayList<String> mailList = null;
	DavResource item = null;
	/**
	 * Sent as sharedType with every share request; nothing in this class changes it.
	 */
	String shareType = "Q";
	private long fileSize =0;

	private ImageView ivIcon;
	private TextView tvName;
	private TextView tvType;
	private TextView tvSize;
	private TextView tvDate;	
	private LinearLayout llShareFolder;
	private LinearLayout llQL;
	private ImageButton ivbtnOk;
	private ImageButton ibShareEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_layout);

		llShareFolder = (LinearLayout) findViewById(R.id.ll_info_share_folder);		
		// The share and link sections start hidden, and nothing in this class shows them.
		llShareFolder.setVisibility(View.GONE);

		llQL = (LinearLayout) findViewById(R.id.ll_info_link_apacercloud);
		llQL.setVisibility(View.GONE);

		//init GlobalData
		g=((GlobalData)getApplication());
		mIPAddress = g.mIPAddress;

		//init button
		ivbtnOk = (ImageButton) findViewById(R.id.iv_info_action_bar_ok);
		ivbtnOk.setOnClickListener(okClickListener);

		//init textview
		ivIcon =  (ImageView) findViewById(R.id.iv_info_icon);
		tvName = (TextView) findViewById(R.id.tv_info_name);
		tvType = (TextView) findViewById(R.id.tv_info_type);
		tvSize = (TextView) findViewById(R.id.tv_info_size);
		tvDate = (TextView) findViewById(R.id.tv_info_date);

		//init button
		ibShareEdit = (ImageButton) findViewById(R.id.ib_info_share_folder_edit);
		ibShareEdit.setOnClickListener(shareEditClickListener);

		Intent intent = this.getIntent();
		// -1 when the extra is missing, which matches none of the branches below.
		int mode = intent.getIntExtra("mode",-1);

		//get data via bundle

		if(mode == 4){						
			// Offline items show no date, and their size comes straight from the local record.
			offlineItem = g.localInfoItem;
			if(offlineItem.getContentType() == ContentType.PHOTO)
				ivIcon.setImageResource(R.drawable.icon_list_image);
			else if(offlineItem.getContentType() == ContentType.VIDEO)
				ivIcon.setImageResource(R.drawable.icon_list_video);
			else if(offlineItem.getContentType() == ContentType.MUSIC)
				ivIcon.setImageResource(R.drawable.icon_list_music);
			else if(offlineItem.getContentType() == ContentType.FOLDER)
				ivIcon.setImageResource(R.drawable.icon_list_folder);
			else
				ivIcon.setImageResource(R.drawable.icon_list_default);

			tvName.setText(offlineItem.getName());
			tvType.setText(offlineItem.getContentType()+"");
			tvSize.setText(offlineItem.getContentLength()+"");
			tvDate.setText("--");
		}
		else{
			// Only modes 1, 2, 3, 5 and 6 set item, and the lines below read it; any other mode
			// value leaves item null.
			if(mode == 2 || mode == 3 || mode == 5 || mode == 6) {
				item = g.infoItem;

			}else if(mode == 1){


				item = intent.getParcelableExtra("file");

			}

			if(item.getContentType() == ContentType.PHOTO)
				ivIcon.setImageResource(R.drawable.icon_list_image);
			else if(item.getContentType() == ContentType.VIDEO)
				ivIcon.setImageResource(R.drawable.icon_list_video);
			else if(item.getContentType() == ContentType.MUSIC)
				ivIcon.setImageResource(R.drawable.icon_list_music);
			else if(item.getContentType() == ContentType.FOLDER)
				ivIcon.setImageResource(R.drawable.icon_list_folder);
			else
				ivIcon.setImageResource(R.drawable.icon_list_default);

			tvName.setText(item.getName());
			tvType.setText(item.getContentType()+"");

			if(mode == 2 || mode == 3 || mode == 5 || mode == 6){

				Logger.d(this, "item.getModifiedDate() "+item.getModifiedDate());

				// Placeholder until the HTTP fetch reports a positive size; folders keep it.
				tvSize.setText("--");
				if (item.getContentType() != ContentType.FOLDER)
					getFileSize(item);					

				Date date = item.getModifiedDate();

				// String concatenation turns a null date into the text "null" rather than
				// throwing.
				tvDate.setText(date+"");

			}
			else if (mode == 1){  
				// Mode 1 takes the size and creation date from the parcel, so no request is made.
				tvSize.setText(item.getContentLength()+"");
				tvDate.setText(item.getCreationDate().toString()); 
			}
		}

	}

	/**
	 * Fetches the size on a new thread. fileSize is written there and read on the UI thread only
	 * after sizeHandler receives what 1. An address that does not parse ends the thread and leaves
	 * the size as shown.
	 */
	public void getFileSize(final DavResource item) {  

		new Thread(new Runnable() {   
			@Override
			public void run() {   

				HttpURLConnection connFile = null;  
				String strUrl; 
				// qlPath, when set, is joined in front of the item's href.
				if(g.qlPath != null)
				    strUrl = g.qlPath + item.getHref().toString();
				else
					strUrl = item.getHref().toString();
				URL sourceUrl = null;					
				try {  
					sourceUrl = new URL(strUrl);  
				} catch (MalformedURLException e2) {  
					e2.printStackTrace();  
					return;
				}  
				Logger.d(this, "sourcePath: " +strUrl);  

				try {  
					connFile=(HttpURLConnection)sourceUrl.openConnection(); 
				} catch (IOException e1) {  
					e1.printStackTrace();  
				}   
				// Read timeout of 3600000 ms, one hour.
				connFile.setReadTimeout (3600000);
				connFile.setUseCaches (false);

				String userPassword = ":";
				connFile.addRequestProperty("Authorization", "Basic " +  
						Base64Coder.encodeString(userPassword));  

				//將取得的網路連線設為輸入端 

				connFile.setDoInput(true);   

				try {  
					// Opening the input stream sends the request; the stream itself is never read,
					// because only the response headers are needed.
					BufferedInputStream bis = new BufferedInputStream(connFile.getInputStream());  
				} catch (IOException e1) {  
					e1.printStackTrace();  
				}    

				// Content-Length from the response header; -1 when the server omits it.
				fileSize = connFile.getContentLength();

				Logger.d(this, "fileSize  : " +fileSize);  

				Message msg = new Message();

				// A length of 0 or -1 sends what 0, which the handler ignores, so "--" stays on
				// screen.
				if(fileSize > 0 ) msg.what = 1;
				else              msg.what = 0;

				sizeHandler.sendMessage(msg);
			}   

		}).start();   


	}

	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there and
	 * may touch tvSize.
	 */
	Handler sizeHandler = new Handler() {  

		@Override
		public void handleMessage(Message msg) {  

			switch (msg.what) {

			case 1: 
				tvSize.setText(fileSize+"");															 
				break;

			}    
			super.handleMessage(msg);  
		}  

	};

	public OnClickListener okClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same as pressing back, which closes the activity.
			InfoActivity.this.onBackPressed();
		}
	};

	public OnClickListener shareEditClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			//send mail list 
			Intent intent = new Intent();
			intent.setClass(InfoActivity.this,ContactActivity.class);		
			// Request code 0; onActivityResult does not check it.
			InfoActivity.this.startActivityForResult(intent,0);

		}
	};






	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){     
		// Other result codes, such as a cancelled contact pick, change nothing.
		if(resultCode==RESULT_OK){     

			// The chosen addresses arrive as a serializable list under mailList.
			mailList = (ArrayList<String>)data.getExtras().getSerializable("mailList");       
			setSharedData();

		}         
	}    


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.info, menu);
		return true;
	}

	/**
	 * Local record shown in mode 4, taken from g.localInfoItem.
	 */
	LocalResource offlineItem;

	private void  setSharedData() {

		AsyncHttpClient client = new AsyncHttpClient();
		GlobalData g = (GlobalData) getApplicationContext();
		try {

			// One-element JSON array holding the path with "webdav/" removed: "/webdav/pics/a.jpg"
			// becomes [{"path":"/pics/a.jpg"}].
			String file = "[{\"path\":\""+item.getHref().getPath().replace("webdav/", "")+"\"}]";

			String contact = "[";
			// Builds a JSON array of email objects with a comma after each one but the last: two
			// addresses give [{"email":"a"},{"email":"b"}], and an empty list gives [].
			for( int i=0;i < mailList.size();i++ ){
				contact+="{\"email\":\""+mailList.get(i)+"\"}";

				if(i != mailList.size()-1 )
					contact+=",";
			}
			contact+="]";

			// values are form-encoded so that characters like '&' or '+' cannot break the request body
			StringEntity se = new StringEntity("idACD="+g.strUID+"&idUser="+g.idUser+"&password="+URLEncoder.encode(String.valueOf(g.password), "UTF-8")+"&extraType="+"&Action=A&sharedType="+shareType+"&filedata="+URLEncoder.encode(file, "UTF-8")+"&idSharedUser="+URLEncoder.encode(contact, "UTF-8"));			

			Logger.d(this, "setShared:" + se.toString());
			// Posted form-encoded to setSharedData.php under the address from GlobalData; the
			// reply arrives in the handler below.
			client.post(InfoActivity.this, mIPAddress+"setSharedData.php", se,"application/x-www-form-urlencoded", new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject jsonDev) {
					Logger.d(InfoActivity.this,  "set success:" + jsonDev);
					try {
						jsonDev.getJSONArray("data");
					}catch(JSONException e){

					}

				}

				@Override
				public void onFailure(Throwable e, String content){
					// Failures are only logged, and the screen shows no result.
					Logger.d(this,  "set fail:" + content + " " + e.getLocalizedMessage());
				}
			});


		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}



}
