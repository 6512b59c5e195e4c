/*
 * End-to-end tests of the lobby protocol: each test opens raw WebSocket clients through TestClient
 * against the one shared server and checks both the replies and the events that other clients
 * receive. Clients are recorded as they are made and closed after every test. Each test works in a
 * game ID of its own, so rooms, tables and names from other tests never meet. Replies are decoded
 * by JsonEncoder, which turns every number into a Float, hence 1f and 2f in the assertions.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class LobbyTest
{
  /**
   * Static because JUnit builds a new instance for each test method; the counter yields game1,
   * game2 and so on.
   */
  private static final AtomicInteger games = new AtomicInteger();
  private final List<TestClient> clients = new ArrayList<TestClient>();

  // a game of its own for each test, so rooms don't mix
  private final String game = "game" + games.incrementAndGet();

  private TestClient client() throws Exception
  {
    TestClient client = new TestClient();
    this.clients.add(client);
    return client;
  }

  @AfterEach
  public void closeClients()
  {
    // Closing each socket ends its connection on the server, so its player does not linger into
    // later tests.
    this.clients.forEach(TestClient::close);
  }

  private static List<Object> list(Object... values)
  {
    return Arrays.asList(values);
  }

  // opens a table of [2] for a and seats b: returns its UID
  private String openTableOfTwo(TestClient a, TestClient b) throws Exception
  {
    // With only [2] allowed, the table is full once b sits down.
    String tableUID = (String)a.request("command", "openTable", "possibleNoOfPlayers", list(2)).get("tableUID");
    assertEquals(true, b.request("command", "joinTable", "tableUID", tableUID).get("result"));
    return tableUID;
  }

  @Test
  public void joinRoomListsRoomAndTellsOthers() throws Exception
  {
    TestClient a = client(), b = client();
    String annUID = a.join(this.game, "ann");
    // The four-argument join returns the whole reply rather than just the UID; -1 as the maximum
    // keeps bob in room 1.
    Map<String, Object> reply = b.join(this.game, "bob", -1, TestClient.key("ab12", "id-bob"));
    assertEquals(true, reply.get("result"));
    assertEquals(1f, reply.get("roomID"));
    List<Map<String, Object>> players = (List<Map<String, Object>>)reply.get("players");
    assertEquals(2, players.size());
    // Ann's entry is found by UID and ID rather than by its index in the list.
    assertTrue(players.stream().anyMatch(player -> annUID.equals(player.get("playerUID")) && "id-ann".equals(player.get("playerID"))));
    // Of the player fields, only the e-mail is left out of what clients receive.
    assertFalse(players.get(0).containsKey("playerEmail"));
    assertEquals(list(), reply.get("tables"));

    // receive skips pings and other commands until ann's playerJoinedRoom event arrives.
    Map<String, Object> joined = (Map<String, Object>)a.receive("playerJoinedRoom").get("player");
    assertEquals("bob", joined.get("playerName"));
    assertEquals(reply.get("playerUID"), joined.get("playerUID"));
  }

  @Test
  public void wrongKeyIsRefused() throws Exception
  {
    TestClient a = client();
    // signed for another player, and a key shorter than its extra part
    assertEquals(false, a.join(this.game, "ann", -1, TestClient.key("ab12", "id-bob")).get("result"));
    // With extraKeyLength 4, "ab" becomes its own extra part, so it fails the compare instead of
    // throwing.
    assertEquals(false, a.join(this.game, "ann", -1, "ab").get("result"));
    // Any extra part is valid when the key is signed with it; zz99 differs from the ab12 used
    // elsewhere.
    Map<String, Object> reply = a.join(this.game, "ann", -1, TestClient.key("zz99", "id-ann"));
    assertEquals(true, reply.get("result"));
    // Only ann is listed, because the refused attempts added no player.
    assertEquals(1, ((List<Object>)reply.get("players")).size());
  }

  @Test
  public void duplicateNamesAreTreatedAsConfigured() throws Exception
  {
    // The shared server's config is changed in place; finally restores showAll for the other
    // tests, and each treatment uses its own game so the names do not collide.
    Config config = TestClient.server().config;
    try {
      config.duplicateNameTreatment = Config.DUPLICATENAMETREATMENT_SHOWALL;
      TestClient a = client(), b = client();
      a.join(this.game + "showAll", "sam");
      Map<String, Object> reply = b.join(this.game + "showAll", "sam", -1, TestClient.key("ab12", "id-sam"));
      assertEquals(2, ((List<Object>)reply.get("players")).size());

      config.duplicateNameTreatment = Config.DUPLICATENAMETREATMENT_DISCONNECTOLD;
      TestClient c = client(), d = client();
      String oldUID = c.join(this.game + "disconnectOld", "sue");
      // Under disconnectOld, the new join succeeds and the old connection's first frame is a close
      // frame.
      assertNotNull(d.join(this.game + "disconnectOld", "sue"));
      assertEquals((int)Frame.OPCODE_CLOSE, c.readFrame()[0]);
      // The newcomer is told the old player's UID.
      assertEquals(list(oldUID), d.receive("playersDisconnected").get("playerUIDs"));

      config.duplicateNameTreatment = Config.DUPLICATENAMETREATMENT_DISCONNECTNEW;
      TestClient e = client(), f = client();
      e.join(this.game + "disconnectNew", "sid");
      // Under disconnectNew, the second "sid" is refused instead.
      assertEquals(false, f.join(this.game + "disconnectNew", "sid", -1, TestClient.key("ab12", "id-sid")).get("result"));
    } finally {
      config.duplicateNameTreatment = Config.DUPLICATENAMETREATMENT_SHOWALL;
    }
  }

  @Test
  public void fullRoomSendsNextPlayerToRoomTwo() throws Exception
  {
    TestClient a = client(), b = client();
    // With a maximum of 1, ann fills room 1, so the loop in joinRoom moves bob on to room 2, where
    // he is alone.
    assertEquals(1f, a.join(this.game, "ann", 1, TestClient.key("ab12", "id-ann")).get("roomID"));
    Map<String, Object> reply = b.join(this.game, "bob", 1, TestClient.key("ab12", "id-bob"));
    assertEquals(2f, reply.get("roomID"));
    assertEquals(1, ((List<Object>)reply.get("players")).size());
  }

  @Test
  public void openTable() throws Exception
  {
    TestClient a = client(), b = client();
    String annUID = a.join(this.game, "ann");
    b.join(this.game, "bob");
    Map<String, Object> reply = a.request("command", "openTable", "possibleNoOfPlayers", list(2, 3), "tableID", "t1");
    assertEquals(true, reply.get("result"));

    Map<String, Object> opened = b.receive("playerOpenedTable");
    assertEquals(annUID, opened.get("playerUID"));
    Map<String, Object> table = (Map<String, Object>)opened.get("table");
    assertEquals(reply.get("tableUID"), table.get("tableUID"));
    assertEquals("t1", table.get("tableID"));
    // possibleNoOfPlayers comes back as Floats after decoding.
    assertEquals(list(2f, 3f), table.get("possibleNoOfPlayers"));
    assertEquals(list(annUID), table.get("playerUIDs"));
    assertEquals(false, table.get("isPlaying"));

    // a used tableID, and a player who already has a table
    assertEquals(false, b.request("command", "openTable", "possibleNoOfPlayers", list(2), "tableID", "t1").get("result"));
    assertEquals(false, a.request("command", "openTable", "possibleNoOfPlayers", list(2)).get("result"));
  }

  @Test
  public void joinTableUntilFull() throws Exception
  {
    TestClient a = client(), b = client(), c = client();
    a.join(this.game, "ann");
    String bobUID = b.join(this.game, "bob");
    c.join(this.game, "cat");
    String tableUID = this.openTableOfTwo(a, b);
    // The table's opener is told who joined.
    Map<String, Object> joined = a.receive("playerJoinedTable");
    assertEquals(bobUID, joined.get("playerUID"));
    assertEquals(tableUID, joined.get("tableUID"));
    // The table of two is already full, so cat is refused.
    assertEquals(false, c.request("command", "joinTable", "tableUID", tableUID).get("result"));
  }

  @Test
  public void leaveTableThenOpenAnother() throws Exception
  {
    TestClient a = client(), b = client();
    String annUID = a.join(this.game, "ann");
    b.join(this.game, "bob");
    // Allowing 1 player lets the table stay open after ann leaves it.
    String tableUID = (String)a.request("command", "openTable", "possibleNoOfPlayers", list(1, 2)).get("tableUID");
    b.request("command", "joinTable", "tableUID", tableUID);
    assertEquals(true, a.request("command", "leaveTable", "tableUID", tableUID).get("result"));
    Map<String, Object> left = b.receive("playerLeftTable");
    assertEquals(annUID, left.get("playerUID"));
    assertEquals(tableUID, left.get("tableUID"));

    // Ann is no longer at the table, so a second leave and a start from her are both refused.
    assertEquals(false, a.request("command", "leaveTable", "tableUID", tableUID).get("result"));
    assertEquals(false, a.request("command", "startPlaying", "tableUID", tableUID).get("result"));
    // Having left her table, ann may open another.
    assertEquals(true, a.request("command", "openTable", "possibleNoOfPlayers", list(1)).get("result"));
  }

  @Test
  public void robotJoinsTableUntilFull() throws Exception
  {
    TestClient a = client(), b = client();
    a.join(this.game, "ann");
    b.join(this.game, "bob");
    String tableUID = (String)a.request("command", "openTable", "possibleNoOfPlayers", list(2)).get("tableUID");
    // The robot takes the second seat, and bob, who is in the room, is told of it.
    assertEquals(true, a.request("command", "robotJoinTable", "tableUID", tableUID).get("result"));
    assertEquals(tableUID, b.receive("robotJoinedTable").get("tableUID"));
    // The table is now full, and an unknown tableUID is refused as well.
    assertEquals(false, a.request("command", "robotJoinTable", "tableUID", tableUID).get("result"));
    assertEquals(false, b.request("command", "robotJoinTable", "tableUID", "no such table").get("result"));
  }

  @Test
  public void invitePlayer() throws Exception
  {
    TestClient a = client(), b = client();
    String annUID = a.join(this.game, "ann");
    String bobUID = b.join(this.game, "bob");
    // Bob has no table to invite ann to, so his invitation fails.
    assertEquals(false, b.request("command", "invitePlayer", "playerUID", annUID).get("result"));
    String tableUID = (String)a.request("command", "openTable", "possibleNoOfPlayers", list(2)).get("tableUID");
    assertEquals(true, a.request("command", "invitePlayer", "playerUID", bobUID).get("result"));
    Map<String, Object> invite = b.receive("invite");
    assertEquals(annUID, invite.get("playerUID"));
    assertEquals(tableUID, invite.get("tableUID"));
  }

  @Test
  public void startPlayingHandsOutSeeds() throws Exception
  {
    TestClient a = client(), b = client();
    a.join(this.game, "ann");
    b.join(this.game, "bob");
    String tableUID = (String)a.request("command", "openTable", "possibleNoOfPlayers", list(2, 4)).get("tableUID");
    // One player is too few for a table of [2, 4].
    assertEquals(false, a.request("command", "startPlaying", "tableUID", tableUID).get("result"));
    assertEquals(true, b.request("command", "joinTable", "tableUID", tableUID).get("result"));
    // send rather than request, because request would skip the playingStarted that arrives before
    // the reply.
    a.send("command", "startPlaying", "tableUID", tableUID);

    // the seats hear of it before the reply
    Map<String, Object> started = a.receive("playingStarted");
    assertEquals(true, a.receive("startPlaying").get("result"));
    assertEquals(tableUID, started.get("tableUID"));
    // One seed per seat: two players give 2 seeds.
    assertEquals(2, ((List<Object>)started.get("randomSeeds")).size());
    // Both seats receive identical messages.
    assertEquals(started, b.receive("playingStarted"));
    // A table that is already playing cannot start again.
    assertEquals(false, a.request("command", "startPlaying", "tableUID", tableUID).get("result"));
  }

  @Test
  public void gameTimeAndChatAreRelayedWithinTable() throws Exception
  {
    TestClient a = client(), b = client();
    a.join(this.game, "ann");
    b.join(this.game, "bob");
    String tableUID = this.openTableOfTwo(a, b);
    // request skips ann's playingStarted while waiting for the reply, and bob's copy is drained
    // next, so both queues are empty before the relays.
    a.request("command", "startPlaying", "tableUID", tableUID);
    b.receive("playingStarted");

    a.send("command", "game", "playIndex", 3, "data", "move e2 e4");
    a.send("command", "updateTime", "playIndex", 3, "playerIndex", 0, "time", 59000);
    // receive(null) takes the very next message; game and updateTime reach bob but not their
    // sender.
    assertEquals(Map.of("command", "game", "playIndex", 3f, "data", "move e2 e4"), b.receive(null));
    assertEquals(Map.of("command", "updateTime", "playIndex", 3f, "playerIndex", 0f, "time", 59000f), b.receive(null));
    b.send("command", "chat", "text", "hello");
    // the sender gets neither: its next message is the chat, with the seat index of bob
    assertEquals(Map.of("command", "chat", "text", "hello", "playerIndex", 1f), a.receive(null));
    // Unlike game and updateTime, the chat comes back to its sender as well.
    assertEquals(Map.of("command", "chat", "text", "hello", "playerIndex", 1f), b.receive(null));
  }

  @Test
  public void recordResultsRunsCommandWithResults() throws Exception
  {
    TestClient a = client();
    a.join(this.game, "ann");
    String tableUID = (String)a.request("command", "openTable", "possibleNoOfPlayers", list(2)).get("tableUID");
    a.request("command", "robotJoinTable", "tableUID", tableUID);
    a.request("command", "startPlaying", "tableUID", tableUID);
    // recordResults has no reply, so the request is only sent.
    a.send("command", "recordResults", "results", Map.of("winner", 1));

    Path results = TestClient.directory.resolve("results.json");
    String input = "";
    // Polls every 20 ms for up to 5 s until the file written by the configured shell command ends
    // with a closing brace.
    for (long end = System.currentTimeMillis() + 5000; !input.endsWith("}") && System.currentTimeMillis() < end; Thread.sleep(20)) {
      input = Files.exists(results) ? Files.readString(results, StandardCharsets.UTF_8) : "";
    }
    Map<String, Object> recorded = (Map<String, Object>)JsonEncoder.decode(input);
    assertEquals("site", recorded.get("siteID"));
    assertEquals(this.game, recorded.get("gameID"));
    assertEquals(1f, recorded.get("roomID"));
    assertEquals(tableUID, recorded.get("tableUID"));
    // The robot seat gives a null playerID.
    assertEquals(list("id-ann", null), recorded.get("playerIDs"));
    // The winner 1 comes back as 1f after decoding.
    assertEquals(Map.of("winner", 1f), recorded.get("results"));
  }

  @Test
  public void droppedPlayerIsAnnouncedInOwnRoomOnly() throws Exception
  {
    TestClient a = client(), b = client(), c = client(), d = client(), e = client();
    a.join(this.game, "ann");
    String bobUID = b.join(this.game, "bob");
    c.join(this.game, "cat");
    // Dan and eve join a different game, so they are in a room of their own.
    d.join(this.game + "other", "dan");
    String eveUID = e.join(this.game + "other", "eve");
    String tableUID = this.openTableOfTwo(a, b);
    a.request("command", "startPlaying", "tableUID", tableUID);

    // bob's seat at the playing table tells ann; cat is idle in the room
    b.close();
    assertEquals(list(bobUID), a.receive("playersDisconnected").get("playerUIDs"));
    // Cat, who is not at the table, is told as well: the whole room hears of it.
    assertEquals(list(bobUID), c.receive("playersDisconnected").get("playerUIDs"));

    // the other game's room hears of its own player alone
    e.close();
    // receive returns dan's first playersDisconnected, so bob's drop must not have reached this
    // room.
    assertEquals(list(eveUID), d.receive("playersDisconnected").get("playerUIDs"));
  }

  @Test
  public void messageInTwoFragmentsAndTwoWrites() throws Exception
  {
    TestClient a = client();
    a.join(this.game, "ann");
    // 0x01 is a text frame without FIN and 0x80 a final continuation frame, so the server has to
    // join both payloads into one JSON request.
    byte[] first = TestClient.frameBytes(0x01, "{\"command\":\"openTable\",".getBytes(StandardCharsets.UTF_8));
    byte[] last = TestClient.frameBytes(0x80, "\"possibleNoOfPlayers\":[2]}".getBytes(StandardCharsets.UTF_8));
    a.write(first);
    // Three bytes end inside the mask, so the first read holds an incomplete frame that must be
    // kept; the sleep makes separate reads on the server likely.
    a.write(Arrays.copyOf(last, 3));
    Thread.sleep(50);
    a.write(Arrays.copyOfRange(last, 3, last.length));
    assertEquals(true, a.receive("openTable").get("result"));
  }
}
