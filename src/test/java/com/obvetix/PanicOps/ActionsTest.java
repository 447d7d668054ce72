/*
 * Drives the panel's WebSocket protocol end to end against the running HOST and checks what each
 * command does to players, items, mobs and the world. Each test logs in its own player through
 * playerAt at distant coordinates such as 9000, 5000, -3000 and -6000. These are thousands apart,
 * far beyond the clamped maximum radius of 96, so one test's mobs and teleports never reach
 * another's player. Commands are JSON strings built by cmd and sent either through master, which
 * opens a fresh socket for each command, or through a socket the test keeps. Replies are read by
 * type with Panel.Ws.next and Panel.Ws.command, so pushed snapshots in between are skipped.
 */
package com.obvetix.PanicOps;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraftforge.fml.StandInHost;
import org.junit.jupiter.api.Test;

import static com.obvetix.PanicOps.Panel.HOST;
import static net.minecraftforge.fml.StandInHost.worn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The live snapshot and every panel command, each acting on its own player far from the others. */
class ActionsTest {
    /**
     * Query string for connecting with the master token; the teleport test instead connects with a
     * token issued to a paired device.
     */
    private static final String MASTER = "?token=change-me";

    @Test
    void snapshotShowsThePlayersStatsGearMobsAndEffects() throws Exception {
        // Frank stands at x = z = 9000, so the mobs spawned below sit at offsets (3, 4), (-5, 0)
        // and (0, 7) from him, which are the dx and dz the snapshot must report.
        EntityPlayerMP frank = playerAt("Frank", 9000);
        // Armor index 2 is the one the snapshot must report with slot chestplate; the 240 and 40
        // given to worn are what produce the 200/240 checked below.
        frank.field_71071_by.field_70460_b.set(2, worn("minecraft:iron_chestplate", "Iron Chestplate", 240, 40));
        frank.mainHand = worn("minecraft:iron_sword", "Iron Sword", 250, 0);
        frank.mainHand.enchantments.put(Enchantment.func_180305_b("sharpness"), 3);
        // An amplifier of 1 must come back as level 2 in activeEffects, with the duration of 600
        // unchanged.
        frank.func_70690_d(new PotionEffect(Potion.func_180142_b("speed"), 600, 1, false, true));
        frank.func_70606_j(13.5F);
        frank.func_71024_bL().func_75114_a(9);
        World world = frank.field_70170_p;
        // A zombie, a wolf and a plain living entity, which the snapshot must class as hostile,
        // neutral and passive in that order.
        world.spawn(new StandInHost.Zombie(), 9003, 70, 9004);
        world.spawn(new EntityWolf(), 8995, 70, 9000);
        world.spawn(new EntityLivingBase(), 9000, 70, 9007);

        // The snapshot lists every online player, so Frank's entry is picked out by name rather
        // than by its place in the array.
        Panel.Ws ws = Panel.connect(MASTER);
        JsonObject snapshot = ws.next("snapshot");
        JsonObject player = StreamSupport.stream(snapshot.getAsJsonArray("players").spliterator(), false)
                .map(JsonObject.class::cast).filter(p -> p.get("name").getAsString().equals("Frank")).findFirst().get();
        assertEquals(frank.func_110124_au().toString(), player.get("uuid").getAsString());
        // health and food are compared as raw JSON text, while maxHealth and saturation go through
        // getAsFloat, so they print as 20.0 and 5.0 whether the server sends them as whole or
        // decimal numbers.
        assertEquals("13.5 20.0 9 5.0", player.get("health") + " " + player.get("maxHealth").getAsFloat() + " "
                + player.get("food") + " " + player.get("saturation").getAsFloat());
        JsonObject chest = player.getAsJsonArray("armor").get(2).getAsJsonObject();
        // durability is the remaining amount: 240 - 40 = 200 for the chestplate made with
        // worn(..., 240, 40).
        assertEquals("chestplate minecraft:iron_chestplate 200/240", chest.get("slot").getAsString() + " "
                + chest.get("item").getAsString() + " " + chest.get("durability") + "/" + chest.get("durabilityMax"));
        JsonObject sword = player.getAsJsonObject("hands").getAsJsonObject("mainHand");
        // The level also goes into the display name, so sharpness at 3 reads "Sharpness 3".
        assertEquals("{\"id\":\"minecraft:sharpness\",\"name\":\"Sharpness 3\",\"level\":3}", sword.getAsJsonArray("enchantments").get(0).toString());
        // An empty off hand is still present in the JSON, as minecraft:air, rather than left out.
        assertEquals("minecraft:air", player.getAsJsonObject("hands").getAsJsonObject("offHand").get("item").getAsString());
        // Offsets are taken from the player's position: the zombie at 9003, 9004 gives 3, 4; the
        // wolf at 8995, 9000 gives -5, 0; the living entity at 9000, 9007 gives 0, 7.
        assertEquals("[{\"dx\":3.0,\"dz\":4.0,\"kind\":\"hostile\"},{\"dx\":-5.0,\"dz\":0.0,\"kind\":\"neutral\"},{\"dx\":0.0,\"dz\":7.0,\"kind\":\"passive\"}]",
                player.getAsJsonArray("nearbyEntities").toString());
        assertEquals("{\"id\":\"minecraft:speed\",\"name\":\"Speed\",\"level\":2,\"duration\":600}", player.getAsJsonArray("activeEffects").get(0).toString());
        // The server keeps pushing snapshots on the same socket, and next returns the very next
        // one, so this measures a single interval between two consecutive time values.
        long next = ws.next("snapshot").get("time").getAsLong();
        assertTrue(next - snapshot.get("time").getAsLong() >= 150, "every 4 ticks");
    }

