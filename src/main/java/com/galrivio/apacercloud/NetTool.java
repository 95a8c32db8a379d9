/*
 * Finds devices on the local network by UDP broadcast on port 1640 and hands each reply, as a
 * ServerAddress, to an INetToolCallback. searchNAS runs a new instance on its own thread. run
 * calls lanSearch for each site-local address of each network interface, then passes the collected
 * list to the callback on that same thread. lanSearch holds a Wi-Fi multicast lock while it works,
 * broadcasts a 66-byte CMD_packet carrying CMD_FINDDEV, and parses each reply through
 * CMD_packet.fill into MAC, IP, name, firmware and port strings. CMD_header and the tmplCmdData
 * subclasses define fixed-width byte layouts: toByteArray writes them out field by field and fill
 * reads them back.
 */
package com.galrivio.apacercloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.galrivio.apacercloud.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Each searchNAS call builds its own instance, so the result list and the multicast lock belong to
 * that one search run.
 */
public class NetTool implements Runnable {
  /**
   * Bounds the receive rounds in lanSearch: retryCnt runs from 0 to 5, so there are six rounds.
   */
  private static final int RETRY_MAXIMUM = 5;
  private INetToolCallback mNetToolCallback = null;
  /**
   * The socket binds to this port and also sends the broadcast to it, so the socket that sent the
   * request is the one that listens for replies.
   */
  public static final int serverPort = 1640;

  /**
   * Collects results across every lanSearch call of this instance. Only the constructor clears it,
   * and run hands this same list object to the callback.
   */
  private List<ServerAddress> mIpMacList = new ArrayList<ServerAddress>();

  /**
   * CMD_GETSYSINFO and CMD_GETNETINFO select a data layout in the CMD_packet constructor;
   * CMD_FINDDEV is the command code that lanSearch sends.
   */
  public static final int CMD_GETSYSINFO = 0x10;
  public static final int CMD_GETNETINFO = 0x12;
  public static final int CMD_FINDDEV = 0x1B;

  /**
   * Created lazily by whichever of enabledMulticast or disabledMulticast runs first, then reused
   * for the life of the instance.
   */
  private WifiManager.MulticastLock multicastLock = null;

  private Context mContext;

  private NetTool(Context context, INetToolCallback toolCallback) {
    mContext = context;
    mNetToolCallback = toolCallback;
    mIpMacList.clear();
  }

  /**
   * convert a short value to a byte-array in native byte-order
   *
   * @param value value to convert
   * @return byte-array in native byte-order
   */
  private static byte[] converthtons(short value) {
    byte[] baValue = new byte[2];

    ByteBuffer buf = ByteBuffer.wrap(baValue);
    buf.order(ByteOrder.nativeOrder());

    // On a little-endian device 0x1B becomes {0x1B, 0x00}; on a big-endian one it becomes {0x00,
    // 0x1B}.
    return buf.putShort(value).array();
  }

  private static short convertntohs(byte[] value) {
    // No order is set, so ByteBuffer reads big-endian by default: {0x00, 0x1B} gives 27 on any
    // device.
    ByteBuffer buf = ByteBuffer.wrap(value);
    return buf.getShort();
  }


  private static final byte[] shortToByteArray(short value) {
    // High byte first: 0x0102 gives {0x01, 0x02}. lanSearch passes 0 for data_len, which gives {0,
    // 0} in either order.
    return new byte[] {
        (byte) (value >>> 8),
        (byte) value};
  }

