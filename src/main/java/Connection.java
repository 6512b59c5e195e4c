/*
 * Serves one client socket of the lobby. processInput appends received bytes to a growing buffer,
 * answers the HTTP upgrade once, then splits the rest into WebSocket frames whose text payloads
 * are decoded as JSON requests. joinRoom checks the signed key, places the player in the first
 * room that is not full and attaches it here. Every later command acts on that player's room or
 * table and is answered with a JSON text frame carrying the same command name, while the
 * send...Message methods push room and table events. The socket itself is closed only by
 * disconnect; the other paths just set shouldBeRemoved.
 */
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// One WebSocket connection: handshake, frames, pings, and the lobby requests of its player

public class Connection
{
  /**
   * Null until joinRoom succeeds. Every command other than joinRoom reads it at once, so such a
   * command sent before joining throws, and processFrames logs the error.
   */
  public Player player;
  /**
   * Set, and never cleared here, when the peer ends the stream, when a write fails or when close()
   * runs.
   */
  public boolean shouldBeRemoved;
  private ConnectionsManager connectionsManager;
  private SocketChannel socketChannel;
  /**
   * Kept in write mode between calls. processInput flips it for reading, and compact() moves any
   * unread bytes of a partial frame back to the front.
   */
  private ByteBuffer inputByteBuffer;
  private boolean handshakeDone;
  /**
   * Starts at construction, so a client that never sends anything is still pinged once
   * noReceiveSendPingTime has passed.
   */
  private long lastReceiveTime;
  /**
   * Zero means no ping is outstanding. Because any received data resets it, a pong needs no
   * separate handling.
   */
  private long sentPingTime;

  /**
   * Constructor
   */
  public Connection(ConnectionsManager connectionsManager, SocketChannel socketChannel)
  {
    this.connectionsManager = connectionsManager;
    this.socketChannel = socketChannel;
    this.inputByteBuffer = ByteBuffer.allocate(4096);
    this.lastReceiveTime = System.currentTimeMillis();
  }

  /**
   * processInput
   */
  public void processInput() throws Exception
  {
    // a full buffer grows, so a long message fits
    if (!this.inputByteBuffer.hasRemaining()) {
      // flip makes the whole full buffer readable, so put copies all of it; for example 4096 bytes
      // move into an 8192-byte buffer at position 4096, ready for the next read.
      this.inputByteBuffer.flip();
      this.inputByteBuffer = ByteBuffer.allocate(2 * this.inputByteBuffer.capacity()).put(this.inputByteBuffer);
    }
    // -1 means the peer has closed its side. The connection is only flagged here; the socket stays
    // open until disconnect.
    if (this.socketChannel.read(this.inputByteBuffer) == -1) {
      this.shouldBeRemoved = true;
      return;
    }

    // anything received clears the ping
    this.lastReceiveTime = System.currentTimeMillis();
    this.sentPingTime = 0;

    // After the flip, both processing steps read from position 0 and move the position past what
    // they consume.
    this.inputByteBuffer.flip();
    if (!this.handshakeDone) {
      this.processHandshake();
    }
    // This is a second check rather than an else, so frames that arrived in the same read as the
    // upgrade request are handled at once.
    if (this.handshakeDone) {
      this.processFrames();
    }
    // compact keeps only the bytes not yet consumed and returns the buffer to write mode for the
    // next read.
    this.inputByteBuffer.compact();
  }

  /**
   * processHandshake
   */
  private void processHandshake() throws Exception
  {
    // wait for the blank line that ends the HTTP request
    String request = new String(this.inputByteBuffer.array(), 0, this.inputByteBuffer.limit(), StandardCharsets.ISO_8859_1);
    // Until the terminator arrives nothing is consumed, and the whole buffer is decoded again from
    // index 0 on the next call.
    int end = request.indexOf("\r\n\r\n");
    if (end == -1) {
      return;
    }
    // The position moves past the blank line, so any frame bytes that follow it in the same read
    // stay for processFrames.
    this.inputByteBuffer.position(end + 4);

    String key = null;
    // Header names are matched without regard to case. 18 is the length of "sec-websocket-key:",
    // and if the header is repeated, the last one wins.
    for (String line : request.substring(0, end).split("\r\n")) {
      if (line.toLowerCase().startsWith("sec-websocket-key:")) {
        key = line.substring(18).trim();
      }
    }
    // The accept value is the Base64 of SHA-1 over the client's key joined to the fixed GUID of
    // the WebSocket protocol.
    byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
    String response = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
      + Base64.getEncoder().encodeToString(sha1) + "\r\n\r\n";
    this.send(ByteBuffer.wrap(response.getBytes(StandardCharsets.ISO_8859_1)));
    this.handshakeDone = true;
  }