    @Test
    void clearAndKillActOnMobsWithinTheClampedRadiusOncePerSecond() throws Exception {
        // Dave is at 5000, 5000, so the mobs below lie at distances 3 (near), 50 (far), 2 (cow)
        // and 90 (wolf), and these decide what each radius reaches.
        World world = playerAt("Dave", 5000).field_70170_p;
        EntityLivingBase near = world.spawn(new StandInHost.Zombie(), 5003, 70, 5000);
        EntityLivingBase far = world.spawn(new StandInHost.Zombie(), 5050, 70, 5000);
        EntityLivingBase cow = world.spawn(new EntityLivingBase(), 5000, 70, 5002);
        EntityLivingBase wolf = world.spawn(new EntityWolf(), 5000, 70, 5090);

        // A requested radius of 1 is raised to the minimum of 4. That reaches the zombie at 3 but
        // not the one at 50, and the reply echoes the clamped radius.
        assertEquals("{\"type\":\"command_result\",\"action\":\"clear_hostile\",\"removed\":1,\"radius\":4,\"player\":\"Dave\"}",
                master(cmd("clear_hostile", "Dave", "radius", "1")).toString());
        assertFalse(world.entities.contains(near));
        // A radius of 500 is cut to the maximum of 96, so the zombie at distance 50 is now hit as
        // well.
        assertEquals(96, master(cmd("kill_nearby_hostiles", "Dave", "radius", "500")).get("radius").getAsInt());
        assertFalse(far.func_70089_S());
        // Radius 4 covers the cow at distance 2 and nothing else still near, so removed is 1.
        assertEquals(1, master(cmd("clear_nearby_all", "Dave", "radius", "4")).get("removed").getAsInt());
        assertFalse(world.entities.contains(cow));

        // The master calls above each used a socket of their own, so the first kill on this new
        // socket goes through. The wolf at 90 lies inside the 96 radius.
        Panel.Ws ws = Panel.connect(MASTER);
        assertEquals(1, ws.command(cmd("kill_nearby_all", "Dave", "radius", "96")).get("removed").getAsInt());
        assertFalse(wolf.func_70089_S());
        // A second command of the same kind sent straight after on the same socket is refused with
        // the rate-limit message instead of a count.
        assertEquals("Command rate limited. Wait a moment and retry.",
                ws.command(cmd("kill_nearby_all", "Dave", "radius", "96")).get("message").getAsString());
    }

    @Test
    void healthAndFoodAreSetWithinTheirBounds() throws Exception {
        EntityPlayerMP gina = playerAt("Gina", -3000);
        Panel.Ws ws = Panel.connect(MASTER);
        // Gina's one socket carries every command below without any being rate limited, unlike the
        // clear and kill commands.
        assertEquals("Health set to 7.5 for Gina", message(ws, cmd("set_health", "Gina", "value", "7.5")));
        assertEquals(7.5F, gina.func_110143_aJ());
        // A negative food value is raised to 0.
        assertEquals("Food set to 0 for Gina", message(ws, cmd("set_food", "Gina", "value", "-4")));
        // Health above the maximum is lowered, so 99 becomes 20.0.
        assertEquals("Health set to 20.0 for Gina", message(ws, cmd("set_health", "Gina", "value", "99")));
        gina.func_70606_j(3);
        assertEquals("Player healed: Gina", message(ws, cmd("heal", "Gina")));
        assertEquals(20.0F, gina.func_110143_aJ());
        gina.func_71024_bL().func_75119_b(0);
        assertEquals("Player fed: Gina", message(ws, cmd("feed", "Gina")));
        // feed must give food 20 and saturation 5.0 after the call with 0 just before.
        assertEquals("20 5.0", gina.func_71024_bL().func_75116_a() + " " + gina.func_71024_bL().func_75115_e());
        assertEquals("Missing health value", message(ws, cmd("set_health", "Gina")));
        assertEquals("Missing food value", message(ws, cmd("set_food", "Gina")));
        // Player lookup needs the exact name, so "Ginaa" does not find Gina.
        assertEquals("No online player found.", message(ws, cmd("set_health", "Ginaa", "value", "1")));
    }

