import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ConnectionsManager extends Thread
{
  public LobbyWebSocketServer lobbyWebSocketServer;
  private List<SocketChannel> newSocketChannels = null;
  private List<Connection> connections = null;
  private Selector selector = null;
  
  /**
   * Constructor
   */
  public ConnectionsManager(LobbyWebSocketServer lobbyWebSocketServer) throws Exception
  {
    this.lobbyWebSocketServer = lobbyWebSocketServer;
    this.newSocketChannels = Collections.synchronizedList(new ArrayList<SocketChannel>());
    this.connections = new ArrayList<Connection>();
    this.selector = Selector.open();
  }

  /**
   * addSocketChannel
   */
  public void addSocketChannel(SocketChannel socketChannel) throws Exception
  {
    // make it none blocking, so a selector can be used
    socketChannel.configureBlocking(false);

    // add to new socket channels
    this.newSocketChannels.add(socketChannel);

    // wakeup selector
    this.selector.wakeup();
  }

  /**
   * run
   */
  public void run()
  {
    int timeout = this.lobbyWebSocketServer.config.checkSendPingInterval;
    for (;;) {
      try {
        this.selector.select(timeout);
        this.processNewSocketChannels();
        this.processInputs();
        this.sendPingsIfNeeded();
        this.removeShouldBeRemovedPlayers();
      } catch (Exception e) {
        this.lobbyWebSocketServer.writeLog(e);

        // just to be safe, wait a little bit
        try {
          Thread.sleep(100);
        } catch (Exception e2)
        {
        }
      }
    }
  }

  /**
  * processNewSocketChannels
  */
  private void processNewSocketChannels()
  {
    synchronized (this.newSocketChannels) {
      for(SocketChannel socketChannel:this.newSocketChannels) {
        this.lobbyWebSocketServer.writeLog("processNewSocketChannels C");
        try {
          // create new Connection object
          Connection connection = new Connection(this, socketChannel);

          // register socketChannel and connection with the selector
          socketChannel.register(this.selector, SelectionKey.OP_READ, connection);

          // save connection
          this.connections.add(connection);
        } catch (Exception e) {
          // not much to do here, really
        }
        this.lobbyWebSocketServer.writeLog("processNewSocketChannels D");
      }
      this.newSocketChannels.clear();
    }
  }

  /**
   * processInputs
   */
  private void processInputs()
  {
    Set<SelectionKey> selectedKeys = this.selector.selectedKeys();
    if (selectedKeys.size() != 0) {
      this.lobbyWebSocketServer.writeLog("processInputs B");
      Iterator<SelectionKey> iterator = selectedKeys.iterator();
      while (iterator.hasNext()) {
        SelectionKey key = iterator.next();
        this.lobbyWebSocketServer.writeLog("processInputs C");
        try {
          // send input to a Connection object
          Connection connection = (Connection)key.attachment();
          connection.processInput();  
        } catch (Exception e) {
          this.lobbyWebSocketServer.writeLog(e);
        }
        this.lobbyWebSocketServer.writeLog("processInputs D");
      }
      selectedKeys.clear();
      this.lobbyWebSocketServer.writeLog("processInputs Z");
    }
  }

  /**
  * sendPingsIfNeeded
  *
  * go through all connections
  */
  private void sendPingsIfNeeded()
  {
    /*
    a connection that did not reply to a sent ping is marked
    to be removed; all other connections get a ping if needed
    */
    for (Connection connection:this.connections) {
      if (connection.getSentPingButNoPongReceived()) {
        connection.shouldBeRemoved = true;
      } else {
        connection.sendPingIfNeeded();
      }
    }
  }

  /**
   * removeShouldBeRemovedPlayers
   */
  private void removeShouldBeRemovedPlayers()
  {
    // make room set null
    Set<Room> rooms = null;

    // go through connections backwards,
    // decide which needs to be removed (crashed or disconnected)
    for (int i = this.connections.size() - 1; i >= 0; i--) {
      Connection connection = this.connections.get(i);
      if (connection.shouldBeRemoved) {
        this.lobbyWebSocketServer.writeLog("removeShouldBeRemovedPlayers C");

        // detach the player from this connection
        if (connection.player != null) {
          connection.player.connection = null;
        }
        
        if ((connection.player != null) && (connection.player.room != null)) {
          if (rooms == null) {
            // make set
            rooms = new HashSet<Room>();
          }
          rooms.add(connection.player.room);
        }
        connection.disconnect();

        // remove from connections
        this.connections.remove(connection);

        // player disconnection is handled by LobbyWebSocketServer
        this.lobbyWebSocketServer.removePlayer(connection.player);
        this.lobbyWebSocketServer.writeLog("removeShouldBeRemovedPlayers D");
      }
    }

    if ((rooms != null) && (rooms.size() != 0)) {
      this.lobbyWebSocketServer.writeLog("removeShouldBeRemovedPlayers F");
      Iterator<Room> iterator = rooms.iterator();
      while (iterator.hasNext()) {
        Room room = iterator.next();
        this.lobbyWebSocketServer.writeLog("removeShouldBeRemovedPlayers G");
        room.sendPlayersDisconnectedMessages();
        this.lobbyWebSocketServer.writeLog("removeShouldBeRemovedPlayers H");
      }
      this.lobbyWebSocketServer.writeLog("removeShouldBeRemovedPlayers Z");
    }
  }
}
