// Stand-in for the app's REST server: the endpoint groups it registers at start.
package com.dalrolia.server;

/**
 * Every endpoint group of the stand-in server. A new group adds one line here.
 */
final class Groups {
	static final Group[] ALL = {
		new Basics(),
		new Catalogue(),
		new BuyCars(),
		new Certifications(),
		new Accounts(),
		new CarSources(),
		new Wallets(),
		new Messages(), new Addresses(), new Finance(), new MyRecords(),
	};
}