    @Test
    void itemsAreRepairedOrSetToARemainingDurability() throws Exception {
        EntityPlayerMP hank = playerAt("Hank", -6000);
        ItemStack leggings = worn("minecraft:iron_leggings", "Iron Leggings", 225, 100);
        hank.field_71071_by.field_70460_b.set(1, leggings);
        hank.mainHand = worn("minecraft:iron_pickaxe", "Iron Pickaxe", 250, 200);
        hank.offHand = worn("minecraft:shield", "Shield", 336, 30);
        Panel.Ws ws = Panel.connect(MASTER);
        // The value is the remaining durability: func_77952_i must read 225 - 5 = 220 afterwards,
        // and it reads 0 once the item is repaired.
        message(ws, cmd("set_durability", "Hank", "target", "armor", "slot", "leggings", "value", "5"));
        assertEquals(220, leggings.func_77952_i());
        // 999 is more than the shield's 336, so the value is clamped and func_77952_i reads 0, the
        // same as a fully repaired item.
        message(ws, cmd("set_durability", "Hank", "target", "hands", "slot", "offhand", "value", "999"));
        assertEquals(0, hank.offHand.func_77952_i());
        // Only armor index 1 was filled for Hank, so the empty helmet slot is refused, with target
        // and slot echoed in the message.
        assertEquals("Cannot set durability for target=armor, slot=helmet",
                message(ws, cmd("set_durability", "Hank", "target", "armor", "slot", "helmet", "value", "5")));
        // feet is not accepted as a target, even with an armor slot name.
        assertEquals("Cannot set durability for target=feet, slot=boots",
                message(ws, cmd("set_durability", "Hank", "target", "feet", "slot", "boots", "value", "5")));
        // The missing value is reported even though no slot is given either.
        assertEquals("Missing durability value", message(ws, cmd("set_durability", "Hank", "target", "hands")));

        // The repair commands bring both the leggings and the main-hand pickaxe back to a
        // func_77952_i of 0.
        assertEquals("Armor repaired for Hank", message(ws, cmd("repair_armor", "Hank")));
        assertEquals(0, leggings.func_77952_i());
        assertEquals("Held items repaired for Hank", message(ws, cmd("repair_hands", "Hank")));
        assertEquals(0, hank.mainHand.func_77952_i());
    }

    @Test
    void potionEffectsAreSetRemovedAndListed() throws Exception {
        EntityPlayerMP ivy = playerAt("Ivy", -9000);
        Panel.Ws ws = Panel.connect(MASTER);
        // list_potions answers with a potions_catalog message, not a command_result, so it is sent
        // with send and read by its type.
        ws.send(cmd("list_potions", "Ivy"));
        // The catalog ids are compared as lists, so they must follow the potion registry's
        // iteration order exactly.
        assertEquals(ids(Potion.field_188414_b.stream().map(Potion::getRegistryName)), ids(ws.next("potions_catalog")));
        // Level 3 is stored as amplifier 2, one below the requested level.
        message(ws, cmd("set_potion_level", "Ivy", "potionId", "minecraft:speed", "level", "3"));
        assertEquals(Map.of("minecraft:speed", 2), ivy.func_70651_bq().stream()
                .collect(Collectors.toMap(e -> e.func_188419_a().getRegistryName(), PotionEffect::func_76458_c)));
        // Level 0 removes the effect instead of storing any amplifier.
        message(ws, cmd("set_potion_level", "Ivy", "potionId", "minecraft:speed", "level", "0"));
        assertTrue(ivy.func_70651_bq().isEmpty());
        ivy.func_70690_d(new PotionEffect(Potion.func_180142_b("regeneration"), 600, 0, false, true));
        // removed counts the effects that were cleared, here the single regeneration.
        assertEquals("Effects cleared for Ivy, removed=1", message(ws, cmd("clear_effects", "Ivy")));
        assertTrue(ivy.func_70651_bq().isEmpty());
        // An unknown potion id is refused by name rather than ignored.
        assertEquals("Unknown potion: minecraft:flight", message(ws, cmd("set_potion_level", "Ivy", "potionId", "minecraft:flight", "level", "1")));
        assertEquals("Missing potionId", message(ws, cmd("set_potion_level", "Ivy", "level", "1")));
    }

