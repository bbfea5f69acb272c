/*
 * Bridge script served by the backend stand-in (written from the app's JavaApi contract, see
 * JavascriptCallbackBridgeBase). It runs in Rhino with the bridge object as JavaApi: no DOM and no
 * XMLHttpRequest, so HTTP goes through JavaApi.send; values cross as JSON strings. The app appends
 * "Script.init();" and one entry line: new Scanner([ids]), new Revoker([ids]), Reporter.report({..}),
 * ApkCrowdsourcing.offer(), IPCountry.whatCountry() or Partner.validateToken({token}).
 * The same file is injected into the login web view, where only LoginPage runs, so the top level
 * only defines things.
 */

var BRIDGE_VERSION = '2017-01'; // the JavascriptCallbackBridgeBase.BridgeVersion this script is written for

// Permission -> category (PermissionsCategoryType keys). Android names are given without "android.permission.".
var CATEGORIES = {
	post: ['SEND_SMS', 'CALL_PHONE', 'PROCESS_OUTGOING_CALLS', 'ANSWER_PHONE_CALLS', 'ADD_VOICEMAIL', 'USE_SIP', 'WRITE_CONTACTS',
		'WRITE_CALENDAR', 'WRITE_CALL_LOG', 'SYSTEM_ALERT_WINDOW', 'WRITE_SETTINGS', 'REQUEST_INSTALL_PACKAGES',
		'publish_actions', 'gmail.send'],
	media: ['CAMERA', 'RECORD_AUDIO', 'READ_EXTERNAL_STORAGE', 'WRITE_EXTERNAL_STORAGE', 'MANAGE_EXTERNAL_STORAGE',
		'READ_MEDIA_IMAGES', 'READ_MEDIA_VIDEO', 'READ_MEDIA_AUDIO', 'user_photos', 'user_videos', 'drive'],
	inbox: ['READ_CONTACTS', 'GET_ACCOUNTS', 'READ_SMS', 'RECEIVE_SMS', 'RECEIVE_MMS', 'RECEIVE_WAP_PUSH', 'READ_CALL_LOG',
		'READ_CALENDAR', 'user_friends', 'contacts.readonly', 'gmail.readonly', 'calendar'],
	location: ['ACCESS_FINE_LOCATION', 'ACCESS_COARSE_LOCATION', 'ACCESS_BACKGROUND_LOCATION', 'ACCESS_MEDIA_LOCATION',
		'user_location'],
	info: ['READ_PHONE_STATE', 'READ_PHONE_NUMBERS', 'BODY_SENSORS', 'ACTIVITY_RECOGNITION', 'USE_BIOMETRIC', 'USE_FINGERPRINT',
		'public_profile', 'email', 'profile', 'user_likes', 'user_birthday']
};

// Risk: points per permission by category; the total picks the RiskLevel value (consts/RiskLevel):
// 0-2 Low, 3-5 Medium, 6-9 High, 10 and more VeryHigh.
var WEIGHTS = {post: 3, inbox: 2, media: 2, location: 2, info: 1};
var RISK = [[10, 1.0], [6, 0.7], [3, 0.45], [0, 0.2]];

function str(value) { return value == null ? null : String(value); }
function json(value) { return JSON.stringify(value); }
function parse(value) { return value == null ? null : JSON.parse(String(value)); }
function accountRef(id) { return {userId: id.userId, serviceKey: id.serviceKey}; }
function appRef(account, appId) { return {userId: account.userId, serviceKey: account.serviceKey, appId: appId}; }
// Where an online account's session cookie is kept (Scripts preferences); the upgrade from the
// older app writes the same key with an empty user id.
function cookieKey(id) { return id.userId + '-' + id.serviceKey + '__Cookie'; }

var Script = {
	root: null,

	init: function () {
		if (Script.root)
			return;
		Script.root = str(JavaApi.getServerRootURL()).replace(/\/+$/, '');
		if (str(JavaApi.getScriptBridgeVersion()) != BRIDGE_VERSION)
			JavaApi.notifyAppUpgradeIsMandatory();
	},

	// One request through the app's HttpManager. Returns {status, text, data}: data is the JSON body or null.
	http: function (method, path, body, headers) {
		Script.init();
		var request = {url: /^https?:/.test(path) ? path : Script.root + path, method: method, headers: headers || {},
			name: 'Bridge ' + method + ' ' + path};
		if (body != null) {
			request.body = json(body);
			request.headers['Content-Type'] = 'application/json';
		}
		var response = parse(JavaApi.send(json(request)));
		var text = response.responseText; // JS_Response: {status, responseText, headers}
		var data = null;
		try {
			data = text ? JSON.parse(text) : null;
		} catch (notJson) {
		}
		return {status: response.status, text: text, data: data};
	},

	device: function () {
		return {udid: str(JavaApi.getDeviceUniqueId()), platform: str(JavaApi.getPlatform()), osVersion: str(JavaApi.getOSVersion()),
			appVersion: str(JavaApi.getApplicationVersionCode()), model: str(JavaApi.getDeviceModel()),
			country: str(JavaApi.getCountryIsoCode())};
	}
};