  /**
   * processFrames
   */
  private void processFrames()
  {
    // Each pass consumes one message, which readFrames may assemble from several fragments. The
    // loop ends only when no complete message is left or a close frame arrives.
    for (;;) {
      int start = this.inputByteBuffer.position();
      // readFrames advances the position past what it reads, which is why the position is put back
      // to start when it returns null.
      List<Frame> frames = Frame.readFrames(this.inputByteBuffer);
      if (frames == null) {
        // the message has not all arrived: keep its bytes
        this.inputByteBuffer.position(start);
        return;
      }
      // The type is judged from the first frame alone. For a data message, the payloads of all its
      // frames are joined into one string.
      Frame frame = frames.get(0);
      if (frame.getIsPing()) {
        this.send(Frame.createPongFrame(frame).byteBuffer);
      } else if (frame.getIsClose()) {
        // close sends a close frame and flags the connection. Returning leaves any later bytes
        // unread.
        this.close();
        return;
      } else if (!frame.getIsPong()) {
        // A malformed request is logged and skipped, so it ends neither the loop nor the
        // connection.
        try {
          this.processRequest((Map<String, Object>)JsonEncoder.decode(Frame.getFramesPayloadAsString(frames)));
        } catch (Exception e) {
          this.connectionsManager.lobbyWebSocketServer.writeLog(e);
        }
      }
    }
  }

  /**
   * processRequest
   */
  private void processRequest(Map<String, Object> request) throws Exception
  {
    // A request without a command makes the switch below throw, and processFrames logs it. A
    // command that matches no case gets no reply.
    String command = (String)request.get("command");
    if ("joinRoom".equals(command)) {
      this.joinRoom(request);
      return;
    }
    Room room = this.player.room;
    String tableUID = (String)request.get("tableUID");
    switch (command) {
      case "openTable":
        List<Integer> possibleNoOfPlayers = new ArrayList<Integer>();
        // JSON numbers arrive as Float, so [2, 3] decodes to 2.0f and 3.0f and is converted here
        // to 2 and 3.
        for (Object number : (List<Object>)request.get("possibleNoOfPlayers")) {
          possibleNoOfPlayers.add(((Float)number).intValue());
        }
        Table table = room.openTable(this.player, possibleNoOfPlayers, (String)request.get("tableID"));
        // null means the room refused the table, and the reply then carries no tableUID.
        if (table == null) {
          this.sendMessage("command", command, "result", false);
        } else {
          this.sendMessage("command", command, "result", true, "tableUID", table.tableUID);
        }
        break;
      case "joinTable":
        this.sendMessage("command", command, "result", room.joinTable(this.player, tableUID));
        break;
      case "leaveTable":
        this.sendMessage("command", command, "result", room.leaveTable(this.player, tableUID));
        break;
      case "robotJoinTable":
        this.sendMessage("command", command, "result", room.robotJoinTable(tableUID));
        break;
      case "invitePlayer":
        this.sendMessage("command", command, "result", room.playerInvitesPlayer(this.player, (String)request.get("playerUID")));
        break;
      case "startPlaying":
        this.sendMessage("command", command, "result", room.startPlaying(this.player, tableUID));
        break;
      // game, updateTime and chat go straight to the player's table with the sender's UID and get
      // no reply of their own.
      case "game":
        this.player.table.sendGameMessage(this.getInt(request, "playIndex"), (String)request.get("data"), this.player.playerUID);
        break;
      case "updateTime":
        this.player.table.sendUpdateTimeMessage(this.getInt(request, "playIndex"), this.getInt(request, "playerIndex"), this.getInt(request, "time"), this.player.playerUID);
        break;
      case "chat":
        this.player.table.sendChatMessage((String)request.get("text"), this.player.playerUID);
        break;
      case "recordResults":
        List<String> playerIDs = new ArrayList<String>();
        // Seat playerIDs are listed in table order. A robot seat gives null, as the recordResults
        // test shows.
        for (Player seat : this.player.table.players) {
          playerIDs.add(seat.playerID);
        }
        String input = JsonEncoder.encode(createObject("siteID", room.game.site.siteID, "gameID", room.game.gameID, "roomID", room.roomID,
          "tableUID", this.player.table.tableUID, "playerIDs", playerIDs, "results", request.get("results")));
        // The JSON goes as input to the configured external command. No reply is sent for
        // recordResults.
        new ProcessRunner(this.getConfig().recordResultsCommandArguments, input).start();
        break;
    }
  }

