import java.io.Closeable;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

// Test helper: a browser-style WebSocket client over a plain socket, and the one server that all tests share
// (Room reads the settings of the most recently built LobbyWebSocketServer).

class TestClient implements Closeable
{
  static LobbyWebSocketServer server;
  static Path directory;
  private static int port;

  public String handshakeResponse = "";
  private Socket socket;
  private DataInputStream in;
  private OutputStream out;

  // server, started once, on a free port of 127.0.0.1, with small ping times
  static synchronized LobbyWebSocketServer server() throws Exception
  {
    if (server == null) {
      directory = Files.createTempDirectory("lobby");
      try (ServerSocket serverSocket = new ServerSocket(0)) {
        port = serverSocket.getLocalPort();
      }
      Path config = directory.resolve("test.properties");
      Files.writeString(config, "host=127.0.0.1\nport=" + port + "\nduplicateNameTreatment=showAll\nhashKey=test-secret\nextraKeyLength=4\n"
        + "recordResultsCommandArguments=[\"sh\",\"-c\",\"cat > " + directory + "/results.json\"]\n"
        + "checkSendPingInterval=50\nnoReceiveSendPingTime=500\nmaxWaitPongTime=500\n");
      System.setProperty("config", config.toString());
      server = new LobbyWebSocketServer(new Config());
      Thread thread = new Thread(server::start);
      thread.setDaemon(true);
      thread.start();
    }
    return server;
  }

  // connect and complete the handshake, with the sample key of RFC 6455
  TestClient() throws Exception
  {
    server();
    this.socket = new Socket("127.0.0.1", port);
    this.socket.setSoTimeout(3000);
    this.socket.setTcpNoDelay(true);
    this.in = new DataInputStream(this.socket.getInputStream());
    this.out = this.socket.getOutputStream();
    this.out.write(("GET /lobby HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
      + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    while (!this.handshakeResponse.endsWith("\r\n\r\n")) {
      this.handshakeResponse += (char)this.in.readUnsignedByte();
    }
  }

  // frameBytes, masked as a browser masks
  static byte[] frameBytes(int firstByte, byte[] payload)
  {
    byte[] mask = new byte[4];
    new Random().nextBytes(mask);
    int header = payload.length < 126 ? 2 : 4;
    byte[] bytes = new byte[header + 4 + payload.length];
    bytes[0] = (byte)firstByte;
    if (payload.length < 126) {
      bytes[1] = (byte)(0x80 | payload.length);
    } else {
      bytes[1] = (byte)(0x80 | 126);
      bytes[2] = (byte)(payload.length >> 8);
      bytes[3] = (byte)payload.length;
    }
    System.arraycopy(mask, 0, bytes, header, 4);
    for (int i = 0; i < payload.length; i++) {
      bytes[header + 4 + i] = (byte)(payload[i] ^ mask[i % 4]);
    }
    return bytes;
  }

  void write(byte[] bytes) throws Exception
  {
    this.out.write(bytes);
    this.out.flush();
  }

  // send a request object made of keys and values
  void send(Object... keysAndValues) throws Exception
  {
    Map<String, Object> request = new LinkedHashMap<String, Object>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      request.put((String)keysAndValues[i], keysAndValues[i + 1]);
    }
    this.write(frameBytes(0x81, JsonEncoder.encode(request).getBytes(StandardCharsets.UTF_8)));
  }

  // readFrame: the opcode, then the payload
  Object[] readFrame() throws Exception
  {
    int first = this.in.readUnsignedByte();
    int second = this.in.readUnsignedByte();
    int length = second & 127;
    if (length == 126) {
      length = this.in.readUnsignedShort();
    }
    // a browser fails the connection on a masked frame from the server
    if ((second & 0x80) != 0) {
      throw new java.net.ProtocolException("masked frame from the server");
    }
    byte[] payload = new byte[length];
    this.in.readFully(payload);
    return new Object[] { first & 0x0F, payload };
  }

  // receive the next message of this command (null: any), answering pings and passing over others
  Map<String, Object> receive(String command) throws Exception
  {
    for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;) {
      Object[] frame = this.readFrame();
      if ((int)frame[0] == Frame.OPCODE_PING) {
        this.write(frameBytes(0x8A, (byte[])frame[1]));
        continue;
      }
      Map<String, Object> message = (Map<String, Object>)JsonEncoder.decode(new String((byte[])frame[1], StandardCharsets.UTF_8));
      if ((command == null) || command.equals(message.get("command"))) {
        return message;
      }
    }
    throw new java.net.SocketTimeoutException("no " + command);
  }

  Map<String, Object> request(Object... keysAndValues) throws Exception
  {
    this.send(keysAndValues);
    return this.receive((String)keysAndValues[1]);
  }

  // key as a site signs it: extra + hex MD5 of (extra + playerID + hashKey)
  static String key(String extra, String playerID) throws Exception
  {
    byte[] md5 = MessageDigest.getInstance("MD5").digest((extra + playerID + "test-secret").getBytes(StandardCharsets.UTF_8));
    return extra + String.format("%032x", new BigInteger(1, md5));
  }

  Map<String, Object> join(String gameID, String playerName, int maxNoOfPlayersInRoom, String key) throws Exception
  {
    return this.request("command", "joinRoom", "siteID", "site", "gameID", gameID, "maxNoOfPlayersInRoom", maxNoOfPlayersInRoom,
      "playerID", "id-" + playerName, "playerName", playerName, "playerEmail", playerName + "@example.org", "playerPictureURL", "",
      "playerFacebookUserID", "", "playerTwitterUserID", "", "playerGoogleUserID", "", "key", key);
  }

  // join, signed, and return the new player's UID
  String join(String gameID, String playerName) throws Exception
  {
    return (String)this.join(gameID, playerName, -1, key("ab12", "id-" + playerName)).get("playerUID");
  }

  public void close()
  {
    try {
      this.socket.close();
    } catch (Exception e) {
    }
  }
}
