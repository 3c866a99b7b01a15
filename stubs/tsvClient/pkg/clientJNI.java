/*
 * Stand-in for the cloud SDK's Java bridge (tsvClient.pkg.clientJNI). The real class is a JNI
 * bridge to a native cloud client that can't be had here. This plain Java stand-in keeps, in
 * memory, the accounts registered through it, their login sessions, and the hosts bound to each
 * account (one in-memory StandinHost), and it answers the app's calls without any network. A
 * password reset gives the account a new random password, logged in place of the text message.
 */
package tsvClient.pkg;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Plain stand-in for the cloud SDK: accounts, sessions, device lists and text commands, all in
 * memory. Answers, device lists and notifications reach the listeners on the stand-in's own
 * thread, one after another, as the native client's callbacks do.
 *
 * Return codes: 0 ok, 0xE008 unknown user or wrong password, 0xE007 user already logged in,
 * 0xE112 host not bound to the user; the stand-in's own refusals that have no code in the
 * SDK are negative (see the constants below).
 */
public class clientJNI {

	public interface IDeviceNotifyListener {
		void onDeviceNotify(String devid, String content);
	}

	public interface ILoginStateListener {
		void onLoginSate(long hLoginId, boolean isOnline);
	}

	public interface IDeviceListListener {
		void onDeviceListGeted(String filepath);
	}

	public interface IDispatchTextAnswerListener {
		void onDispatchTextAnswer(int errorCode, String deviceId, String content, short cmdId,
				short cmdIdx);
	}

	private static final int ERR_ALREADY_LOGGED_IN = 0xE007;
	private static final int ERR_WRONG_USER_OR_PASSWORD = 0xE008;
	private static final int ERR_NOT_BOUND = 0xE112;
	/** The login handle is not a live session. */
	private static final int ERR_NOT_LOGGED_IN = -1;
	/** TSV_C_RegisterUser for a user id that already has an account. */
	private static final int ERR_USER_EXISTS = -2;
	/** TSV_C_ModifyDevItem for an item other than 2 (relation). */
	private static final int ERR_ITEM_NOT_SUPPORTED = -3;
	/** TSV_C_Request_DeviceList could not write the file. */
	private static final int ERR_WRITE_FAILED = -4;
	/** errorCode of an answer that the host could not give (e.g. an unknown command). */
	private static final int ANSWER_FAILED = 1;

	/** Item number of TSV_C_ModifyDevItem for the user's relation to the host. */
	private static final int ITEM_RELATION = 2;

	private static final CopyOnWriteArrayList<IDeviceNotifyListener> notifyListeners = new CopyOnWriteArrayList<IDeviceNotifyListener>();
	private static final CopyOnWriteArrayList<ILoginStateListener> loginListeners = new CopyOnWriteArrayList<ILoginStateListener>();
	private static final CopyOnWriteArrayList<IDeviceListListener> deviceListListeners = new CopyOnWriteArrayList<IDeviceListListener>();
	private static final CopyOnWriteArrayList<IDispatchTextAnswerListener> answerListeners = new CopyOnWriteArrayList<IDispatchTextAnswerListener>();

	/** One host bound to an account, as the device list shows it. */
	private static class Binding {
		boolean admin = true;
		String relation = "";
	}

	/** A registered account: its password and the hosts bound to it, by GUID. */
	private static class Account {
		String password;
		final Map<String, Binding> hosts = new LinkedHashMap<String, Binding>();
	}

	/** Guards accounts, sessions and nextLoginId. */
	private static final Object lock = new Object();
	private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** Live sessions: login id to user id. */
	private static final Map<Long, String> sessions = new HashMap<Long, String>();
	private static long nextLoginId = 1;
	private static final SecureRandom random = new SecureRandom();

