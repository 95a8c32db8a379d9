/*
 * Shows the user's contacts from the web API as a checkable list and returns the chosen ones to
 * the calling activity. onCreate reads the base URL from GlobalData and the saved account from
 * preferences, then initData posts them and, when the JSON reply arrives, fills three parallel
 * lists, sizes chooseArray to match and attaches inContactAdapter. Checkbox taps flip entries of
 * chooseArray through setChecked, and the send button turns the set flags into a list of idUser
 * values placed in the result intent under "mailList". Cancel leaves without setting a result.
 */
package com.galrivio.apacercloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galrivio.apacercloud.utils.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends Activity{
	String mIPAddress;
	private int mode = -1;
    SharedPreferences pref;

	private Button btnActionBarCancel;
	private Button btnActionBarOk;
	
	private TextView tvActionBarTitle;
	
	private LinearLayout llContactChoose;
	private ListView lvContactChoose;
	
	/**
	 * One selection flag per contact, indexed like ContactList and mailList; stays null until the
	 * server reply has been parsed.
	 */
	public boolean[] chooseArray;
	
	/**
	 * ContactList, nameList and mailList are filled in the same loop, so index i refers to the
	 * same contact in all three.
	 */
	private ArrayList<Map<String, Object>> ContactList = new ArrayList<Map<String, Object>>();
	private ArrayList<String> nameList = new ArrayList<String>();
	private ArrayList<String> mailList = new ArrayList<String>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_layout);
        
        // The base URL comes from the application object; initData appends the script name to it.
        GlobalData g = (GlobalData) getApplication();
		mIPAddress = g.mIPAddress;
        
		mode = 0;
		
		btnActionBarCancel = (Button) findViewById(R.id.btn_contact_cancel);
		btnActionBarCancel.setOnClickListener(cancelClickListener);
		btnActionBarOk = (Button) findViewById(R.id.btn_contact_send);
		btnActionBarOk.setOnClickListener(okClickListener);
		
		tvActionBarTitle = (TextView) findViewById(R.id.tv_contact_title);
		tvActionBarTitle.setText(R.string.choose_friend);
		llContactChoose = (LinearLayout) findViewById(R.id.ll_contact_add_choose);
		llContactChoose.setVisibility(View.VISIBLE);
        // Must be opened before initData, which reads the saved Account and Password from it.
        pref = getSharedPreferences("GalrivioCloudPref", Context.MODE_PRIVATE);
		initData();
		
		lvContactChoose = (ListView) findViewById(R.id.lv_contact_add_choose);
		// Selection is still tracked in chooseArray; this mode only affects how the ListView marks
		// rows.
		lvContactChoose.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	public void initData(){	
		AsyncHttpClient client = new AsyncHttpClient();
    	client.setBasicAuth("YOUR_USERNAME", "YOUR_PASSWORD");
    	StringEntity se;
		try {
			// Form body with both values URL-encoded; a missing preference is sent as an empty
			// value, and an account such as "a b@x" goes out as "a+b%40x".
			se = new StringEntity("idUser="+URLEncoder.encode(pref.getString("Account", ""), "UTF-8")+"&password="+URLEncoder.encode(pref.getString("Password", ""), "UTF-8"));
			 // The reply is handled later on the callback, so the list and adapter are only set up
			 // once the response arrives.
			 client.post(ContactActivity.this,mIPAddress+"getContactList.php",se,"application/x-www-form-urlencoded",new JsonHttpResponseHandler(){
		    		@Override
		    		public void onFailure(Throwable error, String content) {
		    			Logger.d(this, "set fail:"+content+" "+ error.getLocalizedMessage());
		    		};
		    		@Override
		    		public void onSuccess(JSONObject response) {
		    			try {
		    				Logger.d(this, "set success:"+response);
		    				
		    				// Expects a "data" array whose objects carry "name" and "idUser";
		    				// idUser is kept as the contact's email.
		    				JSONArray ContactArray = response.getJSONArray("data");
		    				Logger.d(ContactActivity.this, "length:"+ContactArray.length());
		    				for(int i = 0;i<ContactArray.length();i++){
		    					JSONObject jsonObj = ContactArray.getJSONObject(i);
		    					Map<String, Object> item = new HashMap<String, Object>();
		    					item.put("name", jsonObj.getString("name"));
		    					item.put("email", jsonObj.getString("idUser"));
		    					ContactList.add(item);
		    					nameList.add(jsonObj.getString("name"));
		    					mailList.add(jsonObj.getString("idUser"));
		    				}
		    				// Sized after the loop to the contact count, so three contacts give
		    				// flags 0 to 2, all starting false.
		    				chooseArray = new boolean [ContactArray.length()]; 
		    				// The adapter keeps the same ContactList object rather than a copy of
		    				// it.
		    				inContactAdapter adapter = new inContactAdapter(ContactActivity.this, ContactList);
		    				lvContactChoose.setAdapter(adapter);
		    				lvContactChoose.setOnItemClickListener(itemClickListener);
		    			} catch (JSONException e) {}
		    		}
		    	});
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	};
		public class inContactAdapter extends BaseAdapter{
			private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
			private LayoutInflater factory;
			private Context mCtx;
			
			public inContactAdapter(Context ctx, List<Map<String, Object>> list){
				mCtx = ctx;
				factory = LayoutInflater.from(ctx);
				mList = list;
			}
			
			@Override
			public int getCount() {
				return mList.size();
			}

			@Override
			public Object getItem(int position) {
				return mList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// A fresh holder is made on every call but is swapped for the stored one when a
				// row is recycled.
				ViewHolder holder = new ViewHolder();
				
				if(convertView == null){
					convertView = factory.inflate(R.layout.contact_add_item, null);
					
					holder.choose = (CheckBox) convertView.findViewById(R.id.cb_contact_add_item);
					holder.name = (TextView) convertView.findViewById(R.id.tv_contact_add_item_name);
					holder.email = (TextView) convertView.findViewById(R.id.tv_contact_add_item_mail);

					// Attached once per inflated row; the position is read from the tag at click
					// time because a recycled row shows a different contact.
					holder.choose.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							setChecked((Integer) v.getTag());
						}
						
					});
					
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder) convertView.getTag();
				}
				// Re-tagging on every bind keeps the click listener pointing at the contact the
				// row now shows.
				holder.choose.setTag(position);
				// Restoring from chooseArray stops a recycled checkbox from showing the previous
				// contact's state.
				holder.choose.setChecked(chooseArray[position]);

				holder.name.setText((String)mList.get(position).get("name"));
				holder.email.setText((String)mList.get(position).get("email"));

				return convertView;
			}
			
			public class ViewHolder{
				CheckBox choose;
				TextView name;
				TextView email;
			}
		}
	/**
	 * The CheckBox toggles its own display on click, so flipping the flag here keeps both in step.
	 */
	public void setChecked(int pos){
		if(chooseArray[pos]){
			chooseArray[pos] = false;
		}else{
			chooseArray[pos] = true;
		}
	}
	
	public OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
        }
	};
	
	public OnClickListener cancelClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// No result is set on this path, so the caller receives the default cancelled result.
			onBackPressed();
		}
		
	};
	
	public OnClickListener okClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			ArrayList<String> shareList = new ArrayList<String>();
			// the choice array exists only once the contact list has loaded
			if(chooseArray != null){
				// Flags {true, false, true} would put the emails at positions 0 and 2 into
				// shareList.
				for(int i=0;i<chooseArray.length;i++){
					if(chooseArray[i] == true){
						shareList.add(mailList.get(i));
					}
				}
			}
			Logger.d(ContactActivity.this, "choose count:"+shareList.size());
			// An empty list is still returned under "mailList" when nothing was chosen or the list
			// never loaded.
			bundle.putSerializable("mailList", shareList);
			intent.putExtras(bundle);
			// The result must be set before leaving, since onBackPressed finishes the activity.
			ContactActivity.this.setResult(RESULT_OK, intent);
			onBackPressed();
		}
		
	};

	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.contact, menu);
	        return true;
	    }
}
