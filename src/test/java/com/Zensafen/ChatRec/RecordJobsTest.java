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

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job through the plug-in loaded from target/classes into a stand-in server, as the console
 * loads it, driven only as players and the console would drive it.
 */
class RecordJobsTest {
	
	static final String USAGE = "/record start|stop|list|view|del|fwd|help";
	
	@TempDir
	File folder;
	Server server;
	
	void start(String... pluginFolders) throws Exception {
		server = new Server(folder);
		for (String pluginFolder : pluginFolders) {
			server.getPluginManager().loadPlugin(new File(pluginFolder));
		}
		server.getPluginManager().enablePlugins();
	}
	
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
		int before = player.getMessages().size();
		player.chat(line);
		return new ArrayList<String>(player.getMessages().subList(before, player.getMessages().size()));
	}
	
	static boolean told(List<String> messages, String text) {
		for (String message : messages) {
			if (message.contains(text)) return true;
		}
		return false;
	}
	
	File recording(OfflinePlayer player, String name) {
		return new File(folder, "plugins/Samaritan/" + player.getUniqueId() + "/Recordings/" + name + ".rec");
	}
	
	List<String> lines(Player player, String name) throws IOException {
		return Files.readAllLines(recording(player, name).toPath());
	}
	
	void writeConfig(String text) throws IOException {
		File config = new File(folder, "plugins/ChatRec/config.yml");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), text.getBytes("UTF-8"));
	}
	
	@Test
	void firstStartWritesTheDefaultConfigAndALaterStartReadsIt() throws Exception {
		start("target/classes");
		assertEquals(Files.readAllLines(new File("target/classes/config.yml").toPath()),
				Files.readAllLines(new File(folder, "plugins/ChatRec/config.yml").toPath()));
		Player alice = op("alice");
		says(alice, "/record start one");
		says(alice, "/record stop");
		server.shutdown();
		
		writeConfig("FileLimit: 1\n");
		start("target/classes");
		assertTrue(told(says(op("alice"), "/record start two"), "You have too many recordings! \u00a7e(\u00a7c1\u00a7e)"));
	}
	
	@Test
	void recordingHoldsParticipantsContextHeaderAndChat() throws Exception {
		start("target/classes");
		Player alice = op("alice");
		Player bob = server.join("bob");
		for (int i = 1; i <= 7; i++) {
			says(bob, "c" + i);
		}
		assertTrue(told(says(alice, "/record start talk"), "Now recording your chat."));
		says(bob, "hi");
		says(alice, "hey");
		says(alice, "/record stop");
		
		List<String> lines = lines(alice, "talk");
		assertEquals("\u00a7cParticipants:", lines.get(0));
		assertEquals(new HashSet<String>(Arrays.asList(
				"\u00a76- \u00a7balice \u00a76(\u00a77" + alice.getUniqueId() + "\u00a76)",
				"\u00a76- \u00a7bbob \u00a76(\u00a77" + bob.getUniqueId() + "\u00a76)")), new HashSet<String>(lines.subList(1, 3)));
		assertEquals(Arrays.asList("\u00a78----------------------------------------", "\u00a7c-- \u00a76\u00a7oChat context \u00a7c--",
				"\u00a78[\u00a77bob\u00a78] \u00a77c3", "\u00a78[\u00a77bob\u00a78] \u00a77c4", "\u00a78[\u00a77bob\u00a78] \u00a77c5",
				"\u00a78[\u00a77bob\u00a78] \u00a77c6", "\u00a78[\u00a77bob\u00a78] \u00a77c7", "\u00a7c-- \u00a7c\u2022 \u00a76\u00a7l\u00a7oRecording \u00a7c--"),
				lines.subList(3, 11));
		assertTrue(lines.get(11).startsWith("\u00a7e\u00a7oCreated by \u00a7aalice (\u00a77" + alice.getUniqueId()));
		assertEquals(Arrays.asList("[\u00a7rbob\u00a7r]: \u00a77hi", "[\u00a7aalice\u00a7r]: \u00a7fhey"), lines.subList(12, lines.size()));
	}
	
	@Test
	void privateMessageToTheRecorderIsRecordedAndOthersAreNot() throws Exception {
		start("target/classes");
		Player alice = op("alice");
		Player bob = server.join("bob");
		says(alice, "/record start pm");
		says(bob, "/msg alice psst");
		says(bob, "/tell carol yo");
		says(alice, "/record stop");
		
		List<String> lines = lines(alice, "pm");
		assertEquals("[\u00a7rbob\u00a7r]: \u00a77\u00a7r\u00a76[\u00a7fbob \u00a7e->\u00a7f alice\u00a76] /msg alice psst", lines.get(lines.size() - 1));
		assertFalse(told(lines, "yo"));
	}
	
	@Test
	void fullRecordingIsSavedOnceWhileAnotherKeepsGoing() throws Exception {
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
		assertTrue(told(says(alice, "a2"), "Max chat limit reached. \u00a76Your file has been saved as \"full\""));
		assertFalse(told(says(alice, "a3"), "Max chat limit reached"));
		assertTrue(told(says(alice, "/record stop"), "You have no recordings going on right now."));
		says(bob, "/record stop");
		
		List<String> full = lines(alice, "full");
		assertFalse(told(full, "\u00a78[\u00a77carol\u00a78] \u00a77c1"), "alice's context is copied at her start");
		assertEquals("[\u00a7aalice\u00a7r]: \u00a77a1", full.get(full.size() - 1));
		List<String> long_ = lines(bob, "long");
		assertTrue(told(long_, "\u00a78[\u00a77carol\u00a78] \u00a77c2"), "bob's own context");
		assertFalse(told(long_, "\u00a7bcarol"), "carol spoke before bob's recording");
		assertEquals(Arrays.asList("[\u00a7ralice\u00a7r]: \u00a77a1", "[\u00a7ralice\u00a7r]: \u00a7fa2", "[\u00a7ralice\u00a7r]: \u00a77a3"),
				long_.subList(long_.size() - 3, long_.size()));
	}
	
	@Test
	void listViewAndDelete() throws Exception {
		start("target/classes");
		Player alice = op("alice");
		assertTrue(told(says(alice, "/record list"), "No recordings found!"));
		says(alice, "/record start kept");
		says(alice, "hello");
		says(alice, "/record stop");
		assertEquals(Arrays.asList(Main.SafePrefix + "\u00a7aThis is a list of all your recordings:", "\u00a76- \u00a7ckept"), says(alice, "/record list"));
		
		List<String> view = says(alice, "/rec view kept");
		assertEquals("\u00a73\u00a7l--- \u00a7bRecording Beginning", view.get(0));
		assertEquals("\u00a77\u00bb \u00a7r[\u00a7aalice\u00a7r]: \u00a77hello", view.get(view.size() - 2));
		assertEquals("\u00a73\u00a7l--- \u00a7bRecording Ending", view.get(view.size() - 1));
		assertEquals(lines(alice, "kept").size() + 2, view.size());
		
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
		assertEquals(lines(alice, "r"), lines(bob, "r"));
		assertTrue(told(says(alice, "/record fwd r alice"), "You can't send a recording to yourself!"));
		assertTrue(told(says(alice, "/record fwd r dave off"), "Recording has been sent!"));
		assertTrue(recording(server.getOfflinePlayer("dave"), "r").exists());
		assertTrue(told(says(alice, "/record fwd r erin off"), "This player does not have permission to receive chat recordings offline."));
		assertTrue(told(says(alice, "/record fwd r nobody off"), "This player has never been on this server before!"));
		server.shutdown();
		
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
		assertEquals(Arrays.asList(Main.SafePrefix + "\u00a76Invalid arguments! Do \u00a7c/record help \u00a76for help."), says(alice, "/record nope"));
		assertEquals(Arrays.asList(Main.SafePrefix + "\u00a76Too few arguments! Do \u00a7c/record help \u00a76for help."), says(alice, "/record"));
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
		for (String line : new String[] {"/record start a.b", "/record view a/b", "/record del ..", "/record fwd a.b bob"}) {
			assertTrue(told(says(alice, line), "You can't use periods or slashes in your filename."), line);
		}
		assertTrue(told(says(alice, "/record start"), "Please specify a name for the recording."));
		assertTrue(told(says(alice, "/record stop"), "You have no recordings going on right now."));
		says(alice, "/record start once");
		assertTrue(told(says(alice, "/record start twice"), "You can only have one recording going at a time."));
		assertTrue(told(says(server.join("bob"), "/record list"), "You do not have permission to use this command."));
		
		final List<String> console = new ArrayList<String>();
		server.dispatchCommand(new CommandSender() {
			public void sendMessage(String message) {
				console.add(message);
			}
			
			public boolean hasPermission(String name) {
				return server.getConsoleSender().hasPermission(name);
			}
		}, "record list");
		assertEquals(Arrays.asList("\u00a74You must be a player to use this command."), console);
		
		// A refusal that returns false is followed by the usage, a success or a plain refusal is not.
		assertEquals(USAGE.replace("/record", "/rec"), last(says(alice, "/rec view a.b")));
		assertFalse(told(says(alice, "/record stop"), USAGE));
		assertFalse(told(says(alice, "/record start a.b"), USAGE));
	}
	
	static String last(List<String> messages) {
		return messages.get(messages.size() - 1);
	}

}
