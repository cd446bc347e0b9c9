/*
 * Drives the VPN service from a two-button screen: Connect obtains VPN permission and starts the
 * service in the foreground, while Disconnect sends it a DISCONNECT intent. The connected flag
 * mirrors the last button action, not the service's reported state. updateUI turns that flag into
 * the status text and the enabled button. Messages are appended to a text view, some of them later
 * on timers through a main-thread Handler.
 */
package cc.drareno.app;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends Activity {
    private static final int VPN_REQUEST_CODE = 1001;

    private TextView tvStatus;
    private TextView tvServer;
    private TextView tvLog;
    private Button btnConnect;
    private Button btnDisconnect;

    private boolean connected = false;
    /**
     * Bound to the main looper so the delayed runnables run on the UI thread and may touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvStatus = findViewById(R.id.tvStatus);
        tvServer = findViewById(R.id.tvServer);
        tvLog = findViewById(R.id.tvLog);
        btnConnect = findViewById(R.id.btnConnect);
        btnDisconnect = findViewById(R.id.btnDisconnect);

        tvServer.setText("Server: 203.0.113.10");

        btnConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { connectVpn(); }
        });

        btnDisconnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { disconnectVpn(); }
        });

        appendLog("BM-Link Client v1.1.0");
        appendLog("Ready to connect.");
    }

    /**
     * prepare returns null when this app already holds VPN permission. In that case the result
     * handler is called directly with RESULT_OK instead of showing the system consent dialog.
     */
    private void connectVpn() {
        appendLog("Requesting VPN permission...");
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, VPN_REQUEST_CODE);
        } else {
            onActivityResult(VPN_REQUEST_CODE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled consent dialog, is logged as a denial.
        if (requestCode == VPN_REQUEST_CODE && resultCode == RESULT_OK) {
            appendLog("VPN permission granted.");
            startVpnService();
        } else {
            appendLog("VPN permission denied.");
        }
    }

    private void startVpnService() {
        appendLog("Starting BM-Link VPN service...");
        Intent intent = new Intent(this, DrareNoVpnService.class);
        // The service checks only for DISCONNECT, so this action, like any other, starts a
        // session.
        intent.setAction("CONNECT");
        // startForegroundService requires the service to call startForeground promptly, which
        // onStartCommand does before setting up the tunnel.
        startForegroundService(intent);

        // The flag is set as soon as the intent is sent, before the service reports anything.
        connected = true;
        updateUI();
        appendLog("VPN service started.");
        appendLog("Connecting to server 203.0.113.10:50051 ...");

        // 模拟连接流程
        handler.postDelayed(new Runnable() {
            public void run() {
                appendLog("gRPC connection established.");
                appendLog("NAT detection in progress...");
            }
        }, 2000);

        // The four-second runnable checks connected again, so a Disconnect within that time keeps
        // the disconnected status text, though both log lines are still added.
        handler.postDelayed(new Runnable() {
            public void run() {
                appendLog("WireGuard tunnel active.");
                appendLog("Virtual IP: 100.64.x.x");
                if (connected) {
                    tvStatus.setText("已连接");
                }
            }
        }, 4000);
    }

    private void disconnectVpn() {
        appendLog("Disconnecting...");
        Intent intent = new Intent(this, DrareNoVpnService.class);
        intent.setAction("DISCONNECT");
        // On this action the service never calls startForeground, so a plain startService is used.
        startService(intent);

        connected = false;
        updateUI();
        appendLog("Disconnected.");
    }

    /**
     * Keeps exactly one button enabled and dims the disabled one to half opacity.
     */
    private void updateUI() {
        if (connected) {
            tvStatus.setText("已连接");
            btnConnect.setEnabled(false);
            btnConnect.setAlpha(0.5f);
            btnDisconnect.setEnabled(true);
            btnDisconnect.setAlpha(1.0f);
        } else {
            tvStatus.setText("未连接");
            btnConnect.setEnabled(true);
            btnConnect.setAlpha(1.0f);
            btnDisconnect.setEnabled(false);
            btnDisconnect.setAlpha(0.5f);
        }
    }

    /**
     * Rebuilds the whole text each call, adding a newline before every message except the first.
     */
    private void appendLog(String msg) {
        String current = tvLog.getText().toString();
        if (current.isEmpty()) {
            tvLog.setText(msg);
        } else {
            tvLog.setText(current + "\n" + msg);
        }
    }
}