    @Test
    void enchantmentsOnTheHeldItemAreSetRemovedAndListed() throws Exception {
        EntityPlayerMP jack = playerAt("Jack", 12000);
        jack.mainHand = worn("minecraft:diamond_pickaxe", "Diamond Pickaxe", 1561, 0);
        Panel.Ws ws = Panel.connect(MASTER);
        ws.send(cmd("list_enchantments", "Jack"));
        assertEquals(ids(Enchantment.field_185264_b.stream().map(Enchantment::getRegistryName)), ids(ws.next("enchantments_catalog")));
        // Enchantment levels are stored as given (5 stays 5), unlike potion levels, which are
        // shifted by one.
        assertEquals("Updated enchantment minecraft:efficiency to 5",
                message(ws, cmd("set_enchantment_level", "Jack", "slot", "mainhand", "enchantId", "minecraft:efficiency", "level", "5")));
        assertEquals(Map.of(Enchantment.func_180305_b("efficiency"), 5), jack.mainHand.enchantments);
        // Level 0 removes the enchantment from the item entirely.
        message(ws, cmd("set_enchantment_level", "Jack", "slot", "mainhand", "enchantId", "minecraft:efficiency", "level", "0"));
        assertTrue(jack.mainHand.enchantments.isEmpty());
        // Jack's off hand was never filled, so the command is refused with no item to change.
        assertEquals("No item in selected hand.",
                message(ws, cmd("set_enchantment_level", "Jack", "slot", "offhand", "enchantId", "minecraft:mending", "level", "1")));
        assertEquals("Unknown enchantment: minecraft:luck",
                message(ws, cmd("set_enchantment_level", "Jack", "slot", "mainhand", "enchantId", "minecraft:luck", "level", "1")));
    }

    @Test
    void gameModeTimeAndWeatherChange() throws Exception {
        EntityPlayerMP kate = playerAt("Kate", 15000);
        // The short form sp is accepted for spectator.
        assertEquals("Gamemode set to spectator", master(cmd("gamemode", "Kate", "mode", "sp")).get("message").getAsString());
        assertEquals(GameType.SPECTATOR, kate.gameType);
        assertEquals("Unknown gamemode: flying", master(cmd("gamemode", "Kate", "mode", "flying")).get("message").getAsString());

        master(cmd("time_set", "Kate", "time", "18000"));
        assertEquals(18000, kate.field_70170_p.time);
        kate.field_70170_p.info.raining = true;
        // Clearing the weather also sets clearTime to 12000 and zeroes the rain and thunder times,
        // not just the two flags.
        master(cmd("weather_clear", "Kate"));
        World.Info info = kate.field_70170_p.info;
        assertEquals("false false 12000 0 0", info.raining + " " + info.thundering + " " + info.clearTime + " " + info.rainTime + " " + info.thunderTime);
    }

