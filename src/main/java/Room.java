/*
 * Tracks the players and tables of one room of a game, both keyed by generated UID strings, and
 * tells lobby events to the players not seated at or viewing a table that is playing. Joining,
 * opening a table, joining or leaving a table, robot joins and game starts each update the maps
 * and then notify those idle players. Disconnect notices are batched: removePlayer records the UID
 * and any affected table, and sendPlayersDisconnectedMessages later sends one message and clears
 * both records. UIDs are the local time to the second followed by the lowest counter not already
 * used as a key in the relevant map.
 */
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Room
{
	public Game game;
	public int roomID;
	public Map<String,Player> players;
	public Map<String,Table> tables;
	
	/**
	 * UIDs removed since the last sendPlayersDisconnectedMessages call, which sends and then
	 * clears them.
	 */
	private List<String> removedPlayerUIDs;
	/**
	 * Tables that still had occupants after removePlayer; a set, so a table losing several players
	 * is notified once per batch.
	 */
	private Set<Table> tablesWithRemovedPlayers;
	
	public Room(Game withGame,int withRoomID)
	{
		game = withGame;
		roomID = withRoomID;
		players = new HashMap<String,Player>();
		tables = new HashMap<String,Table>();
		removedPlayerUIDs = new ArrayList<String>();
		tablesWithRemovedPlayers = new HashSet<Table>();
	}
	
	/**
	 * A limit of -1 means no cap, so the room is never full; otherwise it is full at or above the
	 * limit, e.g. a limit of 4 with 4 players returns true.
	 */
	public boolean checkIsFull(int withNoOfPlayers)
	{
		if (withNoOfPlayers==-1) return false;
		
		return (players.size()>=withNoOfPlayers);
	}
	
	public int getNoOfHumanPlayers()
	{
		Collection<Player> thePlayers = players.values();
		int total = 0;
		for (Player player : thePlayers)
			if (player.isRobot==false) total++;
		return total;
	}
	
	/**
	 * Robots created by Table.robotJoined are put only on a table's list, never into players, so
	 * the second loop is needed to count them.
	 */
	public int getNoOfRobots()
	{
		Collection<Player> thePlayers = players.values();
		Collection<Table> theTables = tables.values();
		int total = 0;
		for (Player player : thePlayers) if (player.isRobot) total++;
		for (Table table : theTables) total += table.getNoOfRobots();
		return total;
	}
	
	/**
	 * Returns false only on a name clash when the config refuses the newcomer. With disconnectOld
	 * the old player's connection is closed but it stays in the map here.
	 */
	public boolean playerJoined(Player player)
	{
		Player existingPlayer = getPlayerByName(player.playerName);
		// duplicate name treatment: disconnectOld disconnects the existing player, disconnectNew refuses the new one
		if ((existingPlayer!=null) && (LobbyWebSocketServer.lobbyWebSocketServer.config.duplicateNameTreatment==Config.DUPLICATENAMETREATMENT_DISCONNECTOLD))
			existingPlayer.closeConnection();
		else if ((existingPlayer!=null) && (LobbyWebSocketServer.lobbyWebSocketServer.config.duplicateNameTreatment==Config.DUPLICATENAMETREATMENT_DISCONNECTNEW))
			return false;
	
		// The UID is the map key, so it must be set before the put.
		player.playerUID = generatePlayerUID();
		players.put(player.playerUID,player);
		player.room = this;
		
		// The newcomer has no table and so is idle itself; it is skipped so it is not told of its
		// own join.
		List<Player> idlePlayers = getIdlePlayers();
		for (Player idlePlayer:idlePlayers)
			if (idlePlayer!=player)
				idlePlayer.sendPlayerJoinedRoomMessage(player);
		
		return true;
	}
	
	public Player getPlayerByName(String playerName)
	{
		Collection<Player> thePlayers = players.values();
		for (Player thePlayer:thePlayers)
			if (thePlayer.playerName.equals(playerName))
				return thePlayer;
				
		return null;
	}
	
	/**
	 * If the table is left with no connected seat and no viewer it is dropped; otherwise it is
	 * queued for the batched disconnect notice. player.table is not cleared here.
	 */
	public void removePlayer(Player player)
	{
		if ((player==null) || (player.room!=this)) return;
		removedPlayerUIDs.add(player.playerUID);
		if (player.table!=null)
		{
			player.table.removePlayer(player);
			if (player.table.getHasPlayersOrViewers()==false) tables.remove(player.table.tableUID);
			else tablesWithRemovedPlayers.add(player.table);
		}
		players.remove(player.playerUID);
	}
	
	/**
	 * Returns null if the player already has a table or the requested tableID is in use; a null
	 * tableID skips that check. The opener is seated directly, without Table.playerJoined's
	 * capacity check.
	 */
	public Table openTable(Player player,List<Integer> possibleNoOfPlayers,String tableID)
	{
		if (player.table!=null) return null;
		if ((tableID!=null) && (getTableByTableID(tableID)!=null)) return null;
		
		String tableUID = generateTableUID();
		Table table = new Table(this,tableUID);
		table.possibleNoOfPlayers = possibleNoOfPlayers;
		table.players.add(player);
		player.table = table;
		table.tableID = tableID;
		tables.put(tableUID,table);
		
		List<Player> idlePlayers = getIdlePlayers();
		for (Player idlePlayer:idlePlayers)
			if (idlePlayer!=player)
				idlePlayer.sendPlayerOpenedTableMessage(player,table);
				
		return table;
	}
	
	public boolean joinTable(Player player,String tableUID)
	{
		Table joiningTable = tables.get(tableUID);
		if (joiningTable==null) return false;
		
		// The old table is left before the join is tried, so a refused join still leaves the
		// player with no table.
		if (player.table!=null) leaveTable(player,player.table.tableUID);
		
		boolean result = joiningTable.playerJoined(player);
		if (result==false) return false;
		
		List<Player> idlePlayers = getIdlePlayers();
		for (Player idlePlayer:idlePlayers)
			if (idlePlayer!=player)
				idlePlayer.sendPlayerJoinedTableMessage(player,joiningTable);
		
		return true;
	}
	
	public boolean leaveTable(Player player,String tableUID)
	{
		if (player.table==null) return false;
		if (player.table.tableUID.equals(tableUID)==false) return false;
		
		player.table.removePlayer(player);
		
		// The leaver is already off the table's lists, so it counts as idle and receives this
		// message too.
		List<Player> idlePlayers = getIdlePlayers();
		for (Player idlePlayer:idlePlayers)
			idlePlayer.sendPlayerLeftTableMessage(player,tableUID);
		
		// Seated players of a playing table are not idle and missed the broadcast above, so they
		// are told here.
		if (player.table.getHasPlayersOrViewers()==false) tables.remove(player.table.tableUID);
		else if (player.table.isPlaying)
			for (Player playingPlayer:player.table.players)
				if (playingPlayer!=player)
					playingPlayer.sendPlayerLeftTableMessage(player,tableUID);
		// Cleared last because the lines above still read player.table.
		player.table = null;
					
		return true;
	}
	
	public boolean robotJoinTable(String tableUID)
	{
		Table table = tables.get(tableUID);
		if (table==null) return false;
		
		boolean result = table.robotJoined();
		if (result==false) return false;
		
		List<Player> idlePlayers = getIdlePlayers();
		for (Player player:idlePlayers)
			player.sendRobotJoinedTableMessage(table);
		
		return true;
	}
	
	public boolean playerInvitesPlayer(Player fromPlayer,String toPlayerUID)
	{
		if (fromPlayer.table==null) return false;
		
		Player toPlayer = players.get(toPlayerUID);
		if (toPlayer==null) return false;
		
		toPlayer.sendInviteMessage(fromPlayer,fromPlayer.table);
		
		return true;
	}
	
	/**
	 * The caller must sit at the named table and its seat count must be an allowed one. One seed
	 * per seat, each from 0 to Integer.MAX_VALUE-1, with seed i for seat i. The seeds go out while
	 * isPlaying is still false, so the table's own players are idle and get them too.
	 */
	public boolean startPlaying(Player player,String tableUID)
	{
		Table table = player.table;
		if (table==null) return false;
		if (table.tableUID.equals(tableUID)==false) return false;
		if (table.getCanStartPlaying()==false) return false;
		
		List<Integer> randomSeeds = new ArrayList<Integer>();
		for (int i=0;i<table.players.size();i++) randomSeeds.add((int) Math.floor(Math.random()*Integer.MAX_VALUE));
		
		List<Player> idlePlayers = getIdlePlayers();
		for (Player idlePlayer:idlePlayers)
			idlePlayer.sendPlayingStartedMessage(table,randomSeeds);
		
		table.startPlaying(this,randomSeeds);
		
		return true;
	}

	/**
	 * Nothing is sent when no removal is pending.
	 */
	public void sendPlayersDisconnectedMessages()
	{
		if (removedPlayerUIDs.size()==0) return;
		List<Player> idlePlayers = getIdlePlayers();
		for (Player idlePlayer:idlePlayers)
			idlePlayer.sendPlayersDisconnectedMessage(removedPlayerUIDs);
		for (Table table:tablesWithRemovedPlayers)
			table.sendPlayersDisconnectedMessages(removedPlayerUIDs);
		removedPlayerUIDs.clear();
		tablesWithRemovedPlayers.clear();
	}
	
	/**
	 * Tries the date string with 0, 1, 2 and so on appended and returns the first absent key, e.g.
	 * 2 when 0 and 1 are taken.
	 */
	private String generatePlayerUID()
	{
		String dateString = getDateString();
		for (int i=0;;i++)
		{
			String playerUID = dateString+i;
			if (players.containsKey(playerUID)==false)
				return playerUID;
		}
	}
	
	private String generateTableUID()
	{
		String dateString = getDateString();
		for (int i=0;;i++)
		{
			String tableUID = dateString+i;
			if (tables.containsKey(tableUID)==false)
				return tableUID;
		}
	}
	
	/**
	 * Builds year, month, day, hour, minute and second with every field after the year padded to
	 * two digits, e.g. month 3 as "03"; Calendar.MONTH counts from zero, hence the +1.
	 */
	private String getDateString()
	{
    	Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH)+1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
    	String dateString = ""+year;
    	dateString += (month<10 ? ("0"+month) : month);
    	dateString += (day<10 ? ("0"+day) : day);
    	dateString += (hour<10 ? ("0"+hour) : hour);
    	dateString += (minute<10 ? ("0"+minute) : minute);
    	dateString += (second<10 ? ("0"+second) : second);
    	return dateString;
	}
	
	/**
	 * Rescans every table for each player, so the cost grows with players times tables.
	 */
	private List<Player> getIdlePlayers()
	{
		List<Player> idlePlayers = new ArrayList<Player>();
		Collection<Player> players = this.players.values();
		for (Player player:players)
			if (getPlayerIsInPlayingTable(player)==false)
				idlePlayers.add(player);
		return idlePlayers;
	}
	
	private boolean getPlayerIsInPlayingTable(Player player)
	{
		Collection<Table> tables = this.tables.values();
		for (Table table:tables)
			if (table.isPlaying)
				if (table.getHasPlayer(player))
					return true;
		return false;
	}
	
	/**
	 * Returns the first table listing the player as seated or viewing, or null.
	 */
	private Table getPlayerTable(Player player)
	{
		Collection<Table> tables = this.tables.values();
		for (Table table:tables)
			if (table.getHasPlayer(player))
				return table;
		return null;
	}
	
	/**
	 * tableID is the receiver, so tables whose own tableID is null are skipped rather than
	 * throwing; the argument must not be null.
	 */
	private Table getTableByTableID(String tableID)
	{
		Collection<Table> tables = this.tables.values();
		for (Table table:tables)
			if (tableID.equals(table.tableID))
				return table;
		return null;
	}
}
