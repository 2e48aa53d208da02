/*
 * Holds one player's chat recording and writes it to a file. Creating an instance registers it in
 * the static Recorders map under the player's UUID. The listeners add lines and participants to
 * it, and stopRecording saves it through saveRecording, which looks the instance up in that map
 * again before unregistering it.
 */
package com.Zensafen.ChatRec.Record;

import com.Zensafen.ChatRec.Core.Main;
import com.Zensafen.ChatRec.Events.PlayerChatListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.bukkit.entity.Player;

public class RecordInstance {
	private UUID Recorder;
	private String FileName;
	private List<String> ChatMessages;
	private List<String> Context;
	/**
	 * Keeps the first name seen for each participant UUID; later names are ignored.
	 */
	private HashMap<UUID, String> Participants = new HashMap<UUID, String>();
	
	/**
	 * One active recording per player UUID, shared with the listeners; a new recording replaces
	 * that player's old one.
	 */
	public static HashMap<UUID, RecordInstance> Recorders = new HashMap<UUID, RecordInstance>();
	public static Main plugin = Main.plugin;
	
	public RecordInstance(Player p, String filename) {
		Recorder = p.getUniqueId();
		FileName = filename;
		ChatMessages = new ArrayList<String>();
		// The header is the first entry, so it counts against RecordSize: with 20, a recording
		// holds 19 chat lines.
		ChatMessages.add("§e§oCreated by §a" + p.getName() + " (§7" + p.getUniqueId() + "§a) §7§o - " + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()));
		p.sendMessage(Main.SafePrefix + "Now recording your chat. Use §a/record stop §6to finish it."); Recorders.put(p.getUniqueId(), this);
		Context = new ArrayList<String>();
		// Context is a snapshot of the chat cache at start; later chat goes only into
		// ChatMessages.
		for(String line : PlayerChatListener.ChatContext) {
			Context.add(line);
		}
	}
	
	public void addParticipant(UUID u, String name) {
		if(!Participants.containsKey(u)) {
			Participants.put(u, name);
		}
	}
	
	public boolean addMessage(String sender, String message) {
		if(ChatMessages.size() < Main.RecordSize) {
			String color = "§7";
			// Alternates line colors by list size: with only the header (size 1), the first
			// message is gray and the second white.
			if(ChatMessages.size() % 2 == 0) {
				color = "§f";
			}
			ChatMessages.add("[" + sender + "]: " + color + message);
			return true;
		} return false;
	}
	
	public boolean stopRecording() {
		// The recording is removed from Recorders only when saving reports success, which is
		// returned.
		boolean done = RecordInstance.saveRecording(this.getRecorder());
		if(done) {
			Recorders.remove(this.Recorder);
		}
		return done;
	}
	
	public String getFilename() {
		return this.FileName;
	}
	
	public UUID getRecorder() {
		return this.Recorder;
	}
	
	public static boolean saveRecording(UUID recorder) {
		// Only a registered recording can be saved; an unregistered UUID returns false.
		if(RecordInstance.Recorders.containsKey(recorder)) {
			RecordInstance instance = RecordInstance.Recorders.get(recorder);
			// The target path is SamFolder/<uuid>/Recordings/<filename>.rec.
			File recordDir = new File(Main.SamFolder + "/" + recorder.toString() + "/Recordings");
			File recordFile = new File(recordDir, instance.getFilename() + ".rec");
			// Refuses a file name that resolves outside the Recordings folder, such as one
			// containing ../.
			if(!isInsideFolder(recordDir, recordFile)) {
				return false;
			}
			// An existing file with the same name is replaced.
			if(recordFile.exists()) {
				FileUtils.deleteQuietly(recordFile);
			}
			try {
				recordFile.createNewFile();
				FileWriter fw = new FileWriter(recordFile);
				PrintWriter pw = new PrintWriter(fw);
				pw.println("§cParticipants:");
				for(Map.Entry<UUID, String> entry : instance.Participants.entrySet()) {
					pw.println("§6- §b" + entry.getValue() + " §6(§7" + entry.getKey() + "§6)");
				}
				pw.println("§8----------------------------------------");
				pw.println("§c-- §6§oChat context §c--");
				for(String cc : instance.Context) {
					pw.println(cc);
				}
				pw.println("§c-- §c• §6§l§oRecording §c--");
				for(String message : instance.ChatMessages) {
					pw.println(message);
				}
				pw.flush();
				pw.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				// The recording is written again under a dated name, which then is its file name.
				File newRecordFile = new File(recordDir, instance.getFilename() + "_" + new SimpleDateFormat("MM-dd-yyyy_HH-mm-ss").format(new Date()) + ".rec");
				if(!isInsideFolder(recordDir, newRecordFile)) {
					return false;
				}
				try {
					newRecordFile.createNewFile();
					// Stores the new name so that getFilename reports the file actually used.
					instance.FileName = newRecordFile.getName().replace(".rec", "");
					return saveRecording(recorder);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} return false;
	}
	
	private static boolean isInsideFolder(File folder, File file) {
		try {
			// The trailing separator stops a sibling path like RecordingsX/a.rec from passing the
			// prefix test against Recordings.
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

}
