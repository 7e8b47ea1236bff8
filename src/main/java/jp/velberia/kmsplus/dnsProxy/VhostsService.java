package jp.velberia.kmsplus.dnsProxy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ikingsoftjp.onlytablet.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * DNS proxy on a local VPN. Only the address of the VPN's own DNS server is routed into the
 * interface, so the DNS queries of every app come here: DnsIpCache answers those it knows, the
 * others go to the network's DNS server through a socket that bypasses the VPN. While it runs,
 * a daily alarm has DNSCheckScheduleReceiver check the licence.
 */
public class VhostsService extends VpnService {
	public static final String ACTION_START = "jp.velberia.kmsplus.dnsProxy.START";
	public static final String ACTION_CONNECT = "jp.velberia.kmsplus.dnsProxy.CONNECT";
	static final String ACTION_CHECK = "jp.velberia.kmsplus.dnsproxy.schedule_on";

	private static final String TAG = "VhostsService";
	private static final String VPN_ADDRESS = "10.111.222.1";
	private static final String VPN_DNS_SERVER = "10.111.222.2";

	private static volatile VhostsService runningService;

	private ParcelFileDescriptor vpnInterface;
	private Thread relayThread;
	private InetAddress networkDnsServer;

	public static boolean isRunning() {
		return runningService != null;
	}

	public static void stop(Context context) {
		VhostsService service = runningService;
		if (service != null) {
			service.shutdown();
			service.stopSelf();
		}
		cancelCheck(context);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_START.equals(action) || ACTION_CONNECT.equals(action)) {
			connect();
		}
		return START_STICKY;
	}

	private synchronized void connect() {
		if (vpnInterface != null) {
			return;
		}
		networkDnsServer = findNetworkDnsServer();
		try {
			InetAddress dnsServer = InetAddress.getByName(VPN_DNS_SERVER);
			Builder builder = new Builder();
			builder.setSession(getString(R.string.vpn_request_title));
			builder.addAddress(InetAddress.getByName(VPN_ADDRESS), 32);
			builder.addDnsServer(dnsServer);
			builder.addRoute(dnsServer, 32);
			builder.setBlocking(true);
			vpnInterface = builder.establish();
		} catch (Exception e) {
			Log.d(TAG, "establish failed: " + e);
		}
		if (vpnInterface == null) {
			// Not prepared (no VPN consent) or no VPN on this system
			stopSelf();
			return;
		}
		runningService = this;
		scheduleCheck(this);
		relayThread = new Thread(new Runnable() {
			@Override
			public void run() {
				relay(vpnInterface);
			}
		}, TAG);
		relayThread.start();
	}

	private synchronized void shutdown() {
		if (runningService == this) {
			runningService = null;
		}
		if (relayThread != null) {
			// Interrupting closes the channel the thread blocks on.
			relayThread.interrupt();
			relayThread = null;
		}
		if (vpnInterface != null) {
			try {
				vpnInterface.close();
			} catch (IOException e) {
				Log.d(TAG, "close: " + e);
			}
			vpnInterface = null;
		}
	}

	@Override
	public void onRevoke() {
		shutdown();
		cancelCheck(this);
		super.onRevoke();
	}

	@Override
	public void onDestroy() {
		shutdown();
		super.onDestroy();
	}

	private void relay(ParcelFileDescriptor tun) {
		ByteBuffer packet = BufferPool.obtain();
		try {
			FileChannel in = new FileInputStream(tun.getFileDescriptor()).getChannel();
			FileChannel out = new FileOutputStream(tun.getFileDescriptor()).getChannel();
			while (!Thread.currentThread().isInterrupted()) {
				packet.clear();
				int length = in.read(packet);
				if (length < 0) {
					break;
				}
				if (length == 0) {
					continue;
				}
				packet.flip();
				DnsQuery query = DnsQuery.parse(packet);
				if (query == null) {
					continue;
				}
				ByteBuffer answer = DnsIpCache.lookup(query);
				if (answer == null) {
					answer = askNetworkDnsServer(query);
				}
				if (answer != null) {
					out.write(query.toAnswerPacket(answer));
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "relay ended: " + e);
		} finally {
			BufferPool.recycle(packet);
		}
	}

	private ByteBuffer askNetworkDnsServer(DnsQuery query) throws IOException {
		if (networkDnsServer == null) {
			return null;
		}
		DatagramSocket socket = new DatagramSocket();
		try {
			protect(socket);
			socket.setSoTimeout(5000);
			byte[] message = query.getMessage();
			socket.send(new DatagramPacket(message, message.length, networkDnsServer, 53));
			byte[] answer = new byte[4096];
			DatagramPacket reply = new DatagramPacket(answer, answer.length);
			socket.receive(reply);
			return ByteBuffer.wrap(answer, 0, reply.getLength());
		} catch (SocketTimeoutException e) {
			return null;
		} catch (IOException e) {
			Log.d(TAG, "network DNS server: " + e);
			return null;
		} finally {
			socket.close();
		}
	}

	/**
	 * The first IPv4 DNS server of a network other than a VPN, read before this VPN is up.
	 */
	private InetAddress findNetworkDnsServer() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		for (Network network : cm.getAllNetworks()) {
			NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
			LinkProperties properties = cm.getLinkProperties(network);
			if (capabilities == null || properties == null
					|| capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
				continue;
			}
			for (InetAddress server : properties.getDnsServers()) {
				if (server instanceof Inet4Address) {
					return server;
				}
			}
		}
		return null;
	}

	private static PendingIntent checkIntent(Context context) {
		Intent intent = new Intent(ACTION_CHECK);
		intent.setClass(context, DNSCheckScheduleReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	private static void scheduleCheck(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, checkIntent(context));
	}

	private static void cancelCheck(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(checkIntent(context));
	}
}
