/*
 * Works out at construction which signing certificate the app carries by hashing its first package
 * signature with MD5 and matching the colon-separated hex against a fixed table. That match sets
 * the debug flag, the log level and the default environment. It also keeps a registry of
 * BaseManager instances keyed by class, wires each to this object and the application, and runs
 * their init. It passes crash and upgrade notices on to them. After init it becomes the
 * process-wide uncaught exception handler, passing each crash on to the handler that was there
 * before, and analytics calls go on to the application.
 */
package com.syvatro.core;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.syvatro.core.consts.Environments;
import com.syvatro.core.utils.Log;
import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.mypermissions.utils.AndroidLogger;
import com.syvatro.mypermissions.utils.Tools;

import java.security.MessageDigest;
import java.util.HashMap;

public abstract class BL_Manager extends AndroidLogger implements BL_ManagerDelegator, Thread.UncaughtExceptionHandler {

	private final boolean debugMode;
	private boolean debugSimulationMode;
	private Environments environment;
	private Environments previousEnvironment;
	private HashMap<Class<? extends BaseManager>, BaseManager> managers = new HashMap<Class<? extends BaseManager>, BaseManager>();
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	protected BaseApplication application;
	private SignedCertificate certificate;

	public BL_Manager(BaseApplication application) {
		this.application = application;
		// isDebugCertificate also fills in certificate and sets the log level, so it must run
		// before any method that reads certificate; the simulation flag starts out equal to it.
		debugMode = isDebugCertificate();
		debugSimulationMode = debugMode;
	}

	public Environments getEnvironment() {
		return environment;
	}

	private boolean isDebugCertificate() {
		boolean isDebug;
		try {
			PackageManager pm = application.getPackageManager();
			// Only the first signature is checked; a failed lookup, an empty array or a missing
			// digest algorithm all end in the catch below.
			Signature sig = pm.getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
			String md5Fingerprint = doFingerprint(sig.toByteArray(), "MD5");
			certificate = SignedCertificate.getCertificate(md5Fingerprint);
			isDebug = certificate.debugMode;
		} catch (Exception e) {
			logInfo("Error getting certificate, assuming release version...", e);
			isDebug = false;
			certificate = SignedCertificate.Production;
		} finally {
			// Both the try and the catch path have set certificate by now, so its name and log
			// flag can be read here.
			logInfo("Found Certificate: " + certificate.name());
			Log.setShowLogs(certificate.showsLogs ? Log.LogLevel.Verbose : Log.LogLevel.None);
		}
		return isDebug;
	}

	/**
	 * Hex-encodes the digest as two-digit pairs joined by colons, for example the bytes 0x0A and
	 * 0xFF give "0a:ff".
	 */
	protected static String doFingerprint(final byte[] certificateBytes, final String algorithm) throws Exception {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		md.update(certificateBytes);

		byte fingerprint[] = md.digest();
		String toRet = "";
		for (int i = 0; i < fingerprint.length; i++) {
			if (i != 0)
				toRet += ":";
			// Masking turns a negative byte such as -1 into 255, so toHexString yields "ff" rather
			// than "ffffffff".
			int b = fingerprint[i] & 0xff;
			String hexString = Integer.toHexString(b);
			// Pads single-digit values so that 0x0A becomes "0a" and every pair keeps two
			// characters.
			if (hexString.length() == 1)
				toRet += "0";
			toRet += hexString;
		}
		return toRet;
	}

	/**
	 * A non-null name must match an Environments constant exactly or valueOf throws
	 * IllegalArgumentException; null falls back to the certificate's environment, which is null
	 * for both debug entries.
	 */
	public void setDefaultEnvironment(final String environmentName) {
		final Environments defaultEnvironment = certificate.environment;
		if (environmentName != null) {
			environment = Environments.valueOf(environmentName);
		} else {
			environment = defaultEnvironment;
		}
	}
	
	public final Environments getDefaultEnvironement(){
		return certificate.environment;
	}