  private void enabledMulticast() {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Drops the mobile-data network feature and waits 100 ms before taking the lock.
    // disabledMulticast starts the feature again, so each call here needs a matching call there.
    connectivityManager.stopUsingNetworkFeature(
        ConnectivityManager.TYPE_MOBILE, "android.net.conn.CONNECTIVITY_CHANGE");

    try {
      Thread.sleep(100);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // A Wi-Fi multicast lock lets the radio pass multicast packets up to the app. The acquire here
    // is matched by the release in disabledMulticast.
    if (multicastLock == null) {
      WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
      multicastLock = manager.createMulticastLock("multicast.test");
    }
    multicastLock.acquire();
  }

  private void disabledMulticast() {
    if (multicastLock == null) {
      WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
      multicastLock = manager.createMulticastLock("multicast.test");
    }
    // Undoes enabledMulticast in reverse order: first release the lock, then start the mobile
    // feature again.
    multicastLock.release();

    ConnectivityManager connectivityManager =
        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    connectivityManager.startUsingNetworkFeature(
        ConnectivityManager.TYPE_MOBILE, "android.net.conn.CONNECTIVITY_CHANGE");
  }

  public void lanSearch(InetAddress inetAddress) throws IOException {
    byte[] sendBuf;

    byte[] receiveBuf = new byte[128];

    int j;

    enabledMulticast();

    // Type 0 selects CMD0x00_data_res, so the request is the 12-byte header plus 54 zero data
    // bytes. The same object is later refilled from each reply.
    CMD_packet cmdPacket = new CMD_packet(0);

    // The command goes out in native byte order, while data_len is written big-endian.
    cmdPacket.m_cmdHeader.command = converthtons((short) CMD_FINDDEV);
    cmdPacket.m_cmdHeader.data_len = shortToByteArray((short) 0);

    sendBuf = cmdPacket.toByteArray();

    Logger.d(this, "send: " + new String(sendBuf));

    // The socket both sends from and listens on serverPort. If that port is already bound, or the
    // send fails, this throws after closing the socket and undoing enabledMulticast, and run moves
    // on to the next address.
    DatagramSocket sock = null;
    DatagramPacket reply;
    try {
      sock = new DatagramSocket(serverPort);
      InetAddress broadcast =
          InetAddress.getByName(getBroadcastAddress(inetAddress.getHostAddress()));
      // The interface's own broadcast address covers its whole subnet, whatever its mask.
      NetworkInterface ni = NetworkInterface.getByInetAddress(inetAddress);
      if (ni != null) {
        for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
          if (inetAddress.equals(ia.getAddress()) && ia.getBroadcast() != null) {
            broadcast = ia.getBroadcast();
          }
        }
      }
      DatagramPacket request = new DatagramPacket(sendBuf, sendBuf.length, broadcast, serverPort);

      sock.setBroadcast(true);
      sock.send(request);

      // Receives into receiveBuf. Each receive replaces the address given here with the sender's
      // address.
      reply = new DatagramPacket(receiveBuf, receiveBuf.length, broadcast, serverPort);

      // Each receive now waits at most 100 ms before it throws, and that timeout is what ends a
      // round below.
      sock.setSoTimeout(100);
    } catch (IOException e) {
      if (sock != null) {
        sock.close();
      }
      disabledMulticast();
      throw e;
    }

    // Rounds run with retryCnt at 1 to 6 after the increment. In rounds 1 to 5 the inner loop
    // keeps receiving until a 100 ms timeout throws. In round 6 the inner condition is already
    // false, so at most one datagram is read.
    int retryCnt = 0;

    while (retryCnt <= RETRY_MAXIMUM) {
      Logger.d(this, "------" + retryCnt);
      retryCnt++;
      boolean bIsAllZero = true;
      // Anything thrown in here ends the current round, whether a receive timeout or a parse
      // error.
      try {
        do {
          sock.receive(reply);
          Logger.d(this, "1packet =" + reply.getLength() + "__" + new String(reply.getData()));
          // A continue inside this do-while jumps to its condition, so in rounds 1 to 5 it goes
          // straight to the next receive.
          if (reply.getLength() <= 0) {
            continue;
          }
          // The check starts at index 2 because the socket can receive a copy of its own
          // broadcast. In that copy the command 0x1B is the only nonzero byte, and it sits in the
          // first two bytes in either byte order, so the copy is skipped.
          for (j = 2; j < reply.getLength(); j++) {
            if (reply.getData()[j] != 0) {
              Logger.d(this, "not all zero");
              bIsAllZero = false;
              break;
            }
          }
          if (bIsAllZero) {
            continue;
          }
          Logger.d(this, "2packet =" + new String(reply.getData()));
          // getData returns the whole 128-byte buffer, not just the received length. fill reads
          // the header from offset 0 and the data from offset 12, with the name at 16, the IP at
          // 48 and the port at 64.
          receiveBuf = reply.getData();
          cmdPacket.fill(receiveBuf);


          // getIpAddress and getServerName return null when their field holds no zero byte, so a
          // ServerAddress may carry null.
          String macAddress = cmdPacket.getMacAddress();
          String ipAddress = cmdPacket.getIpAddress();
          String serverName = cmdPacket.getServerName();
          String fwVer = cmdPacket.getFwVersion();
          String port = cmdPacket.getPort();

          Logger.d(this, "mac: " + macAddress + ", ip: " + ipAddress
              + "port: " + port + " fw: "
              + fwVer);

          ServerAddress serverAddress =
              new ServerAddress(ipAddress, macAddress, port, serverName,fwVer);
          // A repeat reply from a device already in the list is not added again, even when it
          // arrives during the search of another interface.
          if (!mIpMacList.contains(serverAddress)) {
            mIpMacList.add(serverAddress);
          }

          bIsAllZero = true;
        } while (retryCnt <= RETRY_MAXIMUM);
      } catch (Exception e) {
        // receive timed out or failed: go on with the next round without waiting
        continue;
      }

      // Reached only in round 6, after a datagram was read; in the other rounds the inner loop
      // ends only by an exception, whose catch skips this sleep.
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    // just for test in the emulator
    if (Build.FINGERPRINT.contains("generic")) {
      // Added once per lanSearch call whenever the build fingerprint contains generic.
      ServerAddress serverAddress = new ServerAddress(
          "192.168.1.7",
          "00:50:43:1C:0E:02",
          "80",
          "TEST SERVER",
          "1.0");
      mIpMacList.add(serverAddress);
    }
    // This is the normal-path cleanup; the setup catch above does the same cleanup when setup
    // fails.
    sock.close();
    disabledMulticast();
  }

  /**
   * Returns the live list, not a copy, so a later search on this instance changes what callers
   * see.
   */
  public List<ServerAddress> getIpMacAddress() {
    return mIpMacList;
  }

  /**
   * Returns at once. Results arrive only through toolCallback, which the new thread calls after
   * trying every address.
   */
  public static void searchNAS(Context context, INetToolCallback toolCallback) {
    NetTool netTool = new NetTool(context, toolCallback);
    Thread searchNasThread = new Thread(netTool);
    searchNasThread.start();
  }

  @Override
  public void run() {
    try {
      Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface
          .getNetworkInterfaces();

      for (NetworkInterface ni : Collections.list(networkInterfaceEnumeration)) {
        Enumeration<InetAddress> inetAddressEnumeration = ni.getInetAddresses();
        for (InetAddress ia : Collections.list(inetAddressEnumeration)) {
          // Only site-local addresses are searched, which for IPv4 means 10/8, 172.16/12 and
          // 192.168/16. Each address gets its own lanSearch and its own socket on port 1640.
          if (ia.isSiteLocalAddress()) {
            Logger.d(this, "Interface name = " + ni.getName());
            Logger.d(this, "InetAddress = " + ia.getHostAddress());
            try {
              lanSearch(ia);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    } catch (SocketException e) {
      e.printStackTrace();
    }
    // Runs even when listing the interfaces threw, in which case the list may be empty.
    mNetToolCallback.getIpMacAddress(mIpMacList);
  }

  private static String getBroadcastAddress(String localIPAddress) {
    String[] octets = localIPAddress.split("[.]");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 3; i++) {
      sb.append(octets[i]);
      sb.append(".");
    }
    sb.append("255");
    return sb.toString();
  }

  /**
   * Base class for the data part of CMD_packet. getIpAddrByteArray returns null unless a subclass
   * overrides it, and CMD_packet.getIpAddress then returns null.
   */
  abstract static class tmplCmdData {
    public abstract byte[] toByteArray();

    public abstract void fill(byte[] b);

    public byte[] getIpAddrByteArray() {
      return null;
    }
  }

  /**
   * Fixed 12-byte header: command, result and data_len at offsets 0, 2 and 4, then the 6-byte MAC
   * at offset 6.
   */
  public static class CMD_header {

    public byte command[] = new byte[2];
    public byte result[] = new byte[2];

    public byte data_len[] = new byte[2];

    public byte mac[] = new byte[6];

    public byte[] toByteArray() {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {

        os.write(command);
        os.write(result);
        os.write(data_len);
        os.write(mac);

      } catch (IOException e) {
        e.printStackTrace();
      }

      return os.toByteArray();
    }

    /**
     * b must hold at least 12 bytes or arraycopy throws; bytes past the first 12 are ignored.
     */
    public void fill(byte[] b) {
      int start = 0;
      int length = 0;

      length = 2;
      System.arraycopy(b, start, command, 0, length);
      start += length;

      length = 2;
      System.arraycopy(b, start, result, 0, length);
      start += length;

      length = 2;
      System.arraycopy(b, start, data_len, 0, length);
      start += length;

      length = 6;
      System.arraycopy(b, start, mac, 0, length);
      start += length;

    }
  }

  /**
   * 54-byte data layout of the find-device reply: product_id at 0, server_name at 4, ip_addr at 36
   * and http_port at 52.
   */
  public static class CMD0x00_data_res extends tmplCmdData {
    public byte product_id[] = new byte[4];
    public byte server_name[] = new byte[32];
    public byte ip_addr[] = new byte[16];
    public byte http_port[] = new byte[2];

    @Override
    public byte[] toByteArray() {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {
        os.write(product_id);
        os.write(server_name);
        os.write(ip_addr);
        os.write(http_port);
      } catch (IOException e) {
        e.printStackTrace();
      }

      return os.toByteArray();
    }

    @Override
    public void fill(byte[] b) {
      // b must hold at least 54 bytes; CMD_packet.fill passes a 128-byte buffer.
      int start = 0;
      int length = 4;
      System.arraycopy(b, start, product_id, 0, length);
      start += length;

      length = 32;
      System.arraycopy(b, start, server_name, 0, length);
      start += length;

      length = 16;
      System.arraycopy(b, start, ip_addr, 0, length);
      start += length;

      length = 2;
      System.arraycopy(b, start, http_port, 0, length);
    }

    @Override
    public byte[] getIpAddrByteArray() {
      return ip_addr;
    }
  }

  public static class CMD0x10_data_res extends tmplCmdData {

    public byte hw_ver[] = new byte[4];
    public byte fw_ver[] = new byte[16];
    public byte need_pw;
    public byte server_name[] = new byte[32];
    public byte server_des[] = new byte[64];
    public byte date[] = new byte[8];
    public byte time[] = new byte[6];
    public byte timezone;


    @Override
    public byte[] toByteArray() {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {
        os.write(hw_ver);
        os.write(fw_ver);
        os.write(need_pw);
        os.write(server_name);
        os.write(server_des);
        os.write(date);
        os.write(time);
        os.write(timezone);

      } catch (IOException e) {
        e.printStackTrace();
      }

      return os.toByteArray();
    }

    @Override
    public void fill(byte[] b) {
      // Reading through a stream means a short b does not throw. An array read leaves the unread
      // part of its field unchanged, and read() at the end returns -1, which is stored as the byte
      // 0xFF.
      ByteArrayInputStream is = new ByteArrayInputStream(b);

      int start = 0;
      int length = 4;
      is.read(hw_ver, 0, length);
      start += length;

      length = 16;
      is.read(fw_ver, 0, length);
      start += length;

      length = 1;
      need_pw = (byte) is.read();
      start += length;

      length = 32;
      is.read(server_name, 0, length);
      start += length;

      length = 64;
      is.read(server_des, 0, length);
      start += length;

      length = 8;
      is.read(date, 0, length);
      start += length;

      length = 6;
      is.read(time, 0, length);
      start += length;

      timezone = (byte) is.read();
    }
  }

  // GetLanInfo
  public static class CMD0x12_data_req extends tmplCmdData {

    @Override
    public byte[] toByteArray() {

      return null;
    }

    @Override
    public void fill(byte[] b) {

    }
  }

  /**
   * 76-byte layout: one protocol byte followed by five 15-byte fields.
   */
  public static class CMD0x12_data_res extends tmplCmdData {
    public byte protocol;
    public byte ip_addr[] = new byte[15];
    public byte net_mask[] = new byte[15];
    public byte gateway[] = new byte[15];
    public byte dns1[] = new byte[15];
    public byte dns2[] = new byte[15];

    @Override
    public byte[] toByteArray() {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {
        os.write(protocol);
        os.write(ip_addr);
        os.write(net_mask);
        os.write(gateway);
        os.write(dns1);
        os.write(dns2);
      } catch (IOException e) {
        e.printStackTrace();
      }

      return os.toByteArray();
    }

    @Override
    public void fill(byte[] b) {
      ByteArrayInputStream is = new ByteArrayInputStream(b);

      int start = 0;
      int length = 1;
      protocol = (byte) is.read();

      start += length;

      length = 15;
      is.read(ip_addr, 0, length);
      start += length;


      length = 15;
      is.read(net_mask, 0, length);
      start += length;


      length = 15;
      is.read(gateway, 0, length);
      start += length;

      length = 15;
      is.read(dns1, 0, length);
      start += length;

      length = 15;
      is.read(dns2, 0, length);
    }

  }

  public static class CMD_packet {

    public CMD_header m_cmdHeader = new CMD_header();

    public tmplCmdData m_cmdData;

    /**
     * Any cmd other than 0, 0x10 or 0x12 leaves m_cmdData null, and such a packet then cannot be
     * written or filled. getPort, getServerName and getFwVersion cast the data to
     * CMD0x00_data_res, so they need a packet built with 0.
     */
    public CMD_packet(int cmd) {

      switch (cmd) {
        case CMD_GETSYSINFO:
          m_cmdData = new CMD0x10_data_res();
          break;

        case CMD_GETNETINFO:
          m_cmdData = new CMD0x12_data_res();
          break;
        case 0:
          m_cmdData = new CMD0x00_data_res();
          break;

        default:
          break;
      }

    }


    public String getMacAddress() {
      return getMacAddress(m_cmdHeader.mac);
    }

    public String getIpAddress() {
      return getString(m_cmdData.getIpAddrByteArray());
    }

    /**
     * The bytes are read little-endian on every device, so {0x50, 0x00} gives 80.
     */
    public String getPort() {
      byte[] port = ((CMD0x00_data_res) m_cmdData).http_port;
      ByteBuffer byteBuffer = ByteBuffer.wrap(port).order(ByteOrder.LITTLE_ENDIAN);
      short valShort = byteBuffer.getShort();
      return String.valueOf(valShort);
    }

    public String getServerName() {
      return getString(((CMD0x00_data_res) m_cmdData).server_name);
    }

    /**
     * On little-endian devices major and minor come from product_id bytes 0 and 2, and on
     * big-endian devices the two are swapped: {1, 0, 2, 0} gives 1.2 on a little-endian device.
     */
    public String getFwVersion() {
      short major;
      short minor;
      byte[] productId = ((CMD0x00_data_res) m_cmdData).product_id;
      if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
        major = productId[0];
        minor = productId[2];

      } else {
        major = productId[2];
        minor = productId[0];
      }
      return new StringBuilder().append(String.valueOf(major)).append(".")
          .append(String.valueOf(minor)).toString();
    }

    private String getInt(byte[] b) {
      String ret = null;
      if (b != null) {
        int endIndex = -1;
        for (int i = 0; i < b.length; i++) {
          if (b[i] == 0) {
            endIndex = i;
            break;
          }
        }

        if (-1 != endIndex) {
          short s;
          if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            s = (short) ((b[1] << 8) | b[0]);
          } else {
            s = (short) ((b[0] << 8) | b[1]);
          }
          ret = String.valueOf(s);
        }
      }

      return ret;
    }

    /**
     * Copies the bytes before the first zero into a String in the platform charset, so
     * {'N','A','S',0} gives NAS. It returns null for a null array or for one with no zero byte, so
     * a field filled to its full width gives null.
     */
    private String getString(byte[] b) {
      String ret = null;
      if (b != null) {
        int endIndex = -1;
        for (int i = 0; i < b.length; i++) {
          if (b[i] == 0) {
            endIndex = i;
            break;
          }
        }

        if (-1 != endIndex) {
          byte[] nb = new byte[endIndex];
          System.arraycopy(b, 0, nb, 0, endIndex);
          ret = new String(nb);
        }
      }
      return ret;
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so only the last two characters are kept:
     * (byte) 0xC1 gives ffffffc1, then c1. A one-digit result, such as e for 0x0E, gets a leading
     * 0, and the trailing colon is removed at the end.
     */
    private String getMacAddress(byte[] mac) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < mac.length; i++) {
        byte b = mac[i];
        String hex = Integer.toHexString(b);
        if (hex.length() == 1)
          sb.append("0").append(hex);
        else {
          hex = hex.substring(hex.length() - 2, hex.length());
          sb.append(hex);
        }
        sb.append(":");
      }
      sb.deleteCharAt(sb.length() - 1);
      return sb.toString();
    }

    /**
     * Writes the header bytes, then the data bytes; for type 0 that is 12 + 54 = 66 bytes.
     */
    public byte[] toByteArray() {
      ByteArrayOutputStream os = new ByteArrayOutputStream();

      try {
        os.write(m_cmdHeader.toByteArray());
        os.write(m_cmdData.toByteArray());
      } catch (IOException e) {
        e.printStackTrace();
      }

      return os.toByteArray();

    }

    /**
     * The first 12 bytes of b fill the header. The rest of b is then copied over the start of the
     * same 128-byte scratch array for the data part, so b must hold between 12 and 140 bytes.
     */
    public void fill(byte[] b) {
      ByteArrayInputStream is = new ByteArrayInputStream(b);
      byte[] t;

      t = new byte[128];
      is.read(t, 0, 12);

      m_cmdHeader.fill(t);

      System.arraycopy(b, 12, t, 0, b.length - 12);
      m_cmdData.fill(t);
    }
  }

  public static class CMD0x00_data_req extends tmplCmdData {

    public void CMD0x00_data_req() {

    }


    @Override
    public byte[] toByteArray() {

      ByteArrayOutputStream os = new ByteArrayOutputStream();

      return os.toByteArray();
    }


    @Override
    public void fill(byte[] b) {

    }
  }

  public static class CMD0x10_data_req extends tmplCmdData {

    @Override
    public byte[] toByteArray() {

      return null;
    }

    @Override
    public void fill(byte[] b) {

    }
  }

  /**
   * Holds one found device, with every field kept as a String. equals and hashCode use IP, MAC,
   * port and name but not the firmware version.
   */
  public static class ServerAddress {
    private String mIp;
    private String mPort;
    private String mMac;
    private String mName;
    private String mFwVer;

    public ServerAddress(String ip, String mac, String port, String name, String fwVer) {
      setIp(ip);
      setMac(mac);
      setPort(port);
      setName(name);
      setFwVer(fwVer);
    }

    public String getIp() {
      return mIp;
    }

    public void setIp(String ip) {
      mIp = ip;
    }

    public String getPort() {
      return mPort;
    }

    public void setPort(String port) {
      this.mPort = port;
    }

    public String getMac() {
      return mMac;
    }

    public void setMac(String mac) {
      this.mMac = mac;
    }

    public String getName() {
      return mName;
    }

    public void setName(String name) {
      this.mName = name;
    }

    public String getFwVer() {
      return mFwVer;
    }

    public void setFwVer(String version) {
      this.mFwVer = version;
    }

    /**
     * Uses the same four fields as equals, so equal entries get equal hashes; a null field adds 0.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mIp == null) ? 0 : mIp.hashCode());
      result = prime * result + ((mMac == null) ? 0 : mMac.hashCode());
      result = prime * result + ((mPort == null) ? 0 : mPort.hashCode());
      result = prime * result + ((mName == null) ? 0 : mName.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      ServerAddress other = (ServerAddress) obj;
      if (mIp == null) {
        if (other.mIp != null)
          return false;
      } else if (!mIp.equals(other.mIp))
        return false;
      if (mMac == null) {
        if (other.mMac != null)
          return false;
      } else if (!mMac.equals(other.mMac))
        return false;
      if (mPort == null) {
        if (other.mPort != null)
          return false;
      } else if (!mPort.equals(other.mPort))
        return false;
      if (mName == null) {
        if (other.mName != null)
          return false;
      } else if (!mName.equals(other.mName))
        return false;
      return true;
    }
  }
}
