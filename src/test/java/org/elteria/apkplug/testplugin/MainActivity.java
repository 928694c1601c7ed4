/*
 * Activity that saves its base context in onCreate, after the superclass call, in a public field
 * so it can be read afterwards.
 */
package org.elteria.apkplug.testplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class MainActivity extends Activity {

	public Context baseAtCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseAtCreate = getBaseContext();
	}
}
