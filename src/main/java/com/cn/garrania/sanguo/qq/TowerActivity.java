/*
 * Activity whose creation is handled entirely by the inherited LoadingActivity behaviour.
 */
package com.cn.garrania.sanguo.qq;

import android.os.Bundle;

import com.garrania.support.LoadingActivity;

public class TowerActivity extends LoadingActivity{
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	}
}
