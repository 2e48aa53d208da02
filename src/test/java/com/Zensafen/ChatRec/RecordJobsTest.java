package com.Zensafen.ChatRec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import com.Zensafen.ChatRec.Core.Main;
import com.Zensafen.ChatRec.Events.PlayerChatListener;

import org.apache.commons.io.FileUtils;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job through the plug-in loaded from target/classes into a stand-in server, as the console
 * loads it, driven only as players and the console would drive it.
 */
class RecordJobsTest {
	
	/**
	 * The server sends this usage after the record executor returns false; it puts the label the
	 * player typed in place of <command>, which is why the refusals test swaps in the rec alias.
	 */
	static final String USAGE = "/record start|stop|list|view|del|fwd|help";
	
	/**
	 * JUnit gives each test a new folder, so configs and recordings never carry over between
	 * tests, but they do survive a restart within one test.
	 */
	@TempDir
	File folder;
	Server server;
	
	/**
	 * A new Server makes itself Bukkit's current server, so static lookups follow the latest
	 * start; all folders are loaded before any plug-in is enabled.
	 */
	void start(String... pluginFolders) throws Exception {
		server = new Server(folder);
		for (String pluginFolder : pluginFolders) {
			server.getPluginManager().loadPlugin(new File(pluginFolder));
		}
		server.getPluginManager().enablePlugins();
	}
	
	/**
	 * Runs after every test; where a test restarted, this shuts down the last server started,
	 * quitting its players before the plug-ins are disabled.
	 */
	@AfterEach
	void stop() {
		server.shutdown();
	}
	
	Player op(String name) {
		server.setOperator(name, true);
		return server.join(name);
	}
	
	/** What the player is told after saying the line. */
	static List<String> says(Player player, String line) {
		// Counting first keeps only the messages sent in reply to this line; the sublist is a view
		// of the live list, so it is copied before more messages arrive.
		int before = player.getMessages().size();
		player.chat(line);
		return new ArrayList<String>(player.getMessages().subList(before, player.getMessages().size()));
	}
	
	/**
	 * A substring match, so a message that only contains the text counts; it is also used on
	 * recording lines.
	 */
	static boolean told(List<String> messages, String text) {
		for (String message : messages) {
			if (message.contains(text)) return true;
		}
		return false;
	}
	
	/**
	 * Recordings sit under the Samaritan data folder, keyed by the player's UUID, not under
	 * ChatRec's own folder.
	 */
	File recording(OfflinePlayer player, String name) {
		return new File(folder, "plugins/Samaritan/" + player.getUniqueId() + "/Recordings/" + name + ".rec");
	}
	
	List<String> lines(Player player, String name) throws IOException {
		return Files.readAllLines(recording(player, name).toPath());
	}
	
	/** Whether this process holds the file open, as Linux lists it; false where it does not list. */
	static boolean isOpen(File file) throws IOException {
		// Where /proc is absent, listFiles gives null and the loop runs over nothing, so the
		// result is false and checks that use it cannot fail there.
		File[] handles = new File("/proc/self/fd").listFiles();
		for (File handle : handles == null ? new File[0] : handles) {
			if (handle.getCanonicalFile().equals(file.getCanonicalFile())) return true;
		}
		return false;
	}
	
