/*
 * Runs the device-side VPN. Each connect request puts the service in the foreground, saves the
 * session parameters, tears down any previous tunnel, takes wake and Wi-Fi locks, starts watching
 * physical networks, and hands the rest of the setup to a TunnelStarter on a background thread.
 * The generation counter ties these steps together: connect and disconnect both bump it, and
 * isStale detects work started under an older value. The saved "sdwan_vpn_session" preferences let
 * a restarted service rebuild the same session, and applyRoutes also reads them. Network callbacks
 * feed updateUnderlyingNetwork, which picks the preferred physical network and schedules debounced
 * reconnects on a main-thread handler, while protectSocket binds tunnel sockets to that network.
 */
package com.melvovan.sdwan_app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import app.tunnel.DispatchTask
import app.tunnel.NetworkChangeCallback
import app.tunnel.SavedSession
import app.tunnel.SdwanTunnel
import app.tunnel.TunnelStarter

import com.melvovan.sdwan_app.MainActivity

import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Android VPNService（TUN）
 * - 建立前台 foreground Service。
 * - 运行后建立 UDP tunnel；并用 VpnService.protect() 保护 tunnel UDP socket，防路由环。
 */
class SdwanVpnService : VpnService() {
  /**
   * Process-wide state that the UI reads without holding the Service; fields written from several
   * threads are volatile or atomic.
   */
  companion object {
    /**
     * In handleCommand, a null action takes the same connect path as ACTION_CONNECT, and any
     * unknown action is ignored with START_NOT_STICKY.
     */
    private const val ACTION_CONNECT = "com.melvovan.sdwan_app.vpn.CONNECT"
    private const val ACTION_DISCONNECT = "com.melvovan.sdwan_app.vpn.DISCONNECT"
    private const val ACTION_UPDATE_TICKET =
        "com.melvovan.sdwan_app.vpn.UPDATE_TICKET"

    /**
     * startForeground and updateNotification share this id, so each update replaces the foreground
     * notification instead of adding a second one.
     */
    const val NOTIF_ID = 1001

    // 当前运行实例（用于 UI 查询/断开）
    @JvmField val instance = AtomicReference<SdwanVpnService?>(null)

    // 对外可读状态（避免 UI 强引用 Service）
    @Volatile @JvmField var state: String = "idle"

    // 隧道是否处于活动期（connect 置 true，disconnect 置 false）
    @Volatile @JvmField var tunnelActive: Boolean = false

    // 控制面域名（登录/桥接）：必须排除路由，避免走隧道形成环。
    // 候选逐个解析，解析失败只会得到空列表。
    val controlPlaneHosts: List<String> = listOf(
        "corpnet.example",
        "",
        "api.corpnet.example",
        "",
        "app.corpnet.example",
        "admin.corpnet.example",
        "chat.corpnet.example",
        "pay.corpnet.example",
        "d.corpnet.example",
    )

    /**
     * These entries skip resolveIpv4 and go straight to excludeRoute as /32 prefixes; an entry
     * that InetAddress.getByName cannot turn into an address makes excludeRoute return false and
     * is not counted.
     */
    @JvmField val bypassHosts: List<String> = listOf("")

    /** 校验 runtime generation 与发起时一致；不一致说明已被新的 connect/disconnect 取代。 */
    @JvmStatic
    fun isStale(service: SdwanVpnService, gen: Int): Boolean = service.generation.get() != gen

    /** 可选：UI 调用读取最近错误（避免 Activity 强引用 Service） */
    @Volatile @JvmField var lastError: String? = null
  }

  /**
   * The TUN descriptor; disconnect closes it and sets the field to null.
   */
  @JvmField var tunnelInterface: ParcelFileDescriptor? = null
  /**
   * The live tunnel. scheduleReconnect ignores network changes while this is null, and
   * handleCommand checks it to decide whether a start without parameters should leave a running
   * session alone.
   */
  @JvmField var tunnel: SdwanTunnel? = null

  // Wi-Fi ↔ LTE 切换：记住底层物理网络，网络变化时重建 tunnel 连到新 IP
  var networkCallback: NetworkChangeCallback? = null
  /**
   * Reconnect tasks run on the main thread, and removeCallbacks only cancels tasks posted through
   * the same handler, so all scheduling uses this one.
   */
  val handler = android.os.Handler(android.os.Looper.getMainLooper())

  // connect 序号：用于丢弃“已被新 connect/disconnect 取代”的旧 thread
  val generation = AtomicInteger(0)

