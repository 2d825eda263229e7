/*
 * One short run of the plug-in on the stand-in server: two players join with statistics, one of
 * them plays on and is promoted, the other dies, one quits, and the server shuts down. It prints
 * what the plug-in's public calls return.
 */
import com.selsator.basicstats.Main;
import com.selsator.basicstats.services.RankService;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import standin.StandInServer;

public class Example {
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("example-server"));
        Main plugin = (Main) server.loadPlugin();
        RankService ranks = plugin.getRankService();

        Player alice = server.join("Alice");
        alice.setStatistic(Statistic.PLAY_ONE_MINUTE, 40 * 72_000);
        alice.setStatistic(Statistic.MINE_BLOCK, Material.STONE, 3_000);
        alice.setStatistic(Statistic.USE_ITEM, Material.COBBLESTONE, 1_200);
        alice.setStatistic(Statistic.CRAFT_ITEM, Material.IRON_INGOT, 300);
        alice.setStatistic(Statistic.MOB_KILLS, 120);
        alice.setStatistic(Statistic.WALK_ONE_CM, 25 * 100_000);
        alice.setStatistic(Statistic.JUMP, 2_500);
        Player bob = server.join("Bob");
        bob.setStatistic(Statistic.PLAY_ONE_MINUTE, 72_000);
        bob.setStatistic(Statistic.MINE_BLOCK, Material.STONE, 40);
        // The first ticks seed each player's baseline stage and send the first explorer snapshot.
        server.tick(5);
        System.out.println("Alice: " + ranks.getRank(alice));
        System.out.println("Bob:   " + ranks.getRank(bob));

        // Bob plays on; the rank monitor sees his new stage within 40 ticks.
        bob.setStatistic(Statistic.MINE_BLOCK, Material.STONE, 900);
        bob.setStatistic(Statistic.MOB_KILLS, 60);
        server.tick(45);
        System.out.println("Bob after playing: " + ranks.getRank(bob).rankName());

        server.kill(alice, "Alice fell from a high place");
        server.tick(2);
        System.out.println("Alice after dying: " + ranks.getRank(alice) + ", lost " + ranks.getLastDeathLoss(alice.getUniqueId()));
        ranks.getFactorInfo(alice).forEach(factor -> System.out.println("  " + factor));
        ranks.getRankStages().forEach(stage -> System.out.println("  stage " + stage.index() + " " + stage.name() + " " + stage.startScore() + ".." + stage.endScore()));

        server.quit(bob);
        server.tick(2);
        System.out.println("Explorer status: " + plugin.getExplorerPushService().getStatus());
        System.out.println("Claim URL: " + plugin.getExplorerPushService().getClaimUrl());
        server.shutdown();
    }
}
