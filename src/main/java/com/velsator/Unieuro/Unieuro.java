/*
 * Activity subclass that runs MainActivity's onCreate and then calls startUp().
 */
package com.velsator.Unieuro;

import android.os.Bundle;

import com.velsator.nextasy.activity.MainActivity;

public class Unieuro extends MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		startUp();
	}
}
