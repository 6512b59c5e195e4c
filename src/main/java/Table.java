/*
 * Holds one table's seated players, viewers, allowed seat counts and whether play has begun.
 * Before play, seats are added up to the largest allowed count and removed outright; once
 * startPlaying sets isPlaying, joins are refused and a leaver's seat is replaced by the object
 * createDisconnectedPlayer returns, so seat positions stay fixed. Messages go to seated players
 * and viewers, some skipping the sender's UID.
 */
import java.util.ArrayList;
import java.util.List;

public class Table
{
	public Room room;
	public String tableUID;
	public List<Integer> possibleNoOfPlayers;
	public String tableID;
	public List<Player> players;
	public List<Player> viewers;
	public boolean isPlaying;
	
	public Table(Room withRoom,String tableUID)
	{
		room = withRoom;
		this.tableUID = tableUID;
		players = new ArrayList<Player>();
		viewers = new ArrayList<Player>();
		isPlaying = false;
	}
	
	public int getNoOfRobots()
	{
		int total = 0;
		for (Player player:players)
			if (player.isRobot) total++;
		return total;
	}
	
	public boolean playerJoined(Player player)
	{
		if (isPlaying) return false;
		// The last entry is taken as the capacity, e.g. [2,3,4] admits a fourth player but not a
		// fifth; an empty list would throw.
		int maxNoOfPlayers = possibleNoOfPlayers.get(possibleNoOfPlayers.size()-1);
		if (players.size()>=maxNoOfPlayers) return false;
		players.add(player);
		player.table = this;
		return true;
	}
	
	public boolean robotJoined()
	{
		if (isPlaying) return false;
		int maxNoOfPlayers = possibleNoOfPlayers.get(possibleNoOfPlayers.size()-1);
		if (players.size()>=maxNoOfPlayers) return false;
		// The robot is seated here only and never enters the room's players map.
		Player robotPlayer = new Player(true);
		robotPlayer.table = this;
		players.add(robotPlayer);
		return true;
	}
	
	public void removePlayer(Player player)
	{
		// During play seat positions carry meaning, since seeds and indexes are matched by
		// position, so the seat is replaced rather than removed.
		if (isPlaying==false) players.remove(player);
		else
		{
			int index = players.indexOf(player);
			if (index!=-1) players.set(index,player.createDisconnectedPlayer());
		}
		viewers.remove(player);
	}
	
	/**
	 * Seats whose connection is null do not count, so a table with only such seats and no viewer
	 * reports empty.
	 */
	public boolean getHasPlayersOrViewers()
	{
		for (Player player:players)
			if (player.connection!=null)
				return true;
		return (viewers.size()>0);
	}
	
	public boolean getHasPlayer(Player player)
	{
		if (players.contains(player)) return true;
		if (viewers.contains(player)) return true;
		return false;
	}
	
	/**
	 * The seat count must equal one of the allowed counts exactly, e.g. [2,4] allows two or four
	 * players but not three.
	 */
	public boolean getCanStartPlaying()
	{
		if (isPlaying) return false;
		int noOfPlayers = players.size();
		for (Integer possibleNo:possibleNoOfPlayers)
			if (possibleNo==noOfPlayers)
				return true;
		return false;
	}
	
	public List<String> getPlayerUIDs()
	{
		List<String> playerUIDs = new ArrayList<String>();
		for (Player player:players)
			playerUIDs.add(player.playerUID);
		return playerUIDs;
	}

	public List<String> getViewerUIDs()
	{
		List<String> viewerUIDs = new ArrayList<String>();
		for (Player viewer:viewers)
			viewerUIDs.add(viewer.playerUID);
		return viewerUIDs;
	}
	
	/**
	 * Seed i goes to seat i, so the list must be at least as long as players.
	 */
	public void startPlaying(Room room,List<Integer> playerRandomSeeds)
	{
		for (int i=0;i<players.size();i++)
		{
			Player player = players.get(i);
			player.randomSeed = playerRandomSeeds.get(i);
		}
		isPlaying = true;
	}
	
	public void sendGameMessage(int playIndex,String data,String excludingPlayerUID)
	{
		for (Player player:players)
			if (player.playerUID.equals(excludingPlayerUID)==false)
				player.sendGameMessage(playIndex,data);
		for (Player viewer:viewers)
			viewer.sendGameMessage(playIndex,data);
	}	
	
	public void sendUpdateTimeMessage(int playIndex,int playerIndex,int time,String excludingPlayerUID)
	{
		for (Player player:players)
			if (player.playerUID.equals(excludingPlayerUID)==false)
				player.sendUpdateTimeMessage(playIndex,playerIndex,time);
		for (Player viewer:viewers)
			viewer.sendUpdateTimeMessage(playIndex,playerIndex,time);
	}	

	/**
	 * The sender's index is its seat position; if it is not seated the index equals
	 * players.size(). Viewers receive no chat.
	 */
	public void sendChatMessage(String text,String fromPlayerUID)
	{
		int i,fromPlayerIndex;
		for (i=0;i<players.size();i++)
			if (players.get(i).playerUID.equals(fromPlayerUID))
				break;
		fromPlayerIndex = i;
		for (Player player:players)
			player.sendChatMessage(text,fromPlayerIndex);
	}
			
	public void sendPlayersDisconnectedMessages(List<String> playerUIDs)
	{
		for (Player player:players)
			player.sendPlayersDisconnectedMessage(playerUIDs);
		for (Player viewer:viewers)
			viewer.sendPlayersDisconnectedMessage(playerUIDs);
	}
}
