/*
 * Holds one lobby participant's identity, room and table placement, and network connection, and
 * forwards lobby events to that connection. Every send method delivers only when a connection
 * exists and the player is not a robot, so robots and players without a connection drop messages
 * silently. createDisconnectedPlayer makes a copy of the player with no connection, and
 * closeConnection clears the link, after which sends stop.
 */
import java.util.List;

public class Player
{
	public boolean isRobot;
	
	public Connection connection;
		
	public Room room;
	
	public String playerUID;
	public String playerID;
	public String playerName;
	public String playerEmail;
	public String playerPictureURL;
	
	public String playerFacebookUserID;
	public String playerTwitterUserID;
	public String playerGoogleUserID;
	
	public Table table;
	public int randomSeed;
	
// -------------------------------------------------------------------------------------------------------------------------------------
//	Constructors
// -------------------------------------------------------------------------------------------------------------------------------------

	public Player(Connection connection)
	{
		this.connection = connection;
		this.isRobot = false;
	}
	
	/**
	 * Every robot built here gets the same playerUID "robot" and no connection.
	 */
	public Player(boolean isRobot)
	{
		this.connection = null;
		this.isRobot = isRobot;
		this.playerUID = "robot";
	}

	/**
	 * Copies every field except connection; room and table are shared references, not copies, so
	 * the copy stays at the same room and table.
	 */
	public Player createDisconnectedPlayer()
	{
		Player disconnectedPlayer;
		
		// This goes through the Connection constructor, which sets isRobot to false before the
		// line below overwrites it.
		disconnectedPlayer = new Player((Connection) null);
		
		disconnectedPlayer.isRobot = this.isRobot;
		
		disconnectedPlayer.room = this.room;
		
		disconnectedPlayer.playerUID = this.playerUID;
		disconnectedPlayer.playerID = this.playerID;
		disconnectedPlayer.playerName = this.playerName;
		disconnectedPlayer.playerEmail = this.playerEmail;
		disconnectedPlayer.playerPictureURL = this.playerPictureURL;
			
		disconnectedPlayer.playerFacebookUserID = this.playerFacebookUserID;		
		disconnectedPlayer.playerTwitterUserID = this.playerTwitterUserID;
		disconnectedPlayer.playerGoogleUserID = this.playerGoogleUserID;
		
		disconnectedPlayer.table = this.table;
		disconnectedPlayer.randomSeed = this.randomSeed;
		
		return disconnectedPlayer;
	}

// -------------------------------------------------------------------------------------------------------------------------------------
//	closeConnection
// -------------------------------------------------------------------------------------------------------------------------------------

	public void closeConnection()
	{
		// Requires a live connection, because a null one throws NullPointerException. Clearing the
		// field afterwards turns every send method into a no-op.
		this.connection.close();
		this.connection = null;
	}
	
// -------------------------------------------------------------------------------------------------------------------------------------
//	sendPlayerJoinedRoomMessage
//	sendPlayerOpenedTableMessage
//	sendPlayerJoinedTableMessage
//	sendPlayerLeftTableMessage
//	sendRobotJoinedTableMessage
//	
//	sendInviteMessage
//	sendPlayingStartedMessage
//	sendGameMessage
//	sendUpdateTimeMessage
//	
//	sendChatMessage
//	sendPlayersDisconnectedMessage
// -------------------------------------------------------------------------------------------------------------------------------------

	public void sendPlayerJoinedRoomMessage(Player player)
	{
		// This guard repeats in every send method, so callers can broadcast to all players without
		// checking for robots or closed connections.
		if (this.connection != null && !this.isRobot)
			this.connection.sendPlayerJoinedRoomMessage(player);
	}
	
	public void sendPlayerOpenedTableMessage(Player player, Table table)
	{
		if (this.connection != null && !this.isRobot)
			this.connection.sendPlayerOpenedTableMessage(player, table);
	}
	
	public void sendPlayerJoinedTableMessage(Player player, Table joiningTable)
	{
		if (this.connection != null && !this.isRobot)
			this.connection.sendPlayerJoinedTableMessage(player, joiningTable);
	}
	
	public void sendPlayerLeftTableMessage(Player player, String tableUID)
	{
		if (this.connection != null && !this.isRobot)
			this.connection.sendPlayerLeftTableMessage(player, tableUID);
	}
	
	public void sendRobotJoinedTableMessage(Table table)
	{
		if (this.connection != null && !this.isRobot)
			this.connection.sendRobotJoinedTableMessage(table);
	}
	
	public void sendInviteMessage(Player player, Table table)
	{
		if (this.connection != null && !this.isRobot)
			this.connection.sendInviteMessage(player,  table);
	}
	
	/**
	 * The table and seed list are passed on to the connection unchanged.
	 */
	public void sendPlayingStartedMessage(Table table, List<Integer> randomSeeds)
	{
		if (this.connection != null && !this.isRobot)
			this.connection.sendPlayingStartedMessage(table, randomSeeds);
	}
	
	public void sendGameMessage(int playIndex, String message)
	{
		if (this.connection != null && !this.isRobot)
			this.connection.sendGameMessage(playIndex, message);
	}

	public void sendUpdateTimeMessage(int playIndex, int playerIndex, int time)
	{
		if (this.connection != null && !this.isRobot)
			this.connection.sendUpdateTimeMessage(playIndex, playerIndex, time);
	}
		
	public void sendChatMessage(String message, int fromPlayerIndex)
	{
		if (this.connection != null && !this.isRobot)
			this.connection.sendChatMessage(message, fromPlayerIndex);
	}
	
	/**
	 * The UIDs are those of the players already removed, passed on as given.
	 */
	public void sendPlayersDisconnectedMessage(List<String> removedPlayerUIDs)
	{
		if (this.connection != null && !this.isRobot)
			this.connection.sendPlayersDisconnectedMessage(removedPlayerUIDs);
	}
}
