package com.garnoza.amharic;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Register listener for "Enable" button
		findViewById(R.id.enableButton).setOnClickListener(this);
		
		// Register listener for "Choose" button
		findViewById(R.id.chooseButton).setOnClickListener(this);
		
		// Register listener for "Layout" button
		findViewById(R.id.layoutButton).setOnClickListener(this);
		
	}
		
	@Override
	public void onClick(View buttonClicked) {
		
		Intent intent;
		InputMethodManager manager;
		
		switch (buttonClicked.getId()) {
		
		// Enable button
		case R.id.enableButton:
			// Navigate to the "Language and input settings" menu
	    	intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
	    	// Settings is opened as a separate task.
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivity(intent);
			break;
			
		// Choose button
		case R.id.chooseButton:
			// Show the input method picker window
			manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The picker lists only methods the user has enabled, so it is useful only after the
			// Enable step.
			manager.showInputMethodPicker();
			break;
			
		// Layout button
		case R.id.layoutButton:
			// Navigate to the input method subtype selector menu for this input method
			intent = new Intent("android.settings.INPUT_METHOD_SUBTYPE_SETTINGS");
			manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Only enabled methods are searched. If this one is not enabled, no id is added and
			// the subtype screen is opened without it.
			List<InputMethodInfo> frameworkInfoList = manager.getEnabledInputMethodList();
			for (int i = 0; i < frameworkInfoList.size(); i++) {
				InputMethodInfo frameworkInfo = frameworkInfoList.get(i);
				if (getPackageName().equals(frameworkInfo.getPackageName())) {
					// The id limits the subtype screen to this input method.
					intent.putExtra("input_method_id", frameworkInfo.getId());
				}
			}
			intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.enableLayout));
	    	startActivity(intent);
			break;
			
		}
		
	}
	
}
