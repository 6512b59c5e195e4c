/*
 * Holds one game's rooms, numbered from 1 and created on demand; removePlayer asks every room to
 * drop a player.
 */
import java.util.ArrayList;
import java.util.List;

public class Game
{
  public Site site;
  public String gameID;
  public List<Room> rooms;

  // constructor
  public Game(Site site, String gameID)
  {
    this.site = site;
    this.gameID = gameID;
    this.rooms = new ArrayList<Room>();
  }

  // getRoom, creates missing rooms up to roomID
  public Room getRoom(int roomID)
  {
    // With no rooms, getRoom(3) adds rooms 1, 2, 3 and returns index 2.
    while (roomID > rooms.size()) {
      rooms.add(new Room(this, rooms.size() + 1));
    }
    return rooms.get(roomID - 1);
  }

  // removePlayer
  public void removePlayer(Player player)
  {
    if ((player == null) || (this.rooms == null)) {
      return;
    }
    for(Room room:this.rooms) {
      if (room != null) {
        room.removePlayer(player);
      }
    }
  }
}