	/**
	 * Must run before start, so the plug-in finds the file when it is enabled.
	 */
	void writeConfig(String text) throws IOException {
		File config = new File(folder, "plugins/ChatRec/config.yml");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), text.getBytes("UTF-8"));
	}
	
	@Test
	void firstStartWritesTheDefaultConfigAndALaterStartReadsIt() throws Exception {
		start("target/classes");
		// With no config present, the first start copies the bundled file line for line.
		assertEquals(Files.readAllLines(new File("target/classes/config.yml").toPath()),
				Files.readAllLines(new File(folder, "plugins/ChatRec/config.yml").toPath()));
		// One saved recording, so a limit of 1 is already reached after the restart.
		Player alice = op("alice");
		says(alice, "/record start one");
		says(alice, "/record stop");
		server.shutdown();
		
		writeConfig("FileLimit: 1\n");
		start("target/classes");
		// The refusal names the limit read from the rewritten file, here 1.
		assertTrue(told(says(op("alice"), "/record start two"), "You have too many recordings! §e(§c1§e)"));
	}
	
	@Test
	void recordingHoldsParticipantsContextHeaderAndChat() throws Exception {
		start("target/classes");
		Player alice = op("alice");
		Player bob = server.join("bob");
		// Bob says c1 to c7, yet only c3 to c7 appear as context, so the context keeps the last
		// five lines.
		for (int i = 1; i <= 7; i++) {
			says(bob, "c" + i);
		}
		assertTrue(told(says(alice, "/record start talk"), "Now recording your chat."));
		says(bob, "hi");
		says(alice, "hey");
		says(alice, "/record stop");
		
		List<String> lines = lines(alice, "talk");
		assertEquals("§cParticipants:", lines.get(0));
		// Compared as a set because participant order is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList(
				"§6- §balice §6(§7" + alice.getUniqueId() + "§6)",
				"§6- §bbob §6(§7" + bob.getUniqueId() + "§6)")), new HashSet<String>(lines.subList(1, 3)));
		// Separator, context heading, the five context lines, then the recording marker.
		assertEquals(Arrays.asList("§8----------------------------------------", "§c-- §6§oChat context §c--",
				"§8[§7bob§8] §7c3", "§8[§7bob§8] §7c4", "§8[§7bob§8] §7c5",
				"§8[§7bob§8] §7c6", "§8[§7bob§8] §7c7", "§c-- §c• §6§l§oRecording §c--"),
				lines.subList(3, 11));
		// Only the start of the creator line is compared; the rest is not fixed by this test.
		assertTrue(lines.get(11).startsWith("§e§oCreated by §aalice (§7" + alice.getUniqueId()));
		// The recorder's own lines show a §a name with §f text, and other players a §r name with
		// §7 text.
		assertEquals(Arrays.asList("[§rbob§r]: §7hi", "[§aalice§r]: §fhey"), lines.subList(12, lines.size()));
	}
	
	@Test
	void privateMessageToTheRecorderIsRecordedAndOthersAreNot() throws Exception {
		start("target/classes");
		Player alice = op("alice");
		Player bob = server.join("bob");
		says(alice, "/record start pm");
		// A /msg to the recorder is recorded with the whole command text; /tell to carol involves
		// neither the recorder nor an online player, so it is left out.
		says(bob, "/msg alice psst");
		says(bob, "/tell carol yo");
		says(alice, "/msg bob back");
		says(alice, "/record stop");
		
		List<String> lines = lines(alice, "pm");
		assertEquals(Arrays.asList("[§rbob§r]: §7§r§6[§fbob §e->§f alice§6] /msg alice psst",
				"[§aalice§r]: §f§r§6[§falice §e->§f bob§6] /msg bob back"), lines.subList(lines.size() - 2, lines.size()));
		assertFalse(told(lines, "yo"));
	}
	
	@Test
	void fullRecordingIsSavedOnceWhileAnotherKeepsGoing() throws Exception {
		// With a limit of 4, a2 brings the limit message while the file ends at a1, so the line
		// that reaches the limit is not written.
		writeConfig("RecordMaxLines: 4\n");
		start("target/classes");
		Player alice = op("alice");
		Player bob = op("bob");
		Player carol = server.join("carol");
		says(alice, "/record start full");
		says(carol, "c1");
		says(carol, "c2");
		says(bob, "/record start long");
		says(alice, "a1");
		assertTrue(told(says(alice, "a2"), "Max chat limit reached. §6Your file has been saved as \"full\""));
		// No second message for a3: the full recording is saved only once.
		assertFalse(told(says(alice, "a3"), "Max chat limit reached"));
		assertTrue(told(says(alice, "/record stop"), "You have no recordings going on right now."));
		says(bob, "/record stop");
		
		List<String> full = lines(alice, "full");
		// c1 came after alice started, so it cannot be in her context, which is taken when she
		// starts.
		assertFalse(told(full, "§8[§7carol§8] §7c1"), "alice's context is copied at her start");
		assertEquals("[§aalice§r]: §7a1", full.get(full.size() - 1));
		List<String> second = lines(bob, "long");
		// c2 came before bob's start, so it is in his context; carol said nothing during his
		// recording and so is not a participant.
		assertTrue(told(second, "§8[§7carol§8] §7c2"), "bob's own context");
		assertFalse(told(second, "§bcarol"), "carol did not speak during bob's recording");
		assertEquals(Arrays.asList("[§ralice§r]: §7a1", "[§ralice§r]: §fa2", "[§ralice§r]: §7a3"),
				second.subList(second.size() - 3, second.size()));
	}
	
	@Test
	void twoPlayersChattingAtOnceAreBothRecorded() throws Exception {
		// High enough that the 40000 lines below never trigger the automatic save.
		writeConfig("RecordMaxLines: 100000\n");
		start("target/classes");
		Player alice = op("alice");
		says(alice, "/record start busy");
		List<Thread> threads = new ArrayList<Thread>();
		// Each thread calls the event directly, 20000 times, so the two players' chat reaches the
		// listener at the same time.
		for (final Player player : Arrays.asList(alice, server.join("bob"))) {
			threads.add(new Thread() {
				public void run() {
					for (int i = 0; i < 20000; i++) {
						server.getPluginManager().callEvent(new AsyncPlayerChatEvent(player, "line"));
					}
				}
			});
		}
		for (Thread thread : threads) thread.start();
		for (Thread thread : threads) thread.join();
		says(alice, "/record stop");
		// Context stays at five entries even under concurrent adds.
		assertEquals(5, PlayerChatListener.ChatContext.size());
		List<String> lines = lines(alice, "busy");
		// After the recording marker come the creator header plus all 20000 lines from each
		// player, none lost.
		assertEquals(1 + 40000, lines.size() - lines.indexOf("§c-- §c• §6§l§oRecording §c--") - 1, "header and every line");
	}
	
	@Test
	void aFailedWriteIsSavedUnderADatedNameOrReported() throws Exception {
		start("target/classes");
		Player alice = op("alice");
		says(alice, "/record start x");
		File recordings = recording(alice, "x").getParentFile();
		// The link points into a folder that does not exist, so writing x.rec fails and the
		// plug-in falls back to a name starting with x_.
		Files.createSymbolicLink(recording(alice, "x").toPath(), new File("missing/x.rec").toPath());
		says(alice, "hello");
		assertTrue(told(says(alice, "/record stop"), "Saved recording."));
		File[] saved = recordings.listFiles((dir, name) -> name.startsWith("x_"));
		assertEquals(1, saved.length);
		assertTrue(told(Files.readAllLines(saved[0].toPath()), "hello"));
		
		says(alice, "/record start y");
		// Removing the link and the whole Recordings folder makes the fallback fail too, so the
		// failure is reported.
		Files.delete(recording(alice, "x").toPath());
		FileUtils.deleteDirectory(recordings);
		assertTrue(told(says(alice, "/record stop"), "Your recording could not be saved."));
	}
	
	@Test
	void listViewAndDelete() throws Exception {
		start("target/classes");
		Player alice = op("alice");
		assertTrue(told(says(alice, "/record list"), "No recordings found!"));
		says(alice, "/record start kept");
		says(alice, "hello");
		says(alice, "/record stop");
		// One heading line, then each name prefixed with §6- §c.
		assertEquals(Arrays.asList(Main.SafePrefix + "§aThis is a list of all your recordings:", "§6- §ckept"), says(alice, "/record list"));
		
		List<String> view = says(alice, "/rec view kept");
		assertEquals("§3§l--- §bRecording Beginning", view.get(0));
		assertEquals("§7» §r[§aalice§r]: §7hello", view.get(view.size() - 2));
		assertEquals("§3§l--- §bRecording Ending", view.get(view.size() - 1));
		// View sends every file line plus a beginning and an ending banner, each file line
		// prefixed with §7».
		assertEquals(lines(alice, "kept").size() + 2, view.size());
		assertFalse(isOpen(recording(alice, "kept")), "view closes the file");
		
		assertTrue(told(says(alice, "/record del kept"), "successfully deleted"));
		assertFalse(recording(alice, "kept").exists());
	}
	
	@Test
	void forwardToOnlineSelfAndOfflinePlayers() throws Exception {
		start("target/classes");
		for (String name : new String[] {"dave", "erin"}) {
			server.quit(server.join(name));
		}
		server.setOperator("dave", true);
		Player alice = op("alice");
		Player bob = op("bob");
		says(alice, "/record start r");
		says(alice, "/record stop");
		
		assertTrue(told(says(alice, "/record fwd r bob"), "Recording has been sent!"));
		// The forwarded copy is identical to the sender's file.
		assertEquals(lines(alice, "r"), lines(bob, "r"));
		assertTrue(told(says(alice, "/record fwd r alice"), "You can't send a recording to yourself!"));
		assertTrue(told(says(alice, "/record fwd r dave off"), "Recording has been sent!"));
		assertTrue(recording(server.getOfflinePlayer("dave"), "r").exists());
		assertTrue(told(says(alice, "/record fwd r erin off"), "This player does not have permission to receive chat recordings offline."));
		// A name that never joined gives a new player for whom hasPlayedBefore is false.
		assertTrue(told(says(alice, "/record fwd r nobody off"), "This player has never been on this server before!"));
		server.shutdown();
		
		// The same folder is reused, and UUIDs come from names, so alice's recording r is still
		// found after the restart.
		start("target/classes", "stubs/samaritan");
		List<Player> franks = Arrays.asList(op("Frank"), op("frank"));
		for (Player frank : franks) {
			server.quit(frank);
		}
		assertTrue(told(says(op("alice"), "/record fwd r FRANK off"), "Recording has been sent!"));
		for (Player frank : franks) {
			assertTrue(recording(frank, "r").exists(), frank.getName());
		}
	}
	
	@Test
	void helpUnknownAndMissingSubcommand() throws Exception {
		start("target/classes");
		Player alice = op("alice");
		List<String> help = says(alice, "/rec help");
		assertEquals(7, help.size());
		assertTrue(told(help, "/rec fwd (file) (name) (off)"));
		assertEquals(Arrays.asList(Main.SafePrefix + "§6Invalid arguments! Do §c/record help §6for help."), says(alice, "/record nope"));
		assertEquals(Arrays.asList(Main.SafePrefix + "§6Too few arguments! Do §c/record help §6for help."), says(alice, "/record"));
	}
	
	@Test
	void quittingDropsTheRecordingUnsaved() throws Exception {
		start("target/classes");
		Player alice = op("alice");
		says(alice, "/record start gone");
		says(alice, "hello");
		server.quit(alice);
		assertFalse(recording(alice, "gone").exists());
		assertTrue(told(says(server.join("alice"), "/record stop"), "You have no recordings going on right now."));
	}
	
	@Test
	void refusals() throws Exception {
		start("target/classes");
		Player alice = op("alice");
		// Dots and slashes are refused in every subcommand that takes a file name.
		for (String line : new String[] {"/record start a.b", "/record view a/b", "/record del ..", "/record fwd a.b bob"}) {
			assertTrue(told(says(alice, line), "You can't use periods or slashes in your filename."), line);
		}
		assertTrue(told(says(alice, "/record start"), "Please specify a name for the recording."));
		assertTrue(told(says(alice, "/record stop"), "You have no recordings going on right now."));
		says(alice, "/record start once");
		assertTrue(told(says(alice, "/record start twice"), "You can only have one recording going at a time."));
		assertTrue(told(says(server.join("bob"), "/record list"), "You do not have permission to use this command."));
		
		final List<String> console = new ArrayList<String>();
		// Captures replies, but defers permission checks to the console, which has every
		// permission, so the refusal is about not being a player.
		server.dispatchCommand(new CommandSender() {
			public void sendMessage(String message) {
				console.add(message);
			}
			
			public boolean hasPermission(String name) {
				return server.getConsoleSender().hasPermission(name);
			}
		}, "record list");
		assertEquals(Arrays.asList("§4You must be a player to use this command."), console);
		
		// A refusal that returns false is followed by the usage, a success or a plain refusal is not.
		List<String> refused = says(alice, "/rec view a.b");
		// View's refusal returns false, so the usage comes last, under the alias typed.
		assertEquals(USAGE.replace("/record", "/rec"), refused.get(refused.size() - 1));
		// Start's refusal of a.b returns true, unlike view's, so no usage follows it.
		assertFalse(told(says(alice, "/record stop"), USAGE));
		assertFalse(told(says(alice, "/record start a.b"), USAGE));
	}

}
