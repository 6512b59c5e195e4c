/*
 * Binds a server socket channel to the host and port from Config and passes each accepted channel
 * to a ConnectionsManager. It also keeps a registry of Site objects keyed by ID. The constructor
 * stores the instance in a static field and starts the manager before binding, and start() then
 * loops on accept until the socket closes.
 */
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

// The Lobby WebSocket Server

public class LobbyWebSocketServer
{
	/**
	 * Holds the most recently constructed server; each construction replaces it.
	 */
	public static LobbyWebSocketServer lobbyWebSocketServer;
	
	public Config config;
	
	public ConnectionsManager connectionsManager;
	
	private Map<String,Site> sites;
	
	private ServerSocket serverSocket;
	private ServerSocketChannel serverSocketChannel;
	
	public LobbyWebSocketServer(Config config) throws Exception
	{
		InetAddress inetAddress;
		int port;
		
		this.connectionsManager = null;
		this.serverSocket = null;
		this.serverSocketChannel = null;
		
		// Set before ConnectionsManager is created and started, so the static field already points
		// at this instance while the manager runs.
		LobbyWebSocketServer.lobbyWebSocketServer = this;
		
		this.config = config;
		
		// If the host cannot be resolved, the server does not start.
		inetAddress = InetAddress.getByName(config.host);
		
		port = config.port;
		
		this.connectionsManager = new ConnectionsManager(this);
		this.connectionsManager.start();
		
		this.serverSocketChannel = ServerSocketChannel.open();
		this.serverSocket = this.serverSocketChannel.socket();
		// A failed bind throws out of the constructor, after the manager has already been started.
		this.serverSocket.bind(new InetSocketAddress(inetAddress, port));
	}
	
// -------------------------------------------------------------------------------------------------------------------------------------
//	start
// -------------------------------------------------------------------------------------------------------------------------------------

	public void start()
	{
		SocketChannel socketChannel;
		
		socketChannel = null;

	    // Keep waiting for new connections
	    
	    while (!this.serverSocket.isClosed())
	    {
	    	try
	    	{
		    	socketChannel = this.serverSocketChannel.accept();
		    	this.connectionsManager.addSocketChannel(socketChannel);
	    	}
	    	catch (Exception exception)
	    	{
	    		// Sleep for 0.1 second b4 retry
	    		
	    		try { Thread.sleep(100); } catch (Exception err) {}
	    	}
	    }
	}

	/**
	 * Creates the map on first use and a Site on the first request for an ID, then returns that
	 * same instance for the ID afterwards.
	 */
	public Site getSite(String  siteID)
	{
		Site site;
		
		if (this.sites == null)
			this.sites = new HashMap<String,Site>();
		
		site = this.sites.get(siteID);
		if (site != null)
			return site;
		
		site = new Site(siteID);
		this.sites.put(siteID,  site);
		
		return site;
	}
	
	/**
	 * Asks every known Site to drop the player; a null player or no sites yet does nothing.
	 */
	public void removePlayer(Player player)
	{
		if (player != null)
		{
			if (this.sites != null)
			{
				Collection<Site> sites = this.sites.values();
				
				for (Site site : sites)
					site.removePlayer(player);
			}
		}
	}

	public void writeLog(String message)
	{
	}
	
	public void writeLog(Exception exception)
	{
	}

// -------------------------------------------------------------------------------------------------------------------------------------
//	main
// -------------------------------------------------------------------------------------------------------------------------------------
	
	public static void main(String[] args) throws Exception
	{
    	// Config's no-argument constructor supplies the host and port used for binding.
    	Config config = new Config();
		LobbyWebSocketServer lobbyWebSocketServer = new LobbyWebSocketServer(config);
    	lobbyWebSocketServer.start();
	}
}