  /**
   * joinRoom
   */
  private void joinRoom(Map<String, Object> request) throws Exception
  {
    // key = extra + hex MD5 of (extra + playerID + hashKey)
    Config config = this.getConfig();
    String key = (String)request.get("key");
    // Math.min keeps a key shorter than extraKeyLength from throwing: with a length of 4, the key
    // "ab" gives the extra "ab" and simply fails the compare below.
    String extra = key.substring(0, Math.min(config.extraKeyLength, key.length()));
    byte[] md5 = MessageDigest.getInstance("MD5").digest((extra + request.get("playerID") + config.hashKey).getBytes(StandardCharsets.UTF_8));
    // %032x pads the MD5 with leading zeros to 32 hex digits so it matches the signer's form, and
    // the signum 1 keeps the number positive.
    if (!key.equals(extra + String.format("%032x", new BigInteger(1, md5)))) {
      this.sendMessage("command", "joinRoom", "result", false);
      return;
    }

    // first room that is not full
    Game game = this.connectionsManager.lobbyWebSocketServer.getSite((String)request.get("siteID")).getGame((String)request.get("gameID"));
    // The maximum comes from the client. In the tests, -1 keeps everyone in room 1, and 1 sends a
    // second player on to room 2.
    int maxNoOfPlayersInRoom = this.getInt(request, "maxNoOfPlayersInRoom");
    Room room = game.getRoom(1);
    for (int roomID = 2; room.checkIsFull(maxNoOfPlayersInRoom); roomID++) {
      room = game.getRoom(roomID);
    }

    Player player = new Player(this);
    player.playerID = (String)request.get("playerID");
    player.playerName = (String)request.get("playerName");
    player.playerEmail = (String)request.get("playerEmail");
    player.playerPictureURL = (String)request.get("playerPictureURL");
    player.playerFacebookUserID = (String)request.get("playerFacebookUserID");
    player.playerTwitterUserID = (String)request.get("playerTwitterUserID");
    player.playerGoogleUserID = (String)request.get("playerGoogleUserID");
    // this.player is set only after the room accepts the player, so a refused join leaves this
    // connection unjoined.
    if (!room.playerJoined(player)) {
      this.sendMessage("command", "joinRoom", "result", false);
      return;
    }
    this.player = player;

    List<Object> players = new ArrayList<Object>();
    // The lists include the joining player, so a second player in a room sees two entries.
    for (Player roomPlayer : room.players.values()) {
      players.add(createPlayerObject(roomPlayer));
    }
    List<Object> tables = new ArrayList<Object>();
    for (Table table : room.tables.values()) {
      tables.add(createTableObject(table));
    }
    this.sendMessage("command", "joinRoom", "result", true, "roomID", room.roomID, "playerUID", player.playerUID, "players", players, "tables", tables);
  }

  /**
   * sendPingIfNeeded
   */
  public void sendPingIfNeeded()
  {
    long now = System.currentTimeMillis();
    // At most one ping is outstanding. With noReceiveSendPingTime at 500, 500 ms of silence sends
    // one and stamps sentPingTime, and no other ping goes out until data arrives and processInput
    // clears it.
    if ((this.sentPingTime == 0) && (now - this.lastReceiveTime >= this.getConfig().noReceiveSendPingTime)) {
      this.send(Frame.createPingFrame().byteBuffer);
      this.sentPingTime = now;
    }
  }

  /**
   * getSentPingButNoPongReceived
   */
  public boolean getSentPingButNoPongReceived()
  {
    // True only when a ping is outstanding and more than maxWaitPongTime has passed; with 500
    // configured, a ping sent at t is overdue when checked at t+501.
    return (this.sentPingTime != 0) && (System.currentTimeMillis() - this.sentPingTime > this.getConfig().maxWaitPongTime);
  }

  /**
   * close
   */
  public void close()
  {
    // The socket is left open: the close frame is sent and the flag is set, and only disconnect
    // closes the socket.
    this.send(Frame.createCloseFrame().byteBuffer);
    this.shouldBeRemoved = true;
  }

  /**
   * disconnect
   */
  public void disconnect()
  {
    try {
      // An IOException on close is logged rather than thrown.
      this.socketChannel.close();
    } catch (IOException e) {
      this.connectionsManager.lobbyWebSocketServer.writeLog(e);
    }
  }

  // messages to the client
  public void sendPlayerJoinedRoomMessage(Player player)
  {
    this.sendMessage("command", "playerJoinedRoom", "player", createPlayerObject(player));
  }