	/**
	 * Passing false saves the current environment and forces Production; passing true puts back
	 * the saved one, which is null if false was never passed first.
	 */
	public void setSimulateProduction(final boolean debugSimulationMode) {
		this.debugSimulationMode = debugSimulationMode;
		if (debugSimulationMode) {
			environment = previousEnvironment;
		} else {
			previousEnvironment = environment;
			environment = Environments.Production;
		}
	}

	public boolean isStaging() {
		return certificate == SignedCertificate.Staging;
	}

	public final boolean isDebugRunning() {
		return certificate.debugMode;
	}

	public final boolean isShowingLogs() {
		return certificate.showsLogs;
	}

	public final boolean isDebugSimulation() {
		return debugSimulationMode;
	}

	/**
	 * The manager gets this object and the application before it is stored; adding the same class
	 * again replaces the earlier instance.
	 */
	public final <Type extends BaseManager> void addManager(Class<Type> managerType) {
		final Type manager = Tools.createNewInstance(managerType);
		manager.setManager(this);
		manager.setApplication(application);
		managers.put(managerType, manager);
		logInfo("Added manager: " + managerType.getSimpleName());
	}

	@Override
	@SuppressWarnings("unchecked")
	public final <Type extends BaseManager> Type getManager(Class<Type> managerType) {
		// Returns null for a class never added, and the lookup is by exact class, so a subclass is
		// not found under its parent's class.
		return (Type) managers.get(managerType);
	}

	/**
	 * Managers are initialized in HashMap order, not in the order they were added, and the handler
	 * is installed only after every init returns.
	 */
	public void init() {
		for (BaseManager baseManager : managers.values()) {
			baseManager.init();
		}
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Every registered manager hears about the crash before the earlier handler gets it.
		for (BaseManager baseManager : managers.values()) {
			baseManager.onApplicationCrashed(ex);
		}

		defaultExceptionHandler.uncaughtException(thread, ex);
	}

	@Override
	public void sendView(String viewName) {
		application.sendView(viewName);
	}

	@Override
	public void sendEvent(String category, String action, String label, long value) {
		application.sendEvent(category, action, label, value);
	}

	@Override
	public void sendException(String descroption, Throwable t, boolean crash) {
		application.sendException(descroption, t, crash);
	}

	/**
	 * Ties each known fingerprint to an environment, a debug flag and a log flag; Unknown is what
	 * getCertificate returns when nothing matches.
	 */
	protected static enum SignedCertificate {
		Debug("D8:DE:85:9F:87:6F:BD:65:DA:79:BB:A6:FD:FB:F1:A9", null, true, true), Debug_HOME("4E:E4:3D:D4:2C:29:4D:DF:D6:6B:24:D8:F7:D8:7A:D1", null, true, true), Staging(
				"DE:DE:6F:3E:60:6A:D6:D3:18:B2:EA:7B:1D:8B:0F:FC", Environments.Staging4, false, true), Production("81:70:B9:55:60:3D:96:56:17:2F:6C:80:FB:7F:DF:03", Environments.Production, false,
				false), Unknown("There is no such a certificate", Environments.Production, false, false);

		private final String md5;
		private final Environments environment;
		private final boolean debugMode;
		private final boolean showsLogs;

		private SignedCertificate(String md5, Environments environment, boolean debugMode, boolean showsLogs) {
			this.md5 = md5;
			this.environment = environment;
			this.debugMode = debugMode;
			this.showsLogs = showsLogs;
		}

		public static final SignedCertificate getCertificate(final String md5) {
			// Both sides are lowercased, so the uppercase table entries match the lowercase output
			// of doFingerprint.
			final String lowerMd5 = md5.toLowerCase();
			for (SignedCertificate type : SignedCertificate.values()) {
				if (type.md5.toLowerCase().equals(lowerMd5)) {
					return type;
				}
			}
			return Unknown;
		}
	}

	public void onApplicationUpgraded() {
		for (BaseManager baseManager : managers.values()) {
			baseManager.onApplicationUpgraded();
		}
	}
}