var Permissions = {
	// {category: [names]} from a flat list. Online permissions outside CATEGORIES count as personal
	// info; Android ones outside it (normal permissions such as INTERNET) are left out.
	group: function (serviceKey, names) {
		var groups = {};
		(names || []).forEach(function (name) {
			var shortName = String(name).replace(/^android\.permission\./, '');
			var category = Permissions.categoryOf(shortName) || (serviceKey == 'android' ? null : 'info');
			if (!category)
				return;
			groups[category] = groups[category] || [];
			if (groups[category].indexOf(shortName) < 0)
				groups[category].push(shortName);
		});
		return groups;
	},

	categoryOf: function (name) {
		for (var category in CATEGORIES)
			if (CATEGORIES[category].indexOf(name) >= 0)
				return category;
		return null;
	},

	flat: function (groups) {
		var all = [];
		for (var category in groups)
			all = all.concat(groups[category]);
		return all;
	},

	risk: function (groups) {
		var points = 0;
		for (var category in groups)
			points += groups[category].length * WEIGHTS[category];
		for (var i = 0; ; i++)
			if (points >= RISK[i][0])
				return RISK[i][1];
	}
};

// The app store's listing of Android apps (GET /static/store.json): category, rating and description,
// and for each listed app the safer ones of its category, rated from their own permissions.
var Store = {
	apps: null,
	listing: function (appId) {
		if (Store.apps == null) {
			var response = Script.http('GET', '/static/store.json');
			Store.apps = response.status == 200 && response.data ? response.data.apps : [];
		}
		for (var i = 0; i < Store.apps.length; i++)
			if (Store.apps[i].appId == appId)
				return Store.apps[i];
		return null;
	},
	// the apps of the listing's category with a lower risk than the given one: lowest risk first,
	// then the better rated, at most three
	alternatives: function (listing, risk) {
		var found = [];
		Store.apps.forEach(function (other) {
			var otherRisk = Permissions.risk(Permissions.group('android', other.permissions));
			if (other.appId != listing.appId && other.storeCategory == listing.storeCategory && otherRisk < risk)
				found.push({appId: other.appId, name: other.name, rating: other.rating, mpNormalizedRiskLevel: otherRisk,
					iconUrl: Script.root + '/services/android/icons/' + encodeURIComponent(other.appId) + '.png'});
		});
		found.sort(function (a, b) { return a.mpNormalizedRiskLevel - b.mpNormalizedRiskLevel || b.rating - a.rating; });
		return found.slice(0, 3);
	}
};

// LoginParams (ScriptManager.LoginParams) for the service's sign-in page on the backend; js runs in
// the login web view after this script.
function loginParams(id) {
	var url = Script.root + '/services/' + id.serviceKey + '/login';
	return {userId: id.userId, serviceKey: id.serviceKey, url: url, cache: -1, requestType: 'GET',
		js: '\nLoginPage.watch(' + json({url: url, cookie: id.serviceKey + '_session', key: cookieKey(id)}) + ');\n'};
}

// Login web view only (its JavaApi has fetchCookieFromPlatform, setItem, startLoginCheckForService):
// once the sign-in page has set the session cookie, keep it for the scanner and ask the app to check.
var LoginPage = {
	watch: function (page) {
		var cookies = String(JavaApi.fetchCookieFromPlatform(page.url) || '');
		var match = new RegExp('(?:^|;\\s*)' + page.cookie + '=([^;]*)').exec(cookies);
		if (!match)
			return;
		JavaApi.setItem(page.key, page.cookie + '=' + match[1]);
		JavaApi.startLoginCheckForService();
	}
};

// new Scanner([{userId, serviceKey}]): scans each account, then reports the scan completed.
function Scanner(ids) {
	for (var i = 0; i < ids.length; i++) {
		try {
			if (ids[i].serviceKey == 'android')
				Scanner.android(ids[i]);
			else
				Scanner.online(ids[i]);
		} catch (e) {
			JavaApi.logE('Scan of ' + json(ids[i]) + ' failed: ' + e);
			JavaApi.onAccountScanFailed(json(accountRef(ids[i])));
		}
	}
	JavaApi.onScanCompleted();
}