  public void sendPlayerOpenedTableMessage(Player player, Table table)
  {
    // The whole table object goes with playerOpenedTable; the other table events carry only the
    // tableUID.
    this.sendMessage("command", "playerOpenedTable", "playerUID", player.playerUID, "table", createTableObject(table));
  }

  public void sendPlayerJoinedTableMessage(Player player, Table table)
  {
    this.sendMessage("command", "playerJoinedTable", "playerUID", player.playerUID, "tableUID", table.tableUID);
  }

  public void sendPlayerLeftTableMessage(Player player, String tableUID)
  {
    this.sendMessage("command", "playerLeftTable", "playerUID", player.playerUID, "tableUID", tableUID);
  }

  public void sendRobotJoinedTableMessage(Table table)
  {
    this.sendMessage("command", "robotJoinedTable", "tableUID", table.tableUID);
  }

  public void sendInviteMessage(Player player, Table table)
  {
    this.sendMessage("command", "invite", "playerUID", player.playerUID, "tableUID", table.tableUID);
  }

  public void sendPlayingStartedMessage(Table table, List<Integer> randomSeeds)
  {
    this.sendMessage("command", "playingStarted", "tableUID", table.tableUID, "randomSeeds", randomSeeds);
  }

  public void sendGameMessage(int playIndex, String data)
  {
    this.sendMessage("command", "game", "playIndex", playIndex, "data", data);
  }

  public void sendUpdateTimeMessage(int playIndex, int playerIndex, int time)
  {
    this.sendMessage("command", "updateTime", "playIndex", playIndex, "playerIndex", playerIndex, "time", time);
  }

  public void sendChatMessage(String text, int playerIndex)
  {
    this.sendMessage("command", "chat", "text", text, "playerIndex", playerIndex);
  }

  public void sendPlayersDisconnectedMessage(List<String> playerUIDs)
  {
    this.sendMessage("command", "playersDisconnected", "playerUIDs", playerUIDs);
  }

  // sendMessage, one JSON object in a text frame
  private void sendMessage(Object... keysAndValues)
  {
    try {
      // An encoding or framing error is logged and the message dropped. Write errors are handled
      // inside send.
      this.send(Frame.createTextFrame(JsonEncoder.encode(createObject(keysAndValues))).byteBuffer);
    } catch (Exception e) {
      this.connectionsManager.lobbyWebSocketServer.writeLog(e);
    }
  }

  // send, in full, since Frame's send buffer is shared
  private void send(ByteBuffer byteBuffer)
  {
    try {
      while (byteBuffer.hasRemaining()) {
        // write may take fewer bytes than remain, so it is repeated until the buffer is drained.
        this.socketChannel.write(byteBuffer);
      }
    } catch (IOException e) {
      // A failed write only flags the connection, and the caller carries on.
      this.shouldBeRemoved = true;
    }
  }

  // createObject
  private static Map<String, Object> createObject(Object... keysAndValues)
  {
    Map<String, Object> object = new LinkedHashMap<String, Object>();
    // Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException. The
    // LinkedHashMap keeps JSON keys in argument order, so "command" comes first.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      object.put((String)keysAndValues[i], keysAndValues[i + 1]);
    }
    return object;
  }

  // createPlayerObject, without the e-mail
  private static Map<String, Object> createPlayerObject(Player player)
  {
    return createObject("playerUID", player.playerUID, "playerID", player.playerID, "playerName", player.playerName,
      "playerPictureURL", player.playerPictureURL, "playerFacebookUserID", player.playerFacebookUserID,
      "playerTwitterUserID", player.playerTwitterUserID, "playerGoogleUserID", player.playerGoogleUserID);
  }

  // createTableObject
  private static Map<String, Object> createTableObject(Table table)
  {
    return createObject("tableUID", table.tableUID, "tableID", table.tableID, "possibleNoOfPlayers", table.possibleNoOfPlayers,
      "playerUIDs", table.getPlayerUIDs(), "viewerUIDs", table.getViewerUIDs(), "isPlaying", table.isPlaying);
  }

  // getInt, JsonEncoder decodes numbers as Float
  private int getInt(Map<String, Object> request, String name)
  {
    // A missing field throws NullPointerException on unboxing, and fractions are cut toward zero,
    // so 2.9 gives 2.
    return ((Float)request.get(name)).intValue();
  }

  // getConfig
  private Config getConfig()
  {
    return this.connectionsManager.lobbyWebSocketServer.config;
  }
}
