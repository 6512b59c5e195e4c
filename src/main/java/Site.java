/*
 * Keeps one site's games keyed by ID, creating the map and each game on first request, and passes
 * a player removal on to every game created so far.
 */
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Site
{
	public String siteID;
	private Map<String,Game> games;
	
	public Site(String withSiteID)
	{
		siteID = withSiteID;
	}
	
	public Game getGame(String gameID)
	{
		if (games==null) games = new HashMap<String,Game>();
		Game game = games.get(gameID);
		if (game!=null) return game;
		game = new Game(this,gameID);
		games.put(gameID,game);
		return game;
	}
	
	public void removePlayer(Player player)
	{
		if ((player==null) || (games==null)) return;
		Collection<Game> games = this.games.values();
		for (Game game:games)
			game.removePlayer(player);
	}
}