// The phone is an account of its own, named by the installation id unless the app named it already.
Scanner.android = function (id) {
	var account = {serviceKey: 'android', userId: id.userId || str(JavaApi.getDeviceUniqueId()) || 'android',
		originalUserId: id.userId, niceName: str(JavaApi.getDeviceModel())};
	JavaApi.onAccountLoginCompleted(json(account));
	var apps = [];
	// the installed apps less the system ones (asked for with false, and dropped by their own flag)
	parse(JavaApi.getAndroidAppsIdList(json(accountRef(account)), false)).forEach(function (entry) {
		var app;
		if (entry.isSystemApp)
			return;
		try {
			app = parse(JavaApi.getAndroidAppObject(entry.appId));
		} catch (uninstalledMeanwhile) {
			return;
		}
		apps.push({appId: app.appId, name: app.name, version: app.version, isSystemApp: app.isSystemApp, enabled: app.enabled,
			apkFileSize: entry.apkFileSize, permissions: app.permissions ? app.permissions.scanned : []});
	});
	Scanner.store(account, apps);
};

// An online account: needs its session cookie; without one (or with an ended session) the app is
// asked to show the service's sign-in page.
Scanner.online = function (id) {
	var service = '/services/' + id.serviceKey;
	var cookie = str(JavaApi.getItem(cookieKey(id)));
	var me = cookie ? Script.http('GET', service + '/me', null, {Cookie: cookie}) : null;
	// 700 and up are NetworkError's codes: no connection, which JavaApi.send has already reported to the app
	if (me && me.status >= 700)
		throw new Error('no connection (' + me.status + ')');
	if (!me || me.status == 401 || me.status == 403) {
		if (cookie)
			JavaApi.removeItem(cookieKey(id));
		JavaApi.openLoginScreen(json(loginParams(id)));
		return;
	}
	if (me.status != 200) {
		JavaApi.onLoginFailed(json({reason: 'account', service: id.serviceKey, userId: id.userId, response: {status: me.status}}));
		return;
	}
	var account = {serviceKey: id.serviceKey, userId: me.data.userId, originalUserId: id.userId, niceName: me.data.niceName,
		iconUrl: me.data.iconUrl};
	JavaApi.onAccountLoginCompleted(json(account));
	if (account.userId != id.userId) {
		JavaApi.removeItem(cookieKey(id));
		JavaApi.setItem(cookieKey(account), cookie);
	}
	var list = Script.http('GET', service + '/apps', null, {Cookie: cookie});
	if (list.status != 200)
		throw new Error('app list: HTTP ' + list.status);
	Scanner.store(account, list.data.apps);
};

// Stores an account's apps, rated and grouped, and reports what changed since its last scan.
Scanner.store = function (account, found) {
	var known = parse(JavaApi.getExistingAppIdsFor(account.userId, account.serviceKey)) || [];
	var scannedBefore = JavaApi.isAccountScanned(json(accountRef(account)));
	var apps = [], added = [], changed = [], seen = {};
	found.forEach(function (app) {
		var ref = appRef(account, app.appId);
		var permissions = Permissions.group(account.serviceKey, app.permissions);
		var newPermissions = [];
		if (known.indexOf(app.appId) >= 0) {
			var before = Permissions.flat(parse(JavaApi.getAppPermissionsFromDB(json(ref))) || {});
			newPermissions = Permissions.flat(permissions).filter(function (p) { return before.indexOf(p) < 0; });
			if (newPermissions.length)
				changed.push(ref);
		} else {
			added.push(ref);
		}
		seen[app.appId] = true;
		var risk = Permissions.risk(permissions);
		var listing = account.serviceKey == 'android' ? Store.listing(app.appId) : null;
		apps.push({serviceKey: account.serviceKey, userId: account.userId, appId: app.appId, name: app.name,
			version: app.version == null ? -1 : app.version, iconUrl: app.iconUrl, permissions: permissions,
			newPermissions: newPermissions, mpNormalizedRiskLevel: risk,
			isSystemApp: !!app.isSystemApp, apkFileSize: app.apkFileSize || 0, enabled: app.enabled !== false,
			storeCategory: listing ? listing.storeCategory : null, rating: listing ? listing.rating : 0,
			description: listing ? listing.description : null, alternatives: listing ? Store.alternatives(listing, risk) : []});
	});
	var removed = known.filter(function (appId) { return !seen[appId]; }).map(function (appId) { return appRef(account, appId); });
	if (apps.length)
		JavaApi.onUpdateApps(json(apps));
	if (removed.length)
		JavaApi.onAppsUninstalled(json(removed));
	if (scannedBefore && added.length)
		JavaApi.onNewAppsDetected(json(added));
	if (scannedBefore && changed.length)
		JavaApi.onAppsAccessNewPermissions(json(changed));
	JavaApi.onDeltaPermissionsScanned(json(accountRef(account)));
	JavaApi.onAccountScanned(json(accountRef(account)));
};