	/** The stand-in's own thread: every callback to the app runs on it, in order. */
	private static final ExecutorService thread = Executors
			.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "clientJNI-standin");
					t.setDaemon(true);
					return t;
				}
			});

	public static void addDeviceNotifyListener(IDeviceNotifyListener l) {
		notifyListeners.addIfAbsent(l);
	}

	public static void removeDeviceNotifyListener(IDeviceNotifyListener l) {
		notifyListeners.remove(l);
	}

	/**
	 * The stand-in's sessions never drop by themselves, so it never calls onLoginSate; the
	 * registry is kept for the app's listeners.
	 */
	public static void addLoginListener(ILoginStateListener l) {
		loginListeners.addIfAbsent(l);
	}

	public static void removeLoginListener(ILoginStateListener l) {
		loginListeners.remove(l);
	}

	public static void addDeviceListListener(IDeviceListListener l) {
		deviceListListeners.addIfAbsent(l);
	}

	public static void removeDeviceListListener(IDeviceListListener l) {
		deviceListListeners.remove(l);
	}

	public static void addDispatchTextAnswerListener(IDispatchTextAnswerListener l) {
		answerListeners.addIfAbsent(l);
	}

	public static void removeDispatchTextAnswerListener(IDispatchTextAnswerListener l) {
		answerListeners.remove(l);
	}

	/**
	 * Back to the start state, for tests between test cases: callbacks already queued are run
	 * first, then no accounts, no sessions, no listeners, login ids from 1 again. The host has its
	 * own StandinHost.reset().
	 */
	public static void reset() {
		try {
			thread.submit(new Runnable() {
				@Override
				public void run() {
				}
			}).get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		notifyListeners.clear();
		loginListeners.clear();
		deviceListListeners.clear();
		answerListeners.clear();
		synchronized (lock) {
			accounts.clear();
			sessions.clear();
			nextLoginId = 1;
		}
	}

	/**
	 * Creates an account with the stand-in host bound to it (as its admin). addr, port and
	 * timeoutMs are not used: there is no server.
	 */
	public static int TSV_C_RegisterUser(String addr, int port, String user, String pwd,
			int timeoutMs) {
		synchronized (lock) {
			if (accounts.containsKey(user)) {
				return ERR_USER_EXISTS;
			}
			Account account = new Account();
			account.password = pwd;
			account.hosts.put(StandinHost.getInstance().getGuid(), new Binding());
			accounts.put(user, account);
			return 0;
		}
	}

	/**
	 * 0 for a known user, 0xE008 otherwise. A known user gets a new random 6-digit password,
	 * sent as the cloud sends it by text message: here a log line stands for that message.
	 */
	public static int TSV_C_ResetPassword(String addr, int port, String user, int timeoutMs) {
		synchronized (lock) {
			Account account = accounts.get(user);
			if (account == null) {
				return ERR_WRONG_USER_OR_PASSWORD;
			}
			account.password = String.format("%06d", random.nextInt(1000000));
			Log.i("clientJNI", "text message to " + user + ": your new password is " + account.password);
			return 0;
		}
	}

	/**
	 * Opens a session: loginId[0] gets a fresh non-zero id, loginType[0] gets 0 (the stand-in
	 * has one kind of login).
	 */
	public static int TSV_C_Login(String addr, int port, String user, String pwd, long[] loginId,
			int timeoutMs, long[] loginType) {
		synchronized (lock) {
			Account account = accounts.get(user);
			if (account == null || !account.password.equals(pwd)) {
				return ERR_WRONG_USER_OR_PASSWORD;
			}
			if (sessions.containsValue(user)) {
				return ERR_ALREADY_LOGGED_IN;
			}
			long id = nextLoginId++;
			sessions.put(id, user);
			loginId[0] = id;
			loginType[0] = 0;
			return 0;
		}
	}

	/** 1 while hLoginId is a live session, 0 otherwise. */
	public static int TSV_C_LoginIsValid(long hLoginId) {
		synchronized (lock) {
			return sessions.containsKey(hLoginId) ? 1 : 0;
		}
	}

	public static int TSV_C_LogOut(long hLoginId) {
		synchronized (lock) {
			sessions.remove(hLoginId);
			return 0;
		}
	}

	/**
	 * Writes the list of the hosts bound to the session's user to path (XML, the format
	 * XmlParserBySax.parseDeviceList reads: in each Device, one Member per account bound to that
	 * host, the user's own included) and then calls onDeviceListGeted(path) on the stand-in's
	 * thread. type is not used.
	 */
	public static int TSV_C_Request_DeviceList(long hLoginId, int type, final String path) {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DeviceList>\n");
		synchronized (lock) {
			Account account = accountOf(hLoginId);
			if (account == null) {
				return ERR_NOT_LOGGED_IN;
			}
			for (Map.Entry<String, Binding> e : account.hosts.entrySet()) {
				xml.append("  <Device id=\"").append(escape(e.getKey()))
						.append("\" name=\"").append(escape(StandinHost.getInstance().getName()))
						.append("\" online=\"1\" admin=\"").append(e.getValue().admin ? "1" : "0")
						.append("\" relation=\"").append(escape(e.getValue().relation))
						.append("\">\n");
				for (Map.Entry<String, Account> a : accounts.entrySet()) {
					Binding b = a.getValue().hosts.get(e.getKey());
					if (b != null) {
						xml.append("    <Member phone=\"").append(escape(a.getKey()))
								.append("\" admin=\"").append(b.admin ? "1" : "0")
								.append("\" relation=\"").append(escape(b.relation)).append("\" />\n");
					}
				}
				xml.append("  </Device>\n");
			}
		}
		xml.append("</DeviceList>\n");

		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				out.write(xml.toString());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return ERR_WRITE_FAILED;
		}

		thread.execute(new Runnable() {
			@Override
			public void run() {
				for (IDeviceListListener l : deviceListListeners) {
					l.onDeviceListGeted(path);
				}
			}
		});
		return 0;
	}

	/**
	 * 0 when guid is bound to the session's user. Notifications of the stand-in host reach every
	 * IDeviceNotifyListener whether subscribed or not (in direct mode there is no cloud session
	 * to subscribe with either).
	 */
	public static int TSV_C_SubscribeAFrame(long hLoginId, String guid, boolean subscribe) {
		synchronized (lock) {
			Account account = accountOf(hLoginId);
			if (account == null) {
				return ERR_NOT_LOGGED_IN;
			}
			return account.hosts.containsKey(guid) ? 0 : ERR_NOT_BOUND;
		}
	}

	/**
	 * Removes host guid from the account of user (not necessarily the session's user: an admin
	 * removes family members). 0xE112 when that host is not bound to that user.
	 */
	public static int TSV_C_UnBindDeviceFromUser(long hLoginId, String guid, String user,
			int isAdmin, int timeoutMs) {
		synchronized (lock) {
			if (accountOf(hLoginId) == null) {
				return ERR_NOT_LOGGED_IN;
			}
			Account account = accounts.get(user);
			if (account == null || account.hosts.remove(guid) == null) {
				return ERR_NOT_BOUND;
			}
			return 0;
		}
	}

	/** Sets one item of the session user's binding to host guid; only item 2 (relation). */
	public static int TSV_C_ModifyDevItem(long hLoginId, String guid, int item, String value,
			int timeoutMs) {
		synchronized (lock) {
			Account account = accountOf(hLoginId);
			if (account == null) {
				return ERR_NOT_LOGGED_IN;
			}
			Binding binding = account.hosts.get(guid);
			if (binding == null) {
				return ERR_NOT_BOUND;
			}
			if (item != ITEM_RELATION) {
				return ERR_ITEM_NOT_SUPPORTED;
			}
			binding.relation = value;
			return 0;
		}
	}

	/**
	 * Sends text to host guid. Returns 0 when sent; the host's answer then reaches every
	 * IDispatchTextAnswerListener on the stand-in's thread, with errorCode 0, or 1 (and an empty
	 * text) when the host gives no answer.
	 */
	public static int TSV_C_DispatchText(long hLoginId, final String guid, final int cmdId,
			final int cmdIdx, final String text) {
		synchronized (lock) {
			Account account = accountOf(hLoginId);
			if (account == null) {
				return ERR_NOT_LOGGED_IN;
			}
			if (!account.hosts.containsKey(guid)) {
				return ERR_NOT_BOUND;
			}
		}
		thread.execute(new Runnable() {
			@Override
			public void run() {
				String reply = StandinHost.getInstance().answer(cmdId, text);
				int errorCode = reply == null ? ANSWER_FAILED : 0;
				if (reply == null) {
					reply = "";
				}
				for (IDispatchTextAnswerListener l : answerListeners) {
					l.onDispatchTextAnswer(errorCode, guid, reply, (short) cmdId, (short) cmdIdx);
				}
			}
		});
		return 0;
	}

	/** Passes a notification of host guid to every IDeviceNotifyListener on the stand-in's thread. */
	static void deliverNotification(final String guid, final String text) {
		thread.execute(new Runnable() {
			@Override
			public void run() {
				for (IDeviceNotifyListener l : notifyListeners) {
					l.onDeviceNotify(guid, text);
				}
			}
		});
	}

	/** The account of a live session, or null. Call with lock held. */
	private static Account accountOf(long hLoginId) {
		String user = sessions.get(hLoginId);
		return user == null ? null : accounts.get(user);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