    @Test
    void teleportPointsBelongToTheDevicesPlayerAndAreKeptAcrossRestarts() throws Exception {
        EntityPlayerMP erin = playerAt("Erin", 7000);
        // Token of a device paired for Erin; every command sent over it acts on Erin.
        String token = "?token=" + Panel.pair("Erin", "Mapper").get("token").getAsString();
        Panel.Ws ws = Panel.connect(token);
        // The player field says Steve, yet the point ends up in Erin's list, so the device's own
        // player is what counts; the name " mine " is stored trimmed.
        assertEquals("Saved teleport point: mine", message(ws, cmd("teleport_point_create", "Steve", "name", " mine ")));
        // Erin leaves the spot where mine was saved before base is recorded, so going to mine
        // later is a real move back to 7000, 70, 7000.
        erin.field_71135_a.func_147364_a(7100, 80, 7100, 90, 0);
        message(ws, cmd("teleport_point_create", "Erin", "name", "base"));
        // Each change pushes a teleport_points message. base is listed before mine even though
        // mine was saved first.
        assertEquals("Erin [base, mine]", points(ws.next("teleport_points")));
        message(ws, cmd("teleport_point_go", "Erin", "name", "mine"));
        assertEquals("7000.0 70.0 7000.0", erin.field_70165_t + " " + erin.field_70163_u + " " + erin.field_70161_v);
        // Renames base to camp; the next list shows camp in its place.
        message(ws, cmd("teleport_point_update", "Erin", "oldName", "base", "newName", "camp"));
        assertEquals("Erin [camp, mine]", points(ws.next("teleport_points")));
        message(ws, cmd("teleport_point_delete", "Erin", "name", "camp"));
        assertEquals("Erin [mine]", points(ws.next("teleport_points")));
        // Deleting a point that is already gone reports its name.
        assertEquals("Teleport point not found: camp", message(ws, cmd("teleport_point_delete", "Erin", "name", "camp")));
        // Points are written to config/panicops_teleports.json, keyed by player and then by point
        // name.
        assertTrue(Files.readString(Path.of("config", "panicops_teleports.json")).contains("\"Erin\":{\"mine\""));

        // World spawn in HOST's world is at 0.5, 65, 0.5.
        assertEquals("Teleported to world spawn: Erin", message(ws, cmd("teleport_spawn", "Erin")));
        assertEquals("0.5 65.0 0.5", erin.field_70165_t + " " + erin.field_70163_u + " " + erin.field_70161_v);
        // Dimension -1 makes the jump refused; 0 is put back so the list after the restart runs as
        // normal.
        erin.field_71093_bK = -1;
        assertEquals("Cannot teleport across dimensions from web panel.", message(ws, cmd("teleport_point_go", "Erin", "name", "mine")));
        erin.field_71093_bK = 0;

        // The stop and start drop the in-memory state, so mine must be read back from the file.
        Panel.restart();
        ws = Panel.connect(token);
        ws.send(cmd("teleport_point_list", "Erin"));
        assertEquals("Erin [mine]", points(ws.next("teleport_points")));
    }

    @Test
    void unknownActionsAreRefused() throws Exception {
        // An unknown action is answered by its name, even for a player who is online.
        assertEquals("Unknown action: fly", master(cmd("fly", "Steve")).get("message").getAsString());
    }

    /**
     * Logs the name in through HOST and passes xz as both x and z, with 70 as y, to the connection
     * call; the teleport test reads this back as 7000.0 70.0 7000.0.
     */
    private static EntityPlayerMP playerAt(String name, double xz) {
        EntityPlayerMP player = HOST.login(name);
        player.field_71135_a.func_147364_a(xz, 70, xz, 0, 0);
        return player;
    }

    /**
     * Extra fields come as name/value pairs, and every value is added as a JSON string, so numbers
     * such as "7.5" reach the server as text. An odd count fails with an index error.
     */
    private static String cmd(String action, String player, String... fields) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "command");
        json.addProperty("action", action);
        json.addProperty("player", player);
        for (int i = 0; i < fields.length; i += 2) {
            json.addProperty(fields[i], fields[i + 1]);
        }
        return json.toString();
    }

    /** Sends a rate-limited command on a fresh master-token socket of its own. */
    private static JsonObject master(String command) throws Exception {
        // auth_ok is consumed first; next would skip it anyway, so this only makes sure the token
        // was accepted before the command goes out.
        Panel.Ws ws = Panel.connect(MASTER);
        ws.next("auth_ok");
        return ws.command(command);
    }

    /**
     * Returns only the message field, which both command_result and error answers carry in these
     * tests.
     */
    private static String message(Panel.Ws ws, String command) throws Exception {
        return ws.command(command).get("message").getAsString();
    }

    private static List<String> ids(java.util.stream.Stream<String> ids) {
        return ids.collect(Collectors.toList());
    }

    /**
     * Catalog messages carry an items array of objects with an id; this reduces it to the list of
     * ids that is compared against the registry.
     */
    private static List<String> ids(JsonObject catalog) {
        return ids(StreamSupport.stream(catalog.getAsJsonArray("items").spliterator(), false)
                .map(item -> item.getAsJsonObject().get("id").getAsString()));
    }

    /**
     * Formats a teleport_points message as the owner followed by the point names in list order,
     * for example "Erin [base, mine]".
     */
    private static String points(JsonObject list) {
        JsonArray points = list.getAsJsonArray("points");
        return list.get("owner").getAsString() + " " + StreamSupport.stream(points.spliterator(), false)
                .map(p -> p.getAsJsonObject().get("name").getAsString()).collect(Collectors.toList());
    }
}