// new Revoker([{userId, serviceKey, appId, version}]): Android apps through the system uninstaller,
// online apps through the service's revoke call; the app is asked before each further app.
function Revoker(ids) {
	var started = Date.now();
	for (var i = 0; i < ids.length; i++) {
		if (i > 0 && !JavaApi.canRevokeNextApp()) {
			JavaApi.onRevokeCancelled();
			return;
		}
		// remaining time: the average so far (3 s before the first app) for each app left
		var perApp = i > 0 ? (Date.now() - started) / 1000 / i : 3;
		JavaApi.updateRevokeRemainingTime(Math.round(perApp * (ids.length - i)));
		var ref = json(ids[i]);
		JavaApi.onRevokingApp(ref);
		var failure = ids[i].serviceKey == 'android' ? Revoker.android(ids[i]) : Revoker.online(ids[i]);
		if (failure)
			JavaApi.onAppRevokeFailed(ref, failure);
		else
			JavaApi.onAppRevokeCompleted(ref);
	}
	JavaApi.onRevokeCompleted();
}

Revoker.android = function (id) {
	return JavaApi.revokeAndroidApp(id.appId) ? null : 'still installed';
};

Revoker.online = function (id) {
	var cookie = str(JavaApi.getItem(cookieKey(id)));
	var response = cookie ? Script.http('POST', '/services/' + id.serviceKey + '/apps/' + encodeURIComponent(id.appId) + '/revoke',
		{}, {Cookie: cookie}) : {status: 401};
	if (response.status == 401 || response.status == 403) {
		JavaApi.openLoginScreen(json(loginParams(id)));
		return 'login required';
	}
	return response.status == 200 ? null : 'HTTP ' + response.status;
};

var Reporter = {
	// report: {serviceKey, appId, version, reportText}; completion without an argument means success
	report: function (report) {
		var body = Script.device();
		for (var key in report)
			body[key] = report[key];
		var response = Script.http('POST', '/api/v1/mobile/report', body);
		if (response.status == 200)
			JavaApi.onReportCompleted();
		else
			JavaApi.onReportCompleted('HTTP-' + response.status);
	}
};

var IPCountry = {
	// no answer keeps the country the app knew before
	whatCountry: function () {
		var response = Script.http('GET', '/json/');
		if (response.status == 200 && response.data && response.data.countryCode)
			JavaApi.onCountryReceived(response.status, json({country: response.data.countryCode}));
		else
			JavaApi.logW('IP country lookup failed: HTTP ' + response.status);
	}
};

var Partner = {
	// completes with 0 when the server accepts the token, else with the HTTP status
	validateToken: function (partnerToken) {
		var body = Script.device();
		body.product = 'PERMISSIONS';
		body.token = partnerToken.token;
		var response = Script.http('POST', '/api/v1/mobile/partner/validateToken', body);
		JavaApi.onPartnerValidateTokenCompleted(response.status == 200 ? 0 : response.status);
	}
};

var ApkCrowdsourcing = {
	// Offers the installed apps' APKs; the server names the ones it wants, which the app uploads.
	offer: function () {
		var offered = {}, apps = [];
		parse(JavaApi.getAndroidAppsIdList('{}', false)).forEach(function (entry) {
			var apk = entry.isSystemApp ? null : parse(JavaApi.getAndroidApkData(entry.appId));
			if (!apk)
				return;
			apk.appId = entry.appId;
			apk.version = entry.version;
			offered[entry.appId] = apk;
			apps.push(apk);
		});
		var body = Script.device();
		body.apps = apps;
		var response = Script.http('POST', '/api/v1/mobile/apk/offer', body);
		if (response.status != 200 || !response.data) {
			JavaApi.apkCrowdsourcingOfferCompleted();
			return;
		}
		var wanted = response.data.wanted || [];
		if (!wanted.length) {
			JavaApi.noApkOffersAccepted();
			return;
		}
		wanted.forEach(function (appId) {
			JavaApi.sendApkRequest(json({appId: appId, method: 'POST', timeout: 60000, name: 'APK upload',
				url: Script.root + '/api/v1/mobile/apk/upload?appId=' + encodeURIComponent(appId) + '&checksum=' + encodeURIComponent(offered[appId].checksum),
				headers: {'Content-Type': 'application/vnd.android.package-archive'}}));
		});
		JavaApi.apkCrowdsourcingOfferCompleted();
	}
};
