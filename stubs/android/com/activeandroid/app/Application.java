// Stand-in for the ActiveAndroid ORM's Application base class: initializes the database on
// create, not the real library.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
	}
}
