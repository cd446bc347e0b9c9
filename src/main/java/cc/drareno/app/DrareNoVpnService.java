package cc.drareno.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DrareNoVpnService extends VpnService {
    private static final String TAG = "DrareNoVPN";
    private static final String CHANNEL_ID = "drareno_vpn";

    /**
     * Held open from establish until stopVpn closes it; its numeric descriptor is what the client
     * process receives on its command line.
     */
    private ParcelFileDescriptor vpnInterface;
    /**
     * Null whenever no client has been started or stopVpn has run; stopVpn destroys the process
     * and clears this field.
     */
    private Process clientProcess;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A DISCONNECT action tears down and stops without ever posting the foreground
        // notification. Any other intent, or the null intent of a sticky restart, rebuilds the
        // session.
        if (intent != null && "DISCONNECT".equals(intent.getAction())) {
            stopVpn();
            stopSelf();
            return START_NOT_STICKY;
        }

        createNotificationChannel();
        // The channel must exist before a notification naming CHANNEL_ID is posted, so
        // createNotificationChannel runs first.
        startForeground(1, buildNotification());
        setupVpn();

        // START_STICKY lets the system recreate the service after it is killed, calling this
        // method again with a null intent, which reaches setupVpn.
        return START_STICKY;
    }

    private void setupVpn() {
        // A second start, or a sticky restart, first ends the session that is still running.
        stopVpn();
        try {
            // 创建 VPN 接口
            Builder builder = new Builder();
            builder.addAddress("100.64.0.2", 10);
            builder.addRoute("100.64.0.0", 10);
            builder.addDnsServer("8.8.8.8");
            builder.setMtu(1420);
            builder.setSession("BM-Link VPN");
            // In blocking mode, reads and writes on the descriptor wait instead of returning
            // immediately.
            builder.setBlocking(true);

            // establish returns null when the app is not prepared as the active VPN app, which the
            // else branch handles by stopping.
            vpnInterface = builder.establish();

            if (vpnInterface != null) {
                Log.i(TAG, "VPN interface established, fd=" + vpnInterface.getFd());

                // 启动 drareno-client 二进制
                startClient(vpnInterface.getFd());
            } else {
                Log.e(TAG, "Failed to establish VPN interface");
                stopSelf();
            }
        } catch (Exception e) {
            Log.e(TAG, "VPN setup error", e);
            stopSelf();
        }
    }

    /**
     * Builds the command line from the extracted binary path, the config path and the descriptor
     * number; for example, tunFd 42 becomes the arguments --tun-fd 42.
     */
    private void startClient(int tunFd) {
        try {
            String binary = extractBinary();
            if (binary == null) {
                Log.e(TAG, "Failed to extract client binary");
                stopSelf();
                return;
            }

            // 设置可执行权限
            Runtime.getRuntime().exec("chmod 755 " + binary).waitFor();

            // 启动 drareno-client，传递 TUN fd
            ProcessBuilder pb = new ProcessBuilder(
                    binary,
                    "--config", getConfigPath(),
                    "--tun-fd", String.valueOf(tunFd)
            );
            pb.redirectErrorStream(true);
            // Nothing reads a pipe here, so the output goes to a file; a full pipe would stall it.
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(getFilesDir(), "client.log")));
            // The client runs with the files directory as its working directory, where the binary
            // copy, config.yml and client.log all live.
            pb.directory(getFilesDir());

            // The handle is kept so that stopVpn can destroy the process later.
            clientProcess = pb.start();
            Log.i(TAG, "BM-Link client process started, pid=" + clientProcess.pid());

        } catch (Exception e) {
            Log.e(TAG, "Failed to start client", e);
            stopSelf();
        }
    }

    /**
     * Returns the path of the executable copy in the files directory. It returns null when the
     * library file is missing or copying throws, and the caller then stops the service.
     */
    private String extractBinary() {
        try {
            File binFile = new File(getFilesDir(), "drareno-client");
            // 从原生库目录复制客户端二进制
            String arch = Build.SUPPORTED_ABIS[0];
            String binName = "libbmlink_client.so";
            File src = new File(getApplicationInfo().nativeLibraryDir + "/" + binName);
            // A copy is made again when its size differs from the library's (a failed copy) or it
            // is older than the library (an app update).
            if (!binFile.exists() || binFile.length() != src.length()
                    || binFile.lastModified() < src.lastModified()) {
                if (src.exists()) {
                    copyFile(src, binFile);
                } else {
                    Log.w(TAG, "Native binary not found for " + arch);
                    return null;
                }
            }
            return binFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "extractBinary error", e);
            return null;
        }
    }

    /**
     * Writes a default config.yml only when none exists, so an existing file is left untouched. On
     * any error it still returns the same path under the files directory.
     */
    private String getConfigPath() {
        try {
            File configFile = new File(getFilesDir(), "config.yml");
            if (!configFile.exists()) {
                // 写入默认配置
                String config = "server:\n" +
                        "  addr: 203.0.113.10:8080\n" +
                        "  grpc_addr: 203.0.113.10:50051\n" +
                        "  relay_addr: 203.0.113.10:8081\n" +
                        "  stun_addr: 203.0.113.10:3478\n" +
                        "  timeout: 30\n" +
                        "client:\n" +
                        "  version: 1.1.0\n" +
                        "  platform: android\n" +
                        "  auto_connect: true\n" +
                        "wireguard:\n" +
                        "  listen_port: 51820\n" +
                        "  mtu: 1420\n" +
                        "  persistent_keepalive: 25\n" +
                        "  dns: 8.8.8.8\n" +
                        "tun:\n" +
                        "  name: bmwg0\n" +
                        "  mtu: 1420\n" +
                        "logging:\n" +
                        "  level: info\n" +
                        "  format: json\n";
                try (OutputStream os = new FileOutputStream(configFile)) {
                    os.write(config.getBytes());
                } catch (Exception e) {
                    // A partial file would be kept as the config from then on.
                    configFile.delete();
                    throw e;
                }
            }
            return configFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "getConfigPath error", e);
            return getFilesDir() + "/config.yml";
        }
    }

    /**
     * Each resource is released only if set and then cleared, so a repeated call does nothing
     * beyond logging.
     */
    private void stopVpn() {
        if (clientProcess != null) {
            // destroy asks the process to terminate and returns without waiting for it to exit.
            clientProcess.destroy();
            clientProcess = null;
        }
        if (vpnInterface != null) {
            // A failure on close is ignored so that the reference is still cleared.
            try { vpnInterface.close(); } catch (Exception e) {}
            vpnInterface = null;
        }
        Log.i(TAG, "VPN stopped");
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    /**
     * Creating a channel whose id already exists does not duplicate it, so this runs on every
     * start.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "BM-Link VPN", NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("BM-Link VPN connection status");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /**
     * Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT refreshes an existing
     * PendingIntent with request code 0 for that same intent.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Ongoing keeps the notification from being swiped away while the service runs.
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("BM-Link VPN")
                .setContentText("Connected")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    /**
     * Copies in 8192-byte chunks until read reports the end of the file; FileOutputStream
     * truncates dst first, so the copy replaces any earlier contents.
     */
    private void copyFile(File src, File dst) throws Exception {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
        in.close();
        out.close();
    }
}
