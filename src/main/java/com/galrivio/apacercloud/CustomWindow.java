/*
 * Activity that asks for a custom title window feature when created and writes a fixed title into
 * activityTitle.
 */
package com.galrivio.apacercloud;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class CustomWindow extends Activity {
    protected TextView activityTitle;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        activityTitle.setText("IdealBT2Go");
   }
}
