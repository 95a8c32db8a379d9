/*
 * Static helpers that build and show AlertDialogs from a given Context. Every method stores the
 * dialog it shows in the shared static alert, so the shared cancelClickListener and any outside
 * code always act on the most recently shown dialog. The progress dialog also leaves its title,
 * count text and ProgressBar in static fields, where they stay reachable after the method returns.
 * The last three methods report the user's choice through small callback interfaces instead of
 * handling it themselves.
 */
package com.galrivio.apacercloud.utils;

import android.app.AlertDialog;
import com.galrivio.apacercloud.R;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogManager {
	
	/**
	 * Reused by showShareType, which clears it before refilling so repeated calls do not pile up
	 * rows.
	 */
	public static List<Map<String, Object>> listValue = new ArrayList<Map<String, Object>>();
	public static TextView tvTitle;
	public static TextView tvMultiple;
	public static ProgressBar pbLoading;
	public static EditText newFolderEditText;
	/**
	 * Overwritten by each show call; only the latest dialog can be closed through this field.
	 */
	public static AlertDialog alert;
			
	private static android.content.DialogInterface.OnClickListener shareTypeItemClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.d("aaa",which+"");
			switch (which) {
			default:
				dialog.dismiss();
			}
		}

	};
	
	public static OnClickListener cancelClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Closes whichever dialog was shown last, not necessarily the one whose button was
			// pressed.
			alert.dismiss();
		}
		
	};
	
	public static void showNewFolderDialog(Context ctx){
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle("新增資料夾");
        dialog.setIcon(0);
        View dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_new_folder, null);
        newFolderEditText = (EditText) dialogView.findViewById(R.id.et_dialog_new_folder);     
        // The progress area stays hidden until OK is pressed.
        final LinearLayout buildView = (LinearLayout) dialogView.findViewById(R.id.ll_dialog_new_folder_building);
        buildView.setVisibility(View.INVISIBLE);
        final Button btnCancel = (Button) dialogView.findViewById(R.id.btn_dialog_new_folder_cancel);
        btnCancel.setOnClickListener(cancelClickListener);
        final Button btnOK = (Button) dialogView.findViewById(R.id.btn_dialog_new_folder_ok);
        // OK only shows the progress area and locks the inputs; the dialog remains open.
        btnOK.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
	            buildView.setVisibility(View.VISIBLE);
	            btnCancel.setEnabled(false);
	            btnOK.setEnabled(false);
	            newFolderEditText.setEnabled(false);
			}
        	
        });
        
        dialog.setView(dialogView);
        // Back cannot close it, so the Cancel button is the way out.
        dialog.setCancelable(false); 
	    dialog.create();
	    alert = dialog.show();

	}

    public static void showLoadingDialog(Context ctx, String title, int multiple,DialogInterface.OnClickListener l) {  
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setIcon(0);

        View dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_progress_layout, null);
        tvTitle = (TextView) dialogView.findViewById(R.id.tv_progress_title);
        tvTitle.setText(title);

        tvMultiple = (TextView) dialogView.findViewById(R.id.tv_multiple_text);
        // The count is shown in parentheses, so 3 displays as "(3)".
        tvMultiple.setText("("+multiple+")");

        pbLoading = (ProgressBar) dialogView.findViewById(R.id.pb_load);

        dialog.setView(dialogView);
        // Not cancelable, so the neutral button and its listener l are the only way the user
        // leaves it.
        dialog.setNeutralButton(R.string.cancel, l);
        dialog.setCancelable(false);
        dialog.create();
        alert = dialog.show();
    }
	
	public static void showDeleteDialog(Context ctx){
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
	    dialog.setMessage("確定要刪除？");

	    // Both buttons only close the dialog.
	    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
            }
	    });
	    dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
            }
	    });
	    dialog.create();
	    alert = dialog.show();
	}
	
	public static void showChooseUploadType(Context ctx){
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle("上傳檔案類別");
        dialog.setIcon(0);
        final String[] item = {"照片或影片","其他類型檔案"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1,item);
        // Picking either entry logs its index and closes the dialog.
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d("aaa", which+"");
				dialog.dismiss();
			}
        });
        dialog.create();
        alert = dialog.show();
	}
	
	public static void showShareType(Context ctx){
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle("選擇分享方式");
        dialog.setIcon(0);
        final String[] keyItem = {"icon","title"};
		// Each row's "icon" value goes to the ImageView and its "title" value to the TextView,
		// matched by position with keyItem.
		int[] viewID ={R.id.iv_new_cloud,R.id.tv_new_cloud};
		listValue.clear();
		// Builds four fixed rows; the switch gives each index its icon and label.
		for(int i=0;i<4;i++){
			Map<String,Object> item1 = new HashMap<String, Object>();
			switch(i){
			case 0:
				item1.put("icon", R.drawable.icon_dropdown_newfolder);
				item1.put("title", "限定分享");
				break;
			case 1:
				item1.put("icon",  R.drawable.icon_dropdown_upload);
				item1.put("title", "透過Dropbox公開分享");
				break;
			case 2:
				item1.put("icon", R.drawable.icon_dropdown_refresh);
				item1.put("title", "透過Google Drivce公開分享");
				break;
			case 3:
				item1.put("icon", R.drawable.icon_dropdown_link);
				item1.put("title", "透過SkyDrivce公開分享");
				break;
			}
			listValue.add(item1);
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(ctx,listValue,R.layout.dialog_simple_list_item,keyItem,viewID);
        dialog.setAdapter(simpleAdapter, shareTypeItemClickListener);
        dialog.create();
        alert = dialog.show();
	}

	public interface IConfirmDialogCallback {
		void onPositiveClick();

		void onNegativeClick();
	}

	public interface ISingleInputCallback {
		void onTextChanged(String oldText, String newText);
	}

	public interface IChoiceDialogCallback {
		void onItemClick(int which);
	}

	/**
	 * OK calls onPositiveClick; Cancel, or leaving the dialog with Back, calls onNegativeClick.
	 */
	public static void showConfirmDialog(Context ctx, int titleId, String message, final IConfirmDialogCallback callback) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setTitle(titleId);
		dialog.setMessage(message);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				callback.onPositiveClick();
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				callback.onNegativeClick();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				callback.onNegativeClick();
			}
		});
		// Stored in alert like the others, replacing any earlier dialog held there.
		alert = dialog.show();
	}

	/**
	 * One text field that starts with text (all selected, so typing replaces it). OK hands the
	 * starting text and the entered text to the callback; Cancel does nothing.
	 */
	public static void showSingleInputDialog(Context ctx, int titleId, final String text, final ISingleInputCallback callback) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setTitle(titleId);
		final EditText input = new EditText(ctx);
		input.setSingleLine(true);
		input.setText(text);
		input.selectAll();
		dialog.setView(input);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The callback gets the starting text alongside the edited one, so it can compare
				// them; they may be equal.
				callback.onTextChanged(text, input.getText().toString());
			}
		});
		// A null listener just lets the button close the dialog.
		dialog.setNegativeButton(android.R.string.cancel, null);
		alert = dialog.show();
	}

	/**
	 * Lists the entries of the string array; a tap closes the dialog and passes the entry's index.
	 */
	public static void showSingleChoiceDialog(Context ctx, int titleId, int itemsId, final IChoiceDialogCallback callback) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setTitle(titleId);
		dialog.setItems(itemsId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.onItemClick(which);
			}
		});
		// A tap on an item closes the dialog before the callback sees the index.
		alert = dialog.show();
	}
}