  /**
   * The last posted reconnect task, kept so that the next scheduleReconnect or stopNetworkWatch
   * can cancel it before it runs.
   */
  @JvmField var pendingReconnect: DispatchTask? = null
  /**
   * The physical network chosen by updateUnderlyingNetwork. It is null when none is known yet,
   * when all networks are lost, or after a failed bind; protectSocket then only calls protect().
   */
  @Volatile @JvmField var underlyingNetwork: android.net.Network? = null
  // PARTIAL_WAKE_LOCK：熄屏后 CPU 也保持运行。
  // 仅在 VPN connect 期间持有、disconnect 时释放。
  var wakeLock: android.os.PowerManager.WakeLock? = null
  // WifiLock (HIGH_PERF)：Wi-Fi 保持高性能模式
  var wifiLock: android.net.wifi.WifiManager.WifiLock? = null
  // 期间网络全线断开（飞行模式 / Wi-Fi 关闭），等待恢复
  @Volatile var networkLost: Boolean = false

  /**
   * Registers this object as the current instance and creates the channel before any start command
   * arrives, so startForeground in handleCommand finds the channel already there.
   */
  override fun onCreate() {
    super.onCreate()
    instance.set(this)
    // 提前创建通知 channel，减少 startForeground 竞争窗口
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // A missing NotificationManager only skips channel creation; the instance has already been
      // set by then.
      val nm = getSystemService(NotificationManager::class.java) ?: return
      // The channel id must match the one NotificationCompat.Builder uses in buildNotification.
      // Minimum importance, with no badge and no vibration, keeps the ongoing notification quiet.
      val ch =
          NotificationChannel(
              "sdwan_vpn",
              "CorpNet VPN",
              NotificationManager.IMPORTANCE_MIN,
              )
      ch.setShowBadge(false)
      ch.enableVibration(false)
      nm.createNotificationChannel(ch)
    }
  }

  /**
   * Every start request goes through handleCommand. Any exception becomes state "error" with its
   * message in lastError, and the service stops itself without asking to be restarted.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    return try {
      handleCommand(intent)
    } catch (e: Exception) {
      // 兜底：任何未捕获异常都不让进程死。
      android.util.Log.e("SdwanVpnService", "onStartCommand fatal", e)
      lastError = e.message ?: e.toString()
      state = "error"
      // stopSelf is wrapped as well, so a failure there cannot escape onStartCommand.
      try {
        stopSelf()
      } catch (_: Exception) {}
      START_NOT_STICKY
    }
  }

  /**
   * Dispatches on the intent action and returns the restart mode for onStartCommand. Ticket
   * updates and disconnects return early. A null action, as when the system restarts a sticky
   * service without an intent, or CONNECT runs the connect sequence below.
   */
  fun handleCommand(intent: Intent?): Int {
    val action = intent?.action
    when (action) {
      null, ACTION_CONNECT -> Unit // fall through to connect logic
      // Pushes a new ticket into the running tunnel, if there is one, and into the saved session.
      // An empty ticket is ignored, and the connection itself is not rebuilt.
      ACTION_UPDATE_TICKET -> {
        val t = intent?.getStringExtra("ticket").orEmpty()
        if (t.isNotEmpty()) {
          tunnel?.updateTicket(t)
          // 同步更新持久化的 ticket，重启服务后也能用新 ticket 连接
          try {
            getSharedPreferences("sdwan_vpn_session", MODE_PRIVATE)
              .edit().putString("ticket", t).apply()
          } catch (_: Exception) {}
        }
        return START_REDELIVER_INTENT
      }
      // The saved session is cleared before teardown, so a later restart without an intent finds
      // nothing to restore and stays idle.
      ACTION_DISCONNECT -> {
        // 显式断开：清除保存的会话
        try {
          getSharedPreferences("sdwan_vpn_session", MODE_PRIVATE)
            .edit().clear().apply()
        } catch (_: Exception) {}
        // With the default keepForeground=false, disconnect releases the locks and removes the
        // notification before stopSelf.
        disconnect()
        stopSelf()
        return START_NOT_STICKY
      }
      else -> return START_NOT_STICKY
    }

    // ========== CONNECT 逻辑：优先从 Intent 取参数，缺失则从 SharedPreferences 恢复 ==========
    var ticket = intent?.getStringExtra("ticket").orEmpty()
    var host = intent?.getStringExtra("host").orEmpty()
    var host2 = intent?.getStringExtra("host2").orEmpty()
    // A missing port yields 0, which the check below treats as absent; a missing prefix defaults
    // to 32.
    var port = intent?.getIntExtra("port", 0) ?: 0
    var vpnIp = intent?.getStringExtra("vpnIp").orEmpty()
    var prefix = intent?.getIntExtra("prefix", 32) ?: 32
    var enableQos = intent?.getBooleanExtra("enableQos", false) ?: false
    var preferHost2 = intent?.getBooleanExtra("preferHost2", false) ?: false
    var vpnMode = intent?.getStringExtra("vpnMode").orEmpty()
    // A blank mode falls back to "smart", the same default that loadSavedSession applies.
    if (vpnMode.isBlank()) vpnMode = "smart"
    var apiBaseUrl = intent?.getStringExtra("apiBaseUrl").orEmpty()
    var tunnelCidrs = intent?.getStringExtra("tunnelCidrs").orEmpty()
    var policyDomains = intent?.getStringExtra("policyDomains").orEmpty()
    var directCidrs = intent?.getStringExtra("directCidrs").orEmpty()

    // If any of the four required values is missing, the saved session replaces every value,
    // including optional ones the intent did carry. For example, an intent with a ticket and host
    // but no vpnIp is fully replaced. A load failure is logged and treated as no session.
    if (ticket.isEmpty() || host.isEmpty() || port <= 0 || vpnIp.isEmpty()) {
      val restored = try { loadSavedSession() } catch (e: Exception) { android.util.Log.w("SdwanVpnService", "loadSavedSession: ${e.message}"); null }
      if (restored != null) {
        android.util.Log.i("SdwanVpnService", "restoring VPN session after service restart")
        ticket = restored.ticket; host = restored.host; host2 = restored.host2; port = restored.port
        vpnIp = restored.vpnIp; prefix = restored.prefix; enableQos = restored.enableQos
        preferHost2 = restored.preferHost2; vpnMode = restored.vpnMode; apiBaseUrl = restored.apiBaseUrl
        tunnelCidrs = restored.tunnelCidrs; policyDomains = restored.policyDomains; directCidrs = restored.directCidrs
      }
    }

    // The values are still incomplete after restoring. If a tunnel exists or the state is
    // connected or reconnecting, the running session is left untouched and START_STICKY is
    // returned; otherwise the state is set to idle and no restart is requested.
    if (ticket.isEmpty() || host.isEmpty() || port <= 0 || vpnIp.isEmpty()) {
      if (tunnel == null && state != "connected" && state != "reconnecting") {
        android.util.Log.w("SdwanVpnService", "no vpn session to restore; stay idle")
        state = "idle"
        return START_NOT_STICKY
      }
      return START_STICKY
    }

    // 持久化会话参数，供服务重启恢复
    try {
      // The session is written before the tunnel starts, because a restart depends on it and
      // applyRoutes reads tunnelCidrs and directCidrs from here instead of taking them as
      // arguments. apply() updates the in-memory values at once and writes to disk later.
      getSharedPreferences("sdwan_vpn_session", MODE_PRIVATE).edit()
        .putString("ticket", ticket)
        .putString("host", host)
        .putString("host2", host2)
        .putInt("port", port)
        .putString("vpnIp", vpnIp)
        .putInt("prefix", prefix)
        .putBoolean("enableQos", enableQos)
        .putBoolean("preferHost2", preferHost2)
        .putString("vpnMode", vpnMode)
        .putString("apiBaseUrl", apiBaseUrl)
        .putString("tunnelCidrs", tunnelCidrs)
        .putString("policyDomains", policyDomains)
        .putString("directCidrs", directCidrs)
        .apply()
    } catch (e: Exception) {
      android.util.Log.w("SdwanVpnService", "saveSession: ${e.message}")
    }

    // 关键：先启动前台服务，再做任何 VPN 操作
    val userDomain = vpnIp  // 用 VPN IP 作为初始通知内容
    val notification = buildNotification("", userDomain)

    // 按 API 级别依次尝试 startForeground，任一成功即可
    val inlineFallbacks =
        buildList<() -> Unit> {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            add { startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST) }
            add { startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) }
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            add { startForeground(NOTIF_ID, notification) }
          }
          add { startForeground(NOTIF_ID, Notification()) }
        }

    var started = false
    // The first call that does not throw wins. For example, on API 34, if the manifest-type call
    // throws, attempt 1 (data sync) runs, and if it succeeds the loop stops with attempt=1 logged.
    for (i in inlineFallbacks.indices) {
      try {
        inlineFallbacks[i]()
        started = true
        android.util.Log.i("SdwanVpnService", "startForeground ok (attempt=$i)")
        break
      } catch (e: Exception) {
        android.util.Log.w("SdwanVpnService", "startForeground attempt=$i failed: ${e.message}")
      }
    }
    // If every foreground attempt failed, the service reports the error and stops before touching
    // the tunnel, the locks or the network watch.
    if (!started) {
      val msg = "无法启动前台服务（通知/权限被系统拒绝）"
      lastError = msg
      state = "error"
      stopSelf()
      return START_NOT_STICKY
    }

    // 停掉旧的 tunnel
    disconnect(keepForeground = true)
    // disconnect has just set the state to idle. "connecting" is one of the states in which
    // updateUnderlyingNetwork reconnects when a network reappears.
    state = "connecting"
    lastError = null

    // This increment comes after disconnect's own bump, so no earlier bootstrap thread holds this
    // value. For example, from 4, disconnect makes it 5 and this line makes it 6. Any later
    // connect or disconnect moves the counter past myGen.
    val myGen = generation.incrementAndGet()
    tunnelActive = true

    // PARTIAL_WAKE_LOCK：熄屏后保持 CPU 运行。
    try {
      // A new lock is created only when none is held, so a repeated connect reuses the lock still
      // held through disconnect(keepForeground = true). Because the lock is not reference-counted,
      // the single release in releaseLocks frees it no matter how many times acquire ran. Without
      // a timeout, it lasts until releaseLocks.
      if (wakeLock == null || wakeLock?.isHeld != true) {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "corpnet:vpn")
        lock.setReferenceCounted(false)
        lock.acquire()
        wakeLock = lock
        android.util.Log.i("SdwanVpnService", "PARTIAL_WAKE_LOCK acquired")
      }
    } catch (e: Exception) {
      android.util.Log.w("SdwanVpnService", "acquire wakeLock: ${e.message}")
    }
    // WifiLock: 高性能模式，禁止 Wi-Fi 芯片省电轮询
    try {
      if (wifiLock == null || wifiLock?.isHeld != true) {
        // If the Wi-Fi service is unavailable, the cast yields null and no Wi-Fi lock is taken.
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
        if (wm != null) {
          val lock = wm.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF, "corpnet:wifi")
          lock.setReferenceCounted(false)
          lock.acquire()
          wifiLock = lock
          android.util.Log.i("SdwanVpnService", "WifiLock acquired")
        }
      }
    } catch (e: Exception) {
      android.util.Log.w("SdwanVpnService", "acquire wifiLock: ${e.message}")
    }

    // 更新通知
    try { updateNotification("", userDomain) } catch (_: Exception) {}

    // 记住当前活跃的底层物理网络 + 注册监听（Wi-Fi ↔ LTE 切换时重建 tunnel）
    stopNetworkWatch()
    // stopNetworkWatch, just above, drops any earlier callback and pending reconnect, so each
    // connect has a single watcher.
    networkLost = false
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    if (cm != null) {
      // NOT_VPN keeps this service's own TUN network out of the candidates, which matches the
      // filter in updateUnderlyingNetwork.
      val req = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build()

      val cb = NetworkChangeCallback(this, cm)

      try {
        // After registering, the best network is picked once with allowReconnect=false, so the
        // first pick only records a network. If registration throws, underlyingNetwork stays null
        // and sockets are only protected, not bound.
        cm.registerNetworkCallback(req, cb)
        networkCallback = cb
        updateUnderlyingNetwork(cm, "init", allowReconnect = false)
        android.util.Log.i("SdwanVpnService", "network watcher registered")
      } catch (e: Exception) {
        android.util.Log.w("SdwanVpnService", "registerNetworkCallback: ${e.message}")
        networkCallback = null
      }
    }

    // myGen travels with the session values so that the bootstrap work can be checked with isStale
    // against any later connect or disconnect. tunnelCidrs, policyDomains and directCidrs are not
    // passed here.
    val starter = TunnelStarter(
      ticket, host, port, host2, enableQos,
      this@SdwanVpnService, vpnIp, vpnMode, prefix,
      apiBaseUrl, preferHost2, myGen,
    )
    // A daemon thread; handleCommand returns without waiting, so the state is still "connecting"
    // when it returns.
    Thread(starter, "sdwan-bootstrap").apply {
      isDaemon = true
      start()
    }

    // If the process is killed, the system redelivers this connect intent.
    return START_REDELIVER_INTENT
  }

  /** 从 SharedPreferences 读取上次保存的会话；必需参数缺失时返回 null。 */
  private fun loadSavedSession(): SavedSession? {
    // The required values are checked first, and any missing one returns null so that no partial
    // session is used. A blank or absent stored mode becomes "smart".
    val p = getSharedPreferences("sdwan_vpn_session", MODE_PRIVATE)
    val ticket = p.getString("ticket", "") ?: ""
    val host = p.getString("host", "") ?: ""
    val port = p.getInt("port", 0)
    val vpnIp = p.getString("vpnIp", "") ?: ""
    if (ticket.isEmpty() || host.isEmpty() || port <= 0 || vpnIp.isEmpty()) return null
    val host2 = p.getString("host2", "") ?: ""
    val prefix = p.getInt("prefix", 32)
    val enableQos = p.getBoolean("enableQos", false)
    val preferHost2 = p.getBoolean("preferHost2", false)
    val savedMode = p.getString("vpnMode", "smart") ?: ""
    val vpnMode = if (savedMode.isBlank()) "smart" else savedMode
    val apiBaseUrl = p.getString("apiBaseUrl", "") ?: ""
    val tunnelCidrs = p.getString("tunnelCidrs", "") ?: ""
    val policyDomains = p.getString("policyDomains", "") ?: ""
    val directCidrs = p.getString("directCidrs", "") ?: ""
    return SavedSession(
      ticket, host, host2, port, vpnIp, prefix, enableQos, preferHost2,
      vpnMode, apiBaseUrl, tunnelCidrs, policyDomains, directCidrs,
    )
  }

  /**
   * Tears down the current tunnel. keepForeground=true is the connect path: it keeps the
   * notification and the locks so that the new connection continues without leaving the
   * foreground.
   */
  fun disconnect(keepForeground: Boolean = false) {
    // 换代：让任何在飞的 bootstrap 线程的 isStale 立即为 true
    generation.incrementAndGet()
    tunnelActive = false
    // The network watch stops before the tunnel, so a callback cannot schedule a reconnect against
    // a tunnel that is being stopped.
    stopNetworkWatch()
    try {
      // Errors from stop and close are swallowed, so both fields are always cleared and teardown
      // continues.
      tunnel?.stop()
    } catch (_: Exception) {}
    tunnel = null

    try {
      tunnelInterface?.close()
    } catch (_: Exception) {}
    tunnelInterface = null

    // Both branches set the state to idle; only the full teardown releases the locks and removes
    // the notification.
    if (!keepForeground) {
      releaseLocks()
      state = "idle"
      try {
        stopForeground(STOP_FOREGROUND_REMOVE)
      } catch (_: Exception) {}
    } else {
      state = "idle"
    }
  }

  /** 从 CIDR 字符串集解析 (IP, prefix) 列表，跳过格式坏项。每项 "1.2.3.4/prefix"。 */
  fun parseCidrs(csv: String, fallback: List<String>): ArrayList<Pair<String, Int>> {
    val raw = if (csv.isBlank()) fallback else csv.split(',', '\n', ' ')
    val out = ArrayList<Pair<String, Int>>()
    for (r in raw) {
      val s = r.trim()
      if (s.isEmpty()) continue
      val slash = s.indexOf('/')
      if (slash <= 0) continue
      val ip = s.substring(0, slash)
      val px = s.substring(slash + 1).toIntOrNull() ?: continue
      if (px < 0 || px > 32) continue
      out.add(Pair(ip, px))
    }
    return out
  }

  /**
   * Android VpnService builder：把 bypass 目标用 excludeRoute 加进去，使其走物理网络。
   * 仅 Android 13+ (API 33) 支持 excludeRoute。
   */
  fun applyRoutes(
    builder: Builder,
    smartMode: Boolean,
    host: String,
    apiBaseUrl: String
  ) {
    val supportsExclude = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    // bypass：DNS 解析控制面域名 → /32 绕过 VPN
    val bypassAddrs = LinkedHashSet<String>()
    var bypassOk = 0

    // Before Android 13, no control-plane exclusion is made at all and bypassOk stays 0.
    if (supportsExclude) {
      bypassAddrs.addAll(bypassHosts)
      // DNS lookups run inline, once for each candidate; a name that fails to resolve adds
      // nothing. The set drops duplicates while keeping the order.
      for (h in controlPlaneHosts) bypassAddrs.addAll(resolveIpv4(h))
      // 点对点 API host（由 apiBaseUrl 动态取）；已是 IPv4 字面量则直接加入，否则解析
      val apiHost = apiBaseUrl.trim().takeIf { it.isNotEmpty() }?.let { u ->
        try {
          val host = if (u.contains("://")) java.net.URI(u).host else java.net.URI("https://$u").host
          host?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) { null }
      }
      if (apiHost != null) {
        if (apiHost.split('.').let { it.size == 4 && it.all { p -> p.toIntOrNull()?.let { v -> v in 0..255 } == true } })
          bypassAddrs.add(apiHost) else bypassAddrs.addAll(resolveIpv4(apiHost))
      }
      // The tunnel server host is excluded as well, so traffic to it is routed outside the VPN in
      // addition to the socket protection.
      bypassAddrs.addAll(resolveIpv4(host))
      for (ip in bypassAddrs) {
        // Each address is excluded as a single /32, and bypassOk counts only the exclusions that
        // succeeded.
        if (excludeRoute(builder, ip, 32)) {
          android.util.Log.i("SdwanVpnService", "bypass direct ${ip}/32 (*.corpnet.example / control-plane)")
          bypassOk++
        }
      }
    } else {
      android.util.Log.w("SdwanVpnService", "excludeRoute unavailable; control-plane relies on addDisallowedApplication")
    }

    if (!smartMode) {
      // 全局模式：0.0.0.0/0 走隧道（bypass 目标由 excludeRoute 走物理网）
      builder.addRoute("0.0.0.0", 0)
      // DIRECT_CIDRS 绕过 VPN：Android 13+ 用 excludeRoute 从路由表排除（走物理网）；老系统忽略。
      var directExclude = 0
      if (!supportsExclude) {
        android.util.Log.w("SdwanVpnService", "excludeRoute API<33; direct_cidrs ignored (need Android 13+)")
      } else {
        // directCidrs comes from the saved session, which holds the values stored by the last
        // connect in handleCommand.
        val p = getSharedPreferences("sdwan_vpn_session", MODE_PRIVATE)
        val directCidrs = p.getString("directCidrs", "") ?: ""
        if (directCidrs.isNotBlank()) {
          // Each valid CIDR is excluded at its own prefix length, and directExclude counts the
          // ones that succeeded.
          for ((ip, pl) in parseCidrs(directCidrs, emptyList())) {
            if (excludeRoute(builder, ip, pl)) directExclude++
          }
        }
      }
      android.util.Log.i(
        "SdwanVpnService",
        "routes: global 0.0.0.0/0 bypass=$bypassOk direct_exclude=$directExclude",
      )
    } else {
      // 智能模式：仅 tunnelCidrs 走隧道，其余走物理网。
      val p = getSharedPreferences("sdwan_vpn_session", MODE_PRIVATE)
      // Smart mode routes only the stored tunnelCidrs into the tunnel. A failing addRoute is
      // logged and skipped, so one bad entry does not drop the rest.
      val tunnelCidrs = p.getString("tunnelCidrs", "") ?: ""
      val list = parseCidrs(tunnelCidrs, listOf("", ""))
      var n = 0
      for ((ip, pl) in list) {
        try {
          builder.addRoute(ip, pl)
          n++
        } catch (e: Exception) {
          android.util.Log.w("SdwanVpnService", "addRoute $ip/$pl: ${e.message}")
        }
      }
      // The fallback is used only when no route was added. n becomes 2 only if both addRoute calls
      // succeed.
      if (n == 0) {
        android.util.Log.w("SdwanVpnService", "smart mode: no enterprise CIDRs; fallback 10/8+172.16/12")
        try {
          builder.addRoute("10.0.0.0", 8)
          builder.addRoute("172.16.0.0", 12)
          n = 2
        } catch (e: Exception) {
          android.util.Log.e("SdwanVpnService", "fallback enterprise routes failed", e)
          lastError = ""
        }
      }
      android.util.Log.i("SdwanVpnService", "routes: enterprise include-only n=$n bypass=$bypassOk cidrs=$list")
    }
  }

  /** 生成前台服务通知 */
  fun buildNotification(state: String, userDomain: String): Notification {
    // Opens MainActivity. Request codes 0 and 1 keep the two PendingIntents apart, and
    // FLAG_IMMUTABLE is required on Android 12 and later.
    val openIntent =
        PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    // Tapping the action sends ACTION_DISCONNECT back through onStartCommand, which clears the
    // saved session and stops the service.
    val disconnectIntent =
        PendingIntent.getService(
            this,
            1,
            Intent(this, SdwanVpnService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    // The state parameter shadows the companion field, so the title shows only what the caller
    // passes in.
    val connected = userDomain.isNotBlank()
    val text = if (connected) "企业网络已连接" else ""

    val iconRes = android.R.drawable.ic_lock_lock

    // The notification is ongoing, so it cannot be swiped away, and setOnlyAlertOnce keeps
    // repeated updates under the same id from alerting again.
    return NotificationCompat.Builder(this, "sdwan_vpn")
        .setContentTitle("CorpNet $state")
        .setContentText(text)
        .setSmallIcon(iconRes)
        .setContentIntent(openIntent)
        .addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            "断开",
            disconnectIntent,
        )
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_SERVICE)
        .build()
  }

  /**
   * Posting again with NOTIF_ID replaces the foreground notification in place.
   */
  fun updateNotification(state: String, userDomain: String) {
    val nm = getSystemService(NotificationManager::class.java) ?: return
    nm.notify(NOTIF_ID, buildNotification(state, userDomain))
  }

  /** 绕过 VPN 路由：尽量用 excludeRoute(IpPrefix)（Android13+）。 */
  fun excludeRoute(builder: Builder, ip: String, prefix: Int): Boolean {
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // An invalid address or a prefix that does not fit the address makes a call throw; the
        // exception is caught and reported as false.
        val addr = InetAddress.getByName(ip)
        val pfx = android.net.IpPrefix(addr, prefix)
        builder.excludeRoute(pfx)
        true
      } else {
        // < 13: 不支持直接 excludeRoute
        false
      }
    } catch (e: Exception) {
      android.util.Log.d("SdwanVpnService", "excludeRoute $ip/$prefix: ${e.message}")
      false
    }
  }

  /** 解析主机名 → 去重 IPv4 列表（best-effort；用于控制面直连排除）。 */
  fun resolveIpv4(host: String): List<String> {
    if (host.isBlank()) return emptyList()
    return try {
      // getAllByName may block on DNS. Any failure yields an empty list instead of an exception.
      InetAddress.getAllByName(host)
        .mapNotNull { a ->
          val ab = a.address
          // Only 4-byte addresses are kept. Each signed byte is masked with 0xFF, so a byte of -64
          // becomes 192.
          if (ab.size == 4) {
            "${(ab[0].toInt() and 0xFF)}.${(ab[1].toInt() and 0xFF)}." +
              "${(ab[2].toInt() and 0xFF)}.${(ab[3].toInt() and 0xFF)}"
          } else null
        }
        .distinct()
    } catch (_: Exception) {
      emptyList()
    }
  }

  /** 把 socket 交给底层物理网并禁止走 VPN。 */
  fun protectSocket(socket: java.net.DatagramSocket): Boolean {
    // protect() keeps the socket off the VPN, and binding then pins it to the chosen physical
    // network. A failed bind still returns true, since the socket stays protected, but clears
    // underlyingNetwork; later sockets then skip binding, and the next updateUnderlyingNetwork
    // call takes the prev == null path.
    return try {
      if (!protect(socket)) {
        android.util.Log.w("SdwanVpnService", "protect() returned false")
        return false
      }
      underlyingNetwork?.let { network ->
        try {
          network.bindSocket(socket)
        } catch (e: Exception) {
          android.util.Log.w(
            "SdwanVpnService",
            "bindSocket($network) failed, protect-only: ${e.message}",
          )
          underlyingNetwork = null
        }
      }
      true
    } catch (e: Exception) {
      android.util.Log.e("SdwanVpnService", "protectDatagram failed", e)
      false
    }
  }

  /** 在 INTERNET+NOT_VPN 网络中按传输类型评分选择底层网络；网络丢失/恢复/切换时调度重连。 */
  fun updateUnderlyingNetwork(
    cm: ConnectivityManager,
    reason: String,
    allowReconnect: Boolean,
  ) {
    // Every network is rescored on each call.
    val candidates = cm.allNetworks
    var best: android.net.Network? = null
    var bestScore = -1
    for (net in candidates) {
      val caps = try {
        cm.getNetworkCapabilities(net)
      } catch (_: Exception) {
        null
      } ?: continue
      val ok = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
      if (!ok) continue
      // 评分：Wi-Fi 30 / Ethernet 25 / 蜂窝 20 / 其它 10，VALIDATED 再 +5。
      val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
      // For example, an unvalidated Wi-Fi network (30) beats a validated cellular one (25), and
      // validated Wi-Fi (35) beats validated Ethernet (30). Because the comparison is strictly
      // greater, the first of equal scores in allNetworks order wins.
      var score =
        when {
          caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 30
          caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 25
          caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 20
          else -> 10
        } +
          if (validated) 5 else 0
      if (score > bestScore) {
        bestScore = score
        best = net
      }
    }

    val prev = underlyingNetwork
    // Losing all networks sets networkLost only if a network had been recorded. scheduleReconnect
    // then applies its own guards.
    if (best == null) {
      val hadNetwork = prev != null
      underlyingNetwork = null
      if (hadNetwork) {
        networkLost = true
        if (allowReconnect) scheduleReconnect("lost-all:$reason")
      }
      return
    }
    // This path covers the first pick after connect, recovery after a total loss, and the case
    // where protectSocket cleared the network after a failed bind.
    if (prev == null) {
      underlyingNetwork = best
      // 仅在此前全断或正在连接/重连时才重连；初始注册（allowReconnect=false）只记录网络。
      val wasLost = networkLost || state == "reconnecting" || state == "connecting"
      if (allowReconnect && wasLost) {
        networkLost = false
        android.util.Log.i(
          "SdwanVpnService",
          "underlying network regained=$best score=$bestScore ($reason)",
        )
        scheduleReconnect("regain:$reason")
      } else {
        android.util.Log.i(
          "SdwanVpnService",
          "underlying network initial=$best score=$bestScore ($reason)",
        )
      }
      return
    }
    // The same network does nothing, so repeated callbacks for it do not rebuild the tunnel.
    if (prev == best) {
      return
    }
    underlyingNetwork = best
    // A different network, such as Wi-Fi giving way to cellular, is recorded and then triggers a
    // reconnect.
    if (allowReconnect) scheduleReconnect("switch:$reason $prev$best")
  }

  /** 释放 PARTIAL_WAKE_LOCK 和 WifiLock（幂等，安全多次调用）。 */
  fun releaseLocks() {
    try {
      wakeLock?.let { if (it.isHeld) it.release() }
    } catch (_: Exception) {}
    wakeLock = null
    try {
      wifiLock?.let { if (it.isHeld) it.release() }
    } catch (_: Exception) {}
    wifiLock = null
  }

  /**
   * 调度重连：底层网络变化时重建 tunnel。
   * 防抖：200ms 内的多次变化合并为一次（取消尚未执行的上一次调度）。
   */
  fun scheduleReconnect(reason: String) {
    // Ignored until the tunnel exists, and in states idle, stopped or error. A loss during
    // bootstrap therefore only sets networkLost.
    if (tunnel == null || state == "idle" || state == "stopped" || state == "error") return
    // Example: loss at 0 ms and regain at 150 ms. The second call cancels the first, and only the
    // regain task runs, at 350 ms.
    pendingReconnect?.let { handler.removeCallbacks(it) }
    pendingReconnect = DispatchTask(2, this, reason)
    handler.postDelayed(pendingReconnect!!, 200L)
  }

  /** 注销网络监听并清空 underlying，不影响 tunnel/foreground。 */
  fun stopNetworkWatch() {
    // The pending task is cancelled first, so no reconnect fires after teardown. These resets run
    // even when no callback is registered.
    pendingReconnect?.let { handler.removeCallbacks(it) }
    pendingReconnect = null
    underlyingNetwork = null
    networkLost = false
    val cb = networkCallback ?: return
    networkCallback = null
    try {
      val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      cm?.unregisterNetworkCallback(cb)
      android.util.Log.i("SdwanVpnService", "network watcher unregistered")
    } catch (e: Exception) {
      android.util.Log.w("SdwanVpnService", "unregisterNetworkCallback: ${e.message}")
    }
  }

  /**
   * Runs the same cleanup as an explicit disconnect, with keepForeground=false, so the locks, the
   * watcher, the tunnel and the notification are all released.
   */
  override fun onDestroy() {
    // 兜底清理：即使之前没有 disconnect()，这些资源也要释放。
    try {
      stopNetworkWatch()
      releaseLocks()
      disconnect()
    } catch (e: Exception) {
      android.util.Log.e("SdwanVpnService", "onDestroy stopTunnel", e)
    }
    // CAS：只清自己（防竞态清掉后继 Service）；只确认仍指向自己时才清 ref
    while (instance.compareAndSet(this, null).not() && instance.get() == this) {}
    super.onDestroy()
  }
}
